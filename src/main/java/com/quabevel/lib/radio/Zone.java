/*
 * Groups a zone's channels under its database key, zone number and name, and sorts that channel
 * list in place, either by name or by channel number.
 */
package com.quabevel.lib.radio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Zone {
	public int dbID; 
	public int id; 
	public String ZoneName = ""; 
	public ArrayList <Channel> channelList;

	public Zone() {
        channelList = new ArrayList<Channel>();
	}

    @Override
    public String toString() {
    	return "zoneDbID: "+id+" |zoneID: "+dbID+" | ZoneName: "+ZoneName ;
    }
   
    public void sortChannelListByName() {
		  Collections.sort(channelList, new Comparator<Channel>() {
		      public int compare(Channel ch1, Channel ch2) {
		          // Uses natural String order, which is case-sensitive; a channel with a null name
		          // throws a NullPointerException during the sort.
		          return ch1.chName.compareTo(ch2.chName);
		      }
		  });
    }
    
    public void sortChannelListByChannelID() {
		  Collections.sort(channelList, new Comparator<Channel>() {
		      public int compare(Channel ch1, Channel ch2) {
					// The explicit three-way comparison cannot overflow, so very large or negative
					// ids still sort in the right order.
					return (ch1.id < ch2.id) ? -1 : (ch1.id > ch2.id) ? 1 : 0;
		      }
		  });
    }
}
