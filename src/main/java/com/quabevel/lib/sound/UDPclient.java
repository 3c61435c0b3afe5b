/*
 * Receives audio datagrams on a fixed local port on its own thread and passes each one to the
 * listeners registered on TCPAudioClient. Send sends datagrams to the server on a second port. The
 * constructor resolves the server, binds the socket, starts the thread and sends a one-byte
 * datagram. If resolving or binding fails, nothing starts and isAlive stays false. Stop ends the
 * loop and closes the socket.
 */
package com.quabevel.lib.sound;

import com.quabevel.lib.SM;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPclient implements Runnable {
	
	private Thread listenThread;
	public   String serverHostname   =new String("10.120.1.114");
	private  int UDP_SERVER_PORT_IN  =50002;
	private  int UDP_SERVER_PORT_OUT =50001;

	private DatagramSocket ds=null;
	private InetAddress serverAddr=null;
	private DatagramPacket dp_send=null;
	private DatagramPacket dp_recv=null;
	/**
	 * Reused for every datagram and handed to the listeners with that datagram's length; bytes
	 * past that length remain from earlier datagrams.
	 */
	byte[] buffer = new byte[16384];
	public Boolean isAlive=false;
	public UDPclient(String serverip)
	{
		SM.Debug("---UDPclient construcorttt---IP:"+serverip );
		this.serverHostname=serverip;
		
		 try {
			serverAddr = InetAddress.getByName(serverHostname);
			ds         = new DatagramSocket(UDP_SERVER_PORT_IN);
			dp_recv    = new DatagramPacket(buffer, buffer.length);
			isAlive    = true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
   
		if(isAlive){
			listenThread = new Thread(this, "UDPclient");
			listenThread.start();
			Send(new byte[]{1},1);
		}
		SM.Debug("=====UDPclient construcort ===END====");
	}
	
	@Override
	public void run() {
			while(isAlive){
				try {
					if(ds !=null && dp_recv !=null){
						// Blocks until a datagram arrives. When Stop closes the socket this
						// throws, and the loop ends because isAlive is already false.
						ds.receive(dp_recv);
						TCPAudioClient._fireSoundReceivedEvent(buffer,dp_recv.getLength());
					}
					
				} catch (IOException e) {
					SM.Debug("UDPclient run break:"+e.toString());
				}			
			}
	}
	
	/**
	 * Sends the first size bytes of data. Returns false when sending throws an IOException.
	 */
	public  Boolean Send(byte[] data,int size){
		
		Boolean ret=true;
        try {
           dp_send = new DatagramPacket(data,size,serverAddr,UDP_SERVER_PORT_OUT);
           ds.send(dp_send);
        } catch (IOException e) {
        	SM.Debug("break:"+e.toString());
        	ret=false;
        }
        
        return ret;
	}
	
	public void Stop(){
		
		// lets the listen loop end instead of spinning on a closed socket
		isAlive=false;
		if(dp_recv != null )
		{
			dp_recv=null;
		}
		if(dp_send != null )
		{
			dp_send=null;
		}
		if(ds != null )
		{
			ds.close();
			ds=null;
		}
		
		if (listenThread != null) {
		  Thread _tmpThread = listenThread;
		  listenThread = null;
		  _tmpThread.interrupt();
		}
		
	}

	
}
