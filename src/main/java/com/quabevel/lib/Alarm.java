/*
 * Plain record for one alarm; the full constructor fills every field and derives a text label from
 * the type code, while the empty constructor leaves all fields at their defaults.
 */
package com.quabevel.lib;

public class Alarm {
	public int idx;
	public long sc_id;
	public int type;
	public String description;
	public long timeGMT;
	public int ack;
	public String typestr;
	public String unitName;
	
	public Alarm() {
		
	}
	
	/**
	 * timeGMT and sc_id arrive as int and widen into the long fields.
	 */
	public Alarm(int idx, int type, String description, int timeGMT, int ack, int sc_id) {
		this.idx = idx;
		this.sc_id = sc_id;
		this.type = type;
		this.description = description;
		this.timeGMT = timeGMT;
		this.ack = ack;
		// Codes 0 to 4 get their own labels; any other code, such as 7, falls back to "emergency".
		switch (type) {
		case 0: typestr = "emergency"; break;
		case 1: typestr = "landmark"; break;
		case 2: typestr = "zone"; break;
		case 3: typestr = "speed"; break;
		case 4: typestr = "telemetry"; break;
		default: typestr = "emergency";
		}
		// Fixed placeholder; the field is public, so callers can overwrite it.
		unitName = "Empty";
	}
	
	public String toString() {
		return "idx: " + idx + 
				" | sc_id: " + sc_id +
				" | type: " + type +
				" | description: " + description +
				" | timeGMT: " + timeGMT +
				" | ack:" + ack +
				" | typestr:" + typestr +
				" | unitName:" + unitName;
	}
}
