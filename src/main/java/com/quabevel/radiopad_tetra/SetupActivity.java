/*
 * Shows the app's settings as a preference screen hosted in a tab of an AbstractParentActivity,
 * keeping the working values in static fields instead of reading the widgets back. onCreate and
 * onResume copy the values from AppParams into those fields, setPreferencesValues pushes them into
 * the inflated preferences and attaches change listeners, and each listener writes an edited value
 * back into its field and raises the modified flag. saveSettings commits the fields to the
 * preferences' own storage and to AppParams.prefs, then offers a restart through the parent tab.
 * Changing the config-file path starts DownloadFile, which saves the XML to external storage on a
 * background thread and hands it to parseConfigFile to store the radio id, radio address and path.
 * Leaving the screen with unsaved changes prompts a save from onPause.
 */
package com.quabevel.radiopad_tetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.activities.AbstractParentActivity;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.ConfigFile;
import com.quabevel.lib.SM;
import com.quabevel.lib.XMLParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The static fields below are shared by every instance, by the static change listener and by
 * bindPreferenceToValue, so a value edited here stays in them until onCreate or onResume reloads
 * it from AppParams.
 */
public class SetupActivity extends PreferenceActivity {

	/**
	 * Working copies of the boolean switches; each is loaded from AppParams, changed by
	 * sBindPreferenceSummaryToValueListener and written out by saveSettings.
	 */
	private static boolean notifications;
	private static boolean motionless;
	private static boolean mandown;
	private static boolean printer;

	/**
	 * timeMotionless and mandownThreshold are parsed from their text preferences; a non-numeric
	 * entry is rejected by the listener and leaves these values unchanged.
	 */
	private static int timeMotionless;
	private static int mandownThreshold;
	private static boolean tether;
	private static boolean externalMic;
	private static boolean trbo;
	/**
	 * Also overwritten by parseConfigFile with the id of AppParams.crtRadio after a config
	 * download.
	 */
	private static int radioID;
	/**
	 * Config-file name entered in the path preference; the path listener stores it here and
	 * parseConfigFile copies it into AppParams.PATH.
	 */
	private static String path;

	/**
	 * Set to the current instance in onCreate so the static bindPreferenceToValue can read string
	 * arrays and strings; it must not run before onCreate.
	 */
	private static Context context;
	private Activity activity;
	private static String serverIP;
	private static String source, stream;
	/**
	 * Starts at 13570 but is replaced in onCreate and onResume by AppParams.PORT parsed as an int;
	 * a non-numeric PORT makes Integer.parseInt throw NumberFormatException there.
	 */
	private static int port = 13570;
	/**
	 * Raised by the language, update-size and shared change listeners, cleared by onResume and by
	 * a demo-mode save, and checked in onPause to decide whether to offer saving.
	 */
	public static boolean modified = false;
	private static String recordings_location;
	private static boolean recordings;
	/**
	 * Editor for AppParams.prefs, fetched again in saveSettings and parseConfigFile before each
	 * batch of writes.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * While hideTrbo and hideContacts stay true, the trbo and contacts preferences are never
	 * looked up, filled or saved.
	 */
	private boolean hideTrbo = true;
	private boolean hideContacts = true;
	private static String language;
	/**
	 * Pending language code; it follows language on every change and is what saveTMPLanguage
	 * stores under languagetmp and changeLanguage maps to AppParams.LANGUAGETMP.
	 */
	private static String languageTMP;

	/**
	 * The hosting tab activity from getParent(); the menu-key and reset handlers test it for null
	 * before use.
	 */
	private AbstractParentActivity parentTab;
	private ProgressDialog mProgressDialog;

	/**
	 * Held as an int but edited through a ListPreference of strings, so both listeners that touch
	 * it parse the chosen value with Integer.parseInt.
	 */
	private static int updateSize;

	private Button btn_save;
	private LinearLayout layoutContainer;
	private TextView textViewTitle;
	private LinearLayout layoutHeader;

	/**
	 * Kept static so the static change listener can uncheck one box when the other is checked;
	 * both are looked up again on every setPreferencesValues call.
	 */
	private static CheckBoxPreference cbTether;
	private static CheckBoxPreference cbExternalMic;
	/**
	 * While this stays true, the source, path and recordings preferences are neither filled, given
	 * listeners, summarized nor saved.
	 */
	private boolean isSecureGateway = true;
	
	/**
	 * Only copies AppParams into the static fields and records this instance in context and
	 * activity; the preference screens are built later in onPostCreate, so the widgets exist
	 * before setPreferencesValues touches them.
	 */
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		context = this;
		activity = this;

		serverIP = AppParams.IP;

