/*
 * Parses a last-position payload into LastPos entries, one per ';' record that has at least six
 * '&' fields: imei, lat, lng, speed, status flag and time. A static counter adds each message's
 * entry count across all instances.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class LastPosmsg extends TCPmsg{
    public ArrayList<LastPos> PosList = null;
    public static int count = 0;

    public LastPosmsg(TCPmsg tcp) {
		super(tcp);
        
	    PosList = new ArrayList<LastPos>();
	    String[] tempArr = data.split(";");
	    
	    for (int i = 0; i < tempArr.length; i++) {
	        String[] tempVeh = tempArr[i].split("&");
	        if (tempVeh.length >= 6) {
		        LastPos tmpLast = new LastPos();
		        tmpLast.imei = Long.parseLong(tempVeh[0]);
		        tmpLast.lat = Double.parseDouble(tempVeh[1]);
		        tmpLast.lng = Double.parseDouble(tempVeh[2]);
		        tmpLast.speed = Integer.parseInt(tempVeh[3]);
		        // Status 0 sets isON true; any other number sets it false.
		        if (Integer.parseInt(tempVeh[4]) == 0) {
		        	tmpLast.isON = true;
		        } else {
		        	tmpLast.isON = false;
		        }
		        tmpLast.timeGMT = Long.parseLong(tempVeh[5]);
		        tmpLast.Address = "";
		        
		        PosList.add(tmpLast);
	        }
	    }
	    count += PosList.size();
		SM.Debug("duda", "LastList size:" + PosList.size() + " total:" + count);
    }
}
