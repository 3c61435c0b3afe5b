package com.quabevel.lib.radio;

/**
 * The emergency state of a radio (opcode 230): function and status.
 */
public class Emerg {
	public int function = 0;
	public int status = 0;

	public Emerg() {

	}

	@Override
	public String toString() {
		return "function: " + function + " | status: " + status;
	}
}
