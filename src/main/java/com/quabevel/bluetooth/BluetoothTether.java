/*
 * Detects a known Bluetooth headset, routes call audio to it over SCO, and reads push-to-talk
 * packets from an RFCOMM socket. The constructor registers a receiver for ACL and adapter-state
 * broadcasts and asks for the headset profile proxy. A device is matched when its address contains
 * one of the AppParams fragments, either through the proxy callback for a device that is already
 * connected or through an ACL broadcast. A matched device can start three delayed steps: SCO audio
 * after 2 s, a socket connect retried every 3 s, and a reader thread after 2.5 s that waits on
 * socketIsConnected. Disconnects, the adapter turning off and Stop undo these steps, and
 * registered IBlueListener objects are told of tether changes and PTT presses.
 */
package com.quabevel.bluetooth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BluetoothTether {

	
	/**
	 * Service record UUID that blueCommFunction uses to open the RFCOMM socket.
	 */
	private static final UUID 	MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Set in onServiceConnected and kept so UnregisterReceiver can close the proxy and connectTask
	 * can pass them on.
	 */
	private int 				bluetoothProfile;
	private BluetoothProfile 	bluetoothProxy;
	private BluetoothHeadset 	bluetoothHeadset = null;
	/**
	 * Currently matched headset; set by the proxy callback or the receiver and cleared by
	 * Disconect.
	 */
	private BluetoothDevice 	bluetoothDevice  = null;
	/**
	 * Guarded by this object's lock through the synchronized add, remove and fire methods.
	 */
	private List<IBlueListener> _listeners = new ArrayList<IBlueListener>();
	/**
	 * Reader thread; its loop has no exit, so the receiver path only creates one while this is
	 * null.
	 */
	private Thread				bluCommThread = null;
	private AudioManager		audioManager;
	private Context				mContext;
	private Activity 			activity;
	private BluetoothSocket 	bluetoothSocket = null;
	private InputStream 		inputStream = null;
	/**
	 * Shared by the socket timer, the reader thread and the main thread: true only after a connect
	 * succeeds, false after read errors, end of stream, untether or Disconect.
	 */
	private Boolean				socketIsConnected = false;
    private BluetoothAdapter 	bluetoothAdapter;
    
    
    // Receiver for ACL connection and adapter state changes
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();       
	        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        // Adapter state broadcasts carry no device extra, so device is null for them.
	        if(device != null){
	        	Log.d("BlueTooth State Changed", "DEVICE " + device.getName() + " [" + device.getAddress() + "] is now : " + action);
	        }
	        
			// With TETHERSOUND off, every broadcast is only logged.
			if(AppParams.TETHERSOUND){
		        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) { 
		            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1); 
		            // Turning the adapter off untethers the last matched device; other adapter
		            // states are ignored.
		            if(state == BluetoothAdapter.STATE_OFF){		                   
		        		untetherSound(bluetoothDevice);
		            } 
		            
		        } else if (BluetoothDevice.ACTION_FOUND.equals(action)) { // found
		            Toast.makeText(mContext, mContext.getString(R.string.bthDeviceFound) + ":" + bluetoothDevice.getName(), Toast.LENGTH_SHORT).show();

		        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) { // finished
		        	
		        } 
		        else if (device.getAddress() != null && (device.getAddress().contains(AppParams.MotorolaH730) || 
		        								device.getAddress().contains(AppParams.SamsungWep460) || 
		        								device.getAddress().contains(AppParams.BluCom))){

		        	// Only broadcasts whose device address contains one of the three AppParams
		        	// fragments reach this point.
		        	bluetoothDevice = device;
		        	// ACL_DISCONNECT_REQUESTED and ACL_DISCONNECTED both contain this text, so
		        	// either one untethers, while ACL_CONNECTED takes the else branch.
		        	if(action.contains("_DISCONNECT")){
	        			untetherSound(device);
	        		}
	        		else{
	        			// Posted so the toast and the listener calls run on the thread that is
	        			// handling the broadcast.
	        			new Handler().post(new Runnable() {
	        				public void run() {
	        					Toast.makeText(mContext, String.format(mContext.getString(R.string.bthDeviceConnected), bluetoothDevice.getName()), Toast.LENGTH_SHORT).show();

	        					// On this path only the BluCom device gets SCO audio, the socket
	        					// and the reader; other matched devices only get the toast.
	        					if(bluetoothDevice != null && bluetoothDevice.getAddress().contains(AppParams.BluCom)){
	        						// State 1 means tethered and idle; the reader sets 2 on a PTT
	        						// press and 1 on release, and untether sets 0.
	        						AppParams.BluCommState = 1;
	        						TetherSound(device, true);
			        				_fireBluetoothTethered(true);
			        				
			        				// Starts a new connect retry on each ACL connect, because
			        				// untether closed the previous socket.
			        				new connectTask().execute();
			        				
				                	// The reader waits on socketIsConnected, so a reconnect reuses
				                	// the running thread instead of starting a second one.
				                	if(bluCommThread == null){
				        				Timer t = new Timer();
				        		        // The 2.5 s delay starts reading after the first connect
				        		        // attempt, which runs 500 ms in.
				        		        t.schedule(new TimerTask() {
				        		            public void run() {
				        		            	SM.Exception("bluComm", "creating blu comm thread");
						                		bluCommThread = new Thread(bluCommRunnable);
						                		bluCommThread.start();
						                		
						                		// Cancelling from inside the task ends this one-shot
						                		// timer's thread.
						                		t.cancel();
						                        t.purge();
				        		            }
				        		        }, 2500);
				                	}
	        					}
	        				}
						});
	        		}
		        }
			}
	    }
	};
	
	/**
	 * Needs a Bluetooth adapter, because getDefaultAdapter returns null on devices that have none.
	 */
	public BluetoothTether(final Context c, Activity a){
		mContext = c;
		activity = a;
	    audioManager = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
			

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	// Asynchronous: mProfileListener receives the headset proxy later, in onServiceConnected.
    	bluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);

	    IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
	    IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
	    IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	    // One receiver is registered under four filters, and the single unregisterReceiver call in
	    // UnregisterReceiver removes all four.
	    a.registerReceiver(mReceiver, filter1);
	    a.registerReceiver(mReceiver, filter2);
	    a.registerReceiver(mReceiver, filter3);
	    
	    IntentFilter filter31 = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    a.registerReceiver(mReceiver, filter31); 
	}
		
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

		public void onServiceDisconnected(int profile) {
			
		}

		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			SM.Debug("###BluetoothProfile###", "###Connected###");
			bluetoothProfile = profile;
			bluetoothProxy   = proxy;
			// Only the headset profile is requested, so any other profile is just stored.
			if (profile == BluetoothProfile.HEADSET) {
				try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
				bluetoothHeadset = (BluetoothHeadset) proxy;
				
				final List<BluetoothDevice> test = bluetoothHeadset.getConnectedDevices();
				SM.Debug("###BluetoothProfile###", "Headset Connected devices nr:  " + test.size());
			
				// The last connected device that matches wins; if none match, bluetoothDevice
				// keeps its old value.
				for (BluetoothDevice dev : test) {
					if(dev.getAddress().contains(AppParams.MotorolaH730) || dev.getAddress().contains(AppParams.SamsungWep460) || dev.getAddress().contains(AppParams.BluCom)) {
						bluetoothDevice = dev;
		        	}
				}
				// Unlike the receiver path, any matched device here gets SCO audio, the socket
				// task and a new reader thread, with no bluCommThread null check.
				if(bluetoothDevice != null){
					if(AppParams.TETHERSOUND){
						SM.Debug("###BluetoothProfile###", "Device : " + bluetoothDevice.getName() + " [" + bluetoothDevice.getAddress() + "]");
						
						new Handler().post(new Runnable() {
		        			public void run() {
								Toast.makeText(mContext, String.format(mContext.getString(R.string.bthDeviceConnected), bluetoothDevice.getName()), Toast.LENGTH_SHORT).show();

		            			TetherSound(bluetoothDevice,true);
				        		SM.Debug("### blueComm ###", "BLUEcOMMFunction");

				        		new connectTask().execute();
								_fireBluetoothTethered(true);
								
			                	Timer t = new Timer();
			    		        t.schedule(new TimerTask() {
			    		            public void run() {
					                	bluCommThread = new Thread(bluCommRunnable);
					                	bluCommThread.start();
					                	
					                	t.cancel();
					                    t.purge();
			    		            }
			    		        }, 2500);
		        			}
		        		});
					}
				}
			}
		}
	};
	
	/**
	 * Runs on the connectTask background thread and does nothing unless the profile is the headset
	 * and a device is matched.
	 */
	private void blueCommFunction(int profile, BluetoothProfile proxy){
		SM.Debug("################");
		
    	if (profile == BluetoothProfile.HEADSET) {
			try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}
    		
			if(bluetoothDevice != null){
	    		SM.Debug("###HEADSET###", "Connected Device Address: " + bluetoothDevice.getAddress());
	    		final Timer t = new Timer();
	            // First attempt 500 ms after scheduling, then every 3 s, until a connect succeeds
	            // or bluetoothDevice is cleared; either one cancels the timer.
	            t.scheduleAtFixedRate(new TimerTask() {
	              public void run() {
	            	  try {
	            		  if(bluetoothDevice != null){
		            		  bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(MY_UUID);
		            		  // Blocking connect; if it fails, the IOException branch closes the
		            		  // half-made socket so the next attempt starts fresh.
		            		  bluetoothSocket.connect();
		            		  
		            		  inputStream = bluetoothSocket.getInputStream();
		            		  
		            		  SM.Debug("##BTSocketConnected##","Connection socket ok");
		            		  // Set only after inputStream is assigned, because the reader reads
		            		  // the stream as soon as this flag is true.
		            		  socketIsConnected = true;   
		            		  
		            		  t.cancel();
		                      t.purge();
	            		  }else{
	            			  t.cancel();
	                          t.purge();
	            		  }
	            	  } catch (IOException e) {						
	            		  socketIsConnected = false;
	            		  
	            		  if(bluetoothSocket != null ){
		              		    try {
		              		        bluetoothSocket.close();
		              		        bluetoothSocket = null;
		              		    } catch (IOException e2) {
		              		    	SM.Exception("###BTSocketError2###", e.toString());
		              		    }
	            		  }
	            	  }
	            	  
	            	  // This pause and the log line run after every attempt, whether it succeeded
	            	  // or not.
	            	  try {
	        			  Thread.sleep(1000);
	        			  SM.Debug("BTSocketCreated", "bluetooth socket creation ended with result: " + String.valueOf(socketIsConnected));
	        		  } catch (InterruptedException e) {SM.Exception("###BTSocketInterruptedException###", e.toString());}            	  
	            	  
	              }
	            }, 500,3000);
			}
    	}
	}
	
	
	/**
	 * Posted to the handler so the toast and listener calls run on the thread that created it. The
	 * name comes from device, since an untether posted before it may already have cleared
	 * bluetoothDevice through Disconect.
	 */
	private void untetherSound(final BluetoothDevice device){
		// With a null device the posted task does nothing.
		new Handler().post(new Runnable() {
			public void run() {
				if(device != null){
					Toast.makeText(mContext, String.format(mContext.getString(R.string.bthDeviceDisconnected), (device.getName() == null ? "?" : device.getName())), Toast.LENGTH_SHORT).show();
					_fireBluetoothTethered(false);
					
		        	// Read before Disconect below sets bluetoothDevice to null; after that call
		        	// the BluCom state could not be reset to 0.
		        	if(bluetoothDevice != null && bluetoothDevice.getAddress().contains(AppParams.BluCom)){
		        		AppParams.BluCommState = 0;
		        	}
		        	
					socketIsConnected = false;
		        	
		        	// Closing the socket makes the reader's pending read fail, and the reader then
		        	// waits until a new connect succeeds.
		        	Disconect();
					// The device is only passed along, because the disable branch of TetherSound
					// does not use it.
					TetherSound(device,false);
				}
			}
		});
		
	}
	
	/**
	 * Exceptions are swallowed, so a second call or a call made before registration shows no
	 * error.
	 */
	public void UnregisterReceiver(){
		try{
			if(mReceiver != null && activity != null){
				SM.Debug("#### unregister Receiver ### ", "unregister receiver");
				activity.unregisterReceiver(mReceiver);
			}

        	// The proxy exists only after onServiceConnected has run.
        	if(bluetoothProxy != null){
        		bluetoothAdapter.closeProfileProxy(bluetoothProfile, bluetoothProxy);
        	}
		}catch(Exception  ex){
		}
		
	}
	
	/**
	 * Enabling switches audio to SCO in communication mode after 2 s; enable true with TETHERSOUND
	 * off takes the else branch and stops SCO instead.
	 */
	private void TetherSound(final BluetoothDevice device, Boolean enable){
		if(enable && AppParams.TETHERSOUND){
			Timer t = new Timer();
	        t.schedule(new TimerTask() {
	            public void run() {
				    SM.Debug("### Start Tethering ###", "tethering " + device.getName());
				    audioManager.setBluetoothScoOn(true);	
				    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				    audioManager.startBluetoothSco();
				    
				    t.cancel();
	                t.purge();
	            }
	        }, 2000);
		}else{
			audioManager.stopBluetoothSco();
			audioManager.setMode(AudioManager.MODE_NORMAL);
			// This also pauses the reader thread, even though the socket stays open until
			// Disconect.
			socketIsConnected = false;
		}
		
	}
	
	/**
	 * Order: audio back to normal, then broadcasts and proxy released, then socket closed and
	 * device cleared; a null device is fine because only the disable branch runs.
	 */
	public void Stop(){
		TetherSound(null,false);
		UnregisterReceiver();
		Disconect();
	}
	
	public void Disconect(){
		try{
			if(bluetoothSocket != null){
				bluetoothSocket.close();
			}
			socketIsConnected = false;
			socketIsConnected = false;
			bluetoothDevice = null;
			bluetoothSocket = null;
		}catch(Exception ex){
			// The catch clears the same state, so the tether looks disconnected even when close
			// throws.
			socketIsConnected = false;
			bluetoothDevice = null;
			bluetoothSocket = null;
			SM.Exception("##BTDisconnectError", ex.toString());
		}
	}
	
	
    /**
     * Runs forever. While no socket is connected it polls once a second; a read error or the end
     * of the stream marks the socket as not connected, until a new connect succeeds.
     */
    private Runnable bluCommRunnable = new Runnable() {
        public void run() {
        	
        	SM.Debug("####HERE####", "after Profile");
        	// Each read takes up to 20 bytes; only a read of exactly 6 bytes is checked, and other
        	// lengths are dropped.
        	byte[] buffer = new byte[20];
        	int noOfBytes = 0;

        	while(true){
        		try {
					// Polls once a second while disconnected, so inputStream is only used after a
					// connect has set the flag.
					while(!socketIsConnected){Thread.sleep(1000);}
					try {
						noOfBytes  = inputStream.read(buffer);
						if(noOfBytes < 0) socketIsConnected = false; // end of stream: the link is gone

						// a 6-byte packet carries the PTT state in its last byte
						if(noOfBytes == 6){
							// A last byte of 80 means PTT pressed and 82 means released; listeners
							// get PTTclicked 1 or 0, with Connected -1.
							if(buffer[5] == 80){
								SM.Debug("##BTpttPress##", "PTTON");
								AppParams.BluCommState = 2;
								_fireDataArrived(1,-1);
							}
							if(buffer[5] == 82){
								SM.Debug("##BTpttPress##", "PTTOFF");
								AppParams.BluCommState = 1;
								_fireDataArrived(0,-1);
							}
						}
						
					} catch (IOException e) {
						socketIsConnected = false;
					}
					
	    		} catch (InterruptedException e){
        			// An interrupt is only logged, and the loop keeps running.
        			Log.d("bigutag", "Error on");
        		}
        	}
        	
        	
        }
    };
    
    /**
     * Runs blueCommFunction off the UI thread because it sleeps and schedules the timer; each
     * execute starts a new retry timer.
     */
    public class connectTask extends AsyncTask<String, Void, Void> {
 	   
        protected Void doInBackground(String... row) {
    		SM.Debug("### blueComm ###", "recreate bluComm socket");
    		blueCommFunction(bluetoothProfile, bluetoothProxy);
    		return null;
        }
    }
    
    
  /**
   * Listeners are called on the firing thread: tether changes come from Handler tasks and PTT
   * events from the reader thread.
   */
  public synchronized void addBlueListener(IBlueListener l) {
    _listeners.add(l);
  }
  
  public synchronized void removeBlueListener(IBlueListener l) {
    _listeners.remove(l);
  }

  /**
   * The lock is held while the listeners run, so add and remove calls from other threads wait
   * until every listener has returned.
   */
  private synchronized void _fireDataArrived(int PTTClicked, int Connected) {
    BlueEvent event = new BlueEvent(this, PTTClicked, Connected);
    Iterator<IBlueListener> listeners = _listeners.iterator();
    while( listeners.hasNext() ) {
      ( listeners.next() ).dataRecv(event);
    } 
  }
  
  
  /**
   * Called with true when a device connects and false when it is untethered.
   */
  private synchronized void _fireBluetoothTethered(boolean isTethered) {
    Iterator<IBlueListener> listeners = _listeners.iterator();
    while( listeners.hasNext() ) {
        ( listeners.next() ).bluetoothTethered(isTethered);
    } 
  }
}
