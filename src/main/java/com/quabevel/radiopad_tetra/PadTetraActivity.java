/*
 * Runs the radio tab screen of a push-to-talk radio client. It builds the screen and lets the user
 * pick a private contact or a talk group. It sends PTT and emergency commands as string arrays
 * through parentTab.executeNetworkStuff. It also mirrors radio, zone/channel, incoming-call and
 * connection events that arrive as broadcasts into the views. Shared state lives mostly in static
 * AppParams fields (selCallId, selCallType, CallState, prevCallState, crtTetraGroup,
 * crtTetraContact, inCall) plus the pttONoff flag and the call timers. Update* methods store an
 * event and post UI work through myHandler, and updateUI(EnumCallState) is the single place that
 * enables or disables the controls.
 */
package com.quabevel.radiopad_tetra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quabevel.activities.AbstractParentActivity;
import com.quabevel.activities.AbstractRadioActivity;
import com.quabevel.adapters.DialDialog;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.SM;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.Zone_and_channel;
import com.quabevel.lib.sound.AudioHandle;
import com.quabevel.lib.sound.CallStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen hosted inside an AbstractParentActivity tab. The receiver registered in onCreate must be
 * unregistered in onDestroy, and every handler assumes onCreate has already looked up the views.
 */
public class PadTetraActivity extends AbstractRadioActivity {

	/**
	 * Looked up only when AppParams.SEPURA is off; with it on this stays null, so each use of it
	 * sits behind the same flag.
	 */
	private LinearLayout layoutMain;
	
	private ImageView imageViewStatus;
	private TextView textViewMessageChannel;
	private TextView textViewMessageStatus;
	private TextView textViewISSI;
	private TextView textViewLoggedIn;
	private TextView textViewContacts;
	private TextView textViewGroups;
	private Button buttonPTT;
	private Button buttonEmergency;
	private LinearLayout layoutSpinnerContacts;
	private LinearLayout layoutSpinnerGroups;
	 
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	     
	    // The cast assumes the parent is an AbstractParentActivity, and most methods below
	    // dereference parentTab without a null check.
	    parentTab = (AbstractParentActivity)this.getParent();

		// The locale override runs before setContentView so the inflated layout and the getString
		// calls use the chosen language.
		if (AppParams.LANGUAGETMP != null) {
            Locale locale = new Locale(AppParams.LANGUAGETMP);
            Locale.setDefault(locale);

            Configuration config = new Configuration();
            config.locale = locale;

            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
		}
		
	    // The flag picks one of two layouts, and later view lookups rely on both layouts sharing
	    // the same IDs.
	    if (AppParams.SEPURA) {
	    	setContentView(R.layout.tabradio_sepura);
	    } else {
	    	setContentView(R.layout.tabradio_tetra);
		}

		// Inherited fields that the listeners, adapters and dialogs below use as their Context.
		context = this;
		activity = this;

		if (!AppParams.SEPURA) {
			layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		}
		// Deprecated raw pixel size of the default display; only the height is used, to scale the
		// emergency button text.
		Display display = getWindowManager().getDefaultDisplay();
		int displayHeight = display.getHeight();
		int displayWidth = display.getWidth();
		
		Log.d("WIDTH", displayHeight + "   ||   " + displayWidth);

		// TYPE picks the background family and a substring of the package name picks the variant
		// inside it; an unmatched TYPE keeps the layout's own background.
		if (!AppParams.SEPURA) {
			if (AppParams.TYPE.equals("AIR")) {
				if (getPackageName().contains("radiopad")) {
					layoutMain.setBackgroundResource(R.drawable.radiopad_gui_red);
				} else {
					layoutMain.setBackgroundResource(R.drawable.radiopod_gui_red);
				}
			} else if (AppParams.TYPE.equals("MOTOPAD-TRBO") || AppParams.TYPE.equals("MOTOPAD-TETRA")) {
				if (getPackageName().contains("motopad")) {
					layoutMain.setBackgroundResource(R.drawable.motopad_gui);
				} else {
					layoutMain.setBackgroundResource(R.drawable.motopod_gui);
				}
			} else if (AppParams.TYPE.equals("RADIOPAD")) {
				if (getPackageName().contains("radiopad")) {
					layoutMain.setBackgroundResource(R.drawable.radiopad_gui);
				} else {
					layoutMain.setBackgroundResource(R.drawable.radiopod_gui);
				}
			}
		}
		

		buttonPTT = (Button) findViewById(R.id.buttonPTT);
		buttonEmergency = (Button) findViewById(R.id.buttonEmergency);
		buttonPTT.setOnClickListener(PTTClickListener);
		buttonEmergency.setOnClickListener(EmergClickListener);

		buttonPTT.setTextSize(28);
		
		// Strict comparisons: a height of 720 gives 18, 600 gives 15 (not above 600), 540 gives 15
		// and 480 gives 13.
		if (displayHeight > 600) {
			buttonEmergency.setTextSize(18);
		} else if (displayHeight > 500) {
			buttonEmergency.setTextSize(15);
		} else {
			buttonEmergency.setTextSize(13);
		}

