package com.quabevel.lib;

/**
 * Resource identifiers used by the library.
 */
public final class R {

	public final static class anim {
		public static final int slide_in_bottom=0x7f040002;
		public static final int slide_in_top=0x7f040003;
		public static final int slide_out_bottom=0x7f040004;
		public static final int slide_out_top=0x7f040005;
	}

	public final static class attr {
		public static final int setFont=0x7f010000;
	}
	public final static class id {
		public static final int text=0x7f0c000c;
		public static final int txtHeader=0x7f0c000d;
		public static final int imageViewAlert=0x7f0c0055;
		public static final int textViewType=0x7f0c0057;
		public static final int textViewUnitName=0x7f0c0056;
		public static final int textViewDate=0x7f0c0058;
		public static final int imageViewSeparator=0x7f0c0059;
		public static final int imageViewRecycle=0x7f0c005a;
		public static final int textViewContact=0x7f0c005d;
		public static final int imageViewContact=0x7f0c005c;
		public static final int layoutSend=0x7f0c005e;
		public static final int imageViewSenderIco=0x7f0c005f;
		public static final int textViewSendMsg=0x7f0c0060;
		public static final int imageAck=0x7f0c0061;
		public static final int textViewNotACK=0x7f0c0062;
		public static final int textViewSendDate=0x7f0c0063;
		public static final int layoutReceived=0x7f0c0064;
		public static final int imageViewReceivedIco=0x7f0c0067;
		public static final int textViewReceivedMsg=0x7f0c0065;
		public static final int textViewReceivedDate=0x7f0c0066;
		public static final int layoutVehicle=0x7f0c0068;
		public static final int layoutMessage=0x7f0c006c;
		public static final int textViewLastMsg=0x7f0c006d;
		public static final int textViewLastDate=0x7f0c006e;
		public static final int layoutRecording=0x7f0c006f;
		public static final int imageViewPlay=0x7f0c0070;
		public static final int textViewSender=0x7f0c0071;
		public static final int textViewDuration=0x7f0c0072;
		public static final int imageViewIcon=0x7f0c0073;
		public static final int textViewName=0x7f0c0074;
		public static final int imageViewChecked=0x7f0c0075;
		public static final int layoutAlert=0x7f0c0054;
		
		public static final int icon=0x7f0c000b;
		public static final int titleCombo=0x7f0c00eb;
		public static final int layoutCombo=0x7f0c00ec;
		public static final int textViewComboValue=0x7f0c00ee;
		public static final int imageViewArrows=0x7f0c0095;
		public static final int imageViewCombo=0x7f0c00ed;
		public static final int language=0x7f0c0076;
	}
	
	public final static class drawable {
		public static final int icon=0x7f0200c1;        
		
