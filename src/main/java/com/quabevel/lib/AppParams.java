/*
 * Shared app-wide state, held entirely in public static fields that other classes read and write
 * directly. It groups enums for results, tabs, dialogs, call states and theme, the current radio,
 * zone, contact, call and message selections, setting values, and integer code constants. Most
 * object fields start as fresh empty instances, but prefs, crtChannel, recordingBuffer and
 * LANGUAGE start null.
 */
package com.quabevel.lib;

import android.content.SharedPreferences;

import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.lib.radio.RadioStatus;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.Zone_and_channel;
import com.quabevel.libpad.PadRecording;
import com.quabevel.libpad.PadTextMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;

public class AppParams {
	
	/**
	 * Enum constants act as shared keys, so renaming or reordering them changes every switch or
	 * comparison that uses them.
	 */
	public enum ActivityResult{logout, restart, exit, tcpDown};
	public enum Tabs{live, history, radio, message, alarms, recordings, setup};
	public enum Dialogs{motionless, mandown, firmware, password};
	public enum EnumCallState{hangTime, callEnd, online, offline, callReceived, callMade};
	public enum Theme{DRAMETIX, SAFEDISPATCH, HYTERA, VISION};
	
	//set active theme
	public static Theme theme = Theme.DRAMETIX;
	
	/**
	 * These current-state holders start as empty instances rather than null, so readers can
	 * dereference them before any update arrives.
	 */
	public static RadioStatus crtRadioStatus = new RadioStatus();
	public static Zone_and_channel crtZoneAndChannel = new Zone_and_channel();
	public static Emerg crtEmergencyState = new Emerg();
	public static IncCall crtIncCall = new IncCall();
	public static PadRecording crtPlayingRecording = new PadRecording();
	
	public static ArrayList<User> allUsers = new ArrayList<User>();
	
	/**
	 * Null until a caller assigns a buffer.
	 */
	public static ByteBuffer recordingBuffer = null; 
	
	/**
	 * Unlike the holders above, crtChannel starts null.
	 */
	public static Channel crtChannel;
	
	public static Hashtable<String, PadTextMessage> hashNotAckMsg = new Hashtable<String, PadTextMessage>();
	/**
	 * The inner value is itself a map keyed by long, so finding one message needs both the radio
	 * ID and that inner key.
	 */
	public static Hashtable<Long, Hashtable<Long, PadTextMessage>> hashTextMessagesByRadioID = new Hashtable<Long, Hashtable<Long, PadTextMessage>>(); //hashTextMessagesByRadioID / key RadioID - value list of msg
	
	/**
	 * Values repeat across groups: InProgress and TETRA are both 2, and Initiated is 0 like
	 * PTTOFF. Compare a field only against constants from its own group.
	 */
	public static final int Initiated = 0, Decoded = 1, TETRA = 2, SEPURAA = 3;
	public static final int InProgress = 2;
	public static final int Hangtime = 3;
	public static final int Ended = 4;
	public static final int InitEnded = 5;
	public static final int InitHangtime = 6;
	
	/**
	 * NOT_ACK and PTTON are both 1, and PTTOFF and VOXOFF are both 0, so the numbers alone cannot
	 * tell these apart.
	 */
	public static final int ACK = 2, NOT_ACK = 1, PTTOFF = 0, PTTON = 1, VOXON = 555, VOXOFF = 0, PTTBUTTON = 999;
	
	public static final int messageNotif = 1, alertNotif = 2, pollNotif = 3;
	
	/**
	 * These values, 1 to 4, are a separate numbering from the 101 to 103 call codes below.
	 */
	public static final int MotoGroup = 2, MotoPrivate = 1, MotoAllCall = 3, MotoManualDial = 4;
	
	/**
	 * Each end code is its start code plus 10; for example, GroupCall 103 pairs with EndGroupCall
	 * 113.
	 */
	public static final int GroupCall = 103;
	public static final int PrivateCall = 102;
	public static final int AllCall = 101; 
    
	public static final int EndGroupCall = 113; 
	public static final int EndPrivateCall = 112; 
	public static final int EndAllCall = 111;
	
