package com.quabevel.citizen_cm20_module;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int msr_track=0x7f070000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f0200a3;
    }
    public static final class id {
        public static final int action_settings=0x7f0c00ef;
        public static final int buttonPrint=0x7f0c0002;
        public static final int spinnerBluetooth=0x7f0c0001;
        public static final int spinnerType=0x7f0c0000;
        public static final int tvConnectionStatus=0x7f0c0003;
        public static final int tvError=0x7f0c0004;
    }
    public static final class layout {
        public static final int activity_printer=0x7f030001;
    }
    public static final class menu {
        public static final int printer=0x7f0b0000;
    }
    public static final class string {
        public static final int action_settings=0x7f090001;
        public static final int app_name=0x7f090000;
        public static final int bluetoothAllow=0x7f090010;
        public static final int bluetoothPermission=0x7f09000f;
        public static final int cancel=0x7f090017;
        public static final int cancelMSR=0x7f090014;
        public static final int connect=0x7f090008;
        public static final int connected=0x7f09000d;
        public static final int connecting=0x7f090009;
        public static final int connectionStatus=0x7f09000b;
        public static final int disconnect=0x7f09000a;
        public static final int disconnected=0x7f09000c;
        public static final int dismiss=0x7f090018;
        public static final int dummy_button=0x7f090003;
        public static final int dummy_content=0x7f090004;
        public static final int hello_world=0x7f090002;
        public static final int na=0x7f09000e;
        public static final int no=0x7f090012;
        public static final int print=0x7f090015;
        public static final int printerIP=0x7f090006;
        public static final int printerPort=0x7f090007;
        public static final int readMSR=0x7f090013;
        public static final int selectTrack=0x7f090016;
        public static final int welcomeMsg=0x7f090005;
        public static final int yes=0x7f090011;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a0000;
        public static final int AppTheme=0x7f0a0001;
    }
}
