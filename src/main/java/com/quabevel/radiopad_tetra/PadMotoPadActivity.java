/*
 * Runs a push-to-talk radio console screen: buttons and two pickers (contacts, zones/channels)
 * turn user actions into string commands passed to the parent tab's executeNetworkStuff, and a
 * broadcast receiver turns radio reports into screen updates. State is shared through static
 * AppParams fields and through inherited fields such as pttONoff, incCall, emerg and the timers.
 * Report handlers such as UpdateIncCall, UpdateZoneCH and UpdateEmerg store their input and post
 * the UI work to myHandler. updateUI maps a call state to which controls are enabled and returns a
 * status text. onCreate must run first: it finds every view, registers with the parent, starts the
 * clock timer and registers the receiver that onDestroy removes.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.activities.AbstractParentActivity;
import com.quabevel.activities.AbstractRadioActivity;
import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.SM;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.RadioGW;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.ZoneChannel;
import com.quabevel.lib.radio.Zone_and_channel;
import com.quabevel.lib.sound.AudioHandle;
import com.quabevel.lib.sound.CallStatus;
import com.quabevel.uicomponents.EnhancedTextView;
import com.quabevel.uicomponents.TitledComboBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosted inside an AbstractParentActivity obtained from getParent(). Every outgoing command,
 * menu-button toggle and loading overlay goes through that parent, and most methods use parentTab
 * without a null check.
 */
public class PadMotoPadActivity extends AbstractRadioActivity {
    private RelativeLayout layoutMain;

    /**
     * Filled once in onCreate and refreshed by setRadioIDandIP whenever a "888" broadcast arrives.
     */
    private TextView textViewIP, textViewID, textViewLoggedIn;

    /**
     * Switched among the radio_online, radio_busy and radio_offline drawables to show the current
     * radio and call state.
     */
    public ImageView imageViewStatus;

    /**
     * Hidden when AppParams.TETHERSOUND is set; otherwise updateUI enables or disables it together
     * with the pickers.
     */
    private LinearLayout layoutExtMic;
    public ImageView imageViewDown, imageViewExtMic;

    /**
     * Its selection feeds AppParams.crtContact and, through updateCallDetailsAndStatus, the
     * selected call type and call id used by every PTT command.
     */
    private TitledComboBox<Contact> comboBoxContacts;
    /**
     * In non-demo mode, picking an item only sends a request; the shown selection changes when the
     * radio reports its zone and channel and UpdateZoneCH runs.
     */
    private TitledComboBox<Zone> comboBoxZonesChannels;

    private EnhancedTextView etvZoneStatus;
    private EnhancedTextView etvTime;
    private EnhancedTextView etvChannelStatus;

    private EnhancedTextView etvCallDetails,   etvCallStatus;

    /**
     * Null until the background thread in startAudioHandler creates it, and set back to null by
     * stopAudioHandler, so every use checks for null first.
     */
    public AudioHandle audioH;

    private Button buttonDKey;
    private Button buttonEmergency;
    private Button buttonPTT;

    /**
     * Holds the exit/logout dialog so UpdateIncCallUI can dismiss it when call activity arrives.
     */
    private AlertDialog alert;

    /**
     * Scheduled once in onCreate and cancelled in onDestroy; a cancelled java.util.Timer rejects
     * new tasks, so it is never reused.
     */
    private Timer timeUpdater = new Timer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast assumes the activity was started inside an AbstractParentActivity host; any
        // other parent makes it throw.
        super.onCreate(savedInstanceState);

        parentTab = (AbstractParentActivity) this.getParent();

        // The locale is changed before setContentView so the inflated layout and later getString
        // calls use the chosen language.
        if(AppParams.LANGUAGETMP != null){
            Locale myLocale = new Locale(AppParams.LANGUAGETMP);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        Display display = getWindowManager().getDefaultDisplay();
        // The pixel sizes and the dp values below are only logged. For example, 1080 px at density
        // 3.0 gives 360 dp.
        int displayHeight = display.getHeight();
        int displayWidth = display.getWidth();
        SM.Debug("WIDTH",displayHeight+"   ||   "+displayWidth);


        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int dpWidth = (int)  (displayWidth / metrics.density);
        int dpHeight = (int) (displayHeight / metrics.density);
        SM.Debug("Metrics",dpWidth+" | "+dpHeight+"    ||    "+metrics.toString());


        // Must come before every findViewById call below, since they all look up views in this
        // layout.
        this.setContentView(R.layout.tab_motopad);

        // The inherited context and activity fields point at this instance; AudioHandle, the
        // toasts and the custom dialog are built from context.
        context = this;
        activity = this;

        layoutMain = (RelativeLayout) this.findViewById(R.id.layoutMain);

        buttonPTT = (Button) this.findViewById(R.id.buttonPTT);
        buttonDKey = (Button) this.findViewById(R.id.buttonDKey);
        buttonEmergency = (Button) this.findViewById(R.id.buttonEmergency);
        buttonPTT.setTypeface(EnhancedTextView.getTypeFace(context, "tahoma.ttf"));
        buttonDKey.setTypeface(EnhancedTextView.getTypeFace(context, "tahoma.ttf"));
        buttonEmergency.setTypeface(EnhancedTextView.getTypeFace(context, "tahoma.ttf"));

        comboBoxContacts = (TitledComboBox<Contact>) this.findViewById(R.id.comboBoxContacts);
        comboBoxZonesChannels = (TitledComboBox<Zone>) this.findViewById(R.id.comboBoxZonesChannels);

        imageViewStatus = (ImageView) this.findViewById(R.id.imageViewStatus);

        // Each picker gets a listener that implements both callbacks, but only the one that
        // matches its type does anything.
        comboBoxContacts.setOnComboItemClickListener(contactItemClickListener);
        comboBoxZonesChannels.setOnComboItemClickListener(zonesChannelsItemClickListener);
        comboBoxContacts.setType(TitledComboBox.ComboType.CONTACT);
        comboBoxZonesChannels.setType(TitledComboBox.ComboType.ZONE);

        comboBoxContacts.setComboBoxTitle(this.getString(R.string.Contacts));
        comboBoxZonesChannels.setComboBoxTitle(this.getString(R.string.zonesChannels));

        textViewIP = (TextView) this.findViewById(R.id.textViewIP);
        textViewID = (TextView) this.findViewById(R.id.textViewID);
        textViewLoggedIn = (TextView) this.findViewById(R.id.textViewLoggedIn);
        // AppParams.USERNAME must already be set here, because toUpperCase on null would throw.
        textViewLoggedIn.setText(AppParams.USERNAME.toUpperCase());
        textViewLoggedIn.setTypeface(EnhancedTextView.getTypeFace(context, "tahoma.ttf"));
        textViewLoggedIn.setTextSize(15);

        // Needs textViewIP to be found first and AppParams.crtRadio to be non-null, because both
        // are used without checks.
        setRadioIDandIP();

        imageViewStatus = (ImageView) this.findViewById(R.id.imageViewStatus);

        // The default is group call until a contact is chosen or a call report sets the type.
        AppParams.selCallType = AppParams.GroupCall;

        etvCallDetails = (EnhancedTextView) this.findViewById(R.id.etvCallDetails);
        etvCallStatus = (EnhancedTextView) this.findViewById(R.id.etvCallStatus);

        etvCallDetails.setText("");
        etvCallStatus.setText("");

        etvChannelStatus = (EnhancedTextView) this.findViewById(R.id.etvChannelStatus);

        etvTime = (EnhancedTextView) this.findViewById(R.id.etvTime);
        etvZoneStatus = (EnhancedTextView) this.findViewById(R.id.etvZoneStatus);
        // Shows the time right away, because the timer's first run comes 15 seconds later.
        updateTimeValue();

        layoutExtMic = (LinearLayout) this.findViewById(R.id.layoutExtMic);
        imageViewExtMic = (ImageView) this.findViewById(R.id.imageViewExtMic);

            buttonPTT.setOnClickListener(PTTClickListener);

        buttonDKey.setOnClickListener(DKeyClickListener);
        buttonDKey.setText(this.getString(R.string.DeKey).toUpperCase());
        buttonEmergency.setOnClickListener(EmergClickListener);
        buttonEmergency.setText(this.getString(R.string.Emergency).toUpperCase());

        // DKey stays disabled here; of all updateUI states, only callReceived enables it.
        buttonDKey.setEnabled(false);

        if(AppParams.DEMO){
            // online enables the pickers, the external-mic row, Emergency and PTT, and re-enables
            // the parent's menu buttons.
            updateUI(AppParams.EnumCallState.online);
        }else
            updateUI(AppParams.EnumCallState.online);

        // INVISIBLE, not GONE, so the row keeps its space in the layout.
        if(AppParams.TETHERSOUND)
            layoutExtMic.setVisibility(View.INVISIBLE);

        // Must come after etvChannelStatus and comboBoxZonesChannels are found, because the
        // external-mic-off path reads both.
        setExternalMic();

        // Registers this screen with the parent, which then calls back into methods such as
        // startAudioHandler and PTTclick.
        parentTab.setRadioActivity(this);

        // In demo mode the first zone and its first channel are chosen, and then overwritten by
        // whatever the pickers report as selected. The selected zone, channel and contact are then
        // used without null checks, so the demo lists must give non-empty selections.
        if(AppParams.DEMO){
            if(AppParams.listZones.size()>0){
                AppParams.crtZone = AppParams.listZones.get(0);
                AppParams.crtChannel = AppParams.crtZone.channelList.get(0);
            }
            imageViewStatus.setImageResource(R.drawable.radio_online);
            comboBoxContacts.setValues(AppParams.listContacts);
            comboBoxZonesChannels.setValues(AppParams.listZones);
            AppParams.crtContact = comboBoxContacts.getSelectedContact();
            AppParams.crtZone = comboBoxZonesChannels.getSelectedZone();
            AppParams.crtChannel = comboBoxZonesChannels.getSelectedChannel();
            etvZoneStatus.setText(AppParams.crtZone.ZoneName);
            etvChannelStatus.setText(AppParams.crtChannel.chName);
            updateCallDetailsAndStatus(AppParams.crtContact);
        }

        // The first tick comes after 15 s and later ticks every 60 s. The TimerTask runs on the
        // Timer's own thread, so it posts updateTime to myHandler instead of touching etvTime. For
        // example, if the screen opens at 10:00:30, ticks land at 10:00:45, 10:01:45 and so on, so
        // the shown minute can lag by up to a minute.
        timeUpdater.schedule(
                new TimerTask() {
                   @Override
                   public void run() {
                       myHandler.post(updateTime);
                   }
                },15000,60000 );

        // Registered last, after every view exists, because the receiver's handlers write to those
        // views.
        registerBroadcastIntents();
    }

