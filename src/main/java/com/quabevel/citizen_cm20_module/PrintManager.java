/*
 * Drives an ESC/POS Bluetooth receipt printer and reports its state to the rest of the app as
 * plain broadcasts. Construction gets the default adapter, listens for system Bluetooth events
 * and, when Bluetooth is on, starts a background connection to a printer chosen by address prefix.
 * The connection runs in connTask: on success a RequestHandler thread is started and
 * PRINTER_CONNECTED is broadcast, and changes in adapter state tear the link down or rebuild it.
 * Every print method writes through the single posPtr object. Only printSample starts a connection
 * itself; the others print over whatever link is already open.
 */
package com.quabevel.citizen_cm20_module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.citizen.jpos.printer.ESCPOSPrinter;
import com.citizen.port.android.BluetoothPort;
import com.citizen.request.android.RequestHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;

public class PrintManager {

	
	/**
	 * Each constant's name is the action string that notifyBroadcast sends. Concatenating with ""
	 * calls toString, which for an enum gives its name, so PRINTER_CONNECTED becomes the action
	 * "PRINTER_CONNECTED". PrinterActivity filters on the same strings, so renaming a constant
	 * changes the name on both sides.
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
	 * Stays null on a device without Bluetooth, and the constructor then skips all setup, so
	 * posPtr stays null too.
	 */
	private BluetoothAdapter bluetoothAdapter;
    /**
     * ASCII escape character, put in front of the "|..." control sequences in printSample's
     * printNormal calls.
     */
    private final char ESC = 0x1b;
    private ESCPOSPrinter posPtr;
	private boolean isConnected = false;
	private Context context;
	

	// For sending AsyncTask
	private connTask connectionTask;
	/**
	 * Set by BluetoothPort.getInstance() in the background task; disconnectPrinter closes it only
	 * while it reports connected.
	 */
	private BluetoothPort bluetoothPort;
	/**
	 * Runs the RequestHandler started after a successful connection, and is replaced on each later
	 * success.
	 */
	private Thread bluetoothThread;
		