		//Car icons
		public static final int bigcar0 = 0x7f02003f;
		public static final int bigcar0_large = 0x7f020040;
		public static final int bigcar1 = 0x7f020041;
		public static final int bigcar1_large = 0x7f020042;
		public static final int bigcar2 = 0x7f020043;
		public static final int bigcar2_large = 0x7f020044;
		public static final int bus = 0x7f020051;
		public static final int bus_large = 0x7f020056;
		public static final int bus0 = 0x7f020052;
		public static final int bus0_large = 0x7f020053;
		public static final int bus2 = 0x7f020054;
		public static final int bus2_large = 0x7f020055;
		public static final int car0 = 0x7f020070;
		public static final int car0_large = 0x7f020071;
		public static final int car1 = 0x7f020072;
		public static final int car1_large = 0x7f020073;
		public static final int car2 = 0x7f020074;
		public static final int car2_large = 0x7f020075;
		public static final int car3 = 0x7f020076;
		public static final int car3_large = 0x7f020077;
		public static final int classycar = 0x7f020080;
		public static final int classycar_large = 0x7f020081;
		public static final int classiccar = 0x7f02007e;
		public static final int classiccar_large = 0x7f02007f;
		public static final int lorrygreen = 0x7f0200f3;
		public static final int lorrygreen_large = 0x7f0200f4;
		public static final int jeep = 0x7f0200e9;
		public static final int jeep_large = 0x7f0200ea;
		public static final int truck0 = 0x7f020148;
		public static final int truck0_large = 0x7f020149;
		public static final int truck1 = 0x7f02014a;
		public static final int truck1_large = 0x7f02014b;
		public static final int truck2 = 0x7f02014c;
		public static final int truck2_large = 0x7f02014d;
		public static final int truck3 = 0x7f02014e;
		public static final int truck3_large = 0x7f02014f;
		public static final int truck4 = 0x7f020150;
		public static final int truck4_large = 0x7f020151;
		public static final int truck5 = 0x7f020152;
		public static final int truck5_large = 0x7f020153;
		public static final int minicar = 0x7f0200fc;
		public static final int minibus = 0x7f0200fa;
		public static final int minibus_large = 0x7f0200fb;
		public static final int minicar_large = 0x7f0200ff;
		public static final int minicar2 = 0x7f0200fd;
		public static final int minicar2_large = 0x7f0200fe;
		public static final int longhaul = 0x7f0200f1;
		public static final int longhaul_large = 0x7f0200f2;
		public static final int cargrey = 0x7f020078;
		public static final int cargrey_large = 0x7f020079;
		public static final int peopleblue = 0x7f020103;
		public static final int peopleblue_large = 0x7f020104;
		public static final int peoplegreen = 0x7f020105;
		public static final int peoplegreen_large = 0x7f020106;
		public static final int peoplepurple = 0x7f02010b;
		public static final int peoplepurple_large = 0x7f02010c;
		public static final int peoplegrey = 0x7f020107;
		public static final int peoplegrey_large = 0x7f020108;
		public static final int peoplepink = 0x7f020109;
		public static final int peoplepink_large = 0x7f02010a;
		public static final int dodge = 0x7f02008b;
		public static final int dodge_large = 0x7f02008c;
		public static final int truck6 = 0x7f020154;
		public static final int truck6_large = 0x7f020155;
		public static final int schoolbus = 0x7f02012e;
		public static final int schoolbus2 = 0x7f02012f;
		public static final int schoolbus2_large = 0x7f020130;
		public static final int schoolbus_large = 0x7f020131;
		public static final int taxi = 0x7f02013d;
		public static final int taxi_large = 0x7f02013e;
		public static final int police = 0x7f020112;
		public static final int police1 = 0x7f020113;
		public static final int police1_large = 0x7f020114;
		public static final int police_large = 0x7f020115;
		public static final int truckyellow = 0x7f020156;
		public static final int truckyellow_large = 0x7f020157;
		public static final int towtruckyellow = 0x7f020143;
		public static final int towtruckyellow_large = 0x7f020144;
		public static final int tractorunitblack = 0x7f020146;
		public static final int tractorunitblack_large = 0x7f020147;
		public static final int fireescape = 0x7f020093;
		public static final int fireescape_large = 0x7f020094;
		public static final int firefighters2 = 0x7f020095;
		public static final int firefighters2_large = 0x7f020096;
		public static final int firetruck1 = 0x7f020097;
		public static final int firetruck1_large = 0x7f020098;
		public static final int firetruck2 = 0x7f020099;
		public static final int firetruck2_large = 0x7f02009a;
		public static final int army = 0x7f02000f;
		public static final int army_large = 0x7f020010;
		public static final int ambulance = 0x7f02000a;
		public static final int ambulance_large = 0x7f02000b;
		public static final int wagon = 0x7f020159;
		public static final int wagon_large = 0x7f02015a;
		public static final int cabrioletred = 0x7f02005b;
		public static final int cabrioletred_large = 0x7f02005c;		
		
