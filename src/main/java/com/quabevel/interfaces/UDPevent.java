/*
 * Event holding a byte array and an int length from its source; both come back exactly as stored,
 * with no copy of the array.
 */
package com.quabevel.interfaces;

import java.util.EventObject;

public class UDPevent  extends EventObject{
	private static final long serialVersionUID = 1L;
	
	private byte[] data;
	private int len;

	public UDPevent(Object source, byte[] _data, int _len) {
		super(source);
		data = _data;
		len = _len;
	}
	
	public byte[] data(){
		return data;
	}
	
	public int len(){
		return len;
	}
}
