/*
 * Screen for choosing a paired Bluetooth printer and a print type, and for showing PrintManager's
 * state. onCreate wires the views and registers for PrintManager's broadcast action names;
 * onPostCreate then builds the PrintManager and fills the device spinner. Each broadcast shows the
 * state name and enables or disables the print button, and BLUETOOTH_TURNED_ON also reloads the
 * device list. Picking a different device disconnects and reconnects through PrintManager, and the
 * print button maps the type spinner's position to one of its print calls.
 */
package com.quabevel.citizen_cm20_module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class PrinterActivity extends Activity {
	
	private Spinner spinnerType;	
	private Spinner spinnerBluetooth;	
	private Context context;
	private TextView tvConnectionStatus;
	private TextView tvError;
	private Button buttonPrint;
	private PrintManager printerManager;
	/**
	 * Null until the spinner's first selection after each list load; used only to tell a real
	 * change of device apart from that first selection.
	 */
	private BluetoothDevice selectedBluetoothDevice;
	/**
	 * Holds the text of the last IOException from printing, shown in tvError.
	 */
	private String errorMsg = "";
	/**
	 * Request code for the enable-Bluetooth prompt. When the adapter then turns on, the activity
	 * learns of it as BLUETOOTH_TURNED_ON through PrintManager.
	 */
	private final int REQUEST_ENABLE_BT = 1;

	/**
	 * Order matters: positions 0 to 3 are the cases of the switch in printClickListener.
	 */
	static final String[] arr = new String[] {"Barcode","QR Code","Logo","Text"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_printer);
		context = this;		
		tvConnectionStatus = (TextView) findViewById(R.id.tvConnectionStatus);
		tvError = (TextView) findViewById(R.id.tvError);
		buttonPrint = (Button) findViewById(R.id.buttonPrint);
		buttonPrint.setOnClickListener(printClickListener);
		
		spinnerType = (Spinner) findViewById(R.id.spinnerType);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, arr);
		spinnerType.setAdapter(adapter);

		spinnerBluetooth = (Spinner) findViewById(R.id.spinnerBluetooth);
		spinnerBluetooth.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {
	        	// pos indexes a freshly fetched paired list, so this relies on it having the same
	        	// order as when updateSpinnerDeviceList filled the spinner. The spinner's own first
	        	// selection of a new list keeps the link PrintManager made; another device picked
	        	// after it gets the link.
	        	BluetoothDevice pickedDevice = printerManager.getPairedDevices().get(pos);
	        	// Only a change away from a device already set causes a reconnect. Disconnecting
	        	// first lets the new connTask connect the port instead of reusing the old link.
	        	if (selectedBluetoothDevice != null && !pickedDevice.equals(selectedBluetoothDevice)) {
	        		printerManager.disconnectPrinter();
	        		printerManager.connect(pickedDevice);
	        	}
	        	selectedBluetoothDevice = pickedDevice;
	            // Selecting a device clears any earlier print error.
	            tvError.setText("");	            
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> arg0) {} 
	    }); 
		
		// Must run before onPostCreate builds PrintManager, or its first BLUETOOTH_IS_ON or
		// BLUETOOTH_IS_OFF broadcast has no listener.
		registerToBluetoothEvents();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// PrintManager closes its port and drops its system receiver before this activity drops
		// its own.
		if(printerManager!=null) printerManager.disconnect();
		 try {
		    	// unregisterReceiver throws IllegalArgumentException when the receiver is not
		    	// registered; that is logged and ignored.
		    	unregisterReceiver(mReceiver);
		    } catch (IllegalArgumentException e) {
		    	Log.e("",e.toString());
		    }
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);		
		printerManager = new PrintManager(context);
		updateSpinnerDeviceList();
	}
	
	private void updateSpinnerDeviceList() {
		ArrayList<String> bluetoothDevicesNames = new ArrayList<String>();
		for(BluetoothDevice blueDevice : printerManager.getPairedDevices())
	        bluetoothDevicesNames.add(blueDevice.getName()+"["+blueDevice.getAddress()+"]");
		ArrayAdapter<String> adapterCC = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, bluetoothDevicesNames);
		// Reset before setAdapter so that the selection callback the new adapter triggers only
		// records a device and does not reconnect.
		selectedBluetoothDevice = null;
		spinnerBluetooth.setAdapter(adapterCC);    
	}
	
	private void registerToBluetoothEvents() {
	    // Each filter matches one action string that PrintManager.notifyBroadcast sends, built the
	    // same way from the enum name.
	    IntentFilter filter0 = new IntentFilter(PrintManager.BroadcastType.BLUETOOTH_IS_OFF+"");
        registerReceiver(mReceiver, filter0);        
	    IntentFilter filter1 = new IntentFilter(PrintManager.BroadcastType.BLUETOOTH_IS_ON+"");
        registerReceiver(mReceiver, filter1);
	    IntentFilter filter2 = new IntentFilter(PrintManager.BroadcastType.BLUETOOTH_TURNED_OFF+"");
        registerReceiver(mReceiver, filter2);
        IntentFilter filter3 = new IntentFilter(PrintManager.BroadcastType.BLUETOOTH_TURNED_ON+"");
        registerReceiver(mReceiver, filter3);        
        IntentFilter filter4 = new IntentFilter(PrintManager.BroadcastType.PRINTER_CONNECTING+"");
        registerReceiver(mReceiver, filter4);                
        IntentFilter filter5 = new IntentFilter(PrintManager.BroadcastType.PRINTER_CONNECTED+"");
        registerReceiver(mReceiver, filter5);        
        IntentFilter filter6 = new IntentFilter(PrintManager.BroadcastType.PRINTER_COULD_NOT_CONNECT+"");
        registerReceiver(mReceiver, filter6);  
	}
	
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(PrintManager.BroadcastType.BLUETOOTH_IS_OFF+"")) {
            	Log.i("Printer",PrintManager.BroadcastType.BLUETOOTH_IS_OFF+"");
            	// Printing stays off until a later broadcast enables it, such as
            	// BLUETOOTH_TURNED_ON after the user accepts the prompt.
            	buttonPrint.setEnabled(false);
            	// Activate Bluetooth.
        		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            	tvConnectionStatus.setText(PrintManager.BroadcastType.BLUETOOTH_IS_OFF+"");
            } 
            else if (action.equals(PrintManager.BroadcastType.BLUETOOTH_IS_ON+"")) {
            	Log.i("Printer",PrintManager.BroadcastType.BLUETOOTH_IS_ON+"");
            	tvConnectionStatus.setText(PrintManager.BroadcastType.BLUETOOTH_IS_ON+"");
            	buttonPrint.setEnabled(true);
            } 
            else if (action.equals(PrintManager.BroadcastType.BLUETOOTH_TURNED_OFF+"")) {
            	Log.i("Printer",PrintManager.BroadcastType.BLUETOOTH_TURNED_OFF+"");
            	tvConnectionStatus.setText(PrintManager.BroadcastType.BLUETOOTH_TURNED_OFF+"");
            	buttonPrint.setEnabled(false);
            } 
            else if (action.equals(PrintManager.BroadcastType.BLUETOOTH_TURNED_ON+"")) {
            	Log.i("Printer",PrintManager.BroadcastType.BLUETOOTH_TURNED_ON+"");
            	tvConnectionStatus.setText(PrintManager.BroadcastType.BLUETOOTH_TURNED_ON+"");
            	buttonPrint.setEnabled(true);
            	// Reloads the paired list, which the adapter reports as empty while it is off;
            	// this also resets selectedBluetoothDevice.
            	updateSpinnerDeviceList();
            } 
            else if (action.equals(PrintManager.BroadcastType.PRINTER_CONNECTING+"")) {
            	Log.i("Printer",PrintManager.BroadcastType.PRINTER_CONNECTING+"");
            	tvConnectionStatus.setText(PrintManager.BroadcastType.PRINTER_CONNECTING+"");  
            	// Printing is blocked while connTask runs and enabled again by either result
            	// broadcast.
            	buttonPrint.setEnabled(false);
            } 
            else if (action.equals(PrintManager.BroadcastType.PRINTER_CONNECTED+"")) {
            	Log.i("Printer",PrintManager.BroadcastType.PRINTER_CONNECTED+"");
            	tvConnectionStatus.setText(PrintManager.BroadcastType.PRINTER_CONNECTED+"");
            	buttonPrint.setEnabled(true);
            } 
            else if (action.equals(PrintManager.BroadcastType.PRINTER_COULD_NOT_CONNECT+"")) {
            	Log.i("Printer",PrintManager.BroadcastType.PRINTER_COULD_NOT_CONNECT+"");
            	tvConnectionStatus.setText(PrintManager.BroadcastType.PRINTER_COULD_NOT_CONNECT+"");
            	// The button is enabled again even after a failed connection, so the user can
            	// still try to print.
            	buttonPrint.setEnabled(true);
            }            
            
        }        
    };    	
	
	private View.OnClickListener printClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {			
			if (printerManager != null) {
				int i = spinnerBluetooth.getSelectedItemPosition();
				if (printerManager != null && printerManager.getPairedDevices().size() > i) {
					try {

						// Output goes through the connection PrintManager holds: to the device
						// picked in the spinner or, until one is picked, to the one from
						// getPrinterDevice(). The spinner index only has to be in range.
						BluetoothDevice blueDevice = printerManager.getPrinterDevice();
						if (blueDevice != null) {
							// Positions follow arr: 0 barcode, 1 QR code, 2 logo, 3 text; any
							// other position prints nothing.
							switch (spinnerType.getSelectedItemPosition()) {
							case 0:
								printerManager.printBarcode(blueDevice, "ExampleCorp");
								break;
							case 1:								
								printerManager.printQRCode(blueDevice, "http://www.examplecorp.example");
								break;
							case 2:
								printerManager.printLogo(blueDevice);
								break;
							case 3:
								printerManager.printText(blueDevice, "ExampleCorp Inc.");
								break;
							}
						}
					} catch (IOException e) {
						// Catching IOException also covers the UnsupportedEncodingException that
						// the text and barcode calls declare. The message stays in tvError until
						// the next device selection.
						errorMsg = e.toString();
						tvError.setText(errorMsg);
					}
				}
			}
		}
	};
}
