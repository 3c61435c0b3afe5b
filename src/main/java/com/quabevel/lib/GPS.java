package com.quabevel.lib;

/**
 * One GPS report of a unit, as parsed by GPSmsg.
 */
public class GPS {
	public long imei = 0;
	public long timeGMT = 0;
	public double lat = 0;
	public double lng = 0;
	public int speed = 0;

	public GPS() {

	}

	public String toString(){
		return  "imei: " + imei +
				" | LAT: " + lat +
				" | LNG: " + lng +
				" | speed: " + speed +
				" | timeGMT: " + timeGMT;
	}
}