		//Call icons
		public static final int call_private_green = 0x7f02006a;
		public static final int call_private_blue = 0x7f020068;
		public static final int call_all_green = 0x7f02005f;
		public static final int call_all_blue = 0x7f02005d;		
		public static final int call_made = 0x7f020065;
		public static final int call_made_group = 0x7f020067;
		public static final int call_made_all = 0x7f020066;
		public static final int call_received = 0x7f02006d;
		public static final int call_received_group = 0x7f02006f;
		public static final int call_received_all = 0x7f02006e;
		public static final int call_all_blue_small = 0x7f02005e;
		public static final int call_all_green_small = 0x7f020060;
		public static final int call_group_blue_small = 0x7f020062;
		public static final int call_group_green_small = 0x7f020064;
		public static final int call_private_blue_small = 0x7f020069;
		public static final int call_private_green_sm = 0x7f02006b;
		public static final int call_private_green_small = 0x7f02006c;
		
		public static final int channel = 0x7f02007b;
		public static final int call_group_green = 0x7f020063;
		public static final int call_group_blue = 0x7f020061;
		public static final int channel_small = 0x7f02007c;
		
		public static final int alert = 0x7f020007;
		public static final int alert_off = 0x7f020009;
		public static final int ar = 0x7f02000c;
		public static final int ar_grey = 0x7f02000d;
		public static final int ara = 0x7f02000e;
		public static final int arrow_e = 0x7f020012;
		public static final int arrow_ene = 0x7f020013;
		public static final int arrow_ese = 0x7f020014;
		public static final int arrow_menu_down = 0x7f020016;
		public static final int arrow_menu_down_small = 0x7f020017;
		public static final int arrow_n = 0x7f020018;
		public static final int arrow_ne = 0x7f020019;
		public static final int arrow_nne = 0x7f02001a;
		public static final int arrow_nnv = 0x7f02001b;
		public static final int arrow_nv = 0x7f02001c;
		public static final int arrow_s = 0x7f02001e;
		public static final int arrow_se = 0x7f02001f;
		public static final int arrow_spinner = 0x7f020020;
		public static final int arrow_sse = 0x7f020021;
		public static final int arrow_ssv = 0x7f020022;
		public static final int arrow_sv = 0x7f020023;
		public static final int arrow_v = 0x7f020025;
		public static final int arrow_vnv = 0x7f020026;
		public static final int arrow_vsv = 0x7f020027;
		public static final int bg_combobox = 0x7f020032;
		public static final int bg_combobox_disabled = 0x7f020033;
		public static final int bg_combobox_pressed = 0x7f020034;
		public static final int bg_motopad = 0x7f020036;
		public static final int bg_selector_combobox = 0x7f020038;
		public static final int btn_shay = 0x7f020050;
		public static final int checked = 0x7f02007d;
		public static final int combobox = 0x7f020082;
		public static final int combobox_bg_selector = 0x7f020083;
		public static final int combobox_over = 0x7f020084;
		public static final int de = 0x7f020088;
		public static final int dial = 0x7f020089;
		public static final int en = 0x7f02008d;
		public static final int error = 0x7f02008f;
		public static final int es = 0x7f020090;
		public static final int exclamation_small = 0x7f020092;
		public static final int footer = 0x7f02009b;
		public static final int footer_blue = 0x7f02009c;
		public static final int footer_normal = 0x7f02009d;
		public static final int gateway = 0x7f0200a0;
		public static final int ic_launcher = 0x7f0200a3;
		public static final int m_message = 0x7f0200f5;
		public static final int m_message_large = 0x7f0200f6;
		public static final int m_settings = 0x7f0200f7;
		public static final int message = 0x7f0200f9;
		public static final int play = 0x7f02010d;
		public static final int play_over = 0x7f02010f;
		public static final int poll = 0x7f020116;
		public static final int recording = 0x7f020123;
		public static final int recording_large = 0x7f020124;
		public static final int recordings = 0x7f020125;
		public static final int recycle = 0x7f020126;
		public static final int ro = 0x7f02012a;
		public static final int ru = 0x7f02012b;
		public static final int separator = 0x7f020132;
		public static final int separator_white = 0x7f020133;
		public static final int spinner_arrows = 0x7f020138;
		public static final int textmessage = 0x7f020142;
		public static final int tr = 0x7f020145;
		public static final int unchecked = 0x7f020158;
		public static final int waves = 0x7f02015b;
		public static final int zone = 0x7f02015d;
		public static final int zone_small = 0x7f02015e;
	}

