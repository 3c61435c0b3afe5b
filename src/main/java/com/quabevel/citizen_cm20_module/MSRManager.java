/*
 * Manages a reader reached over Bluetooth. The constructor registers mReceiver for adapter and ACL
 * events, attaches msrHandler to the AndroidMSR singleton and broadcasts whether Bluetooth is on.
 * readMSR shows either a track-choice dialog or a cancel dialog. A read either starts connTask,
 * which connects the BluetoothPort singleton, starts a RequestHandler thread and then sends the
 * track mode, or it sends the mode directly over a live link. Status goes out as broadcasts whose
 * action is a BroadcastType name, and raw reader data comes back later through msrHandler.
 */
package com.quabevel.citizen_cm20_module;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.citizen.port.android.BluetoothPort;
import com.citizen.request.android.AndroidMSR;
import com.citizen.request.android.RequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class MSRManager {

	static private String TAG = "MSRManager"; 
	
    /**
     * Turns adapter on and off states into BLUETOOTH_TURNED_ON or BLUETOOTH_TURNED_OFF broadcasts;
     * the intermediate turning states send nothing. The ACL connect and disconnect events from the
     * other filters are only logged, with the device name and address when the intent carries a
     * device.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("INTENT ACTION", intent.getAction());
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                Log.i("STATE CHANGED", intent.getAction());

                final int state =
                		intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    	notifyBroadcast(""+BroadcastType.BLUETOOTH_TURNED_OFF);
                        break;
                    case BluetoothAdapter.STATE_ON:
                    	notifyBroadcast(""+BroadcastType.BLUETOOTH_TURNED_ON);
                        break;
                }
            } else {
                Log.d("Received", intent.getAction());
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null)
                    Log.d("BlueTooth State Changed", "DEVICE " + device.getName() + " [" + device.getAddress() + "] is now : " + intent.getAction());
            }
        }
    };
	
	/**
	 * Static so the static msrHandler can show toasts; each new MSRManager overwrites it, and
	 * every broadcast, dialog and receiver call uses the latest one.
	 */
	private static Context context;
	private BluetoothPort bluetoothPort;
	private BluetoothAdapter bluetoothAdapter;
	private AndroidMSR androidMSR;
	private Thread bluetoothThread;
	private connTask connectionTask;
	/**
	 * Set only when changeMSRTrack gets 0x40 back and cleared only by a cancel that returns
	 * normally; readMSR uses it to choose which dialog to show.
	 */
	private boolean isMSRon = false;
	/**
	 * Index of the checked item in the track dialog, kept in step with msrTrackMode so a reopened
	 * dialog shows the last choice.
	 */
	private int trackPosition = 0;


	/**
	 * Mode value sent by changeMSRTrack; the starting 0x31 matches trackPosition 0.
	 */
	private int msrTrackMode = 0x31;

	/**
	 * Each constant's name, turned into a string by concatenation, becomes the action of the
	 * Intent sent by notifyBroadcast, so listeners must match on these exact names.
	 */
	public enum BroadcastType {
		BLUETOOTH_IS_OFF,
		BLUETOOTH_IS_ON,
		BLUETOOTH_TURNED_ON,
		BLUETOOTH_TURNED_OFF,
		PRINTER_CONNECTING,
		PRINTER_CONNECTED,
		PRINTER_COULD_NOT_CONNECT
	}
	 

	
	/**
	 * With no adapter, only the context is stored: no receiver is registered, androidMSR stays
	 * null and no state broadcast is sent.
	 */
	public MSRManager(Context ctx) {
		MSRManager.context = ctx;
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (bluetoothAdapter != null) {
			registerToBluetoothEvents();
			
			androidMSR = AndroidMSR.getInstance();
			androidMSR.setHandler(msrHandler);
			
			if (!isBluetoothOn()) {
				notifyBroadcast(""+BroadcastType.BLUETOOTH_IS_OFF);
			} else {
				notifyBroadcast(""+BroadcastType.BLUETOOTH_IS_ON);
			}
		}
	}
	
	/**
	 * Registers the same receiver once per filter; one unregisterReceiver call later removes all
	 * four, because Android drops every filter registered for that receiver.
	 */
	private void registerToBluetoothEvents() {
	    IntentFilter filterConnected = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
	    context.registerReceiver(mReceiver, filterConnected);
	    IntentFilter filterRequest = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
	    context.registerReceiver(mReceiver, filterRequest);
	    IntentFilter filterDisconnected = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	    context.registerReceiver(mReceiver, filterDisconnected);
	    IntentFilter filterStateChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    context.registerReceiver(mReceiver, filterStateChanged);		
	}
	
	/**
	 * The Intent carries no extras; the action string alone tells listeners what happened.
	 */
	private void notifyBroadcast(String action) {
	    Intent intent = new Intent();
        intent.setAction(action);  
        context.sendBroadcast(intent);
	}

	/**
	 * Picks the first paired device whose MAC address starts with 00:13:7B:,
	 * falling back to the default CM20 address when none is paired.
	 *  
	 * @return the Citizen printer device, or null when there is no Bluetooth adapter
	 */
	public BluetoothDevice getPrinterDevice() {
		String cm20PrinterMac = "00:13:7B:48:6E:32";
		String citizenPrinter = "00:13:7B:";
		
		if (bluetoothAdapter != null) {
		    // Walks the bonded devices in the set's own order, so with several matching devices
		    // the order decides which one is returned.
		    Iterator<BluetoothDevice> iterator = getPairedDevices().iterator();
		    while (iterator.hasNext()) {
		        BluetoothDevice dev = iterator.next();
		        if (dev != null && dev.getAddress().startsWith(citizenPrinter))
		        	return dev;
		    }
		    
			// Reached only when no bonded address has the prefix; the fixed address is returned
			// without checking that it is bonded or in range.
			return bluetoothAdapter.getRemoteDevice(cm20PrinterMac);
		}
		
		return null;
	}
	
    public void unregisterReceiver() {
        try {
        	// A second call, such as disconnect after an explicit unregister, ends in the catch
        	// and has no further effect.
        	if (mReceiver != null && context != null)
        		context.unregisterReceiver(mReceiver);
        } catch(Exception e) {
        	// the receiver was not registered to begin with
        }
    }
    
	/**
	 * Builds a new list on each call and returns an empty list, never null, when there is no
	 * adapter or no bonded set.
	 */
	public ArrayList<BluetoothDevice> getPairedDevices() {
		ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
		
		if (bluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();
			
			if (pairedDevicesSet != null)
			    for (BluetoothDevice blueDevice : pairedDevicesSet)
			    	pairedDevices.add(blueDevice);
		}
		
		return pairedDevices;
	}

	public boolean isBluetoothOn() {
		// Needs an adapter; the constructor calls it only after its null check.
		return bluetoothAdapter.isEnabled();
	}
	
	public boolean isMSROn() {
		return isMSRon;
	}
	
    /**
     * Gets results posted by AndroidMSR, which the constructor wires to this handler, with msg.obj
     * read as a Bundle holding RawData and RawDataSize.
     */
    static final Handler msrHandler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Process the message here.
            
            Bundle bundle = (Bundle)msg.obj;
            Log.d(TAG, "bundle.size() = " + bundle.size());
            
            // A bundle with more than one entry counts as a read: its data is split into tracks
            // and the reported size is shown. A bundle with one entry or none is reported as
            // invalid.
            if (bundle.size() > 1) {
                byte[] tmp = bundle.getByteArray("RawData");
                int size = bundle.getInt("RawDataSize");

                String[] trackDatas = parsingMSRData(tmp);
                int Count = trackDatas.length;
                Log.i(TAG, "RawDATA Buffer Size == " + tmp.length);
                Log.i(TAG, "RawDATA Size == " + size);

                Toast t = Toast.makeText(context, "RawData Size : " + size + "\r\n", Toast.LENGTH_SHORT);
                t.show();

            } else {
                byte[] b = bundle.getByteArray("RawData");
                // Logs 0 when the bundle holds no byte array under RawData.
                Log.e(TAG, "Invalid MSR Data, RawDATA Buffer Size == " + (b != null ? b.length : 0));
                Toast t = Toast.makeText(context, "Invalid MSR Data", Toast.LENGTH_SHORT);
                t.show();

            }
        }
    };
	
	private void showTrackListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		// Passing trackPosition as the checked item makes the dialog reopen on the last choice.
		builder.setSingleChoiceItems(context.getResources().getStringArray(R.array.msr_track), trackPosition, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Picking an item only records it, and nothing is sent until the read button is
				// pressed. Index 0 maps to 0x31, 1 to 0x32, 2 to 0x33, 3 to 0x34 and 4 to 0x36;
				// any other index leaves both fields as they were.
				switch(which) {
				case 0:
					trackPosition = 0;
					msrTrackMode = 0x31;
					break;
				case 1:
					trackPosition = 1;
					msrTrackMode = 0x32;
					break;
				case 2:
					trackPosition = 2;
					msrTrackMode = 0x33;
					break;
				case 3:
					trackPosition = 3;
					msrTrackMode = 0x34;
					break;
				case 4:
					trackPosition = 4;
					msrTrackMode = 0x36;
					break;
				}
			}
		});
		builder.setTitle(context.getString(R.string.selectTrack));
		builder.setPositiveButton(context.getString(R.string.readMSR), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The first read connects, and connTask sends the track command once the port is
				// up. While that link's request thread runs, the link is reused and only the track
				// mode is sent; once the link has dropped, the read connects again.
				if (bluetoothThread == null || !bluetoothThread.isAlive())
					connect(getPrinterDevice());
				else
					changeMSRTrack();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(context.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();	
	}
	
	private void showCancelMSRDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(context.getString(R.string.cancelMSR));
		builder.setPositiveButton(context.getString(R.string.cancelMSR), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// If cancelMSR is interrupted, isMSRon stays set, so the next readMSR shows
					// this dialog again.
					androidMSR.cancelMSR();
					isMSRon = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton(context.getString(R.string.dismiss), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();	
	}
		
	/**
	 * Both dialogs are built on the stored context, which therefore has to be one that can show
	 * windows, such as an Activity.
	 */
	public void readMSR() {
		if (!isMSRon) {
			showTrackListDialog();
		} else {
			showCancelMSRDialog();
		}
	}
	
	/**
	 * Both the dialog button and onPostExecute call this on the main thread, so any wait inside
	 * androidMSR.readMSR happens there.
	 */
	private void changeMSRTrack() {
		int retVal;
		try {
			// Only a reply of 0x40 marks the reader as on. Any other value or an exception leaves
			// isMSRon unchanged; a failed or broken link shows the same failure as a refused mode.
			if ( (retVal = androidMSR.readMSR(msrTrackMode))  == 0x40 ){ //Send MSR Change track mode command through AndroidMSR.
				//Success to change MSR mode.
				Toast.makeText(context, "Click pe readMSR", Toast.LENGTH_SHORT).show();
				isMSRon = true;
			}
			else {
				//Fail to change MSR mode.
				
				Toast.makeText(context, "Fail to change MSR mode.", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Fail to change MSR mode.");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context, "Fail to change MSR mode.", Toast.LENGTH_SHORT).show();
		}
	}


    
	
	/**
	 * Tears down in order: the reader instance, then the port, then the request thread, then the
	 * receiver. Errors from the first two are swallowed or logged so that the later steps still
	 * run.
	 */
	public void disconnect() {
		
		try {
			androidMSR.releaseInstance();
		} catch (InterruptedException e) { }
		
		try {
	    	if (bluetoothPort != null) {
	    		bluetoothPort.disconnect();
	    	}
		} catch(Exception e) {
			Log.e("BlueToothDisconnect", e.getMessage(), e);
		}
		
		if (bluetoothThread != null && bluetoothThread.isAlive()) {
			bluetoothThread.interrupt();
		}
		
		unregisterReceiver();
	}
	 
	/**
	 * A running task is cancelled before the new one starts; a cancelled AsyncTask gets
	 * onCancelled instead of onPostExecute, so only the newest task sends a connected or failure
	 * broadcast. A finished task is simply replaced.
	 */
	public void connect(BluetoothDevice device) {
		if(connectionTask != null) {
    		if (connectionTask.getStatus() == AsyncTask.Status.RUNNING) {
	    		connectionTask.cancel(true);
	    		if (!connectionTask.isCancelled())
	    		    connectionTask.cancel(true);
	    		connectionTask = null;
    		}
		}
	    connectionTask = new connTask();
	    connectionTask.execute(device);
	}
	
	/**
	 * Connects the shared port off the main thread and yields 0 when connected or already
	 * connected, or -1 on an IOException. onPostExecute then starts the request thread before
	 * sending the track mode.
	 */
	class connTask extends AsyncTask<BluetoothDevice, Void, Integer> {

	    @Override
	    protected void onPreExecute() {
	        Log.d("OnPreExecute","Connecting to Bluetooth...");
	        super.onPreExecute();
	        
            notifyBroadcast(""+BroadcastType.PRINTER_CONNECTING);

	    }

	    @Override
	    protected Integer doInBackground(BluetoothDevice... params) {
	    	Integer retVal = null;
	    	
	        try {

	        	bluetoothPort = BluetoothPort.getInstance();
	            // An already connected port is reused and the device argument is ignored, so a
	            // later connect to another device keeps the first link.
	            if (bluetoothPort.isConnected())
	                retVal = 0;
	            else {
	            	bluetoothPort.connect(params[0]);
	                Log.d("doInBackground","Connecting with BlueTooth address: " + params[0].getAddress());
	            	retVal = 0;
	            }
	        } catch(IOException e) {
	            retVal = -1;
	            Log.e("PrinterModule", "Connection exception : " + e.toString());
	        }
	        return retVal;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	        Log.d("PrinterModule", "Connected with result: " + result );

	        // doInBackground assigns result on every path, so unboxing it here cannot meet null.
	        if (result == 0) {
	            RequestHandler rh = new RequestHandler();
	            bluetoothThread = new Thread(rh);
	            bluetoothThread.start();
	            
	            changeMSRTrack();
	            Log.d("onPostExecute","Connected");
	            notifyBroadcast(""+BroadcastType.PRINTER_CONNECTED);
	            
	        } else {
	        	// After a failed connect, a request thread still alive from an earlier link is
	        	// reported as PRINTER_CONNECTED rather than as a failure.
	        	if(bluetoothThread!=null && bluetoothThread.isAlive()) {
	        		notifyBroadcast(""+BroadcastType.PRINTER_CONNECTED);
	        	} else {
	        		notifyBroadcast(""+BroadcastType.PRINTER_COULD_NOT_CONNECT);
	        		Log.d("onPostExecute","Could not connect");
	        	}
	        }
	        super.onPostExecute(result);
	    }
	}
	
	/**
	 * Decodes the bytes with the platform charset, keeps only the text before the first 0x03 and
	 * splits it on 0x1C. The piece before the first separator is dropped, and up to three later
	 * pieces fill the result, with missing tracks left null. For example, h, 0x1C, ab, 0x1C, cd,
	 * 0x03 gives the pieces h, ab and cd, so the result is {ab, cd, null}. Trailing empty pieces
	 * vanish in split, and more than four pieces leave all three null.
	 */
	private static String[] parsingMSRData(byte[] msrData) {    //if get MSRData, parsing to tracks data 
		final byte[] FS = {0x1c};
		final byte[] ETX = {0x03};
		String rData = new String( msrData );
		String[] trackData = new String[3];
		String strETX, strFS;

		strETX = new String( ETX );
		strFS = new String( FS );

		String[] rDatas = rData.split(strETX);
		rData = rDatas[0];
		String[] tDatas = rData.split(strFS);

		switch(tDatas.length) {
		case 4:
			trackData[0] = tDatas[1];
			trackData[1] = tDatas[2];
			trackData[2] = tDatas[3];
			break;
		case 3:
			trackData[0] = tDatas[1];
			trackData[1] = tDatas[2];
			break;
		case 2:
			trackData[0] = tDatas[1];
			break;
		default:
			break;
		}

		return trackData;
	}

	@SuppressLint("DefaultLocale")
	public static String hex(byte c){
		String rt;
		// Masking with 0xff stops negative bytes from sign-extending: (byte)-1 becomes ff and then
		// 0xFF, while 10 becomes a, is padded to 0a and gives 0x0A.
		String tmp  = Integer.toHexString(c & 0xff);
		tmp = "0x" + String.format("%s", (tmp.length() >= 2 ? "" : "0") + tmp).toUpperCase(Locale.getDefault());
		rt = tmp;
		return rt;
	}

	private static String hexArray(byte[] tmp, int size) {
		String rt="";
		// Each of the first size bytes is followed by a space, so {1, -1} with size 2 gives "0x01
		// 0xFF ". A size larger than the array throws ArrayIndexOutOfBoundsException.
		for (int i=0 ; i < size ; i++) {
			rt += hex(tmp[i]) + " ";

		}
		return rt;
	}
	
}
