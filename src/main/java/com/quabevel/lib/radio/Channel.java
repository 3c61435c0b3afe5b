/*
 * Holds one radio channel as public fields: its database key, its channel number within a zone and
 * its display name, which toString formats for logs.
 */
package com.quabevel.lib.radio;

public class Channel {
	public int dbID; 
	public int id; 
	public String chName; 

	public Channel() {
	}

	public Channel(int dbID, int id, String chName){
        this.dbID = dbID;
        this.id = id;
        this.chName = chName;
    }
	
    @Override
    public String toString() {
    	return "dbID: "+dbID+" | id: "+id+" | chName: "+chName ;
    }
}
