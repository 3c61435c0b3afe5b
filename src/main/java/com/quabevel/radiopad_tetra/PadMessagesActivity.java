/*
 * Shows the text-messaging tab in two modes: a list holding the newest message of each radio
 * conversation, and a single conversation with a bar for composing and sending. Both modes read
 * the shared map AppParams.hashTextMessagesByRadioID, which maps a radio ID to its messages.
 * displayLastMessages and displayConversationForRadioID turn that map into sorted lists, build new
 * grid adapters and call changeUIState to swap the layouts. The LASTMESSAGES flag picks the mode
 * and selectedRadioID picks the open conversation. Network requests go to the parent tab through
 * executeNetworkStuff, results come back as broadcasts that mReceiver dispatches by action string,
 * and a send waits for either an acknowledgement broadcast or a 15-second timeout.
 */
package com.quabevel.radiopad_tetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.activities.AbstractMessagesActivity;
import com.quabevel.activities.AbstractParentActivity;
import com.quabevel.activities.AbstractRadioActivity;
import com.quabevel.adapters.DialDialog;
import com.quabevel.adapters.PadConversationGridViewAdapter;
import com.quabevel.adapters.PadMessagesGridViewAdapter;
import com.quabevel.citizen_cm20_module.MSRManager;
import com.quabevel.citizen_cm20_module.PrintManager;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.SM;
import com.quabevel.lib.SerializedObject;
import com.quabevel.libpad.PadTextMessage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;

public class PadMessagesActivity extends AbstractMessagesActivity {
	/**
	 * Created with the activity on the main thread, so Runnables posted to it from the
	 * acknowledgement timer's background thread run where the dialogs may be touched.
	 */
	private final Handler myHandler = new Handler();

	/**
	 * One grid serves both modes; changeUIState swaps its adapter between the two below.
	 */
	private GridView gridView;
	/**
	 * Both adapters are replaced with new instances on each redraw rather than updated in place.
	 */
	private PadMessagesGridViewAdapter lastTextMessagesAdapter;
	private PadConversationGridViewAdapter conversationAdapter;
	
	private EditText editTextMsg;
	private TextView textViewSelectedContact;
	private TextView textViewCount;
	private ImageView imageViewSelectedContact;
	
	private LinearLayout layoutMain;
	private LinearLayout layoutSend;
	private LinearLayout layoutHeaderConversation;
	private LinearLayout layoutHeader;
	
	public Button imageButtonSend;
	private ImageButton imageButtonAdd;
	private ImageButton imageButtonBack;
	private ImageView imageBarcode;
	private ImageView imageCreditCard;
	
	private Activity activity;
	private Context context;
	
	/**
	 * Contact picker built by showDialog; kept so onPause can close it and the contact-update
	 * broadcast can rebuild it.
	 */
	private AlertDialog manualDialAlert;
	/**
	 * At most one pending acknowledgement timeout; each send replaces it, and it is cancelled when
	 * an acknowledgement arrives, when it fires, or on destroy.
	 */
	private Timer timerACK;
	
	/**
	 * Set by showLoadingDialog for each send; the acknowledgement branch and the timeout both
	 * cancel this instance, so both expect a send to have shown it first.
	 */
	private Dialog loadingDialog = null;
	
	/**
	 * Created in onCreate only when AppParams.PRINTER is set, the same flag the receiver tests
	 * before handing a message to checkPrintCmdReceived.
	 */
	public PrintManager printerManager = null;
	public MSRManager msrManager = null;
	
	/**
	 * Radio ID of the open conversation; set from a tapped list row, the contact picker, manual
	 * dial, or the open-conversation broadcast.
	 */
	public long selectedRadioID;
	
