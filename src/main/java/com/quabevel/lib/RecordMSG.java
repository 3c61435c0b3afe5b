/*
 * Turns the body of a message into a list of Recording entries, one for each ";" record that has
 * at least seven "&" fields. A static counter sums the number of entries over every instance
 * created.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class RecordMSG  extends TCPmsg
{
	public ArrayList<Recording> recordList = new ArrayList<Recording>();
	public static int count = 0;
	
	
	public RecordMSG (TCPmsg tcp)
	{
		super(tcp);
		
		String date4parsing = data;
		final String[] tempArr = date4parsing.split(";");
		
		for (int i = 0; i < tempArr.length; i++)
		{
			final String[] tempRec = tempArr[i].split("&");
			
			// Shorter records are skipped, and any fields past the seventh are ignored. A
			// non-numeric field throws out of the constructor.
			if(tempRec.length >= 7)
			{
				final Recording RecValue = new Recording();

				RecValue.ID 	 = Long.parseLong(tempRec[0]);
				RecValue.startGMT = Integer.parseInt(tempRec[1]);
				RecValue.endGMT   = Integer.parseInt(tempRec[2]);
				RecValue.gwID     = Integer.parseInt(tempRec[3]);
				RecValue.radioGWID= Integer.parseInt(tempRec[4]);
				RecValue.subID 	 = Integer.parseInt(tempRec[5]);
				RecValue.typeID   = Integer.parseInt(tempRec[6]);
				recordList.add(RecValue);
			}
		}
		// count is static, so it grows across all messages and is never reset here.
		count+=recordList.size();
		SM.Debug("alarmList size:"+recordList.size()+" total:"+count);
	}
}
