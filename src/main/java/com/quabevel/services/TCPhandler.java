/*
 * Client side of a TCP link that frames messages as "#<total length>#...". The constructor starts
 * a listen thread that connects, reads chunks of up to 1024 bytes, cuts them into frames and
 * queues each one as a TCPmsg in the static msgList. It also starts a 3-second timer that reports
 * connection status and a WiFi receiver that closes the socket when WiFi drops. After any loss the
 * listen thread keeps retrying through RestartTCP until Stop sets alive false. isConnectionUP, soc
 * and the streams are shared between that thread, the timer, the receiver and callers of Write.
 */
package com.quabevel.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;
import com.quabevel.lib.TCPmsg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * TCP client for sending and receiving messages back and forth with the
 * server
 */

public class TCPhandler implements Runnable {

	/**
	 * Condition of the listen thread's outer loop; once Stop or setAlive clears it, the thread
	 * ends after its current wait or read.
	 */
	private boolean alive = true;
	public String serverHostname = new String(	"10.120.1.114");
	private int port = 13579;
	private Socket soc = null; // connetions handler
	private DataInputStream input;
	private DataOutputStream output;
	private Context context; // parent context
	/**
	 * Tail of received text that did not yet form a complete frame; it is put in front of the next
	 * chunk read.
	 */
	private String leftOver = ""; // hold the unprocessed rest of the data
									// received so far
	private volatile int bytesRead = 0; // bytes read from socket upstream
	/**
	 * Static, so all handlers share one queue, and each new handler replaces it with an empty
	 * list.
	 */
	public static LinkedList<TCPmsg> msgList; // hold incoming TCP messages for
												// processing
	public Boolean isConnectionUP = false; // status pointer for connection
	public Boolean previousConnectionWasUP = false;
	private Timer timer; // time to check connection
	private Thread listenThread;

	/**
	 * whether WiFi is connected
	 */
	private boolean isWiFiOn = true;

