/*
 * Runs the main screen of a radio dispatch client. The screen is a TabHost with five tabs, and a
 * custom side menu switches them because the tab widget is hidden. Requests pass through
 * executeNetworkStuff to ConnectTaskTCP, whose background switch maps an opcode to a send method
 * that writes a '#'-delimited frame on the TCPhandler taken from the bound TCPService. Replies
 * reach the ITCPListener registered in TCPinit, which updates shared static state in AppParams and
 * relays each event to the tab activities as a broadcast whose action is a numeric string. Timers
 * run a ping/pong watchdog and the man-down countdown, and whenBackPressed tears everything down
 * before ending the process.
 */
package com.quabevel.radiopad_tetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.activities.AbstractEmptyActivity;
import com.quabevel.activities.AbstractMessagesActivity;
import com.quabevel.activities.AbstractParentActivity;
import com.quabevel.activities.AbstractRadioActivity;
import com.quabevel.bluetooth.BlueEvent;
import com.quabevel.bluetooth.BluetoothTether;
import com.quabevel.bluetooth.IBlueListener;
import com.quabevel.interfaces.ITCPListener;
import com.quabevel.interfaces.TCPEvent;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.RadioMSG;
import com.quabevel.lib.SM;
import com.quabevel.lib.SerializedObject;
import com.quabevel.lib.TCPmsg;
import com.quabevel.lib.Vehicle;
import com.quabevel.lib.XMLParser;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.sound.CallStatus;
import com.quabevel.libpad.PadRecording;
import com.quabevel.libpad.PadTextMessage;
import com.quabevel.mandown.ManDownFunctionality;
import com.quabevel.mandown.ManDownListener;
import com.quabevel.services.TCPService;
import com.quabevel.services.TCPhandler;
import com.quabevel.services.TCPmsgParser;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides building the UI, this instance is the single sender of network frames and the single TCP
 * event sink; setRadioActivity and setMessagesActivity hand it the tab activities it later calls,
 * such as radioActivity for audio start/stop and Bluetooth PTT.
 */
public class PadTabLayoutActivity extends AbstractParentActivity {

	public ArrayList<String> allPath;
	public volatile ArrayList<Vehicle> allVehicle;

	/**
	 * Sender id and text of the last received SMS, written by onNewSMSReceived and read later on
	 * the UI thread by updateResultsInUi and createNotification, so both show the values current
	 * when they run.
	 */
	private String imei;
	private String mess;

	/////////////////////////////////////////////////////////////////
	private RelativeLayout layoutNewMessage;
	private RelativeLayout rlMessage, rlAbout, rlRadio, rlSettings, rlRecordings;
	/////////////////////////////////////////////////////////////////

	private TabHost tabHost;
	private TabWidget tabWidget;
	/**
	 * Both arrays have five slots indexed in tab order; a null intent array means the tabs of this
	 * instance have not been built yet.
	 */
	private TabSpec[] tabspecs;
	private Intent[] intent = null;
				
	public	NotificationManager mNotificationManager;
	private TextView textViewNMFrom = null, textViewNMMessage, slideTabsText;
	private ImageView imageViewSlideMenu, imageViewPopUp;
	private LinearLayout layoutMenu;
	public String databaseLanguage = "en"; 
	private String crtFirmwareVersion = "";
	private String applicationName = "RadioPad";

	private LinearLayout layoutSlideMenu;
	private Intent notificationIntent;
	private Context context;
	private Activity activity;
	/**
	 * isMenuVisible mirrors the slide toggle; lastTCPstatus keeps the previous connection state so
	 * a down-to-up transition can be detected by comparing it with tcp.isConnectionUP.
	 */
	private Boolean isMenuVisible = true, lastTCPstatus = false;
	/**
	 * isRadioIDRequired stays true until the preferences hold isRadioIDSet; waitConfirm is set
	 * true when a reconnect asks for radio state and false when a zone/channel or status reply
	 * arrives.
	 */
	private Boolean isRadioIDRequired = false, waitConfirm = true;
	private ITCPListener itcpListener;
	private XMLParser xmlParser = new XMLParser();
	private ManDownFunctionality manDown;

	public AbstractRadioActivity radioActivity;
	public AbstractMessagesActivity messageActivity;

	private final int NOTIFICATION_ACTIVITY_RESULT = 1;

	/**
	 * Created when the activity object is built, so posted runnables run on the main thread; timer
	 * tasks, the man-down thread and TCP callbacks all go through it before touching views.
	 */
	public final Handler myHandler = new Handler();
	
	/**
	 * Filled by opcode 678 from the service; every send method checks it for null and then simply
	 * reports a failed write.
	 */
	protected TCPhandler tcp = null;
	private TCPService myService;
	protected TCPmsgParser tcpParser;
	private boolean isBound = false;
	/**
	 * Time of the last pong; the listener writes it and the watchdog timer thread reads it.
	 */
	private long lastPongTime = Calendar.getInstance().getTimeInMillis();
	/**
	 * The same 5000 ms is both the allowed pong silence and the watchdog's initial delay.
	 */
	private final int pingPongTimeout = 5000;
	private Timer pingPongTimer = null;
	
	/**
	 * Created lazily in onStart, only when tether sound is enabled and no instance exists yet.
	 */
	public BluetoothTether bluetoothTether = null;
	private Thread threadManDown = null;
	private Timer timerManDown = null, timerCount = null;
	private Dialog dialogManDown = null;
	private Button buttonManDown = null;
	/**
	 * Seconds left on the man-down countdown; reset to 7 per alert and decremented once a second
	 * by timerCount.
	 */
	private int countManDown = 7;

