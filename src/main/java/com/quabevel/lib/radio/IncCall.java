/*
 * Carries the state of one radio call as public fields and offers static helpers that turn numeric
 * call type, call status and initiator codes into display text. Unknown call types and initiators
 * give an empty string, and statuses outside 0 to 4 give "unknown".
 */
package com.quabevel.lib.radio;

import com.quabevel.lib.Mic;

public class IncCall {

	public long 	Imei; 
	public int 		opCode; 
	public int 		gwID; 
	public int 		rgwID; 
	public int 		callStatus; 
	public int 		callType; // "PrivateCall(1)","GroupCall(2)","AllCall(3)"
	public int 		groupId; 
	public int 		userID; 
	public Mic  	mic = null;
	
	public long callerID=0; //The ID of the initiator
	public long callDestID=0; //The Destination ID of the call
	
    @Override
    public String toString() {
    	return " Imei: "+Imei+" | opCode: "+opCode+" | callStatus: "+callStatus+" | callType: "+callType+" | groupId: "+groupId+" | userID: "+userID ;
    }
    
    // "PrivateCall(1)","GroupCall(2)","AllCall(3)"
	public static String getCallTypeAsString(int callType) {
		String s = "";
		switch (callType) {
		case 1: s = "Private Call"; break;
		case 2: s = "Group Call"; break;
		case 3: s = "All Call"; break;
		}
		return s;
	}
    	
	// "Initiated","Decoded","Inprogress","Hangtime","Ended"
	public static String getCallStatusAsString(int callStatus) {
		String s = "unknown";
		switch (callStatus) {
		case 0: s = "Initiated"; break;
		case 1: s = "Decoded"; break;
		case 2: s = "In Progress"; break;
		case 3: s = "Hangtime"; break;
		case 4: s = "Ended"; break;
		}
		return s;
	}

	/**
	 * The user ID is checked against this device's own ID first, so 0 reads as Portable only when
	 * myID is not 0; for example, myID 5 with userID 0 gives Portable, and myID 0 with userID 0
	 * gives my Android.
	 */
	public static String getCallInitiatorAsString(long myID, int userID) {
		String s = "";

		if ( userID == myID ) {
			s = "my Android";
		} else if ( userID == 0 ) {
			s = "Portable";
		} else {
			s = "other Android";
		}
		
		return s;
	}

}