		textViewISSI = (TextView) findViewById(R.id.textViewISSI);
		imageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);
		textViewMessageChannel = (TextView) findViewById(R.id.textViewMessageChannel);
		textViewMessageStatus = (TextView) findViewById(R.id.textViewMessageStatus);



		// setRadioIDandIP below rewrites crtRadio.id from AppParams.RADIOID and sets this label
		// again, so the label finally shows RADIOID.
		textViewISSI.setText("ISSI:" + AppParams.crtRadio.id);
		textViewISSI.setTypeface(Typeface.createFromAsset(getAssets(), "Sketch_Block.ttf"));
		textViewISSI.setTextSize(24);

		textViewLoggedIn = (TextView) findViewById(R.id.textViewLoggedIn);
		textViewLoggedIn.setText(AppParams.USERNAME);
		textViewLoggedIn.setTypeface(Typeface.createFromAsset(getAssets(), "Sketch_Block.ttf"));
		textViewLoggedIn.setTextSize(24);

		setRadioIDandIP();

		layoutSpinnerContacts = (LinearLayout) findViewById(R.id.layoutSpinnerContacts);
		layoutSpinnerGroups = (LinearLayout) findViewById(R.id.layoutSpinnerGroups);

		textViewContacts = (TextView) findViewById(R.id.textViewContacts);
		textViewGroups = (TextView) findViewById(R.id.textViewGroups);

		layoutSpinnerContacts.setOnClickListener(ContactsClickListener);
		layoutSpinnerGroups.setOnClickListener(GroupsClickListener);

		// Preselects the first private contact. The name and ID lists are read by the same index,
		// so they must stay aligned. With no private contacts, the label keeps its layout text and
		// selCallId is left unchanged.
		if (getAllContactsName("Private Call", AppParams.listContacts).size() > 0) {
			textViewContacts.setText(getAllContactsName("Private Call", AppParams.listContacts).get(0));
			AppParams.selCallId = getAllContactsIDs("Private Call", AppParams.listContacts).get(0);
		}
		
		// Starts in the online state, which enables both pickers, PTT, emergency and the parent's
		// menu buttons.
		if(AppParams.DEMO) {
			updateUI(AppParams.EnumCallState.online);
		} else {
			updateUI(AppParams.EnumCallState.online);
		}

		parentTab.setRadioActivity(this);

		// Demo mode has no radio to report a zone/channel, so it shows the first group at once.
		if (AppParams.DEMO) {
			if (getAllContactsName("Group Call", AppParams.listContacts).size() > 0) {
				textViewGroups.setText(getAllContactsName("Group Call", AppParams.listContacts).get(0));
				textViewMessageChannel.setText(textViewGroups.getText().toString());
			}
			imageViewStatus.setImageResource(R.drawable.status_online);
		}

		// Must be balanced by the unregisterReceiver in onDestroy; unregistering a receiver that
		// was never registered throws IllegalArgumentException.
		registerBroadcastIntents();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		SM.Debug("KeyPressed", "Key pressed" + keyCode);
		// The menu key is forwarded to the parent, which owns the menu; this is the only parentTab
		// use guarded against null.
		if (keyCode == KeyEvent.KEYCODE_MENU && parentTab != null) {
			parentTab.whenMenuPressed();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		
		// Back first closes the parent's menu if it is open. Otherwise it asks whether to log out,
		// exit or stay; the dialog is not cancelable, so only its three buttons close it.
		if (parentTab.isMenuVisibile()) {
			parentTab.showMenu(false);
		} else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.exit)).setCancelable(false)
                    .setNeutralButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            parentTab.whenBackPressed(AppParams.ActivityResult.logout);
                        }
                    })
                    .setPositiveButton(getString(R.string.ext), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            parentTab.whenBackPressed(AppParams.ActivityResult.exit);
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		SM.Debug("onPause");
	}

	@Override
	public void onDestroy() {
		// Unregisters before super.onDestroy so the receiver can't fire into a destroyed activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		SM.Debug("onResume");
	}

	@Override
	public void startAudioHandler() {

		SM.Debug("## AudioHandler ##", "startAudioHandler");

		// The handler is created at most once until stopAudioHandler clears it. Demo mode never
		// creates one, so every audioH use below is null-checked.
		if (audioH == null) {


			if (!AppParams.DEMO) {
				try {
					// Built on a background thread after a 300 ms pause. The loading overlay is
					// hidden through myHandler on both success and failure, so it doesn't stay up
					// when the audio handler can't be created.
					new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(300);

								audioH = new AudioHandle(AppParams.IP, context);

								myHandler.post(new Runnable() {
									@Override
									public void run() {
                                        if (parentTab.layoutLoading != null) {
                                            parentTab.layoutLoading.setVisibility(View.GONE);
                                        }
                                    }
								});
							} catch (Exception e) {
								SM.Exception("EXCEPTION audioHandler", e.toString());
								myHandler.post(new Runnable() {
									@Override
									public void run() {
                                        if (parentTab.layoutLoading != null) {
                                            parentTab.layoutLoading.setVisibility(View.GONE);
                                        }
                                    }
								});
							}
						}
					}).start();
				} catch (Exception e) {

					// Catches only a failure to start the thread; failures inside the thread are
					// caught in run().
					SM.Exception(e.toString());
				}
			}
		}
	}

	/**
	 * Holds the latest contact or group picker so UpdateIncCallUI can close it when a call
	 * arrives, which stops a late pick from changing the call target.
	 */
	private android.app.AlertDialog alert;
	/**
	 * Kept for the same reason as alert: an incoming call cancels an open manual-dial dialog.
	 */
	private DialDialog manualDialDialog;

	/**
	 * Builds a list with "N/A" first and the manual-dial entry last, both with ID -1, keeping
	 * names and IDs aligned. Example: contacts with IDs 101 and 102 give IDs [-1, 101, 102, -1].
	 */
	private View.OnClickListener ContactsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			final ArrayList<String> allNames = getAllContactsName("Private Call", AppParams.listContacts);
			final ArrayList<Long> allIds = getAllContactsIDs("Private Call", AppParams.listContacts);

			allNames.add(0, "N/A");
			allIds.add(0, -1L);
			
			allNames.add(getResources().getString(R.string.manualDial));
			allIds.add(-1L);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, allNames);
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
			builder.setTitle(getString(R.string.selectContact));

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Manual dial is recognised by its text, because its ID of -1 is the same as
					// the ID of "N/A".
					if (allNames.get(which).equalsIgnoreCase(getResources().getString(R.string.manualDial))) {
						showManualDial();

					} else {

						textViewContacts.setText(allNames.get(which));
						AppParams.selCallId = allIds.get(which);
						AppParams.selCallType = AppParams.PrivateCall;

						// A Contact is built even for "N/A", with ID -1; sendPTTwithUIValues later
						// decides group versus private from the label text, not from this contact.
						AppParams.crtTetraContact = new Contact(AppParams.selCallId, textViewContacts.getText().toString(), 1, 0, 0);

						// Choosing "N/A" turns the selection back into a group call on the current
						// talk group.
						if (allIds.get(which).longValue() == -1) {
							AppParams.selCallType = AppParams.GroupCall;
						}
					}
				}
			});
			alert = builder.create();
			alert.show();
		}
	};

	/**
	 * Opens the dial pad. The number is applied in the cancel listener. A number of 0 counts as
	 * nothing entered and keeps the old selection. selCallType is left as it is, because
	 * sendPTTwithUIValues recomputes it from the label before each call.
	 */
	private void showManualDial() {

		manualDialDialog = new DialDialog(context);
		manualDialDialog.dialog.setTitle(getString(R.string.manualDial));
		manualDialDialog.dialog.setCancelable(true);
		// With outside touches disabled, a stray tap can't trigger the cancel listener that
		// applies the number.
		manualDialDialog.dialog.setCanceledOnTouchOutside(false);
		manualDialDialog.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (manualDialDialog.getNumber() != 0) {
					// The label shows the resolved name, but the stored contact's name is the bare
					// number string.
					textViewContacts.setText(getName4PrivateID(manualDialDialog.getNumber()));
					AppParams.selCallId = manualDialDialog.getNumber();
					AppParams.crtTetraContact = new Contact(AppParams.selCallId, String.valueOf(AppParams.selCallId), 1, 0, 0);
				}
			}
		});
		manualDialDialog.dialog.show();
	}

	/**
	 * Needs crtRadio, whose ID goes into the command. In live mode, picking a group only sends the
	 * "104" request. The group label changes later, when the "204" broadcast runs UpdateZoneCH.
	 * Demo mode sets the labels directly.
	 */
	private View.OnClickListener GroupsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (AppParams.crtRadio != null) {

				final ArrayList<String> allNames = getAllContactsName("Group Call", AppParams.listContacts);
				final ArrayList<Long> allIds = getAllContactsIDs("Group Call", AppParams.listContacts);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.template_simple_list_item, allNames);
	
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
				builder.setTitle(getString(R.string.selectGroup));
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						parentTab.executeNetworkStuff(new String[] { "104", AppParams.crtRadio.id + "",
								AppParams.crtRadio.id + "", "1",
								allIds.get(which) + "" });

						if (AppParams.DEMO) {
							textViewMessageChannel.setText(allNames.get(which));
							textViewGroups.setText(allNames.get(which));
						}
					}
				});
				alert = builder.create();
		
				alert.show();
			}
		}
	};

	/**
	 * Live mode toggles through sendPTTwithUIValues, which decides press or release from pttONoff.
	 * Demo mode changes only the local UI.
	 */
	private Button.OnClickListener PTTClickListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (!AppParams.DEMO) {
				sendPTTwithUIValues();
			} else {
				PTTclick(AppParams.PTTBUTTON);
			}
		}
	};
	
	/**
	 * A Bluetooth press behaves like the on-screen button, so if pttONoff is already true it sends
	 * a release. A Bluetooth release sends the release command 100 ms later from a Timer thread.
	 */
	@Override
	public void sendPTTFromBlueTooth(final boolean on) {

		if (on) {
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					sendPTTwithUIValues();
				}
			});
		} else {
			myHandler.post(new Runnable() {

				@Override
				public void run() {

					// Replaces any running in-call timer so only one timer owns timerInCall.
					if (timerInCall != null) {
						stopTimerInCall();
					}

					timerInCall = new Timer();
					timerInCall.schedule(new TimerTask() {
						@Override
						public void run() {

							// Every release or timeout path sends the call type plus 10. When
							// selCallId is -1, as it is after a group call ends, the current
							// group's ID is sent instead.
							parentTab.executeNetworkStuff(new String[] { "1313", "" + (AppParams.selCallType + 10),
									"" + (AppParams.selCallId == -1 ? AppParams.crtTetraGroup.id : AppParams.selCallId) });
                            stopTimerInCall();
                        }
					}, 100);

				}
			});
		}
	}

	/**
	 * Recomputes the target from the contacts label before each send: "N/A" means a group call,
	 * any other text means a private call to crtTetraContact.
	 */
	public void sendPTTwithUIValues() {

		if (textViewContacts.getText().equals("N/A")) {
			AppParams.selCallType = AppParams.GroupCall;
			AppParams.selCallId = AppParams.crtTetraGroup.id;
			// A group ID of 0 means no group is set yet, so the channel number from the last
			// zone/channel update is used and stored back into crtTetraGroup.
			if (AppParams.selCallId == 0) {
				AppParams.selCallId = crtGroupID;
				AppParams.crtTetraGroup.id = crtGroupID;
			}

		} else {
			AppParams.selCallType = AppParams.PrivateCall;
			AppParams.selCallId = AppParams.crtTetraContact.id;
		}
		// Without an external mic this toggles. A press sends the request and arms the 5 s check;
		// a second press sends the release. pttONoff becomes true only in PTTclick, after
		// UpdateIncCallUI sees InProgress follow Initiated.
		if (!AppParams.EXTERNALMIC) {

			if (!pttONoff) {

				AppParams.BluCommState = 2;
				// Setting prevCallState to Initiated is how UpdateIncCallUI later recognises an
				// InProgress status as the answer to this request.
				AppParams.CallState = AppParams.Initiated;
				AppParams.prevCallState = AppParams.CallState;

                parentTab.executeNetworkStuff(new String[] { "1313", AppParams.selCallType + "", AppParams.selCallId + "" });

				// Stays disabled until the call is confirmed (PTTclick re-enables it) or the 5 s
				// check fails (updateNoPttConfirm re-enables it).
				buttonPTT.setEnabled(false);

				textViewMessageChannel.setText(textViewGroups.getText().toString());
				textViewMessageStatus.setText(getResources().getString(R.string.initCall));

				// no confirmation of the call within 5 seconds: release PTT and report failure
				timerPTTOn = new Timer();
				timerPTTOn.schedule(new TimerTask() {

					@Override
					public void run() {
						// If pttONoff turned true in the meantime, the call was confirmed and the
						// task only disposes of its timer. Otherwise it sends the release from the
						// Timer thread and posts the failure UI through myHandler.
						if (pttONoff) {
						} else {
							parentTab.executeNetworkStuff(new String[] { "1313", (AppParams.selCallType + 10) + "",
									(AppParams.selCallId == -1 ? AppParams.crtTetraGroup.id : AppParams.selCallId) + "" });

							myHandler.post(new Runnable() {
								@Override
								public void run() {
									updateNoPttConfirm();
								}
							});
							AppParams.BluCommState = 1;
							AppParams.CallState = AppParams.Ended;
						}
						// Cancelling inside its own task lets the Timer thread end after this
						// single run.
						timerPTTOn.cancel();
						timerPTTOn = null;
					}

				}, 5000);
			} else {

				// Release path: the call type plus 10, with the same group fallback as above, and
				// the pending 5 s check is dropped.
				parentTab.executeNetworkStuff(new String[] { "1313", (AppParams.selCallType + 10) + "",
						(AppParams.selCallId == -1 ? AppParams.crtTetraGroup.id : AppParams.selCallId) + "" });

				if (timerPTTOn != null) {
					timerPTTOn.cancel();
					timerPTTOn = null;
				}
			}
		} else {

			// With an external mic a single "161" command is sent, with no toggle and no change to
			// pttONoff; after 3 s the status line is cleared and the channel line shows the group
			// again.
			parentTab.executeNetworkStuff(new String[] { "161", AppParams.selCallType + "", AppParams.selCallId + "" });

			timerCallType = new Timer();
			timerCallType.schedule(new TimerTask() {
				@Override
				public void run() {
					myHandler.post(new Runnable() {
						@Override
						public void run() {
							textViewMessageChannel.setText(textViewGroups.getText().toString());
							textViewMessageStatus.setText("");
						}
					});
				}
			}, 3000);
		}
	}

	/**
	 * PTTBUTTON toggles according to pttONoff, while VOXON and VOXOFF force on or off. The inner
	 * pttONoff checks make a repeated VOXON or VOXOFF do nothing.
	 */
	@Override
	public void PTTclick(int i) {

		if ((i == AppParams.PTTBUTTON && !pttONoff) || i == AppParams.VOXON) {

			SM.Debug("ON: Make call calltype:" + AppParams.selCallType + " id:" + AppParams.selCallId + "  | pttONoff:" + pttONoff);

			if (!pttONoff) {

				String chanMsg = "";
				String statMsg = "";

				// The 65 s cap: if no end status arrives, the UI is reset through
				// updateUI(callEnd) on the handler.
				if (timerInCall != null) {
					stopTimerInCall();
				}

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

				// Set before the UI changes so UpdateIncCallUI and updateUI(callEnd) see the call
				// as active.
				pttONoff = true;

				if (audioH != null) {
					if (!AppParams.EXTERNALMIC)
						audioH.soundNeeded = true;
				}

				if (!AppParams.EXTERNALMIC) {
					// During an incoming call (prevCallState Decoded) PTT stays disabled;
					// otherwise it turns into the green release button. With an external mic it is
					// always disabled, because the mic drives the call.
					if (AppParams.prevCallState == AppParams.Decoded) {
						buttonPTT.setEnabled(false);
					} else {
						buttonPTT.setEnabled(true);
						buttonPTT.setText(getString(R.string.PTToff));

						buttonPTT.setBackgroundResource(R.layout.style_buttonptt_green);
					}

				} else {
					buttonPTT.setEnabled(false);
				}

				// A call type outside these three cases leaves both messages empty.
				switch (AppParams.selCallType) {
					case AppParams.AllCall:
						chanMsg = getString(R.string.AllCall);
						statMsg = "";
						break;

					case AppParams.PrivateCall:
						chanMsg = getString(R.string.PrivateCall);
						statMsg = getString(R.string.to) + " " + textViewContacts.getText().toString();
						break;

					case AppParams.GroupCall:
						chanMsg = getString(R.string.GroupCall);
						statMsg = getString(R.string.to) + " " + textViewGroups.getText().toString();
						break;
				}

				imageViewStatus.setImageResource(R.drawable.status_idle);
				updateUI(AppParams.EnumCallState.callMade);

				// Equal to !(externalSource && EXTERNALMIC): the labels are skipped only when both
				// flags are set.
				if (!AppParams.externalSource || !AppParams.EXTERNALMIC) {
					textViewMessageChannel.setText(chanMsg);
					textViewMessageStatus.setText(statMsg);
				}

				// The menu stays locked during a call; the off branch, updateUI(online) and
				// updateUI(callEnd) unlock it again.
				parentTab.enableMenuButtons(false);
			}

		} else {
			if ((i == AppParams.PTTBUTTON && pttONoff) || i == AppParams.VOXOFF) {

				SM.Debug("OFF: Make call calltype:" + AppParams.selCallType + " id:" + AppParams.selCallId + "  | pttONoff:" + pttONoff);

				if (pttONoff) {
					String statMsg = "";

					pttONoff = false;

					if (audioH != null) {
						audioH.soundNeeded = false;
					}

					if (!AppParams.externalSource || !AppParams.EXTERNALMIC) {
						buttonPTT.setText(getString(R.string.PTT));
						buttonPTT.setBackgroundResource(R.layout.style_buttonptt_red);
					}

					// statMsg is still empty here, so the status line is cleared and the channel
					// line shows the current group.
					String chanMsg = textViewGroups.getText().toString();
					imageViewStatus.setImageResource(R.drawable.status_online);
					updateUI(AppParams.EnumCallState.online);
					textViewMessageChannel.setText(chanMsg);
					textViewMessageStatus.setText(statMsg);

					parentTab.enableMenuButtons(true);
				}
			}
		}
	}

	/**
	 * Runs on a "677" broadcast. It stops audio, unlocks the menu and resets a held PTT, then
	 * updateUI(offline) disables the pickers, PTT and emergency.
	 */
	public void updateRadioTCPdown() {

		if (audioH != null) {
			audioH.soundNeeded = false;
			audioH.StopSound();
		}
		parentTab.enableMenuButtons(true);

		if (pttONoff) {

			pttONoff = false;

			if (audioH != null) {
				audioH.soundNeeded = false;
			}

			buttonPTT.setText(getString(R.string.PTT));
			buttonPTT.setBackgroundResource(R.layout.style_buttonptt_red);
		}

		imageViewStatus.setImageResource(R.drawable.status_offline);
		textViewMessageStatus.setText(getString(R.string.offline));
		updateUI(AppParams.EnumCallState.offline);
	}

	/**
	 * Posted from the 5 s check when no confirmation arrived; it re-enables PTT so the user can
	 * try again.
	 */
	public void updateNoPttConfirm() {

		textViewMessageChannel.setText(textViewGroups.getText().toString());
		textViewMessageStatus.setText(getString(R.string.callFailed));

		buttonPTT.setEnabled(true);
	}

	/**
	 * Set by UpdateZoneCH. The channel number doubles as the group ID, and sendPTTwithUIValues
	 * falls back to it. crtGroupName changes only when a matching group is found, so it stays null
	 * until the first match.
	 */
	private int crtGroupID;
	private String crtGroupName;

	public void UpdateZoneCH(Zone_and_channel zac) {
		// Same as the four-argument form; only channelNr affects the result.
		UpdateZoneCH(zac.rgwID, zac.gwID, zac.zoneNr, zac.channelNr);
	}

	/**
	 * Only the channel number is used; the radio, gateway and zone numbers are just logged. The
	 * scan over all groups keeps the last match. With no match, crtTetraGroup is rebuilt with the
	 * previous name.
	 */
	public void UpdateZoneCH(int _radioID, int _GWID, int _zoneNR, final int _chNR) {
		try {

			crtGroupID = _chNR;
			SM.Debug("am setat: " + _radioID + "," + _GWID + "," + _zoneNR + "," + crtGroupID);

			ArrayList<String> allNames = getAllContactsName("Group Call", AppParams.listContacts);
			ArrayList<Long> allIds = getAllContactsIDs("Group Call", AppParams.listContacts);

			for (int i = 0; i < allIds.size(); i++) {
				if (allIds.get(i).longValue() == crtGroupID) {
					crtGroupName = allNames.get(i);
				}
			}

			AppParams.crtTetraGroup = new Contact(crtGroupID, crtGroupName, 2, 0, 0);

			// The labels are not refreshed during a call so the call's own labels stay on screen;
			// the next update after the call shows the new group.
			myHandler.post(new Runnable() {
				@Override
				public void run() {
				
					if (!AppParams.inCall) {
						updateResultsInZoneAndChannel();			
					}
				}
			});
		} catch (IndexOutOfBoundsException e) {
			SM.Exception("UpdateZoneCH", e.toString());
		}
	}

	/**
	 * A zone/channel report implies the radio is reachable, so it also marks it online and
	 * refreshes the status views.
	 */
	public void updateResultsInZoneAndChannel() {

		textViewGroups.setText(crtGroupName);
		textViewMessageChannel.setText(crtGroupName);
		textViewMessageStatus.setText("");

		AppParams.online = true;
		updateResultsStatus();
	}

	/**
	 * Marks the radio online, sends "104" with "0" and "0", and sends "26" only while no contacts
	 * are loaded. The view refresh is posted through myHandler.
	 */
	public void UpdateRadioStatus(int status) {

		AppParams.online = true;

		parentTab.executeNetworkStuff(new String[] { "104", AppParams.crtRadio.id + "", AppParams.crtRadio.id + "",
				"0", "0" });

		if (AppParams.listContacts.size() == 0) {
			parentTab.executeNetworkStuff(new String[] { "26" });
		}
		SM.Debug("rStatus: " + AppParams.online);

		myHandler.post(new Runnable() {
			@Override
			public void run() {
				updateResultsStatus();
			}
		});
	}

	/**
	 * The offline branch also clears inCall and sets CallState to Ended, so a call that was
	 * running is treated as over.
	 */
	public void updateResultsStatus() {
		if (AppParams.online) {

			imageViewStatus.setImageResource(R.drawable.status_online);
			textViewMessageStatus.setText("");
			updateUI(AppParams.EnumCallState.online);

		} else {
			imageViewStatus.setImageResource(R.drawable.status_offline);
			textViewMessageStatus.setText(getString(R.string.offline));
			updateUI(AppParams.EnumCallState.offline);

			AppParams.inCall = false;
			AppParams.CallState = AppParams.Ended;
		}
	}

	/**
	 * The call is kept in the incCall field, because updateUI(hangTime) reads incCall.opCode
	 * later.
	 */
	public void UpdateIncCall(IncCall iCall) {

		incCall = iCall;

		SM.Debug("iCall: " + iCall.toString());

		myHandler.post(new Runnable() {

			@Override
			public void run() {
				UpdateIncCallUI();
			}
		});
	}

	/**
	 * Call-state machine. It closes the pickers first so the call target can't change mid-call.
	 * Decoded marks an incoming call, and InProgress is handled according to prevCallState. The
	 * switch at the end then handles Ended and Hangtime for every status.
	 */
	public void UpdateIncCallUI() {

		SM.Exception("########## RECEIVED PTTOn: " + incCall.opCode + " | " + incCall.callType + " status: " + incCall.callStatus);

		if (alert != null && alert.isShowing()) {
			alert.cancel();
		}
		if (manualDialDialog != null && manualDialDialog.dialog.isShowing()) {
			manualDialDialog.dialog.cancel();
		}

		// Incoming call
		if (incCall.callStatus == AppParams.Decoded) {

			// prevCallState Decoded keeps PTT disabled in PTTclick while the other radio is
			// talking.
			AppParams.prevCallState = AppParams.Decoded;

			String msg = "";
			updateUI(AppParams.EnumCallState.callReceived);

			if (timerInCall != null) {
				stopTimerInCall();
			}

			// The 65 s cap on an incoming call sends a release and resets the UI if no end status
			// arrives.
			timerInCall = new Timer();
			timerInCall.schedule(new TimerTask() {
				@Override
				public void run() {

					parentTab.executeNetworkStuff(new String[] { "1313", "" + (AppParams.selCallType + 10),
							"" + (AppParams.selCallId == -1 ? AppParams.crtTetraGroup.id : AppParams.selCallId) });

					myHandler.post(new Runnable() {
						@Override
						public void run() {
							updateUI(AppParams.EnumCallState.callEnd);
						}
					});
                    stopTimerInCall();
                }
			}, 65000);

			// An Imei of 0 keeps the previous selCallId as the target.
			if (incCall.Imei != 0) {
				AppParams.selCallId = incCall.Imei;
			}

			AppParams.selCallType = AppParams.PrivateCall;

			// Call types 3, 1 and 2 set AllCall, PrivateCall and GroupCall. Any other value stays
			// PrivateCall, with chMsg unchanged and an empty msg.
			switch (incCall.callType) {
				case 3:
					chMsg = getString(R.string.AllCall);
					AppParams.selCallType = AppParams.AllCall;
					msg = "";
					break;
				case 1:

					chMsg = getString(R.string.PrivateCall);

					AppParams.selCallType = AppParams.PrivateCall;
					textViewContacts.setText(getName4PrivateID(AppParams.selCallId));
					AppParams.crtTetraContact = new Contact(AppParams.selCallId, textViewContacts.getText().toString(),
							1, 0, 0);
					msg = getString(R.string.from) + " " + getName4PrivateID(AppParams.selCallId);
					break;
				case 2:

					// i tracks the index because the for-each gives no position; if the group is
					// not listed, the group label and crtTetraGroup stay as they were.
					int i = 0;

					textViewContacts.setText("N/A");

					ArrayList<String> allNames = getAllContactsName("Group Call", AppParams.listContacts);
					ArrayList<Long> allIds = getAllContactsIDs("Group Call", AppParams.listContacts);
					for (long groupID : allIds) {
						if (groupID == incCall.groupId) {
							textViewGroups.setText(allNames.get(i));
							AppParams.crtTetraGroup = new Contact(incCall.groupId, textViewGroups.getText().toString(),
									2, 0, 0);
						}
						i++;
					}

					msg = getString(R.string.from) + " " + getName4PrivateID(incCall.Imei);
					chMsg = getString(R.string.GroupCall);

					AppParams.selCallType = AppParams.GroupCall;
					break;
			}

			// The call record uses the group as its source for group calls and the caller's Imei
			// otherwise. The start time is in whole seconds, so 12345 ms gives 12.
			if (AppParams.selCallType == AppParams.GroupCall) {
				AppParams.CallSourId = incCall.groupId;
			} else {
				AppParams.CallSourId = incCall.Imei;
			}

			AppParams.CallDestId = 0;
			AppParams.CallStartTime = Calendar.getInstance().getTime().getTime() / 1000;
			AppParams.CallType = AppParams.selCallType;

			imageViewStatus.setImageResource(R.drawable.status_idle);
			textViewMessageStatus.setText(msg);
			textViewMessageChannel.setText(chMsg);

			AppParams.CallState = incCall.callStatus;
			AppParams.inCall = true;

			// The menu is locked only when the radio tab is the one showing.
			if (AppParams.crtTab == AppParams.Tabs.radio) {
				parentTab.enableMenuButtons(false);
			}
		} else {
			if (incCall.callStatus == AppParams.InProgress) {
				AppParams.CallState = incCall.callStatus;

				// Initiated means this client asked for the call, so this InProgress confirms it.
				// The destination is the own radio for AllCall and selCallId for the other types.
				if (AppParams.prevCallState == AppParams.Initiated) {

					AppParams.CallState = incCall.callStatus;

					if (AppParams.selCallType == AppParams.AllCall) {
						AppParams.CallDestId = AppParams.crtRadio.id;
					} else if (AppParams.selCallType == AppParams.GroupCall) {
						AppParams.CallDestId = AppParams.selCallId;
					} else {

						AppParams.CallDestId = AppParams.selCallId;
					}

					AppParams.CallSourId = 0;
					AppParams.CallStartTime = Calendar.getInstance().getTime().getTime() / 1000;
					AppParams.CallType = AppParams.selCallType;
					SM.Exception("PARAMETERS DECODED",
							AppParams.CallDestId + " | " + AppParams.CallSourId + " | " + AppParams.CallType + " | " + AppParams.selCallType);
					if (AppParams.selCallType == AppParams.PrivateCall) {
						chMsg = getString(R.string.PrivateCall);

						textViewContacts.setText(getName4PrivateID(AppParams.selCallId));
						AppParams.crtTetraContact = new Contact(AppParams.selCallId, textViewContacts.getText().toString(),
								1, 0, 0);

						String msg;
						if (AppParams.prevCallState == AppParams.Decoded) {
							msg = getString(R.string.from);
						} else {
							msg = getString(R.string.to) + " " + getName4PrivateID(AppParams.selCallId);
						}

						textViewMessageStatus.setText(msg);
					} else if (AppParams.selCallType == AppParams.AllCall) {
						chMsg = getString(R.string.AllCall);
						textViewMessageStatus.setText("");
					} else {
						int i = 0;

						String msg = "";
						chMsg = getString(R.string.GroupCall);

						textViewContacts.setText("N/A");
						ArrayList<String> allNames = getAllContactsName("Group Call", AppParams.listContacts);
						ArrayList<Long> allIds = getAllContactsIDs("Group Call", AppParams.listContacts);
						for (long groupID : allIds) {
							if (groupID == AppParams.selCallId) {
								textViewGroups.setText(allNames.get(i));
								AppParams.crtTetraGroup = new Contact(incCall.groupId, textViewGroups.getText().toString(),
										2, 0, 0);

								if (AppParams.prevCallState == AppParams.Decoded) {
									msg = getString(R.string.from);
								} else {
									msg = getString(R.string.to) + " " + allNames.get(i);
								}
							}
							i++;
						}

						textViewMessageStatus.setText(msg);
					}
					// When the call is confirmed, PTTclick flips the UI to the talking state. Its
					// 65 s cap is then replaced by one that fires after 100 ms when TETHERSOUND is
					// set and BluCommState is 1.
					if (!pttONoff) {

						AppParams.inCall = true;
						PTTclick(AppParams.PTTBUTTON);

						if (timerInCall != null) {
							stopTimerInCall();
						}

						timerInCall = new Timer();
						timerInCall.schedule(new TimerTask() {
							@Override
							public void run() {

								parentTab.executeNetworkStuff(new String[] { "1313", "" + (AppParams.selCallType + 10),
										"" + (AppParams.selCallId == -1 ? AppParams.crtTetraGroup.id : AppParams.selCallId) });

								myHandler.post(new Runnable() {
									@Override
									public void run() {
										updateUI(AppParams.EnumCallState.callEnd);
									}
								});
                                stopTimerInCall();
                            }
						}, (AppParams.TETHERSOUND && AppParams.BluCommState == 1) ? 100
								: 65000);
					}
				} else if (AppParams.prevCallState == AppParams.Hangtime) {
					// InProgress right after Hangtime, with no request of our own: shows the
					// talking layout, disables PTT and, for call types 1 and 2, names the caller.
					SM.Debug("prevCallState", "previous was Hangtime with no init or decode");
					updateUI(AppParams.EnumCallState.callMade);
					textViewMessageStatus.setText(textViewGroups.getText().toString());

					buttonPTT.setEnabled(false);

					if (incCall.callType == 2) {
						textViewMessageStatus.setText(getString(R.string.from) + " " + getName4PrivateID(incCall.Imei));
					} else if (incCall.callType == 1) {
						textViewMessageStatus.setText(getString(R.string.from) + " " + getName4PrivateID(incCall.Imei));
					}

				} else if (AppParams.prevCallState == AppParams.Ended) {
					// InProgress right after Ended, with no request of our own: an error dialog is
					// shown and PTT is disabled.
					ShowDialog(getResources().getString(R.string.pttError), getResources().getString(R.string.pttSource));
					updateUI(AppParams.EnumCallState.callMade);
					buttonPTT.setEnabled(false);
				}
				// Fired for every InProgress status, whatever came before, and the state is then
				// set to InProgress.
				CallStatus._fireInProgressEvent(incCall);
				AppParams.CallState = AppParams.InProgress;

			}
		}

		// Runs after the branches above for every status; only Ended and Hangtime do anything
		// here.
		switch (incCall.callStatus) {
			case AppParams.Ended:
				CallStatus._fireEndedEvent(incCall);
				AppParams.CallState = incCall.callStatus;
				if (dialogExternal != null && dialogExternal.isShowing()) {
					dialogExternal.cancel();
				}

				// After a group call selCallId becomes -1, so later release commands fall back to
				// crtTetraGroup.id.
				if (AppParams.selCallType == AppParams.GroupCall) {
					AppParams.selCallId = -1;
				}

				if (!pttONoff) {
					AppParams.inCall = false;
				}

				// The call is over, so the 65 s cap is dropped rather than left to fire.
				if (timerInCall != null) {
					timerInCall.cancel();
					timerInCall.purge();
					timerInCall = null;
				}

				textViewMessageChannel.setText(textViewGroups.getText().toString());
				// updateUI(callEnd) returns an empty string, which clears the status line, and it
				// also resets PTT, audio and the menu.
				textViewMessageStatus.setText(updateUI(AppParams.EnumCallState.callEnd));

				// -1 in all three call-record fields marks that no call is running.
				AppParams.CallDestId = -1;
				AppParams.CallSourId = -1;
				AppParams.CallStartTime = -1;

				AppParams.prevCallState = AppParams.Ended;

				SM.Exception("PARAMETERS ENDED",
						AppParams.CallDestId + " | " + AppParams.CallSourId + " | " + AppParams.CallType + " | " + AppParams.selCallType);

				break;
			case AppParams.Hangtime:

				SM.Exception("PARAMETERS Hangtime",
						AppParams.CallDestId + " | " + AppParams.CallSourId + " | " + AppParams.CallType + " | " + AppParams.selCallType);

				CallStatus._fireHangtimeEvent(incCall);

				if (dialogExternal != null && dialogExternal.isShowing()) {
					dialogExternal.cancel();
				}

				AppParams.CallState = incCall.callStatus;
				// updateUI(hangTime) returns "Hangtime", which becomes the status text.
				textViewMessageStatus.setText(updateUI(AppParams.EnumCallState.hangTime));

				if (timerInCall != null) {
					timerInCall.cancel();
					timerInCall.purge();
					timerInCall = null;
				}

				// Recorded so a following InProgress with no request of our own takes the Hangtime
				// branch.
				AppParams.prevCallState = AppParams.Hangtime;

				break;
		}
	}

	/**
	 * Central control-state switch. It returns the status text, which only hangTime makes
	 * non-empty. callEnd finishes with the online state, and hangTime reuses the callReceived
	 * lockout.
	 */
	public String updateUI(AppParams.EnumCallState radioStatus) {

		String msg = "";

		switch (radioStatus) {
			case online:

				layoutSpinnerContacts.setEnabled(true);
				layoutSpinnerGroups.setEnabled(true);
				buttonEmergency.setEnabled(true);
				buttonPTT.setEnabled(true);

				textViewMessageStatus.setText("");
				parentTab.enableMenuButtons(true);

				break;
			case offline:

				buttonEmergency.setEnabled(false);
				buttonPTT.setEnabled(false);

				layoutSpinnerContacts.setEnabled(false);
				layoutSpinnerGroups.setEnabled(false);

				textViewMessageChannel.setText("");
				textViewMessageStatus.setText(getResources().getString(R.string.offline));
				imageViewStatus.setImageResource(R.drawable.status_offline);

				break;
			// Locks every control while another radio talks; callMade leaves PTT alone because
			// PTTclick manages it.
			case callReceived:

				layoutSpinnerContacts.setEnabled(false);
				layoutSpinnerGroups.setEnabled(false);

				buttonEmergency.setEnabled(false);
				buttonPTT.setEnabled(false);

				break;
			case callMade:

				layoutSpinnerContacts.setEnabled(false);
				layoutSpinnerGroups.setEnabled(false);

				buttonEmergency.setEnabled(false);
				break;
			case callEnd:

				// Clears inCall even while PTT is held; the pttONoff check below then releases the
				// PTT state.
				AppParams.inCall = false;
				msg = "";

				chMsg = textViewGroups.getText().toString();

				imageViewStatus.setImageResource(R.drawable.status_online);

				if (audioH != null) {
					audioH.soundNeeded = false;
					audioH.StopSound();
				}

				updateUI(AppParams.EnumCallState.online);

				parentTab.enableMenuButtons(true);

				if (pttONoff) {

					pttONoff = false;

					if (audioH != null && !AppParams.EXTERNALMIC) {
						audioH.soundNeeded = false;
					}

					if (!AppParams.EXTERNALMIC) {
						buttonPTT.setEnabled(true);
						buttonPTT.setText(getString(R.string.PTT));
						buttonPTT.setBackgroundResource(R.layout.style_buttonptt_red);
					}
				}
				break;
			case hangTime:

				// Reads incCall.opCode, so this case relies on incCall having been set; it is
				// reached only from UpdateIncCallUI.
				updateUI(AppParams.EnumCallState.callReceived);

				if (AppParams.crtTab == AppParams.Tabs.radio) {
					parentTab.enableMenuButtons(false);
				}

				msg = "Hangtime";

				imageViewStatus.setImageResource(R.drawable.status_idle);

				if (incCall.opCode == 126 || incCall.opCode == 125
						&& !AppParams.EXTERNALMIC) {
					buttonPTT.setText(getString(R.string.PTT));
					buttonPTT.setBackgroundResource(R.layout.style_buttonptt_red);
				}

				pttONoff = false;

				if (audioH != null) {
					audioH.soundNeeded = false;
					audioH.StopSound();
				}

				break;
		}

		return msg;
	}

	/**
	 * Stores the event for updateEmergUI and posts it through myHandler, because the views must be
	 * changed from the handler's thread.
	 */
	public void UpdateEmerg(Emerg emerg) {

		this.emerg = emerg;

		SM.Debug("emerg: " + emerg.toString());

		myHandler.post(new Runnable() {
			@Override
			public void run() {
				updateEmergUI();
			}
		});
	}

	/**
	 * Function 1 with status 0 turns emergencyOn on and paints the button red, and function 3 with
	 * status 0 turns it off again. A non-zero status shows a failure text and leaves emergencyOn
	 * unchanged, and other function values change nothing.
	 */
	private void updateEmergUI() {

		if (emerg.function == 1) {
			if (emerg.status == 0) {
				textViewMessageStatus.setText(getString(R.string.emergencyMSG));
				emergencyOn = true;

				buttonEmergency.setBackgroundResource(R.layout.style_buttonptt_red);
			} else {
				textViewMessageStatus.setText(getString(R.string.emergencyFailed));
			}
		}
		if (emerg.function == 3) {
			if (emerg.status == 0) {
				textViewMessageStatus.setText(getString(R.string.emergencyStop));
				emergencyOn = false;

				buttonEmergency.setBackgroundResource(R.layout.style_buttonemergency);
			} else {
				textViewMessageStatus.setText(getString(R.string.emergencyStopFailed));
			}
		}
	}

	/**
	 * Demo mode makes up a successful reply. With SEPURA, "130" is sent with the group ID and the
	 * UI flips at once, assuming success. Otherwise the UI waits for the "230" broadcast. Example:
	 * emergencyOn false sends "true" and function 1.
	 */
	private View.OnClickListener EmergClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (AppParams.DEMO) {
				Emerg emerg = new Emerg();
				emerg.status = 0;

				if (emergencyOn) {
					emerg.function = 3;
				} else {
					emerg.function = 1;
				}

				UpdateEmerg(emerg);

			} else {

				if (AppParams.SEPURA) {

					if (!emergencyOn) {
						parentTab.executeNetworkStuff(new String[] { "130", "true", AppParams.crtTetraGroup.id + "" });
					} else {
						parentTab.executeNetworkStuff(new String[] { "130", "false", AppParams.crtTetraGroup.id + "" });
					}

					Emerg emg = new Emerg();

					emg.function = emergencyOn ? 3 : 1;
					emg.status = 0;

					UpdateEmerg(emg);
				} else {

					if (!emergencyOn) {
						parentTab.executeNetworkStuff(new String[] { "130", "true" });
					} else {
						parentTab.executeNetworkStuff(new String[] { "130", "false" });
					}
				}
			}
		}
	};

	/**
	 * Only one such dialog exists at a time: the previous one is cancelled, and Ended or Hangtime
	 * cancel it too.
	 */
	@Override
	public void ShowDialog(String title, String errorMsg) {

		if (dialogExternal != null && dialogExternal.isShowing()) {
			dialogExternal.cancel();
		}

		dialogExternal = new Dialog(context);

		dialogExternal.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogExternal.setContentView(R.layout.dialog);

		TextView textTitle = (TextView) dialogExternal.findViewById(R.id.textTitle);
		textTitle.setText(title);

		dialogExternal.setCancelable(true);
		dialogExternal.setCanceledOnTouchOutside(true);

		TextView text = (TextView) dialogExternal.findViewById(R.id.text);
		ImageView image = (ImageView) dialogExternal.findViewById(R.id.image);
		TextView text2 = (TextView) dialogExternal.findViewById(R.id.text2);
		text2.setVisibility(View.INVISIBLE);

		image.setImageResource(R.drawable.icon);
		text.setText(errorMsg);

		dialogExternal.show();
	}

	/**
	 * Clearing audioH lets a later startAudioHandler build a new handler.
	 */
	@Override
	public void stopAudioHandler() {

		if (audioH != null) {
			audioH.isAlive = false;
			audioH.StopSound();
			audioH.CloseAudioHandler();
			audioH = null;
		}
	}

	/**
	 * Returns null when no audio handler is running.
	 */
	@Override
	public Object getAudioHandlerState() {
		return audioH;
	}

	/**
	 * Does nothing until the audio handler exists.
	 */
	@Override
	public void initUDP() {
		if (audioH != null) {
			audioH.InitUDP();
		}
	}

	/**
	 * After a contact refresh the old selection may be gone, so it falls back to group mode
	 * ("N/A", ID -1) and rebuilds the group label from the stored zone/channel.
	 */
	public void onContactsUpdate() {

		myHandler.post(new Runnable() {
			@Override
			public void run() {

				textViewContacts.setText("N/A");

				AppParams.selCallId = -1;
				AppParams.selCallType = AppParams.GroupCall;

				UpdateZoneCH(AppParams.crtZoneAndChannel);
			}
		});

	}

	/**
	 * Written from the background thread in startAudioHandler and read from the UI thread.
	 */
	public AudioHandle audioH;

	/**
	 * Only a lost connection does anything; the "679" up event leaves the screen as it is.
	 */
	private void updateTCPConnection(boolean connected) {
		if (!connected) {
			updateRadioTCPdown();
		}
	}

	/**
	 * Copies RADIOID into crtRadio.id; runs in onCreate and again on the "888" broadcast.
	 */
	private void setRadioIDandIP() {

        if (textViewISSI != null) {
			AppParams.crtRadio.id = AppParams.RADIOID;
			textViewISSI.setText("ISSI:" + AppParams.crtRadio.id);
			textViewISSI.setTypeface(Typeface.createFromAsset(getAssets(), "Sketch_Block.ttf"));
			textViewISSI.setTextSize(24);
		}
	}

	/**
	 * The same receiver is registered once per action string, ten times in all; onReceive tells
	 * them apart by action.
	 */
	private void registerBroadcastIntents() {

		IntentFilter filterRefreshContacts = new IntentFilter("226");
		registerReceiver(mReceiver, filterRefreshContacts);

		IntentFilter filterRadioOn = new IntentFilter("199");
		registerReceiver(mReceiver, filterRadioOn);

		IntentFilter filterRadioOff = new IntentFilter("200");
		registerReceiver(mReceiver, filterRadioOff);

		IntentFilter filterZoneCH = new IntentFilter("204");
		registerReceiver(mReceiver, filterZoneCH);

		IntentFilter filterEmergency = new IntentFilter("230");
		registerReceiver(mReceiver, filterEmergency);

		IntentFilter filterRadioMaxInCallPeriod = new IntentFilter("171");
		registerReceiver(mReceiver, filterRadioMaxInCallPeriod);

		IntentFilter filterIncCall = new IntentFilter("126");
		registerReceiver(mReceiver, filterIncCall);

		IntentFilter filterTCPUp = new IntentFilter("679");
		registerReceiver(mReceiver, filterTCPUp);

		IntentFilter filterTCPDown = new IntentFilter("677");
		registerReceiver(mReceiver, filterTCPDown);

		IntentFilter filterRadioIDandIPUpdate = new IntentFilter("888");
		registerReceiver(mReceiver, filterRadioIDandIPUpdate);
	}

	/**
	 * The intents carry no payload; each branch reads the current value from AppParams when the
	 * broadcast arrives, so that value must be stored before the broadcast is sent.
	 */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("226")) {

				onContactsUpdate();

			} else if (action.equals("199")) {

				// "199" and "200" take the same path.
				UpdateRadioStatus(AppParams.crtRadioStatus.status);
			} else if (action.equals("200")) {

				UpdateRadioStatus(AppParams.crtRadioStatus.status);
			} else if (action.equals("204")) {

				Zone_and_channel zac = AppParams.crtZoneAndChannel;

				// The same as UpdateZoneCH(zac).
				UpdateZoneCH(zac.rgwID, zac.gwID, zac.zoneNr, zac.channelNr);

			} else if (action.equals("230")) {

				UpdateEmerg(AppParams.crtEmergencyState);

			} else if (action.equals("126")) {

				UpdateIncCall(AppParams.crtIncCall);
			} else if (action.equals("679")) {

				updateTCPConnection(true);
			} else if (action.equals("677")) {

				updateTCPConnection(false);
			} else if (action.equals("888")) {

				// Posted so the ISSI label changes through myHandler, like the other view updates.
				myHandler.post(new Runnable() {
					@Override
					public void run() {
						setRadioIDandIP();
					}
				});
			}
		}
	};
}
