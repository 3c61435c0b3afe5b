/*
 * Splits a '#'-separated payload into one GPS value read in the order imei, time, speed, latitude,
 * longitude; a short or non-numeric payload throws from the constructor.
 */
package com.quabevel.lib;

public class GPSmsg extends TCPmsg{
    public GPS gpsValue;
    public static int count = 0;

    public GPSmsg(TCPmsg tcp) {
		super(tcp);
        String[] tempVeh = data.split("#");
        gpsValue = new GPS();

        gpsValue.imei = Long.parseLong(tempVeh[0]);
        gpsValue.lat = Double.parseDouble(tempVeh[3]);
        gpsValue.lng = Double.parseDouble(tempVeh[4]);
        gpsValue.speed = Integer.parseInt(tempVeh[2]);
        gpsValue.timeGMT = Long.parseLong(tempVeh[1]);

    }
	
}