	/**
	 * Registered for two actions in registerBroadcastIntents; only the notification action leads
	 * to viewReceivedMessage.
	 */
	public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(NotificationActivity.NOTIFICATION_MESSAGE_INTENT))
				viewReceivedMessage();
		}
	};

	/**
	 * On connect it stores the service and queues opcode 678 with "true", which fetches the TCP
	 * handle and then posts TCPinitRUN. An IP of "n/a" means no server is configured, so tcp stays
	 * null and no listener is registered.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		
		public void onServiceDisconnected(ComponentName name) {
			// Clearing isBound here keeps whenBackPressed from unbinding a service that is already
			// gone.
			isBound = false;
			myService = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			final TCPService.TCPBinder binder = (TCPService.TCPBinder) service;
			myService = binder.getService();
			isBound = true;

			if(!AppParams.IP.equals("n/a")) {

				try {
					new ConnectTaskTCP().execute("678", "true");
				}catch (Exception e){
					SM.Exception("### TCP Init", e.toString());
				}
				
			} else
				tcp = null;
		}
	};

	/**
	 * Posted to the UI thread by opcode 678 so that listener registration and view changes in
	 * TCPinit run on the main thread; skipped in demo mode, where there is no server.
	 */
	public final Runnable TCPinitRUN = new Runnable() {
		
		public void run() {
			if(!AppParams.DEMO)
				TCPinit();
		}
	};

	public final Runnable initTCPRUN = new Runnable() {
		
		public void run() {}
	};

	/**
	 * Posted from onNewSMSReceived so the banner is built on the UI thread with the "realpha"
	 * animation.
	 */
	final Runnable UpdateResults = new Runnable() {
		
		public void run() {
			updateResultsInUi("realpha");
		}
	};

	/**
	 * shows the About dialog
	 */
	private View.OnClickListener logoClickListener = new View.OnClickListener() {
		
		// Closes the menu, then fills the shared dialog layout. Title and icon are picked by
		// testing, in order, whether TYPE contains "MOTOPAD", the package name, DEMO, and finally
		// the TYPE/TRBO/SEPURA flags; a later setText in a branch overrides the generic title set
		// just before it.
		public void onClick(View v) {
			showMenu(false);

			Dialog dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog);

			TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
			textTitle.setText("About");
			TextView text = (TextView) dialog.findViewById(R.id.text);
			TextView text2 = (TextView) dialog.findViewById(R.id.text2);
			ImageView image = (ImageView) dialog.findViewById(R.id.image);

			if(AppParams.TYPE.contains("MOTOPAD")) {
				
				if(context.getPackageName().contains("motopad")) {
					
					if(AppParams.DEMO) {
						if(AppParams.TYPE.contains("TRBO")) {
							image.setImageResource(R.drawable.icon_motopad_trbo_demo);
							textTitle.setText("MotoPAD TRBO DEMO");
						} else {
							image.setImageResource(R.drawable.icon_motopad_tetra_demo);
							textTitle.setText("MotoPAD TETRA DEMO");
						}
					} else if(AppParams.TYPE.contains("TRBO")) {
						image.setImageResource(R.drawable.icon_motopad_trbo);
						textTitle.setText("MotoPAD TRBO");
					} else {
						image.setImageResource(R.drawable.icon_motopad_tetra);
						textTitle.setText("MotoPAD TETRA");
					}
					
				} else if(AppParams.DEMO) {
					if(AppParams.TYPE.contains("TRBO")) {
						image.setImageResource(R.drawable.icon_motopod_trbo_demo);
						textTitle.setText("MotoPOD TRBO DEMO");
					} else {
						image.setImageResource(R.drawable.icon_motopod_tetra_demo);
						textTitle.setText("MotoPOD TETRA DEMO");
					}
				} else if(AppParams.TYPE.contains("TRBO")) {
					image.setImageResource(R.drawable.icon_motopod_trbo);
					textTitle.setText("MotoPOD TRBO");
				} else {
					image.setImageResource(R.drawable.icon_motopod_tetra);
					textTitle.setText("MotoPOD TETRA");
				}
				
			} else if(context.getPackageName().contains("radiopad")) {
				
				if(AppParams.DEMO) {
					textTitle.setText(getString(R.string.app_name_radiopaddemo));
					if(AppParams.TYPE.equals("AIR"))
						image.setImageResource(R.drawable.icon_radiopad_trim_red_demo);
					else if(AppParams.TRBO)
						image.setImageResource(R.drawable.icon_radiopad_trim_demo);
					else if(!AppParams.SEPURA) {
						textTitle.setText(getString(R.string.app_name_radiopaddemo_tetra));
						image.setImageResource(R.drawable.icon_radiopad_trim_demo_tetra);
					} else if(AppParams.SEPURA) {
						textTitle.setText(getString(R.string.app_name_radiopaddemo_sepura));
						image.setImageResource(R.drawable.icon_radiopad_trim_demo_sepura);
					}
				} else {
					textTitle.setText(getString(R.string.app_name_radiopad));
					if(AppParams.TYPE.equals("AIR"))
						image.setImageResource(R.drawable.icon_radiopad_trim_red);
					else if(AppParams.TRBO)
						image.setImageResource(R.drawable.icon_radiopad_trim);
					else if(!AppParams.SEPURA) {
						textTitle.setText(getString(R.string.app_name_radiopad_tetra));
						image.setImageResource(R.drawable.icon_radiopad_trim_tetra);
					} else if(AppParams.SEPURA) {
						textTitle.setText(getString(R.string.app_name_radiopad_sepura));
						image.setImageResource(R.drawable.icon_radiopad_trim_sepura);
					}
				}
				
			} else {
				
				textTitle.setText(getString(R.string.app_name_radiopod));
				if(AppParams.DEMO) {
					textTitle.setText(getString(R.string.app_name_radiopoddemo));
					if(AppParams.TYPE.equals("AIR"))
						image.setImageResource(R.drawable.icon_radiopad_trim_red_demo);
					else if(AppParams.TRBO)
						image.setImageResource(R.drawable.icon_radiopod_trim_demo);
					else if(!AppParams.SEPURA) {
						textTitle.setText(getString(R.string.app_name_radiopoddemo_tetra));
						image.setImageResource(R.drawable.icon_radiopod_trim_demo_tetra);
					} else if(AppParams.SEPURA) {
						textTitle.setText(getString(R.string.app_name_radiopoddemo_sepura));
						image.setImageResource(R.drawable.icon_radiopod_trim_demo_tetra);
					}
				} else {
					textTitle.setText(getString(R.string.app_name_radiopod));
					if(AppParams.TYPE.equals("AIR"))
						image.setImageResource(R.drawable.icon_radiopod_trim_red);
					else if(AppParams.TRBO)
						image.setImageResource(R.drawable.icon_radiopod_trim);
					else if(!AppParams.SEPURA) {
						textTitle.setText(getString(R.string.app_name_radiopod_tetra));
						image.setImageResource(R.drawable.icon_radiopod_trim_tetra);
					} else if(AppParams.SEPURA) {
						textTitle.setText(getString(R.string.app_name_radiopod_sepura));
						image.setImageResource(R.drawable.icon_radiopod_trim_tetra);
					}
				}
			}

			// The version name comes from the package info; when the lookup throws, fixed text is
			// shown instead.
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				text.setText("Version " + pInfo.versionName);
			} catch (Exception e) {
				text.setText("Version 1.2.3");
			}

			// The contact line depends only on whether TYPE equals "AIR".
			if(AppParams.TYPE.equals("AIR"))
				text2.setText(getString(R.string.email) + ": support@vendor-a.example");
			else
				text2.setText(getString(R.string.email) + ": support@vendor-b.example");

			// Back or a touch outside the dialog dismisses it; nothing else depends on this
			// dialog.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;

		// The theme must be set before setContentView so the inflated layout uses it; only TYPE
		// exactly "RADIOPAD" gets the first theme.
		if(AppParams.TYPE.equals("RADIOPAD")) //setting the parent theme for alll activities
			setTheme(R.style.Theme_RadioPad);
		else
			setTheme(R.style.Theme_RadioPod);

		// DEMO comes solely from the package name containing "demo" and gates the network, the
		// demo data and the loading overlay below.
		AppParams.DEMO = (context.getPackageName().contains("demo")) ? true : false;
		
		//getting application name
		PackageManager pm = getApplicationContext().getPackageManager();
		ApplicationInfo ai = null;
		
		try {
			ai = pm.getApplicationInfo( this.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {}
		// The label falls back to "(unknown)" when the lookup fails; it appears in the radio ID
		// dialog title and in the notification ticker.
		applicationName = (String)((ai != null) ? pm.getApplicationLabel(ai) : "(unknown)");
		//end getting application name
		
		// Get the saved preferences or hard coded ones
		loadSettings();

		//checking first launch
		if(isRadioIDRequired) {
			// On first launch the defaults are written, but isRadioIDSet is not, so the reload
			// below keeps isRadioIDRequired true and onStart still shows the radio ID dialog.
			saveDefaultSettings();
		}
		// The reload makes AppParams match what was just stored; rlMessage is still null here, so
		// loadSettings skips enableButtons.
		loadSettings();
		
		// Both flags are derived from the package name after loadSettings, overriding the stored
		// "trbo" value: a package containing "tetra" gives TRBO false and SEPURA false, and a name
		// with neither checked substring gives TRBO true.
		AppParams.TRBO = (!(context.getPackageName().contains("tetra")) && !(context.getPackageName().contains("sepura"))) ? true : false;
		AppParams.SEPURA = (context.getPackageName().contains("sepura")) ? true : false;

		/////////////////////////////////////////////////////////////////
		
		if(AppParams.DEMO) {
			// Demo mode seeds contacts, zones, messages and recordings locally and fixes the user
			// name and radio id, since no server supplies them.
			createDemoContacts();
			AppParams.USERNAME = "John Security";
			AppParams.RADIOID = 16777215;		
		}
		
		// A missing temporary language falls back to the saved language, so changeLanguage always
		// has a value.
		if(AppParams.LANGUAGETMP == null)
			AppParams.LANGUAGETMP = AppParams.LANGUAGE;

		/////////////////////////////////////////////////////////////////

		setContentView(R.layout.tabpanel);

		/////////////////////////////////////////////////////////////////

		layoutNewMessage = (RelativeLayout) findViewById(R.id.layoutNewMessage);

		// The loading overlay stays up until TCPinit hides it, or is hidden at once in demo mode
		// further down.
		layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
		layoutLoading.setVisibility(View.VISIBLE);

		imageViewLoading = (ImageView) findViewById(R.id.imageViewLoading);
		imageViewLoading.setImageResource(R.drawable.loading);

		textViewNMMessage = (TextView) findViewById(R.id.textViewNMMessage);
		textViewNMFrom = (TextView) findViewById(R.id.textViewNMFrom);
		slideTabsText = (TextView) findViewById(R.id.slideTabsText);

		imageViewPopUp = (ImageView) findViewById(R.id.imageViewPopUp);

		/////////////////////////////////////////////////////////////////

		//volume keys control the system stream on the whole screen 
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);

		//setting the flag not to turn the screen off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The field is null for every fresh instance, so the tabs are built once per activity.
		// createNewMenu runs first so the rl* views exist before rlRadio.setSelected and
		// setIcon4ButtonLogo use them.
		if(intent == null) {
			intent = new Intent[5];
			tabspecs = new TabSpec[5];
			
			createNewMenu();

			tabHost = getTabHost();
			tabHost.setTag("Tab Panel");
			// The stock tab strip is hidden; the side menu's rl* buttons switch tabs by tag
			// instead.
			tabWidget = (TabWidget) findViewById(android.R.id.tabs); //get a reference of the tabWidget
			tabWidget.setVisibility(View.GONE);

			intent[0] = new Intent(context, PadMessagesActivity.class);
			tabspecs[0] = tabHost
					.newTabSpec("Text")
					.setIndicator("Text", getResources().getDrawable(R.drawable.ic_tab_text_selected))
					.setContent(intent[0]);
			
			// The radio tab's activity follows the TRBO flag derived from the package name above.
			if(AppParams.TRBO) {
				intent[1] = new Intent(context, PadMotoPadActivity.class);
				tabspecs[1] = tabHost
						.newTabSpec("Radio")
						.setIndicator("Radio", getResources().getDrawable(R.drawable.ic_tab_radio_selected))
						.setContent(intent[1]);
			} else {
				intent[1] = new Intent(context, PadTetraActivity.class);
				tabspecs[1] = tabHost
						.newTabSpec("Radio")
						.setIndicator("Radio", getResources().getDrawable(R.drawable.ic_tab_radio_selected))
						.setContent(intent[1]);
			}

			intent[2] = new Intent(context, PadRecordingsActivity.class);
			tabspecs[2] = tabHost
					.newTabSpec("Recordings")
					.setIndicator("Recordings", getResources().getDrawable(R.drawable.ic_tab_recording_selected))
					.setContent(intent[2]);

			intent[3] = new Intent(context, SetupActivity.class);
			tabspecs[3] = tabHost
					.newTabSpec("Setup")
					.setIndicator("Setup", getResources().getDrawable(R.drawable.ic_tab_settings_selected))
					.setContent(intent[3]);

			intent[4] = new Intent(context, AbstractEmptyActivity.class);
			tabspecs[4] = tabHost
					.newTabSpec("QuabeVel")
					.setIndicator("QuabeVel", getResources().getDrawable(R.drawable.icon))
					.setContent(intent[4]);


			// Tab order matters: viewReceivedMessage treats index 0 as the message tab.
			for(int i=0; i<5; i++) tabHost.addTab(tabspecs[i]);
		}

		if(AppParams.DEMO)
			layoutLoading.setVisibility(View.GONE);

		layoutMenu = (LinearLayout) findViewById(R.id.layoutMenu_vNew);
		imageViewSlideMenu = (ImageView) findViewById(R.id.imageViewSlideMenu);
		// Must follow createNewMenu, because the icon is applied only when rlAbout has been found.
		setIcon4ButtonLogo();
		
		// Touching the new-message banner jumps to the message tab; returning false leaves the
		// touch unconsumed.
		layoutNewMessage.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				viewReceivedMessage();
				return false;
			}
		});

		layoutSlideMenu = (LinearLayout) findViewById(R.id.layoutSlideMenu);
		
		// Toggles the side menu and flips the arrow image; isMenuVisible records the state for the
		// next click.
		layoutSlideMenu.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(isMenuVisible) {
					layoutMenu.setVisibility(View.GONE);
					imageViewSlideMenu.setImageResource(R.drawable.arrow_left);
					isMenuVisible=false;
				}else {
					layoutMenu.setVisibility(View.VISIBLE);
					imageViewSlideMenu.setImageResource(R.drawable.arrow_right);
					isMenuVisible=true;
				}
			}
		});

		// Showing Recordings before Radio makes the tab host start the recordings activity as
		// well, so it exists before the first broadcasts arrive; Radio ends up as the visible tab.
		if(!AppParams.DEMO) {
			tabHost.setCurrentTabByTag("Recordings");
			tabHost.setCurrentTabByTag("Radio");
			rlRadio.setSelected(true);
		}
		else { //Demo
			tabHost.setCurrentTabByTag("Recordings");
			tabHost.setCurrentTabByTag("Radio");

			rlRadio.setSelected(true);
		}
		
		// Monitoring is started only when the man-down or motionless option is enabled in
		// settings.
		if(AppParams.MANDOWN || AppParams.MOTIONLESS) {
			
			threadManDown = new Thread(new Runnable() {
				
				public void run() {
					
					try {
						// The monitor starts one second after onCreate, on this worker thread.
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					try {
						
						// MOTIONLESSTIME is stored in seconds and the monitor receives
						// milliseconds: the default 300 becomes 300000 ms.
						manDown = new ManDownFunctionality(context, (AppParams.MOTIONLESSTIME*1000), AppParams.MANDOWNTHRESHOLD);
						manDown.start();
						
						manDown.addListener(new ManDownListener() {
							
							// Each motionless alert restarts the countdown, closes any earlier
							// alert still on screen and, when MOTIONLESS is on, shows a new one
							// that sends an emergency after 7 seconds unless answered.
							public void onMotionless() {
								SM.Debug("manDown", "Motionless");
								
								if(timerCount != null) {
									timerCount.cancel();
									timerCount.purge();
								}
								timerCount = new Timer();
								timerCount.schedule(new TimerTask() {
									
									@Override
									public void run() {
										
										// The count is decremented before the label is drawn,
										// which shows countManDown%7+1: after the first tick (6)
										// it reads "(7)", and after the seventh (0) it reads
										// "(1)".
										countManDown--;
										myHandler.post(new Runnable() {
											
											public void run() {
												
												if(buttonManDown != null)
													buttonManDown.setText(getString(R.string.yes)+" ("+(countManDown%7+1)+")");
											}
										});
									}
								}, 1000, 1000);
								
								// The reset follows the scheduling, which is harmless because the
								// first tick comes 1000 ms later.
								countManDown = 7;
								// An alert that is still showing is closed and its 7-second timer
								// cancelled, so only the newest alert can fire the emergency.
								if(dialogManDown != null) {
									if(dialogManDown.isShowing()) {
										
										dialogManDown.cancel();
										dialogManDown = null;
										
										if(timerManDown != null) {
											timerManDown.cancel();
											timerManDown.purge();
											timerManDown = null;
										}
									}
								}

								// The dialog and sound must be created on the UI thread, hence the
								// post.
								if(AppParams.MOTIONLESS) {
									
									myHandler.post(new Runnable() {
										
										public void run() {
											showInfoDialog(AppParams.Dialogs.motionless);
											playNotificationSound(AppParams.Dialogs.motionless);
										}
									});

									// If the user has not pressed Yes within 7000 ms, the
									// countdown stops, opcode 130 with "true" and no group id
									// sends an emergency-on frame, and the dialog is closed.
									timerManDown = new Timer();
									timerManDown.schedule(new TimerTask() {
										
										@Override
										public void run() {
											
											if(timerCount != null) {
												timerCount.cancel();
												timerCount.purge();
												timerCount = null;
											}
											
											executeNetworkStuff(new String[]{"130", String.valueOf(true)});
											if(dialogManDown != null) {
												
												dialogManDown.cancel();
												dialogManDown = null;
											}
											
											if(buttonManDown != null)
												buttonManDown = null;
										}
									}, 7000);
								}
							}
							
							// Same flow as onMotionless, gated by MANDOWN; here the counter is
							// reset before the countdown is scheduled.
							public void onFalling() {
								SM.Debug("manDown", "ManDown");

								countManDown = 7;
								
								if(timerCount != null) {
									timerCount.cancel();
									timerCount.purge();
								}
								timerCount = new Timer();
								timerCount.schedule(new TimerTask() {
									
									@Override
									public void run() {
										
										
										countManDown--;
										
										
										myHandler.post(new Runnable() {
											
											public void run() {
												
												
												if(buttonManDown != null)
													buttonManDown.setText(getString(R.string.yes)+" ("+(countManDown%7+1)+")");
											}
										});
									}
								}, 1000, 1000);

								if(dialogManDown != null) {
									if(dialogManDown.isShowing()) {
										
										dialogManDown.cancel();
										dialogManDown = null;
										
										if(timerManDown != null) {
											timerManDown.cancel();
											timerManDown.purge();
											timerManDown = null;
										}
									}
								}
								
								if(AppParams.MANDOWN) {
									
									myHandler.post(new Runnable() {
										
										public void run() {
											showInfoDialog(AppParams.Dialogs.mandown);
											playNotificationSound(AppParams.Dialogs.mandown);
										}
									});
									
									timerManDown = new Timer();
									timerManDown.schedule(new TimerTask() {
										
										@Override
										public void run() {
											
											if(timerCount != null) {
												timerCount.cancel();
												timerCount.purge();
												timerCount = null;
											}
											
											executeNetworkStuff(new String[]{"130", String.valueOf(true)});
											if(dialogManDown != null) {
												
												dialogManDown.cancel();
												dialogManDown = null;
											}
											
											if(buttonManDown != null)
												buttonManDown = null;
										}
									}, 7000);
								}
							}
						});
					} catch(Exception ex) {
						// A failure to create or start the monitor is only printed, and the app
						// runs on without man-down detection.
						ex.printStackTrace();
					}
				}
			});
			
			threadManDown.start();
		}

		/////////////////////////////////////////////////////////////////

		if(!AppParams.DEMO)
			getApplicationContext().bindService(new Intent(this, TCPService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		else {
			notifyBroadcast("225"); //faking TM receive in demo mode
			notifyBroadcast("227"); //faking recordings list receive in demo mode
		}
		// Registration follows the bind or the demo broadcasts; whenBackPressed unregisters the
		// receiver again.
		registerBroadcastIntents();

		if(!AppParams.DEMO) {

			// Setting the last pong one timeout into the future gives a grace period: the first
			// check runs 5000 ms later and finds a gap of 0.
			lastPongTime = Calendar.getInstance().getTimeInMillis() + pingPongTimeout;

			pingPongTimer = new Timer();
			// The task first runs after 5000 ms and then every 3000 ms, and each run sends a ping
			// (opcode 91). Without pongs, the gap is 3000 ms at the second run and 6000 ms at the
			// third, which exceeds 5000 and closes the socket.
			pingPongTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// if the last pong was received to long ago
					// then recreate the TCP connection (close current socket)
					long now = Calendar.getInstance().getTimeInMillis();
					if(now - lastPongTime > pingPongTimeout) {
						// schedule this to the UI thread
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context, "Ping-Pong lost! Recreating connection", Toast.LENGTH_SHORT).show();
								// Closing the socket of the current handle is the whole recovery
								// step here; a later pong resets the gap.
								if(tcp != null)
									tcp.closeSocket();
							}
						});
					}
					executeNetworkStuff(new String[]{"91"});
				}
			}, pingPongTimeout, 3000);
		}
	}

	/**
	 * returns the MD5 hash of the string as hex, or an empty string if MD5 is unavailable
	 */
	public static final String md5(final String s) {
		// MD5 over the string's bytes in the platform default charset; ConnectionReq uses it to
		// hash the password.
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0..255, and padding keeps two
				// digits per byte: 0x0A becomes "a", then "0a", so the 16 digest bytes give 32 hex
				// characters.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * One receiver serves both filters, so the single unregisterReceiver call in whenBackPressed
	 * removes both.
	 */
	private void registerBroadcastIntents() {
		IntentFilter filter = new IntentFilter(NotificationActivity.NOTIFICATION_MESSAGE_INTENT);
		registerReceiver(mReceiver, filter);
		IntentFilter filter1 = new IntentFilter("226");
		registerReceiver(mReceiver, filter1);
	}

	/**
	 * 	SAVE THE SETTINGS AS DEFAULT
	 */
	public void saveDefaultSettings() {

		// Writes the same defaults that loadSettings falls back to, except IP, port and languages,
		// which copy the current AppParams values; commit writes synchronously before loadSettings
		// reads back.
		SharedPreferences.Editor editor = AppParams.prefs.edit();
		editor.putString("ip", AppParams.IP);
		editor.putString("path", "serial.xml");
		editor.putString("port", AppParams.PORT);
		editor.putString("language", AppParams.LANGUAGE);
		editor.putString("languagetmp", AppParams.LANGUAGETMP);
		editor.putBoolean("printer", false);
		editor.putBoolean("tether", false);
		editor.putBoolean("externalMic", false);
		editor.putString("stream", "MUSIC");
		editor.putString("source", "TCP");
		editor.putBoolean("trbo", AppParams.TRBO);
		editor.putBoolean("recordings", true);
		editor.putString("recordings_location", "Internal Storage");
		editor.putBoolean("notifications", true);
		editor.putBoolean("mandown", false);
		editor.putInt("mandownThreshold", 25);
		editor.putBoolean("motionless", false);
		editor.putInt("motionlessTime", 300);
		editor.putInt("radioId", 100);
		editor.putString("radioIp", "192.168.10.40");
		editor.putInt("updateSize", 20);
		editor.commit();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A global flag that other classes can read to know the main screen is in the background.
		AppParams.PAUSED = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppParams.PAUSED = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("###onStop###", "onStop");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("###onDestroy###", "onDestroy");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("###onStart###", "onsTART tAB Layout");

		// The tether is set up once, one second after start, and only when tether sound is enabled
		// in settings.
		if(bluetoothTether == null && AppParams.TETHERSOUND) {
			
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				
				@Override
				public void run() {
					
					// Takes the major version from the release string: "4.4.2" gives 4 and "3.0"
					// gives 3; only 3 or higher goes on.
					if(Integer.parseInt(Build.VERSION.RELEASE.split("b")[0].split("\\.")[0]) >= 3) {
						
						myHandler.post(new Runnable() {
							
							public void run() {
								
								// BluetoothTether is built on the UI thread via the handler, not
								// on the timer thread.
								bluetoothTether = new BluetoothTether(context, activity);
								if(bluetoothTether != null) {
									SM.Debug("$$$$ IBlueListener $$$$", "Added Bluetooth Listener");
									bluetoothTether.addBlueListener(new IBlueListener() {
										
										public void dataRecv(BlueEvent event) {
											
											// Headset PTT is ignored while TCP is down; PTT on is
											// forwarded only when the call state is Ended or
											// Hangtime, and PTT off only while in a call.
											if(tcp != null && tcp.isConnectionUP) {

												if(event.PTTclicked() == AppParams.PTTON) {
													Log.d("PTTON", "ptt on");
													if(AppParams.CallState == AppParams.Ended || AppParams.CallState == AppParams.Hangtime)
														radioActivity.sendPTTFromBlueTooth(true);
												} else if(event.PTTclicked() == AppParams.PTTOFF) {
													Log.d("PTTOFF", "ptt off");
													if(AppParams.inCall)
														radioActivity.sendPTTFromBlueTooth(false);
												}
											}
										}
										
										public void bluetoothTethered(boolean isTethered) {
											// Action "901" is the one broadcast whose payload is a
											// boolean "tether" extra rather than a
											// SerializedObject.
											notifyBroadcast("901", isTethered ? "true" : "false");
										}
									});
								}
							}
						});
					}
				}
			}, 1000);
		}

		// Startup requests are spaced by sleeps on a worker thread: 200 ms, then the radio ID
		// dialog if needed, then 1100 ms (or 500 ms), contacts if still empty, 500 ms, and finally
		// the radio status request.
		if(!AppParams.DEMO) {
			SM.Debug("##### IS NOT DEMO AND SHOULD GET CONTACTS");
			new Thread(new Runnable() {
				
				public void run() {
				
					try {
						Thread.sleep(200);
						myHandler.post(new Runnable() {
							
							public void run() {
								if(isRadioIDRequired)
									selectRadioID();
							}
						});
						 if(isRadioIDRequired) {
							Thread.sleep(1100);
						 } else
							Thread.sleep(500);
						
						if(AppParams.listContacts.size() == 0) { //just if we didnt get the contacts when the service started
							SM.Debug("CONTACTS LIST IS 0");
							executeNetworkStuff(new String[]{"26"});
						}
						Thread.sleep(500);
						// Opcode 99 ignores the second element; getRadioStatus writes
						// AppParams.USERID itself.
						executeNetworkStuff(new String[]{"99", String.valueOf(AppParams.USERID)});

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	@Override
	public void whenMenuPressed() {
		// The menu key toggles the side menu through the parent's showMenu.
		showMenu(!isMenuVisibile());
	}

	/**
	 *  stops timers, audio and the connection, then closes the application
	 */
	@Override
	public void whenBackPressed(AppParams.ActivityResult result) {

		// Shutdown order: audio, notification, dialog, then each timer is cancelled and purged so
		// no task fires during exit.
		if(radioActivity != null)
			radioActivity.stopAudioHandler();

		if(mNotificationManager != null)
			mNotificationManager.cancel(R.drawable.message);

		if(dialogManDown != null)
			if(dialogManDown.isShowing()) {
				dialogManDown.cancel();
				dialogManDown = null;
			}
		
		if(timerCount != null) {
			timerCount.cancel();
			timerCount.purge();
			timerCount = null;	
		}
		
		if(pingPongTimer != null) {
			pingPongTimer.cancel();
			pingPongTimer.purge();
			pingPongTimer = null;
		}
		
		if(timerManDown != null) {
			timerManDown.cancel();
			timerManDown.purge();
			timerManDown = null;
		}
		
		// The field is cleared before the interrupt, which only cuts short the one-second startup
		// sleep of the monitor thread.
		if(threadManDown != null) {
			Thread moribund = threadManDown;
			threadManDown = null;
			moribund.interrupt();
		}
		
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example on a second teardown, and that is ignored.
		try {
			if(mReceiver != null)
				unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException ex) {}

		if(bluetoothTether != null && !AppParams.DEMO)
			bluetoothTether.Stop();

		//sending call end
		if(tcp != null && radioActivity != null) {
			SM.Exception("SENDING CALL END", AppParams.selCallType+" | "+AppParams.selCallId);
			if(AppParams.inCall)
				try { // waits for the write: the exit below ends the process
					// Opcode 1313 calls sendPTT with selCallType + 10 as the call type:
					// selCallType 1 writes "#30#11#0.0.<CallDestId>#<USERID>#".
					new ConnectTaskTCP().execute(new String[]{"1313", String.valueOf(AppParams.selCallType + 10), String.valueOf(AppParams.CallDestId)}).get();
				} catch (Exception e) {
					SM.Exception("SENDING CALL END", e.toString());
				}
		}

		// Unbinding through the application context matches the bind in onCreate; isBound keeps it
		// to one call.
		if(isBound) {
			getApplicationContext().unbindService(serviceConnection);
			isBound = false;
		}

		// The result reason, such as tcpDown, travels back in the intent given to setResult.
		getIntent().putExtra("result", result);
		setResult(Activity.RESULT_OK, getIntent());
		
		finish();
		// finish alone would leave the service and threads running; System.exit ends the whole
		// process.
		System.exit(0);
	}

	@Override
	public void changeLanguage() {

		// Applies the temporary language to the base context's resources; strings loaded
		// afterwards use the new locale.
		Locale locale = new Locale(AppParams.LANGUAGETMP);
		Locale.setDefault(locale);
		Configuration configuration = new Configuration();
		configuration.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
	}
	
	/**
	 * COME TO MESSAGE TAB
	 */
	public void viewReceivedMessage() {

		// Only switches when the message tab (index 0) is not current and no call is active;
		// otherwise the banner and notification stay.
		if(tabHost.getCurrentTab() != 0 && !AppParams.inCall) { //if we are not on MessageTab, go on Message tab
			
			// stop the animation that was playing
			layoutNewMessage.clearAnimation();
			layoutNewMessage.setVisibility(View.GONE);
			if(mNotificationManager != null)
				mNotificationManager.cancel(R.drawable.message);

			rlMessage.setSelected(true);
			rlRadio.setSelected(false);
			rlSettings.setSelected(false);
			rlRecordings.setSelected(false);
			
			// crtTab is updated so menuButtonClicked treats the message tab as already selected.
			AppParams.crtTab = AppParams.Tabs.message;
			
			notifyBroadcast("690");
			tabHost.setCurrentTabByTag("Text");
		}
	}
	
	/**
	 * 	shows the firmware, man down or motionless dialog
	 * @param type
	 */
	public void showInfoDialog(final AppParams.Dialogs type) {
		
		// The dialog and button fields are shared with the man-down timers, which update the label
		// and cancel the dialog, so any dialog shown here becomes the one those timers act on.
		dialogManDown = new Dialog(context);
		dialogManDown.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogManDown.setContentView(R.layout.dialog);

		TextView textTitle = (TextView) dialogManDown.findViewById(R.id.textTitle);
		TextView text = (TextView) dialogManDown.findViewById(R.id.text);
		TextView text2 = (TextView) dialogManDown.findViewById(R.id.text2);
		ImageView image = (ImageView) dialogManDown.findViewById(R.id.image);
		buttonManDown = (Button) dialogManDown.findViewById(R.id.buttonOK);
		
		// The firmware variant fills the text from the firmwareInfo format with the expected and
		// current versions, and its OK button also stops any running countdown.
		if(type == AppParams.Dialogs.firmware) {
			
			textTitle.setText(getString(R.string.firmware));
			buttonManDown.setText(getString(R.string.ok));
			image.setImageResource(R.drawable.alert);
			text.setText(String.format(getString(R.string.firmwareInfo), AppParams.FIRMWARE_VERSION, crtFirmwareVersion));
			text2.setVisibility(View.GONE);
			buttonManDown.setVisibility(View.VISIBLE);
			buttonManDown.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					dialogManDown.cancel();
					if(timerCount != null) {
						timerCount.cancel();
						timerCount.purge();
						timerCount = null;
					}
				}
			});

		} else { //ManDown
			
			// The title, icon and text follow the type, and the label starts at "(7)" to match the
			// 7-second countdown.
			textTitle.setText((type == AppParams.Dialogs.mandown) ? getString(R.string.mandownTitle) : getString(R.string.motionlessTitle));
			buttonManDown.setText(getString(R.string.yes)+" (7)");
			image.setImageResource((type == AppParams.Dialogs.mandown) ? R.drawable.mandown : R.drawable.motionless);
			text.setText((type == AppParams.Dialogs.mandown) ? getString(R.string.mandown) : getString(R.string.motionless));
			text2.setVisibility(View.GONE);
			buttonManDown.setVisibility(View.VISIBLE);
			// Yes cancels the dialog and both timers, so no emergency is sent; both fields are
			// nulled for the next alert.
			buttonManDown.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					
					dialogManDown.cancel();
					
					try{
						
						if(timerManDown != null) {
							timerManDown.cancel();
							timerManDown.purge();
							timerManDown = null;
						}
						
						if(timerCount != null) {
							timerCount.cancel();
							timerCount.purge();
							timerCount = null;
						}
					} catch(NullPointerException ex) {
						SM.Exception("timerManDown", "Null"+ex.toString());
					}
				}
			});
		}
		
		// Neither back nor an outside touch closes it: only the button or the 7-second timer does.
		dialogManDown.setCancelable(false);
		dialogManDown.setCanceledOnTouchOutside(false);
		
		try {
			// Any exception from show is swallowed, so a failed show leaves no dialog and the
			// timer still runs.
			dialogManDown.show();
		} catch(Exception ex) {
			ex.toString();
		}
	}

	/**
	 * Plays notification.mp3 from the assets on the music stream: prepare runs synchronously, the
	 * prepared callback starts playback and the player releases itself on completion. Each listed
	 * exception is only logged.
	 */
	private void playNotificationSound(AppParams.Dialogs type) {

		try {
			
			MediaPlayer player = new MediaPlayer();
			AssetFileDescriptor afd = context.getAssets().openFd("notification.mp3");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(new OnPreparedListener() {
	        	@Override
	            public void onPrepared(MediaPlayer mp) {
	                mp.start();
	            }
	        });
	        player.setOnCompletionListener(new OnCompletionListener() {
	            
	        	@Override
	            public void onCompletion(MediaPlayer mp) {
	                mp.release();
	            }
	        });
	        player.prepare();
		} catch (IllegalArgumentException e1) {
			Log.e("###PlayError###", e1.toString());
		} catch (SecurityException e1) {
			Log.e("###PlayError###", e1.toString());
		} catch (IllegalStateException e1) {
			Log.e("###PlayError###", e1.toString());
		} catch (IOException e1) {
			Log.e("###PlayError###", e1.toString());
		}
	}

	/**
	 * Runs Timer_Tick on the UI thread, since it touches views.
	 */
	private void TimerMethod() {
		this.runOnUiThread(Timer_Tick);
	}
	/**
	 * Polls the connection: when it is down it runs the same teardown and error banner as
	 * onTCPConnectionDown, and when it comes back up after being down it asks for radio status
	 * (opcode 99) and broadcasts "679".
	 */
	private Runnable Timer_Tick = new Runnable() {
		public void run() {
			if(tcp != null && !AppParams.DEMO) {
				if (!tcp.isConnectionUP) {
					whenBackPressed(AppParams.ActivityResult.tcpDown);

					slideTabsText.setText(getString(R.string.connectionError));
					textViewNMFrom.setText(getString(R.string.tcpConnection));
					textViewNMMessage.setText("");
					imageViewPopUp.setImageResource(R.drawable.error);
					
					if(AppParams.DEMO)
						layoutNewMessage.setVisibility(View.GONE);
					else
						layoutNewMessage.setVisibility(View.VISIBLE);

					notifyBroadcast("677");
					enableButtons();

				} else {                
					if(layoutNewMessage.getVisibility() == View.VISIBLE)
						layoutNewMessage.setVisibility(View.GONE);

					//if the last status of the TCP was false and now is true
					//AND the radioActivity is not NULL we request the radio status
					if (!lastTCPstatus && radioActivity != null && AppParams.crtRadio != null) {
						executeNetworkStuff(new String[]{"99", String.valueOf(AppParams.RADIOID), String.valueOf(AppParams.RADIOID)});
						notifyBroadcast("679");
						waitConfirm = true;
					}
				}

				lastTCPstatus = tcp.isConnectionUP;
			}
		}
	};