	/**
	 * Recordings are kept in two places: a map of PadRecording keyed by int and a list of
	 * Recording.
	 */
	public static Hashtable<Integer, PadRecording> listRecordings = new Hashtable<Integer, PadRecording>();
	public static ArrayList<Recording> recordings = new ArrayList<Recording>();
	public static ArrayList<Contact> listContacts = new ArrayList<Contact>();
	public static ArrayList<Zone> listZones = new ArrayList<Zone>();
	public static ArrayList<RadioGW> listRadios = new ArrayList<RadioGW>();
	
	/**
	 * Current selections are non-null from the start, so crtRadio begins with the Radio defaults.
	 */
	public static Radio crtRadio = new Radio();
	public static Zone crtZone = new Zone();
	
	public static PadTextMessage crtSentTextMessage = new PadTextMessage();
	public static PadTextMessage crtAckedTextMessage = new PadTextMessage();
	public static PadTextMessage crtReceivedTextMessage = new PadTextMessage();
	public static Contact crtContact = new Contact();
	public static Contact crtTetraContact = new Contact();
	public static Contact crtTetraGroup = new Contact();
	public static PadRecording crtRecording = new PadRecording();
	
	public static int APPLICATION_TYPE = 1;
	
	public static final String FIRMWARE_VERSION = "2.3.1";
	public static boolean DEMO = false;
	
	public static long USERID = -1;
	public static String USERNAME = "";
	public static String PASSWORD = "";
	public static boolean REMEMBER = false;
	public static String DEFAULT = "";
	public static String TYPE = "RADIOPAD";
	public static boolean TABLET = false;
	public static boolean PAUSED = false;
	public static boolean SEPURA = false;
	public static boolean PRINTER = false;
	public static int UPDATE_SIZE = 20; 
	public static String Database = "";
	
	public static boolean online = false;
	
	/**
	 * The app starts on the radio tab.
	 */
	public static Tabs crtTab = Tabs.radio;
	
	/**
	 * Call tracking starts in Hangtime with type AllCall, and with source, destination and
	 * selection set to -1; prevCallState starts at Ended.
	 */
	public static int CallState = Hangtime;
	public static long CallSourId = -1;
	public static long CallDestId = -1;
	public static int CallType = AllCall;
	public static long selCallId = -1;
	public static int selCallType = AllCall;
	
	/**
	 * -1 means no start time has been recorded.
	 */
	public static long CallStartTime = -1;

	public static int prevCallState = Ended;
	
	public static boolean inCall = false;
	
	public static boolean externalSource = false;
	
	public static String LANGUAGETMP = "en";
	/**
	 * LANGUAGE starts null, unlike LANGUAGETMP, which defaults to "en".
	 */
	public static String LANGUAGE;
	public static String STREAM = "MUSIC";
	public static String SOURCE = "TCP";
	
	/**
	 * Null until assigned; reading settings through it before then throws NullPointerException.
	 */
	public static SharedPreferences prefs;
	
	public static boolean EXTERNALMIC = false;
	public static boolean TETHERSOUND = false;
	public static boolean TRBO = true;
	public static boolean NOTIFICATIONS = true;
	public static boolean RECORDINGS = true;
	public static String RECORDINGS_LOCATION = "Internal Storage";
	
	/**
	 * Both sensor features are off by default; the threshold and time keep their preset numbers.
	 */
	public static boolean MANDOWN = false;
	public static int MANDOWNTHRESHOLD = 25;
	
	public static boolean MOTIONLESS = false;
	public static int MOTIONLESSTIME = 300;
	
	// tetra radio parameters 
	public static int RADIOID = 100;
	/**
	 * Matches the defaults of a newly built Radio.
	 */
	public static String RADIOIP = "192.168.10.40";

	/**
	 * IP and PATH start as the text "n/a", and PORT is kept as a String, so it must be parsed
	 * before numeric use.
	 */
	public static String IP = "n/a";
	public static String PORT = "13570";
	public static String PATH = "n/a";
	public static int BluCommState = 0;
	
	public static String MotorolaH730 = "00:24:1C:";
	public static String BluCom = "00:15:45:";
	public static String SamsungWep460 = "18:46:17:";

}
