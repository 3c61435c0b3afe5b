/*
 * Connects to an audio server over TCP on a background thread and hands each block it reads to a
 * static list of IAudioListener objects, which UDPclient also feeds. The constructor starts the
 * reading thread and a timer that sets connOK every 3 seconds, based on whether a socket exists.
 * run connects once and then loops while alive. In that loop it reads blocks while connOK holds;
 * after the connection drops it waits and reconnects through RestartTCP. Stop cancels the timer,
 * clears alive, closes the socket and interrupts the thread; Send writes to the current output
 * stream.
 */
package com.quabevel.lib.sound;

import android.util.Log;

import com.quabevel.interfaces.AudioEvent;
import com.quabevel.interfaces.IAudioListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TCPAudioClient implements Runnable{

	private Thread        listenThread;
	/**
	 * Written by Stop and setAlive from other threads and read by the listening thread, hence
	 * volatile.
	 */
	private volatile boolean alive        = true;
	public String         serverHostname  = new String("10.120.1.114");
	private int           port            =50003;
	/**
	 * Read by the timer thread and replaced by the listening thread on each reconnect.
	 */
	private volatile Socket soc           = null;
	private DataInputStream dis;
	private DataOutputStream dos;
	private volatile int  bytesRead       = 0;    // the number of bytes read
	private Timer timer;
	/**
	 * Set by the listening thread, the timer and Stop. The inner read loop runs only while it is
	 * true.
	 */
	public volatile Boolean connOK = false;
	
	
	/**
	 * Static and shared by every client. Adding, removing and both fire methods synchronize on the
	 * class, so notifications from the TCP and UDP threads run one at a time, and a slow listener
	 * holds up both.
	 */
	public static List<IAudioListener> _listeners = new ArrayList<IAudioListener>();
	public static synchronized void addAudioListener(IAudioListener l) {
	    _listeners.add(l);
	  }
	  public static synchronized void removeAudioListener(IAudioListener l) {
		    _listeners.remove(l);
	  }
	  public static synchronized void _fireSoundReceivedEvent(byte[] buffer,int length) {
	    AudioEvent callevent = new AudioEvent(buffer,buffer,length);
	    Iterator<IAudioListener> i = _listeners.iterator();
	    while(i.hasNext())  {
	      i.next().soundReceived(callevent);
	    }
	  }
	  
	  public static synchronized void _fireSoundSentEvent(byte[] buffer,int length) {
		    AudioEvent callevent = new AudioEvent(buffer,buffer,length);
		    Iterator<IAudioListener> i = _listeners.iterator();
		    while(i.hasNext())  {
		      i.next().soundSent(callevent);
		    }
	  }
	
	public TCPAudioClient(String ip, int port){
		this.serverHostname=ip;
		this.port=port;

		Log.d("TCPAudio", "---TCPAudio constructor--- "+ip );
		listenThread = new Thread(this, "TCPAudio");
		listenThread.start();
		 
		
		// refresh the connection flag from the socket state
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() { 
		      public void run() {
		    	try{
		    		if( soc!=null ){
		    			connOK = true;
		    		}
		    		else
		    			connOK = false;
		    	  }catch(Exception e)
		    	  {
		    		e.printStackTrace();
		    		Log.e("TIMERException", e.toString());
		    	  }
		      }
		    }, 0,   // initial delay
		       3000); // subsequent rate
	}
	
	
	
	public void run() {
		try {
        	// A failure here is only logged. With connOK still false, the loop below skips reading
        	// and calls RestartTCP about every 6 seconds (two 3-second sleeps).
        	soc = new Socket(serverHostname, port);
        	soc.setKeepAlive(true);
        	Log.d("TCPAudiohandler", "Socket timeout:"+soc.getSoTimeout() );
        	InputStream is = soc.getInputStream();
            dis = new DataInputStream(is);
            dos = new DataOutputStream(soc.getOutputStream());
            if(soc!=null)
            {
            	connOK= true;
            }
	    } catch (UnknownHostException e) {
	    	Log.d("UnknownHostException", "TCPAudio break:" + e.toString());
	    } catch (IOException e) {
	    	Log.d("IOException", "TCPAudio break:" + e.toString());
	    }
	    
	    while ( alive ) {
	    	try {
                // An interrupt from Stop ends this sleep early; the loop then ends once it sees
                // alive cleared.
                Thread.sleep( 3000 );
            } catch (InterruptedException e1) {
                Log.d("TCPAudioHandler", "TCPAudio Crash1 on sleep:"+e1.toString());
            }
	    	
	    	Log.d("TCPAudioHandler", "Waiting for data...");
	        while ( connOK ) {
	        		try {
	        			Thread.sleep( 1 );

	                    bytesRead = 0;

	                    // create a byte buffer stream to read into
	                    byte[] buffer = new byte[1024*4];
		                // Blocks until data arrives, then returns from 1 to 4096 bytes, or -1 once
		                // the server has closed the stream.
		                bytesRead=dis.read(buffer);
		                if(bytesRead != -1) {
		                	// Copies only the bytes read, so a 1000-byte read reaches listeners as
		                	// a 1000-byte array, not the 4096-byte buffer.
		                	byte[] temp = new byte[bytesRead];
		                		for(int i=0;i< bytesRead;i++){
		                			temp[i]=buffer[i];
		                		}
		                    _fireSoundReceivedEvent(temp, bytesRead);
		                	
		                }else{
		                	Log.d("TCPAudio","connection closed by server:" );
		                	soc.close(); 
		                	connOK=false;		                	
		                	soc = null;
		                }
	                } catch (BufferOverflowException bofe){
	            		Log.d("TCPAudio", "TCPAudio/run/break:"+bofe.toString());
	                } catch (Exception e) {
	                	Log.d("TCPAudio", "TCPAudio/run/break:"+e.toString());
	                	try { if (soc != null) soc.close(); } catch (IOException ex) {}
	                	connOK=false;
	                	soc = null;
	                	break;
	                }
	        } //====== while ConnOK
	        
	        try {
                Thread.sleep( 3000 );
            } catch (InterruptedException e1) {
                Log.d("TCPAudioHandler", "TCPhandler Crash2 on sleep:"+e1.toString());
            }
	        // No reconnect once Stop has cleared alive.
	        if(alive){   RestartTCP();}
	        
	    }// while alive
	    // a socket that a restart connected while Stop ran
	    try { if (soc != null) soc.close(); } catch (IOException e) {}

		Log.d("TCPAudio", "==================================");
		Log.d("TCPAudio", "TCP listenThread stoped!! alive = false");
		Log.d("TCPAudio", "==================================");
	
	} // ===RUN END===
	
	
	
	/**
	 * Writes the whole array; size only appears in the log. Returns false when no stream has been
	 * opened yet or the write fails.
	 */
	public boolean Send(byte[] data,int size){
		boolean result = false;
		if( dos!=null){
			try{
				dos.write(data);
			    Log.d("TCPAudioSend", "sending..."+size+"  bytes");
				result = true;
			}catch(IOException e){
				e.printStackTrace();
				Log.e("TCPAudioSend", "Error sending "+e.toString());
				}
		}
		return result;
	}
	
	
	/**
	 * Replaces soc, dis and dos with new ones. If connecting fails, connOK stays false and the
	 * outer loop tries again after its next sleeps.
	 */
	private void RestartTCP(){
		
		try{
			Log.d("TCPAudio", "Restarting TCPAudio...ip:"+serverHostname);
        	soc = new Socket(serverHostname, port);
        	soc.setKeepAlive(true);
        	dis = new DataInputStream(soc.getInputStream());
            dos = new DataOutputStream(soc.getOutputStream());
            if(soc!=null){
            	connOK= true;
            }
		}
		catch (UnknownHostException e) {
	    	Log.d("TCPAudio", "RestartTCP break:" + e.toString());
	    } catch (IOException e) {
	    	Log.d("TCPAudio", "RestartTCP break:" + e.toString());
	    }
	}

	
	public boolean isAlive() {      return alive;   }    
	public void setAlive(boolean alive) { this.alive = alive; }
	
	/**
	 * alive is cleared before the socket is closed, so the read that then fails leads the
	 * listening thread to exit instead of reconnecting.
	 */
	public void Stop() {
		
		if( timer !=null){
			timer.cancel();
			timer.purge();
		}
		this.alive = false;
		if ( this.soc != null ) {
		    try {
		    	soc.close(); soc = null;
		      } catch (IOException ex) {
		      Log.d("TCPAudio", "Stop break:" + ex.toString());
		      }
		    connOK = false;
		  }
		  if (listenThread != null) {
		    Thread _tmpThread = listenThread;
		    listenThread = null;
		    _tmpThread.interrupt();
		  }
	}

}
