/*
 * Holds one text message and builds it from a '/'-separated text line. parseTCPMsg reads the first
 * seven fields in fixed order into a new instance and returns a list of one item. If a field is
 * missing or not numeric, it logs through SM.Exception and returns an empty list. seqID and
 * tmSeqID keep their defaults.
 */
package com.quabevel.libpad;

import com.quabevel.lib.SM;

import java.io.Serializable;
import java.util.ArrayList;

public class PadTextMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	public long dbID = 0;
	public int userID = 0;
	public long radioID = 0;
	public String message = "";
	public boolean isOutgoing = false;
	public long timeGMT = 0; 
	public int status = 0;
	public String seqID="";
	public Integer tmSeqID=0;
	
	public PadTextMessage(){}
	
	public PadTextMessage(long dbID_, int userID_, long radioID_, boolean isOutgoing_, String messageObj, long timeGMT_, int status_,
			String seqID_)
	{
		dbID = dbID_;
		userID = userID_;
		radioID = radioID_;
		isOutgoing = isOutgoing_;
		message = messageObj;
		timeGMT = timeGMT_;
		status = status_;
		seqID = seqID_;
	}
	
	public String toString()
	{
		// For example, dbID 5, radioID 1001 and message hi give 5.1001[hi].
		return dbID+"."+radioID+"["+message+"]";
	}
	
	public static ArrayList<PadTextMessage> parseTCPMsg(String msg)
	{
		ArrayList<PadTextMessage> items = new ArrayList<PadTextMessage>();
	
		try
		{
			msg = msg.replace("#","");
			String[] contArr = msg.split("/");
			
			PadTextMessage pm = new PadTextMessage();
			pm.dbID = Integer.parseInt(contArr[0]);
			pm.userID = Integer.parseInt(contArr[1]);
			pm.radioID = Long.parseLong(contArr[2]);
			// A '/' inside the text would shift the later fields and break parsing.
			pm.message = contArr[3];
			pm.timeGMT = Long.parseLong(contArr[4]);
			pm.isOutgoing = Integer.parseInt(contArr[5])==1;
			pm.status = Integer.parseInt(contArr[6]);
			
			items.add(pm);
		}
		catch(Exception ex)
		{
			SM.Exception("Exception parse Message",ex.toString());
		}
		
		return items;
	}
}