	/**
	 * Latest values from onScroll while a conversation is shown; onScrollStateChanged reads them
	 * to decide when to page in older messages.
	 */
	private int totalItemCount = 0;
	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	private int loadingOlderTMPosition = 0;
	/**
	 * Grid position to select after a conversation is redrawn; -1 keeps the default of selecting
	 * the last message.
	 */
	private int scrollToPosition = -1;
	
	
	/**
	 * Posted from the timer thread so that the timeout handling runs on the UI thread.
	 */
	final Runnable CancelLoadingDialogRUN = new Runnable() {
		public void run() {
			CancelLoadingDialog();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The hosting tab activity; all network requests and the menu handling go through it, so
		// this activity has to run inside that parent.
		parentTab = (AbstractParentActivity) getParent();
		
		// Applies a temporary language override before setContentView, so the layout is inflated
		// with the chosen locale's strings.
		if (AppParams.LANGUAGETMP != null){
			Locale locale = new Locale(AppParams.LANGUAGETMP);
	        Locale.setDefault(locale);
	        Configuration config = new Configuration();
	        config.locale = locale;
	        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		
		
		setContentView(R.layout.tabtext);
		
		this.context = this;
		this.activity = this;
		
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		Typeface tf = Typeface.createFromAsset(getAssets (), "Sketch_Block.ttf");
		textView1.setTypeface(tf);
		textView1.setTextSize(24);
		
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);		
		// Chooses the background from the device type and from whether the package name contains a
		// given keyword; any other type keeps the layout's own background.
		if (AppParams.TYPE.equals("AIR")) {
			if (getPackageName().contains("radiopad"))layoutMain.setBackgroundResource(R.drawable.radiopad_gui_red);
			else layoutMain.setBackgroundResource(R.drawable.radiopod_gui_red);
		}
		else if (AppParams.TYPE.equals("MOTOPAD-TRBO")|| AppParams.TYPE.equals("MOTOPAD-TETRA")) {
			if (getPackageName().contains("motopad"))layoutMain.setBackgroundResource(R.drawable.motopad_gui);
			else layoutMain.setBackgroundResource(R.drawable.motopod_gui);
		}
		else if (AppParams.TYPE.equals("RADIOPAD")) {
			if (getPackageName().contains("radiopad"))layoutMain.setBackgroundResource(R.drawable.radiopad_gui);
			else layoutMain.setBackgroundResource(R.drawable.radiopod_gui);
		}
		
		// The conversation-only parts start hidden, which matches the list mode the grid starts
		// in.
		layoutSend = (LinearLayout) findViewById(R.id.layoutSendMsg);
		layoutSend.setVisibility(View.GONE);
		
		layoutHeaderConversation = (LinearLayout) findViewById(R.id.layoutHeaderConversation);
		layoutHeaderConversation.setVisibility(View.GONE);
		
		textViewSelectedContact = (TextView) findViewById(R.id.textViewSelectedContact);
		textViewCount = (TextView) findViewById(R.id.textViewCount);
		textViewCount.setText("[0]");
		imageViewSelectedContact = (ImageView) findViewById(R.id.imageViewSelectedContact);
		
		imageBarcode = (ImageView) findViewById(R.id.imageBarcode);
		// Starts an external scanner through its scan intent with request code 0; if no app
		// handles the intent, the call throws and a toast is shown instead. A result arrives in
		// onActivityResult.
		imageBarcode.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					startActivityForResult(intent, 0);
				} catch (Exception e) {
					Toast.makeText(context, getString(R.string.barcodeError), Toast.LENGTH_SHORT).show();
				}
				
			}
		});

		
		
		imageCreditCard = (ImageView) findViewById(R.id.imageCreditCard);
		// Starts a card read only when the printer option has created msrManager.
		imageCreditCard.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (msrManager != null)
				msrManager.readMSR();
				
			}
		});
		
		layoutHeader = (LinearLayout) findViewById(R.id.layoutHeader);
		
		lastTextMessagesAdapter = new PadMessagesGridViewAdapter(activity, new ArrayList<PadTextMessage>(), context);
		conversationAdapter = new PadConversationGridViewAdapter(activity, new ArrayList<PadTextMessage>(), context, new ArrayList<Boolean>(), new ArrayList<Boolean>());
		
		gridView = (GridView)findViewById(R.id.gridView1);
		gridView.setAdapter(lastTextMessagesAdapter);
		// Only list-mode rows react to a tap, and the tapped row's radio ID opens that
		// conversation; taps inside a conversation are ignored.
		gridView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if (LASTMESSAGES){
					selectedRadioID = lastTextMessagesAdapter.getItem(arg2).radioID;
					LASTMESSAGES = false;
					displayConversationForRadioID(selectedRadioID);

				}
			}
		});
		
		gridView.setOnScrollListener(new OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (LASTMESSAGES == false){
					if (firstVisibleItem == 0) {
						// load more stuff and append to listview
						if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && totalItemCount > 0) {
								// Pages in older messages when a conversation comes to rest
								// scrolled to its top. Example: with 8 rows visible out of 20,
								// scrollToPosition becomes 8, then 9 because 20 > 8, and the
								// request passes selectedRadioID, the current count 20 and
								// AppParams.UPDATE_SIZE.
								loadingOlderTMPosition = firstVisibleItem + visibleItemCount;
								scrollToPosition = firstVisibleItem + visibleItemCount;
								if (totalItemCount > scrollToPosition) scrollToPosition++;
								parentTab.executeNetworkStuff(new String[] {"25", selectedRadioID+"", totalItemCount+"", AppParams.UPDATE_SIZE+""});
								Toast.makeText(context, getString(R.string.moreTextMessages), Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			}
			
			// Positions are recorded only in conversation mode, so scrolling the list never
			// triggers paging.
			public void onScroll(AbsListView view, int _firstVisibleItem, int _visibleItemCount, int _totalItemCount) {
				if (LASTMESSAGES == false){	 
					totalItemCount = _totalItemCount;
					firstVisibleItem = _firstVisibleItem;
					visibleItemCount = _visibleItemCount;
				}
			}
		});
		
		imageButtonAdd = (ImageButton) findViewById(R.id.imageButtonAdd);
		imageButtonAdd.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				showDialog();
				
			}
		});
		
		imageButtonSend = (Button) findViewById(R.id.imageButtonSend);
		imageButtonSend.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The sequence ID joins the radio ID and the current time in whole seconds. For
				// example, radio 101 at 1234567890123 ms gives "101.1234567890", and timeGMT below
				// is parsed back from the part after the dot as 1234567890.
				String seqID = selectedRadioID + "." + (Calendar.getInstance().getTime().getTime()/1000);
				PadTextMessage textMsg = new PadTextMessage();
				textMsg.isOutgoing = true;
				textMsg.message = editTextMsg.getText().toString();
				textMsg.radioID = selectedRadioID;
				textMsg.seqID = seqID;
				// A new outgoing message starts with status 2; the conversation adapter receives
				// status == 2 as one of its per-row flags.
				textMsg.status = 2;
				textMsg.tmSeqID = 0;
				textMsg.timeGMT =Long.parseLong(seqID.replace(".", "#").split("#")[1]);
				
				// The message is stored in the shared map under its dbID, and action 132 is
				// broadcast, so it takes the same display path as an incoming message with no
				// network call.
				if (AppParams.DEMO){ // If demo mode, this comes as a message that is received, but it's outgoing.
					AppParams.crtReceivedTextMessage = textMsg; // simulate this as a received message.
					if (AppParams.hashTextMessagesByRadioID.get(textMsg.radioID) == null) AppParams.hashTextMessagesByRadioID.put(textMsg.radioID, new Hashtable<Long, PadTextMessage>());			
					Hashtable<Long,PadTextMessage> listMsg = AppParams.hashTextMessagesByRadioID.get(textMsg.radioID);
					listMsg.put(textMsg.dbID, textMsg);
					Intent intent = new Intent();
					intent.setAction("132");
					getBaseContext().sendBroadcast(intent);
				}
				else{
					// Recorded as unacknowledged under its sequence ID before the request is
					// issued, so that a later acknowledgement can be matched to it.
					AppParams.hashNotAckMsg.put(seqID, textMsg);
					// send the text message and wait for its ACK
			 		parentTab.executeNetworkStuff(new String[] {"24", seqID, selectedRadioID +"", editTextMsg.getText().toString(), seqID});
			 		showLoadingDialog(getString(R.string.messagesending));
			 		// Any earlier timeout is cancelled first, so only the latest send can report
			 		// an error. After 15 seconds with no acknowledgement, the posted runnable
			 		// closes the loading dialog and shows a send error.
			 		if (timerACK != null) timerACK.cancel();
			 		timerACK = new Timer();
			 		timerACK.schedule(new TimerTask() {
						
						public void run() {
							myHandler.post(CancelLoadingDialogRUN);
							
						}
					}, 15*1000);
				}
				
			}
		});
		
		imageButtonBack = (ImageButton) findViewById(R.id.imageButtonBack);
		imageButtonBack.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Returns to list mode; clearing scrollToPosition stops a position from the old
				// conversation being applied later.
				LASTMESSAGES = true;
				scrollToPosition = -1;
				displayLastMessages(new ArrayList<PadTextMessage>());
			}
		});
		
		editTextMsg = (EditText) findViewById(R.id.editTextMsg);
		
		// Outside TRBO mode the message box accepts at most 120 characters; in TRBO mode no length
		// filter is set.
		if (!AppParams.TRBO){
			final int maxSize = 120; 
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilter.LengthFilter(maxSize);
			editTextMsg.setFilters(filters);
		}
		
		gridView.setId(1);
        registerForContextMenu(gridView);
		
		parentTab.setMessagesActivity(this);
		
		if (AppParams.PRINTER){
			printerManager = new PrintManager(context);
			msrManager = new MSRManager(context);
		}
		
		// Every filter is registered with the same mReceiver, and onDestroy unregisters it once
		// for all of them.
		registerBroadcastIntents();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Forwards the hardware menu key to the parent tab, then lets the default handling run for
		// every key.
		SM.Debug("KeyPressed", "Key pressed" + keyCode);
		if (keyCode == android.view.KeyEvent.KEYCODE_MENU){
			if (parentTab != null) parentTab.whenMenuPressed();
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Back closes things in priority order: first an open loading dialog, then the parent's
		// menu, and only otherwise asks whether to log out, exit or stay.
		if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.cancel();
		else if (parentTab.isMenuVisibile()){
			parentTab.showMenu(false);
		}
		else{
			// dialog confirmation ----------
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exit))
			       .setCancelable(false)
			       .setNeutralButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   parentTab.whenBackPressed(AppParams.ActivityResult.logout);
			           }
			       })
			       .setPositiveButton(getString(R.string.ext), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	  parentTab.whenBackPressed(AppParams.ActivityResult.exit);
			           }
			       })	       
			       .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	@Override
    public void onPause() {
        super.onPause();
        
        SM.Debug("onPause");
        
        // Closes the contact picker so it does not stay open over the paused screen.
        if (manualDialAlert != null && manualDialAlert.isShowing()) manualDialAlert.cancel();
	
   }
    
    @Override
    public void onResume() {
        super.onResume();
        
        SM.Debug("onResume");
        
        // Asks for the message list only outside demo mode, when nothing is cached and the list
        // mode is shown, so resuming with a filled cache or an open conversation sends no request.
        if (!AppParams.DEMO && AppParams.hashTextMessagesByRadioID.size() == 0 && LASTMESSAGES){
 			// request Text Messages from Mobile
	 		parentTab.executeNetworkStuff(new String[] {"25", "0"});
 		}
 		
    }
	

	@Override
    public void onStart() {
        super.onStart();
        
        SM.Debug("PadMessageActivity", "onStart");
	
    }

	@Override
	public void onDestroy() {
		
		// Releases the printer and card reader, stops any pending timeout so it cannot post to a
		// destroyed screen, then unregisters the receiver for all of its filters.
		if (printerManager != null) printerManager.disconnect();  
		
		if (msrManager != null) msrManager.disconnect();
		
		if (timerACK != null) timerACK.cancel();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	/**
	 * The send button is enabled only while the connection is reported up; broadcasts 679 and 677
	 * drive this.
	 */
	public void updateTCPConnection(boolean b) {
		if (b){
			imageButtonSend.setEnabled(true);
		}
		else{
			imageButtonSend.setEnabled(false);
		}
		
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// Request code 0 is the barcode scan started in onCreate. A successful scan replaces the
		// draft in demo mode and is appended to it otherwise, while a cancelled scan leaves the
		// draft unchanged.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				
				if (AppParams.DEMO){
					editTextMsg.setText(contents);
				}else{
					editTextMsg.setText(editTextMsg.getText().toString() + contents);
				}
			}
		}
	}
	
	 /**
	  * Swaps the layout for the mode. List mode shows the main header and the list adapter.
	  * Conversation mode shows the contact's name, clears the draft, shows the send bar and
	  * selects the last row so the newest message is visible. Callers replace the adapter fields
	  * first, because this method only attaches them.
	  */
	 private void changeUIState(boolean isLastMessages, long radioID){
		if (isLastMessages){
			layoutHeader.setVisibility(View.VISIBLE);
			layoutHeaderConversation.setVisibility(View.GONE);
			layoutSend.setVisibility(View.GONE);
			gridView.setAdapter(lastTextMessagesAdapter);
			gridView.invalidate();
			gridView.refreshDrawableState();
			gridView.invalidateViews();
		}
		else{
			textViewSelectedContact.setText(Contact.getNameForRadioID(AppParams.listContacts, radioID));
			imageViewSelectedContact.setImageResource(R.drawable.peopleblue);
			editTextMsg.setText("");
			layoutSend.setVisibility(View.VISIBLE);
			layoutHeader.setVisibility(View.GONE);
			layoutHeaderConversation.setVisibility(View.VISIBLE);
			gridView.setAdapter(conversationAdapter);
			gridView.invalidate();
			gridView.refreshDrawableState();
			if (conversationAdapter.getCount() > 0) gridView.setSelection(conversationAdapter.getCount()-1);
		}
		
	 }
	
	public void ConfirmSMS(String data) {
		SM.Debug("ConfirmSMS");
		
		
	}
	
	

	/**
	 * Runs on the UI thread when the acknowledgement timer fires. It stops and drops the timer so
	 * the next send starts fresh, then swaps the loading dialog for a send-error dialog.
	 */
	private void CancelLoadingDialog() {
		if (timerACK != null){
			timerACK.cancel();
			timerACK.purge();
			timerACK = null;
		}
		
    	loadingDialog.cancel();
    	showErrorDialog(getString(R.string.errorsending));
	}
	

	/**
	 * Searches the contact list by id. When no contact matches, it returns a new Contact whose
	 * name is the id as text; for example, 305 gives "305".
	 */
	public Contact getVehicleById(long id_contact){
		Contact ct = new Contact();
		 
		for (Contact contact: AppParams.listContacts) {
			if (contact.id == id_contact) return contact;
		}
		ct.name = id_contact + "";
		
		return ct;
	}

	
	/**
	 * Builds the contact picker from the names given by AbstractRadioActivity.getAllContactsName,
	 * with a manual-dial entry added at the end. Any open picker is dismissed first, so repeated
	 * calls leave only one on screen.
	 */
	public void showDialog(){
		if (manualDialAlert != null && manualDialAlert.isShowing()) manualDialAlert.dismiss();

		final ArrayList<String> allContactsNames = AbstractRadioActivity.getAllContactsName("Private Call", AppParams.listContacts);
		
		allContactsNames.add(getResources().getString(R.string.manualDial));
		
		final ArrayAdapter<String> vehicleAdapter = new ArrayAdapter<String>(this, R.layout.template_simple_list_item, allContactsNames);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.selectVehicle));

		builder.setAdapter(vehicleAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				SM.Debug(" ############ SELECTED Name: " + allContactsNames.get(which));

				// Any row whose text contains the manual-dial label opens the number dialer
				// instead of a contact conversation.
				if (allContactsNames.get(which).contains(getResources().getString(R.string.manualDial))) {
					final DialDialog manualDialDialog = new DialDialog(context);
					manualDialDialog.dialog.setTitle(getString(R.string.manualDial));
					manualDialDialog.dialog.setCancelable(true);
					manualDialDialog.dialog.setCanceledOnTouchOutside(false);
					
					manualDialDialog.dialog.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// The dialer's number is read when the dialog is cancelled; 0 means
							// nothing was entered, and the screen stays as it is.
							if (manualDialDialog.getNumber() != 0){
								// inject this number in the selected radios
								selectedRadioID = manualDialDialog.getNumber();
								
				    			SM.Debug("Selected sc_id: " + selectedRadioID);
				    			LASTMESSAGES = false;
								displayConversationForRadioID(selectedRadioID);
								
							}
							
						}
					});
					manualDialDialog.dialog.show();
				} else {
					// getContactFromName matches only contacts of type 1 and compares names
					// without regard to case; with no match it returns a new Contact rather than
					// null.
					Contact selectedContact = getContactFromName(allContactsNames.get(which));
					selectedRadioID = selectedContact.id;
	    			SM.Debug("Selected sc_id: " + selectedRadioID);
	    			LASTMESSAGES = false;
					displayConversationForRadioID(selectedRadioID);
				}

				// Drops the added entry from the local list. ArrayList.remove does nothing when
				// the entry is already gone, so this line and the cancel and dismiss listeners
				// below can all run.
				allContactsNames.remove(getResources().getString(R.string.manualDial));
			}
		});
		manualDialAlert = builder.create();
		manualDialAlert.show();
		
		manualDialAlert.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				allContactsNames.remove(getResources().getString(R.string.manualDial));
				
			}
		});
		
		manualDialAlert.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				allContactsNames.remove(getResources().getString(R.string.manualDial));
				
			}
		});
	}


	
	/**
	 * Builds the error dialog from the shared dialog layout, with the second text line hidden; the
	 * user closes it with back or by touching outside.
	 */
	public void showErrorDialog(String errorMsg){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		
		TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
		textTitle.setText(getString(R.string.senderror));
		TextView text = (TextView) dialog.findViewById(R.id.text);
		TextView text2 = (TextView) dialog.findViewById(R.id.text2);
		text2.setVisibility(View.GONE);
		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageResource(R.drawable.error);

		text.setText(errorMsg);

		dialog.show();
	}
	
	public void showLoadingDialog(String message){
		// Replaces loadingDialog with a new dialog whose cancel button is hidden; back closes it
		// through onBackPressed, but touching outside does not.
		loadingDialog = new Dialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.dialogloading);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		
		Button buttonCancel = (Button) loadingDialog.findViewById(R.id.buttonCancel);
		buttonCancel.setVisibility(View.GONE);
		TextView textView1 = (TextView) loadingDialog.findViewById(R.id.textView1);
		textView1.setText(message);

		loadingDialog.show();
	}
	
	public Contact getContactFromName(String name) {
		// Skips every contact whose contactType is not 1 and returns the first name match,
		// ignoring case.
		for (int i=0; i<AppParams.listContacts.size(); i++) {
			Contact contact = AppParams.listContacts.get(i);
			if (contact.contactType != 1) {
				continue;
			}
			if (contact.name.equalsIgnoreCase(name)) {
				return contact;
			}
		}
		return new Contact();
	}
	
	private void registerBroadcastIntents() {
		// Registers mReceiver for the numeric actions handled in onReceive and for the printer's
		// Bluetooth and connection states, whose action strings are the PrintManager values turned
		// into text.
		IntentFilter filter = new IntentFilter("226");
        registerAppReceiver(filter);
		
		IntentFilter filter1 = new IntentFilter("225");
		registerAppReceiver(filter1);
		
		IntentFilter filter2 = new IntentFilter("224");
        registerAppReceiver(filter2);

        IntentFilter filter4 = new IntentFilter("132");
        registerAppReceiver(filter4);

        IntentFilter filter41 = new IntentFilter("690");
        registerAppReceiver(filter41);
        
        IntentFilter filter42 = new IntentFilter("679");
        registerAppReceiver(filter42);
        
        IntentFilter filter43 = new IntentFilter("677");
        registerAppReceiver(filter43);
        
        IntentFilter filter3 = new IntentFilter( PrintManager.BroadcastType.BLUETOOTH_IS_OFF+"");
        registerAppReceiver(filter3);
        
        IntentFilter filter11 = new IntentFilter( PrintManager.BroadcastType.BLUETOOTH_IS_ON+"");
        registerAppReceiver(filter11);
        
        IntentFilter filter20 = new IntentFilter( PrintManager.BroadcastType.BLUETOOTH_TURNED_OFF+"");
        registerAppReceiver(filter20);
        
        IntentFilter filter30 = new IntentFilter( PrintManager.BroadcastType.BLUETOOTH_TURNED_ON+"");
        registerAppReceiver(filter30);
        
        IntentFilter filter40 = new IntentFilter( PrintManager.BroadcastType.PRINTER_CONNECTING+"");
        registerAppReceiver(filter40);
        
        IntentFilter filter50 = new IntentFilter( PrintManager.BroadcastType.PRINTER_CONNECTED+"");
        registerAppReceiver(filter50);
        
        IntentFilter filter60 = new IntentFilter( PrintManager.BroadcastType.PRINTER_COULD_NOT_CONNECT+"");
        registerAppReceiver(filter60);

	}

	private void registerAppReceiver(IntentFilter filter) {
		// From API level 33 on, the receiver is registered as not exported, so only broadcasts
		// from within the app reach it; earlier levels have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(mReceiver, filter);
	}
	
	/**
	 * Dispatches on the action string. Most branches read their data from AppParams instead of the
	 * intent; the message-list branch is the exception and reads a serialized extra.
	 */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Contacts changed: a visible picker is rebuilt with the fresh names, then the list is
			// redrawn, or the conversation header shows the refreshed name.
			if (action.equals("226")) {
				if (manualDialAlert != null && manualDialAlert.isShowing()){
					manualDialAlert.dismiss();
					showDialog();
				}
				
				if (LASTMESSAGES == true) displayLastMessages(new ArrayList<PadTextMessage>());
				else textViewSelectedContact.setText(Contact.getNameForRadioID(AppParams.listContacts, selectedRadioID));
				
				
			}

			else if (action.equals("225")) {
				
				// Demo mode reads no payload and redraws the current view from the shared map.
				// Otherwise the extra must be a SerializedObject of type 225, and anything else is
				// ignored.
				if (AppParams.DEMO){
					
					 if (LASTMESSAGES == true) displayLastMessages(null);
					 else displayConversationForRadioID(selectedRadioID);
					
				}else{
					SerializedObject serializedOject = (SerializedObject) intent.getSerializableExtra("extra");
					
					if (serializedOject!= null){
						if (serializedOject.getType().equals("225")){
							ArrayList<PadTextMessage> messages = (ArrayList<PadTextMessage>) serializedOject.getObject();
							if (LASTMESSAGES) displayLastMessages(messages);
							else displayConversationForRadioID(selectedRadioID);
						}
					}
				}
			
				 
			}
			else if (action.equals("224")) {
				
				// Acknowledgement received: the timeout is stopped first so it cannot also show an
				// error, then the loading dialog is closed.
				if (timerACK != null){
					timerACK.cancel();
					timerACK.purge();
					timerACK = null;
				}
				
				loadingDialog.cancel();
				
				// Redraws only when the acknowledged message belongs to the open conversation. For
				// status 1 it also selects the position equal to the stored message count, which
				// is the end of the list. The map entry exists because opening the conversation
				// created one.
				if (AppParams.crtAckedTextMessage.status == 1){
					// redisplay the conversation if it is the one on screen
					if (LASTMESSAGES == false && selectedRadioID == AppParams.crtAckedTextMessage.radioID){
						scrollToPosition = AppParams.hashTextMessagesByRadioID.get(selectedRadioID).size();
						displayConversationForRadioID(AppParams.crtAckedTextMessage.radioID);
					}					
				}
				else if (AppParams.crtAckedTextMessage.status == 2){
					// redisplay the conversation if it is the one on screen
					if (LASTMESSAGES == false && selectedRadioID == AppParams.crtAckedTextMessage.radioID){
						displayConversationForRadioID(AppParams.crtAckedTextMessage.radioID);
					}
				}
					
			}
			
			else if (action.equals("132")) {
				// A message has arrived and is described by AppParams.crtReceivedTextMessage. With
				// the printer option on, it is first checked for a print command.
				if (AppParams.PRINTER) checkPrintCmdReceived(AppParams.crtReceivedTextMessage.message);
				
				if (LASTMESSAGES == true) displayLastMessages(new ArrayList<PadTextMessage>());
				else if (selectedRadioID == AppParams.crtReceivedTextMessage.radioID){
					// Selects the end only for this one redraw, then resets to -1 so later redraws
					// fall back to selecting the last row.
					scrollToPosition = AppParams.hashTextMessagesByRadioID.get(selectedRadioID).size();
					displayConversationForRadioID(AppParams.crtReceivedTextMessage.radioID);
					scrollToPosition = -1;
				} 
				
				 
			}
			
			else if (action.equals("690")) {
				// Opens the conversation of the last received message, whichever screen was shown
				// before.
				selectedRadioID = AppParams.crtReceivedTextMessage.radioID;
				LASTMESSAGES = false;
				displayConversationForRadioID(selectedRadioID);
				
			}
			
			else if (action.equals("679")) {
				updateTCPConnection(true);
			}
			
			else if (action.equals("677")) {
				updateTCPConnection(false);
			}
			
			// --------- PRINTER ----------
			
			else if (action.equals(PrintManager.BroadcastType.BLUETOOTH_IS_OFF+"")) {
				Log.i("Printer",PrintManager.BroadcastType.BLUETOOTH_IS_OFF + "");
				// Asks the user to turn Bluetooth on through the system request dialog.
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
  		        startActivityForResult(enableBtIntent, 0);
			}
			
			else if (action.equals(PrintManager.BroadcastType.BLUETOOTH_IS_ON+"")) {
				Log.i("Printer",PrintManager.BroadcastType.BLUETOOTH_IS_ON + "");
			}
			
			else if (action.equals(PrintManager.BroadcastType.BLUETOOTH_TURNED_OFF+"")) {
				Log.i("Printer",PrintManager.BroadcastType.BLUETOOTH_TURNED_OFF + "");
			}
			
			else if (action.equals(PrintManager.BroadcastType.BLUETOOTH_TURNED_ON+"")) {
				Log.i("Printer",PrintManager.BroadcastType.BLUETOOTH_TURNED_ON + "");
			}
			
			else if (action.equals(PrintManager.BroadcastType.PRINTER_CONNECTING+"")) {
				Log.i("Printer",PrintManager.BroadcastType.PRINTER_CONNECTING + "");
				Toast.makeText(context, getString(R.string.connectingPrinter), Toast.LENGTH_SHORT).show();
			}
			
			else if (action.equals(PrintManager.BroadcastType.PRINTER_CONNECTED+"")) {
				Log.i("Printer",PrintManager.BroadcastType.PRINTER_CONNECTED + "");
				Toast.makeText(context, getString(R.string.printerConnected), Toast.LENGTH_SHORT).show();
			}
			
			else if (action.equals(PrintManager.BroadcastType.PRINTER_COULD_NOT_CONNECT+"")) {
				Log.i("Printer",PrintManager.BroadcastType.PRINTER_COULD_NOT_CONNECT + "");
				Toast.makeText(context, getString(R.string.printerNotConnected), Toast.LENGTH_SHORT).show();
			}
		} 
	};
	
	/**
	 * Reads a print command from a received text. If the trimmed text has length 1, its first
	 * character is the command and the default text is used. Otherwise a letter and a space start
	 * the command and the rest is the payload: "q hello" prints a QR code of "hello", and "b abc"
	 * prints a barcode of "ABC". Any other text keeps 'n', which matches no case, so nothing
	 * prints.
	 */
	private void checkPrintCmdReceived(String mess) {
		char printType = 'n'; // by default do nothing
		String toPrintMsg = "www.quabevel.com";
		
		if (mess.trim().length() == 1) printType = mess.charAt(0);
		else if (mess.startsWith("p ") || mess.startsWith("P ")){
			printType = 'p'; // print text command
			toPrintMsg = mess.substring(2);
		}
		else if (mess.startsWith("q ") || mess.startsWith("Q ")){
			printType = 'q'; // print qrcode command
			toPrintMsg = mess.substring(2);
		}
		
		else if (mess.startsWith("b ") || mess.startsWith("B ")){
			printType = 'b'; // print barcode command
			toPrintMsg = (mess.substring(2)).toUpperCase();
		}
		
		else if (mess.startsWith("s ") || mess.startsWith("S ")){
			printType = 's'; // print sample command
			
		}
		
		else if (mess.startsWith("l ") || mess.startsWith("L ")){
			printType = 'l'; // print logo command
			
		}
		
		else if (mess.startsWith("w ") || mess.startsWith("W ")){
			printType = 'w'; // print 2 barcodes sample command 
			toPrintMsg = (mess.substring(2)).toUpperCase();
		}
		
		try {
			
			// Upper and lower case map to the same call, so a one-letter command works in either
			// case. printerManager is not checked here; it exists whenever AppParams.PRINTER is
			// set, and the only caller checks that flag.
			switch (printType) {
			case 'p': case 'P':
				printerManager.printText(printerManager.getPrinterDevice(), toPrintMsg);
				break;
			case 'q': case 'Q':
				printerManager.printQRCode(printerManager.getPrinterDevice(), toPrintMsg);
				break;
			case 'b': case 'B':
				printerManager.printBarcode(printerManager.getPrinterDevice(), toPrintMsg);
				break;
			case 's': case 'S':
				printerManager.printSample(printerManager.getPrinterDevice());
				break;
			case 'l': case 'L':
				printerManager.printLogo(printerManager.getPrinterDevice());
				break;
			case 'w': case 'W':
				printerManager.printBarcodeSample(printerManager.getPrinterDevice(), toPrintMsg);
				break;
				
			default:
				break;
			}
		} catch (UnsupportedEncodingException e) {
			// encoding errors are ignored
		} catch (IOException e) {
			Log.e("Error", e.toString());
		}
	}
	
	/**
	 * Copies the radio's messages from the shared map, first storing an empty map if none exists,
	 * so later lookups for this radio find an entry. A conversation with exactly one cached
	 * message triggers a request passing the radio ID, 0 and AppParams.UPDATE_SIZE. The count
	 * label shows the cached size.
	 */
	private void displayConversationForRadioID(final long radioID) {
		final ArrayList<PadTextMessage> list = new ArrayList<PadTextMessage>();
		Hashtable<Long,PadTextMessage> hash = AppParams.hashTextMessagesByRadioID.get(radioID);
		if (hash == null){
			hash = new Hashtable<Long, PadTextMessage>();
			AppParams.hashTextMessagesByRadioID.put(radioID, hash);
		}
		
		// If the map changes during the copy, the loop stops and the messages copied so far are
		// shown.
		try {
			for (Map.Entry<Long, PadTextMessage> entryV: hash.entrySet()){
				list.add(entryV.getValue());
			}
		} catch (ConcurrentModificationException e) {
		}
		
		if (list.size() == 1){
			// get more messages from server
			Toast.makeText(context, getString(R.string.moreTextMessages), Toast.LENGTH_SHORT).show();
			parentTab.executeNetworkStuff(new String[] {"25", radioID +"", "0", AppParams.UPDATE_SIZE+""});
		}
		
		textViewCount.setText("[" + list.size() + "]");
		updateConversationAdapter(radioID,list);
	}
	
	/**
	 * Builds list mode from the shared map by taking, for each radio, the message with the largest
	 * timeGMT; the rows are then sorted newest first. A radio with no messages adds no row, and
	 * with equal times the first message met wins because the test is strictly greater.
	 */
	private void displayLastMessages(ArrayList<PadTextMessage> newTextMessages){
		PadTextMessage lastTextMessage = null;
		Hashtable<Long,PadTextMessage> listConv;
		ArrayList<PadTextMessage> listLast = new ArrayList<PadTextMessage>();
		Entry<Long, PadTextMessage> valEntry;
		PadTextMessage tm;
		long crtMaxTime;
		
		try {
			for (Entry<Long, Hashtable<Long, PadTextMessage>> entry: AppParams.hashTextMessagesByRadioID.entrySet()){
				
				lastTextMessage = null;
				crtMaxTime = 0;
				
				listConv = entry.getValue();					
				for (Map.Entry<Long, PadTextMessage> en: listConv.entrySet()){
					valEntry = en;
					tm = valEntry.getValue();
					if (tm.timeGMT > crtMaxTime){
						crtMaxTime = tm.timeGMT;
						lastTextMessage = tm;
					}
				}
				
				if (lastTextMessage != null)listLast.add(lastTextMessage);
			}
		} catch (ConcurrentModificationException ex) {
			SM.Exception("PadMessageActivity", "[displayLastMessages] " + ex.toString());
		}
		
		updateLastAdapter(listLast);
	}
	
	/**
	 * Replaces the adapter before changeUIState attaches it; radio ID 0 is passed because list
	 * mode does not use it.
	 */
	private void updateLastAdapter(ArrayList<PadTextMessage> messages){
		sortTextMessageListByTime(messages, false);
		lastTextMessagesAdapter = new PadMessagesGridViewAdapter(activity, messages, context);
		changeUIState(true, 0);
	}
	
	private void updateConversationAdapter(long radioID, ArrayList<PadTextMessage> messages){
		// The two flag lists are filled after sorting, so index i of each matches message i, and
		// the adapter reads them by position. A pending scrollToPosition overrides the last-row
		// selection that changeUIState makes.
		ArrayList<Boolean> outgoingPositions = new ArrayList<Boolean>();
		ArrayList<Boolean> ackPositions = new ArrayList<Boolean>();
		
		sortTextMessageListByTime(messages, true);
		
		for (PadTextMessage tm: messages){
			outgoingPositions.add(tm.isOutgoing);
			ackPositions.add(tm.status==2);
		}
		
		conversationAdapter = new PadConversationGridViewAdapter(activity, messages, context, outgoingPositions, ackPositions);
		changeUIState(false,radioID);
		if (scrollToPosition != -1){
			gridView.setSelection(scrollToPosition);
		}
	}
	
	/**
	 * Sorts by timeGMT, newest first by default or oldest first when isAsc is set. Example with
	 * isAsc: times 100 and 50 give diff -50, which is negated to 50, so compare returns 1 and 100
	 * sorts after 50. Lists with fewer than two items are left as they are.
	 */
	private void sortTextMessageListByTime(ArrayList<PadTextMessage> list, final boolean isAsc) {
	    if (list.size() < 2) return;

	    Comparator<PadTextMessage> comparator = new Comparator<PadTextMessage>() {
	        public int compare(PadTextMessage val1, PadTextMessage val2) {
	            if (val1 == null || val2==null) return 1;
	            int diff = (int)(val2.timeGMT - val1.timeGMT);
	            if (isAsc) diff = -1 * diff;
	            return Integer.signum(diff);
	        }
	    };
	    Collections.sort(list, comparator);
	}

}
