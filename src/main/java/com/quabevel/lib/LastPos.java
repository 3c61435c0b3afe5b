package com.quabevel.lib;

/**
 * The last known position of a unit, as parsed by LastPosmsg.
 */
public class LastPos {
	public long imei = 0;
	public long timeGMT = 0;
	public double lat = 0;
	public double lng = 0;
	public int speed = 0;
	public boolean isON = false;
	public String Address = "";

	public LastPos() {

	}

	public String toString(){
		return  "imei: " + imei +
				" | LAT: " + lat +
				" | LNG: " + lng +
				" | speed: " + speed +
				" | isON: " + isON +
				" | timeGMT: " + timeGMT +
				" | Address: " + Address;
	}
}