	public final static class string {
		public static final int app_name = 0x7f090000;        
		public static final int baseStationID = 0x7f0900c5;
		public static final int menuMessage = 0x7f0900c6;
		public static final int menuRadio = 0x7f0900c7;
		public static final int menuSettings = 0x7f0900c9;
		public static final int menuRecording = 0x7f0900c8;
		public static final int menuAbout = 0x7f0900ca;
		
		public static final int connectionError = 0x7f090044;
		public static final int tcpConnection = 0x7f09003a;
		
		public static final int notAck = 0x7f09004d;
		public static final int cancel = 0x7f090017;
		public static final int ok = 0x7f090040;

		public static final int settings = 0x7f09003e;
		
		public static final int title_activity_setup = 0x7f0900a6;
		public static final int manualDial = 0x7f09008c;
		
		public static final int checkingUser = 0x7f090047;
		public static final int textMessaging = 0x7f090048;
		public static final int getUsers = 0x7f090045;
		public static final int notloadUser = 0x7f090043;
		public static final int userPassError = 0x7f090046;
		public static final int sendingError = 0x7f09004b;
		public static final int selectVehicle = 0x7f09004a;
		public static final int messagesending = 0x7f090075;
		public static final int defaultt = 0x7f09003f;		
		public static final int save = 0x7f09006e;
		
		public static final int serverIP = 0x7f09006d;
		public static final int serverPort = 0x7f09006c;		
		
		public static final int zonesChannels = 0x7f0900c1;
		public static final int Channel = 0x7f090055;
		public static final int Contacts = 0x7f090056;
		public static final int Status = 0x7f09005B;
		public static final int online = 0x7f090064;
		public static final int offline = 0x7f090063;
		public static final int emptyIP = 0x7f090059;
		public static final int emptyGW = 0x7f09005A;
		public static final int selZone = 0x7f090061;
		public static final int selectGroup = 0x7f090062;
		public static final int selChannel = 0x7f090060;
		public static final int selectContact = 0x7f090078;
		public static final int dateTime = 0x7f09006b;
		public static final int callType = 0x7f09005c;
		public static final int AllCall = 0x7f09005d;
		public static final int GroupCall = 0x7f09005e;
		public static final int PrivateCall = 0x7f09005f;
		
		public static final int selectStream = 0x7f090090;
		public static final int senderror = 0x7f090077;		
		public static final int DeKey = 0x7f090050;
		public static final int PTT = 0x7f090051;
		
		public static final int emergencyStopFailed = 0x7f09007c;
		public static final int hint = 0x7f090083;
		public static final int hintText = 0x7f090084;
		public static final int restart = 0x7f09008e;
		public static final int from = 0x7f090036;
		public static final int newMessage = 0x7f090035;
		public static final int defineZC = 0x7f0900aa;
		public static final int defineContacts = 0x7f0900ab;

		public static final int app_name_motopod_tetra = 0x7f090027;
		public static final int app_name_motopad_tetra = 0x7f090028;
		public static final int app_name_motopod_tetra_demo = 0x7f090029;
		public static final int app_name_motopad_tetra_demo = 0x7f09002a;
		public static final int app_name_motopod_trbo = 0x7f09002b;
		public static final int app_name_motopad_trbo = 0x7f09002c;
		public static final int app_name_motopod_trbo_demo = 0x7f09002d;
		public static final int app_name_motopad_trbo_demo = 0x7f09002e;
		
		public static final int selectSource = 0x7f09009b;
		public static final int recordings = 0x7f09009c;
		
		public static final int deleteRecording = 0x7f09009d;
		public static final int deleteAllRecording = 0x7f09009e;
		public static final int groups = 0x7f09009f;
		
		public static final int mandownTitle = 0x7f0900a1;
		
		public static final int mandown = 0x7f0900a3;
		public static final int menu_settings = 0x7f0900a5;
		
