package com.quabevel.lib;

import java.io.Serializable;

/**
 * Wraps a payload and the message type it belongs to (e.g. "225", "227"), so that it can travel
 * as an Intent extra.
 */
public class SerializedObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private Object object;
	private String type;

	public SerializedObject(Object object, String type) {
		this.object = object;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public Object getObject() {
		return object;
	}
}
