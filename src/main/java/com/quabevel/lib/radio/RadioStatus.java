package com.quabevel.lib.radio;

/**
 * The status of a radio gateway (opcodes 115-117). incCall starts non-null, because the parser
 * fills it right after construction.
 */
public class RadioStatus {
	public int gwID = 0;
	public int rgwID = 0;
	public int status = 0;
	public IncCall incCall = new IncCall();

	public RadioStatus() {

	}

	@Override
	public String toString() {
		return "gwID: " + gwID + " | rgwID: " + rgwID + " | status: " + status + " | incCall: " + incCall;
	}
}