		public static final int tetherSound = 0x7f09008d;
		public static final int Emergency = 0x7f090053;
		public static final int ContactsTetra = 0x7f090057;
		public static final int IP = 0x7f090058;
		public static final int Zone = 0x7f090054;
		
		public static final int logout = 0x7f090039;
		public static final int setRadioID = 0x7f0900ba;
		public static final int externalMic = 0x7f090091;
		
		public static final int configMissing = 0x7f090071;
		
		public static final int settingsFailed = 0x7f090081;
		public static final int restartAppTitle = 0x7f090082;
		
		public static final int username = 0x7f09003b;
		public static final int no = 0x7f090012;
		public static final int yes = 0x7f090011;
		
    	public static final int pressPTT = 0x7f090093;
    	
    	public static final int version = 0x7f090033;
    	public static final int firmware = 0x7f0900ac;
    	
    	public static final int settingsSaved = 0x7f090080;
    	public static final int email = 0x7f090034;
    	public static final int undefinedCall = 0x7f0900ae;
    	
    	public static final int remember = 0x7f0900b0;   	
		
    	public static final int intStorage = 0x7f0900a8;
    	public static final int extStorage = 0x7f0900a7;
    	public static final int faildPlayingRecording = 0x7f0900b2;
		public static final int invalidUser = 0x7F0900B3;
    	public static final int updateFirmware = 0x7F0900B4;
    	public static final int safeBridgeIP = 0x7F0900B5;
    	public static final int enterSafeBridgeIP = 0x7F0900B6;
    	
    	public static final int radioID = 0x7F0900BB;
		public static final int serviceConnected = 0x7F0900B7;
		public static final int serviceDisconnected = 0x7F0900B8;
		public static final int bthDeviceDisconnected = 0x7F0900BF;
		public static final int bthDeviceConnected = 0x7F0900BE;
		public static final int bthDeviceFound = 0x7F0900C0;
		public static final int radioIDValues = 0x7F0900C4;
		public static final int saveChanges = 0x7F0900BC;
		public static final int saveQuestion = 0x7F0900BD;

		public static final int connectingPrinter = 0x7f0900cb;
		public static final int printerNotConnected = 0x7f0900cd;
		public static final int printerConnected = 0x7f0900cc;
		public static final int dialGroup = 0x7f0900ce;
		public static final int dialPrivate = 0x7f0900cf;
		public static final int inProgress = 0x7f0900c2;
		public static final int incommingCall = 0x7f0900c3;
		
		public static final int moreRecordings = 0x7f0900d0;
		
		public static final int invalidPort = 0x7f0900d5;
		public static final int welcome = 0x7f0900d6;
		public static final int title_activity_settings = 0x7f0900d7;
    	
    	public static final int moreTextMessages = 0x7f0900D1;
    	
