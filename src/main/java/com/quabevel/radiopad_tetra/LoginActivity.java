/*
 * Runs the login screen of the radio client. It loads saved settings and language from
 * SharedPreferences into the statically imported AppParams fields, binds to TCPService, and later
 * takes the service's TCP handler and message parser. Input stays disabled until a parser listener
 * reports the connection up. A login sends the username and MD5 password hash; a positive reply
 * opens PadTabLayoutActivity for a result, and onActivityResult handles the logout, restart,
 * tcpDown and exit results it sends back. Two timers run alongside: one polls the connection state
 * until the first up or down callback, and one pings every 3 s and closes the socket when no pong
 * arrives in time.
 */
package com.quabevel.radiopad_tetra;

import static com.quabevel.lib.AppParams.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.adapters.LanguageSpinnerAdapter;
import com.quabevel.interfaces.ITCPListener;
import com.quabevel.interfaces.TCPEvent;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.Radio;
import com.quabevel.lib.SM;
import com.quabevel.lib.TCPmsg;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioStatus;
import com.quabevel.libpad.PadRecording;
import com.quabevel.libpad.PadTextMessage;
import com.quabevel.services.TCPService;
import com.quabevel.services.TCPhandler;
import com.quabevel.services.TCPmsgParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends Activity
{
	private Context context;
	protected int userID;
	private Activity activity;
	/**
	 * Listener that connectParserTask registers on tcpParser. It is kept here so startTabActivity
	 * and a successful login reply can remove it, which stops this screen's callbacks while the
	 * tab activity is open.
	 */
	protected ITCPListener itcpListener;
	/**
	 * Display names for the language picker. onCreate replaces them with localized strings in the
	 * order ar, en, de, tr, ro, ru, es, and that order must match the indices in
	 * LanguageListener's switch.
	 */
	private String [] Languages = {"Arabic", "English", "German","Turkish", "Romanian", "Russian", "Spanish"};

	private RelativeLayout layoutTCP;
	private EditText etPassword;
	private EditText etUsername;
	private Button btLogin;
	private CheckBox checkBoxSaveDefault;
	private ImageView ivLogo;
	private ImageView imageSettings;
	private ImageView imageLoading;
	/**
	 * Holds one of two timers: the repeating connection-state trigger created in onCreate, or the
	 * one-shot 10 s login timeout created by connectTask. CancelTimerLogin stops whichever one is
	 * stored at the time.
	 */
	protected Timer timerLogin;
	private Dialog loadingDialog;
	private Dialog dialogInfo;
	private ImageView imageLanguage;
	private SharedPreferences.Editor editor;
	/**
	 * Created with the UI thread's looper during construction, so runnables posted from timers,
	 * AsyncTasks and parser callbacks run on the main thread, where views may be changed.
	 */
	private final Handler myHandler 						= new Handler();
	private TCPService myService;
	/**
	 * Time in ms of the last sign of life from the server. Pongs and connection-up callbacks
	 * refresh it, and the ping timer compares it against pingPongTimeout.
	 */
	private long lastPongTime							= Calendar.getInstance().getTimeInMillis();
	/**
	 * 21000 ms, which is seven periods of the 3 s ping timer.
	 */
	private final int pingPongTimeout					= 3000 * 7; 
	private Timer pingPongTimer											= null;
	private LinearLayout llPassword;
	private LinearLayout llUsername;
	private boolean isBound 											= false;
	/**
	 * Firmware version from the last connection reply, shown next to FIRMWARE_VERSION in the
	 * firmware mismatch dialog.
	 */
	private String crtFirmwareVersion 									= ""; // useful for dialog 
	protected TCPhandler tcp;
	protected TCPmsgParser tcpParser;
	/**
	 * Last seen tcp.isConnectionUP. The up and down callbacks compare against it so the UI is
	 * refreshed on a state change rather than on every report.
	 */
	private Boolean prevTCPState												= false;
	/**
	 * Fallback language for loadSettings when no "language" preference exists. Field initializers
	 * run before onCreate, so it is set by the time loadSettings reads it.
	 */
	public String databaseLanguage 										= "en"; 
	
	
	/**
	 * Service Connection to TCP-monitoring-service
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the service connection is lost. Clearing isBound keeps onStop from calling
		// unbindService for this connection.
		@Override public void onServiceDisconnected(ComponentName name) {
			Toast.makeText(context, getString(R.string.serviceDisconnected), 1000).show();
			isBound = false;
		}
		@Override public void onServiceConnected(ComponentName name, IBinder service) {
			// Local-binder cast: it assumes TCPService returns its TCPBinder from onBind, which
			// gives direct access to the service object and its TCP connection and parser.
			TCPService.TCPBinder binder = (TCPService.TCPBinder) service;
			myService = binder.getService();
			isBound = true;
		}
	};
	
	/**
	 *  Runnables
	 */
    final Runnable initTCPRUN = new Runnable() {
    	// Posted to myHandler so the two TCP tasks start from the main thread. Demo builds never
    	// open a connection.
    	@Override public void run() {
    		SM.Debug("##### initTCPRUN");
    		// init TCP connection to RadioPad Server
    		if (!DEMO) tcpInit();
    	}
    };
	final Runnable CancelLoadingDialogRUN = new Runnable() { @Override public void run() { CancelLoadingDialog(); } };

	/**
	 * Also called directly by LanguageListener with a hand-built bundle to rebuild the screen in a
	 * new locale, so every step below must tolerate running more than once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		SM.Debug("##### onCREATE ##### with Language " + LANGUAGETMP);
		this.context 							= this;
		this.activity 							= this;
		// Must run first, because the language, remember-me and field-filling steps below read
		// LANGUAGE, USERNAME and PASSWORD from the loaded preferences.
		this.loadSettings();				

		DEMO = context.getPackageName().contains("demo");
		// Flavor flags come from the package name. A package containing "sepura" gives TRBO false
		// and SEPURA true; one containing "tetra" gives both false; one containing neither gives
		// TRBO true and SEPURA false.
		TRBO = context.getPackageName().contains("tetra") || context.getPackageName().contains("sepura") ? false : true;
		SEPURA = context.getPackageName().contains("sepura");
		
		
		// A bundle language wins over the saved one. LanguageListener relies on this, because
		// loadSettings above has just reloaded LANGUAGE from preferences.
		if(savedInstanceState!=null && savedInstanceState.getString("language")!=null) LANGUAGETMP = savedInstanceState.getString("language");
		else LANGUAGETMP = LANGUAGE;
	
		Locale locale2 = new Locale(LANGUAGETMP);
	    Locale.setDefault(locale2);
	    Configuration config2 = new Configuration();
	    config2.locale = locale2;
	    // Updates the base resources before setContentView and any getString call, so the layout
	    // and all strings below come out in LANGUAGETMP.
	    this.getBaseContext().getResources().updateConfiguration(config2, this.getBaseContext().getResources().getDisplayMetrics());
	    
		// Set languages
		Languages = new String[]{
				getString(R.string.ar),
				getString(R.string.en),
				getString(R.string.de),
				getString(R.string.tr),
				getString(R.string.ro),
				getString(R.string.ru),
				getString(R.string.es),};
		// Reloading the layout replaces every view, which is why each view reference below is
		// looked up again, including when onCreate is re-run.
		setContentView(R.layout.login_h);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  
		//remember me
		checkBoxSaveDefault = (CheckBox) findViewById(R.id.checkBoxSaveDefault);
		checkBoxSaveDefault.setText(getString(R.string.remember));
		// Pre-checks remember-me only when both credentials are stored. saveSettings(false) writes
		// the "n/a" sentinel to both keys.
		if(!USERNAME.equals("n/a") && !PASSWORD.equals("n/a"))
			checkBoxSaveDefault.setChecked(true);
	
		// Logo image
		ivLogo = (ImageView) findViewById(R.id.ivLogo);
		// Loading image
		imageLoading = (ImageView) findViewById(R.id.imageLoading);
		imageLoading.setBackgroundResource(R.drawable.loading);
		// Spinner languages
		imageLanguage = (ImageView) findViewById(R.id.imageLanguage);
		// A language code outside these seven leaves the flag image as set in the layout.
		if(LANGUAGETMP.equals("ar")) imageLanguage.setImageResource(R.drawable.ara);
		else if(LANGUAGETMP.equals("en")) imageLanguage.setImageResource(R.drawable.en);
		else if(LANGUAGETMP.equals("de")) imageLanguage.setImageResource(R.drawable.de);
		else if(LANGUAGETMP.equals("tr")) imageLanguage.setImageResource(R.drawable.tr);
		else if(LANGUAGETMP.equals("ro")) imageLanguage.setImageResource(R.drawable.ro);
		else if(LANGUAGETMP.equals("es")) imageLanguage.setImageResource(R.drawable.es);
		else if(LANGUAGETMP.equals("ru")) imageLanguage.setImageResource(R.drawable.ru);
		
		imageLanguage.setOnClickListener(LanguageListener);

		// Edit texts
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		
		// login/ext
		btLogin = (Button) findViewById(R.id.btLogin);
		btLogin.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) {
				// Demo builds skip validation and the server entirely and open the tabs with user
				// id 0 and firmware "demo".
				if(DEMO) startTabActivity(0L,"demo");
				// check password
				else if(etPassword.getText().toString().length() < 1 || etUsername.getText().toString().length() < 1)
				{
					// An empty username or password shows the password dialog and returns before
					// anything is saved or sent.
					showInfoDialog(AppParams.Dialogs.password);
					return;
				}
				else
				{
					final boolean isDefault = checkBoxSaveDefault.isChecked();			
					// Checked stores the typed credentials and IP#PORT; unchecked overwrites them
					// with "n/a". In both cases the language is saved and USERNAME and PASSWORD
					// take the typed values for this session.
					if(isDefault) saveSettings(true);
					else saveSettings(false);
					
	             	// The dialog stays up until a reply, a connection-down callback, the 10 s
	             	// timeout or a back press. The login request runs in an AsyncTask because
	             	// ConnectionReq writes to the socket.
	             	if(!loadingDialog.isShowing()) loadingDialog.show();
	             											
					// login request
					new connectTask().execute("login");	
				}
			}
		});
		// change ip
		imageSettings = (ImageView) findViewById(R.id.imageSettings);
		// Opens a dialog that edits only the server IP.
		imageSettings.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
			    // Set an EditText view to get user input 
			    final EditText input = new EditText(activity);
				input.setSelectAllOnFocus(true);
			    // Prefills the current IP, and select-all-on-focus makes it easy to overwrite.
			    input.setText(IP);
			    
			    new AlertDialog.Builder(activity)
			    .setTitle(getString(R.string.safeBridgeIP))
			    .setMessage(getString(R.string.enterSafeBridgeIP))
			    .setView(input)
			    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			        @Override public void onClick(DialogInterface dialog, int whichButton) {
			            Editable value = input.getText();
			            // The port is always passed as "13570" here, so a different port set
			            // through changeIP is replaced.
			            saveIPandRestartTCP(value.toString(), "13570");
			        }
			    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			        @Override public void onClick(DialogInterface dialog, int whichButton) {
			        	dialog.dismiss();
			        	// Hides the soft keyboard again after the input dialog closes.
			        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			        }
			    }).show();
			}
		});

		// check bundle for settings saved from activity
		if(savedInstanceState!=null && savedInstanceState.getString("username")!=null) {
			// This bundle comes either from a system restore or from LanguageListener, which
			// stores the typed fields so a language switch keeps them.
			etUsername.setText(savedInstanceState.getString("username"));	
			etPassword.setText(savedInstanceState.getString("password"));
			checkBoxSaveDefault.setChecked(savedInstanceState.getBoolean("checked"));
		}else{
			// The "n/a" sentinel is shown as an empty field.
			etUsername.setText(USERNAME.equalsIgnoreCase("n/a") ? "" : USERNAME);
			etPassword.setText(PASSWORD.equalsIgnoreCase("n/a") ? "" : PASSWORD);
		}
		
		layoutTCP = (RelativeLayout) findViewById(R.id.layoutTCP);
		llUsername = (LinearLayout) findViewById(R.id.llUsername);
		llPassword = (LinearLayout) findViewById(R.id.llPassword);
		
		// tcp is null on a fresh instance, so outside demo mode input starts disabled. It is
		// enabled later by updateUIwithTCPStatus(true) from the up or pong callbacks. On a
		// language re-run, tcp may already be connected.
		if(tcp!=null && tcp.isConnectionUP) { 
			layoutTCP.setVisibility(View.INVISIBLE); 
			enableUI(true);
		}else
			if(DEMO) { 	
				enableUI(true);
				layoutTCP.setVisibility(View.INVISIBLE);
				
			}
			else{ 
				enableUI(false);
			}
		
		// bind to TCPService
		if(!DEMO){
			Intent service = new Intent(this,TCPService.class);
			// Binding through the application context keeps the binding independent of this
			// activity's context. BIND_AUTO_CREATE creates the service if needed. myService is set
			// asynchronously in onServiceConnected, and the TCP tasks fetch nothing while it is
			// still null.
			getApplicationContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
        // Must come before anything that touches loadingDialog, such as the login click, back
        // press or parser callbacks.
        createLoadingDialog(getString(R.string.checkingUser));
		CancelTimerLogin();
		// Stopping old timers first keeps a re-run of onCreate from leaving duplicates running.
		CancelTimerPingPong();
		timerLogin = new Timer();
		// After 1 s, asks tcp every 500 ms to fire a connection-state event. The listener's
		// onTCPConnectionUp and onTCPConnectionDown both call CancelTimerLogin, which ends this
		// polling.
		timerLogin.scheduleAtFixedRate(new TimerTask() { @Override public void run() { if(tcp!=null) tcp.triggerTCPConnectionStateEvent(); }}, 1000, 500);
		
		
		setIcon4ButtonLogo();
		
		if(!DEMO){
			// Starts the timeout clock 5 s ahead, matching the first ping. With no pong at all,
			// diff at a tick at time t (ms since now) is t-5000. It first exceeds 21000 at the
			// tick at 29000, and from then on the socket is closed on every 3 s tick until a pong
			// arrives.
			lastPongTime = Calendar.getInstance().getTimeInMillis() + 5000;
			pingPongTimer = new Timer();
			pingPongTimer.scheduleAtFixedRate(new TimerTask() {
				@Override public void run() {
					long diff = Calendar.getInstance().getTimeInMillis() - lastPongTime;
					if(diff>pingPongTimeout){
						myHandler.post(new Runnable() {
							@Override public void run() {
								// The socket is closed on the main thread through the handler, not
								// on the timer thread.
								if(tcp!=null) tcp.closeSocket();
							}
						});
					}
					// A ping is sent on every tick whether or not the timeout fired. It runs in an
					// AsyncTask because sendPing sleeps 300 ms and writes to the socket.
					new connectTask().execute("ping");
				}
			}, 5000, 3000);		
		}
	}
	
	// enable/disable UI if no tcp connection
	private void enableUI(boolean isEnabled){
		checkBoxSaveDefault.setEnabled(isEnabled);
		btLogin.setEnabled(isEnabled);
		etPassword.setEnabled(isEnabled);
		etUsername.setEnabled(isEnabled);
		
		// The two textbox backgrounds visually mark the username and password fields as usable or
		// not.
		if(isEnabled){
			llUsername.setBackgroundResource(R.drawable.textboxx);	
			llPassword.setBackgroundResource(R.drawable.textboxx);
		}else{
			llUsername.setBackgroundResource(R.drawable.textbox);
			llPassword.setBackgroundResource(R.drawable.textbox);
		}
	} 
	
	@Override public void onBackPressed() { 
		// While a login is pending, back only dismisses the loading dialog; otherwise it asks
		// whether to exit the whole app.
		if (loadingDialog.isShowing()) {
			CancelLoadingDialog();
		} else {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(getString(R.string.exit))
	               .setCancelable(false)
	               .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       whenBackPressed();
	                   }
	               })
	               .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                        dialog.cancel();
	                   }
	               });
	        AlertDialog alert = builder.create();
	        alert.show();
		}
	}
	@Override public void onStop() { 
		super.onStop(); 
		SM.Debug("##### onSTOP #####"); 
		// Unbinding is guarded by isBound so it happens once per binding made in onCreate.
		if(isBound){
			getApplicationContext().unbindService(serviceConnection);
			isBound = false;	
		}
	} 
	@Override public void onStart() { 
		super.onStart(); 
		SM.Debug("##### onSTART #####"); 
		// Clears the shared session data every time the screen becomes visible, including on
		// return from the tab activity.
		resetAppLists();
		if(DEMO)
		{
			// Demo builds always show the fixed demo user and password.
			USERNAME = "John Security"; 
			etPassword.setText("demo");
			etUsername.setText("John Security");
		}
		if(loadingDialog != null) loadingDialog.cancel();
		// TCP setup starts only when an IP and port are configured and no handler is held yet.
		// That is the first start, or after saveIPandRestartTCP has set tcp to null.
		if(!IP.equals("n/a") && !PORT.equals("n/a") && !DEMO) {
			if(tcp==null){
				new Thread(new Runnable() {
			        @Override public void run() {
			        	// The wait happens on a separate thread so the main thread is not blocked;
			        	// the post then brings initTCPRUN back to the main thread.
			        	try { Thread.sleep(300); }
			        	catch(InterruptedException e) {e.printStackTrace();}
			    	    myHandler.post(initTCPRUN);
			        }
				}).start();
			}
		}
	}
	@Override public void onActivityResult(final int requestCode,final int resultCode, Intent intent) {
	    // Request code 0 is the one startTabActivity uses.
	    if(requestCode == 0) 
	    {
	        if(resultCode == RESULT_OK)
	        {
	        	// The tab activity reports why it returned through the serializable "result"
	        	// extra.
	        	ActivityResult resultT = (ActivityResult) intent.getSerializableExtra("result");
	            if(resultT == ActivityResult.logout) 
	            {
	            	SM.Debug("### RESULT ###", "LOGOUT");
	            	// Logout returns to a usable login form, with the connection treated as up.
	            	updateUIwithTCPStatus(true);
	            }
	            else if(resultT == ActivityResult.restart)
	            {
	            	// Restart fetches the service's current handler, relabels texts in the active
	            	// locale and, after 1 s, logs in again with the unchanged fields if the
	            	// connection is up.
	            	if(myService!=null) tcp = myService.getTCPConnection();
	               	SM.Debug("### RESULT ###", "RESTART");
					checkBoxSaveDefault.setText(getString(R.string.remember));
	                btLogin.setText(getString(R.string.login));

					final Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override public void run() {
							myHandler.post(new Runnable() {
								@Override public void run() {
									if(tcp!=null && tcp.isConnectionUP) {
						             	if(!loadingDialog.isShowing()) loadingDialog.show();
										enableUI(true); 
										layoutTCP.setVisibility(View.INVISIBLE); 
										// login request
										new connectTask().execute("login");	
									}					
								}
							});
	
			        }}, 1000);
	            }
	            else if(resultT == ActivityResult.tcpDown){
	            	SM.Debug("### RESULT ###", "TCP DOWN");
	            	// Shows the no-connection overlay and disables input until an up or pong
	            	// callback re-enables them.
	            	updateUIwithTCPStatus(false);
	            }
	            else if(resultT == ActivityResult.exit){
	            	SM.Debug("### RESULT ###", "EXIT");
	            	// Exit takes the same shutdown path as a confirmed back press.
	            	whenBackPressed();
	            }
	        } 
	    }
	}
	/**
	 * Empties the shared AppParams lists and replaces each current-item object with a new empty
	 * instance, so nothing from a previous session stays visible.
	 */
	private void resetAppLists(){
		SM.Exception("################ RESET ##############");
		listContacts.clear();
		listRecordings.clear();
		hashTextMessagesByRadioID.clear();
		listZones.clear();
		
		crtAckedTextMessage = new PadTextMessage();
		crtChannel 			= new Channel();
		crtContact  		= new Contact();
		crtEmergencyState 	= new Emerg();

		crtIncCall 			= new IncCall(); 
		crtRadio 			= new Radio();
		crtRadioStatus 		= new RadioStatus();
		crtReceivedTextMessage = new PadTextMessage();
		crtRecording 		= new PadRecording();
		crtSentTextMessage  = new PadTextMessage();
	}
	
	/**
	 * Stops the TCP handler and parser, both timers and the binding, then finishes the activity
	 * and kills its own process. unbindService throws IllegalArgumentException when the connection
	 * is not registered, and that exception is ignored here.
	 */
	private void whenBackPressed(){
		
		if(tcp!=null) { tcp.Stop(); if (tcpParser != null) tcpParser.Stop(); }
		CancelTimerLogin();
		CancelTimerPingPong();
		
		try{getApplicationContext().unbindService(serviceConnection);}
		catch (IllegalArgumentException e){}
		SM.Debug("LoginActivity","Exit login activity");
	    activity.finish();
	    android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(0);
	}
	
	@Override public void onPause() { super.onPause(); SM.Debug("##### onPAUSE #####"); } 
	@Override public void onResume() { super.onResume(); SM.Debug("##### onRESUME #####"); }	

	/**
	 * Passes the credentials and firmware version to the tab activity and copies them into the
	 * shared USERNAME, PASSWORD and USERID. It removes this screen's parser listener and stops
	 * pinging, since only onCreate creates a new ping timer.
	 */
	private void startTabActivity(long userID, String firmwareVersion){
		Intent intent = new Intent(context,PadTabLayoutActivity.class);
		intent.putExtra("userID", userID);
		intent.putExtra("username", etUsername.getText().toString());
		intent.putExtra("password", etPassword.getText().toString());
		intent.putExtra("firmware", firmwareVersion);
		USERNAME = etUsername.getText().toString();
		PASSWORD = etPassword.getText().toString();
		USERID = userID;
		if(!DEMO && tcpParser!=null && itcpListener!=null) {
			tcpParser.removeTCPListener(itcpListener);
		}
	    CancelTimerPingPong();
		startActivityForResult(intent, 0);
	}

	/**
	 * The layoutTCP overlay is visible exactly when the connection is reported down, and the input
	 * controls follow the same flag.
	 */
	private void updateUIwithTCPStatus(boolean enable){
    	SM.Debug("UPDATE UI :" + enable);
    	if(enable) layoutTCP.setVisibility(View.INVISIBLE);
		else layoutTCP.setVisibility(View.VISIBLE);
		enableUI(enable);
	}
	
  	private void CancelLoadingDialog(){
		// Relies on onCreate having created loadingDialog.
		loadingDialog.cancel();
    }
	private void CancelTimerLogin(){
		// Nulling after cancel makes repeated calls harmless; a cancelled Timer cannot be
		// scheduled again.
		if(timerLogin!=null) { timerLogin.cancel(); timerLogin = null; }
	}
	private void CancelTimerPingPong(){
		if(pingPongTimer!=null) { pingPongTimer.cancel(); pingPongTimer = null; }
	}
	
	/**
	 * PORT is parsed only for the log line; a non-numeric value logs 0. The first task fetches the
	 * TCP handler and the second fetches the parser and registers this screen's listener.
	 */
	private void tcpInit(){
		int port=0;
		try{ port = Integer.valueOf(PORT); }
		catch (Exception e) { SM.Debug("PORT is not an integer"); }
		
		SM.Debug("new TCP on IP: "+ IP +" | PORT: "+ port);
		
		new connectTask().execute("tcp");	
		new connectParserTask().execute("");	
	}
	
	public void loadSettings(){	
		try{
	   	 	// Preferences file named after the package. Missing keys fall back to the defaults
	   	 	// below, with "n/a" marking unset credentials. Any exception is logged and leaves the
	   	 	// earlier values in place.
	   	 	prefs  			= this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
			LANGUAGE 		= prefs.getString("language", this.databaseLanguage);
			USERNAME 		= prefs.getString("username", "n/a");
			PASSWORD 		= prefs.getString("password", "n/a");
			IP 	 			= prefs.getString("ip","192.168.2.100");
			RADIOID			= prefs.getInt("radioId", 100);
			RADIOIP			= prefs.getString("radioIp", "192.168.10.40");
	   	 	PORT 			= prefs.getString("port","13570");
			DEFAULT 		= prefs.getString("default","0#0");
			SOURCE 	 		= prefs.getString("source","TCP");
	   	 							
	   	 	SM.Debug("LOAD SETTINGS ###  UserName: " + USERNAME + " |IP: " + IP  + " |PORT: " + PORT + "  | Language: " + LANGUAGE);
		}catch(Exception e){ Log.e("Exception", "loadSettings exception"); }
	}
	// set default user
	public void saveSettings(Boolean modify){
		editor = prefs.edit();
		editor.putString("language", LANGUAGETMP);
		editor.putString("languagetmp", LANGUAGETMP);
		if(modify){
			// An empty field is stored as "n/a", which onCreate later treats as unset.
			if(etUsername.getText().toString().length() > 0) editor.putString("username",etUsername.getText().toString());
			else editor.putString("username", "n/a");
			
			if(etPassword.getText().toString().length() > 0) editor.putString("password",etPassword.getText().toString());
			else editor.putString("password", "n/a");
			
	    	// Stored as the IP and PORT joined by '#'; the unremembered form is "0#0".
	    	editor.putString("default",IP+"#"+PORT);
		}else{
			editor.putString("username", "n/a");
			editor.putString("password", "n/a");
	    	editor.putString("default","0#0");
		}
		// The shared values always take the typed credentials, even when they are not remembered.
		USERNAME = etUsername.getText().toString();
		PASSWORD = etPassword.getText().toString();
		SM.Debug("SAVE SETTINGS ###  UserName: " + USERNAME + " |IP: " + IP  + " |PORT: " + PORT);
		// commit writes synchronously, so the values are on disk before the login request is sent.
		editor.commit(); 	
	}
	// loading dialog
	public void createLoadingDialog(String message) {
		// Built once per onCreate and reused. It can be dismissed with the back key but not by
		// touching outside, and its cancel button is hidden.
		loadingDialog = new Dialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		loadingDialog.setContentView(R.layout.dialogloading);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		Button buttonCancel = (Button) loadingDialog.findViewById(R.id.buttonCancel);
		buttonCancel.setVisibility(View.GONE);
		TextView textView1 = (TextView) loadingDialog.findViewById(R.id.textView1);
		textView1.setText(message);
	}
	
	/**
	 * Info dialog
	 * @param type for check to display other infos
	 */
	public void showInfoDialog(AppParams.Dialogs type) {
	    dialogInfo = new Dialog(context);
	    dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialogInfo.setContentView(R.layout.dialog);
	    
	    TextView textTitle = (TextView) dialogInfo.findViewById(R.id.textTitle);
		TextView text 	= (TextView) dialogInfo.findViewById(R.id.text);
		TextView text2 	= (TextView) dialogInfo.findViewById(R.id.text2);
		ImageView image = (ImageView) dialogInfo.findViewById(R.id.image);
		Button buttonManDown = (Button) dialogInfo.findViewById(R.id.buttonOK);
	    
		// The firmware variant shows the expected and reported versions and closes through its OK
		// button.
		if(type == Dialogs.firmware){
			textTitle.setText(getString(R.string.firmware));
			buttonManDown.setText(getString(R.string.ok));
			image.setImageResource(R.drawable.alert);
		
			text.setText(String.format(getString(R.string.firmwareInfo),FIRMWARE_VERSION,crtFirmwareVersion));
			text2.setVisibility(View.GONE);
			buttonManDown.setVisibility(View.VISIBLE);
			
			buttonManDown.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) { dialogInfo.cancel(); }
			});
		}else if(type == Dialogs.password){
			textTitle.setText(getString(R.string.connectionError));
			image.setImageResource(R.drawable.error);	
			text.setText(getString(R.string.userPassError));
			text2.setVisibility(View.GONE);
		}
	
		dialogInfo.setCancelable(true);
		dialogInfo.setCanceledOnTouchOutside(true);
		// Any exception thrown by show is caught and ignored.
		try {		dialogInfo.show();		}
		catch (Exception ex){   ex.toString();		}	    
	}
	// when sending msg or command not OK
	public void showErrorDialog(String errorMsg) { 
    	// Used by the login timeout in connectTask to report that no reply arrived.
    	Dialog dialog = new Dialog(context);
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
	// change ip 
    public void changeIP(){
	    // Alternative server dialog that edits both IP and port. Fields holding the "n/a" sentinel
	    // are left empty.
	    Dialog dialog = new Dialog(context);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialogip);
	    dialog.setCancelable(true);
	    dialog.setCanceledOnTouchOutside(true);
	    EditText editTextIP = (EditText) dialog.findViewById(R.id.editTextIP);
	    EditText editTextPort = (EditText) dialog.findViewById(R.id.editTextPort);
	    if(!IP.equals("n/a")) editTextIP.setText(IP);
	    SM.Debug("######## PORT "+PORT);
	    if(!PORT.equals("n/a")) editTextPort.setText(PORT);
	    
	    Button buttonCancel = (Button) dialog.findViewById(R.id.buttonCancelIP);
	    buttonCancel.setOnClickListener(new View.OnClickListener() { 
			@Override public void onClick(View v) { dialog.dismiss(); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); }});
	    
	    Button buttonApply = (Button) dialog.findViewById(R.id.buttonApplyIP);
	    buttonApply.setOnClickListener(new View.OnClickListener() { 
	        @Override public void onClick(View v) {
	            EditText editTextIP = (EditText) dialog.findViewById(R.id.editTextIP);
	            EditText editTextPort = (EditText) dialog.findViewById(R.id.editTextPort);
	            	           
	            // Hands both values to saveIPandRestartTCP, which validates them and reconnects.
	            saveIPandRestartTCP(editTextIP.getText().toString(), editTextPort.getText().toString() );
	            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	            dialog.dismiss();
	        }
	    });  
		dialog.show();  
	 }
    
    private void saveIPandRestartTCP(String myIP, String port) {
        // A value of one character or less keeps the previous IP.
        if(myIP.length() > 1) IP = myIP;
        
        editor = prefs.edit();
        editor.putString("ip",IP);
        
        PORT = port;
        
        // An empty port becomes "n/a", and onStart then skips TCP setup until a port is set.
        if(PORT.length() < 1) PORT = "n/a";
        editor.putString("port",PORT);
        
        editor.commit();
        
        if(!DEMO) {
			// Drops the current handler and its queued parser messages so initTCPRUN fetches the
			// recreated connection.
			if (tcp != null) {
				tcp.Stop();
				if (tcpParser != null) tcpParser.clearMsgList();
				tcp = null;
			}
			// restart connection with new ip
			myHandler.post(new Runnable() {
				@Override public void run() {
					// Runs on the main thread. It needs the bound service; when myService is null,
					// only the log line runs.
					if (myService != null) {
						myService.stopTCPConnection();
						myService.recreateTCPConnection();
						myHandler.post(initTCPRUN);
					}
					SM.Debug("RECREATE TCP", "IP: " + IP + "  |   Port: " + PORT);
				}
			});
		}
    }
	
	
	/**
	 * Hashes the default-charset bytes of s and writes each digest byte as two lowercase hex
	 * digits. For example, byte 0x0a becomes "0a", so the result has 32 characters. Returns an
	 * empty string if MD5 is unavailable.
	 */
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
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
	 * check login
	 * @param username
	 * @param password
	 * @return true if sended to AppServer false if socket is null
	 */
	public boolean ConnectionReq(String username, String password) {
		boolean res; 
		if (tcp==null) {
			res = false;
		} else {
			// getTime() is epoch-based whatever the calendar's zone, so the GMT zone does not
			// change the value; dividing by 1000 gives whole seconds.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			long timeGMT = cal.getTime().getTime() / 1000;	
			// '#'-separated request: RADIOIP and RADIOID joined by '&', then the username, the MD5
			// of the password and the seconds value.
			String msg = "#19#" + RADIOIP +"&"+ RADIOID + "#" + username + "#" + md5(password) + "#" + timeGMT + "#";
			// Returns tcp.Write's result; with no handler the request is not sent and false is
			// returned.
			res = tcp.Write("0.0", msg);  
			if (res) { SM.Debug("Message sent to app server"); }
			else { SM.Debug("Could not send message!!"); }
		}
		return res;
	}
	public void sendPing(){
		// Runs on an AsyncTask thread, so the 300 ms sleep delays only this ping. An interrupt
		// just skips the rest of the wait.
		try { Thread.sleep(300); } catch(InterruptedException e) {}
		boolean res;
		if(tcp==null) res = false;
		else res = tcp.Write("0.0", "#91#");
		if (res) { SM.Debug("Message (PING) sent to app server"); }
		else{ SM.Debug("Could not send message(PING)!!"); }
	}
    private void setIcon4ButtonLogo(){
    	// Only the "RADIOPAD" type picks a logo here, choosing by demo mode, TRBO, SEPURA and
    	// whether the package name contains "radiopad". Otherwise the layout's image stays.
    	if(TYPE.equals("RADIOPAD")){
    		if(DEMO){
    			if(getPackageName().contains("radiopad")){
    				if(TRBO) ivLogo.setImageResource(R.drawable.icon_radiopad_trim_demo);
    	    		else if(!SEPURA) ivLogo.setImageResource(R.drawable.icon_radiopad_trim_demo_tetra);
    	    		else if(SEPURA) ivLogo.setImageResource(R.drawable.icon_radiopad_trim_demo_sepura);
    			}else{
        			if(TRBO) ivLogo.setImageResource(R.drawable.icon_radiopod_trim_demo);	
        			else if(!SEPURA) ivLogo.setImageResource(R.drawable.icon_radiopod_trim_demo_tetra);
        			else if(SEPURA) ivLogo.setImageResource(R.drawable.icon_radiopad_trim_demo_sepura);
    			}
    		}else{
    			if(TRBO){
    				if(getPackageName().contains("radiopad"))ivLogo.setImageResource(R.drawable.icon_radiopad_trim);
    				else ivLogo.setImageResource(R.drawable.icon_radiopod_trim);
    			}
    			else if(!TRBO && !SEPURA) {
    				if(getPackageName().contains("radiopad"))ivLogo.setImageResource(R.drawable.icon_radiopad_trim_tetra);
    				else ivLogo.setImageResource(R.drawable.icon_radiopad_trim_tetra);
    			}else if(!TRBO && SEPURA){
    				if(getPackageName().contains("radiopad"))ivLogo.setImageResource(R.drawable.icon_radiopad_trim_sepura);
    				else ivLogo.setImageResource(R.drawable.icon_radiopad_trim_sepura);
    			}
    		}
    	}
    }
	
	/************************************************************/
	/**************************** CLASSES ***********************/
	/************************************************************/
	
	// Custom Adapter with complex view
    private View.OnClickListener LanguageListener = new View.OnClickListener() {
		// Shows the localized language names. Choosing one updates LANGUAGE and LANGUAGETMP and
		// rebuilds the screen by calling onCreate with a bundle.
		@Override public void onClick(View v) {
	        LanguageSpinnerAdapter adapter = new LanguageSpinnerAdapter(context, android.R.layout.simple_spinner_item, Languages, getLayoutInflater());
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setTitle(getString(R.string.selLanguage));
		    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	            @Override public void onClick(DialogInterface dialog, int which) {
	            	// save settings from previous activity
	            	Bundle savedInstance = new Bundle();
	            	savedInstance.putString("username", etUsername.getText().toString());
	            	savedInstance.putString("password", etPassword.getText().toString());
	            	savedInstance.putBoolean("checked", checkBoxSaveDefault.isChecked());
	                // Case indices follow the order of the Languages array built in onCreate; an
	                // index outside 0..6 still rebuilds the screen but keeps the current language.
	                switch(which) {
	                	case 0: // ar
	    	            	imageLanguage.setImageResource(R.drawable.ara);
	    	            	savedInstance.putString("language", "ar");
	    	            	LANGUAGETMP = "ar";
	    	    	    	LANGUAGE = "ar";
	                		break;
	                	case 1: // en
	                		imageLanguage.setImageResource(R.drawable.en);
	    	            	savedInstance.putString("language", "en");
	    	            	LANGUAGETMP = "en";
	    	    	    	LANGUAGE = "en";
	                		break;
	                	case 2: // de
	                		imageLanguage.setImageResource(R.drawable.de);
	    	            	savedInstance.putString("language", "de");
	    	            	LANGUAGETMP = "de";
	    	    	    	LANGUAGE = "de";
	                		break;
	                	case 3: // tr
	                		imageLanguage.setImageResource(R.drawable.tr);
	    	            	savedInstance.putString("language", "tr");
	    	            	LANGUAGETMP = "tr";
	    	    	    	LANGUAGE = "tr";
	                		break;
	                	case 4: // ro
	                		imageLanguage.setImageResource(R.drawable.ro);
	    	            	savedInstance.putString("language", "ro");
	    	            	LANGUAGETMP = "ro";
	    	    	    	LANGUAGE = "ro";
	                		break;
	                	case 5: // ru
	                		imageLanguage.setImageResource(R.drawable.ru);
	    	            	savedInstance.putString("language", "ru");
	    	            	LANGUAGETMP = "ru";
	    	    	    	LANGUAGE = "ru";
	                		break;
	                	case 6: // es
	                		imageLanguage.setImageResource(R.drawable.es);
	    	            	savedInstance.putString("language", "es");
	    	            	LANGUAGETMP = "es";
	    	    	    	LANGUAGE = "es";
	                		break;
						default: break;
	                }
	            	// The direct re-run reloads preferences, applies the bundle's language,
	            	// recreates the layout, dialog and both timers, and binds the service again.
	            	onCreate(savedInstance);
	            }
		    });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	};
	 
	// tcp parser task     	
    public class connectParserTask extends AsyncTask<String, Void, TCPhandler> {
    	@Override
    	protected TCPhandler doInBackground(String... params) {
    		
    		// Takes the parser only when the service is already bound; otherwise tcpParser keeps
    		// its previous value, which may be null.
    		if(myService!=null) tcpParser = myService.getTCPmsgParser();
    		if(tcpParser!=null) { 
    			// Clearing first removes every registered listener, so repeated runs leave exactly
    			// one listener from this screen.
    			tcpParser.clearITCPListeners();
    			tcpParser.addTCPListener(itcpListener = new ITCPListener() {
					
					@Override public void onLoginReceived(TCPEvent event) {}
					@Override public void onGPSReceived(TCPEvent event) {}
					@Override public void onSMSReceived(TCPEvent event) {}
					@Override public void onVehiclesReceived(TCPEvent event) {}
					@Override public void onLastSMSsReceived(TCPEvent event) {}
					@Override public void onSMSAckReceived(TCPEvent event) {}
					@Override public void onNewSMSReceived(TCPEvent event) {}
					@Override public void onLastPositionsReceived(TCPEvent event) {}
					@Override public void onRadioMsgReceived(TCPEvent event) {}
					@Override public void onHistoryPositionsReceived(TCPEvent event) {}
					@Override public void onHistoryPositionsCountReceived(TCPEvent event) {}
					@Override public void onAlarmsReceived(TCPEvent event) {}
					@Override public void onAlarmAckReceived(TCPEvent event) {}
					@Override public void alarmLiveRecv(TCPEvent event) {}
					@Override public void onRecordingPlayReceived(TCPEvent event) {}
					@Override public void onPollReceived(TCPEvent event) {}

					@Override 
					public void onConnectionReplyReceived(final TCPEvent event) {
						SM.Debug("Connection Ack Received", "##### Connection Ack Received #####");
						TCPmsg msg = event.msg();
						// Reply fields are: data[0] firmware version, data[1] result code, data[2]
						// user id. For example, a reply whose first field matches FIRMWARE_VERSION
						// followed by "1" and "42" parses to result 1 and user 42 and opens the
						// tabs.
						final String[] data = msg.data.split("#");
						crtFirmwareVersion = new String(data[0].replace("#", ""));
						// A version mismatch stops the login: it shows the firmware dialog and
						// closes the loading dialog.
						if(!FIRMWARE_VERSION.equals(crtFirmwareVersion)) {
	    					myHandler.post(new Runnable() 
	    					{
	    						public void run() 
	    						{ 
									showInfoDialog(AppParams.Dialogs.firmware);
		    						
		    						// The nested post runs after the firmware dialog has been
		    						// shown.
		    						myHandler.post(new Runnable() 
			    					{
		    							public void run() 
		    							{ 
		    								if(loadingDialog.isShowing()) {
		    									CancelLoadingDialog();
		    									CancelTimerLogin();
		    								}
								    	}
		    						});
	    						}
			    		    });
						}else if(data.length > 1){
							final int result = Integer.parseInt(data[1]);
							final long userID = Long.parseLong(data[2]);	
							SM.Debug("SafeBridge Version is: "+crtFirmwareVersion+" | "+ result+" | "+ userID);
							myHandler.post(new Runnable() {
								@Override public void run() {
									// Result 0 means an invalid user and 2 means already logged
									// in; both close the loading dialog. Any other value changes
									// nothing, so the 10 s timeout later reports the failure.
									if(result==0)	{ 
										Toast.makeText(context, getString(R.string.invalidUser), Toast.LENGTH_SHORT).show(); 
										if(loadingDialog.isShowing()) {
											CancelLoadingDialog();
											CancelTimerLogin();
										}
									}else if(result==2) {
                        	   			//remember that device is already logged in
										Toast.makeText(context, getString(R.string.alreadyLoggedIn), Toast.LENGTH_SHORT).show(); 
										if(loadingDialog.isShowing()) {
											CancelLoadingDialog();
											CancelTimerLogin();
										}
									}else if(result==1){									
										// Success removes this listener and cancels the login
										// timeout before opening the tabs with the reported user
										// id.
										tcpParser.removeTCPListener(itcpListener);
										CancelTimerLogin();
										USERNAME = etUsername.getText().toString();
										USERID = userID;
										startTabActivity(userID,crtFirmwareVersion); 
									}
								}
							});
						}else{
							myHandler.post(new Runnable() {
								@Override public void run() {
									Toast.makeText(context, getString(R.string.updateFirmware), Toast.LENGTH_SHORT).show(); 
									if(loadingDialog.isShowing()) {
										CancelLoadingDialog();
										CancelTimerLogin();
									}
								}
							});
						}
					}

					@Override public void onContactsListReceived(TCPEvent event) {}
					@Override public void onRecordingsListReceived(TCPEvent event) {}
					@Override public void onTextMessagesListReceived(TCPEvent event) {}
					
			    	// Refreshes the UI only when the handler's state differs from prevTCPState. It
			    	// always cancels the login timer, whether that is the state polling or a
			    	// pending login timeout.
			    	@Override public void onTCPConnectionDown(boolean previuosWasConnectionUp) {
			    		SM.Debug("TCP connection with:" + (tcp!=null ? tcp.serverHostname : AppParams.RADIOIP) + " is DOWN!!!");
			    		if(tcp!=null && !prevTCPState.equals(tcp.isConnectionUP)){
			    			myHandler.post(new Runnable() {
								@Override public void run() {
			    					updateUIwithTCPStatus(false);
			    		    		if(loadingDialog.isShowing()) {
			    						CancelLoadingDialog();
			    						CancelTimerLogin();
			    					}
								}
			    			});
	    				}
			    		if(tcp!=null) prevTCPState = tcp.isConnectionUP;
			    		CancelTimerLogin();
			    	}
			    	@Override public void onTCPConnectionUp(boolean previuosWasConnectionUp) {
			    		SM.Debug("TCP connection with:" + (tcp!=null ? tcp.serverHostname : AppParams.RADIOIP) + " is UP!!!");	
			    		
			        	// Re-enables the form when the last known state was down or the overlay is
			        	// still showing. A connection coming up also counts as a pong.
			        	if(!prevTCPState || layoutTCP.getVisibility()==View.VISIBLE){
			        		myHandler.post(new Runnable() {
								@Override public void run() {
			        				updateUIwithTCPStatus(true);	
								}
			        		});	
			        	}

			    		if(tcp!=null) prevTCPState = tcp.isConnectionUP;
			    		lastPongTime = Calendar.getInstance().getTimeInMillis();
			    		CancelTimerLogin();
			    	}
			    	@Override public void onTCPConnectionStatusReceived(boolean isConnectionUp, boolean previuosWasConnectionUp) {}
			    	@Override public void onPONGReceived() {
			    		lastPongTime = Calendar.getInstance().getTimeInMillis();
			    		// A pong refreshes the timeout clock and re-enables the form by the same
			    		// rule as a connection coming up.
			    		if(!prevTCPState || layoutTCP.getVisibility()==View.VISIBLE){
			    			myHandler.post(new Runnable() {
								@Override public void run() {
			    					updateUIwithTCPStatus(true);
								}});
			    		}
			       	}
    			});
    		}
    		return null;
    	}
    }
    
	// tcp task     	
    public class connectTask extends AsyncTask<String, Void, TCPhandler> {
    	@Override
    	protected TCPhandler doInBackground(String... params) {
    		if(params[0].equals("tcp")){ if(myService!=null) { tcp = myService.getTCPConnection(); if(myService!=null) tcp = myService.getTCPConnection(); }
			}else if(params[0].equals("ping")){ sendPing(); }
			else if(params[0].equals("login")){
				ConnectionReq(etUsername.getText().toString(), etPassword.getText().toString());
				// Storing the timeout in timerLogin lets CancelTimerLogin in the reply and
				// connection-down callbacks cancel it.
				timerLogin = new Timer();
				timerLogin.schedule(new TimerTask() {
					@Override
					public void run() {
						myHandler.post(new Runnable() {
							@Override public void run() {
								// If no callback cancels it within 10 s, the loading dialog closes
								// and an error dialog explains that no login reply arrived.
								loadingDialog.cancel();
								showErrorDialog("Could not receive response for login. Check connectivity and try again");
							}});
						
					}}, 10000);
			}
    		return null;
    	}
    }    
}
