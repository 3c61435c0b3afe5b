/*
 * Runs the radio tab screen. It builds the push-to-talk, call-type, zone/channel, emergency and
 * de-key controls, and turns each user action into a string command array passed to the parent
 * tab's executeNetworkStuff. Replies arrive as app broadcasts in mReceiver, which reads the latest
 * data from static AppParams fields and hands it to the Update* methods. Those methods post their
 * widget work to myHandler. Call progress is tracked across pttONoff, AppParams.CallState,
 * AppParams.prevCallState and AppParams.inCall, with java.util.Timer tasks ending calls that run
 * too long. In demo mode the zone, channel, PTT and emergency actions change local state instead
 * of sending commands.
 */
package com.quabevel.radiopad_tetra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.activities.AbstractParentActivity;
import com.quabevel.activities.AbstractRadioActivity;
import com.quabevel.adapters.DialDialog;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.SM;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.Zone_and_channel;
import com.quabevel.lib.sound.AudioHandle;
import com.quabevel.lib.sound.CallStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PadRadioActivity extends AbstractRadioActivity {

	/**
	 * The three layoutSpinner* rows act as clickable pickers that open list dialogs. updateUI
	 * enables and disables them together with the call buttons.
	 */
	private LinearLayout layoutMain, layoutSpinnerChannel, layoutSpinnerZone,
	layoutSpinnerCallType, layoutExtMic, layoutHeader;
	public ImageView imageViewStatus;

	private TextView textViewChannel, textViewZone, textViewCallType;
	private Button buttonPTT, buttonDKey, buttonEmergency;

	private TextView textViewMessageChannel;
	public TextView textViewMessageStatus;

	private Button buttonAllCall, buttonGroupCall, buttonPrivateCall;

	public TextView textViewLoggedIn;
	private TextView textViewIP, textViewID;

	public ImageView imageViewExtMic, imageViewDown;

	/**
	 * Created on a background thread in startAudioHandler and set back to null by
	 * stopAudioHandler. It stays null in demo mode and before startup, so every use checks it for
	 * null first.
	 */
	public AudioHandle audioH;

	private DialDialog manualDialDialog;
	/**
	 * Starts at -1 and changes only when the manual-dial dialog is cancelled while holding a
	 * nonzero number.
	 */
	int manualDialValue = -1;
	
	/**
	 * Holds the most recent picker or exit dialog, so UpdateIncCallUI can close it when call
	 * traffic arrives.
	 */
	private AlertDialog alert;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Every command in this class goes through parentTab, so it is set before any listener or
		// broadcast can run.
		parentTab = (AbstractParentActivity) getParent();

		// The locale is applied to the base context resources before setContentView, so the
		// strings inflated from the layout already use the chosen language.
		if (AppParams.LANGUAGETMP != null) {
			Locale locale = new Locale(AppParams.LANGUAGETMP);

			Locale.setDefault(locale);
			Configuration configuration = new Configuration();
			configuration.locale = locale;

			getBaseContext()
			.getResources()
			.updateConfiguration(
					configuration,
					getBaseContext().getResources()
					.getDisplayMetrics());
		}

		// The display size and density are only logged. Layout decisions below do not use them.
		Display display = getWindowManager().getDefaultDisplay();
		int displayHeight = display.getHeight();
		int displayWidth = display.getWidth();

		SM.Debug("WIDTH", displayHeight + "   ||   " + displayWidth);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		SM.Debug("Metrics",
				metrics.density + "   ||   " + metrics.densityDpi + "    ||    "
						+ metrics.toString());

		// Must come before every findViewById call below, or those lookups find no views.
		setContentView(R.layout.tabradio_pad);

		context = this;
		activity = this;
		
		layoutMain = (LinearLayout) findViewById(R.id.layoutMain);

		// The background depends on both AppParams.TYPE and the package name. A TYPE that matches
		// none of the three branches keeps the layout's own background.
		if (AppParams.TYPE.equals("AIR")) {
			if (getPackageName().contains("radiopad"))
				layoutMain.setBackgroundResource(R.drawable.radiopad_gui_red);
			else
				layoutMain.setBackgroundResource(R.drawable.radiopod_gui_red);
		} else if (AppParams.TYPE.equals("MOTOPAD-TRBO")
				|| AppParams.TYPE.equals("MOTOPAD-TETRA")) {
			if (getPackageName().contains("motopad"))
				layoutMain.setBackgroundResource(R.drawable.motopad_gui);
			else
				layoutMain.setBackgroundResource(R.drawable.motopod_gui);
		}

		else if (AppParams.TYPE.equals("RADIOPAD")) {
			if (getPackageName().contains("radiopad"))
				layoutMain.setBackgroundResource(R.drawable.radiopad_gui);
			else
				layoutMain.setBackgroundResource(R.drawable.radiopod_gui);
		}

		buttonPTT = (Button) findViewById(R.id.buttonPTT);
		buttonDKey = (Button) findViewById(R.id.buttonDKey);
		buttonEmergency = (Button) findViewById(R.id.buttonEmergency);

		imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);

		layoutSpinnerChannel = (LinearLayout) findViewById(R.id.layoutSpinnerChannel);
		layoutSpinnerChannel.setOnClickListener(ChannelChangeListener);

		layoutSpinnerZone = (LinearLayout) findViewById(R.id.layoutSpinnerZone);
		layoutSpinnerZone.setOnClickListener(ZoneChangeListener);

		layoutSpinnerCallType = (LinearLayout) findViewById(R.id.layoutSpinnerCallType);
		layoutSpinnerCallType.setOnClickListener(CallTypeListener);

		textViewChannel = (TextView) findViewById(R.id.textViewChannel);
		textViewZone = (TextView) findViewById(R.id.textViewZone);
		textViewCallType = (TextView) findViewById(R.id.textViewCallType);
		textViewIP = (TextView) findViewById(R.id.textViewIP);
		textViewID = (TextView) findViewById(R.id.textViewID);

		textViewLoggedIn = (TextView) findViewById(R.id.textViewLoggedIn);
		textViewLoggedIn.setText(AppParams.USERNAME);

		textViewLoggedIn.setTypeface(Typeface.createFromAsset(getAssets(),
				"Sketch_Block.ttf"));
		textViewLoggedIn.setTextSize(24);

		// Reads textViewID and textViewIP, so it has to run after both are looked up.
		setRadioIDandIP();

		imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);

		buttonAllCall = (Button) findViewById(R.id.buttonAllCall);
		buttonGroupCall = (Button) findViewById(R.id.buttonGroupCall);
		buttonPrivateCall = (Button) findViewById(R.id.buttonPrivateCall);

		// Each call-type button acts only when its type is not already selected. A repeated tap
		// keeps the contact that is already chosen.
		buttonAllCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppParams.selCallType != AppParams.AllCall) {
					clickAllCall();
					// All calls use contact id -1 with type argument 3, the same number
					// UpdateIncCallUI treats as an incoming all call (1 is private, 2 is group).
					AppParams.crtContact = new Contact(-1, getString(R.string.AllCall), 3, 0, 0);
				}
			}
		});

		buttonPrivateCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppParams.selCallType != AppParams.PrivateCall) {
					clickPrivateCall();
					// The first private contact becomes the target. With an empty list the label
					// shows the undefined text and the id falls back to 0.
					ArrayList<String> names = getAllContactsName("Private Call",
							AppParams.listContacts);
					if (names.size() > 0) {
						textViewCallType.setText(names.get(0));
						AppParams.selCallId = getAllContactsIDs("Private Call",
								AppParams.listContacts).get(0);
						AppParams.crtContact = new Contact(AppParams.selCallId,
								textViewCallType.getText().toString(), 1, 0, 0);

					} else {
						textViewCallType.setText(getString(R.string.undefinedCall));
						AppParams.selCallId = 0;
						AppParams.crtContact = new Contact(AppParams.selCallId, 
								textViewCallType.getText().toString(), 1, 0, 0);
					}

				}
			}
		});

		buttonGroupCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppParams.selCallType != AppParams.GroupCall) {
					clickGroupCall();
					ArrayList<String> names = getAllContactsName("Group Call",
							AppParams.listContacts);
					if (names.size() > 0) {
						textViewCallType.setText(names.get(0));
						AppParams.selCallId = getAllContactsIDs("Group Call",
								AppParams.listContacts).get(0);
						AppParams.crtContact = new Contact(AppParams.selCallId,
								textViewCallType.getText().toString(), 2, 0, 0);
					} else {
						textViewCallType.setText(getString(R.string.undefinedCall));
						AppParams.selCallId = 0;
						AppParams.crtContact = new Contact(AppParams.selCallId,
								textViewCallType.getText().toString(), 2, 0, 0);
					}

				}
			}
		});

		// Starts in group-call mode. This repeats clickGroupCall's styling and then picks the
		// first group contact, or id 0 when there is none.
		AppParams.selCallType = AppParams.GroupCall;
		buttonGroupCall.setBackgroundResource(R.layout.style_greenbutton);
		buttonPrivateCall.setBackgroundResource(R.layout.style_blueradiobutton);
		buttonAllCall.setBackgroundResource(R.layout.style_blueradiobutton);
		layoutSpinnerCallType.setVisibility(View.VISIBLE);
		if (getAllContactsName("Group Call", AppParams.listContacts).size() > 0) {
			textViewCallType.setText(getAllContactsName("Group Call",
					AppParams.listContacts).get(0));
			AppParams.selCallId = getAllContactsIDs("Group Call",
					AppParams.listContacts).get(0);
		} else {
			textViewCallType.setText(getString(R.string.undefinedCall));
			AppParams.selCallId = 0;
		}
		AppParams.crtContact = new Contact(AppParams.selCallId,
				textViewCallType.getText().toString(), 2, 0, 0);
		textViewMessageChannel = (TextView) findViewById(R.id.textViewMessageChannel);
		textViewMessageStatus = (TextView) findViewById(R.id.textViewMessageStatus);

		layoutExtMic = (LinearLayout) findViewById(R.id.layoutExtMic);
		imageViewExtMic = (ImageView) findViewById(R.id.imageViewExtMic);

		buttonPTT.setOnClickListener(PTTClickListener);
		buttonDKey.setOnClickListener(DKeyClickListener);
		buttonEmergency.setOnClickListener(EmergClickListener);

		// De-key stays disabled until updateUI(callReceived) turns it on during a received call.
		buttonDKey.setEnabled(false);

		if (AppParams.DEMO)
			updateUI(AppParams.EnumCallState.online);
		else
			updateUI(AppParams.EnumCallState.online);

		// In tethered-sound mode the external-microphone row is hidden but still takes up its
		// space.
		if (AppParams.TETHERSOUND)
			layoutExtMic.setVisibility(View.INVISIBLE);

		setExternalMic();

		// Hands this activity to the parent tab before the receivers start, so the parent can
		// reach it once broadcasts arrive.
		this.parentTab.setRadioActivity(this);

		// Demo mode has no server reply to set the zone and channel, so the first zone and its
		// first channel become current here.
		if (AppParams.DEMO) {

			if (AppParams.listZones.size() > 0) {
				AppParams.crtZone = AppParams.listZones.get(0);
				AppParams.crtChannel = AppParams.crtZone.channelList.get(0);
			}

			imageViewStatus.setImageResource(R.drawable.status_online);
			textViewZone.setText(AppParams.crtZone.ZoneName);
			textViewChannel.setText(AppParams.crtChannel.chName);
			textViewMessageChannel.setText(AppParams.crtChannel.chName);
		}

		// Registered last because every receiver path touches the views found above. onDestroy
		// unregisters the same receiver.
		registerBroadcastIntents();

	}

	/* Zones and Channels */
	private View.OnClickListener ChannelChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The picker opens only when a radio is selected. With crtRadio null the tap does
			// nothing.
			if (AppParams.crtRadio != null) {
				ArrayList<String> tmp = new ArrayList<String>();
				for (Channel ch : AppParams.crtZone.channelList)
					tmp.add(ch.chName);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
						R.layout.template_simple_list_item, tmp);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.selChannel));
				// In live mode nothing local changes. The request carries the radio id twice, the
				// current zone id and the picked channel's id. Only the demo branch updates
				// crtChannel and both channel labels.
				builder.setAdapter(adapter,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (!AppParams.DEMO)
									parentTab.executeNetworkStuff(new String[] {
											"104",
											AppParams.crtRadio.id + "",
											AppParams.crtRadio.id + "",
											AppParams.crtZone.id + "",
											AppParams.crtZone.channelList
													.get(which).id + "" });
								else {
									AppParams.crtChannel = AppParams.crtZone.channelList
											.get(which);
									textViewMessageChannel
											.setText(AppParams.crtChannel.chName);
									textViewChannel
											.setText(AppParams.crtChannel.chName);
								}
							}
						});

				alert = builder.create();
				alert.show();
			}
		}
	};

	private View.OnClickListener ZoneChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (AppParams.crtRadio != null) {

				// Zones with no channels are dropped and AppParams.listZones is replaced by the
				// filtered list. This means every listed zone has a channel for the get(0) calls
				// below, and which indexes the filtered list. For example, zones A (2 channels), B
				// (0) and C (1) give the rows A and C, and which = 1 selects C.
				ArrayList<Zone> tmpZ = new ArrayList<Zone>();
				for (Zone zon : AppParams.listZones)
					if (zon.channelList.size() != 0)
						tmpZ.add(zon);
				AppParams.listZones = tmpZ;

				ArrayList<String> tmp = new ArrayList<String>();
				for (Zone zone : AppParams.listZones)
					tmp.add(zone.ZoneName);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
						R.layout.template_simple_list_item, tmp);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.selZone));
				builder.setAdapter(adapter,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Changing the zone always asks for that zone's first channel.
								if (!AppParams.DEMO)
									parentTab.executeNetworkStuff(new String[] {
											"104",
											AppParams.crtRadio.id + "",
											AppParams.crtRadio.id + "",
											AppParams.listZones.get(which).id
													+ "",
											AppParams.listZones.get(which).channelList
													.get(0).id + "" });
								else {
									AppParams.crtZone = AppParams.listZones
											.get(which);
									AppParams.crtChannel = AppParams.crtZone.channelList
											.get(0);
									textViewZone
											.setText(AppParams.crtZone.ZoneName);
									textViewChannel
											.setText(AppParams.crtChannel.chName);
									textViewMessageChannel
											.setText(AppParams.crtChannel.chName);
								}
							}
						});

				alert = builder.create();
				alert.show();
			}
		}
	};

	/* View.OnClickListener */

	private View.OnClickListener PTTClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Live mode sends the call through sendPTTwithUIValues. Demo mode only toggles the
			// local PTT state through PTTclick.
			if (!AppParams.DEMO)
				sendPTTwithUIValues();
			else
				PTTclick(AppParams.PTTBUTTON);
		}
	};

	private View.OnClickListener DKeyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Sends "160" and shows the de-key text. No local call state changes here.
			parentTab
					.executeNetworkStuff(new String[] { "160" });
			textViewMessageStatus.setText(getString(R.string.DeKey));
		}
	};

	private View.OnClickListener EmergClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The command flag follows emergencyOn: off sends "true" and on sends "false".
			// emergencyOn itself changes only in updateEmergUI once a result arrives.
			if (!AppParams.DEMO)
				if (!emergencyOn) {
					parentTab
							.executeNetworkStuff(new String[] { "130",	"true" });
				} else {
					parentTab.executeNetworkStuff(new String[] {
							"130", "false" });
				}

			else {
				// Demo mode fakes a successful result: status 0, with function 1 to start or 3 to
				// stop, depending on the current state.
				Emerg emergTmp = new Emerg();
				emergTmp.status = 0;
				if (emergencyOn)
					emergTmp.function = 3;
				else
					emergTmp.function = 1;
				UpdateEmerg(emergTmp);
			}
		}
	};

	private View.OnClickListener CallTypeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AppParams.crtRadio != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				ArrayList<String> names = null;
				ArrayList<Long> ids = null;
				// Group mode lists group contacts. Every other type lists private contacts, but
				// clickAllCall hides this row in all-call mode.
				if (AppParams.selCallType == AppParams.GroupCall) {
					getString(R.string.selectGroup);
					names = getAllContactsName("Group Call",
							AppParams.listContacts);
					ids = getAllContactsIDs("Group Call",
							AppParams.listContacts);
					builder.setTitle(getString(R.string.selectGroup));
				} else {
					names = getAllContactsName("Private Call",
							AppParams.listContacts);
					ids = getAllContactsIDs("Private Call",
							AppParams.listContacts);
					builder.setTitle(getString(R.string.selectContact));
				}

				// The adapter wraps the same names list, so the manual-dial label appended just
				// after it shows as the last row.
				adapter = new ArrayAdapter<String>(activity,
						R.layout.template_simple_list_item, names);

				names.add(getResources().getString(R.string.manualDial));

				final ArrayList<String> list = names;
				final ArrayList<Long> list1 = ids;
				
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int which) 
				    {
				    	// Rows are matched by their text, so the manual-dial row is recognised by
				    	// its label rather than its position. Every other row sets the label,
				    	// selCallId and crtContact as type 2 for group or 1 for private.
				    	if(AppParams.selCallType == AppParams.GroupCall)
						{
				    		if(list.get(which).equalsIgnoreCase(getResources().getString(R.string.manualDial)))
				    		{
				    			showManualDial();
				    		}
				    		else
				    		{
								textViewCallType.setText(list.get(which));
								AppParams.selCallId = list1.get(which);
								AppParams.crtContact = new Contact(AppParams.selCallId, 
										textViewCallType.getText().toString(), 2, 0, 0);
						}
						}
				    	else
				    	{
				    		if(list.get(which).equalsIgnoreCase(getResources().getString(R.string.manualDial)))
				    		{
				    			showManualDial();
				    		}
				    		else
				    		{
								textViewCallType.setText(getAllContactsName("Private Call", AppParams.listContacts).get(which));
								AppParams.selCallId = getAllContactsIDs("Private Call", AppParams.listContacts).get(which);
								AppParams.crtContact = new Contact(AppParams.selCallId, 
										textViewCallType.getText().toString(), 1, 0, 0);
							}
						}
				    }
				});

				alert = builder.create();
				alert.show();
			}
		}
	};

	/**
	 * Used in external-microphone mode to show the "press PTT" prompt with the current call type.
	 * An unmatched type leaves the type part empty, and nothing changes while a call is in
	 * progress.
	 */
	final Runnable UpdateCallTypeChangedRUN = new Runnable() {

		@Override
		public void run() {
			String chMsg = "";
			switch (AppParams.selCallType) {
			case AppParams.AllCall:
				chMsg = getResources().getString(R.string.AllCall);
				break;
			case AppParams.PrivateCall:
				chMsg = getResources().getString(R.string.PrivateCall);
				break;
			case AppParams.GroupCall:
				chMsg = getResources().getString(R.string.GroupCall);
				break;
			}

			if (!AppParams.inCall) {
				textViewMessageChannel.setText(getResources().getString(
						R.string.pressPTT)
						+ " " + chMsg);
				textViewMessageStatus.setText("");
			}
		}
	};

	@Override
	public void startAudioHandler() {
		// Runs at most once while audioH is null, and never in demo mode. The worker waits 300 ms,
		// then creates the AudioHandle for AppParams.IP.
		if (audioH == null && !AppParams.DEMO) {
			try {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(300);
							audioH = new AudioHandle(AppParams.IP, context);
							if (AppParams.TETHERSOUND) {
								// toggle the sound flag to wake up the tethered audio
								Thread.sleep(100);
								audioH.soundNeeded = true;
								Thread.sleep(50);
								audioH.soundNeeded = false;
								Thread.sleep(500);
								audioH.soundNeeded = true;
								Thread.sleep(50);
								audioH.soundNeeded = false;
								// Plays one 1024-byte buffer, which Java fills with zeros.
								audioH.PlaySound(new byte[1024], 1024);
							}
							// The loading overlay is hidden on both success and failure, so a
							// failed audio start does not leave the screen covered.
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									if (parentTab.layoutLoading != null)
										parentTab.layoutLoading.setVisibility(View.GONE);
								}
							});
						} catch (Exception e) {
							SM.Exception("EXCEPTION audioHandler", e.toString());
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									if (parentTab.layoutLoading != null)
										parentTab.layoutLoading.setVisibility(View.GONE);
								}
							});
						}
					}
				}).start();
			} catch (Exception ex) {
				SM.Exception(ex.toString());
			}
		}
	}

	/* SHOW Manual Dial dialog */
	private void showManualDial() {
		// A fresh dialog is built each time. Only cancelling it applies the number: a nonzero
		// value becomes crtContact with the name looked up for the current type, and zero keeps
		// the old selection. selCallId is not set here, but sendPTTwithUIValues copies
		// crtContact.id into it before calling.
		manualDialDialog = new DialDialog(context);
		manualDialDialog.dialog.setTitle(getString(R.string.manualDial));
		manualDialDialog.dialog.setCancelable(true);
		manualDialDialog.dialog.setCanceledOnTouchOutside(false);

		manualDialDialog.dialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (manualDialDialog.getNumber() != 0) {
							manualDialValue = manualDialDialog.getNumber();
							if (AppParams.selCallType == AppParams.GroupCall) {
								textViewCallType.setText(getName4GroupID(manualDialValue));
								AppParams.crtContact = new Contact(manualDialValue, 
										textViewCallType.getText().toString(), 2, 0, 0);
							}
							else {
								textViewCallType.setText(getName4PrivateID(manualDialValue));
								AppParams.crtContact = new Contact(manualDialValue, 
										textViewCallType.getText().toString(), 1, 0, 0);
							}
						}

					}
				});
		manualDialDialog.dialog.show();
	}

	/**
	 * Starts a call when the Bluetooth PTT is pressed, stops it when released
	 **/
	@Override
	public void sendPTTFromBlueTooth(boolean enable) {
		// A Bluetooth press runs the same toggle as the on-screen button. A release schedules the
		// stop 100 ms later on timerInCall and replaces any pending in-call timer.
		if (enable) {
			myHandler.post(new Runnable() {
				public void run() {
					sendPTTwithUIValues();
				}
			});
		} else {
			myHandler.post(new Runnable() {
				public void run() {
					if (timerInCall != null)
						stopTimerInCall();

					timerInCall = new Timer();
					timerInCall.schedule(new TimerTask() {
						@Override
						public void run() {
							// send stop call
							parentTab.executeNetworkStuff(new String[] {
									"1313",
									"" + (AppParams.selCallType + 10),
									AppParams.selCallId + "" });
							stopTimerInCall();
						}
					}, 100);
				}
			});
		}
	}

	private void sendPTTwithUIValues() {

		// Group and private calls target crtContact.id. Any other type sends -1.
		if (AppParams.selCallType == AppParams.GroupCall)
			AppParams.selCallId = AppParams.crtContact.id;
		else if (AppParams.selCallType == AppParams.PrivateCall)
			AppParams.selCallId = AppParams.crtContact.id;
		else
			AppParams.selCallId = -1;

		if (!AppParams.EXTERNALMIC) {

			// Starting a call: CallState and prevCallState become InitHangtime if the last state
			// was Hangtime, otherwise InitEnded. PTT is disabled until the reply arrives through
			// PTTclick.
			if (pttONoff == false) {
				AppParams.BluCommState = 2;
				if (AppParams.prevCallState == AppParams.Hangtime) {
					AppParams.CallState = AppParams.InitHangtime;
					AppParams.prevCallState = AppParams.InitHangtime;
				} else {
					AppParams.CallState = AppParams.InitEnded;
					AppParams.prevCallState = AppParams.InitEnded;
				}
				
				// send call
				parentTab.executeNetworkStuff(new String[] { "1313",
						AppParams.selCallType + "", AppParams.selCallId + "" });
				buttonPTT.setEnabled(false);
				textViewMessageStatus
						.setText(getResources().getString(R.string.initCall));
				// show Status false if server doesn't respond in 5 sec
				timerPTTOn = new Timer();
				timerPTTOn.schedule(new TimerTask() {
					@Override
					public void run() {
						// After 5 s, a PTT that is still off means PTTclick never confirmed the
						// call. The call is then stopped, the failure is shown and the states
						// reset. The timer clears itself whichever way this goes.
						if (pttONoff == false) {
							// send STOP call
							parentTab.executeNetworkStuff(new String[] {
									"1313",
									(AppParams.selCallType + 10) + "",
									AppParams.selCallId + "" });
							myHandler.post(new Runnable() {
								public void run() {
									updateNoPttConfirm();
								}
							});

							AppParams.BluCommState = 1;
							AppParams.CallState = AppParams.Ended;
						}
						timerPTTOn.cancel();
						timerPTTOn = null;
					}
				}, 5 * 1000);

			} else {
				// send STOP call
				parentTab.executeNetworkStuff(new String[] {
						"1313", (AppParams.selCallType + 10) + "",
						AppParams.selCallId + "" });
				if (timerPTTOn != null) {
					timerPTTOn.cancel();
					timerPTTOn = null;
				}
			}
		} else {
			// External-microphone mode sends "161" instead. After 3 s the channel name returns to
			// the status area, unless UpdateIncCallUI or setExternalMic cancels timerCallType
			// first.
			parentTab.executeNetworkStuff(new String[] {
					"161",
					AppParams.selCallType + "", AppParams.selCallId + "" });
			timerCallType = new Timer();
			timerCallType.schedule(new TimerTask() {
				@Override
				public void run() {
					myHandler.post(new Runnable() {

						@Override
						public void run() {
							textViewMessageChannel.setText(textViewChannel
									.getText().toString());

							textViewMessageStatus.setText("");
						}
					});

				}
			}, 3000);

		}
	}

	/* Click */
	@Override
	public void PTTclick(int origin) {
		// PTTBUTTON toggles according to pttONoff, while VOXON and VOXOFF force a direction. VOXON
		// while already on, or VOXOFF while off, changes nothing because of the inner checks.
		if ((origin == AppParams.PTTBUTTON && pttONoff == false) || origin == AppParams.VOXON) {

			SM.Debug("ON: Make call calltype:" + AppParams.selCallType + " id:"
					+ AppParams.selCallId + "  | pttONoff:" + pttONoff);

			if (pttONoff == false) {

				String chMsg = "";
				String emMsg = "";

				// Caps a call at 65 s: the task switches the screen to callEnd and clears itself.
				if (timerInCall != null)
					stopTimerInCall();

				timerInCall = new Timer();
				timerInCall.schedule(new TimerTask() {
					@Override
					public void run() {
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								updateUI(AppParams.EnumCallState.callEnd);
							}
						});
						stopTimerInCall();
					}
				}, 65000);

				pttONoff = true;

				// Sound capture is requested only when the local microphone is the source, meaning
				// no external microphone and no external PTT source.
				if (audioH != null && !AppParams.EXTERNALMIC && AppParams.externalSource == false)
					audioH.soundNeeded = true;
				
				if (!AppParams.EXTERNALMIC && AppParams.externalSource == false) {
					buttonPTT.setEnabled(true);
					buttonPTT.setText(getString(R.string.PTToff));
					buttonPTT.setBackgroundResource(R.layout.style_buttonptt_green);
				} else {
					buttonPTT.setEnabled(false);
				}
				switch (AppParams.selCallType) {
				case AppParams.AllCall:
					chMsg = getString(R.string.AllCall);
					emMsg = "";
					break;
				case AppParams.PrivateCall:
					chMsg = getString(R.string.PrivateCall);
					emMsg = textViewCallType.getText().toString();
					break;
				case AppParams.GroupCall:
					chMsg = getString(R.string.GroupCall);
					emMsg = textViewCallType.getText().toString();
					break;
				}
				imageViewStatus.setImageResource(R.drawable.status_idle);
				updateUI(AppParams.EnumCallState.callMade);

				// Because of the ||, the texts are skipped only when externalSource and
				// EXTERNALMIC are both set. One of them alone still updates them.
				if (AppParams.externalSource == false || !AppParams.EXTERNALMIC){
					textViewMessageChannel.setText(chMsg);
					textViewMessageStatus.setText(emMsg);
				} 
				parentTab.enableMenuButtons(false);
			}
		} else if ((origin == AppParams.PTTBUTTON && pttONoff == true) || origin == AppParams.VOXOFF) {

			SM.Debug("OFF: Make call calltype:" + AppParams.selCallType + " id:"
					+ AppParams.selCallId + "  | pttONoff:" + pttONoff);

			if (pttONoff == true) {

				String emMsg = "";

				pttONoff = false;
				
				if (audioH != null)
					audioH.soundNeeded = false;

				if (AppParams.externalSource == false || !AppParams.EXTERNALMIC) {
					buttonPTT.setText(getString(R.string.PTT));
					buttonPTT
							.setBackgroundResource(R.layout.style_buttonptt_red);
				}
				String chMsg = textViewChannel.getText().toString();
				imageViewStatus.setImageResource(R.drawable.status_online);
				updateUI(AppParams.EnumCallState.online);
				textViewMessageChannel.setText(chMsg);
				textViewMessageStatus.setText(emMsg);

				parentTab.enableMenuButtons(true);
			}
		}
	}

	public void updateRadioTCPdown() {

		// Resets the screen after losing the radio connection: sound stops, the menu comes back,
		// an active PTT is switched off and the offline state is shown.
		chMsg = textViewChannel.getText().toString();
		if (audioH != null) {
			audioH.soundNeeded = false;
			audioH.StopSound();
		}

		parentTab.enableMenuButtons(true);

		if (pttONoff == true) {
			pttONoff = false;
			if (audioH != null)
				audioH.soundNeeded = false;
			buttonPTT.setText(getString(R.string.PTT));
			buttonPTT.setBackgroundResource(R.layout.style_buttonptt_red);
		}
		imageViewStatus.setImageResource(R.drawable.status_offline);
		textViewMessageStatus.setText(getString(R.string.offline));
		updateUI(AppParams.EnumCallState.offline);
	}

	/**
	 * Used when the 5 s PTT watchdog expires. It shows the failure and re-enables PTT for another
	 * try.
	 */
	private void updateNoPttConfirm() {
		textViewMessageChannel.setText(textViewChannel.getText().toString());
		textViewMessageStatus.setText(getString(R.string.callFailed));
		buttonPTT.setEnabled(true);
	}

	/**
	 * The three click* methods only set the type and highlight its button green and the others
	 * blue. All call also hides the contact picker row. None of them pick a contact.
	 */
	private void clickGroupCall() {
		AppParams.selCallType = AppParams.GroupCall;
		buttonGroupCall.setBackgroundResource(R.layout.style_greenbutton);
		buttonPrivateCall
				.setBackgroundResource(R.layout.style_blueradiobutton);
		buttonAllCall.setBackgroundResource(R.layout.style_blueradiobutton);
		layoutSpinnerCallType.setVisibility(View.VISIBLE);
	}

	private void clickPrivateCall() {

		AppParams.selCallType = AppParams.PrivateCall;
		buttonPrivateCall.setBackgroundResource(R.layout.style_greenbutton);
		buttonGroupCall.setBackgroundResource(R.layout.style_blueradiobutton);
		buttonAllCall.setBackgroundResource(R.layout.style_blueradiobutton);
		layoutSpinnerCallType.setVisibility(View.VISIBLE);
	}

	private void clickAllCall() {

		AppParams.selCallType = AppParams.AllCall;
		buttonAllCall.setBackgroundResource(R.layout.style_greenbutton);
		buttonGroupCall.setBackgroundResource(R.layout.style_blueradiobutton);
		buttonPrivateCall
				.setBackgroundResource(R.layout.style_blueradiobutton);
		layoutSpinnerCallType.setVisibility(View.INVISIBLE);
	}

	/* SETTERS */
	public void UpdateRadios(ArrayList<RadioGW> _listRadios) {
		// The radio list is not used. This only requests the current radio again with zone and
		// channel "0".
		parentTab.executeNetworkStuff(new String[] {
				"104", AppParams.crtRadio.id + "",
				AppParams.crtRadio.id + "", "0", "0"});
	}

	public void UpdateCallTypeChanged(IncCall iCall) {
		// Acts only for call status 0 in external-microphone mode.
		if (iCall.callStatus == 0 && AppParams.EXTERNALMIC) {
			myHandler.post(UpdateCallTypeChangedRUN);
		}
	}

	public void UpdateZoneCH(int _radioID, int _GWID, int _zoneNR, int _chNR) {
		// The parameters are only logged. The zone is matched on
		// AppParams.crtZoneAndChannel.zoneNr, and crtZone stays unchanged if no zone matches.
		SM.Exception("UPDATEZONECH", "am setat: " + _radioID + "," + _GWID
				+ "," + _zoneNR + "," + _chNR);
		for (Zone zone : AppParams.listZones)
			if (zone.id == AppParams.crtZoneAndChannel.zoneNr) {
				AppParams.crtZone = zone;		
			}

		myHandler.post(new Runnable() {

			@Override
			public void run() {
				// During a call the labels are left alone.
				if (!AppParams.inCall)
					updateResultsInZoneAndChannel();
			}
		});
	}

	private void updateResultsInZoneAndChannel() {
		// The channel is matched by id inside the current zone. With no match only the zone label
		// is refreshed.
		for (Channel ch : AppParams.crtZone.channelList)
			if (ch.id == AppParams.crtZoneAndChannel.channelNr) {
				AppParams.crtChannel = ch;
				textViewChannel.setText(ch.chName);
				textViewMessageChannel.setText(ch.chName);
				textViewMessageStatus.setText("");
			}
		textViewZone.setText(AppParams.crtZone.ZoneName);
	}

	public void UpdateRadioStatus(final int rStatus) {
		// Status 1 means online and any other value means offline. Going online asks for the
		// radio's zone and channel before the screen is updated.
		AppParams.online = (rStatus == 1);

		if (AppParams.online) {
			parentTab.executeNetworkStuff(new String[] {
					"104", AppParams.crtRadio.id + "",
					AppParams.crtRadio.id + "", "0", "0" });

			SM.Debug("rStatus: " + AppParams.online);
		}
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				updateResultsStatus();
			}
		});
	}

	private void updateResultsStatus() {
		if (AppParams.online) {
			imageViewStatus
					.setImageResource(R.drawable.status_online);
			textViewMessageStatus.setText("");
			updateUI(AppParams.EnumCallState.online);
		} else {
			imageViewStatus
					.setImageResource(R.drawable.status_offline);
			textViewMessageStatus.setText(getString(R.string.offline));
			updateUI(AppParams.EnumCallState.offline);
			// Going offline also ends any call state held in AppParams.
			AppParams.inCall = false;
			AppParams.CallState = AppParams.Ended;
		}
	}

	public void UpdateIncCall(IncCall iCall) {
		// Stored in the shared incCall field. updateUI's hangTime branch later reads
		// incCall.opCode from it.
		incCall = iCall;
		SM.Debug("UserID" + AppParams.USERID, "iCall: " + iCall.toString());
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				UpdateIncCallUI();
			}
		});
	}

	/**
	 * Order matters: first spot a PTT that did not come from this device, then close open dialogs,
	 * adopt a changed radio id, fire in-progress events, handle the call as incoming or own, and
	 * finally handle hangtime and end. It always returns true.
	 */
	public boolean UpdateIncCallUI() {

		SM.Exception("########## UpdateIncCallUI: "
				+ incCall.opCode + " | " + incCall.callType + " status: "
				+ incCall.callStatus + " | userID:" + incCall.userID);

		// A PTT from somewhere else is detected three ways. The first is an Initiated with no
		// pending local request. The second is an Initiated from another user while a request is
		// pending. The third is an InProgress from another user after Hangtime. Each shows the
		// dialog and sets externalSource. Otherwise the external-microphone prompt timer is
		// cancelled.
		if (!AppParams.EXTERNALMIC && incCall.callStatus == AppParams.Initiated && timerPTTOn == null) {
			ShowDialog(getResources().getString(R.string.pttError), getResources()
					.getString(R.string.pttSource));
			AppParams.externalSource = true;
		} else if (!AppParams.EXTERNALMIC && incCall.callStatus == AppParams.Initiated
				&& timerPTTOn != null && incCall.userID != AppParams.USERID) {

			ShowDialog(getResources().getString(R.string.pttError), getResources()
					.getString(R.string.pttSource));
			AppParams.externalSource = true;
		} else if (!AppParams.EXTERNALMIC && incCall.callStatus == AppParams.InProgress
				&& AppParams.prevCallState == AppParams.Hangtime && timerPTTOn != null
				&& incCall.userID != AppParams.USERID) {
			ShowDialog(getResources().getString(R.string.pttError), getResources()
					.getString(R.string.pttSource));
			AppParams.externalSource = true;
		} else if (timerCallType != null) {
			timerCallType.cancel();
			timerCallType.purge();
			timerCallType = null;
		}

		if (alert != null && alert.isShowing())
			alert.cancel();

		if (manualDialDialog != null && manualDialDialog.dialog.isShowing())
			manualDialDialog.dialog.cancel();

		// On the first InProgress after this device's Initiated, except for all calls, a differing
		// Imei replaces the radio id on screen, in crtRadio and in AppParams.RADIOID, and is saved
		// as "radioId".
		if (AppParams.prevCallState == AppParams.Initiated && incCall.callStatus == AppParams.InProgress
				&& incCall.callType != 3) {
			if (incCall.Imei != AppParams.RADIOID) {
				Toast.makeText(context,
						"CALL with different ID : " + incCall.Imei, Toast.LENGTH_SHORT)
						.show();

				AppParams.crtRadio.id = (int) incCall.Imei;
				textViewID.setText(getString(R.string.radioID) + ":"
						+ (int) incCall.Imei);
				
				SharedPreferences.Editor e = AppParams.prefs.edit();
				e.putInt("radioId", AppParams.crtRadio.id);
				
				AppParams.RADIOID = (int) incCall.Imei;
				
				e.commit();
			}
		}

		// Coming from InitHangtime fires the in-progress event. A group call coming from Ended
		// fires it too and moves prevCallState to InitHangtime.
		if (AppParams.prevCallState == AppParams.InitHangtime && incCall.callStatus == AppParams.InProgress) {
			CallStatus._fireInProgressEvent(incCall);
		} else if (AppParams.prevCallState == AppParams.Ended && incCall.callStatus == AppParams.InProgress
				&& incCall.callType == 2) {
			CallStatus._fireInProgressEvent(incCall);
			AppParams.prevCallState = AppParams.InitHangtime;
		}

		// A different Imei with any status other than Initiated is handled as a call from another
		// radio. Everything else is handled as this device's own call.
		if (incCall.Imei != AppParams.crtRadio.id && incCall.callStatus != AppParams.Initiated) {

			String emMsg = "";
			SM.Exception("########## RECEIVED Incomming Call: " + incCall.opCode + "   |   "
					 + incCall.callStatus + " | userID:" + incCall.userID);
			AppParams.CallState = incCall.callStatus;
			switch (incCall.callStatus) {
			case AppParams.Decoded:

				AppParams.inCall = true;
				AppParams.prevCallState = AppParams.Decoded;

				AppParams.CallDestId = 0;
				AppParams.CallSourId = incCall.Imei;
				if (incCall.callType == 2) {
					AppParams.selCallType = AppParams.GroupCall;
					AppParams.CallSourId = incCall.groupId;
				} else if (incCall.callType == 3)
					AppParams.selCallType = AppParams.AllCall;
				else
					AppParams.selCallType = AppParams.PrivateCall;
				AppParams.CallType = AppParams.selCallType;

				// Seconds since the epoch: getTime() gives milliseconds and integer division drops
				// the rest, so 12,345 ms becomes 12.
				AppParams.CallStartTime = Calendar.getInstance().getTime()
						.getTime() / 1000;
				break;

			case AppParams.InProgress:
				AppParams.inCall = true;
				// Source fields recorded at Decoded are kept. Without a Decoded step they are
				// filled here, using groupId for group calls and Imei otherwise.
				if (!(AppParams.prevCallState == AppParams.Decoded)) {

					AppParams.CallDestId = 0;
					if (incCall.callType == 2)
						AppParams.CallSourId = incCall.groupId;
					else {
						AppParams.CallSourId = incCall.Imei;
					}
					AppParams.CallType = AppParams.selCallType;

					AppParams.CallStartTime = Calendar.getInstance().getTime()
							.getTime() / 1000;
				}
				SM.Exception("PARAMETERS inProgress", AppParams.CallDestId
						+ " | " + AppParams.CallSourId + " | "
						+ AppParams.CallType + " | " + AppParams.selCallType);

				CallStatus._fireInProgressEvent(incCall);

				updateUI(AppParams.EnumCallState.callReceived);

				if (timerInCall != null)
					stopTimerInCall();

				timerInCall = new Timer();
				// A received call that sends no further status for 65 s is stopped and the screen
				// returns to callEnd.
				timerInCall.schedule(new TimerTask() {
					@Override
					public void run() {
						// send stop call
						parentTab.executeNetworkStuff(new String[] {
								"1313",
								(AppParams.selCallType + 10) + "",
								AppParams.selCallId + "" });
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								updateUI(AppParams.EnumCallState.callEnd);
							}
						});
						stopTimerInCall();
					}
				}, 1000 * 65);

				// The menu is locked only while the radio tab is the current tab.
				if (AppParams.crtTab == AppParams.Tabs.radio)
					parentTab.enableMenuButtons(false);

				// text View
				switch (incCall.callType) {
				case 1:
					chMsg = getString(R.string.PrivateCall);
					clickPrivateCall();
					textViewCallType.setText(this.parentTab.getVehicleById(
							incCall.Imei).name);
					emMsg = getString(R.string.from) + " "
							+ this.parentTab.getVehicleById(incCall.Imei).name;
					textViewMessageStatus.setText(emMsg);
					textViewMessageChannel.setText(chMsg);
					AppParams.crtContact = new Contact(incCall.Imei, 
							textViewCallType.getText().toString(), 1, 0, 0);
					break;

				case 2:

					// The label starts as the numeric group id and becomes the contact name if the
					// group is listed. Names and ids are walked in parallel by index i. With no
					// match emMsg stays empty and crtContact is left unchanged.
					int i = 0;
					textViewCallType.setText(incCall.groupId + "");
					ArrayList<String> names = getAllContactsName("Group Call",
							AppParams.listContacts);
					for (long grID : getAllContactsIDs("Group Call",
							AppParams.listContacts)) {
						if (grID == incCall.groupId) {
							textViewCallType.setText(names.get(i));
							emMsg = (names.get(i));
							AppParams.crtContact = new Contact(incCall.groupId, 
									textViewCallType.getText().toString(), 2, 0, 0);
						}
						i++;
					}

					chMsg = getString(R.string.GroupCall);
					clickGroupCall();

					textViewMessageChannel.setText(chMsg);
					textViewMessageStatus.setText(emMsg);
					break;

				case 3:

					chMsg = getString(R.string.AllCall);
					emMsg = "";
					clickAllCall();
					textViewMessageChannel.setText(chMsg);
					textViewMessageStatus.setText(emMsg);
					break;
				}

				imageViewStatus
						.setImageResource(R.drawable.status_idle);
				break;
			}

			// The switch reads the previous value, so prevCallState is updated only after it.
			AppParams.prevCallState = incCall.callStatus;
		} else {
			// This device started the call: the call type from the reply selects the matching mode
			// and label, shown as "to" the target.
			if (incCall.callStatus == AppParams.Initiated) {

				if (incCall.callType == 1) {
					chMsg = getString(R.string.PrivateCall);
					clickPrivateCall();
					textViewCallType.setText(this.parentTab.getVehicleById(
							incCall.Imei).name);
					String emMsg = getString(R.string.to) + " "
							+ this.parentTab.getVehicleById(incCall.Imei).name;
					textViewMessageStatus.setText(emMsg);
					AppParams.crtContact = new Contact(incCall.Imei, 
							textViewCallType.getText().toString(), 1, 0, 0);
					
				} else if (incCall.callType == 2) {

					String emMsg = "";
					chMsg = getString(R.string.GroupCall);
					clickGroupCall();
					int i = 0;
					textViewCallType.setText(incCall.groupId + "");
					ArrayList<String> names = getAllContactsName("Group Call",
							AppParams.listContacts);
					for (long grID : getAllContactsIDs("Group Call",
							AppParams.listContacts)) {
						if (grID == incCall.groupId) {
							textViewCallType.setText(names.get(i));
							emMsg = getString(R.string.to) + " " + (names.get(i));
							AppParams.crtContact = new Contact(incCall.groupId, 
									textViewCallType.getText().toString(), 2, 0, 0);
						}
						i++;
					}

					textViewMessageStatus.setText(emMsg);
				} else {
					chMsg = getString(R.string.AllCall);
					clickAllCall();
					textViewMessageStatus.setText("");
				}
				AppParams.CallDestId = incCall.Imei;

				AppParams.CallSourId = 0;
				AppParams.CallStartTime = Calendar.getInstance().getTime()
						.getTime() / 1000;
				AppParams.CallType = AppParams.selCallType;
			}
			AppParams.CallState = incCall.callStatus;

			switch (incCall.callStatus) {
			case AppParams.Initiated:
			case AppParams.InProgress:

				// Initiated sets the destination by type: all call uses the own radio id, group
				// uses groupId, private uses Imei. An InProgress after InitHangtime recomputes it,
				// and private calls keep selCallId.
				if (incCall.callStatus == AppParams.Initiated) {
					if (AppParams.selCallType == AppParams.AllCall)
						AppParams.CallDestId = AppParams.crtRadio.id;
					else if (AppParams.selCallType == AppParams.GroupCall)
						AppParams.CallDestId = incCall.groupId;
					else
						AppParams.CallDestId = incCall.Imei;
					AppParams.CallSourId = 0;
					AppParams.CallStartTime = Calendar.getInstance().getTime()
							.getTime() / 1000;
					AppParams.CallType = AppParams.selCallType;
				} else if (AppParams.prevCallState == AppParams.InitHangtime) {
					AppParams.CallDestId = AppParams.selCallId;
					if (AppParams.selCallType == AppParams.AllCall)
						AppParams.CallDestId = AppParams.crtRadio.id;
					else if (AppParams.selCallType == AppParams.GroupCall)
						AppParams.CallDestId = incCall.groupId;

					AppParams.CallSourId = 0;
					AppParams.CallStartTime = Calendar.getInstance().getTime()
							.getTime() / 1000;
					AppParams.CallType = AppParams.selCallType;
				}

				// The server reply, not the button press, turns PTT on here. The cap is 100 ms
				// when TETHERSOUND is set and BluCommState is 1, otherwise 65 s. A Bluetooth start
				// sets BluCommState to 2 and so gets 65 s.
				if (pttONoff == false) {
					AppParams.inCall = true;
					PTTclick(AppParams.PTTBUTTON);
					CallStatus._fireInProgressEvent(incCall);
					if (timerInCall != null)
						stopTimerInCall();

					timerInCall = new Timer();
					timerInCall.schedule(new TimerTask() {
						@Override
						public void run() {
							// send stop call
							parentTab.executeNetworkStuff(new String[] {
									"1313",
									(AppParams.selCallType + 10) + "",
									AppParams.selCallId + "" });
							myHandler.post(new Runnable() {
								@Override
								public void run() {
									updateUI(AppParams.EnumCallState.callEnd);
								}
							});
							stopTimerInCall();
						}
					}, AppParams.TETHERSOUND && AppParams.BluCommState == 1 ? 100
							: 1000 * 65);
				}
				break;
			}
			AppParams.prevCallState = incCall.callStatus;
		}

		// Applies to both incoming and own calls after the branch above.
		switch (incCall.callStatus) {
		case AppParams.Hangtime:

			CallStatus._fireHangtimeEvent(incCall);

			// Hangtime and Ended both clear externalSource and cancel the in-call timer, so a
			// stale cap cannot end the next call.
			if (AppParams.externalSource == true)
				AppParams.externalSource = false;

			if (timerInCall != null) {
				timerInCall.cancel();
				timerInCall.purge();
				timerInCall = null;
			}

			textViewMessageStatus.setText(updateUI(AppParams.EnumCallState.hangTime));
			AppParams.prevCallState = AppParams.Hangtime;
			break;

		case AppParams.Ended:

			if (dialogExternal != null && dialogExternal.isShowing()) {
				dialogExternal.cancel();
			}

			CallStatus._fireEndedEvent(incCall);

			if (AppParams.externalSource == true)
				AppParams.externalSource = false;

			// While this device still holds PTT, inCall stays true.
			if (pttONoff == false)
				AppParams.inCall = false;
			if (timerInCall != null) {
				timerInCall.cancel();
				timerInCall.purge();
				timerInCall = null;
			}
			// All calls wait 1 s before showing the end state. Other types show it at once.
			if (AppParams.selCallType == AppParams.AllCall) {
				Timer t = new Timer();
				t.schedule(new TimerTask() {

					@Override
					public void run() {
						myHandler.post(new Runnable() {

							@Override
							public void run() {
								textViewMessageStatus
										.setText(updateUI(AppParams.EnumCallState.callEnd));

							}
						});

					}
				}, 1000);
			} else
				textViewMessageStatus
						.setText(updateUI(AppParams.EnumCallState.callEnd));
			textViewMessageChannel.setText(textViewChannel.getText().toString());
			// -1 marks that no call is active.
			AppParams.CallDestId = -1;
			AppParams.CallSourId = -1;
			AppParams.CallStartTime = -1;

			AppParams.prevCallState = AppParams.Ended;

			SM.Exception("PARAMETERS ENDED", AppParams.CallDestId + " | "
					+ AppParams.CallSourId + " | " + AppParams.CallType + " | "
					+ AppParams.selCallType);
			break;
		}

		return true;
	}

	public String updateUI(AppParams.EnumCallState radioCallState) {

		// Returns the status text for the caller to display. Only hangTime gives a non-empty
		// value.
		String msg = "";
		switch (radioCallState) {
		case hangTime:
			// Reuses callReceived to lock the controls before re-enabling PTT. This reads incCall,
			// which UpdateIncCallUI sets before its hangTime call in this file.
			updateUI(AppParams.EnumCallState.callReceived);
			buttonDKey.setEnabled(false);

			if (AppParams.crtTab == AppParams.Tabs.radio)
				parentTab.enableMenuButtons(false);

			msg = "Hangtime";
			imageViewStatus
					.setImageResource(R.drawable.status_idle);

			// PTT comes back for opCode 126, or for 125 when no external microphone is used.
			if (incCall.opCode == 126
					|| (incCall.opCode == 125 && !AppParams.EXTERNALMIC)) {
				buttonPTT.setEnabled(true);
				buttonPTT.setText(getString(R.string.PTT));
				buttonPTT
						.setBackgroundResource(R.layout.style_buttonptt_red);
			}

			pttONoff = false;
			if (audioH != null) {
				audioH.soundNeeded = false;
				audioH.StopSound();
			}
			break;
		case callEnd:
			AppParams.inCall = false;

			chMsg = textViewChannel.getText().toString();
			imageViewStatus
					.setImageResource(R.drawable.status_online);

			if (audioH != null) {
				audioH.soundNeeded = false;
				audioH.StopSound();
			}
			// Ending a call falls through to the online state, which re-enables the controls.
			updateUI(AppParams.EnumCallState.online);
			parentTab.enableMenuButtons(true);

			if (pttONoff == true) {
				pttONoff = false;
				if (audioH != null && !AppParams.EXTERNALMIC)
					audioH.soundNeeded = false;
				if (!AppParams.EXTERNALMIC) {
					buttonPTT.setText(getString(R.string.PTT));
					buttonPTT
							.setBackgroundResource(R.layout.style_buttonptt_red);
				}
			}
			msg = "";

			break;
		// online unlocks everything except de-key. offline also locks PTT and blanks the zone,
		// channel and message texts. callReceived locks all but de-key. callMade leaves PTT as
		// PTTclick set it.
		case online:
			buttonAllCall.setEnabled(true);
			buttonGroupCall.setEnabled(true);
			buttonPrivateCall.setEnabled(true);
			layoutSpinnerZone.setEnabled(true);
			layoutSpinnerChannel.setEnabled(true);
			layoutSpinnerCallType.setEnabled(true);
			layoutExtMic.setEnabled(true);
			buttonEmergency.setEnabled(true);
			buttonDKey.setEnabled(false);
			buttonPTT.setEnabled(true);
			textViewMessageStatus.setText("");
			parentTab.enableMenuButtons(true);

			break;
		case offline:

			buttonAllCall.setEnabled(false);
			buttonGroupCall.setEnabled(false);
			buttonPrivateCall.setEnabled(false);
			layoutSpinnerZone.setEnabled(false);
			layoutSpinnerChannel.setEnabled(false);
			layoutSpinnerCallType.setEnabled(false);
			layoutExtMic.setEnabled(false);
			buttonEmergency.setEnabled(false);
			buttonDKey.setEnabled(false);
			buttonPTT.setEnabled(false);
			textViewZone.setText("");
			textViewChannel.setText("");
			parentTab.enableMenuButtons(true);
			imageViewStatus
					.setImageResource(R.drawable.status_offline);
			textViewMessageChannel.setText("");
			textViewMessageStatus.setText(getString(R.string.offline));
			break;
		case callReceived:
			buttonAllCall.setEnabled(false);
			buttonGroupCall.setEnabled(false);
			buttonPrivateCall.setEnabled(false);
			layoutSpinnerZone.setEnabled(false);
			layoutSpinnerChannel.setEnabled(false);
			layoutSpinnerCallType.setEnabled(false);
			layoutExtMic.setEnabled(false);
			buttonEmergency.setEnabled(false);
			buttonDKey.setEnabled(true);
			buttonPTT.setEnabled(false);
			break;
		case callMade:
			buttonAllCall.setEnabled(false);
			buttonGroupCall.setEnabled(false);
			buttonPrivateCall.setEnabled(false);
			layoutSpinnerZone.setEnabled(false);
			layoutSpinnerChannel.setEnabled(false);
			layoutSpinnerCallType.setEnabled(false);
			layoutExtMic.setEnabled(false);
			buttonEmergency.setEnabled(false);
			buttonDKey.setEnabled(false);
			break;
		}
		return msg;
	}

	public void UpdateEmerg(Emerg _Emerg) {
		// Stores the result for updateEmergUI to read once the posted runnable runs.
		emerg = _Emerg;
		SM.Debug("emerg: " + emerg.toString());
		myHandler.post(new Runnable() {
			@Override
			public void run() {
				updateEmergUI();
			}
		});
	}

	private void updateEmergUI() {
		// The state shown comes from the emerg field set by UpdateEmerg. Function 1 with status 0
		// means emergency on, any other status means it failed, and function 3 means it stopped.
		if (emerg.function == 1) {
			if (emerg.status == 0) {
				textViewMessageStatus.setText(getString(R.string.emergencyMSG));
				emergencyOn = true;
				buttonEmergency
						.setBackgroundResource(R.layout.style_buttonptt_red);
			} else
				textViewMessageStatus
						.setText(getString(R.string.emergencyFailed));
		}
		if (emerg.function == 3) {
			textViewMessageStatus.setText(getString(R.string.emergencyStop));
			emergencyOn = false;
			buttonEmergency
					.setBackgroundResource(R.layout.style_buttonemergency);
		}
	}

	@Override
	public void ShowDialog(String tittle, String msg) {
		// A new dialog replaces any earlier one in dialogExternal. The Ended handling in
		// UpdateIncCallUI closes it if it is still open.
		dialogExternal = new Dialog(context);
		dialogExternal.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogExternal.setContentView(R.layout.dialog);
		TextView textTitle = (TextView) dialogExternal
				.findViewById(R.id.textTitle);
		textTitle.setText(tittle);

		dialogExternal.setCancelable(true);
		dialogExternal.setCanceledOnTouchOutside(true);

		TextView text = (TextView) dialogExternal.findViewById(R.id.text);
		ImageView image = (ImageView) dialogExternal.findViewById(R.id.image);
		TextView text2 = (TextView) dialogExternal.findViewById(R.id.text2);
		text2.setVisibility(View.INVISIBLE);
		image.setImageResource(R.drawable.icon);
		text.setText(msg);
		dialogExternal.show();
	}

	@Override
	public void stopAudioHandler() {
		if (audioH != null) {
			SM.Debug("CLOSE Audio Handler", "Closing AudioHandler");
			// Marks the handler as stopped before closing it. Resetting audioH to null lets
			// startAudioHandler create a new one.
			audioH.isAlive = false;

			audioH.StopSound();
			audioH.CloseAudioHandler();
			audioH = null;
		}
	}

	@Override
	public Object getAudioHandlerState() {
		return audioH;
	}

	@Override
	public void initUDP() {
		// Does nothing until startAudioHandler has created the handler.
		if (audioH != null)
			audioH.InitUDP();
	}
	
	private void setExternalMic() {
		// The PTT label shows which mode is active. Leaving external-microphone mode also cancels
		// its pending prompt timer and restores the channel name.
		if (AppParams.EXTERNALMIC) {
			imageViewExtMic.setImageResource(R.drawable.checked);
			buttonPTT.setText(getResources().getString(R.string.sendCallType));

		} else {
			imageViewExtMic.setImageResource(R.drawable.unchecked);
			buttonPTT.setText(getResources().getString(R.string.PTT));
			if (timerCallType != null) {
				timerCallType.cancel();
				timerCallType.purge();
				timerCallType = null;
			}
			textViewMessageChannel.setText(textViewChannel.getText()
					.toString());
			textViewMessageStatus.setText("");
		}
	}

	@Override
	public void onBackPressed() {
		// An open menu is closed first. Otherwise the exit dialog offers logout, exit or cancel,
		// and both logout and exit send the stop request for a running call before leaving.
		if (parentTab.isMenuVisibile()) {
			parentTab.showMenu(false);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.exit))
					.setCancelable(false)
					.setNeutralButton(getString(R.string.logout),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									// stop the running call before leaving
									if (AppParams.inCall)
										parentTab
												.executeNetworkStuff(new String[] {
														"1313",
														(AppParams.selCallType + 10)
																+ "",
														AppParams.selCallId
																+ "" });

									parentTab.whenBackPressed(AppParams.ActivityResult.logout);

								}
							})
					.setPositiveButton(getString(R.string.ext),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// stop the running call before leaving
									if (AppParams.inCall)
										parentTab
												.executeNetworkStuff(new String[] {
														"1313",
														(AppParams.selCallType + 10)
																+ "",
														AppParams.selCallId
																+ "" });

									parentTab.whenBackPressed(AppParams.ActivityResult.exit);

								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SM.Debug("Radio [onPause]");
	}

	@Override
	public void onDestroy() {
		// Pairs with registerBroadcastIntents in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		SM.Debug("Radio [onResume]");
		// Refreshes the radio with "99" on return, unless a call is running, demo mode is on or no
		// radio is selected.
		if (AppParams.crtRadio != null && !AppParams.inCall && !AppParams.DEMO) {
			myHandler.post(new Runnable() {
				public void run() {
					parentTab.executeNetworkStuff(new String[] {
							"99", AppParams.crtRadio.id + "",
							AppParams.crtRadio.id + "" });
				}
			});
		}
	}

	/* Receivers */

	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The action string picks the handler, and the data comes from AppParams rather than
			// the intent. The one exception is "901", whose "tether" extra defaults to true. "199"
			// and "200" take the same path, "677" is ignored, and "679" calls
			// updateTCPConnection(true), which changes nothing.
			String action = intent.getAction();

			if (action.equals("226")) {
				onContactsUpdate();

			} else if (action.equals("199")) {
				UpdateRadioStatus(AppParams.crtRadioStatus.status);
				
			} else if (action.equals("200")) {
				UpdateRadioStatus(AppParams.crtRadioStatus.status);
				
			} else if (action.equals("204")) {

				Zone_and_channel z = AppParams.crtZoneAndChannel;
				UpdateZoneCH(z.rgwID, z.gwID, z.zoneNr, z.channelNr);
				
			} else if (action.equals("230")) {
				UpdateEmerg(AppParams.crtEmergencyState);
				
			} else if (action.equals("171")) {
				UpdateCallTypeChanged(AppParams.crtIncCall);

			} else if (action.equals("126")) {
				UpdateIncCall(AppParams.crtIncCall);
				
			} else if (action.equals("901")) {
				boolean state = intent.getBooleanExtra("tether", true);

				if (state && audioH != null) {
					SM.Exception("TEHER !!!!", "TERHER was DONE ");
				}
				
			} else if (action.equals("679")) {
				updateTCPConnection(true);
			} else if (action.equals("677")) {
				// nothing to do for this action
				
			} else if (action.equals("888")) {
				myHandler.post(new Runnable() {
					public void run() {
						setRadioIDandIP();
					}
				});
			}

		}
	};

	public void onContactsUpdate() {
		// After a contact refresh the selection resets to the first contact of the current type,
		// or to the undefined label and id 0. In all-call mode only crtContact.id is reset.
		myHandler.post(new Runnable() {
			public void run() {
				
				ArrayList<Contact> listMyContacts = AppParams.listContacts;

				if (AppParams.selCallType == AppParams.PrivateCall) {
					ArrayList<String> names = getAllContactsName("Private Call",
							listMyContacts);
					if (names.size() > 0) {
						textViewCallType.setText(names.get(0));
						AppParams.selCallId = getAllContactsIDs("Private Call",
								listMyContacts).get(0);
					} else {
						textViewCallType.setText(getString(R.string.undefinedCall));
						AppParams.selCallId = 0;
					}
					
				} else if (AppParams.selCallType == AppParams.GroupCall) {
					
					ArrayList<String> names = getAllContactsName("Group Call",
							listMyContacts);
					
					if (names.size() > 0) {
						textViewCallType.setText(names.get(0));
						AppParams.selCallId = getAllContactsIDs("Group Call",
								listMyContacts).get(0);
					} else {
						textViewCallType.setText(getString(R.string.undefinedCall));
						AppParams.selCallId = 0;
					}

				}
				AppParams.crtContact.id = AppParams.selCallId;
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		SM.Debug("KeyPressed", "Key pressed" + keyCode);
		// The menu key is handed to the parent tab, and normal key handling still runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			if (parentTab != null) {
				parentTab.whenMenuPressed();
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	private void updateTCPConnection(boolean newStatus) {
		// Only false switches the screen offline. true is ignored.
		if (!newStatus) {
			updateUI(AppParams.EnumCallState.offline);
		}
	}

	private void setRadioIDandIP() {
		// Copies AppParams.RADIOID into crtRadio.id only when the ID view exists. The IP label is
		// always set and needs crtRadio to be non-null.
		if (textViewID != null) {

			AppParams.crtRadio.id = AppParams.RADIOID;

			textViewID.setText(getString(R.string.radioID) + ":"
					+ AppParams.crtRadio.id);

			textViewID.setTypeface(Typeface.createFromAsset(getAssets(),
					"Sketch_Block.ttf"));
			textViewID.setTextSize(24);

		}
		textViewIP.setText("[" + AppParams.crtRadio.ip + "]");
		textViewIP.setTypeface(Typeface.createFromAsset(getAssets(),
				"Sketch_Block.ttf"));

	}

	private void registerAppReceiver(IntentFilter filter) {
		// From API 33 a receiver registered at runtime must say whether it is exported.
		// RECEIVER_NOT_EXPORTED keeps these actions to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, filter);
	}

	private void registerBroadcastIntents() {

		// One filter per action, all sent to the same mReceiver, which tells them apart by action
		// string.
		IntentFilter filter44 = new IntentFilter("226");
		registerAppReceiver(filter44);

		IntentFilter filter3 = new IntentFilter("199");
		registerAppReceiver(filter3);

		IntentFilter filter2 = new IntentFilter("200");
		registerAppReceiver(filter2);

		IntentFilter filter5 = new IntentFilter("204");
		registerAppReceiver(filter5);

		IntentFilter filter6 = new IntentFilter("230");
		registerAppReceiver(filter6);

		IntentFilter filter7 = new IntentFilter("171");
		registerAppReceiver(filter7);

		IntentFilter filter11 = new IntentFilter("126");
		registerAppReceiver(filter11);

		IntentFilter filter32 = new IntentFilter("901");
		registerAppReceiver(filter32);

		IntentFilter filterTCP = new IntentFilter("679");
		registerAppReceiver(filterTCP);

		IntentFilter filterUDP = new IntentFilter("677");
		registerAppReceiver(filterUDP);

		IntentFilter filterIP = new IntentFilter("888");
		registerAppReceiver(filterIP);
	}
}
