/*
 * Base for the tabbed host screen. It holds the TCP handler and parser, the Bluetooth tether, the
 * notification manager and the loading and menu views. It also declares the abstract commands
 * (PTT, emergency, SMS, zone and channel, reset) that child tabs call through it. Child radio and
 * messages activities are registered with setRadioActivity and setMessagesActivity. Apart from
 * reporting connection state, the only behavior implemented here is the animated show and hide of
 * the bottom menu.
 */
package com.quabevel.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quabevel.bluetooth.BluetoothTether;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.R;
import com.quabevel.services.TCPhandler;
import com.quabevel.services.TCPmsgParser;

public abstract class AbstractParentActivity extends TabActivity {

    public RelativeLayout    relativeLayoutMenu;
    public RelativeLayout    layoutLoading;
    public ImageView         imageViewLoading;
    public NotificationManager mNotificationManager;

    public boolean           displayLogCat      = false;
    public Handler           myHandler          = new Handler();

    public BluetoothTether bluetoothTether = null;
    public BroadcastReceiver mReceiver     = null;

    public android.app.Activity activity;
    public Context           context;

    /**
     * Both stay null until a subclass creates them, and getTCPState reads tcp to report the
     * connection state.
     */
    protected TCPhandler     tcp                = null;
    protected TCPmsgParser   tcpParser          = null;

    /**
     * Returns a three-state value typed as Object: the String "true" when the handler exists and
     * its connection is up, "false" when it exists but is down, and null when no handler exists.
     * Callers therefore have to tell null apart from "false".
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
     * ActivityInterface METHODS
     */
    public abstract void startAudioHandler();
    public abstract void stopAudio();
    public abstract void setMessagesActivity(AbstractMessagesActivity mA);
    public abstract void setRadioActivity(AbstractRadioActivity dR);
    public abstract void stopTCP();
    public abstract void stopTethering();
    public abstract void displayToast(String text);
    public abstract void cancelNotification(int NOTIFICATION_ID);
    public abstract void removeITCPListener();

    /**
     * MY METHODS
     */
    public void showMenu(boolean show) {
        // Acts only when the requested state differs from the current one, so a repeated show or
        // hide never replays the slide animation. A null layout makes the call do nothing.
        if (relativeLayoutMenu != null && !(relativeLayoutMenu.isShown() && show) && !(!relativeLayoutMenu.isShown() && !show)) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
            if (show) {
                animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
            }
            // Any running animation is cleared first so a reversal starts cleanly. Hiding uses
            // GONE rather than INVISIBLE, so the hidden menu also frees its layout space.
            relativeLayoutMenu.clearAnimation();
            relativeLayoutMenu.startAnimation(animation);
            relativeLayoutMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Checks the VISIBLE flag instead of isShown, so this reports true even when an ancestor view
     * hides the menu. A null layout counts as not visible.
     */
    public boolean isMenuVisibile() {
        return (relativeLayoutMenu != null && relativeLayoutMenu.getVisibility() == View.VISIBLE);
    }
    public abstract void changeLanguage();
    public abstract void executeNetworkStuff(String d[]);
    public abstract void getRadioStatus(int gwID, int rgwID);
    public abstract void getSetZoneAndChannel(int gwID, int rgwID, int zoneNR, int channelNR);
    public abstract void recreateTCPConnection();
    public abstract void whenBackPressed(AppParams.ActivityResult result);
    public abstract void sendDekey();
    public abstract void sendReset();
    public abstract void sendPTT(int PTT, long callID);
    public abstract void sendEmergency(int emerg);
    public abstract void sendEmergency(int emerg, long emergID);
    public abstract void sendCallType(int callType, long chCallID);
    public abstract void sendSMS(String msg, long chCallID, String txt);
    public abstract void unregisterReceivers(BroadcastReceiver listener);
    public abstract void enableMenuButtons(boolean enable);
    public abstract void whenMenuPressed();
    public abstract Contact getVehicleById(long sc_id);
}