    @Override
    public boolean onKeyUp(int keyCode, android.view.KeyEvent key) {
        SM.Debug("KeyPressed","Key pressed"+keyCode);
        // The menu key is forwarded to the parent's menu, and super still gets the event.
        if(keyCode ==  KeyEvent.KEYCODE_MENU ){
            if(parentTab!=null)
                parentTab.whenMenuPressed();
        }
        return super.onKeyUp(keyCode, key);
    }


    @Override
    public void onBackPressed() {
        // If the parent's menu is open, Back only closes it and never shows the exit dialog.
        if(parentTab.isMenuVisibile()){
            parentTab.showMenu(false);
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // setCancelable(false) means only the three buttons can close the dialog.
            builder.setMessage(getString(R.string.exit)).setCancelable(false)
                    .setNeutralButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Before logging out or exiting during a call, the code sends the same "1313"
                    // command with the call type plus 10 that it uses elsewhere to end a call, and
                    // only then hands the result to the parent.
                    if(AppParams.inCall){
                        parentTab.executeNetworkStuff(new String[]{"1313",""+(AppParams.selCallType+10),""+AppParams.selCallId});
                    }
                    PadMotoPadActivity.this.parentTab.whenBackPressed(AppParams.ActivityResult.logout);
                }
            }).setPositiveButton(getString(R.string.ext), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(AppParams.inCall){
                        parentTab.executeNetworkStuff(new String[]{"1313",""+(AppParams.selCallType+10),""+AppParams.selCallId});
                    }
                    PadMotoPadActivity.this.parentTab.whenBackPressed(AppParams.ActivityResult.exit);
                }
            })
                    .setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // Stored in the alert field so an incoming call event can dismiss it.
            alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SM.Debug("Radio [onPause]");
    }

    @Override
    public void onDestroy(){
        // Removes every filter registered for mReceiver in registerBroadcastIntents. onCreate
        // always registers it, so the unregister call has a registration to remove.
        unregisterReceiver(mReceiver);
        // Stops future clock ticks. A tick already posted to myHandler can still run once.
        timeUpdater.cancel();
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
        SM.Debug("Radio [onResume]");
        // Command "99" is sent only when a radio is set, no call is active and demo mode is off.
        // It is posted to myHandler instead of being sent inline.
        if(AppParams.crtRadio!=null)
        if(!AppParams.inCall && !AppParams.DEMO){
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    parentTab.executeNetworkStuff(new String[]{"99"});
                }
            });
        }
    }

    private void setExternalMic(){
        // External-mic mode turns the PTT button into a send-call-type button, which
        // sendPTTwithUIValues handles with command "161".
        if(AppParams.EXTERNALMIC){
            imageViewExtMic.setImageResource(R.drawable.checked);
            buttonPTT.setText(getResources().getString(R.string.sendCallType));

        }else{
            imageViewExtMic.setImageResource(R.drawable.unchecked);
            buttonPTT.setText(getResources().getString(R.string.PTT));
            // Leaving external-mic mode cancels and purges any pending call-type reset. Setting
            // the field to null lets other code see that nothing is pending.
            if(timerCallType!=null){
                timerCallType.cancel();
                timerCallType.purge();
                timerCallType=null;
            }
            // Shows "N/A" when no channel is selected yet.
            etvChannelStatus.setText(comboBoxZonesChannels.getSelectedChannel()!=null? comboBoxZonesChannels.getSelectedChannel().chName:"N/A");
        }
    }

    @Override
    public void startAudioHandler(){
        // A handler is created only when none exists and demo mode is off. All the work happens on
        // a new thread, so the sleeps do not block the UI.
        if(audioH==null && !AppParams.DEMO){
            try {
                new Thread(new Runnable(){
                    public void run(){
                        try {
                            Thread.sleep(300);
                            // Created after a 300 ms pause, using the radio IP and this activity's
                            // context.
                            audioH = new AudioHandle(AppParams.IP,context);

                            // In tether mode, soundNeeded is raised twice for 50 ms each, 500 ms
                            // apart, and then a 1024-byte buffer (zero-filled by Java) is played.
                            if(AppParams.TETHERSOUND){
                                Thread.sleep(100);
                                audioH.soundNeeded=true;
                                Thread.sleep(50);
                                audioH.soundNeeded=false;
                                Thread.sleep(500);
                                audioH.soundNeeded=true;
                                Thread.sleep(50);
                                audioH.soundNeeded=false;

                                audioH.PlaySound(new byte[1024], 1024);
                            }

                            // The parent's loading overlay is hidden on myHandler on both the
                            // success path and the exception path, so a failure inside the thread
                            // still removes it.
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(parentTab.layoutLoading!=null)
                                        parentTab.layoutLoading.setVisibility(View.GONE);
                                }
                            });
                        } catch (Exception e) {
                            SM.Exception("EXCEPTION audioHandler",e.toString());
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(parentTab.layoutLoading!=null)
                                        parentTab.layoutLoading.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }).start();
            }
            catch (Exception ex) {
                SM.Exception(ex.toString());
            }
        }
    }

    /**
     * Maps the contact's type to the selected call type and label: 1 is private, 2 is group, 3 is
     * all call. Any other type leaves AppParams.selCallType unchanged while the label keeps its
     * All Call default.
     */
    private void updateCallDetailsAndStatus(Contact contact){
        String callType = this.getString(R.string.AllCall);
        switch(contact.contactType){
            case 1:
                AppParams.selCallType = AppParams.PrivateCall;
                callType = this.getString(R.string.PrivateCall);
                break;
            case 2:
                AppParams.selCallType = AppParams.GroupCall;
                callType = this.getString(R.string.GroupCall);
                break;
            case 3:
                AppParams.selCallType = AppParams.AllCall;
                callType = this.getString(R.string.AllCall);
                break;
        }
        // The call id always comes from the contact, even for all call.
        AppParams.selCallId = contact.id;
        etvCallStatus.setText(this.getString(R.string.pressPTT));
        // The name comes from AppParams.crtContact, not the argument, so callers set crtContact to
        // this contact first. For example, contactType 2 named Alpha shows the GroupCall string
        // followed by ": Alpha", while type 3 shows the label alone.
        etvCallDetails.setText(callType+(contact.contactType==3?"":": "+AppParams.crtContact.name));
    }

    private void updateTimeValue(){
        // Hour without a leading zero, two-digit minutes, an AM/PM marker, then day and short
        // month name. The default locale, which onCreate may have changed, decides the marker and
        // month names.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa dd.MMM");
        etvTime.setText(sdf.format(new Date()));
    }

    @Override
    public void sendPTTFromBlueTooth(boolean on) {
        // Press goes through the same path as tapping PTT outside demo mode, on myHandler.
        if (on) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendPTTwithUIValues();
                }
            });
        } else {
            // Release stops any pending in-call timer and schedules a single end-call command 100
            // ms later on a new timer, which then stops itself.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (timerInCall != null) {
                        stopTimerInCall();
                    }
                    timerInCall = new Timer();
                    timerInCall.schedule(new TimerTask() {
                        public void run() {
                            parentTab.executeNetworkStuff(new String[]{"1313", "" + (AppParams.selCallType + 10), "" + AppParams.selCallId});
                            stopTimerInCall();
                        }
                    }, 100);
                }
            });
        }
    }

    private void sendPTTwithUIValues(){
        // AppParams.crtContact must be non-null here, because this log line reads its fields.
        SM.Exception("SENDPTT VALUES","Values "+AppParams.selCallType+" | "+AppParams.crtContact.name+" | "+AppParams.crtContact.id);

        if(comboBoxContacts.getSelectedContact()!=null){
            SM.Exception("CONTACTVAK",comboBoxContacts.getSelectedContact().name+" | "+comboBoxContacts.getSelectedContact().contactType);
        }
        // Group and private calls use the current contact's id; any other type sends -1.
        if(AppParams.selCallType==AppParams.GroupCall)
            AppParams.selCallId = AppParams.crtContact.id;
        else if(AppParams.selCallType==AppParams.PrivateCall)
            AppParams.selCallId = AppParams.crtContact.id;
        else
            AppParams.selCallId = -1;

        // With the local mic and no transmission yet, this is a press. With the local mic and
        // pttONoff set, it is a release. With the external mic, it only sends the call type.
        if (!AppParams.EXTERNALMIC) {
            if (!pttONoff) {
                // BluCommState 2 marks a press in progress; the 5-second timeout sets it back to
                // 1, and UpdateIncCallUI reads it to choose its timer delay.
                AppParams.BluCommState = 2;
                // The call is marked InitHangtime when the last state was Hangtime and InitEnded
                // otherwise. UpdateIncCallUI reads prevCallState to tell a press during hangtime
                // from a new call.
                if(AppParams.prevCallState == AppParams.Hangtime){
                    AppParams.CallState = AppParams.InitHangtime;
                    AppParams.prevCallState = AppParams.InitHangtime;
                } else {
                    AppParams.CallState = AppParams.InitEnded;
                    AppParams.prevCallState = AppParams.InitEnded;
                }
                // Here "1313" carries the plain call type; the end-call form adds 10 to it.
                parentTab.executeNetworkStuff(new String[]{"1313",""+AppParams.selCallType,""+AppParams.selCallId});

                // PTT is disabled until PTTclick turns it back on as a release button, or until
                // the timeout calls updateNoPttConfirm.
                buttonPTT.setEnabled(false);
                etvCallStatus.setText(getResources().getString(R.string.initCall));

                // end the call if no PTT confirmation arrives in time
                timerPTTOn = new Timer();
                // After 5 s, if pttONoff is still false, the call is ended, the failure is shown
                // and the state is reset to Ended. Either way timerPTTOn is set to null, because
                // UpdateIncCallUI treats a non-null timerPTTOn as "this device is waiting for its
                // own call".
                timerPTTOn.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!pttONoff) {
                            parentTab.executeNetworkStuff(new String[]{"1313",""+(AppParams.selCallType+10),""+AppParams.selCallId});

                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateNoPttConfirm();
                                }
                            });
                            AppParams.BluCommState = 1;
                            AppParams.CallState = AppParams.Ended;
                        }
                        if(timerPTTOn!=null) {
                            timerPTTOn.cancel();
                            timerPTTOn = null;
                        }
                    }
                }
                        , 5000);
            } else {
                // Release only sends the end-call command and drops any pending confirmation
                // timer. pttONoff stays set here; the shown code clears it in PTTclick, in
                // updateUI's hangTime and callEnd cases, and in updateRadioTCPdown.
                parentTab.executeNetworkStuff(new String[]{"1313",""+(AppParams.selCallType+10),""+AppParams.selCallId});
                if(timerPTTOn!=null) {
                    timerPTTOn.cancel();
                    timerPTTOn = null;
                }
            }
        } else {
            // Command "161" sends the selected call type and id. After 3 s the status text goes
            // back to the press-PTT prompt unless UpdateIncCallUI or setExternalMic cancels the
            // timer first.
            parentTab.executeNetworkStuff(new String[]{"161",""+AppParams.selCallType,""+AppParams.selCallId});
            timerCallType = new Timer();
            timerCallType.schedule(new TimerTask() {
                                       @Override
                                       public void run() {
                                           myHandler.post(new Runnable() {
                                               public void run() {
                                                   etvCallStatus.setText(PadMotoPadActivity.this.getString(R.string.pressPTT));
                                               }

                                           });
                                       }
                                   }
                    , 3000);

        }
    }

    /**
     * type picks the direction. PTTBUTTON toggles based on pttONoff, VOXON forces on and VOXOFF
     * forces off. The inner pttONoff checks make a repeated on or off do nothing.
     */
    @Override
    public void PTTclick(int type){
        // The contact is refreshed from the picker first, so the labels below use the current
        // selection.
        AppParams.crtContact = comboBoxContacts.getSelectedContact();
        if((type==AppParams.PTTBUTTON && !pttONoff) || type==AppParams.VOXON ) {
            SM.Debug("ON: Make call calltype:" + AppParams.selCallType + " id:" + AppParams.selCallId+"  | pttONoff:"+pttONoff);
            if (!pttONoff) {
                String callStatus = "",callDetail="";

                if(timerInCall!=null)
                    stopTimerInCall();
                timerInCall = new Timer();
                // Limits the transmitting state: after 65 s with no other reset, the UI goes to
                // callEnd. This timer sends no network command.
                timerInCall.schedule(new TimerTask() {
                                         @Override
                                         public void run() {
                                             myHandler.post(new Runnable() {
                                                 public void run() {
                                                     updateUI(AppParams.EnumCallState.callEnd);
                                                 }
                                             });
                                             stopTimerInCall();
                                         }
                                     }
                        , 65000);

                pttONoff = true;
                // The local microphone is switched on only when neither the external mic nor an
                // external call source is active.
                if(audioH!=null && !AppParams.EXTERNALMIC && !AppParams.externalSource){
                    audioH.soundNeeded = true;
                }

                // In local mode PTT stays enabled and shows the PTT-off label, so a second tap
                // releases. Otherwise it is disabled.
                if(!AppParams.EXTERNALMIC && !AppParams.externalSource){
                    buttonPTT.setEnabled(true);
                    buttonPTT.setText(this.getString(R.string.PTToff));
                    buttonPTT.setBackgroundResource(R.drawable.bg_selector_ptt_selected);
                } else
                    buttonPTT.setEnabled(false);

                switch(AppParams.selCallType){
                    case AppParams.AllCall:
                        callStatus = this.getString(R.string.inProgress);
                        callDetail = this.getString(R.string.AllCall);
                        break;
                    case AppParams.PrivateCall:
                        callStatus = this.getString(R.string.inProgress);
                        callDetail = this.getString(R.string.PrivateCall)+": "+(AppParams.crtContact == null?"":AppParams.crtContact.name);
                        break;
                    case AppParams.GroupCall:
                        callStatus = this.getString(R.string.inProgress);
                        callDetail = this.getString(R.string.GroupCall)+": "+(AppParams.crtContact == null?"":AppParams.crtContact.name);
                        break;
                }
                imageViewStatus.setImageResource(R.drawable.radio_busy);
                // callMade disables the pickers, Emergency and DKey but leaves PTT as set just
                // above.
                updateUI(AppParams.EnumCallState.callMade);

                // The labels are written unless both externalSource and EXTERNALMIC are set.
                if (!AppParams.externalSource || !AppParams.EXTERNALMIC ){
                    etvCallDetails.setText(callDetail);
                    etvCallStatus.setText(callStatus);
                }
                parentTab.enableMenuButtons(false);
            }

        } else if((type == AppParams.PTTBUTTON && pttONoff)|| type==AppParams.VOXOFF) {
            SM.Debug("OFF: Make call calltype:" + AppParams.selCallType + " id:" + AppParams.selCallId + "  | pttONoff:" + pttONoff);
            if (pttONoff) {
                String callStatus = "", callDetail = "";

                pttONoff = false;
                if(audioH!=null)
                    audioH.soundNeeded = false;
                if (!AppParams.externalSource || !AppParams.EXTERNALMIC ){
                    buttonPTT.setText(this.getString(R.string.PTT));
                    buttonPTT.setBackgroundResource(R.drawable.bg_selector_ptt_normal);
                }

                imageViewStatus.setImageResource(R.drawable.radio_online);
                updateUI(AppParams.EnumCallState.online);
                switch (AppParams.selCallType) {
                    case AppParams.AllCall:
                        callStatus = this.getString(R.string.pressPTT);
                        callDetail = this.getString(R.string.AllCall);
                        break;
                    case AppParams.PrivateCall:
                        callStatus = this.getString(R.string.pressPTT);
                        // AppParams.crtContact must be non-null here for private and group calls,
                        // because its name is used without a check.
                        callDetail = this.getString(R.string.PrivateCall) + ": " + AppParams.crtContact.name;
                        break;
                    case AppParams.GroupCall:
                        callStatus = this.getString(R.string.pressPTT);
                        callDetail = this.getString(R.string.GroupCall) + ": " + AppParams.crtContact.name;
                        break;
                }
                etvCallDetails.setText(callDetail);
                etvCallStatus.setText(callStatus);
                parentTab.enableMenuButtons(true);
            }
        }
    }

    /**
     * Used when the radio connection drops: sound stops, any transmission state is reset, and the
     * offline state disables every call control while leaving the menu enabled.
     */
    public void updateRadioTCPdown(){
        if(audioH!=null){
            audioH.soundNeeded = false;
            audioH.StopSound();
        }
        parentTab.enableMenuButtons(true);
        if(pttONoff){
            pttONoff = false;
            if(audioH!=null)
                audioH.soundNeeded = false;

            buttonPTT.setText(getString(R.string.PTT));
            buttonPTT.setBackgroundResource(R.drawable.bg_selector_ptt_normal);
        }

        imageViewStatus.setImageResource(R.drawable.radio_offline);
        updateUI(AppParams.EnumCallState.offline);
    }

    /**
     * Undoes the disabled PTT from sendPTTwithUIValues after the 5-second confirmation timeout.
     */
    private void updateNoPttConfirm(){
        etvCallStatus.setText(this.getString(R.string.callFailed));
        buttonPTT.setEnabled(true);
    }

    public void UpdateRadios(ArrayList<RadioGW> radios){
        // Sends "104" for the current radio with both trailing values 0, the same request
        // UpdateRadioStatus sends when the radio is online. AppParams.crtRadio must be non-null.
        parentTab.executeNetworkStuff(new String[]{"104", AppParams.crtRadio.id+"", AppParams.crtRadio.id+"", "0", "0"});
    }

    public void UpdateCallTypeChanged(IncCall response){
        // Only a report with callStatus 0 in external-mic mode schedules the call-type runnable.
        if(response.callStatus == 0 && AppParams.EXTERNALMIC)
            myHandler.post(UpdateCallTypeChangedRUN);
    }

    /**
     * The search uses the numbers stored in AppParams.crtZoneAndChannel: first the zone with a
     * matching id, then a channel with a matching id inside that zone.
     */
    public void UpdateZoneCH(int _radioID, int _GWID, int _zoneNR, int _chNR){
        boolean foundZone = false, foundChannel = false;
        for(Zone zone : AppParams.listZones){
            if(zone.id == AppParams.crtZoneAndChannel.zoneNr){
                foundZone = true;
                AppParams.crtZone = zone;
                for(Channel ch : AppParams.crtZone.channelList){
                    if(ch.id == AppParams.crtZoneAndChannel.channelNr){
                        AppParams.crtChannel = ch;
                        foundChannel = true;
                        break;
                    }
                }
                break;
            }
        }

        // zone or channel unknown locally, create a placeholder for it
        if(!foundZone){
            Zone z = new Zone();
            z.dbID = 0;
            z.id = AppParams.crtZoneAndChannel.zoneNr;
            z.ZoneName = this.getString(R.string.Zone) + " " + AppParams.crtZoneAndChannel.zoneNr;
            z.channelList = new ArrayList<>();
            AppParams.crtZone = z;
        }
        if(!foundChannel){
            Channel c = new Channel();
            c.dbID = 0;
            c.id = AppParams.crtZoneAndChannel.channelNr;
            c.chName = this.getString(R.string.Channel) + " " + AppParams.crtZoneAndChannel.channelNr;
            AppParams.crtChannel = c;
            AppParams.crtZone.channelList.add(c);
        }

        // The lookup can run off the UI thread, so the picker and labels are updated through
        // myHandler.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                updateResultsInZoneAndChannel();
            }
        });
    }

    private void updateResultsInZoneAndChannel(){
        comboBoxZonesChannels.setSelectedZoneAndChannel(AppParams.crtZone, AppParams.crtChannel);
        etvChannelStatus.setText(AppParams.crtChannel.chName);
        etvZoneStatus.setText(AppParams.crtZone.ZoneName);
    }

    public void UpdateRadioStatus(int status){
        // Only status 1 counts as online, and only then is the zone/channel request "104" sent.
        // The screen update is posted in every case.
        AppParams.online = status == 1;
        if(AppParams.online){
            parentTab.executeNetworkStuff(new String[]{"104", AppParams.crtRadio.id+"", AppParams.crtRadio.id+"", "0", "0"});
            SM.Debug("rStatus: " + AppParams.online);
        }
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                updateResultsStatus();
            }
        });
    }

    private void updateResultsStatus(){
        imageViewStatus.setImageResource(R.drawable.radio_online);
        updateUI(AppParams.EnumCallState.online);
        // With a stored radio status, a call report with userID 0 goes through the full
        // UpdateIncCallUI handling; any other userID goes through updateRadioCallStatus.
        if(AppParams.crtRadioStatus != null){
            incCall = AppParams.crtRadioStatus.incCall;
            SM.Debug("\u2022\u2022\u2022\u2022 INC CALL \u2022\u2022\u2022\u2022", incCall.toString());
            if(incCall.userID == 0)
                UpdateIncCallUI();
            else
                updateRadioCallStatus();
        }
    }

    public void UpdateIncCall(IncCall iCall){
        // Stored in the inherited incCall field, which both UpdateIncCallUI and updateUI's
        // hangTime case read.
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
     * Called from updateResultsStatus, which has already checked that AppParams.crtRadioStatus is
     * non-null. Call type 1 selects the contact by Imei, 2 by groupId, and anything else is an all
     * call.
     */
    public void updateRadioCallStatus(){
        if(incCall.callType == 1){
            chMsg = this.getString(R.string.PrivateCall);
            comboBoxContacts.setSelectedContact(incCall.Imei, 1);
            etvCallStatus.setText(this.getString(R.string.inProgress));
            AppParams.crtContact = comboBoxContacts.getSelectedContact();
            AppParams.selCallType = AppParams.PrivateCall;
            etvCallDetails.setText(this.getString(R.string.PrivateCall) + ": " + AppParams.crtContact.name);
        } else if(incCall.callType == 2){
            chMsg = this.getString(R.string.GroupCall);
            etvCallStatus.setText(this.getString(R.string.inProgress));
            comboBoxContacts.setSelectedContact(incCall.groupId, 2);
            AppParams.crtContact = comboBoxContacts.getSelectedContact();
            AppParams.selCallType = AppParams.GroupCall;
            etvCallDetails.setText(this.getString(R.string.GroupCall) + ": " + AppParams.crtContact.name);
        } else {
            etvCallStatus.setText(this.getString(R.string.inProgress));
            comboBoxContacts.setSelectedContact(incCall.Imei, 3);
            AppParams.crtContact = comboBoxContacts.getSelectedContact();
            AppParams.selCallType = AppParams.AllCall;
            etvCallDetails.setText(this.getString(R.string.AllCall));
        }

        AppParams.CallDestId = incCall.groupId;
        AppParams.CallSourId = 0;
        // Call start times are kept in whole seconds since the epoch.
        AppParams.CallStartTime = Calendar.getInstance().getTime().getTime() / 1000;
        AppParams.CallType = AppParams.selCallType;
        AppParams.CallState = incCall.callStatus;

        // For hangtime and ended states, opCode 125 is written to both the stored status and
        // incCall. updateUI's hangTime case checks it: 125 with the local mic re-enables PTT.
        if(AppParams.CallState == AppParams.Hangtime){
            AppParams.crtRadioStatus.incCall.opCode = 125;
            incCall.opCode = 125;
            etvCallStatus.setText(updateUI(AppParams.EnumCallState.hangTime));
        } else if(AppParams.CallState == AppParams.Ended){
            AppParams.crtRadioStatus.incCall.opCode = 125;
            incCall.opCode = 125;
            etvCallStatus.setText(updateUI(AppParams.EnumCallState.callEnd));
        } else {
            // Any other state is shown as a call from another source. The info dialog opens only
            // if it is not already visible, externalSource is set, and PTT is disabled.
            if(dialogExternal == null || !dialogExternal.isShowing()){
                ShowDialog(getResources().getString(R.string.pttInfo), getResources().getString(R.string.pttSource));
                AppParams.externalSource = true;
            }
            AppParams.crtRadioStatus.incCall.opCode = 125;
            incCall.opCode = 125;
            etvCallStatus.setText(this.getString(R.string.inProgress));
            updateUI(AppParams.EnumCallState.callMade);
            buttonPTT.setEnabled(false);
        }
    }

    public boolean UpdateIncCallUI(){
        // Any open picker dialogs are closed before the call display changes.
        comboBoxContacts.hideVisibleDialogs();
        comboBoxZonesChannels.hideVisibleDialogs();

        SM.Exception("IncCall", "##### TimerPTT: " + (timerPTTOn == null ? "null" : " on")
                + " | CallType: " + incCall.callType + " | Status: " + incCall.callStatus
                + " | GroupID: " + incCall.groupId + " | Imei: " + incCall.Imei
                + " | userID: " + incCall.userID);

        // a call that was not started from this device
        if((!AppParams.EXTERNALMIC && incCall.callStatus == AppParams.Initiated && timerPTTOn == null)
                || (!AppParams.EXTERNALMIC && incCall.callStatus == AppParams.InProgress && incCall.Imei == AppParams.crtRadio.id
                    && AppParams.prevCallState == AppParams.Hangtime && timerPTTOn == null)
                || (!AppParams.EXTERNALMIC && incCall.callStatus == AppParams.InProgress && incCall.Imei == AppParams.crtRadio.id
                    && incCall.callType == 2 && timerPTTOn == null)){
            // Reached with the local mic when this device is not waiting on its own call
            // (timerPTTOn is null): the status is Initiated, or it is InProgress from this radio's
            // id after Hangtime or with call type 2. externalSource then makes PTTclick keep PTT
            // disabled.
            if(dialogExternal == null || !dialogExternal.isShowing()){
                ShowDialog(getResources().getString(R.string.pttInfo), getResources().getString(R.string.pttSource));
                AppParams.externalSource = true;
            }
        } else if(!AppParams.EXTERNALMIC && incCall.callStatus == AppParams.Initiated && timerPTTOn != null
                && incCall.userID != AppParams.USERID){
            // Another user started a call while this device waited for confirmation of its own;
            // the dialog is shown once and externalSource is set.
            if(dialogExternal == null || !dialogExternal.isShowing()){
                ShowDialog(getResources().getString(R.string.pttInfo), getResources().getString(R.string.pttSource));
                AppParams.externalSource = true;
            }
        } else if(!AppParams.EXTERNALMIC && incCall.callStatus == AppParams.InProgress
                && (AppParams.prevCallState == AppParams.Hangtime || AppParams.prevCallState == AppParams.InitHangtime) && timerPTTOn != null
                && incCall.userID != AppParams.USERID){
            // InProgress after hangtime from a different user while this device waits. This shows
            // the error title and replaces any open dialog, because ShowDialog cancels the
            // previous one.
            ShowDialog(getResources().getString(R.string.pttError), getResources().getString(R.string.pttSource));
            AppParams.externalSource = true;
        } else if(timerCallType != null){
            // In all other cases, any pending 3-second call-type reset is cancelled, so it no
            // longer rewrites the status text.
            timerCallType.cancel();
            timerCallType.purge();
            timerCallType = null;
        }

        if(alert != null && alert.isShowing())
            alert.cancel();

        comboBoxContacts.hideVisibleDialogs();
        comboBoxZonesChannels.hideVisibleDialogs();

        // the radio reports a different ID than the stored one
        if(AppParams.prevCallState == AppParams.Initiated && incCall.callStatus == AppParams.InProgress && incCall.callType != 3
                && incCall.Imei != AppParams.RADIOID){
            Toast.makeText(context, "CALL with different ID : " + incCall.Imei, Toast.LENGTH_SHORT).show();
            AppParams.crtRadio.id = (int) incCall.Imei;
            textViewID.setText(this.getString(R.string.radioID) + ":" + (int) incCall.Imei);
            SharedPreferences.Editor editor = AppParams.prefs.edit();
            editor.putInt("radioId", AppParams.crtRadio.id);
            AppParams.RADIOID = (int) incCall.Imei;
            // commit writes the preferences synchronously before returning.
            editor.commit();
        }

        // InitHangtime followed by InProgress fires the in-progress event. Ended followed by an
        // InProgress group call also fires it and sets prevCallState to InitHangtime, which the
        // later InProgress branch uses to fill CallDestId.
        if(AppParams.prevCallState == AppParams.InitHangtime && incCall.callStatus == AppParams.InProgress){
            CallStatus._fireInProgressEvent(incCall);
        } else if(AppParams.prevCallState == AppParams.Ended && incCall.callStatus == AppParams.InProgress && incCall.callType == 2){
            CallStatus._fireInProgressEvent(incCall);
            AppParams.prevCallState = AppParams.InitHangtime;
        }

        // Events from another radio id that are not Initiated are handled as received calls.
        // Everything else, meaning this radio's own calls and any Initiated event, goes to the
        // else branch.
        if(incCall.Imei != AppParams.crtRadio.id && incCall.callStatus != AppParams.Initiated){
            if((incCall.Imei != AppParams.crtRadio.id && incCall.callStatus != AppParams.Initiated) || incCall.callType == 3){
                SM.Exception("########## RECEIVED Incomming Call: " + incCall.opCode + "   |   " + incCall.callStatus);
                AppParams.CallState = incCall.callStatus;
                switch(incCall.callStatus){
                    // Decoded opens the call record. The source is the caller's Imei, or the group
                    // id for group calls, and the start time is recorded here.
                    case AppParams.Decoded:
                        AppParams.inCall = true;
                        AppParams.prevCallState = AppParams.Decoded;
                        AppParams.CallDestId = 0;
                        AppParams.CallSourId = incCall.Imei;
                        if(incCall.callType == 2){
                            AppParams.selCallType = AppParams.GroupCall;
                            AppParams.CallSourId = incCall.groupId;
                        } else if(incCall.callType == 3)
                            AppParams.selCallType = AppParams.AllCall;
                        else if(incCall.callType == 1)
                            AppParams.selCallType = AppParams.PrivateCall;
                        AppParams.CallType = AppParams.selCallType;
                        AppParams.CallStartTime = Calendar.getInstance().getTime().getTime() / 1000;
                        break;
                    case AppParams.InProgress:
                        AppParams.inCall = true;
                        // After Decoded, the record is kept. For example, Decoded at 100 s sets
                        // CallStartTime to 100, and a later InProgress at 103 s sees prevCallState
                        // Decoded and leaves it at 100.
                        if(AppParams.prevCallState != AppParams.Decoded){
                            AppParams.CallDestId = 0;
                            if(incCall.callType == 2)
                                AppParams.CallSourId = incCall.groupId;
                            else
                                AppParams.CallSourId = incCall.Imei;
                            AppParams.CallType = AppParams.selCallType;
                            AppParams.CallStartTime = Calendar.getInstance().getTime().getTime() / 1000;
                        }
                        CallStatus._fireInProgressEvent(incCall);
                        updateUI(AppParams.EnumCallState.callReceived);

                        if(timerInCall != null)
                            stopTimerInCall();
                        timerInCall = new Timer();
                        // A received call that gets no further report within 65 s is ended with
                        // the end-call command and the callEnd UI.
                        timerInCall.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                parentTab.executeNetworkStuff(new String[]{"1313",""+(AppParams.selCallType+10),""+AppParams.selCallId});
                                myHandler.post(new Runnable() {
                                    public void run() {
                                        updateUI(AppParams.EnumCallState.callEnd);
                                    }
                                });
                                stopTimerInCall();
                            }
                        }, 65000);

                        // Menu buttons are locked only while the radio tab is the current tab.
                        if(AppParams.crtTab == AppParams.Tabs.radio)
                            parentTab.enableMenuButtons(false);

                        switch(incCall.callType){
                            case 1:
                                chMsg = this.getString(R.string.PrivateCall);
                                etvCallStatus.setText(this.getString(R.string.incommingCall));
                                comboBoxContacts.setSelectedContact(incCall.Imei, 1);
                                AppParams.crtContact = comboBoxContacts.getSelectedContact();
                                etvCallDetails.setText(this.getString(R.string.PrivateCall) + ": " + AppParams.crtContact.name);
                                break;
                            case 2:
                                etvCallStatus.setText(this.getString(R.string.incommingCall));
                                comboBoxContacts.setSelectedContact(incCall.groupId, 2);
                                AppParams.crtContact = comboBoxContacts.getSelectedContact();
                                // Group and all calls add a second "[from name]" line. The
                                // Hangtime and Ended handling below keeps only the text before the
                                // first newline.
                                etvCallDetails.setText(this.getString(R.string.GroupCall) + ": " + AppParams.crtContact.name
                                        + "\n[" + this.getString(R.string.from) + " " + getName4PrivateID(incCall.Imei) + "]");
                                break;
                            case 3:
                                etvCallStatus.setText(this.getString(R.string.incommingCall));
                                comboBoxContacts.setSelectedContact(incCall.Imei, 3);
                                AppParams.crtContact = comboBoxContacts.getSelectedContact();
                                etvCallDetails.setText(this.getString(R.string.AllCall)
                                        + "\n[" + this.getString(R.string.from) + " " + getName4PrivateID(incCall.Imei) + "]");
                                break;
                        }
                        imageViewStatus.setImageResource(R.drawable.radio_busy);
                        break;
                }
                // prevCallState follows every status from another radio, including Hangtime and
                // Ended, before the final switch updates it again.
                AppParams.prevCallState = incCall.callStatus;
            }
        } else {
            // An Initiated event selects the matching contact and call type, as
            // updateRadioCallStatus does, and opens the call record with this radio as the
            // destination side.
            if(incCall.callStatus == AppParams.Initiated){
                if(incCall.callType == 1){
                    chMsg = this.getString(R.string.PrivateCall);
                    comboBoxContacts.setSelectedContact(incCall.Imei, 1);
                    etvCallStatus.setText(this.getString(R.string.inProgress));
                    AppParams.crtContact = comboBoxContacts.getSelectedContact();
                    AppParams.selCallType = AppParams.PrivateCall;
                } else if(incCall.callType == 2){
                    chMsg = this.getString(R.string.GroupCall);
                    etvCallStatus.setText(this.getString(R.string.inProgress));
                    comboBoxContacts.setSelectedContact(incCall.groupId, 2);
                    AppParams.crtContact = comboBoxContacts.getSelectedContact();
                    AppParams.selCallType = AppParams.GroupCall;
                } else {
                    etvCallStatus.setText(this.getString(R.string.inProgress));
                    comboBoxContacts.setSelectedContact(incCall.Imei, 3);
                    AppParams.crtContact = comboBoxContacts.getSelectedContact();
                    AppParams.selCallType = AppParams.AllCall;
                }
                AppParams.CallDestId = incCall.Imei;
                AppParams.CallSourId = 0;
                AppParams.CallStartTime = Calendar.getInstance().getTime().getTime() / 1000;
                AppParams.CallType = AppParams.selCallType;
            }

            AppParams.CallState = incCall.callStatus;
            switch(incCall.callStatus){
                case AppParams.Initiated:
                case AppParams.InProgress:
                    // For Initiated, the destination depends on the type: all call uses this
                    // radio's id, group uses groupId, and private uses Imei. For example, a group
                    // call with groupId 42 first sets CallDestId to Imei and then replaces it with
                    // 42.
                    if(incCall.callStatus == AppParams.Initiated){
                        if(AppParams.selCallType == AppParams.AllCall)
                            AppParams.CallDestId = AppParams.crtRadio.id;
                        else if(AppParams.selCallType == AppParams.GroupCall)
                            AppParams.CallDestId = incCall.groupId;
                        else
                            AppParams.CallDestId = incCall.Imei;
                        AppParams.CallSourId = 0;
                        AppParams.CallStartTime = Calendar.getInstance().getTime().getTime() / 1000;
                        AppParams.CallType = AppParams.selCallType;
                    } else if(AppParams.prevCallState == AppParams.InitHangtime){
                        AppParams.CallDestId = AppParams.selCallId;
                        if(AppParams.selCallType == AppParams.AllCall)
                            AppParams.CallDestId = AppParams.crtRadio.id;
                        else if(AppParams.selCallType == AppParams.GroupCall)
                            AppParams.CallDestId = incCall.groupId;
                        AppParams.CallSourId = 0;
                        AppParams.CallStartTime = Calendar.getInstance().getTime().getTime() / 1000;
                        AppParams.CallType = AppParams.selCallType;
                    }

                    // If not already transmitting, PTTclick(PTTBUTTON) takes its "on" branch,
                    // because pttONoff is false, and the transmitting UI is entered.
                    if(!pttONoff){
                        AppParams.inCall = true;
                        PTTclick(AppParams.PTTBUTTON);
                        CallStatus._fireInProgressEvent(incCall);

                        if(timerInCall != null)
                            stopTimerInCall();
                        timerInCall = new Timer();
                        timerInCall.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                parentTab.executeNetworkStuff(new String[]{"1313",""+(AppParams.selCallType+10),""+AppParams.selCallId});
                                myHandler.post(new Runnable() {
                                    public void run() {
                                        updateUI(AppParams.EnumCallState.callEnd);
                                    }
                                });
                                stopTimerInCall();
                            }
                        }, AppParams.TETHERSOUND && AppParams.BluCommState == 1 ? 100 : 65000);
                    }
                    break;
            }
            AppParams.prevCallState = incCall.callStatus;
        }

        // This switch runs for both branches above and handles the states that close a
        // transmission.
        switch(incCall.callStatus){
            case AppParams.Hangtime:
                CallStatus._fireHangtimeEvent(incCall);
                if(dialogExternal != null && dialogExternal.isShowing())
                    dialogExternal.cancel();
                if(AppParams.externalSource)
                    AppParams.externalSource = false;
                // cancel plus purge drops the pending in-call timeout, and null lets the next call
                // create a fresh one.
                if(timerInCall != null){
                    timerInCall.cancel();
                    timerInCall.purge();
                    timerInCall = null;
                }
                etvCallStatus.setText(updateUI(AppParams.EnumCallState.hangTime));
                // Trims the details to their first line; for example, "Group Call: Alpha" followed
                // by a newline and "[from Bravo]" becomes "Group Call: Alpha".
                etvCallDetails.setText(etvCallDetails.getText().toString().split("\n")[0]);
                AppParams.prevCallState = AppParams.Hangtime;
                break;
            case AppParams.Ended:
                if(dialogExternal != null && dialogExternal.isShowing())
                    dialogExternal.cancel();
                CallStatus._fireEndedEvent(incCall);
                if(AppParams.externalSource)
                    AppParams.externalSource = false;
                // inCall is cleared only when this device is not transmitting.
                if(!pttONoff)
                    AppParams.inCall = false;
                if(timerInCall != null){
                    timerInCall.cancel();
                    timerInCall.purge();
                    timerInCall = null;
                }
                // For all calls, the end display is delayed by 1 s through a one-shot Timer posted
                // to myHandler; other types update at once.
                if(AppParams.selCallType == AppParams.AllCall){
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            myHandler.post(new Runnable() {
                                public void run() {
                                    etvCallStatus.setText(updateUI(AppParams.EnumCallState.callEnd));
                                    etvCallDetails.setText(etvCallDetails.getText().toString().split("\n")[0]);
                                }
                            });
                        }
                    }, 1000);
                } else
                    etvCallStatus.setText(updateUI(AppParams.EnumCallState.callEnd));

                // -1 marks the call record as empty until the next call fills it.
                AppParams.CallDestId = -1;
                AppParams.CallSourId = -1;
                AppParams.CallStartTime = -1;
                AppParams.prevCallState = AppParams.Ended;
                SM.Exception("PARAMETERS ENDED", AppParams.CallDestId + " | " + AppParams.CallSourId + " | "
                        + AppParams.CallType + " | " + AppParams.selCallType);
                break;
        }
        // The shown code returns true on every path.
        return true;
    }

    /**
     * Returns a status text only for hangTime ("Hangtime") and callEnd (the press-PTT prompt);
     * other states return an empty string. hangTime and callEnd reuse callReceived and online,
     * which do not call updateUI again.
     */
    public String updateUI(AppParams.EnumCallState radioStatus){
        String msg = "";
        switch(radioStatus){
            case hangTime:
                updateUI(AppParams.EnumCallState.callReceived);
                buttonDKey.setEnabled(false);
                if(AppParams.crtTab == AppParams.Tabs.radio)
                    parentTab.enableMenuButtons(false);
                msg = "Hangtime";
                imageViewStatus.setImageResource(R.drawable.radio_busy);
                // incCall must be non-null here. PTT comes back as a normal button for opCode 126,
                // or for 125 when the local mic is used.
                if(incCall.opCode == 126 || (incCall.opCode == 125 && !AppParams.EXTERNALMIC)){
                    buttonPTT.setEnabled(true);
                    buttonPTT.setText(this.getString(R.string.PTT));
                    buttonPTT.setBackgroundResource(R.drawable.bg_selector_ptt_normal);
                }
                pttONoff = false;
                if(audioH != null){
                    audioH.soundNeeded = false;
                    audioH.StopSound();
                }
                break;
            case callEnd:
                AppParams.inCall = false;
                imageViewStatus.setImageResource(R.drawable.radio_online);
                if(audioH != null){
                    audioH.soundNeeded = false;
                    audioH.StopSound();
                }
                // online re-enables the pickers, Emergency and PTT, then the code resets the PTT
                // button if a transmission was still marked active.
                updateUI(AppParams.EnumCallState.online);
                parentTab.enableMenuButtons(true);
                if(pttONoff){
                    pttONoff = false;
                    if(audioH != null && !AppParams.EXTERNALMIC)
                        audioH.soundNeeded = false;
                    if(!AppParams.EXTERNALMIC){
                        buttonPTT.setText(this.getString(R.string.PTT));
                        buttonPTT.setBackgroundResource(R.drawable.bg_selector_ptt_normal);
                    }
                }
                msg = this.getString(R.string.pressPTT);
                break;
            case online:
                comboBoxContacts.setEnabled(true);
                comboBoxZonesChannels.setEnabled(true);
                layoutExtMic.setEnabled(true);
                buttonEmergency.setEnabled(true);
                buttonDKey.setEnabled(false);
                buttonPTT.setEnabled(true);
                parentTab.enableMenuButtons(true);
                break;
            case offline:
                comboBoxContacts.setEnabled(false);
                comboBoxZonesChannels.setEnabled(false);
                layoutExtMic.setEnabled(false);
                buttonEmergency.setEnabled(false);
                buttonDKey.setEnabled(false);
                buttonPTT.setEnabled(false);
                // Offline disables every call control but still enables the parent's menu buttons.
                parentTab.enableMenuButtons(true);
                imageViewStatus.setImageResource(R.drawable.radio_offline);
                break;
            case callReceived:
                comboBoxContacts.setEnabled(false);
                comboBoxZonesChannels.setEnabled(false);
                layoutExtMic.setEnabled(false);
                buttonEmergency.setEnabled(false);
                // callReceived is the only state in which DKey is enabled.
                buttonDKey.setEnabled(true);
                buttonPTT.setEnabled(false);
                break;
            case callMade:
                comboBoxContacts.setEnabled(false);
                comboBoxZonesChannels.setEnabled(false);
                layoutExtMic.setEnabled(false);
                buttonEmergency.setEnabled(false);
                buttonDKey.setEnabled(false);
                // callMade leaves PTT unchanged, because PTTclick sets it just before calling
                // this.
                break;
        }
        return msg;
    }

    public void UpdateEmerg(Emerg emerg){
        // Stored in the inherited emerg field, and the view update is posted to myHandler.
        this.emerg = emerg;
        SM.Debug("emerg: " + emerg.toString());
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                updateEmergUI();
            }
        });
    }

    private void updateEmergUI(){
        // Function 1 with status 0 turns emergency on. Function 1 with any other status only shows
        // a failure and leaves emergencyOn unchanged. Function 3 turns emergency off whatever its
        // status. Other function values change nothing.
        if(emerg.function == 1){
            if(emerg.status == 0){
                etvCallDetails.setText("");
                etvCallStatus.setText(this.getString(R.string.emergencyMSG));
                emergencyOn = true;
                buttonEmergency.setBackgroundResource(R.drawable.bg_selector_emergency_selected);
            } else {
                etvCallDetails.setText("");
                etvCallStatus.setText(this.getString(R.string.emergencyFailed));
            }
        }
        if(emerg.function == 3){
            etvCallDetails.setText("");
            etvCallStatus.setText(this.getString(R.string.emergencyStop));
            emergencyOn = false;
            buttonEmergency.setBackgroundResource(R.drawable.bg_selector_emergency_normal);
        }
    }

    @Override
    public void ShowDialog(String title, String errorMsg){
        // Only one external dialog exists at a time; a visible one is cancelled before the new one
        // is built.
        if(dialogExternal != null && dialogExternal.isShowing())
            dialogExternal.cancel();

        dialogExternal = new Dialog(context);
        dialogExternal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogExternal.setContentView(R.layout.dialog);
        TextView textTitle = (TextView) dialogExternal.findViewById(R.id.textTitle);
        textTitle.setText(title);
        dialogExternal.setCancelable(true);
        dialogExternal.setCanceledOnTouchOutside(true);
        TextView text = (TextView) dialogExternal.findViewById(R.id.text);
        ImageView image = (ImageView) dialogExternal.findViewById(R.id.image);
        ((TextView) dialogExternal.findViewById(R.id.text2)).setVisibility(View.INVISIBLE);
        image.setImageResource(R.drawable.alert);
        text.setText(errorMsg);
        dialogExternal.show();
    }

    @Override
    public void stopAudioHandler(){
        if(audioH != null){
            SM.Debug("CLOSE Audio Handler", "Closing AudioHandler");
            // The handler is marked not alive and closed, and the field is set to null so a later
            // startAudioHandler call creates a new one.
            audioH.isAlive = false;
            audioH.StopSound();
            audioH.CloseAudioHandler();
            audioH = null;
        }
    }

    @Override
    public Object getAudioHandlerState(){
        // Returns the handler itself, or null when none is running.
        return audioH;
    }

    @Override
    public void initUDP(){
        if(audioH != null)
            audioH.InitUDP();
    }


    private View.OnClickListener PTTClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Outside demo mode a tap only sends a request, and the transmitting UI waits for the
            // radio's report. In demo mode, PTTclick toggles the UI directly.
            if(!AppParams.DEMO){
                sendPTTwithUIValues();
            }else{
                PTTclick(AppParams.PTTBUTTON);
            }
        }};


    private View.OnClickListener DKeyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends command "160" and shows the DeKey label as the status.
            parentTab.executeNetworkStuff(new String[]{"160"});
            etvCallStatus.setText(PadMotoPadActivity.this.getString(R.string.DeKey));
        }};

    private View.OnClickListener EmergClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppParams.DEMO){
                    // The request follows the current emergencyOn value: "130" with true starts
                    // and with false stops. The button changes only when a "230" report reaches
                    // UpdateEmerg.
                    if(!emergencyOn) {
                        parentTab.executeNetworkStuff(new String[]{"130","true"});
                    } else {
                        parentTab.executeNetworkStuff(new String[]{"130","false"});
                    }
                } else {
                    // In demo mode, a successful report (status 0) is faked, with function 3 to
                    // stop or 1 to start, and it goes through the same UpdateEmerg path.
                    Emerg emerg_t = new Emerg();
                    emerg_t.status=0;
                    if(emergencyOn){
                        emerg_t.function=3;
                    } else {
                        emerg_t.function=1;
                    }
                    UpdateEmerg(emerg_t);
                }
            }
    };

    private TitledComboBox.OnComboItemClickListener contactItemClickListener = new TitledComboBox.OnComboItemClickListener(){

        @Override
        public void setOnContactItemClickListener(Contact selectedItem) {
            // Sets the current contact before updateCallDetailsAndStatus, which reads the name
            // from AppParams.crtContact.
            AppParams.crtContact = selectedItem;
            updateCallDetailsAndStatus(AppParams.crtContact);
        }

        @Override
        public void setOnZoneItemClickListener(ZoneChannel selectedItem) {
        }
    };

    private TitledComboBox.OnComboItemClickListener zonesChannelsItemClickListener = new TitledComboBox.OnComboItemClickListener(){

        @Override
        public void setOnContactItemClickListener(Contact selectedItem) {
        }

        @Override
        public void setOnZoneItemClickListener(ZoneChannel selectedItem) {
            // Outside demo mode, "104" asks the radio to switch to the picked zone and channel
            // ids. The labels change only when a "204" report runs UpdateZoneCH.
            if(!AppParams.DEMO){
                parentTab.executeNetworkStuff(new String[]{"104", AppParams.crtRadio.id+"", AppParams.crtRadio.id+""
                    , selectedItem.getZone().id + "", selectedItem.getChannel().id + ""});
            }else{

                        AppParams.crtZone = selectedItem.getZone();
                        AppParams.crtChannel = selectedItem.getChannel();
                        etvChannelStatus.setText(AppParams.crtChannel.chName);
                        etvZoneStatus.setText(AppParams.crtZone.ZoneName);
                        comboBoxZonesChannels.setSelectedZoneAndChannel(AppParams.crtZone, AppParams.crtChannel);
            }
        }
    };


    /**
     * Posted by the clock timer so the time text is changed on myHandler.
     */
    private Runnable updateTime = new Runnable() {
        @Override
        public void run(){
            updateTimeValue();
        }
    };

    final Runnable UpdateCallTypeChangedRUN = new Runnable() {
        public void run() {
            String callType="";
            switch(AppParams.selCallType){
                case AppParams.AllCall : callType = getResources().getString(R.string.AllCall); break;
                case AppParams.PrivateCall : callType = getResources().getString(R.string.PrivateCall); break;
                case AppParams.GroupCall : callType = getResources().getString(R.string.GroupCall); break;
            }
        }
    };

    /**
     * Each action carries no payload except "901"; the data is read from the AppParams fields that
     * were set before the broadcast. "199" and "200" are handled the same way.
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("226")) {
                onContactsUpdate();
            } else if(action.equals("199")) {
                UpdateRadioStatus(AppParams.crtRadioStatus.status);
            } else if(action.equals("200")) {
                UpdateRadioStatus(AppParams.crtRadioStatus.status);
            } else if(action.equals("204")){
                Zone_and_channel zac = AppParams.crtZoneAndChannel;
                UpdateZoneCH(zac.rgwID, zac.gwID, zac.zoneNr, zac.channelNr);
            } else if(action.equals("230")){
                UpdateEmerg(AppParams.crtEmergencyState);
            } else if(action.equals("171")){
                UpdateCallTypeChanged(AppParams.crtIncCall);
            } else if(action.equals("126")){
                UpdateIncCall(AppParams.crtIncCall);
            } else if(action.equals("901")){
                if(intent.getBooleanExtra("tether",true)) {
                    if (audioH != null)
                        SM.Exception("TETHER !!!!", "TETHER was DONE ");
                }
            } else if(action.equals("679")){
                updateTCPConnection(true);
            }
            else if(action.equals("888")){
                // The id and IP are refreshed on myHandler.
                myHandler.post(new Runnable() {
                    public void run() {
                        setRadioIDandIP();
                    }
                });
            }
        }
    };


    public void onContactsUpdate(){
        myHandler.post(new Runnable(){
            public void run() {
                // Runs on myHandler. After the contact list is replaced, the current contact and
                // call id follow the picker's selection, if it has one.
                ArrayList< Contact > listMyContacts = AppParams.listContacts;

                comboBoxContacts.setValues(listMyContacts);
                if(comboBoxContacts.getSelectedContact()!=null){
                    AppParams.selCallId = comboBoxContacts.getSelectedContact().id;
                    AppParams.crtContact = comboBoxContacts.getSelectedContact();
                }
                // The zone/channel selection is set only when both are known.
                if(AppParams.crtZone!=null && AppParams.crtChannel!=null)
                    comboBoxZonesChannels.setSelectedZoneAndChannel(AppParams.crtZone, AppParams.crtChannel);
                comboBoxZonesChannels.setValues(AppParams.listZones);
            }});
    }

    private void updateTCPConnection(boolean connected){
        // Only a false value changes the screen, moving it to the offline state.
        if(!connected){
            updateUI(AppParams.EnumCallState.offline);
        }
    }

    private void setRadioIDandIP(){
        if(textViewID!=null) {
            // The stored radio id in AppParams.RADIOID is copied into the current radio before it
            // is shown.
            AppParams.crtRadio.id = AppParams.RADIOID;
            textViewID.setText(this.getString(R.string.baseStationID) + ":" + AppParams.crtRadio.id);
            textViewID.setTypeface(Typeface.createFromAsset(this.getAssets(), "Sketch_Block.ttf"));
            // The view's tag, set per layout variant, picks the text size: "normal" 18, "large"
            // 21, "w720dp" 24, "small" 14. Any other tag, or none, keeps the layout's size.
            if(textViewID.getTag() != null){
                String tag = textViewID.getTag().toString();
                if(tag.equals("normal"))
                    textViewID.setTextSize(18.0f);
                else if(tag.equals("large"))
                    textViewID.setTextSize(21.0f);
                else if(tag.equals("w720dp"))
                    textViewID.setTextSize(24.0f);
                else if(tag.equals("small"))
                    textViewID.setTextSize(14.0f);
            }
        }
        // The IP is shown in square brackets; AppParams.crtRadio must be non-null.
        textViewIP.setText("[" + AppParams.crtRadio.ip + ']');
        textViewIP.setTypeface(Typeface.createFromAsset(this.getAssets(), "Sketch_Block.ttf"));
    }

    private void registerBroadcastIntents(){
        // Each action gets its own registration of the same mReceiver, and the single
        // unregisterReceiver in onDestroy removes them all.
        IntentFilter intentFilter = new IntentFilter("226");
        registerAppReceiver(intentFilter);
        IntentFilter intentFilter2 = new IntentFilter("199");
        registerAppReceiver(intentFilter2);
        IntentFilter intentFilter3 = new IntentFilter("200");
        registerAppReceiver(intentFilter3);
        IntentFilter intentFilter4 = new IntentFilter("204");
        registerAppReceiver(intentFilter4);
        IntentFilter intentFilter5 = new IntentFilter("230");

        registerAppReceiver(intentFilter5);

        IntentFilter intentFilter6 = new IntentFilter("171");
        registerAppReceiver(intentFilter6);

        IntentFilter intentFilter7 = new IntentFilter("126");
        registerAppReceiver(intentFilter7);

        IntentFilter intentFilter41 = new IntentFilter("901");
        registerAppReceiver(intentFilter41);

        IntentFilter intentFilter42 = new IntentFilter("679");
        registerAppReceiver(intentFilter42);
        IntentFilter intentFilter43 = new IntentFilter("677");
        registerAppReceiver(intentFilter43);
        IntentFilter intentFilter44 = new IntentFilter("888");
        registerAppReceiver(intentFilter44);
    }

    private void registerAppReceiver(IntentFilter filter){
        // On TIRAMISU and later, the receiver is registered as not exported, so other apps cannot
        // deliver these actions to it. Older releases use the call without flags.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.registerReceiver(mReceiver, filter);
    }
}
