/*
 * Base for the tabbed host of the live map, messages and radio screens. It keeps the vehicle list
 * and lookup tables and the TCP handler, and turns each server request into a '#'-delimited text
 * body written through tcp.Write. Every request method returns false without sending when tcp is
 * null, otherwise it returns the result of Write, and it logs the outcome through SM.Debug. Most
 * requests use the sequence ID "0.0": sendSMS takes its sequence ID from the caller, and
 * getHistoryPositions builds its own. The abstract methods leave UI updates, connection rebuilds
 * and listener cleanup to subclasses.
 */
package com.quabevel.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quabevel.bluetooth.BluetoothTether;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.SM;
import com.quabevel.lib.SuperVehicle;
import com.quabevel.lib.Vehicle;
import com.quabevel.services.TCPhandler;
import com.quabevel.services.TCPmsgParser;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class AbstractSDParentActivity extends TabActivity {

    public RelativeLayout    layoutLoading;
    public ImageView         imageViewLoading;
    public NotificationManager mNotificationManager;

    public String mess,imei;
    /**
     * Defaults to true here, unlike the false default in the other parent base.
     */
    public boolean           displayLogCat      = true;
    public int     demoPosition = 0;
    public ArrayList<Vehicle> allVehicle = new ArrayList<Vehicle>();

    public Hashtable<Long, SuperVehicle> SuperVehHash = new Hashtable<Long, SuperVehicle>();
    public Hashtable<Long, Vehicle>      VehHashbySc_id = new Hashtable<Long, Vehicle>();

    public Handler           myHandler          = new Handler();

    public BluetoothTether bluetoothTether = null;
    public BroadcastReceiver mReceiver     = null;

    public Activity activity;
    public android.content.Context           context;

    protected TCPhandler     tcp                = null;
    protected TCPmsgParser   tcpParser          = null;

    /**
     * Three-state result: "true" when connected, "false" when the handler exists but is down, and
     * null when there is no handler.
     */
    public Object getTCPState() {
        if (tcp != null && tcp.isConnectionUP) {
            return "true";
        } else if (tcp != null && !tcp.isConnectionUP) {
            return "false";
        }
        return null;
    }

    /**
     * Activity INTERFACE METHODS
     */
    public abstract void setMessagesActivity(AbstractMessagesActivity mA);
    public abstract void setRadioActivity(AbstractRadioActivity dR);
    public abstract void stopTCP();
    public abstract void removeITCPListener();
    public abstract void executeNetworkStuff(String d[]);
    public abstract void displayToast(String text);
    public abstract void updateDemoPosition();
    public abstract void cancelNotification(int NOTIFICATION_ID);
    public abstract void changeLanguage();
    public abstract void unregisterReceivers(BroadcastReceiver listener);
    public abstract double best_zoom(double minLat, double maxLat, double minLon, double maxLon);
    public abstract void recreateTCPConnection();
    public abstract void updateResultsPollInUi(final String response);
    public abstract void enableMenuButtons(boolean enable);
    public abstract void setLiveActivity(AbstractLiveActivity mA);
    public abstract void whenBackPressed(AppParams.ActivityResult result);

    /**
     * My METHODS
     */
    public boolean getVehicles(int userID) {
        // The body carries AppParams.USERID, not the userID argument. With a USERID of 7 the body
        // is "#21#7#".
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            rez = tcp.Write("0.0", "#21#" + AppParams.USERID + "#");

            if (rez && displayLogCat) {
                SM.Debug("Message (getVehs) sent to app server");
            } else {
                SM.Debug("Could not send message(getVehs)!!");
            }
        }
        return rez;
    }

    public boolean getLastPositions(int userID) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // The body uses the userID argument itself: 7 gives "#25#7#".
            rez = tcp.Write("0.0", "#25#" + userID + "#");

            if (rez && displayLogCat) {
                SM.Debug("Message (getLastPOS) sent to app server");
            } else {
                SM.Debug("Could not send message(getLastSMS)!!");
            }
        }
        return rez;
    }

    public boolean setVehicleStatus(int radioCode, int opCode, int sc_id, int enable) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // All four values go straight into the body, so the caller picks the message type
            // through radioCode. For example, radioCode 5, opCode 2, sc_id 101 and enable 1 give
            // "#5#2#101#1#".
            rez = tcp.Write("0.0", "#" + radioCode + "#" + opCode + "#" + sc_id + "#" + enable + "#");

            if (rez && displayLogCat) {
                SM.Debug("Message (Option4Unit) sent to app server radioCode:" + radioCode + " opCode:" + opCode + " sc_id:" + sc_id + " value:" + enable);
            } else {
                SM.Debug("Could not send message(Option4Unit)!!");
            }
        }
        return rez;
    }

    public boolean getLastSMSs(int userID) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // Asks for the user's latest SMSs with the body "#23#<userID>#".
            rez = tcp.Write("0.0", "#23#" + userID + "#");

            if (rez && displayLogCat) {
                SM.Debug("#Send Request#", "Message [getLastSMSs] sent to app server");
            } else {
                SM.Debug("#Send Request#", "Could not send message [getLastSMSs]!!");
            }
        }
        return rez;
    }

    public boolean getRecentSMSs(int sc_id, long timeGMT) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // Asks for one unit's SMSs since timeGMT: sc_id 101 and time 1500 give
            // "#22#101#1500#".
            rez = tcp.Write("0.0", "#22#" + sc_id + "#" + timeGMT + "#");

            if (rez && displayLogCat) {
                SM.Debug("#Send Request#", "Message [getRecentSMSs] sent to app server");
            } else {
                SM.Debug("#Send Request#", "Could not send message [getRecentSMSs]!!");
            }
        }
        return rez;
    }

    public boolean sendSMS(String seqID, int sc_id, String txt) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // The message is labelled with the caller's seqID instead of "0.0". The sender is
            // AppParams.USERID, and txt is placed as is between '#' separators.
            rez = tcp.Write(seqID, "#24#" + AppParams.USERID + "#" + sc_id + "#" + txt + "#");

            if (rez && displayLogCat) {
                SM.Debug("Message [sendSMS] sent to app server sc_id:" + sc_id + " txt:" + txt);
            } else {
                SM.Debug("Could not send message [sendSMS]!!");
            }
        }
        return rez;
    }

    public boolean sendAlarmAcknoledge(int alarm_id, int type) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // Alarm 9 with type 1 gives "#28#9#1#". From here on, success is logged whatever
            // displayLogCat says.
            rez = tcp.Write("0.0", "#28#" + alarm_id + "#" + type + "#");

            if (rez) {
                SM.Debug("Message [sendAlarmAcknoledge] sent to app server alarm_id:" + alarm_id + " type:" + type);
            } else {
                SM.Debug("Could not send message [sendAlarmAcknoledge]!!");
            }
        }
        return rez;
    }

    public boolean sendPlayRecordingRequest(long record_id) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // record_id 55 gives "#18#55#".
            rez = tcp.Write("0.0", "#18#" + record_id + "#");

            if (rez) {
                SM.Debug("Message [sendPlayRecordingRequest] sent to app server record_id:" + record_id);
            } else {
                SM.Debug("Could not send message [sendPlayRecordingRequest]!!");
            }
        }
        return rez;
    }

    public boolean sendDekey(int gwID, int radioID) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // The gateway and radio ids share one field, joined by a dot: gwID 3 and radioID 7
            // give "#30#160#3.7#".
            rez = tcp.Write("0.0", "#30#160#" + gwID+"."+radioID + "#");

            if (rez) {
                SM.Debug("Message [sendDekey] sent to app server record_id");
            } else {
                SM.Debug("Could not send message [sendDeKey]!!");
            }
        }
        return rez;
    }

    public boolean getHistoryPositions(int sc_id, long timeGMTStart, long timeGMTStop) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            //1.timestamp
            final String histSeqID = "1." + Integer.toString((int) ((System.currentTimeMillis()) / 1000));
            rez = tcp.Write(histSeqID, "#26#" + sc_id + "#" + timeGMTStart + "#" + timeGMTStop + "#");

            if (rez) {
                SM.Debug("Message [getHistoryPositions] sent to app server");
            } else {
                SM.Debug("Could not send message [getHistoryPositions]!!");
            }
        }
        return rez;
    }

    public boolean getRadiosList() {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // This body has no parameters. It shares the 30 prefix with sendDekey,
            // getSetZoneAndChannel and getRadioStatus, which differ in the second field.
            rez = tcp.Write("0.0", "#30#100#");

            if (rez) {
                SM.Debug("Message [getRadiosList] sent to app server");
            } else {
                SM.Debug("Could not send message [getRadiosList]!!");
            }
        }
        return rez;
    }

    public boolean getSetZoneAndChannel(int gwID,int rgwID,int zoneNR,int channelNR) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // The gateway, radio gateway, zone and channel numbers follow as separate fields: 1,
            // 2, 3, 4 give "#30#104#1#2#3#4#".
            rez = tcp.Write("0.0", "#30#104#" + gwID + "#"+rgwID+"#" + zoneNR + "#" + channelNR + "#");

            if (rez) {
                SM.Debug("Message [GetSetZoneAndChannel] sent to app server zoneNR:" + zoneNR + " channelNR:" + channelNR);
            } else {
                SM.Debug("Could not send message [GetSetZoneAndChannel]!!");
            }
        }
        return rez;
    }

    public boolean getRadioStatus(int gwID,int rgwID) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // gwID 1 and rgwID 2 give "#30#99#1#2#".
            rez = tcp.Write("0.0", "#30#99#" + gwID + "#"+rgwID+"#");

            if (rez) {
                SM.Debug("Message [RadioGetRadioList] sent to app server || gwID: " + gwID + " | rgwID: " + rgwID);
            } else {
                SM.Debug("Could not send message [getLastSMS]!!");
            }
        }
            return rez;

    }

    public boolean getAlarms(long userID) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // Takes a long userID: 7 gives "#27#7#".
            rez = tcp.Write("0.0", "#27#" + userID + "#");

            if (rez) {
                SM.Debug("Message [GetAlarms] sent to app server");
            } else {
                SM.Debug("Could not send message [GetAlarms]!!");
            }
        }
        return rez;
    }

    public boolean getRecordings(int gwID,int radioID) {
        boolean rez = false;
        if (tcp == null) {
            rez = false;
        } else {
            // Sends AppParams.USERID followed by the gateway and radio ids: USERID 7, gwID 1 and
            // radioID 2 give "#29#7#1#2#".
            rez = tcp.Write("0.0", "#29#" + AppParams.USERID + "#"+gwID+"#"+radioID+"#");

            if (rez) {
                SM.Debug("Message [GetRecordings] sent to app server");
            } else {
                SM.Debug("Could not send message [GetRecordings]!!");
            }
        }
        return rez;
    }

    public abstract void stopTCPParser();
}
