package com.quabevel.lib.radio;

/**
 * The zone and channel a radio gateway switched to (opcode 204).
 */
public class Zone_and_channel {
	public int gwID = 0;
	public int rgwID = 0;
	public int zoneNr = 0;
	public int channelNr = 0;

	public Zone_and_channel() {

	}

	@Override
	public String toString() {
		return "gwID: " + gwID + " | rgwID: " + rgwID + " | zoneNr: " + zoneNr + " | channelNr: " + channelNr;
	}
}
