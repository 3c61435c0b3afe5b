/*
 * Event that wraps one TCPmsg together with its source, so listeners read the message through
 * msg().
 */
package com.quabevel.interfaces;

import com.quabevel.lib.TCPmsg;

import java.util.EventObject;

public class TCPEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	private TCPmsg _msg;

	public TCPEvent(Object source, TCPmsg msg) {
		super(source);
		_msg = msg;
	}
	
	public TCPmsg msg(){
		return _msg;
	}
}