/**
 * Copies preferences into AppParams, using a default for each missing key. Everything sits in one
 * try, so a failing read (for example a stored value of another type) stops the remaining reads
 * and leaves their fields unchanged.
 */
public void loadSettings() {
		
		try {
			AppParams.IP = AppParams.prefs.getString("ip", "192.168.2.100");
			AppParams.PORT = AppParams.prefs.getString("port", "13570");
			AppParams.PATH = AppParams.prefs.getString("path", "serial.xml");
			
			AppParams.STREAM = AppParams.prefs.getString("stream", "MUSIC");
			AppParams.SOURCE = AppParams.prefs.getString("source", "TCP");
			AppParams.TRBO = AppParams.prefs.getBoolean("trbo", AppParams.TRBO);
			AppParams.NOTIFICATIONS = AppParams.prefs.getBoolean("notifications", true);

			AppParams.MANDOWN = AppParams.prefs.getBoolean("mandown", false);
			AppParams.MANDOWNTHRESHOLD = AppParams.prefs.getInt("mandownThreshold", 25);
			AppParams.MOTIONLESS = AppParams.prefs.getBoolean("motionless", false);
			AppParams.MOTIONLESSTIME = AppParams.prefs.getInt("motionlessTime", 300);
			
			AppParams.RADIOID = AppParams.prefs.getInt("radioId", 100);
			AppParams.RADIOIP = AppParams.prefs.getString("radioIp", "192.168.10.40");
			
			AppParams.RECORDINGS = AppParams.prefs.getBoolean("recordings", true);
			AppParams.RECORDINGS_LOCATION = AppParams.prefs.getString("recordings_location", "Internal Storage");
			
			AppParams.TETHERSOUND = AppParams.prefs.getBoolean("tether", false);
			AppParams.PRINTER = AppParams.prefs.getBoolean("printer", false);
			AppParams.UPDATE_SIZE =  AppParams.prefs.getInt("updateSize", 20);

			//externalMic is false for TETRA
			if(getPackageName().contains("tetra"))
				AppParams.EXTERNALMIC = false;
			else
				AppParams.EXTERNALMIC = AppParams.prefs.getBoolean("externalMic", false);
			
			// An IP and port other than "n/a" count as configured; the buttons are enabled only
			// once createNewMenu has found them.
			if(!AppParams.IP.equals("n/a") && !AppParams.PORT.equals("n/a")) { //if any settings have been made, then buttons are enabled
				
				if(rlMessage != null)
					enableButtons();
			}
	
			AppParams.LANGUAGE = AppParams.prefs.getString("language", databaseLanguage);
			AppParams.LANGUAGETMP = AppParams.prefs.getString("languagetmp", databaseLanguage);
			// A missing isRadioIDSet key makes the first run ask for a radio ID.
			isRadioIDRequired = !AppParams.prefs.getBoolean("isRadioIDSet", false);

		} catch (Exception ex) {
			Log.e("Exception", "loadSettings exception"+ex.toString());
		}
	}
	
	/**
	 * Shows a dialog that cannot be cancelled, with a number field prefilled with "100" and
	 * selected on focus; both buttons persist a radio ID and mark it as set.
	 */
	public void selectRadioID() {

		final EditText input = new EditText(activity);
		input.setSelectAllOnFocus(true);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setText("100");
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// set title
		alertDialogBuilder.setTitle(getString(R.string.welcomeRadioPad)+" "+applicationName)
		.setMessage(getString(R.string.setRadioID))
		.setView(input)
		.setCancelable(false)
		.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				// save the chosen radio ID and log in
				Editable value = input.getText();
				// An empty field falls back to 100.
				int val = 100;
				
				if(value.toString().length() > 0)
					val = Integer.parseInt(value.toString());
				
				// Storing isRadioIDSet true keeps the next loadSettings from asking again.
				SharedPreferences.Editor editor = AppParams.prefs.edit();
				editor.putInt("radioId", val);
				editor.putBoolean("isRadioIDSet", true);
				editor.commit();
				AppParams.RADIOID = val;
				isRadioIDRequired = false;
				
				// Once the ID is stored, a login request goes out via opcode 19 and "888" is
				// broadcast.
				executeNetworkStuff(new String[]{"19", "admin", "PASSWORD_PLACEHOLDER"});
				notifyBroadcast("888");
			}
		})
		.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// close the dialog box and use the default radio ID
				dialog.dismiss();
				// Cancel also persists 100 and marks the ID as set, so the dialog is not shown on
				// later launches.
				SharedPreferences.Editor editor = AppParams.prefs.edit();
				editor.putInt("radioId", 100);
				editor.putBoolean("isRadioIDSet", true);
				editor.commit();
				AppParams.RADIOID = 100;
				isRadioIDRequired = false;
				
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		
		// The keyboard starts hidden even though the field has focus.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// show it
		alertDialog.show();
	}

	@Override
	public void displayToast(final String msg) {

		myHandler.post(new Runnable() {
			
			public void run() {
				// Posting lets background threads call this method.
				Toast.makeText(context, msg, 500).show();
			}
		});
	}
	
	public void hideTabs() {
		layoutMenu.setVisibility(View.GONE);
	}
	
	public void showTabs() {
		layoutMenu.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the four tab buttons change; the About entry stays usable.
	 */
	public void disableButtons() {
		rlMessage.setEnabled(false);
		rlRadio.setEnabled(false);
		rlSettings.setEnabled(false);
		rlRecordings.setEnabled(false);
	}
	
	public void enableButtons() {
		rlMessage.setEnabled(true);
		rlRadio.setEnabled(true);
		rlSettings.setEnabled(true);
		rlRecordings.setEnabled(true);
	}

	/**
	 * Runs on the UI thread via TCPinitRUN. It takes the parser from the bound service, starts
	 * radio audio unless an external mic is used, hides the loading overlay and registers the
	 * single listener through which every server event enters this class.
	 */
	public void TCPinit() {

		if (myService != null)
				tcpParser = myService.getTCPmsgParser();

		if (radioActivity != null) {
			if (AppParams.EXTERNALMIC == false)
				radioActivity.startAudioHandler();
		}
		if (layoutLoading != null)
			layoutLoading.setVisibility(View.GONE);

		tcpParser.addTCPListener(itcpListener = new ITCPListener() {

			public void onPollReceived(TCPEvent event) {}

			public void onConnectionReplyReceived(TCPEvent event) {
				SM.Debug("••• TCP  EVENT •••", "##### Connection Ack Received #####");
			}

			// The only place lastPongTime advances; the watchdog in onCreate reads it.
			public void onPONGReceived() {
				lastPongTime = Calendar.getInstance().getTimeInMillis();
			}

			public void onLoginReceived(TCPEvent event) {}

			public void onVehiclesReceived(TCPEvent event) {}

			public void onSMSReceived(TCPEvent event) {}

			public void onGPSReceived(TCPEvent event) {}

			public void onAlarmsReceived(TCPEvent event) {}

			public void onAlarmAckReceived(TCPEvent event) {}

			public void alarmLiveRecv(TCPEvent event) {}

			public void onLastPositionsReceived(TCPEvent event) {}

			public void onLastSMSsReceived(TCPEvent event) {}
			
			public void onHistoryPositionsReceived(TCPEvent event) {}
			
			public void onHistoryPositionsCountReceived(TCPEvent event) {}

			// The ack data is "dbID#status#tmSeqID"; status 1 means the server received the
			// message and status 2 that it was acknowledged.
			public void onSMSAckReceived(TCPEvent event) {

				SM.Debug("••• TCP  EVENT •••", "##### SMS ACK Received #####");
				TCPmsg msg = event.msg();
				String[] ackMsg = event.msg().data.split("#");
				PadTextMessage p = new PadTextMessage();
				p.seqID = msg.seqID;
				p.dbID = Integer.parseInt(ackMsg[0]);
				p.status = Integer.parseInt(ackMsg[1]);
				p.tmSeqID = Integer.parseInt(ackMsg[2]);

				//received
				if(p.status == 1) {

					// For status 1 the pending message is found by the ack's seqID; it takes the
					// server's tmSeqID and dbID, is added to the per-radio table (a no-op if that
					// dbID is present) and "224" is broadcast.
					if(AppParams.hashNotAckMsg.get(p.seqID) != null)
					{
						PadTextMessage tm = AppParams.hashNotAckMsg.get(p.seqID);
						tm.tmSeqID = p.tmSeqID;
						tm.status = 1; //just received
						tm.dbID = p.dbID;
						AppParams.crtAckedTextMessage = tm;
						addTextMessageToHash(AppParams.hashNotAckMsg.get(p.seqID));

						notifyBroadcast("224");
					}
				}

				// server acknowledged the TM
				else if(p.status == 2) {

					//iterate the hashNotAckMsg and find the message for the tmSeqID received
					PadTextMessage toAckMsg = null;

					// A status-2 ack is matched by tmSeqID, since only that id links it to the
					// pending entry; the scan stops at the first match.
					Enumeration<String> en = AppParams.hashNotAckMsg.keys();
					while(en.hasMoreElements()) {

						String key = en.nextElement();
						if(AppParams.hashNotAckMsg.get(key).tmSeqID.equals(p.tmSeqID)) {
							String seqID = AppParams.hashNotAckMsg.get(key).seqID;
							toAckMsg = AppParams.hashNotAckMsg.get(key);
							break;
						}
					}

					if(toAckMsg != null)
					{
						// The table copy is updated by seqID, and the entry leaves the pending
						// table so it is not matched again.
						toAckMsg.status = 2;
						//update the status of the message in the hash
						acknowledgeTextMessageFromHash(toAckMsg);
						AppParams.hashNotAckMsg.remove(toAckMsg.seqID);
						//set the currentMsg as ACK
						AppParams.crtAckedTextMessage = toAckMsg;

						notifyBroadcast("224");
					}
				}
			}

			// Every radio event is dropped while radioActivity is null, that is, before the radio
			// tab has registered itself.
			public void onRadioMsgReceived(TCPEvent event) {
				TCPmsg msg = event.msg();
				RadioMSG rmsg = new RadioMSG(msg);

				if(radioActivity != null) {

					if (rmsg.zac != null) {
						SM.Debug("••• TCP  EVENT •••", "##### UPDATE ZONE-CHANNEL Received ##### [Z|C := " + rmsg.zac.zoneNr + "|" + rmsg.zac.channelNr + "]");

						//in case we didnt get the contacts list because of timing, just reload it
						if(AppParams.listContacts.size() == 0)
							executeNetworkStuff(new String[]{"26"});

						// The new zone/channel becomes current, "204" tells the tabs, and
						// waitConfirm clears because the radio answered.
						AppParams.crtZoneAndChannel = rmsg.zac;
						notifyBroadcast("204");
						waitConfirm = false;
					}

					if(rmsg.rStatus != null) {

						SM.Debug("••• TCP  EVENT •••", "##### UPDATE RADIO STATUS Received ##### [Online:  " + ((rmsg.rStatus.status == 1) ? "true" : "false") + ")");
						if (rmsg.rStatus.incCall != null)
							SM.Debug("••• TCP  EVENT •••", "##### UPDATE RADIO STATUS Received #####"+rmsg.rStatus.incCall.toString());
						// The status is forced to online (1) before it is stored and "199" is
						// broadcast.
						rmsg.rStatus.status = 1;
						AppParams.crtRadioStatus = rmsg.rStatus;

						notifyBroadcast("199");
						waitConfirm = false;
					}
					
					if(rmsg.incCall != null) {
						
						//AIR CALLS!!!!!!!!
						if(rmsg.incCall.opCode == 172) {
							// On opcode 172 with the mic released (state 0) during a selected
							// all-call that is not Ended, the call is rewritten in place as an
							// Ended group call with group 3.
							if(rmsg.incCall.mic.mic_state == 0) {
								if(AppParams.CallState != AppParams.Ended) {
									if(AppParams.selCallType == AppParams.AllCall) {
										rmsg.incCall.callType = AppParams.GroupCall;
										rmsg.incCall.groupId = 3;
										rmsg.incCall.callStatus = AppParams.Ended;
									}
								}
							}
						}
						
						// A call type reply is stored as the current call and broadcast as "171".
						if(rmsg.incCall.opCode == 171) {
							SM.Debug("••• TCP  EVENT •••", "##### CALL TYPE REPLY Received #####");
							AppParams.crtIncCall = rmsg.incCall;
							
							notifyBroadcast("171");
						}
						
						//a call with no group and no imei is forwarded as a call status update
						if( rmsg.incCall.groupId == 0 && rmsg.incCall.Imei == 0 && rmsg.incCall.callType != 3) { 
							// For non-TRBO radios a call with group 0, IMEI 0 and callType other
							// than 3 fires the CallStatus event and broadcasts "126".
							if(!AppParams.TRBO) { //PATCH CAUSE FOR TRBO WE ALREADY RECEIVE CALL STATUSES!!
								CallStatus._fireIncomingEvent(rmsg.incCall);

								AppParams.crtIncCall = rmsg.incCall;
								notifyBroadcast("126");
							}
						} else if(rmsg.incCall.opCode == 126) {

							// Opcode 126 is handled only for statuses 0 to 4; any other status is
							// dropped without a broadcast.
							if(rmsg.incCall.callStatus == 2 ||
									rmsg.incCall.callStatus == 3 ||
									rmsg.incCall.callStatus == 4 ||
									rmsg.incCall.callStatus == 0 ||
									rmsg.incCall.callStatus == 1) {

								SM.Debug("••• TCP  EVENT •••", "##### INCOMING CALL Received ##### [" 
										+ IncCall.getCallTypeAsString(rmsg.incCall.callType) + " | " 
										+ rmsg.incCall.Imei + " | " 
										+ rmsg.incCall.groupId + " [Imei|Group] | " 
										+ IncCall.getCallStatusAsString(rmsg.incCall.callStatus) + " [Status] | " 
										+ IncCall.getCallInitiatorAsString(AppParams.USERID, rmsg.incCall.userID) + " [Init User ID]");
								CallStatus._fireIncomingEvent(rmsg.incCall);

								AppParams.crtIncCall = rmsg.incCall;
								notifyBroadcast("126");
							}
						}
					}
					 
					// A new emergency state is stored and broadcast as "230".
					if(rmsg.emerg != null) {
						SM.Debug("••• TCP  EVENT •••", "##### NEW Emergency Received #####");
						AppParams.crtEmergencyState = rmsg.emerg;
						
						notifyBroadcast("230");
					}
				}
			}

			public void onContactsListReceived(TCPEvent event) {

				ArrayList<Contact> contacts = Contact.parseTCPMsg(event.msg().data);
				
				if(contacts.size() > 0) {
					for(Contact cont:contacts) {

						SM.Debug("••• TCP  EVENT •••", "Contact Received - "+cont.toString());
											
						switch(cont.contactType) {

							case Contact.PRIVATE:
							case Contact.GROUP: {
								
								// Private and group contacts are deduplicated by dbID; a contact
								// already present is not updated.
								boolean found = false;
								for(Contact ctc:AppParams.listContacts)
									if(ctc.dbID == cont.dbID) {
										found = true;
										break;
									}
								
								if(!found)
									AppParams.listContacts.add(cont);
								break;
							}

							// ZONE
							case Contact.ZONE: {
								
								// A zone contact renames every zone with the same dbID; only when
								// none matches is a new empty zone added.
								boolean exists = false;
								for(Zone zone:AppParams.listZones) {

									if(zone.dbID == cont.dbID) { // got the zone
										exists = true;
										zone.ZoneName = cont.name; //setting the name and id of this zone
										zone.id = (int) cont.id;
										zone.dbID = cont.dbID;
									}
								}

								if(!exists) {
									Zone z = new Zone();
									z.channelList = new ArrayList<Channel>();
									z.dbID = cont.dbID;
									z.ZoneName = cont.name;
									z.id = (int) cont.id;
									AppParams.listZones.add(z);	
								}
								break;
							}

							// CHANNEL
							case Contact.CHANNEL: {

								// iterate the zones
								boolean foundZone = false;
								// A channel is added to each zone whose dbID equals its
								// parentDB_ID, unless that zone already has a channel with the
								// same id; the list is re-sorted by name after each add.
								for(Zone zone:AppParams.listZones) {

									if(zone.dbID == cont.parentDB_ID) { // got the zone
										foundZone = true;
										//create the channel
										Channel ch = new Channel();
										ch.dbID = cont.dbID;
										ch.chName = cont.name;
										ch.id = (int) cont.id;
										// check if the same channel exists in this zone without duplicating
										boolean found = false;
										for(Channel chan:zone.channelList)
											if(chan.id == ch.id) {
												found = true;
												break;
											}

										if(!found) {
											zone.channelList.add(ch);
											zone.sortChannelListByName();
										}
									}
								}

								// If no parent zone exists yet, a placeholder zone named "N/A"
								// with id 0 keeps the channel; a later zone contact with that dbID
								// renames it through the matching branch above.
								if(!foundZone) {
									Zone z = new Zone();
									z.dbID = cont.parentDB_ID;
									z.id = 0;
									z.ZoneName = "N/A";

									Channel ch = new Channel();
									ch.dbID = cont.dbID;
									ch.chName = cont.name;
									ch.id = (int) cont.id;
									z.channelList.add(ch);
									AppParams.listZones.add(z);	
								}
								break;
							}
						}
					}

					// Sent once per non-empty batch, after every contact has been merged.
					notifyBroadcast("226");
					notifyBroadcast("204"); //since we have zones and channels, we should use them
				}
			}

			public void onTextMessagesListReceived(TCPEvent event) {

				SM.Debug("••• TCP  EVENT •••", "##### TextMessages Received #####");
				
				ArrayList<PadTextMessage> messages = PadTextMessage.parseTCPMsg(event.msg().data);

				// Each message that is new by dbID triggers "225" carrying the whole received
				// list, so a batch with three new messages broadcasts three times.
				if(messages.size() > 0) {
					
					for(PadTextMessage textMsg:messages) {
						
						if(addTextMessageToHash(textMsg))
							notifyBroadcast("225", messages);
					}
				}
			}

			public void onNewSMSReceived(TCPEvent event) {

				SM.Debug("••• TCP  EVENT •••", "##### NEW SMS Received #####");

				//convert the data to usable variables / objects / strings ... asap
				TCPmsg msg = event.msg();
				// The data is "dbID#radioID#text"; an incoming message is stored with status 2.
				String[] tempArr = msg.data.split("#");

				PadTextMessage p = new PadTextMessage();
				p.isOutgoing = false;
				p.message = tempArr[2];
				p.radioID = Long.parseLong(tempArr[1]);
				p.dbID = Long.parseLong(tempArr[0]);
				p.seqID = msg.seqID;
				p.status = 2;

				try {
					// The seqID's second dot-separated part is the timestamp: "1.32784329" becomes
					// "1#32784329", which gives 32784329.
					p.timeGMT = Long.parseLong(msg.seqID.replace(".", "#").split("#")[1]);
				}catch(Exception ex){
					SM.Debug("new sms received exception", ex.toString());
					p.timeGMT = 0;	
				};
				
				// When the timestamp is missing or zero, the current time in seconds is used.
				if(p.timeGMT == 0)
					p.timeGMT =  Calendar.getInstance(Locale.getDefault()).getTime().getTime()/1000;
				
				p.userID = (int)AppParams.USERID;

				AppParams.crtReceivedTextMessage = p;

				// With no messages cached at all, the full list is requested (opcode 25 with "0",
				// the single-argument form) instead of caching just this one.
				if(AppParams.hashTextMessagesByRadioID.size() == 0) {
					executeNetworkStuff(new String[]{"25", "0"});
				} else { //just add it to our hash
					
					if(AppParams.hashTextMessagesByRadioID.size() != 0)
						addTextMessageToHash(p);
				}

				// "132" goes out before the banner is shown; the banner then reads the sender and
				// text from imei and mess.
				notifyBroadcast("132");

				imei = String.valueOf(p.radioID);
				mess = p.message;
				myHandler.post(UpdateResults);
			}

			public void onTCPConnectionDown(boolean previousConnectionWasUP) {

				// whenBackPressed with tcpDown tears down timers, the receiver and the binding and
				// then ends the process.
				whenBackPressed(AppParams.ActivityResult.tcpDown);

				slideTabsText.setText(getString(R.string.connectionError));
				textViewNMFrom.setText(getString(R.string.tcpConnection));
				textViewNMMessage.setText("");
				imageViewPopUp.setImageResource(R.drawable.error);
				
				if(AppParams.DEMO)
					layoutNewMessage.setVisibility(View.GONE);
				else
					layoutNewMessage.setVisibility(View.VISIBLE);

				notifyBroadcast("677");
				enableButtons();
				lastTCPstatus = tcp.isConnectionUP;
			}

			public void onTCPConnectionUp(boolean previousConnectionWasUP) {
				
				// The listener may be called off the UI thread, so hiding the banner is posted.
				myHandler.post(new Runnable() {
					
					public void run() {

						if(layoutNewMessage.getVisibility() == View.VISIBLE)
							layoutNewMessage.setVisibility(View.GONE);
					}
				});

				// if the last state was DOWN
				if (!lastTCPstatus && radioActivity != null && AppParams.crtRadio != null) {
					// Only a down-to-up transition with the radio tab and a current radio set
					// broadcasts "679" and waits for confirmation.
					notifyBroadcast("679");
					waitConfirm = true;
				}
				lastTCPstatus = tcp.isConnectionUP;
			}

			public void onTCPConnectionStatusReceived(boolean isConnectionUp, boolean previuosWasConnectionUp) {}

			public void onRecordingPlayReceived(TCPEvent event) {
				SM.Debug("••• TCP  EVENT •••", "##### NEW Recording Play Received #####");

				//convert the data to usable variables / objects / strings ... asap
				TCPmsg msg = event.msg();
				// The data is "userID#dbID#result#bytes_length"; the length is parsed only when
				// result is not 2, and then the result is broadcast as "228".
				String[] tempArr = msg.data.split("#");
				
				AppParams.crtPlayingRecording.userID = Integer.parseInt(tempArr[0]);
				AppParams.crtPlayingRecording.dbID = Integer.parseInt(tempArr[1]);
				AppParams.crtPlayingRecording.result = Integer.parseInt(tempArr[2]);
				if(AppParams.crtPlayingRecording.result != 2)
					AppParams.crtPlayingRecording.bytes_length  = Integer.parseInt(tempArr[3]);
				
				if(AppParams.crtPlayingRecording.result != 0 && AppParams.crtPlayingRecording.result != 1) {
					int result = AppParams.crtPlayingRecording.result;
				}
				
				notifyBroadcast("228");
			}

			public void onRecordingsListReceived(TCPEvent event) {

				SM.Debug("••• TCP  EVENT •••", "##### Recordings Received #####");
				
				ArrayList<PadRecording> recordings = PadRecording.parseTCPMsg(event.msg().data);
				
				if(recordings.size() > 0) {
					
					// Recordings are keyed by dbID; each new one is stored and triggers "227" with
					// the whole received list.
					for(PadRecording rec:recordings)
						if(!AppParams.listRecordings.containsKey(rec.dbID)) {
							
							AppParams.listRecordings.put(rec.dbID, rec);
							notifyBroadcast("227",  recordings);
						}
				}
			}
		});
		
		// Asking the handler to fire its state event lets the new listener learn the current
		// connection state immediately.
		if (tcp != null)
			tcp.triggerTCPConnectionStateEvent();
		
		// Requests zone and channel for the current radio's id with zone 0 and channel 0 via
		// opcode 104; AppParams.crtRadio must already be set.
		executeNetworkStuff(new String[]{"104", String.valueOf(AppParams.crtRadio.id), String.valueOf(AppParams.crtRadio.id), "0", "0"});
	}
	
	
	/**
	 * The tab activities listen for these numeric action strings; this form carries no extras.
	 */
	private void notifyBroadcast(String action) {

		Intent intent = new Intent();
		intent.setAction(action);
		getBaseContext().sendBroadcast(intent);
	}

	/**
	 * Action "901" carries a parsed boolean under "tether"; every other action wraps the object
	 * and the action in a SerializedObject under "extra".
	 */
	private void notifyBroadcast(String action, Object object) {

		Intent intent = new Intent();
		intent.setAction(action);

		if(action == "901")
			intent.putExtra("tether", Boolean.parseBoolean((String)object));
		else 
			intent.putExtra("extra", new SerializedObject(object, action));

		getBaseContext().sendBroadcast(intent);
	}

	/**
	 * Two-level table: radioID to a table of messages keyed by dbID. It returns true only when it
	 * inserts; an existing dbID keeps its old entry.
	 */
	private boolean addTextMessageToHash(PadTextMessage textMsg) {

		if(AppParams.hashTextMessagesByRadioID.get(textMsg.radioID) == null)
			AppParams.hashTextMessagesByRadioID.put(textMsg.radioID, new Hashtable<Long, PadTextMessage>());

		Hashtable<Long, PadTextMessage> listMsg = AppParams.hashTextMessagesByRadioID.get(textMsg.radioID);
		boolean added = false;

		if(!listMsg.containsKey(textMsg.dbID)) {
			listMsg.put(textMsg.dbID, textMsg);
			added = true;
		}

		return added;
	}

	/**
	 * Finds the message with the same seqID in that radio's table and copies the status; returns
	 * whether one matched. A table for the radioID must already exist.
	 */
	private boolean acknowledgeTextMessageFromHash(PadTextMessage textMsg) {

		Hashtable<Long, PadTextMessage> listMsg = AppParams.hashTextMessagesByRadioID.get(textMsg.radioID);
		boolean ackReceivedToHash = false;

		for (Iterator<Map.Entry<Long, PadTextMessage>> it = listMsg.entrySet().iterator(); it.hasNext();) {

			@SuppressWarnings("rawtypes")
			Map.Entry pairs = (Map.Entry) it.next();
			PadTextMessage tm = (PadTextMessage) pairs.getValue();

			if(tm.seqID.equals(textMsg.seqID)) {
				tm.status = textMsg.status;
				ackReceivedToHash = true;
				break;
			}
		}

		return ackReceivedToHash;
	}
	
	/**
	 * A sender id that does not parse becomes -1. Through getVehicleById an unknown id such as 555
	 * shows as "555".
	 */
	private void updateResultsInUi(String animation) {
		
		int id = -1;
		try {
			id = Integer.parseInt(imei);
		}catch(Exception ex) {SM.Exception(ex.toString());}
		
		imageViewPopUp.setImageResource(R.drawable.message);
		slideTabsText.setText(getString(R.string.newMessage));
		textViewNMFrom.setText(getString(R.string.from)+": "+(getVehicleById(id)).name);
		textViewNMMessage.setText(getString(R.string.message)+" "+mess);
		layoutNewMessage.setVisibility(View.VISIBLE);
		
		// "realpha" picks the realpha animation and any other value the alpha one; the banner
		// hides when the animation ends.
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha);
		if (animation.equals("realpha"))
			anim = AnimationUtils.loadAnimation(this, R.anim.realpha);
		anim.reset();
		layoutNewMessage.clearAnimation();
		layoutNewMessage.startAnimation(anim);
		anim.setAnimationListener(new AnimationListener() {
			
			public void onAnimationStart(Animation animation) {}
			
			public void onAnimationRepeat(Animation animation) {}
			
			public void onAnimationEnd(Animation animation) {
				layoutNewMessage.setVisibility(View.GONE);
			}
		});
		
		// Every banner is followed by a system notification when notifications are enabled.
		createNotification(AppParams.messageNotif);
	}
	
	private void createNotification(int icon) {

		if(AppParams.NOTIFICATIONS) {
			
			// Runs only when notifications are enabled; the manager is kept in a field so other
			// methods can cancel the notification later.
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			String tickerText = applicationName+": "+getString(R.string.notificationMessage)+" "+imei;
			String contentTitle = getString(R.string.notificationMessage)+" "+imei;
			String contentText = "\""+mess+"\"";

			//intent for notification
			notificationIntent  = new Intent(this, NotificationActivity.class);
			notificationIntent.putExtra("key", icon);
			// messageNotif is mapped to R.drawable.message, which serves as both the icon and the
			// notification id that cancelNotification and whenBackPressed cancel.
			icon = (icon == AppParams.messageNotif) ? R.drawable.message : icon;
			Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());
			mNotificationManager.cancel(icon);
			// Tapping opens NotificationActivity with the original icon code in "key"; auto-cancel
			// removes the entry and the new_sms raw resource is the sound.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 1, notificationIntent,  Intent.FLAG_ACTIVITY_NEW_TASK);                  
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.number = 1;
			notification.tickerText = tickerText;
			notification.sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_sms);

			mNotificationManager.notify(icon, notification);
		}
	}

	@Override
	public void executeNetworkStuff(String[] o) {
		// A new task per request; element 0 is the opcode that ConnectTaskTCP switches on.
		new ConnectTaskTCP().execute(o);
	}

	@Override
	public void recreateTCPConnection() {
		// After the service rebuilds the connection, opcode 678 with "false" refreshes the tcp
		// handle without registering a second listener; myService must be bound.
		myService.stopTCPConnection();
		myService.recreateTCPConnection();

		executeNetworkStuff(new String[]{"678", String.valueOf(false)});
	}	
	
	/**
	 * sending MESSAGE to Controller
	 */
	@Override
	/**
	 *  OPCODE 24
	 */
	public void sendSMS(String seqId, long sc_id, String txt) {
		
		// Frame "#24#user#sc_id#text#": user 7, sc_id 101 and "hi" give "#24#7#101#hi#".
		if (tcp != null) {
			boolean res = tcp.Write(seqId, "#24#" + AppParams.USERID + "#" + sc_id + "#" + txt + "#");

			if (res)
				SM.Debug("Message (SendSMS) sent to app server sc_id:" + sc_id + " txt:" + txt);
			else
				SM.Debug("Could not send message(SendSMS)!!");
		}
	}
	
	@Override
	/**
	 * 	OPCODE 130
	 */
	public void sendEmergency(int onOFF) {
		
		boolean res = false;

		if(tcp != null) {
			// onOFF 1 writes "#30#130#1#"; any other value writes the off frame "#30#130#3#".
			if(onOFF == 1)
				res = tcp.Write("0.0", "#30#130#1#");
			else
				res = tcp.Write("0.0", "#30#130#3#");
		}

		if (res) 
			SM.Debug("Message (SendEmergency) sent to app server onOFF:"+onOFF);
		else 
			SM.Debug("Could not send message(SendEmergency)!!");
	}
	
	@Override
	/**
	 * 	OPCODE 130
	 */
	public void sendEmergency(int onOFF, long group_id) {
		
		boolean res = false;
		String sendTxt = "";

		if(onOFF == 1)
			sendTxt = "#30#130#1#" + group_id + "#" + AppParams.USERID + "#";
		else
			sendTxt = "#30#130#3#" + group_id + "#" + AppParams.USERID + "#";

		// With a group, the frame adds group and user: onOFF 1, group 5 and user 7 give
		// "#30#130#1#5#7#".
		if(tcp != null)
			res = tcp.Write("0.0", "#30#130#" + ((onOFF==1) ? "1" : "3") + "#" + group_id + "#" + AppParams.USERID + "#");

		if (res) 
			SM.Debug("Message (SendEmergency) sent to app server onOFF:"+onOFF);
		else 
			SM.Debug("Could not send message(SendEmergency)!!");
	}

	/*
	 * GET CONTACT BY ID
	 */
	@Override
	public Contact getVehicleById(long id_contact) {
		
		// A linear search by contact id; when nothing matches, a new Contact named after the id is
		// returned and not added to the list.
		Contact ct = new Contact();
		for (Contact contact : AppParams.listContacts) {

			if(contact.id == id_contact)
				return contact; 
		}
		
		ct.name = String.valueOf(id_contact);

		return ct;
	}

	/**
	 * RADIO
	 */
	@Override
	/**
	 * 	OPCODE 104
	 */
	public void getSetZoneAndChannel(int gwID, int rgwID, int zoneNR, int channelNR) {
		
		boolean res = false;

		// Frame "#30#104#gw#rgw#zone#channel#user#": 3, 3, 0, 0 with user 7 give
		// "#30#104#3#3#0#0#7#".
		if (tcp != null)
			res = tcp.Write("0.0", "#30#104#" + gwID + "#" + rgwID + "#" + zoneNR + "#" + channelNR + "#" + AppParams.USERID + "#");

		if (res) 
			SM.Debug("Message (GetSetZoneAndChannel) sent to app server zoneNR:"+zoneNR +" channelNR:"+ channelNR);
		else 
			SM.Debug("Could not send message(GetSetZoneAndChannel)!!!");
	}

	public void AirPadInit() {

		// will keep sending the request every 2 seconds until it is written
		final Timer t = new Timer();
		// Starts after 500 ms and retries every 2000 ms; a null tcp counts as a failed write. The
		// timer cancels itself on the first successful write, and AppParams.crtRadio must be set.
		t.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {

				boolean res = false;

				res = (tcp == null) ? false : tcp.Write("0.0", "#19#" + AppParams.crtRadio.ip + "&" + AppParams.crtRadio.id + "#");
				if(res) {
					SM.Debug("Message (AirPadInit) sent to controller");

					t.cancel();
					t.purge();
				}
			}
		}, 500, 2000);
	}
	
	/**
	 * 	SET IN CLASS THE IMAGE LOADING
	 */
	private void setIcon4ButtonLogo() 
	{
		// The red icon is the default when TYPE matches none of the checked values.
		int imageResource = R.drawable.ic_tab_radiopod_selected_red;

		if (AppParams.TYPE.equals("AIR")) {

			if(getPackageName().contains("radiopad")) {

				imageResource = R.drawable.ic_tab_radiopad_selected_red;
				layoutLoading.setBackgroundResource(R.drawable.radiopad_gui_red);
			}else {

				imageResource = R.drawable.ic_tab_radiopod_selected_red;
				layoutLoading.setBackgroundResource(R.drawable.radiopod_gui_red);
			}
			
		} else if(AppParams.TYPE.equals("MOTOPAD-TRBO")) { 
				
			//DEMO
			if(AppParams.DEMO) {
				
				if(getPackageName().contains("motopad")) {

					imageResource = R.drawable.ic_tab_motopad_trbo_selected_demo;
					layoutLoading.setBackgroundResource(R.drawable.motopad_gui);
					
				}else {

					imageResource = R.drawable.ic_tab_motopad_trbo_selected_demo;
					layoutLoading.setBackgroundResource(R.drawable.motopad_gui);
				}
				
			} else { //NOT DEMO
				
				if(getPackageName().contains("motopad")) {
					
					imageResource = R.drawable.ic_tab_motopad_trbo_selected;
					layoutLoading.setBackgroundResource(R.drawable.motopad_gui);
					
				} else {

					imageResource = R.drawable.ic_tab_motopad_trbo_selected;
					layoutLoading.setBackgroundResource(R.drawable.motopad_gui);
				}
			}
			
		} else if(AppParams.TYPE.equals("MOTOPAD-TETRA")) { 
			
			//DEMO
			if(AppParams.DEMO) {
				
				if(getPackageName().contains("motopad")) {

					imageResource = R.drawable.ic_tab_motopad_tetra_selected_demo;
					layoutLoading.setBackgroundResource(R.drawable.motopad_gui);
				} else {

					imageResource = R.drawable.ic_tab_motopad_tetra_selected_demo;
					layoutLoading.setBackgroundResource(R.drawable.motopad_gui);
				}

			} else { //NOT DEMO
				
				if(getPackageName().contains("motopad")) {
					
					imageResource = R.drawable.ic_tab_motopad_tetra_selected;
					layoutLoading.setBackgroundResource(R.drawable.motopad_gui);
					
				} else {

					imageResource = R.drawable.ic_tab_motopad_tetra_selected;
					layoutLoading.setBackgroundResource(R.drawable.motopad_gui);
				}
			}
			
		} else if (AppParams.TYPE.equals("RADIOPAD")) {
			
			if (AppParams.DEMO) {
				
				if (getPackageName().contains("radiopad")) { 

					if(AppParams.TRBO) {
						
						imageResource = R.drawable.ic_tab_radiopad_selected_demo;
					} else if(!AppParams.SEPURA) {
					
						imageResource = R.drawable.ic_tab_radiopad_selected_demo_tetra;
					} else if(AppParams.SEPURA) {
						
						imageResource = R.drawable.ic_tab_radiopad_selected_demo_sepura;
					}
					
				} else {

					if(AppParams.TRBO) {
						
						imageResource = R.drawable.ic_tab_radiopod_selected_demo;
					} else if(!AppParams.SEPURA) {
					
						imageResource = R.drawable.ic_tab_radiopod_selected_demo_tetra;
					} else if(AppParams.SEPURA) {
						
						imageResource = R.drawable.ic_tab_radiopod_selected_demo_tetra;
					}
					
					// Only this demo branch sets a loading background; the other branch of this
					// demo case leaves the overlay's background as it is.
					layoutLoading.setBackgroundResource(R.drawable.radiopod_gui);
				}

			} else { //NOT DEMO
				
				if(AppParams.TRBO) {
					
					if (getPackageName().contains("radiopad")) {
						
						imageResource = R.drawable.ic_tab_radiopad_selected;	
						layoutLoading.setBackgroundResource(R.drawable.radiopad_gui);
					} else {
						
						imageResource = R.drawable.ic_tab_radiopod_selected;
						layoutLoading.setBackgroundResource(R.drawable.radiopod_gui);
					}
				} else {
				
					if (getPackageName().contains("radiopad")) {

						imageResource = R.drawable.ic_tab_radiopad_selected_tetra;	
						layoutLoading.setBackgroundResource(R.drawable.radiopad_gui);
						
					} else {

						imageResource = R.drawable.ic_tab_radiopod_selected_tetra;	
						layoutLoading.setBackgroundResource(R.drawable.radiopod_gui);
					}
				}
			}
		}
		
		// Nothing is applied before createNewMenu has found the About entry.
		if(rlAbout != null) {
			
			ImageView imageViewAbout = (ImageView) findViewById(R.id.imageViewAbout);
			imageViewAbout.setImageResource(imageResource);
		}
	}

	/**
	 * 	CREATE DEMO CONTACTS
	 */
	private void createDemoContacts() {

		//contacts
		AppParams.listContacts.add(new Contact(28, "Base 128", Contact.PRIVATE, 0, 0));
		// The demo contacts go straight into the shared list that getVehicleById searches.
		AppParams.listContacts.add(new Contact(101, "Demo 101", Contact.PRIVATE, 1, 0));
		AppParams.listContacts.add(new Contact(102, "Demo 102", Contact.PRIVATE, 2, 0));
		AppParams.listContacts.add(new Contact(1, "Call 1", Contact.GROUP, 3, 0));
		AppParams.listContacts.add(new Contact(2, "Call 2", Contact.GROUP, 4, 0));
		AppParams.listContacts.add(new Contact(124, "Base 124", Contact.PRIVATE, 5, 0));

		//creating some zones
		Zone z1 = new Zone();
		z1.dbID = 1;
		z1.id = 1;
		z1.ZoneName = "Zone 1";

		Channel ch0 = new Channel(0,0, "Channel 8");
		Channel ch1 = new Channel(1,1, "Channel 1");
		Channel ch2 = new Channel(2,2, "Channel 2");
		Channel ch3 = new Channel(3,3, "Channel 3");
		Channel ch4 = new Channel(4,4, "Channel 4");
		z1.channelList.add(ch0);
		z1.channelList.add(ch1);
		z1.channelList.add(ch2);
		z1.channelList.add(ch3);
		z1.channelList.add(ch4);

		Zone z2 = new Zone();
		z2.dbID = 2;
		z2.id = 2;
		z2.ZoneName = "Zone 2";

		Channel ch5 = new Channel(5,5, "Ch 5 [Z2]");
		Channel ch6 = new Channel(6,6, "Ch 6 [Z2]");
		z2.channelList.add(ch5);
		z2.channelList.add(ch6);


		AppParams.listZones.add(z1);
		AppParams.listZones.add(z2);

		// The current zone and channel become the first ones added: Zone 1 and "Channel 8".
		AppParams.crtZone = AppParams.listZones.get(0);
		AppParams.crtChannel = AppParams.crtZone.channelList.get(0);

		//messages

		long time = Calendar.getInstance().getTime().getTime() / 1000;

		// Timestamps are in seconds relative to now, so time - 65 is 65 seconds ago;
		// addTextMessageToHash files each message by radio and dbID.
		addTextMessageToHash(new PadTextMessage(1, 1, 101, true, "this is a demo message", time - 65, 1, "1.32784329"));
		addTextMessageToHash(new PadTextMessage(2, 1, 101, false, "this is a demo message reply", time - 32, 1, "1.32784329"));
		addTextMessageToHash(new PadTextMessage(3, 1, 101, true, "not ack message", time, 0, "1.32784329"));
		addTextMessageToHash(new PadTextMessage(4, 1, 104, false, "hello", time - 3, 1, "1.32784329"));

		//recordings
		AppParams.listRecordings.put(1, new PadRecording(1, 1, 103, true, 0, 1, time - 165, 13));
		// The recordings are keyed 1 to 5, matching each recording's first constructor argument.
		AppParams.listRecordings.put(2, new PadRecording(2, 1, 101, true, 101, 3, time - 65, 3));
		AppParams.listRecordings.put(3, new PadRecording(3, 1, 1, false, 104, 2, time - 32, 7));
		AppParams.listRecordings.put(4, new PadRecording(4, 1, 107, false, 107, 1, time - 12, 7));
		AppParams.listRecordings.put(5, new PadRecording(5, 1, 101, false, 123, 3, time, 3));
	}
	
	/**
	 * create new menu
	 */
	private void createNewMenu() {
		
		// Clicking the menu background closes the menu; each tab button routes to
		// menuButtonClicked and About opens the About dialog.
		relativeLayoutMenu = (RelativeLayout) findViewById(R.id.relativeLayoutMenu);
		relativeLayoutMenu.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				showMenu(false);
			}
		});
		
		rlMessage = (RelativeLayout) findViewById(R.id.rlMessage);
		rlAbout = (RelativeLayout) findViewById(R.id.rlAbout);
		rlRadio = (RelativeLayout) findViewById(R.id.rlRadio);
		rlRecordings = (RelativeLayout) findViewById(R.id.rlRecordings);
		rlSettings = (RelativeLayout) findViewById(R.id.rlSettings);

		rlMessage.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				menuButtonClicked(AppParams.Tabs.message);
			}
		});
		
		rlAbout.setOnClickListener(logoClickListener);
		
		rlRadio.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				menuButtonClicked(AppParams.Tabs.radio);
			}
		});
		
		rlRecordings.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				menuButtonClicked(AppParams.Tabs.recordings);
			}
		});
		
		rlSettings.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				menuButtonClicked(AppParams.Tabs.setup);
			}
		});
	}
	
	/**
	 * 	called when a menu button is clicked
	 * @param selectedTab
	 */
	private void menuButtonClicked(AppParams.Tabs selectedTab) {
		
		// A branch acts only when the chosen tab differs from crtTab; clicking the current tab
		// does nothing, not even closing the menu. Each branch closes the menu, marks one button
		// selected, switches by tag and records crtTab.
		if(selectedTab == AppParams.Tabs.message && AppParams.crtTab != AppParams.Tabs.message) {
			
			showMenu(false);
			
			rlMessage.setSelected(true);
			rlRadio.setSelected(false);
			rlRecordings.setSelected(false);
			rlSettings.setSelected(false);

			tabHost.setCurrentTabByTag("Text");
			AppParams.crtTab = AppParams.Tabs.message;
			
		} else if(selectedTab == AppParams.Tabs.radio && AppParams.crtTab != AppParams.Tabs.radio) {
			
			showMenu(false);
			
			rlMessage.setSelected(false);
			rlRadio.setSelected(true);
			rlRecordings.setSelected(false);
			rlSettings.setSelected(false);
			
			tabHost.setCurrentTabByTag("Radio");
			AppParams.crtTab = AppParams.Tabs.radio;
		
		} else if(selectedTab == AppParams.Tabs.recordings && AppParams.crtTab != AppParams.Tabs.recordings) {
			
			showMenu(false);
			
			rlMessage.setSelected(false);
			rlRadio.setSelected(false);
			rlRecordings.setSelected(true);
			rlSettings.setSelected(false);
			
			tabHost.setCurrentTabByTag("Recordings");
			AppParams.crtTab = AppParams.Tabs.recordings;
		
		} else if(selectedTab == AppParams.Tabs.setup && AppParams.crtTab != AppParams.Tabs.setup) { 
			
			showMenu(false);
			rlMessage.setSelected(false);
			rlRadio.setSelected(false);
			rlRecordings.setSelected(false);
			rlSettings.setSelected(true);
			tabHost.setCurrentTabByTag("Setup");
			AppParams.crtTab = AppParams.Tabs.setup;
		}
	}

	/**
	 * This two-argument form does nothing; opcode 99 calls the no-argument version below.
	 */
	@Override
	public void getRadioStatus(int gwID, int rgwID) {}

	/**
	 * 	OPCODE 99
	 */
	public void getRadioStatus() {

		// Every send method sleeps 300 ms before writing, so requests queued back to back are
		// spaced out; they normally run on a ConnectTaskTCP thread, not the UI thread.
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {}

		boolean res = false;

		// Frame "#30#99#user#", e.g. "#30#99#7#" for user 7.
		if (tcp != null)
			res = tcp.Write("0.0", "#30#99#" + AppParams.USERID + "#");

		if (res)
			SM.Debug("AppServer", "Message (GetRadioStatus) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(GetRadioStatus)!!");
	}

	/**
	 * 	OPCODE 91
	 */
	public void sendPing() {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {}

		boolean res = false;

		// "#91#" carries no user id; only failures are logged, and success shows up as a pong
		// updating lastPongTime.
		if (tcp != null)
			res = tcp.Write("0.0", "#91#");

		if (!res)
			SM.Debug("AppServer", "Could not send message(PING)!!");
	}

	@Override
	public void sendPTT(int callType, long id) {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Frame "#30#type#0.0.id#user#": type 11, id 5 and user 7 give "#30#11#0.0.5#7#".
		if (tcp != null)
			res = tcp.Write("0.0", "#30#" + callType + "#0.0." + id + "#" + AppParams.USERID + "#");

		if (res)
			SM.Debug("AppServer", "Message (SendPTT) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(SendPTT)!!");
	}

	/**
	 * 	OPCODE 161
	 */
	@Override
	public void sendCallType(int callType, long id) {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Frame "#30#161#type#0.0.id#" with no user id: type 1 and id 5 give "#30#161#1#0.0.5#".
		if (tcp != null)
			res = tcp.Write("0.0", "#30#161#" + callType + "#0.0." + id + "#");

		if (res)
			SM.Debug("AppServer", "Message (SendCallType) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(SendCallType)!!");
	}

	/**
	 * 	OPCODE 160
	 */
	@Override
	public void sendDekey() {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Frame "#30#160#user#".
		if (tcp != null)
			res = tcp.Write("0.0", "#30#160#" + AppParams.USERID + "#");

		if (res)
			SM.Debug("AppServer", "Message (SendDekey) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(SendDekey)!!");
	}

	/**
	 * 	OPCODE 98
	 */
	@Override
	public void sendReset() {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Frame "#30#98#user#".
		if (tcp != null)
			res = tcp.Write("0.0", "#30#98#" + AppParams.USERID + "#");

		if (res)
			SM.Debug("AppServer", "Message (sendRESET) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(sendRESET)!!");
	}

	/**
	 * 	OPCODE 25
	 */
	public void sendTMListReq(long timeGMT) {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Time-based list request: onNewSMSReceived's request with "0" becomes "#25#7#0#" for user
		// 7.
		if (tcp != null)
			res = tcp.Write("0.0", "#25#" + AppParams.USERID + "#" + timeGMT + "#");

		if (res)
			SM.Debug("AppServer", "Message (TM LIST REQ) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(TM LIST REQ)!!");
	}

	/**
	 * 	OPCODE 25
	 */
	public void sendTMListReq(long radioID, int startingPoint, int limit) {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Paged list for one radio: radio 101, start 0 and limit 20 give "#25#7#101#0#20#".
		if (tcp != null)
			res = tcp.Write("0.0", "#25#" + AppParams.USERID + "#" + radioID + "#" + startingPoint + "#" + limit + "#");

		if (res)
			SM.Debug("AppServer", "Message (TM LIST REQ) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(TM LIST REQ)!!");
	}

	/**
	 * 	OPCODE 27
	 */
	public void sendRecordingsListReq(long timeGMT) {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Time-based recordings request "#27#user#time#".
		if (tcp != null)
			res = tcp.Write("0.0", "#27#" + AppParams.USERID + "#" + timeGMT + "#");

		if (res)
			SM.Debug("AppServer", "Message (RECORDINGS LIST REQ) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(RECORDINGS LIST REQ)!!");
	}

	/**
	 * 	OPCODE 27
	 */
	public void sendRecordingsListReq(int startingPoint, int limit) {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Paged recordings request with no radio id: start 0 and limit 20 give "#27#7#0#20#".
		if (tcp != null)
			res = tcp.Write("0.0", "#27#" + AppParams.USERID + "#" + startingPoint + "#" + limit + "#");

		if (res)
			SM.Debug("AppServer", "Message (RECORDINGS LIST REQ) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(RECORDINGS LIST REQ)!!");
	}

	/**
	 * 	OPCODE 28
	 */
	public void sendRecordingReq(int dbID) {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// Requests one recording by dbID: "#28#user#dbID#".
		if (tcp != null)
			res = tcp.Write("0.0", "#28#" + AppParams.USERID + "#" + dbID + "#");

		if (res)
			SM.Debug("AppServer", "Message (RECORDING REQ) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(RECORDING REQ)!!");
	}

	/**
	 * 	OPCODE 26
	 */
	public void getContacts() {

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		boolean res = false;

		// The contacts request is the fixed frame "#26#1#", independent of the user.
		if (tcp != null)
			res = tcp.Write("0.0", "#26#1#");

		if (res)
			SM.Debug("AppServer", "Message (getContacts) sent to app server");
		else
			SM.Debug("AppServer", "Could not send message(getContacts)!!");
	}

	/**
	 * 	OPCODE 19
	 */
	public boolean ConnectionReq(String username, String password) {

		boolean res = false;

		if (tcp != null) {
			// The timestamp is in seconds; the password is sent as its MD5 hex, giving
			// "#19#radioIP&radioID#user#md5#seconds#". Returns the write result, or false when tcp
			// is null.
			long timeGMT = Calendar.getInstance().getTime().getTime() / 1000;
			res = tcp.Write("0.0", "#19#" + AppParams.RADIOIP + "&" + AppParams.RADIOID + "#" + username + "#" + md5(password) + "#" + timeGMT + "#");

			if (res)
				SM.Debug("AppServer", "Message sent to app server");
			else
				SM.Debug("AppServer", "Could not send message!!");
		}

		return res;
	}

	@Override
	public void startAudioHandler() {}

	@Override
	public void enableMenuButtons(boolean enable) {

		// Disables the buttons only when asked to during a call on the radio tab; any other call
		// enables all four.
		if(!enable && AppParams.inCall && AppParams.crtTab == AppParams.Tabs.radio) {
			rlMessage.setEnabled(false);
			rlRadio.setEnabled(false);
			rlRecordings.setEnabled(false);
			rlSettings.setEnabled(false);
		} else {
			rlMessage.setEnabled(true);
			rlRadio.setEnabled(true);
			rlRecordings.setEnabled(true);
			rlSettings.setEnabled(true);
		}
	}

	@Override
	public void setRadioActivity(AbstractRadioActivity radioActivity) {
		// Stored so radio events, audio start/stop and Bluetooth PTT can reach the radio tab;
		// events arriving before this are dropped.
		this.radioActivity = radioActivity;
	}

	@Override
	public void setMessagesActivity(AbstractMessagesActivity messageActivity) {
		this.messageActivity = messageActivity;
	}

	@Override
	public void unregisterReceivers(BroadcastReceiver receiver) {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		unregisterReceiver(receiver);
	}

	@Override
	public void cancelNotification(int drawable) {
		// Cancels the notification posted under R.drawable.message, the id createNotification uses
		// for messages.
		if(mNotificationManager != null)
			mNotificationManager.cancel(R.drawable.message);
	}

	@Override
	public void stopTethering() {
		if(bluetoothTether != null)
			bluetoothTether.Stop();
	}

	@Override
	public void stopAudio() {
		if(radioActivity != null)
			radioActivity.stopAudioHandler();
	}

	@Override
	public void stopTCP() {
		// Stops the handler fetched from the service; the tcp field keeps the reference.
		if(tcp != null)
			tcp.Stop();
	}

	@Override
	public void removeITCPListener() {
		// Clears every listener on the parser, including the one TCPinit added, so server events
		// stop reaching this class.
		if(tcpParser != null)
			tcpParser.clearITCPListeners();
	}

	/**
	 * runs the request identified by the opcode in params[0] off the UI thread
	 */
	public class ConnectTaskTCP extends AsyncTask<String, Void, TCPhandler> {

		/**
		 * The result is always null and no onPostExecute uses it; all work happens in the send
		 * methods.
		 */
		@Override
		protected TCPhandler doInBackground(String... params) {

			try {
				// Element 0 must parse as an opcode; any exception, such as a bad number or a
				// missing element, is only logged.
				switch(Integer.parseInt(params[0])) {

					case 19:
						ConnectionReq(params[1], params[2]);
						break;

					case 24:
						sendSMS(params[1], Integer.parseInt(params[2]), params[3]);
						break;

					case 25:
						// {"25","0"} has 2 elements and takes the time-based form, 4 elements take
						// the paged form, and exactly 3 throws on params[3] and is only logged.
						if(params.length < 3)
							sendTMListReq(Integer.parseInt(params[1]));
						else
							sendTMListReq(Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]));
						break;

					case 26:
						getContacts();
						break;

					case 27:
						// 2 elements pick the time-based form and 3 or more the paged form.
						if(params.length < 3)
							sendRecordingsListReq(Integer.parseInt(params[1]));
						else
							sendRecordingsListReq(Integer.parseInt(params[1]), Integer.parseInt(params[2]));
						break;

					case 28:
						sendRecordingReq(Integer.parseInt(params[1]));
						break;

					case 91:
						sendPing();
						break;

					case 98:
						sendReset();
						break;

					case 99:
						getRadioStatus();
						break;

					case 104:
						getSetZoneAndChannel(Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]), Integer.parseInt(params[4]));
						break;

					case 130:
						try {
							// {"130","true"} has no group, so params[2] throws
							// ArrayIndexOutOfBoundsException, an IndexOutOfBoundsException, and
							// the catch sends the group-less frame with onOFF 1; "false" maps to
							// 0, the off frame.
							sendEmergency(Boolean.parseBoolean(params[1]) ? 1 : 0, Integer.parseInt(params[2]));
						} catch (IndexOutOfBoundsException e) {
							// no group id was given
							sendEmergency(Boolean.parseBoolean(params[1]) ? 1 : 0);
						}
						break;

					case 160:
						sendDekey();
						break;

					case 161:
						sendCallType(Integer.parseInt(params[1]), Integer.parseInt(params[2]));
						break;

					case 678:
						// Fetches the handle; "true" also posts TCPinitRUN to register the
						// listener on the UI thread, while "false" from recreateTCPConnection only
						// refreshes the handle.
						if(myService != null) {
							tcp = myService.getTCPConnection();
							if(Boolean.parseBoolean(params[1]))
								myHandler.post(TCPinitRUN);
						}
						break;

					case 1313:
						// Used by whenBackPressed to send the call end as a PTT with the adjusted
						// call type.
						sendPTT(Integer.parseInt(params[1]), Integer.parseInt(params[2]));
						break;

					// Unknown opcodes do nothing.
					default:
						break;
				}
			} catch (Exception e) {
				SM.Exception("connectTask Exception", e.toString());
			}

			return null;
		}
	}

	/**
	 * Handles only "InitUDP", and only when the radio tab's audio handler state is non-null;
	 * radioActivity must be set, since it is dereferenced first.
	 */
	public class connectTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {

			if(params[0].equals("InitUDP") && radioActivity.getAudioHandlerState() != null)
				radioActivity.initUDP();

			return null;
		}
	}

}
