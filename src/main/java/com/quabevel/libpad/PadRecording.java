/*
 * Holds one call recording's fields and builds it from a text message. parseTCPMsg deletes every
 * '#', splits the rest on '/', and fills a new instance from the first eight fields in fixed
 * order. If any field is missing or not numeric, the exception is logged through SM.Exception and
 * the returned list is empty; otherwise the list holds exactly one item.
 */
package com.quabevel.libpad;

import com.quabevel.lib.SM;

import java.io.Serializable;
import java.util.ArrayList;

public class PadRecording implements Serializable {
	private static final long serialVersionUID = 7819490854198306882L;
	public int dbID = 0;
	public int userID = 0;
	public long radioID = 0;
	public long initRadioID = 0;
	public int callType = 0;
	public boolean isOutgoing = false;
	public long timeGMT = 0; 
	public int duration = 0;
	public long bytes_length = 0, bytes_received = 0;
	public int result = 0;
	
	public PadRecording(){}
	
	public PadRecording(int dbID_, int userID_, long radioID_, boolean isOutgoing_, long initRadioId_,
			int callType_, long timeGMT_, int duration_)
	{
		dbID = dbID_;
		userID = userID_;
		radioID = radioID_;
		isOutgoing = isOutgoing_;
		initRadioID = initRadioId_;
		callType = callType_;
		timeGMT = timeGMT_;
		duration = duration_;
	}
	
	public static ArrayList<PadRecording> parseTCPMsg(String msg)
	{
		ArrayList<PadRecording> items = new ArrayList<PadRecording>();
	
		try
		{
			// Every '#' is removed, not only framing ones at the ends.
			msg = msg.replace("#","");
			String[] contArr = msg.split("/");
			
			PadRecording item = new PadRecording();
			item.dbID = Integer.parseInt(contArr[0]);
			item.userID = Integer.parseInt(contArr[1]);
			item.radioID = Long.parseLong(contArr[2]);
			item.initRadioID = Long.parseLong(contArr[3]);
			item.callType = Integer.parseInt(contArr[4]);
			// Only the value 1 marks outgoing; 0, 2 or -1 all give false.
			item.isOutgoing = Integer.parseInt(contArr[5])==1;
			item.timeGMT = Long.parseLong(contArr[6]);
			item.duration = Integer.parseInt(contArr[7]);
			
			items.add(item);
		}
		catch(Exception ex)
		{
			SM.Exception("Exception parse Recording",ex.toString());
		}
		
		return items;
	}
}
