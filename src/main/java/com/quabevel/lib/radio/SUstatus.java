package com.quabevel.lib.radio;

/**
 * The status of a subscriber unit (opcode 250): IMEI and status.
 */
public class SUstatus {
	public long imei = 0;
	public int status = 0;

	public SUstatus() {

	}

	@Override
	public String toString() {
		return "imei: " + imei + " | status: " + status;
	}
}
