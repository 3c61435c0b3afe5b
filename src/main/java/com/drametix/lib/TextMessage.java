/*
 * Record for one text message tied to a unit, plus static helpers that shift dates between local
 * time and UTC by the default zone's offset.
 */
package com.drametix.lib;

import java.util.Date;

public class TextMessage {
	
	public long id;
	public Date dateCreated;
	public String messageType ;
	public boolean isRead;
	public boolean isSent;
	public String subscriber;
	public String messageContent;
	public Date timeSentOrReceived;
	public long unitId;
    public long version;
	
	public TextMessage() { } 

	@Override
	public String toString() {
		return "id: " + id + " | dateCreated: " + dateCreated + " | type: " + messageType + " | isRead: " + isRead +
				" | isSent: " + isSent + " | messageContent: " + messageContent + " | timeSentOrReceived: " + timeSentOrReceived + " | unitId: " + unitId;
	}

    /**
     * getTimezoneOffset gives minutes west of UTC, so a UTC+2 zone returns -120, which gives
     * 7,200,000 ms east for the current instant.
     */
    public static long getLocalOffsetMs(){
        Date date = new Date();
        int tzoOffsetMin = date.getTimezoneOffset();
        return -(tzoOffsetMin * 60 * 1000);
    }
    public static Date getUTC(Date local){
        long actualUTCDate;
        // The offset is taken for the given date, so one in the other daylight-saving period converts right.
        long offsetMs = local != null ? -(local.getTimezoneOffset() * 60 * 1000L) : 0;
        // A null date yields null rather than an exception.
        actualUTCDate = local != null ? local.getTime()-offsetMs: 0;
        return local != null ? new Date(actualUTCDate) : null;
    }
    public static Date getLocal(Date GMT){
        // For UTC+2 this turns 10:00 into 12:00, and a null argument throws NullPointerException.
        long actualLocalDate = GMT.getTime() - GMT.getTimezoneOffset() * 60 * 1000L;
        return new Date(actualLocalDate);
    }

}
