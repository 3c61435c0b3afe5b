/*
 * Parses a "#"-separated frame laid out as prefix, declared length, sequence id, opcode, then
 * payload fields. Each constructor stores a raw buffer and a length and calls Parse, which sets
 * OK. The subclasses pass an existing TCPmsg to the copy constructor, which parses that buffer
 * again. Their own parsing then reads the rebuilt data field. If parsing fails, data keeps the
 * whole raw text and OK is false.
 */
package com.quabevel.lib;

public class TCPmsg
{
	public int msgLen;
	public String seqID;
	public int opCode;
	public String leftOver     = "";
	public String data;
	public String allData;
	public String error;
	private char[] _rawdata;
	private int _len;
	public boolean OK;
	
	public TCPmsg (final TCPmsg tcp)
	{
		// The raw array is shared, not cloned, so changes to it later affect both objects.
		_rawdata = tcp._rawdata;
		_len	 = tcp._len;
		OK	 = Parse();
	}
	
	public TCPmsg (final char[] msg)
	{
		_rawdata = msg;
		_len	 = msg.length;
		OK	 = Parse();
	}
	
	public TCPmsg (final char[] rawdata, final int len)
	{
		_rawdata = rawdata;
		_len	 = len;
		OK	 = Parse();
	}
	
	private boolean Parse ()
	{
	     {
			// Only the first _len characters count. The buffer may be longer than the message.
			final char [] temp = new char[_len];
			int i = 0;
        	for (i = 0; i<_len ; i++)
        		temp [i] = _rawdata[i]; 
        	data = new String (temp);
        	allData=data;
        	final String [] tempArr = data.split("#");
        	// Fewer than two "#" fields means no length field, so the frame is rejected.
        	if(tempArr.length == 0 || tempArr.length == 1)
        	{
        		SM.Debug("incorect messagebuss message="+data);
        		return false;
        	}
        	else
        	{
        		int messLen;
        		try
        		{
        			messLen = Integer.parseInt(tempArr[1]);
        			
        			if(messLen == -1)
        				return false;
        		}
        	     catch(final Exception ex)
        	     {
        	         SM.Debug("incorect msg len ="+tempArr[1]);
        	         return false;
        	     }
        		
        		// The declared length must equal the character count of the whole frame. For
        		// example, "#11#ab#5#x#" is 11 characters and gives seqID "ab", opCode 5 and data
        		// "x#".
        		if(_len == messLen)
        		{
        			if(tempArr.length < 4)
        			{
        				SM.Debug("incorect messagebuss message="+data);
        				return false;
        			}
        			seqID = tempArr[2];
        			try
        			{
        				opCode = Integer.parseInt(tempArr[3]);
        			}
        			catch(final Exception ex)
        			{
        				SM.Debug("incorect opCode ="+tempArr[3]);
        				return false;
        			}
        			
        			//skip footprint and rebuild the message
        			data="";
        			
        			// Empty fields are dropped, and every kept field gets a trailing "#".
        			// Subclasses split on "#" and rely on this rebuilt form.
        			for ( i = 4; i < tempArr.length; i++)
        			{
        				if(!tempArr[i].isEmpty())
        				{
        					data += tempArr[i] + "#";
        				}        				
        			}
        			
        			// address replies carry the sequence ID at the end of the payload
        			if(opCode == 224 || opCode == 242)
        				data+=seqID+"#";
        			
        			return true;
        		}
        		else
        		{
        		    SM.Debug("message length("+messLen+") != actual length("+_len+")");
        		    return false;
        		}
        	}
      }
	}
}