		source = AppParams.SOURCE;
		stream = AppParams.STREAM;
		path = AppParams.PATH;
		language = AppParams.LANGUAGE;
		// The pending language starts equal to the saved one each time the screen is created.
		languageTMP = language;
		port = Integer.parseInt(AppParams.PORT);
		radioID = AppParams.RADIOID;
		timeMotionless = AppParams.MOTIONLESSTIME;
		trbo = AppParams.TRBO;
		externalMic = AppParams.EXTERNALMIC;
		tether = AppParams.TETHERSOUND;
		printer = AppParams.PRINTER;
		notifications = AppParams.NOTIFICATIONS;
		mandown = AppParams.MANDOWN;
		mandownThreshold = AppParams.MANDOWNTHRESHOLD;
		motionless = AppParams.MOTIONLESS;
		recordings = AppParams.RECORDINGS;
		recordings_location = AppParams.RECORDINGS_LOCATION;
		updateSize = AppParams.UPDATE_SIZE;
	}

	/**
	 * Runs after onCreate has filled the static fields, which setupSimplePreferencesScreen then
	 * reads through setPreferencesValues.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setupSimplePreferencesScreen();
	}

	/**
	 * Loads the preference screens, applies the selected locale and sets up
	 * the layout of the settings screen.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add 'general' preferences.
		addPreferencesFromResource(R.xml.pref_connection);
		addPreferencesFromResource(R.xml.pref_audio);
		addPreferencesFromResource(R.xml.pref_radio);
		addPreferencesFromResource(R.xml.pref_misc);
		// Runs only after all four XML screens are added, because each findPreference call inside
		// it looks up a key those screens define and would get null otherwise.
		setPreferencesValues();

		// getParent returns the activity that embeds this screen, cast to the tab container that
		// provides menu, back and restart handling.
		parentTab = (AbstractParentActivity) getParent();
		// The locale comes from LANGUAGETMP, the pending choice, and is set process-wide with
		// Locale.setDefault before setContentView, so the layout loads strings for that language;
		// the preference screens above were inflated before this change.
		Locale locale = new Locale(AppParams.LANGUAGETMP);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());

		setContentView(R.layout.tabsetup_list);
		layoutContainer = (LinearLayout) findViewById(R.id.layoutContainer);
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		double percentHeight = 0.8111;
		// Bottom padding is the part of the screen height beyond 81.11 percent: for a 1000-pixel
		// display, 1000 - 811.1 = 188.9, truncated to 188 pixels.
		int heightContainer = (int) (height - (height * percentHeight));

		layoutContainer.setPadding(0, 0, 0, heightContainer);

		btn_save = (Button) findViewById(R.id.btn_save);
		btn_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In demo mode nothing is written: the button only shows the saved message and
				// clears modified so onPause will not ask again.
				if (AppParams.DEMO) {
					Toast.makeText(context, getString(R.string.settingsSaved),
							2000).show();
					modified = false;
				} else {
					saveSettings();
				}
			}
		});

		textViewTitle = (TextView) findViewById(R.id.textViewTitle);

		Typeface tf = Typeface.createFromAsset(this.getAssets(),
				"Sketch_Block.ttf");
		textViewTitle.setTypeface(tf);
		textViewTitle.setTextSize(24);

		// Created once here and reused by every DownloadFile run: shown in onPreExecute, fed whole
		// percentages from 0 to 100 and hidden in onPostExecute.
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage("Downloading config file");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

	}

	/**
	 * The menu key is forwarded to the parent tab, which owns the menu; the event still goes on to
	 * the default handling afterwards.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		SM.Debug("KeyPressed", "Key pressed" + keyCode);
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (parentTab != null)
				parentTab.whenMenuPressed();
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * A back press first closes the parent's menu if it is open; only otherwise does it ask
	 * whether to log out, exit or stay, and each leaving choice is passed to the parent as an
	 * ActivityResult.
	 */
	public void onBackPressed() {
		if (parentTab.isMenuVisibile()) {
			parentTab.showMenu(false);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Not cancelable, so the dialog can only be left through one of its three buttons.
			builder.setMessage(getString(R.string.exit))
					.setCancelable(false)
					.setNeutralButton(getString(R.string.logout),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									parentTab
											.whenBackPressed(AppParams.ActivityResult.logout);
								}
							})
					.setPositiveButton(getString(R.string.ext),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									parentTab
											.whenBackPressed(AppParams.ActivityResult.exit);
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Each resume drops any unsaved edits: modified is cleared and every field is reloaded from
	 * AppParams, overwriting what the listeners stored.
	 */
	public void onResume() {
		super.onResume();
		modified = false;
		serverIP = AppParams.IP;
		source = AppParams.SOURCE;
		stream = AppParams.STREAM;
		path = AppParams.PATH;
		language = AppParams.LANGUAGE;
		languageTMP = language;
		port = Integer.parseInt(AppParams.PORT);
		radioID = AppParams.RADIOID;
		timeMotionless = AppParams.MOTIONLESSTIME;
		trbo = AppParams.TRBO;
		recordings = AppParams.RECORDINGS;
		recordings_location = AppParams.RECORDINGS_LOCATION;
		externalMic = AppParams.EXTERNALMIC;
		tether = AppParams.TETHERSOUND;
		printer = AppParams.PRINTER;
		notifications = AppParams.NOTIFICATIONS;
		mandown = AppParams.MANDOWN;
		mandownThreshold = AppParams.MANDOWNTHRESHOLD;
		motionless = AppParams.MOTIONLESS;

		updateSize = AppParams.UPDATE_SIZE;

		// Refilling the widgets is posted to myHandler so it runs on the main thread after
		// onResume returns rather than inside it.
		myHandler.post(new Runnable() {

			@Override
			public void run() {
				setPreferencesValues();
			}
		});
	}

	/**
	 * Asks only when something changed and demo mode is off; choosing yes runs saveSettings, which
	 * ends with its own restart question, and choosing no keeps the edits only in the static
	 * fields until the next onResume reloads them.
	 */
	public void onPause() {
		super.onPause();
		if (modified && !AppParams.DEMO) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.saveChanges));
			builder.setMessage(getString(R.string.saveQuestion))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									saveSettings();
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();

								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Pushes the static fields into the preference widgets, sets hints and summaries, and attaches
	 * change and click listeners; it runs from setupSimplePreferencesScreen, onResume and
	 * parseConfigFile, so the same listeners are attached again on each call.
	 */
	private void setPreferencesValues() {

		if (!hideTrbo) {
			CheckBoxPreference cbTrbo = (CheckBoxPreference) findPreference("trbo");
			cbTrbo.setChecked(trbo);
		}
		// The two audio boxes are stored in static fields for the mutual exclusion in the shared
		// listener.
		cbExternalMic = (CheckBoxPreference) findPreference("externalMic");
		cbTether = (CheckBoxPreference) findPreference("tether");
		CheckBoxPreference cbPrinter = (CheckBoxPreference) findPreference("printer");
		CheckBoxPreference cbNotifications = (CheckBoxPreference) findPreference("notifications");
		CheckBoxPreference cbManDown = (CheckBoxPreference) findPreference("mandown");
		CheckBoxPreference cbMotionless = (CheckBoxPreference) findPreference("motionless");

		cbExternalMic.setChecked(externalMic);
		cbTether.setChecked(tether);

		cbManDown.setChecked(mandown);
		cbNotifications.setChecked(notifications);
		cbMotionless.setChecked(motionless);
		cbPrinter.setChecked(printer);

		EditTextPreference etIP = (EditTextPreference) findPreference("ip");
		etIP.getEditText().setHint(
				activity.getResources().getString(R.string.pref_title_server_ip));

		EditTextPreference etPort = (EditTextPreference) findPreference("port");
		// Port is shown but disabled, so its value can only come from AppParams.PORT.
		etPort.setEnabled(false);

		EditTextPreference reset = (EditTextPreference) findPreference("reset");
		// Hiding the text field leaves the reset dialog without input; confirming it still fires
		// the change listener set further down.
		reset.getEditText().setVisibility(View.GONE);

		EditTextPreference etTimeMotionless = (EditTextPreference) findPreference("motionlessTime");
		EditTextPreference etManDownThreshold = (EditTextPreference) findPreference("mandownThreshold");

		etIP.setText(serverIP);
		// Numbers are turned into text with + "" because EditTextPreference holds strings.
		etPort.setText(port + "");
		etManDownThreshold.setText(mandownThreshold + "");
		etManDownThreshold.getEditText().setHint(
				activity.getResources().getString(R.string.pref_title_mandownThreshold));

		etTimeMotionless.setText(timeMotionless + "");
		etTimeMotionless.getEditText().setHint(
				activity.getResources().getString(R.string.pref_title_motionlessTime));

		EditTextPreference etRadioID = (EditTextPreference) findPreference("radioId");
		etRadioID.setDialogTitle("");
		etRadioID.getEditText().setHint(
				activity.getResources().getString(R.string.pref_title_radio_id));
		etRadioID.setText(radioID + "");

		// Skipped while isSecureGateway is true, so the source, recordings and path widgets keep
		// whatever the XML and storage give them.
		if(!isSecureGateway){
		ListPreference listSource = (ListPreference) findPreference("source");
		ListPreference listRecLocation = (ListPreference) findPreference("recordings_location");
		CheckBoxPreference cbRecordings = (CheckBoxPreference) findPreference("recordings");
		EditTextPreference etPath = (EditTextPreference) findPreference("path");

		etPath.setText(path);
		cbRecordings.setChecked(recordings);
		listSource.setValue(source);
		listRecLocation.setValue(recordings_location);
		}
		
		ListPreference listStream = (ListPreference) findPreference("stream");
		ListPreference listLanguage = (ListPreference) findPreference("language");
		ListPreference listUpdateSize = (ListPreference) findPreference("updateSize");

		listStream.setValue(stream);
		listLanguage.setValue(language);
		listUpdateSize.setValue(updateSize + "");

		// Handles language itself: it updates language and languageTMP, raises modified, shows the
		// chosen entry title as summary and sets the value directly, then returns false so the
		// framework does not apply the same value again. An unknown value has index -1 and clears
		// the summary.
		listLanguage
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						language = newValue.toString();
						languageTMP = language;
						modified = true;
						ListPreference listPreference = (ListPreference) preference;
						int index = listPreference.findIndexOfValue(newValue
								.toString());

						preference
								.setSummary(index >= 0 ? Html
										.fromHtml("<font color=\"#333333\">"
												+ listPreference
														.getEntries()[index]
												+ "</font>") : null);

								listPreference.setValue(newValue.toString());

								return false;
							}

						});
		
		// Same pattern for the update size, except the value is parsed into updateSize first, so a
		// non-numeric list value would throw here, and the summary appends the update-size
		// description to the title.
		listUpdateSize
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						updateSize = Integer.parseInt(newValue.toString());
						modified = true;
						ListPreference listPreference = (ListPreference) preference;
						int index = listPreference.findIndexOfValue(newValue
								.toString());
						

						preference
								.setSummary(index >= 0 ? Html
										.fromHtml("<font color=\"#333333\">"
												+ listPreference
														.getEntries()[index]
												+ " - " + getString(R.string.pref_summary_update_size)+"</font>") : null);

								listPreference.setValue(newValue.toString());

								return false;
							}

						});
				

		// All other editable keys share one static listener that dispatches on the key; its true
		// result lets the framework persist the new value.
		findPreference("ip").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("port").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("stream").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("motionlessTime").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("mandownThreshold").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);

		findPreference("externalMic").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("tether").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("printer").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);

		if (!hideTrbo) {
			findPreference("trbo").setOnPreferenceChangeListener(
					sBindPreferenceSummaryToValueListener);
		}
		findPreference("notifications").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("mandown").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("motionless").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("radioId").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);

		if(!isSecureGateway){
		findPreference("source").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("recordings_location").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);
		findPreference("recordings").setOnPreferenceChangeListener(
				sBindPreferenceSummaryToValueListener);

		
		bindPreferenceToValue(findPreference("path"));
		
		bindPreferenceToValue(findPreference("source"));
		bindPreferenceToValue(findPreference("recordings_location"));
		}

		// These calls only write the initial summaries from stored values; they register no
		// listeners.
		bindPreferenceToValue(findPreference("ip"));
		bindPreferenceToValue(findPreference("port"));

		bindPreferenceToValue(findPreference("radioId"));
		bindPreferenceToValue(findPreference("motionlessTime"));
		bindPreferenceToValue(findPreference("mandownThreshold"));

		bindPreferenceToValue(findPreference("stream"));

		bindPreferenceToValue(findPreference("language"));

		bindPreferenceToValue(findPreference("updateSize"));

		if (!hideTrbo) {
			findPreference("trbo").setSummary(
					Html.fromHtml("<font color=\"#333333\">"
							+ activity.getResources().getString(
									R.string.pref_summary_trbo) + "</font>"));
		}
		// Checkbox summaries are fixed description strings, wrapped in the same dark grey font tag
		// as every summary on this screen.
		findPreference("externalMic").setSummary(
				Html.fromHtml("<font color=\"#333333\">"
						+ activity.getResources().getString(
								R.string.pref_summary_externalMic) + "</font>"));
		
		findPreference("tether").setSummary(
				Html.fromHtml("<font color=\"#333333\">"
						+ activity.getResources().getString(
								R.string.pref_summary_tether_sound) + "</font>"));
		findPreference("printer")
				.setSummary(
						Html.fromHtml("<font color=\"#333333\">"
								+ activity.getResources().getString(
										R.string.pref_summary_printer)
								+ "</font>"));
		findPreference("notifications").setSummary(
				Html.fromHtml("<font color=\"#333333\">"
						+ activity.getResources().getString(
								R.string.pref_summary_notifications) + "</font>"));
		findPreference("mandown").setSummary(
				Html.fromHtml("<font color=\"#333333\">"
						+ activity.getResources().getString(
								R.string.pref_summary_mandown) + "</font>"));
		findPreference("motionless").setSummary(
				Html.fromHtml("<font color=\"#333333\">"
						+ activity.getResources().getString(
								R.string.pref_summary_motionless) + "</font>"));

		findPreference("reset")
				.setSummary(
						Html.fromHtml("<font color=\"#333333\">"
								+ activity.getResources().getString(
										R.string.pref_summary_reset)
								+ "</font>"));

		if (!hideContacts) {
			findPreference("contacts")
					.setSummary(
							Html.fromHtml("<font color=\"#333333\">"
									+ activity.getResources().getString(
											R.string.pref_summary_define_contacts)
									+ "</font>"));
		}
		// Clicking reset sets the window's soft input mode to always hidden, so the keyboard stays
		// down for a dialog whose text field is hidden.
		findPreference("reset").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						SM.Debug("hide keyboard");
						getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						return false;
					}
				});
		
		if(!isSecureGateway){
		findPreference("recordings").setSummary(
				Html.fromHtml("<font color=\"#333333\">"
						+ activity.getResources().getString(
								R.string.pref_summary_recordings) + "</font>"));
		// Opening the path dialog loads its text field with the path field, so the user edits the
		// value this screen holds rather than the stored text.
		findPreference("path").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				((EditTextPreference)preference).getEditText().setText(path);
				return false;
			}
		});
		
		// A new path is stored and shown with the config-file description, then, outside demo
		// mode, DownloadFile fetches the matching XML: every ".xml" in the entry is removed and
		// one is appended, so "radio1" and "radio1.xml" both request radio1.xml. Returning false
		// keeps the framework from persisting the text; saveSettings writes path later.
		findPreference("path").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String tmpStr = newValue.toString();
				path = tmpStr;
				tmpStr += " - "+ preference.getContext().getString(R.string.pref_summary_configFile);
				
				preference.setSummary(Html
						.fromHtml("<font color=\"#333333\">" + tmpStr
								+ "</font>"));
				
				SM.Debug("path", path+"");
				
				if(!AppParams.DEMO){
					DownloadFile downloadFile = new DownloadFile();
					downloadFile.execute("http://downloads.example/upload/codeplugs/"+  newValue.toString().replace(".xml", "")+ ".xml");
				}

				return false;
			}
		});
		}
		
		// Confirming the reset dialog shows a toast and sends the command string "98" through the
		// parent's executeNetworkStuff; nothing happens without a parent, and returning false
		// stores nothing for this key.
		findPreference("reset").setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						if (parentTab != null) {
							Toast.makeText(context,
									getString(R.string.resetSent),
									Toast.LENGTH_SHORT).show();
							parentTab.executeNetworkStuff(new String[] { "98" });
						}
						return false;
					}
				});

	}

	/**
	 * Builds the initial summary for one preference from the stored value, with fallbacks per key:
	 * 300 for motionlessTime, 25 for mandownThreshold, "UDP" for source, "Internal Storage" for
	 * recordings_location and 20 for updateSize. radioId and language come from AppParams instead,
	 * and ip is replaced by serverIP. It is static and reads resources through the static context,
	 * so onCreate must have run first.
	 */
	@SuppressWarnings("deprecation")
	private static void bindPreferenceToValue(Preference preference) {

		String currentString = "";
		if (preference.getKey().equals("motionlessTime")) {
			currentString = ""
					+ PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getInt(preference.getKey(),
							300);
		}else if(preference.getKey().equals("radioId")){
			currentString = AppParams.RADIOID+"";
		}
		else if (preference.getKey().equals("mandownThreshold")) {
			currentString = ""
					+ PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getInt(preference.getKey(),
							25);
		} else if (preference.getKey().equals("source")) {
			currentString = ""
					+ PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getString(
							preference.getKey(), "UDP");
		} else if (preference.getKey().equals("recordings_location")) {
			currentString = ""
					+ PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getString(
							preference.getKey(), "Internal Storage");
			// Stored values are English names mapped to localized titles by position, so the first
			// two entries of recordings_titles must be internal then external storage; any other
			// stored text is shown unchanged.
			String[] entries = context.getResources().getStringArray(
					R.array.recordings_titles);

			if (currentString.equals("Internal Storage"))
				currentString = entries[0];
			else if (currentString.equals("External Storage"))
				currentString = entries[1];

		} else if (preference.getKey().equals("language")) {
			// Maps the language code to its title by array position, from ar at index 0 to es at
			// index 6; for example "de" shows entries[2], and an unlisted code is shown as the raw
			// code.
			currentString = AppParams.LANGUAGE;

			String[] entries = context.getResources().getStringArray(
					R.array.language_titles);

			if (currentString.equals("ar"))
				currentString = entries[0];
			if (currentString.equals("en"))
				currentString = entries[1];
			if (currentString.equals("de"))
				currentString = entries[2];
			if (currentString.equals("tr"))
				currentString = entries[3];
			if (currentString.equals("ro"))
				currentString = entries[4];
			if (currentString.equals("ru"))
				currentString = entries[5];

			if (currentString.equals("es"))
				currentString = entries[6];
		} else if(preference.getKey().equals("updateSize")){
			currentString = ""
					+ PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getInt(preference.getKey(),
							20);
			
			// The update-size summary gets its description here, so it has no branch in the suffix
			// chain below.
			currentString += " - "+context.getString(R.string.pref_summary_update_size);
		} else {
			currentString = ""
					+ PreferenceManager.getDefaultSharedPreferences(
							preference.getContext()).getString(
							preference.getKey(), "");
		}
		
		// Second pass appends a description for path, ip, radioId, motionlessTime and
		// mandownThreshold; keys handled neither here nor above show only the value.
		if(preference.getKey().equals("path")){
			currentString += " - "+preference.getContext().getString(R.string.pref_summary_configFile);
		}
		else if (preference.getKey().equals("ip")) {
			currentString = serverIP;
			currentString += " - "+preference.getContext().getString(R.string.pref_summary_server_ip);
		} else if (preference.getKey().equals("radioId")) {
			
			if(Integer.parseInt(currentString) == -1){
				currentString = AppParams.RADIOID+"";
			}
			currentString += " - "
					+ preference.getContext().getString(
							R.string.pref_summary_radio_id);
		} else 	if (preference.getKey().equals("motionlessTime")) {
			currentString += " - "
					+ preference.getContext().getString(
							R.string.pref_summary_motionlessTime);
		} else 	if (preference.getKey().equals("mandownThreshold")) {
			currentString += " - "
					+ preference.getContext().getString(
							R.string.pref_summary_mandownThreshold);
		}
		preference.setSummary((Html
				.fromHtml("<font color=\"#333333\">" + currentString
						+ "</font>")));

	}

	/**
	 * Shared change listener: it raises modified, copies the new value into the matching static
	 * field and rewrites the summary, then returns true so the framework persists the value. List
	 * preferences show the entry title for the chosen value, text keys show the value plus a
	 * description, and checkbox values arrive as Boolean and are compared through their "true"
	 * string.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			Log.e("Exception", value.toString() + "  " + preference.getKey());

			modified = true;
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference
						.setSummary(index >= 0 ? Html
								.fromHtml("<font color=\"#333333\">"
										+ listPreference.getEntries()[index]
										+ "</font>") : null);

				// Keys are matched inside the list branch, so source, stream, recordings_location
				// and updateSize never reach the text and checkbox branches below.
				if (preference.getKey().equals("source")) {
					source = value.toString();
					SM.Debug("source", source + "");
				}

				else if (preference.getKey().equals("stream")) {
					stream = value.toString();
					SM.Debug("stream", stream + "");
				} else if (preference.getKey().equals("recordings_location")) {
					recordings_location = value.toString();
					SM.Debug("recordings_location", recordings_location + "");
				} else if(preference.getKey().equals("updateSize")){
					updateSize = Integer.parseInt(value.toString());
					SM.Debug("updateSize", updateSize + "");
				}
			} else if (preference.getKey().equals("ip")) {
				serverIP = stringValue;
				stringValue += " - "
						+ preference.getContext().getString(
								R.string.pref_summary_server_ip);
				preference
						.setSummary(Html
								.fromHtml("<font color=\"#333333\">"
										+ stringValue
										+ "</font>"));
				SM.Debug("serverIP", serverIP + "");
			} else if (preference.getKey().equals("radioId")) {
				// A non-numeric id is swallowed: radioID and the summary stay as they were, but
				// the method still returns true, so the text itself is persisted.
				try{
					radioID = Integer.parseInt(stringValue);
					stringValue += " - "
							+ preference.getContext().getString(
									R.string.pref_summary_radio_id);
					preference
							.setSummary(Html
									.fromHtml("<font color=\"#333333\">"
											+ stringValue
											+ "</font>"));
					SM.Debug("radioId", radioID + "");
				}
				catch(NumberFormatException e){
					
				}
		
			} else 	if (preference.getKey().equals("motionlessTime")) {
				// A non-numeric time returns false, rejecting the edit so neither the field nor
				// the stored text changes; "abc" is refused while "120" becomes 120 with the
				// description appended.
				try{ timeMotionless = Integer.parseInt(stringValue); }
				catch(NumberFormatException e){ return false; }
				stringValue += " - "
						+ preference.getContext().getString(
								R.string.pref_summary_motionlessTime);
				preference
						.setSummary(Html
								.fromHtml("<font color=\"#333333\">"
										+ stringValue
										+ "</font>"));
				SM.Debug("timeMotionless", timeMotionless + "");
			} else 	if (preference.getKey().equals("mandownThreshold")) {
				try{ mandownThreshold = Integer.parseInt(stringValue); }
				catch(NumberFormatException e){ return false; }
				stringValue += " - "
						+ preference.getContext().getString(
								R.string.pref_summary_mandownThreshold);
				preference
						.setSummary(Html
								.fromHtml("<font color=\"#333333\">"
										+ stringValue
										+ "</font>"));
				SM.Debug("mandownThreshold", mandownThreshold + "");
			}
			else if (preference.getKey().equals("port")) {
				port = Integer.parseInt(stringValue);

				preference.setSummary(Html
						.fromHtml("<font color=\"#333333\">" + stringValue
								+ "</font>"));
				SM.Debug("port", port + "");

			} else if (preference.getKey().equals("externalMic")) {
				// External mic and tether sound exclude each other: checking one clears the
				// other's field and unchecks its box. setChecked from code does not call the
				// change listener again, so this does not loop.
				externalMic = stringValue.equals("true");

				SM.Debug("externalMic", externalMic + "");
				if(externalMic){
					tether = false;
					cbTether.setChecked(false);
				}

			} else if (preference.getKey().equals("tether")) {
				tether = stringValue.equals("true");

				SM.Debug("tether", tether + "");
				
				if(tether){
					externalMic = false;
					cbExternalMic.setChecked(false);
				}

			} else if (preference.getKey().equals("printer")) {
				printer = stringValue.equals("true");

				SM.Debug("printer", printer + "");

			} else if (preference.getKey().equals("recordings")) {
				recordings = stringValue.equals("true");

				SM.Debug("recordings", recordings + "");

			} else if (preference.getKey().equals("trbo")) {
				trbo = stringValue.equals("true");

				SM.Debug("trbo", trbo + "");

			} else if (preference.getKey().equals("notifications")) {
				notifications = stringValue.equals("true");

				SM.Debug("notifications", notifications + "");

			} else if (preference.getKey().equals("mandown")) {
				mandown = stringValue.equals("true");

				SM.Debug("mandown", mandown + "");

			} else if (preference.getKey().equals("motionless")) {
				motionless = stringValue.equals("true");

				SM.Debug("motionless", motionless + "");

			}
			// Reached by every branch except the two rejected numeric parses.
			return true;
		}
	};

	/**
	 * Maps a language code to its drawable; any other code, including "ar", gives -1, which is not
	 * a valid resource id.
	 */
	private int getLanguageIcon(String lang) {
		int result = -1;
		if (lang.equals("en"))
			result = R.drawable.en;
		else if (lang.equals("de"))
			result = R.drawable.de;
		else if (lang.equals("tr"))
			result = R.drawable.tr;
		else if (lang.equals("ro"))
			result = R.drawable.ro;
		else if (lang.equals("ru"))
			result = R.drawable.ru;
		else if (lang.equals("es"))
			result = R.drawable.es;

		return result;
	}

	/**
	 * Turns languageTMP into a case number, sets AppParams.LANGUAGETMP to that code, saves it and
	 * asks the parent to switch language. Any code other than de, tr, ro, ru or es, for example
	 * "ar", falls to case 0 and becomes "en".
	 */
	private void changeLanguage() {
		int languageCase = 0;

		if (languageTMP.equals("de"))
			languageCase = 1;
		else if (languageTMP.equals("tr"))
			languageCase = 2;
		else if (languageTMP.equals("ro"))
			languageCase = 3;
		else if (languageTMP.equals("ru"))
			languageCase = 4;
		else if (languageTMP.equals("es"))
			languageCase = 5;

		switch (languageCase) {

		case 0:
			AppParams.LANGUAGETMP = "en";
			saveTMPLanguage();
			parentTab.changeLanguage();
			break;

		case 1:

			AppParams.LANGUAGETMP = "de";
			saveTMPLanguage();
			parentTab.changeLanguage();
			break;

		case 2:
			AppParams.LANGUAGETMP = "tr";
			saveTMPLanguage();
			parentTab.changeLanguage();
			break;

		case 3:
			AppParams.LANGUAGETMP = "ro";
			saveTMPLanguage();
			parentTab.changeLanguage();
			break;

		case 4:
			AppParams.LANGUAGETMP = "ru";
			saveTMPLanguage();
			parentTab.changeLanguage();
			break;

		case 5:
			AppParams.LANGUAGETMP = "es";
			saveTMPLanguage();
			parentTab.changeLanguage();
			break;

		}

	}

	/**
	 * Commits only the pending language under languagetmp, through the editor of the language
	 * preference's storage, leaving the other settings unsaved.
	 */
	@SuppressWarnings("deprecation")
	public void saveTMPLanguage() {
		SharedPreferences.Editor sharedEditor = findPreference("language")
				.getEditor();

		sharedEditor.putString("languagetmp", languageTMP);
		sharedEditor.commit();
	}

	/**
	 * Writes every working field to two stores, first the storage behind this screen's preferences
	 * and then AppParams.prefs, committing each synchronously. languagetmp is set to the saved
	 * language, so a pending choice becomes the saved one. Outside demo mode it ends by offering a
	 * restart.
	 */
	public void saveSettings() {
		SM.Debug("VALUES",trbo+" |  "+tether+" |  "+notifications + " |  "+ mandown+ " |  "+motionless+ " |  "+source
				+ " |  "+serverIP + " |  "+recordings + " |  "+recordings_location + " |  "+port
				+ " |  "+ stream + " |  "+path + " |  "+language+ " |  "+timeMotionless);
		// Every preference on this screen shares one storage, so the tether preference only serves
		// to obtain its editor.
		SharedPreferences.Editor sharedEditor = findPreference("tether")
				.getEditor();

		
		// AppParams.IP is updated in memory as well, so the next onResume copy keeps the new
		// address.
		AppParams.IP = serverIP;
		
		 // The address is committed once on its own before the batch below writes it again.
		 findPreference("ip").getEditor().putString("ip", serverIP).commit();
		if (!hideTrbo) {
			sharedEditor.putBoolean("trbo", trbo);
		}
		sharedEditor.putBoolean("externalMic", externalMic);
		sharedEditor.putBoolean("tether", tether);
		sharedEditor.putBoolean("printer", printer);
		sharedEditor.putBoolean("notifications", notifications);
		sharedEditor.putBoolean("mandown", mandown);
		sharedEditor.putBoolean("motionless", motionless);
		if(!isSecureGateway){
			sharedEditor.putBoolean("recordings", recordings);
			sharedEditor.putString("source", source);
			sharedEditor.putString("path", path);
			sharedEditor.putString("recordings_location", recordings_location);
			
		}

		sharedEditor.putString("ip", serverIP);
		// radioId, motionlessTime, mandownThreshold and updateSize are written with putInt; the
		// last three match the getInt reads in bindPreferenceToValue, while port is kept as text.
		sharedEditor.putInt("radioId", radioID);
		sharedEditor.putString("port", port + "");
		sharedEditor.putString("stream", stream);
		sharedEditor.putString("language", language);
		sharedEditor.putString("languagetmp", language);
		sharedEditor.putInt("motionlessTime", timeMotionless);
		sharedEditor.putInt("mandownThreshold", mandownThreshold);
		sharedEditor.putInt("updateSize", updateSize);
		sharedEditor.commit();

		// AppParams.prefs receives the same keys and values as the batch above.
		editor = AppParams.prefs.edit();

		if (!hideTrbo) {
			editor.putBoolean("trbo", trbo);
		}
		editor.putBoolean("externalMic", externalMic);
		editor.putBoolean("tether", tether);
		editor.putBoolean("printer", printer);
		editor.putBoolean("notifications", notifications);
		editor.putBoolean("mandown", mandown);
		editor.putBoolean("motionless", motionless);
		if(!isSecureGateway){
			editor.putBoolean("recordings", recordings);
			editor.putString("source", source);
			editor.putString("path", path);
			editor.putString("recordings_location", recordings_location);
		}
		editor.putString("ip", serverIP);
		editor.putInt("radioId", radioID);
		editor.putString("port", port + "");
		editor.putString("stream", stream);
		editor.putString("language", language);
		editor.putString("languagetmp", language);
		editor.putInt("motionlessTime", timeMotionless);

		editor.putInt("mandownThreshold", mandownThreshold);
		editor.putInt("updateSize", updateSize);
		editor.commit();

		if(!AppParams.DEMO)
			askRestart();

	}

	/**
	 * Yes shows the parent's restarting image if its loading view exists, then posts
	 * restartActivityRUN; No only closes the dialog, and the new settings stay stored without a
	 * restart.
	 */
	private void askRestart() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.restart))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								if (parentTab.imageViewLoading != null) {
									parentTab.imageViewLoading
											.setImageResource(0);
									parentTab.imageViewLoading
											.setBackgroundResource(R.drawable.restarting);
									parentTab.layoutLoading
											.setVisibility(View.VISIBLE);
								}

								myHandler.post(restartActivityRUN);
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();

		alert.show();

	}
	
	/**
	 * Shows errorMsg in the custom dialog layout under the restart title, with the second text
	 * hidden and an exclamation image; back or a touch outside dismisses it.
	 */
	public void showRestartDialog(String errorMsg) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog);

		TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
		textTitle.setText(getString(R.string.restartAppTitle));

		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		TextView text = (TextView) dialog.findViewById(R.id.text);
		TextView text2 = (TextView) dialog.findViewById(R.id.text2);

		ImageView image = (ImageView) dialog.findViewById(R.id.image);

		text2.setVisibility(View.GONE);
		image.setImageResource(R.drawable.exclamation);
		text.setText(errorMsg);

		dialog.show();

	}

	/**
	 * Created on the thread that constructs the activity, the main thread, so posted runnables run
	 * there.
	 */
	public final Handler myHandler = new Handler();

	/**
	 * After the delay, the TimerTask runs on the Timer's own background thread rather than the
	 * main thread and asks the parent to restart with ActivityResult.restart.
	 */
	private Runnable restartActivityRUN = new Runnable() {
		public void run() {
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
					parentTab.whenBackPressed(AppParams.ActivityResult.restart);
				}
			},
			// delay before the restart (in milliseconds)
					1500);

		}

	};

	/**
	 * Parses the downloaded XML from the root of external storage, choosing radioConfigFile.xml
	 * when AppParams.TRBO is set and radioConfigFileTetra.xml otherwise, the same name
	 * DownloadFile wrote. An IOException leaves configFile null and skips the update, and the file
	 * is deleted afterwards whether parsing gave a result or not.
	 */
	private void parseConfigFile() {
		ConfigFile configFile = null;

		try {
			XMLParser parser = new XMLParser();
			SM.Debug("TRY 2 OPEN: " + AppParams.PATH);

			File SDCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot, AppParams.TRBO?"radioConfigFile.xml" : "radioConfigFileTetra.xml");
			InputStream inputStream = new FileInputStream(file);

			configFile = parser.parseXML(inputStream);
		} catch (IOException e) {

		}

		if (configFile != null) {
			SM.Exception("###################", configFile.radio.id + " | "
					+ configFile.radio.ip);
			// The stored id and radio address are taken from AppParams.crtRadio and written to
			// both stores together with path; AppParams.PATH receives the working path.
			AppParams.RADIOID = AppParams.crtRadio.id;
			radioID = AppParams.crtRadio.id;
			AppParams.PATH = path;
			SharedPreferences.Editor sharedEditor = findPreference("tether")
					.getEditor();
			editor = AppParams.prefs.edit();
			
			sharedEditor.putInt("radioId", radioID);
			editor.putInt("radioId", radioID);
			sharedEditor.putString("radioIp", AppParams.crtRadio.ip);
			editor.putString("radioIp", AppParams.crtRadio.ip);
			
			sharedEditor.putString("path", path);
			editor.putString("path", path);
			
			sharedEditor.commit();
			editor.commit();

		
			// The widgets are refilled through myHandler on the main thread so the new radio id
			// appears in its summary.
			myHandler.post(new Runnable() {

				@Override
				public void run() {
					setPreferencesValues();
				}
			});

		}
		File SDCardRoot = Environment.getExternalStorageDirectory();
		File file = new File(SDCardRoot, AppParams.TRBO?"radioConfigFile.xml" : "radioConfigFileTetra.xml");
		
		file.delete();

	}
	
	/**
	 * Downloads one URL to the config file on external storage in doInBackground, reporting
	 * progress to mProgressDialog; it returns "done" on success and null on a URL or I/O error,
	 * and onPostExecute toasts the outcome and parses the file on success.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... sUrl) {
			try {
				URL url = new URL(sUrl[0]);
				
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setRequestMethod("GET");
				connection.setDoOutput(false);
				connection.connect();
				
				File SDCardRoot = Environment.getExternalStorageDirectory();
				File file = new File(SDCardRoot, AppParams.TRBO?"radioConfigFile.xml" : "radioConfigFileTetra.xml");
				FileOutputStream fileOutput = new FileOutputStream(file);

				// Get the InputStream.
				InputStream inputStream = connection.getInputStream();
				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int totalSize = connection.getContentLength();
				// this will be useful to display download percentage
				int downloadedSize = 0;
				// create a buffer...
				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				// read returns -1 at end of stream, which ends the loop; each chunk is written and
				// counted before progress is reported.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					
						fileOutput.write(buffer, 0, bufferLength);
						// Progress is a whole percentage in integer math: 512 of 2048 bytes gives
						// 512 * 100 / 2048 = 25.
						downloadedSize += bufferLength;
						// update the progressbar //
						publishProgress(downloadedSize * 100 / totalSize);

					
				}
				// close the output stream when complete //
				fileOutput.close();

				SM.Debug("CONFIG_DOWNLOAD", "### SUCCESS ###");
				return "done";

			} catch (MalformedURLException e) {
				SM.Exception(e.toString());

				File SDCardRoot = Environment.getExternalStorageDirectory();
				File file = new File(SDCardRoot, AppParams.TRBO?"radioConfigFile.xml" : "radioConfigFileTetra.xml");
				Boolean deleted = file.delete();

				SM.Debug("CONFIG_DOWNLOAD",
						"[MalformedURLException]  - DELETE FILE: " + deleted);

			} catch (IOException e) {
				// The output file may already be partly written here, so it is deleted before
				// falling through to return null.
				SM.Exception(e.toString());
				// delete the file
				File SDCardRoot = Environment.getExternalStorageDirectory();
				File file = new File(SDCardRoot, AppParams.TRBO?"radioConfigFile.xml" : "radioConfigFileTetra.xml");
				Boolean deleted = file.delete();

				SM.Debug("CONFIG_DOWNLOAD", "[IOException]  - DELETE FILE: "
						+ deleted);

			}

			return null;
		}

		/**
		 * Runs on the main thread before the background work, showing the shared progress dialog.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// hide keeps the dialog object for the next download instead of dismissing it.
			mProgressDialog.hide();
			if (result != null) {
				Toast.makeText(context, getString(R.string.downloadCompleted),
						5000).show();
				// Runs on the main thread, reading the file that doInBackground has just written.
				parseConfigFile();
			} else {
				Toast.makeText(context,
						getString(R.string.downloadFailed),
						4000).show();
			}
		}
	}


}
