/*
 * Describes one radio gateway with its zones and the zone and channel last selected, and turns
 * those selections into names.
 */
package com.quabevel.lib.radio;

import java.util.ArrayList;

public class RadioGW {

	public int ID; 
	public String IP;
	public  String IMEI;
	public int GW_ID;
	public  ArrayList <Zone> zoneList;
	public int lastZoneNr = 0;
	public int lastChannelNr = 0;
	public boolean isOnline = false;
	
	public RadioGW() {
        zoneList = new ArrayList<Zone>();
	}

	@Override
    public String toString() {
    	return "ID: "+ID+" | GW_ID: "+GW_ID+" | IP: "+IP+" | IMEI: "+IMEI ;
    }

	/**
	 * Finds a zone whose id equals lastZoneNr, then a channel in it whose id equals lastChannelNr;
	 * returns an empty string when either is missing.
	 */
	public String getChannelName() {
		for ( Zone zone: zoneList) {
			if (zone.id == lastZoneNr) {
				for ( Channel ch: zone.channelList){
					if (ch.id == lastChannelNr) {
						return ch.chName; }}}}
		return "";
	}

	public String getZoneName() {
		for ( Zone zone: zoneList) {
			if (zone.id == lastZoneNr) {
				return zone.ZoneName; }}
		return "";
	}
	
}