		public static final int hello_world = 0x7f090002;
		public static final int app_name_radiopod = 0x7f090019;
		public static final int app_name_radiopad = 0x7f09001a;
		public static final int app_name_radiopod_tetra = 0x7f09001b;
		public static final int app_name_radiopad_tetra = 0x7f09001c;
		public static final int app_name_radiopod_sepura = 0x7f09001d;
		public static final int app_name_radiopad_sepura = 0x7f09001e;
		public static final int app_name_radiopodd = 0x7f09001f;
		public static final int app_name_radiopadd = 0x7f090020;
		public static final int app_name_radiopoddemo = 0x7f090021;
		public static final int app_name_radiopaddemo = 0x7f090022;
		public static final int app_name_radiopoddemo_tetra = 0x7f090023;
		public static final int app_name_radiopaddemo_tetra = 0x7f090024;
		public static final int app_name_radiopoddemo_sepura = 0x7f090025;
		public static final int app_name_radiopaddemo_sepura = 0x7f090026;
		public static final int language = 0x7f09002f;
		public static final int selLanguage = 0x7f090030;
		public static final int licensing = 0x7f090031;
		public static final int exit = 0x7f090032;
		public static final int type = 0x7f090037;
		public static final int ext = 0x7f090038;
		public static final int password = 0x7f09003c;
		public static final int login = 0x7f09003d;
		public static final int ipCommPort = 0x7f090041;
		public static final int welcomeSD = 0x7f090042;
		public static final int message = 0x7f090049;
		public static final int send = 0x7f09004c;
		public static final int barcodeContent = 0x7f09004e;
		public static final int barcodeError = 0x7f09004f;
		public static final int PTToff = 0x7f090052;
		public static final int hangTime = 0x7f090065;
		public static final int name = 0x7f090066;
		public static final int stop = 0x7f090067;
		public static final int unitName = 0x7f090068;
		public static final int alarmType = 0x7f090069;
		public static final int description = 0x7f09006a;
		public static final int configName = 0x7f09006f;
		public static final int load = 0x7f090070;
		public static final int reset = 0x7f090072;
		public static final int resetMsg = 0x7f090073;
		public static final int resetSent = 0x7f090074;
		public static final int errorsending = 0x7f090076;
		public static final int emergencyMSG = 0x7f090079;
		public static final int emergencyFailed = 0x7f09007a;
		public static final int emergencyStop = 0x7f09007b;
		public static final int downloadCompleted = 0x7f09007d;
		public static final int downloadFailed = 0x7f09007e;
		public static final int restartApp = 0x7f09007f;
		public static final int ar = 0x7f090085;
		public static final int en = 0x7f090086;
		public static final int de = 0x7f090087;
		public static final int tr = 0x7f090088;
		public static final int ro = 0x7f090089;
		public static final int ru = 0x7f09008a;
		public static final int es = 0x7f09008b;
		public static final int audioStream = 0x7f09008f;
		public static final int sendCallType = 0x7f090092;
		public static final int initCall = 0x7f090094;
		public static final int callFailed = 0x7f090095;
		public static final int pttError = 0x7f090096;
		public static final int pttSource = 0x7f090097;
		public static final int notificationMessage = 0x7f090098;
		public static final int to = 0x7f090099;
		public static final int soundSource = 0x7f09009a;
		public static final int groupsTetra = 0x7f0900a0;
		public static final int motionlessTitle = 0x7f0900a2;
		public static final int motionless = 0x7f0900a4;
		public static final int tcpService = 0x7f0900a9;
		public static final int firmwareInfo = 0x7f0900ad;
		public static final int content = 0x7f0900af;
		public static final int loadingRecording = 0x7f0900b1;
		public static final int welcomeRadioPad = 0x7f0900b9;
		public static final int pttInfo = 0x7f0900d2;
		public static final int loadingRecordings = 0x7f0900d3;
		public static final int alreadyLoggedIn = 0x7f0900d4;
		