	/**
	 * Connects on the new thread rather than on the caller's, because socket connects block for up
	 * to 5 seconds.
	 */
	public TCPhandler(Context c, String serverHost, int serverPort) {

		this.context = c;
		this.serverHostname = serverHost;
		this.port = serverPort;
		msgList = new LinkedList<TCPmsg>(); // for thread safe we must have a
											// separate buffer for incoming
											// messages
		// start connector thread
		SM.Debug("---TCPhandler constructor [" + serverHost + ","
				+ serverPort + "] ---");
		listenThread = new Thread(this, "TCPlisten");
		listenThread.start();

		// start monitor thread
		timer = new Timer();

		// periodically report the connection status
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					// Runs every 3000 ms with the current and previous state, then copies current
					// into previous, so a change shows up as a differing pair exactly once.
					TCPmsgParser._fireonTCPConnectionStatusEvent(
							isConnectionUP, previousConnectionWasUP);

					previousConnectionWasUP = isConnectionUP;

				} catch (Exception e) {
					SM.Exception("TIMERException", e.toString());
				}
			}
		}, 0, 3000);

		ConnectivityManager connManager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifi.isConnectedOrConnecting()) {
			this.isWiFiOn = true;
		}

		IntentFilter intentFilter;
		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		c.registerReceiver(mReceived, intentFilter);

	}

	@Override
	public void run() {

		// first try to connect at creation time if network is available
		try {
			// Initial connect with a 5000 ms timeout; any failure is only logged, and the loop
			// below then retries.
			if (soc != null) {
				soc.close();
			}
			soc = new Socket();
			soc.connect(new InetSocketAddress(serverHostname, port),5000);
			input = new DataInputStream(soc.getInputStream());
			output = new DataOutputStream(soc.getOutputStream());

			if (soc != null) {
				isConnectionUP = true;
				triggerTCPConnectionStateEvent();
			}

		} catch (UnknownHostException e) {
			SM.Debug("UnknownHostException", "TCPhandler break:"
					+ e.toString());
		} catch (IllegalArgumentException e) {
			SM.Debug("IllegalArgumentException", "TCPhandler break:"
					+ e.toString());
		} catch (IOException e) {
			SM.Debug("IOException", "TCPhandler break:" + e.toString()); // ignore
																			// this
																			// is
																			// got
																			// when
																			// connection
																			// failed
		}

		// Each pass waits 3 s, reads while connected, waits 1 s, then reconnects, so after a drop
		// a retry comes roughly every 4 s while WiFi is on.
		while (alive) {

			try {
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				SM.Debug("TCPhandler Crash1 on sleep:" + e.toString());
			}

			// listen to server
			while (isConnectionUP) {
				try {
					Thread.sleep(100);
					
					// 1. process left overs from past (if any)
					String temLO = "";
					String[] tempArr2;
					int msgLen;

					boolean FinishLeftOver = true;
					// Cuts every whole frame already held in leftOver before reading more;
					// continue repeats after each cut, and the break ends the loop once the buffer
					// is empty or the next frame is still incomplete. Example: leftOver "#6#ab"
					// splits into ["", "6", "ab"], and 6 > 5 chars, so it waits for more data.
					while (FinishLeftOver) {
						try {
							tempArr2 = leftOver.split("#"); // get the msg
															// length, once its closing '#' is in
							if (tempArr2.length > 2) {
								try {
									msgLen = Integer.parseInt(tempArr2[1]);
								} catch (Exception e) {
									SM.Debug("leftovers",
											"incorect msg len leftOver ="
													+ tempArr2[1]);
									msgLen = -1; // mark the length as invalid
								}

								if (msgLen <= leftOver.length()) {
									if (msgLen != leftOver.length())// if there
																	// are more
																	// messages
																	// in the
																	// buffer
									{
										temLO = leftOver
												.substring(0, msgLen);
										// now cut this message from the string
										// so call new
										TCPmsg foundMSG = new TCPmsg(
												temLO.toCharArray());

										SM.Debug("leftovers", "RX from leftOver:"
												+ foundMSG.allData);

										// Frames containing "#92#" fire the PONG event at once
										// instead of waiting for queue processing.
										if (foundMSG.allData.contains("#92#")) {
											prioritizePongReceived(); // PONG
																		// RECEIVED
										}
										msgList.add(foundMSG);

										leftOver = leftOver
												.substring(msgLen,
														leftOver.length()); // now
																			// cut
																			// this
																			// message
																			// from
																			// the
																			// main
																			// string
										continue;
									} else {
										TCPmsg foundMSG = new TCPmsg(
												leftOver.toCharArray());

										SM.Debug("leftovers", "RX from leftOver:"
												+ foundMSG.allData);

										if (foundMSG.allData.contains("#92#")) {
											prioritizePongReceived(); // PONG
																		// RECEIVED
										}
										msgList.add(foundMSG);

										leftOver = "";
									}
								}
							} else { // nothing
								FinishLeftOver = false;
							}
						} catch (Exception e) {

							SM.Debug("leftovers",
									"Error on process leftover" + e.toString());
						}
						break;
					}

					// 2. process new messages
					bytesRead = 0; // flush bytesRead variable
					byte[] buf = new byte[1024];

					// Blocks until data arrives; closing the socket or the input stream from
					// another thread makes this throw and ends the read loop.
					bytesRead = input.read(buf);
					if (bytesRead != -1) {
						byte temp[] = new byte[bytesRead];
						for (int i = 0; i < bytesRead; i++)
							temp[i] = buf[i];

						// decrypt received data
						temp = TCPhandler.decryptTEA(temp);

						String res = new String(temp);

						if (leftOver.length() > 0) {
							res = leftOver + res;
							leftOver = "";
						}

						String[] tempArr;
						char[] temMSG;

						tempArr = res.split("#");

						// With fewer than two fields there is no length to read, so the chunk is
						// logged and discarded.
						if (tempArr.length != 0 && tempArr.length != 1) {
							try {
								msgLen = Integer.parseInt(tempArr[1]);
								if (msgLen == -1) {
									// A declared length of -1 drops the whole chunk, including any
									// leftover already put in front of it.
									continue;
								}
							} catch (Exception e) {
								SM.Debug("TCP Client", "incorect msg len ="
										+ tempArr[1]);
								continue;
							}
							temMSG = res.toCharArray();
							// Example: res "#9#12#abc#6#ab" (14 chars) gives msgLen 9, so
							// "#9#12#abc" is queued and "#6#ab" stays in leftOver for the next
							// pass.
							if (res.length() != msgLen) {
								// split message
								if (msgLen > res.length()) {
									leftOver = res;
									continue;
								}
								temMSG = res.substring(0, msgLen)
										.toCharArray();
								leftOver = res.substring(msgLen, res.length());
							}
							TCPmsg foundMSG = new TCPmsg(temMSG);

							SM.Debug("••••••• RX •••••••", foundMSG.allData);
							
							if (foundMSG.allData.contains("#92#")) {
								prioritizePongReceived(); // PONG RECEIVED
							}
							msgList.add(foundMSG);
							// Stays in the inner loop to keep reading; the break below is reached
							// only after a close or an error.
							continue;
						} else {
							SM.Debug("TCP Client",
									"incorect messagebuss message=" + res);
							continue;
						}
					}
					else {
						// read returns -1 at end of stream, meaning the server closed its side.
						SM.Debug("TCP Client", "Connection closed by server!");
						soc.close();
						isConnectionUP = false;
						triggerTCPConnectionStateEvent();
						soc = null;
					}

				} catch (Exception ex) {

					SM.Debug("TCPHandler","TCPhandler/run/break:" + ex.toString());
					// Covers read errors and sockets closed by the WiFi receiver,
					// updateTCPparameters or setConnectionIsDown; the outer loop then reconnects.
					closeSocket();
					isConnectionUP = false;
					triggerTCPConnectionStateEvent();
				}
				break;
			}

			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
				SM.Debug("TCPhandler Crash2 on sleep:" + e.toString());
			}

			// No reconnect is tried while WiFi is reported down; the loop just keeps cycling
			// through its sleeps.
			if (alive && isWiFiOn) {
				RestartTCP();
			}
		}

		SM.Debug("==================================");
		SM.Debug("TCP listenThread stoped!! alive = false");
		SM.Debug("==================================");

	} // end of run()

	private void prioritizePongReceived() {
		TCPmsgParser._firePONGReceivedEvent();
	}

	public BroadcastReceiver mReceived = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			SM.Debug("WIFI STATE",action);

			// state change status listener
			if (action
					.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				NetworkInfo info = intent
						.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

				// state off
				if (!info.isConnectedOrConnecting()) {
					closeSocket();
					isWiFiOn = false;
				}
				// state on
				else
					isWiFiOn = true;
			}
		}
	};

	/**
	 * Send a string to the server
	 * 
	 * @param seqID
	 * @param msg
	 */
	public boolean Write(String seqID, String msg) {
		// Returns false when there is no output stream yet or the write fails; nothing is queued
		// for retry.
		boolean sent = false;
		try {
			if (output != null) {
				try {
					Thread.sleep(10);
					msg = "#" + seqID + msg;

					Integer tmp = msg.length() + 1;

					// The length counts the whole frame, including its own digits. Example:
					// "#12#abc" has 7 chars, tmp = 8, adding 1 digit gives 9, so "#9#12#abc" is 9
					// long. At 97 chars, tmp = 98 and 98 + 2 = 100 has three digits, so one more
					// is added to give 101.
					int msgNewLength = tmp + (tmp.toString().length());

					if (Integer.toString(msgNewLength).length() > tmp.toString().length()) {
						msgNewLength += 1;
					}

					msg = "#" + Integer.toString(msgNewLength) + msg;

					// Returns the text's bytes in the platform default charset without changing
					// them.
					byte[] finalBytes = TCPhandler.encryptTEA(msg);

					output.write(finalBytes);
					output.flush();

					SM.Debug("••••••• TX •••••••",new String(finalBytes));
					sent = true;
					
				} catch (IOException e) {
					SM.Exception("TCPClient[Send]", e.toString());
				} catch (InterruptedException e) {
					SM.Exception("TCPClient[Send]", e.toString());
				} catch (NoSuchElementException e) {
					SM.Exception("TCPClient[Send]", e.toString());
				}
			}
		} catch (Exception e) {
			SM.Debug("TCPhandler Write Procedure:" + e.toString());
		}
		
		return sent;
	}

	/**
	 * Closing the input makes the listen thread's read fail, which moves it to the reconnect path.
	 */
	public void setConnectionIsDown() {

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				// do nothing
			} finally {
				input = null;
			}
		}
		isConnectionUP = false;
	}
	
	// data is passed through without encryption
	public static byte[] encryptTEA(String toEncryptData) {
		byte[] finalBytes = toEncryptData.getBytes();
		return finalBytes;
	}

	public static byte[] decryptTEA(byte[] toDecryptData) {
		byte[] decryptedByteArray = toDecryptData;
		return decryptedByteArray;
	}
	
	public int getPort() {
		return port;
	}
	

    /** 
     * Close the current socket and set the new server IP and port
     */
    public void updateTCPparameters(String ip, String port)
    {
    	// Closing the socket makes the listen thread fail its read and reconnect through
    	// RestartTCP with the host and port set below.
    	try {
			if(soc != null)
				soc.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    	
    	this.serverHostname = ip;
    	
    	try{
    		this.port = Integer.parseInt(port);
    	} catch (Exception e1)
    	{
    		// fall back to the default port when the number is invalid
    		this.port = 13589;
    		// Falls back to port 13589 when the text is not a number; the new host is kept either
    		// way.
    		return;
    	}
    }

	/**
	 * Passes the previous state so listeners can tell a fresh change from a repeated one.
	 */
	public void triggerTCPConnectionStateEvent() {
		if (!isConnectionUP)
			TCPmsgParser._fireTCPConnectionDownEvent(previousConnectionWasUP);
		else
			TCPmsgParser._fireTCPConnectionUpEvent(previousConnectionWasUP);
	}

	/**
	 * Restart connection with server
	 */
	private void RestartTCP() {

		try {
			
			// Both flags are reset first, so any failure below, including an out-of-range port,
			// leaves the state down.
			isConnectionUP = false;
			previousConnectionWasUP = false;
			
			SM.Debug("Restarting TCP...ip:" + serverHostname + ":" + port);
			
			soc = new Socket();
			soc.connect(new InetSocketAddress(serverHostname, port),5000);
			input = new DataInputStream(soc.getInputStream());
			output = new DataOutputStream(soc.getOutputStream());

			if (soc != null) {
				isConnectionUP = true;
			}

		} catch (UnknownHostException e) {

			SM.Exception("RestartTCP break:" + e.toString());
			
			isConnectionUP = false;
			
		} catch (IllegalArgumentException e) {
			SM.Debug("IllegalArgumentException", "RestartTCP break:"
					+ e.toString());
		} catch (IOException e) {
			SM.Exception("RestartTCP break:" + e.toString());
			isConnectionUP = false;
		} catch (NullPointerException e) {
			
			SM.Exception("RestartTCP break:" + e.toString());
			isConnectionUP = false;
		}
		
		// Fires whether or not the connect worked, so listeners hear about every attempt.
		triggerTCPConnectionStateEvent();
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	/**
	 * Clears the streams before closing, so a Write made meanwhile returns false instead of
	 * writing to a closed socket.
	 */
	public void closeSocket() {

		try {
			input = null;
			output = null;
			if (soc != null)
				soc.close();
			soc = null;

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Order matters: alive false stops retries, the timer stops status events, unregister errors
	 * are ignored, interrupt wakes a sleeping thread, and closing the streams and socket unblocks
	 * a pending read.
	 */
	public void Stop() {

		SM.Debug("Stopping TCP", "TCP Connection is stopping on " + AppParams.IP + ":" + port);
		
		alive = false;
		timer.cancel();

		if (mReceived != null)
			try {
				context.unregisterReceiver(mReceived);
			} catch (Exception e) {
				//do nothing
			}

		if (listenThread!=null) {
			Thread moribund = listenThread;
			listenThread = null;
			moribund.interrupt();
		}
		if (input != null) {

			try {

				input.close();
				input = null;

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		if (output != null) {
			try {
				output.close();
				output = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (soc != null) {
			try {
				soc.close();
				soc = null;
			} catch (IOException e) {
				SM.Exception("TCPClient[STOP]", "Stop break:" + e.toString());
			}
		}

	}// end of Stop() method

	
}
