/*
 * Mutable holder for one message and its bookkeeping; the four-argument constructor sets only the
 * body, sender, received time and sequence ID, leaving every other field at its default.
 */
package com.quabevel.lib;

import java.util.Date;

public class Msg {
    public long      		id;     
    public String           message;      
    public Vehicle 	        from;      
    public String 		    subscriber;      
    public Date 		    received; 
    public Date		        time;
    public Date		        timeSent;
    public boolean 	        read; 
    public boolean 	        sent;
    public int 	        	type;
    public String           seqID; 
    
    
    public Msg(){
        
    }
    
    public Msg(Vehicle From, String Message, Date Received, String seqID) {
    	message = Message;
    	from = From;
    	received = Received;
    	this.seqID = seqID;
    }
}
