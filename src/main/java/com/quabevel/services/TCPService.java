package com.quabevel.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.quabevel.interfaces.ITCPListener;
import com.quabevel.lib.AppParams;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Background Service for persistent TCP connection with the server
 */
public class TCPService extends Service {

	public class TCPBinder extends Binder {
		public TCPService getService() {
			return TCPService.this;
		}
	}

	private int[] startModes = { START_FLAG_REDELIVERY, START_FLAG_RETRY,
			START_REDELIVER_INTENT };
	private int mStartMode = startModes[0]; // indicates how to behave if the
											// service is killed
	private IBinder mBinder = new TCPBinder();
	private boolean mAllowRebind = true; // indicates whether onRebind should be
											// used

	private TCPhandler tcp = null; // handles TCP connection
	/**
	 * handles specialized business logic where ITCPListener callbacks can be
	 * called referred to this class when need to be notified for a message
	 * received or tcpStatusEvents coming in from TCPhandler, or the other
	 * receivers
	 */
	private TCPmsgParser tcpParser = null;

	@Override
	public void onCreate() {
		int port = 13589;
		try {
			port = Integer.parseInt(AppParams.PORT);
		} catch (Exception e) {
		}
		tcpParser = new TCPmsgParser();
		if (tcp == null && !AppParams.IP.equalsIgnoreCase("n/a"))
			tcp = new TCPhandler(getApplicationContext(), AppParams.IP, port);
	}

	// The service is starting, due to a call to startService()
	public int onStartCommand(Intent intent, int flags, int startId) {

		return mStartMode;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {

		return mAllowRebind; // When all clients have disconnected from a
								// particular interface published by the service.
	}

	public void onRebind(Intent intent) {
		// A client is connecting to the service, after it was previously
		// notified that all had disconnected in its onUnbind(Intent).
	}

	public void onDestroy() {

		// The service is no longer used and is being destroyed
		stopTCPConnection();
		Toast.makeText(this, "service done", Toast.LENGTH_SHORT).show();
	}

	public TCPhandler getTCPConnection() {
		return this.tcp;
	}

	public boolean addITCPListener(ITCPListener list) {
		if (tcpParser != null) {
			tcpParser.addTCPListener(list);
			return true;
		}
		return false;
	}

	/** it will clear the list, use this when activity closing */
	public boolean clearITCPListeners() {
		if (tcpParser != null) {
			tcpParser.clearITCPListeners();
			return true;
		}
		return false;
	}

	/**
	 * return the message parser object, creating it if needed, so the other
	 * threads will be able to set hooks for 'message received' from server and
	 * to know about service state events like 'tcpConnectionUp'.
	 */
	public TCPmsgParser getTCPmsgParser() {
		if (tcpParser == null)
			tcpParser = new TCPmsgParser();
		return this.tcpParser;
	}

	/**
	 * stop the service (TCP and listener) ready to be started again with new
	 * SR/params
	 */
	public void stopTCPConnection() {
		if (tcp != null) {
			tcp.Stop();
			tcp = null;
		}
	}

	/**
	 * a simple call to recreate the TCP connection with the IP and port
	 * currently held by the AppParams class.
	 */
	public void recreateTCPConnection() {
		int port = 13589;
		try {
			port = Integer.parseInt(AppParams.PORT);
		} catch (Exception e) {
		}
		tcp = new TCPhandler(getApplicationContext(), AppParams.IP, port);
	}

	/**
	 * same as above only using the given TCP server IP and port.
	 * 
	 */
	public void recreateTCPConnection(String _ip, String _port) {

		int port = 13589;

		try {
			port = Integer.parseInt(_port);
		} catch (Exception e) {
		}

		tcp = new TCPhandler(getApplicationContext(), _ip, port);
	}

	/**
	 * Update the TCP server parameters, or recreate the TCP connection if
	 * there is none
	 */
	public void updateTCPparameters(String ip, String port) {
		if (tcp != null) {
			tcp.updateTCPparameters(ip, port);
		} else {
			recreateTCPConnection(ip, port);
		}
	}

	/**
	 * refresh msg parser, to clear previous state and start clean again.
	 */
	public void recreateTCPmsgParser() {
		this.tcpParser = new TCPmsgParser();
	}

	/**
	 * basic self explanatory method to have a quick local time stamp.
	 */
	@SuppressLint("SimpleDateFormat")
	public String getCurrentTime() {
		SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy");
		return dateformat.format(new Date());
	}

}
