/*
 * Decodes the payload of a radio-related message into typed objects, picked by a numeric radio
 * opcode. The TCPmsg constructor runs first and leaves the payload in data. This class then splits
 * data on "#" into an opcode and a payload string. It then fills only the result field that
 * matches that opcode: incCall, rStatus, RadioGWList, zac, suStatus or emerg. The other result
 * fields stay null, and unknown opcodes fill none of them. Most cases catch parse errors and only
 * log them.
 */
package com.quabevel.lib;

import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.lib.radio.RadioStatus;
import com.quabevel.lib.radio.SUstatus;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.Zone_and_channel;

import java.util.ArrayList;

public class RadioMSG extends TCPmsg
{
	public ArrayList<Contact> contacts;
	public String payload=""; 
	public int rOpcode;
	public ArrayList<RadioGW> RadioGWList 	 = null;
	public Zone_and_channel zac				 = null;
	public RadioStatus rStatus 				 = null;
	public SUstatus suStatus   				 = null;
	public IncCall incCall 					 = null;
	public Emerg emerg						 = null;
	
	public RadioMSG (TCPmsg tcp)
	{
		super(tcp);
		
		// After a successful header parse, data holds the body fields joined with "#". For
		// example, "204#1/2&3/4#" splits into the opcode "204" and the payload "1/2&3/4".
		String date4parsing = data;
		String [] arr = date4parsing.split("#");
		
		// arr[0] must be a decimal number, otherwise parseInt throws out of the constructor. Any
		// segment after arr[1] is not read.
		rOpcode = Integer.parseInt(arr[0]);
		payload = (arr.length > 1) ? arr[1] : "";
		
		switch (rOpcode)
		{
		// Payload "callType/callStatus", for example "2/1" gives callType 2 and callStatus 1.
		case 171: //171 -> [CHANGE CALL TYPE] callType/callStatus
			try
			{
				// The object is assigned before parsing, so if parsing fails incCall keeps only
				// the fields set so far.
				incCall = new IncCall();
				
				incCall.opCode   = rOpcode;
				
				final String[] tempArr = payload.split("/");
				
				incCall.callType = Integer.parseInt(tempArr[0]);
				incCall.callStatus = Integer.parseInt(tempArr[1]);
				
				SM.Debug("GOT CHANGE CALL TYPE MSG", incCall.opCode+" # "+incCall.callType+" # "+incCall.callStatus);
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 115,116,117 error:"+ex.toString());
			}
			break;
			
		case 172: //172 [MIC CHANGES]
			try
			{
				incCall = new IncCall();
				
				incCall.opCode   		= rOpcode;
				
				// Four "/" fields in the order mic_type, signal_type, mic_state, mic_gain. A
				// missing field throws and is caught below.
				final String[] tempArr 	= payload.split("/");
				
				incCall.mic = new Mic();
				
				incCall.mic.mic_type 	= Integer.parseInt(tempArr[0]);
				incCall.mic.signal_type = Integer.parseInt(tempArr[1]);
				incCall.mic.mic_state   = Integer.parseInt(tempArr[2]);
				incCall.mic.mic_gain 	= Integer.parseInt(tempArr[3]);
				
				SM.Debug("GOT Mic state changed", incCall.opCode+" # "+incCall.mic.mic_state);
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 172 error:"+ex.toString());
			}
			break;
			
		case 115: //115-> [STARTED CALL]
		case 116: //116-> [ENDED CALL]
		case 117: //117-> [START CALL/ENDED CALL ERROR] 
			try
			{
				incCall = new IncCall();
				
				incCall.opCode 		 = rOpcode;
				// Only the last payload character is read, as one digit. For example, "3/1" gives
				// callStatus 1. An empty payload makes substring throw, which the catch logs.
				incCall.callStatus 	 = Integer.parseInt(payload.substring(payload.length() - 1, payload.length()));
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 115,116,117 error:"+ex.toString());
			}
			break;
			
		case 121: //121-> [INCALL STOPPED]
		case 122: //122-> [INCALL]
		case 123: //123-> [INTERNAL ERROR]
			
			try
			{
				incCall = new IncCall();
				
				incCall.opCode 		 = rOpcode;
				incCall.callStatus 	 = Integer.parseInt(payload.substring(payload.length() - 1, payload.length()));
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 121, 122, 123 error:"+ex.toString());
			}
			break;
			
		case 125://gwID/rgwID/IMEI & status & callType & groupID & userID
		case 126:
			try
			{
				incCall = new IncCall();
				
				incCall.opCode   		= rOpcode;
				
				// Layout "gwID/rgwID/IMEI&status&callType&groupID&userID". The first "&" field is
				// split again on "/".
				final String[] tempArr = payload.split("&");
				
				final String[] gwID_and_rgwID_imei = tempArr[0].split("/");
				incCall.gwID 	 	= Integer.parseInt(gwID_and_rgwID_imei[0]);
				incCall.rgwID 	 	= Integer.parseInt(gwID_and_rgwID_imei[1]);
				incCall.Imei 	 	= Long.parseLong  (gwID_and_rgwID_imei[2]);
				incCall.callStatus  = Integer.parseInt(tempArr[1]);
				incCall.callType 	= Integer.parseInt(tempArr[2]);
				incCall.groupId 	= Integer.parseInt(tempArr[3]);
				incCall.userID 	    = Integer.parseInt(tempArr[4]);
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 125, 126 error:"+ex.toString());
			}
			break;
			
		case 199:  //RADIO IS DOWN OR UP. ex:1/1/1&0
			try
			{
				rStatus 		= new RadioStatus(); 
				
				final String[] tempArr = payload.split("&");
				// Four or five "&" fields carry call details and mark the radio as up (status 1).
				// Any other count is read as the gateway form "gwID/rgwID&status".
				if(tempArr.length == 4 || tempArr.length == 5)
				{
					rStatus.status = 1;
					rStatus.incCall.callStatus 	= Integer.parseInt(tempArr[0]);
					rStatus.incCall.callType   	= Integer.parseInt(tempArr[1]);
					// The third field fills both Imei and callerID, and the fourth fills both
					// groupId and callDestID.
					rStatus.incCall.Imei 	 	= Long.parseLong(tempArr[2]);
					rStatus.incCall.callerID   	= Long.parseLong(tempArr[2]);
					rStatus.incCall.groupId  	= Integer.parseInt(tempArr[3]);
					rStatus.incCall.callDestID 	= Integer.parseInt(tempArr[3]);
					if(tempArr.length == 5)
						rStatus.incCall.userID = Integer.parseInt(tempArr[4]);
				}
				else
				{
					// For the example "1/1/1&0": gwID is 1, rgwID is 1 and status is 0. The third
					// "/" part is not read.
					final String[] gwID_and_rgwID = tempArr[0].split("/");
					rStatus.gwID 	 = Integer.parseInt(gwID_and_rgwID[0]);
					rStatus.rgwID 	 = Integer.parseInt(gwID_and_rgwID[1]);
					rStatus.status   = Integer.parseInt(tempArr[1]);
				}				
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 199 error:"+ex.toString());
			}
			break;
			
		case 200:  //RADIO LIST
			// Radios are separated by ";", radio fields by "&", zones by "@", zone fields by ":",
			// channels by ",", and channel fields by "/". Unlike the other cases there is no try
			// block, so a bad number throws out of the constructor.
			RadioGWList = new ArrayList<RadioGW>();
			final String[] tempArr = payload.split(";");
			int count = 0;
			int i = 0;
			for ( i = 0; i < tempArr.length; i++)
			{
				final String[] oneRadio = tempArr[i].split("&");
				// Entries with fewer than five fields, such as the empty piece left by a trailing
				// ";", are skipped.
				if(oneRadio.length>=5)
				{
					RadioGW rgw = new RadioGW();
					rgw.ID 	  = Integer.parseInt(oneRadio[0]);
					rgw.GW_ID = Integer.parseInt(oneRadio[1]);
					rgw.IMEI  = oneRadio[2];
					rgw.IP    = oneRadio[3];
					
					final String[] zoneArr = oneRadio[4].split("@");
					int j;
					for (j = 0; j < zoneArr.length; j++)
					{
						Zone zon = new Zone();
						// The limit -1 keeps a trailing empty field. "5:2:North:" then gives four
						// parts with an empty channel list. Without it, index 3 would not exist.
						String[] oneZoneArr = zoneArr[j].split(":", -1);
						zon.dbID   = Integer.parseInt(oneZoneArr[0]);
						zon.id     = Integer.parseInt(oneZoneArr[1]);
						zon.ZoneName   = oneZoneArr[2];
						
						final String channelListStr = oneZoneArr[3];
						// An empty channel list gives no channels. Splitting "" would instead
						// yield one empty entry, and parseInt would reject it.
						final String[] channelArr = channelListStr.isEmpty() ? new String[0] : channelListStr.split(",");
						int k;
						for (k = 0; k < channelArr.length; k++)
						{
							final Channel chn = new Channel();
							final String[] oneChnArr = channelArr[k].split("/");
							chn.dbID  = Integer.parseInt(oneChnArr[0]);
							chn.id    = Integer.parseInt(oneChnArr[1]);
							chn.chName=(oneChnArr[2]);
							zon.channelList.add(chn);
						}
						
						rgw.zoneList.add(zon);
					}
					
					RadioGWList.add(rgw);
					count++;
				}
			}
			// count is overwritten with the list size, so both numbers in the log are the same.
			count = RadioGWList.size(); 
			SM.Debug("radio", "RadioGWList size:"+RadioGWList.size() +" total:"+count);
			break;
			
		case 204://[CHANNEL CHANGED] gwID/RadioGW_ID & zone/channel
			try
			{
				zac = new Zone_and_channel();
				// Payload "gwID/rgwID&zone/channel". For example, "1/2&3/4" gives gwID 1, rgwID 2,
				// zoneNr 3 and channelNr 4.
				final String[] tempArr2 = payload.split("&");
				final String[] gwID_and_rgwID = tempArr2[0].split("/");
				zac.gwID 	 = Integer.parseInt(gwID_and_rgwID[0]);
				zac.rgwID 	 = Integer.parseInt(gwID_and_rgwID[1]);
				final String[] zoneNr_and_channelNr = tempArr2[1].split("/");
				zac.zoneNr   = Integer.parseInt(zoneNr_and_channelNr[0]);
				zac.channelNr= Integer.parseInt(zoneNr_and_channelNr[1]);
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 204 error:"+ex.toString());
			}
			break;
		case 250://[SU status] IMEI & Status
			try
			{
				suStatus = new SUstatus();
				// Payload "IMEI&status". The IMEI is parsed as a long.
				final String[] tempArr2 = payload.split("&");
				suStatus.imei = Long.parseLong(tempArr2[0]);
				suStatus.status= Integer.parseInt(tempArr2[1]);
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 250 error:"+ex.toString());
			}
			break;
		case 230://[RADIO EMERG]
			try
			{
				emerg = new Emerg();
				// Payload "function/status", both integers.
				final String[] tempArr2 = payload.split("/");
				emerg.function = Integer.parseInt(tempArr2[0]);
				emerg.status   = Integer.parseInt(tempArr2[1]);
			}
			catch(Exception ex)
			{
				SM.Debug("Cmd 230 error:"+ex.toString());
			}
			break;
		default:break;
		}
	}
}