		public static final int pref_title_server_ip = 0x7f0900d8;
		public static final int pref_value_server_ip = 0x7f0900d9;
		public static final int pref_summary_server_ip = 0x7f0900da;
		public static final int pref_title_port = 0x7f0900db;
		public static final int pref_value_port = 0x7f0900dc;
		public static final int pref_title_configFile = 0x7f0900dd;
		public static final int pref_value_configFile = 0x7f0900de;
		public static final int pref_summary_configFile = 0x7f0900df;
		public static final int pref_title_language = 0x7f0900e0;
		public static final int pref_value_language = 0x7f0900e1;
		public static final int pref_title_audio_source = 0x7f0900e2;
		public static final int pref_summary_audio_source = 0x7f0900e3;
		public static final int pref_title_audio_stream = 0x7f0900e4;
		public static final int pref_summary_audio_stream = 0x7f0900e5;
		public static final int pref_title_externalMic = 0x7f0900e6;
		public static final int pref_summary_externalMic = 0x7f0900e7;
		public static final int pref_title_tether_sound = 0x7f0900e8;
		public static final int pref_summary_tether_sound = 0x7f0900e9;
		public static final int pref_title_recordings = 0x7f0900ea;
		public static final int pref_summary_recordings = 0x7f0900eb;
		public static final int pref_title_recordings_location = 0x7f0900ec;
		public static final int pref_summary_recordings_location = 0x7f0900ed;
		public static final int pref_title_trbo = 0x7f0900ee;
		public static final int pref_summary_trbo = 0x7f0900ef;
		public static final int pref_title_notifications = 0x7f0900f0;
		public static final int pref_summary_notifications = 0x7f0900f1;
		public static final int pref_title_mandown = 0x7f0900f2;
		public static final int pref_summary_mandown = 0x7f0900f3;
		public static final int pref_title_motionless = 0x7f0900f4;
		public static final int pref_summary_motionless = 0x7f0900f5;
		public static final int pref_value_motionlessTime = 0x7f0900f6;
		public static final int pref_title_motionlessTime = 0x7f0900f7;
		public static final int pref_summary_motionlessTime = 0x7f0900f8;
		public static final int pref_value_mandownThreshold = 0x7f0900f9;
		public static final int pref_title_mandownThreshold = 0x7f0900fa;
		public static final int pref_summary_mandownThreshold = 0x7f0900fb;
		public static final int pref_title_reset = 0x7f0900fc;
		public static final int pref_summary_reset = 0x7f0900fd;
		public static final int pref_header_audio = 0x7f0900fe;
		public static final int pref_header_radio = 0x7f0900ff;
		public static final int pref_header_connection = 0x7f090100;
		public static final int pref_header_misc = 0x7f090101;
		public static final int pref_header_title = 0x7f090102;
		public static final int pref_title_printer = 0x7f090103;
		public static final int pref_summary_printer = 0x7f090104;
		public static final int pref_title_radio_id = 0x7f090105;
		public static final int pref_value_radio_id = 0x7f090106;
		public static final int pref_summary_radio_id = 0x7f090107;
		public static final int pref_title_define_contacts = 0x7f090108;
		public static final int pref_value_define_contacts = 0x7f090109;
		public static final int pref_summary_define_contacts = 0x7f09010a;
		public static final int pref_title_update_size = 0x7f09010b;
		public static final int pref_summary_update_size = 0x7f09010c;
	}
	
	public final static class layout {
		public static final int combobox_section_header=0x7f030008;
		public static final int combobox_row=0x7f030007;		
		public static final int titled_combobox=0x7f03004e;
		
		public static final int row_alert = 0x7f030014;
		public static final int row_message = 0x7f03001a;
		public static final int row_recordings = 0x7f03001b;
		public static final int row_vehicle = 0x7f03001c;
		
		public static final int row_conversation = 0x7f030016;
		public static final int row_conversation_style_rec = 0x7f030017;
		public static final int row_conversation_style_send = 0x7f030018;
		
		public static final int activity_main = 0x7f030000;
		public static final int combobox_bg_selector = 0x7f030006;
		public static final int row_vehicle_style = 0x7f03001d;
		public static final int spinner = 0x7f03001f;
	}
	
	public final static class array {
		public static final int arrayLanguages = 0x7f070001;
		public static final int audio_source_titles = 0x7f070002;
		public static final int audio_source_values = 0x7f070003;
		public static final int recordings_titles = 0x7f070004;
		public static final int recordings_values = 0x7f070005;
		public static final int audio_stream_titles = 0x7f070006;
		public static final int audio_stream_values = 0x7f070007;
		public static final int language_titles = 0x7f070008;
		public static final int language_values = 0x7f070009;
		public static final int update_size_titles = 0x7f07000a;
		public static final int update_size_values = 0x7f07000b;
	}
	
	public final static class style {
		public static final int AppBaseTheme = 0x7f0a0000;
		public static final int AppTheme = 0x7f0a0001;
		public static final int ButtonText = 0x7f0a0002;
		public static final int ButtonTextBlack = 0x7f0a0003;
		public static final int ButtonPTT = 0x7f0a0004;
		public static final int ButtonDisplay = 0x7f0a0005;
		public static final int ButtonMenu = 0x7f0a0006;
		public static final int Border = 0x7f0a0007;
	}
	
	public final static class styleable {
		public static final int EnhancedTextView_setFont = 0;
		public static final int[] EnhancedTextView = {0x7f010000};
	}
}
