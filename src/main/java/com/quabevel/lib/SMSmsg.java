/*
 * Builds SMS objects from the body of a message. Each ";" record with at least seven "&" fields
 * becomes one entry, and a static counter sums the entries across instances.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class SMSmsg extends TCPmsg
{
	public ArrayList<SMS> smsList = new ArrayList<SMS>();
	public static int count = 0;
	
	
	public SMSmsg (TCPmsg tcp)
	{
		super(tcp);
		
		final String[] tempArr = data.split(";");
		
		for (int i = 0; i < tempArr.length; i++)
		{
			final String[] tempVeh = tempArr[i].split("&");
			
			if(tempVeh.length >= 7)
			{
				SMS sms = new SMS();
				// sm holds the last numeric value parsed, so the error log shows how far parsing
				// got.
				String sm = ""; 
				try
				{
					sms.idx = Integer.parseInt(tempVeh[0]); sm = ""+sms.idx;
					sms.status = Integer.parseInt(tempVeh[1]); sm = ""+sms.status;
					sms.timeGMT = Integer.parseInt(tempVeh[2]); sm = ""+sms.timeGMT;
					sms.mess = tempVeh[3]; 
					// Field 4 is the source id and field 5 the destination id, the reverse of the
					// SMS constructor's parameter order.
					sms.sc_id_sour = Integer.parseInt(tempVeh[4]); sm = ""+sms.sc_id_sour;
					sms.sc_id_dest = Integer.parseInt(tempVeh[5]); sm = ""+sms.sc_id_dest;
					sms.seq_idx = tempVeh[6]; 
									
				}catch (final Exception ex){
					SM.Exception("Exception in SMSmsg: "+ex.toString()+" | "+sm);
				}			
				// The SMS is added even when parsing threw, keeping whatever fields were set
				// before the failure.
				smsList.add(sms);
			}
		}
		count+=smsList.size();
	}
}