	/**
	 * System receivers are registered before any broadcast goes out, so a state change arriving
	 * during setup is not lost.
	 */
	public PrintManager(Context context) {
		this.context = context;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter!=null) {
			registerToBluetoothEvents();
			posPtr = new ESCPOSPrinter();
			
			if(isBluetoothOn()) {
				notifyBroadcast(BroadcastType.BLUETOOTH_IS_ON+"");	    		
	    		// isConnected still holds its initial false here, so with Bluetooth on the
	    		// constructor always starts a connection to getPrinterDevice().
	    		if(!isConnected) {
					connect(getPrinterDevice());
	    		}

			} else {
				notifyBroadcast(BroadcastType.BLUETOOTH_IS_OFF+"");
			}	    	
		}
	}	

	/**
	 * One receiver serves four filters: three link-level events that are only logged, and adapter
	 * state changes that drive reconnects.
	 */
	private void registerToBluetoothEvents() {
	    IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        context.registerReceiver(mReceiver, filter1);        
	    IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        context.registerReceiver(mReceiver, filter2);
        IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(mReceiver, filter3);  
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Sends an implicit broadcast with only an action string and no extras, so listeners learn the
	 * state name and nothing else.
	 */
	private void notifyBroadcast(String action) {
		Intent intent = new Intent();
        intent.setAction(action);
        context.sendBroadcast(intent);
	}
	
	/**
	 * Prefers the first paired device, in getBondedDevices iteration order, whose address starts
	 * with the fixed prefix; with two matching paired printers, the one met first wins. A device
	 * is built from the fixed full address only when none matches, and that device need not be
	 * paired.
	 */
	public BluetoothDevice getPrinterDevice() {
		final String citizenPrinterMAC= "00:13:7B:48:6E:32"; // Reminder: REPLACE WITH YOUR OWN MAC ADDRESS SHOWED ON THE STICKER UNDER THE DEVICE
		final String citizenPrinterMACStartsWith = "00:13:7B:";
		if (bluetoothAdapter != null) {
			for(BluetoothDevice device : getPairedDevices()) {
				if( device!=null && device.getAddress().startsWith(citizenPrinterMACStartsWith)) return device;
			}
			// getRemoteDevice returns an object even for a device that is out of range; whether it
			// can be reached only shows when connTask tries it.
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(citizenPrinterMAC);
			return device;
		}
		return null;
	}
		
	/*****************************************************************************************************************************************************************************
	 * Receive Intents - Registered to Bluetooth Events *
	 *****************************************************************************************************************************************************************************/
	
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            Log.i("INTENT ACTION",action);
            
            // When bluetooth state changes (on/off)
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            	Log.i("STATE CHANGED",intent.getAction());
            	// When bluetooth changes its state we will call the connection with the printer, or disconnect it.
            	final int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            	switch (bluetoothState) {
					case BluetoothAdapter.STATE_ON:		
						// The old link is dropped first because connTask skips port.connect while
						// the port still reports connected.
						disconnectPrinter(); // If it was already connected
						notifyBroadcast(BroadcastType.BLUETOOTH_TURNED_ON+"");
    		    		connect(getPrinterDevice());
						break;
					case BluetoothAdapter.STATE_OFF:
						notifyBroadcast(BroadcastType.BLUETOOTH_TURNED_OFF+"");
        	    		isConnected = false;
						disconnectPrinter();
						break;				
            	}            	
            } else {
            	Log.d("Received",intent.getAction());
            }
        }        
    };    	

	
	/*************************************************************************************************************************************************************************
	 * My Functions *
	 *************************************************************************************************************************************************************************/
    
	public void unregisterReceiver() {
		// Any exception is swallowed, including the IllegalArgumentException that
		// unregisterReceiver throws for a receiver that is not registered, so a second call does
		// no harm.
		try {			
			if (mReceiver != null && context != null) {
				context.unregisterReceiver(mReceiver);
			}   				
  		} catch (Exception e) {}		
	}
	
	/**
	 * Copies the bonded set into a list and never returns null: the list is empty when the adapter
	 * or the set is missing. PrinterActivity indexes this list by spinner position, so its order
	 * must stay the same between calls.
	 */
	public ArrayList<BluetoothDevice> getPairedDevices() {
		ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
		if (bluetoothAdapter != null) {
			Set<BluetoothDevice> pairedDevicesSet = bluetoothAdapter.getBondedDevices();		
			if (pairedDevicesSet != null) {
				for (BluetoothDevice blueDevice : pairedDevicesSet) {
					pairedDevices.add(blueDevice);
				}
			}
		}
		return pairedDevices;
	}
	  
	public boolean isBluetoothOn() {
		// Precondition: bluetoothAdapter is non-null; the constructor calls this only after
		// checking.
		return bluetoothAdapter.isEnabled();
	}
	
	/**
	 * This method and the wrappers below print over the link posPtr already holds; the device
	 * argument does not choose the target.
	 */
	public void printQRCode(BluetoothDevice device, String data) throws UnsupportedEncodingException {
		barcodeQR(data);		
	}
	
	public void printBarcode(BluetoothDevice device, String data) throws UnsupportedEncodingException {
		barcode2D(data);
	}
	
	public void printBarcodeSample(BluetoothDevice device, String data) throws UnsupportedEncodingException {
		barcodeSample(data);
	}
	
	public void printText(BluetoothDevice device, String data) throws UnsupportedEncodingException {
		printText(data);
	}
	
	public void printImage(BluetoothDevice device, String imgUrl) throws IOException {		
		sample1();
	}
	
	/**
	 * Copies the bundled asset to the external storage root once, then prints it from that path
	 * with printBitmap. If the file already exists it is reused and the asset is only opened and
	 * closed, so a changed asset does not replace an older copy on storage.
	 */
	public void printLogo(BluetoothDevice device) throws IOException {
		
		//Retrieve through Application's assets
        AssetManager assetManager = context.getResources().getAssets();
        //Open a stream to read file
        InputStream input = null;
		try {
			input = assetManager.open("car_s.JPG");
		} catch (IOException e) {
			Log.e("PrinterManager",e.toString());
		}
		
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot,"car_s.JPG");
		 // The copy loop moves 1024-byte chunks until read returns -1 at end of stream.
		 if(!file.exists()) {
			 // Create a new file stream, write contents of input stream to a file
             FileOutputStream fileOutput = new FileOutputStream(file);
             // Buffer to hold contents of piped input stream
             byte[] buffer = new byte[1024];
             // Bytes read from pipe
             int bufferLength = 0;
             // Read contents from output stream and write data bytes from buffer to output.
             while ((bufferLength = input.read(buffer)) > 0)
                     fileOutput.write(buffer, 0, bufferLength);

             fileOutput.close();
		 }
		// The asset stream is closed on both paths, after any copy has finished.
		if (input != null) input.close();
		posPtr.printBitmap(file.getAbsolutePath(), 1);    
	}

	public void sample1() throws UnsupportedEncodingException {
		String x = "www.examplecorp.example"; 
		posPtr.printNormal(x+"\n");
		posPtr.printNormal("www.examplecorp.example\n");
		
	}
	
	public void printText(String x) throws UnsupportedEncodingException {
		// Three CRLF pairs follow the text, so "abc" is sent as "abc\r\n\r\n\r\n".
		posPtr.printText(x+"\r\n\r\n\r\n", 0, 0, 0);
	}
	
	public void barcode2D(String x) throws UnsupportedEncodingException {
		// Prints a fixed digit barcode first, then the input lowercased, so "ABC" becomes "abc".
		// The other arguments are the same for both calls except the second.
		posPtr.printBarCode("0123456789", 109, 40, 512, 1, 2);
		posPtr.printBarCode(x.toLowerCase(),	111, 40, 512, 1, 2);
	}
	
	public void barcodeSample(String x) throws UnsupportedEncodingException {
		// Prints the same fixed barcode that printSample ends with.
		posPtr.printBarCode("{Babc456789012",	111, 40, 512, 1, 2);
	}
	
	public void barcodeQR(String x) throws UnsupportedEncodingException {
		// The second argument is the data length, 10 for a ten-character string; a null x fails at
		// x.length() before anything is sent.
		posPtr.printQRCode(x, x.length(), 11, 0, 1);
	}
	
	public void printSample(BluetoothDevice device) throws UnsupportedEncodingException {
		// A connection is started only when no task is running. The lines below are sent at once,
		// without waiting for the background task to finish.
		if (connectionTask == null || connectionTask.getStatus() != AsyncTask.Status.RUNNING) {
			connect(device);
		}	
		
		posPtr.printNormal(ESC + "|cA" + ESC + "|2CReceipt\r\n\r\n\r\n");
		posPtr.printNormal(ESC + "|rATEL (123)-456-7890\n\n\n");
		posPtr.printNormal(ESC + "|cAThank you for coming to our shop!\n");	// 選択行中央揃え
		posPtr.printNormal(ESC + "|cADate\n\n");					// 選択行中央揃え
		// Names are padded with spaces so the prices line up in one column; the five prices add up
		// to $150.00.
		posPtr.printNormal("Chicken                             $10.00\n");
		posPtr.printNormal("Hamburger                           $20.00\n");
		posPtr.printNormal("Pizza                               $30.00\n");
		posPtr.printNormal("Lemons                              $40.00\n");
		posPtr.printNormal("Drink                               $50.00\n");
		posPtr.printNormal("Excluded tax                       $150.00\n");
		// 5% of $150.00 is $7.50.
		posPtr.printNormal(ESC + "|uC" + "Tax(5%)                              $7.50\n");	// アンダーライン(1ドット)
		// $150.00 plus $7.50 tax gives the $157.50 total.
		posPtr.printNormal(ESC + "|bC" + ESC + "|2CTotal         $157.50\n\n");
		posPtr.printNormal("Payment                            $200.00\n");
		// $200.00 paid minus $157.50 leaves $42.50 change.
		posPtr.printNormal("Change                              $42.50\n\n");

		posPtr.printBarCode("{Babc456789012",	111,  40, 512, 1, 2);
	}
	
	/**
	 * An AsyncTask runs only once, so every call builds a fresh connTask, and only the latest one
	 * is tracked. A running task is cancelled and dropped first; a cancelled AsyncTask skips
	 * onPostExecute, so it broadcasts no result.
	 */
	public void connect(BluetoothDevice device) {
		// Start the connection (if possible)
		if (connectionTask != null && connectionTask.getStatus() == AsyncTask.Status.RUNNING) {
			connectionTask.cancel(true);
			if(!connectionTask.isCancelled()) connectionTask.cancel(true);
			connectionTask = null;
		}
		connectionTask = new connTask();
		connectionTask.execute(new BluetoothDevice[] { device });
	}	
	
	//Destroy Bluetooth port and observers	
	public void disconnect() {
		// The port is closed before the receiver is dropped; after this the object no longer
		// reacts to adapter state changes.
		disconnectPrinter();
		unregisterReceiver();
	}
	
	public void disconnectPrinter() {		
		try {
			// Errors while closing are logged, not thrown, so the thread interrupt below still
			// runs.
			if ( bluetoothPort != null && bluetoothPort.isConnected() ) {
				bluetoothPort.disconnect();
			}			
		} catch (Exception e) {			
			Log.e("BlueToothDisconnect", e.getMessage(), e);
		}
		
		// Only the most recently started handler thread is still running, so only that one is
		// interrupted.
		if ( bluetoothThread != null ) {
			if ( bluetoothThread.isAlive() ) {
				bluetoothThread.interrupt();
			}
		}		
	}		
	
	/*************************************************************************************************************************************************************************
	 * AsyncTask for connecting with Printer *
	 *************************************************************************************************************************************************************************/	
	
	class connTask extends AsyncTask<BluetoothDevice, Void, Integer> {
		@Override
		protected void onPreExecute() {
			Log.d("OnPreExecute", "Connecting to Bluetooth...");
			super.onPreExecute();
			// PRINTER_CONNECTING goes out before the background work begins, so the activity
			// disables printing until a result broadcast arrives.
			notifyBroadcast(BroadcastType.PRINTER_CONNECTING+"");
		}

		@Override
		protected Integer doInBackground(BluetoothDevice... params) {
			Integer retVal = null;

			try {
				bluetoothPort = BluetoothPort.getInstance();
				// A port that is already connected is kept as it is, and params[0] is then not
				// used.
				if (!bluetoothPort.isConnected()) {
					bluetoothPort.connect(params[0]);
					Log.d("doInBackground", "Connecting with BlueTooth address: " + params[0].getAddress());
				}				
				retVal = Integer.valueOf(0);
			} catch (IOException e) {
				retVal = Integer.valueOf(-1);
				Log.e("PrinterModule", "Connection exception : " + e.toString());
			}
			return retVal;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. Each success starts a new RequestHandler thread in place of
			// the one before, which is interrupted; disconnectPrinter later interrupts the new one.
			Log.d("PrinterModule", "Connected with result: " + result);
			if (result.intValue() == 0) {
				if (bluetoothThread != null) bluetoothThread.interrupt();
				RequestHandler rh = new RequestHandler();
				bluetoothThread = new Thread(rh);
				bluetoothThread.start();
				Log.d("onPostExecute", "Connected");
				notifyBroadcast(BroadcastType.PRINTER_CONNECTED+"");
				isConnected = true;
			} else {
				// On failure, a handler thread still running from an earlier link is taken to mean
				// that link is usable, so PRINTER_CONNECTED is sent instead of the failure.
				if(bluetoothThread!=null && bluetoothThread.isAlive()) {
					notifyBroadcast(BroadcastType.PRINTER_CONNECTED+"");
					isConnected = true;
				} else {
					notifyBroadcast(BroadcastType.PRINTER_COULD_NOT_CONNECT+"");
					Log.d("onPostExecute", "Could not connect");
				}
			}
			super.onPostExecute(result);
		}
	}


}
