package com.quabevel.lib;

/**
 * A recorded call. The first group of fields comes from the server's recordings list (RecordMSG),
 * the second from the local Recordings table (DatabaseCommunication).
 */
public class Recording {
	public long ID = 0;
	public int startGMT = 0;
	public int endGMT = 0;
	public int gwID = 0;
	public int radioGWID = 0;
	public int subID = 0;
	public int typeID = 0;

	public int sourceRadioID = 0;
	public int destinationRadioID = 0;
	public int date = 0;
	public int duration = 0;
	public String filename = "";
	public int type = 0;

	public Recording() {

	}

	@Override
	public String toString() {
		return "ID: " + ID + " | startGMT: " + startGMT + " | endGMT: " + endGMT +
				" | gwID: " + gwID + " | radioGWID: " + radioGWID + " | subID: " + subID +
				" | typeID: " + typeID + " | sourceRadioID: " + sourceRadioID +
				" | destinationRadioID: " + destinationRadioID + " | date: " + date +
				" | duration: " + duration + " | filename: " + filename + " | type: " + type;
	}
}
