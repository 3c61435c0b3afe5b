/*
 * Base for the radio tab. It keeps the call and PTT state, timers and the dialog shared with
 * subclasses, and it resolves names and numeric IDs against the shared contact, zone and channel
 * lists in AppParams. The contact lookups walk AppParams.listContacts with an iterator and treat a
 * ConcurrentModificationException, raised when the list changes during the walk, the same as "not
 * found". Toasts are routed through parentTab, which must be set before displayToast is called.
 */
package com.quabevel.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ArrayAdapter;

import com.quabevel.lib.AppParams;
import com.quabevel.lib.Contact;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Emerg;
import com.quabevel.lib.radio.IncCall;
import com.quabevel.lib.radio.Zone;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.Timer;

public abstract class AbstractRadioActivity extends Activity {

    /**
     * INTERFACE METHODS
     */

    public abstract void startAudioHandler();
    public abstract void stopAudioHandler();
    public abstract void sendPTTFromBlueTooth(boolean isON);
    public abstract Object getAudioHandlerState();
    public abstract void ShowDialog(String title, String msg);
    public abstract void initUDP();

    /**
     * MY METHODS
     */


    public Activity       activity;
    public Context        context;

    public ArrayAdapter<String>  adapter;

    public Dialog         dialogExternal;
    public Timer          timerInCall;
    public Timer          timerCallType;
    public Timer          timerPTTOn;

    public boolean emergencyOn = false;
    public boolean pttONoff    = false;
    public Emerg emerg;
    public IncCall        incCall;
    public String chMsg = "";

    public Handler        myHandler = new Handler();

    public AbstractParentActivity parentTab;

    public void PTTclick(final int type) { }

    public void stopTimerInCall(){
         timerInCall.cancel();
         timerInCall.purge();
         timerInCall = null;
    }

    // group contact id for a name, or the name parsed as a number
    public long getGroupID4Name_old(String Name){
        // Returns the id of the first GROUP contact whose name matches exactly, and otherwise
        // tries to read the name as a number. Example: "Dispatch" found with id 12 gives 12, an
        // unmatched "305" gives 305, and an unmatched "abc" gives -1.
        long rez = -1;

        try{
            for(ListIterator<Contact> iter = AppParams.listContacts.listIterator(); iter.hasNext(); ) {
                Contact ctc = iter.next();

                if(ctc.name.equals(Name) && ctc.contactType == Contact.GROUP) {
                    rez = ctc.id;
                    return rez;
                }
            }
        }
        catch(java.util.ConcurrentModificationException ex){
            return rez;
        }

        try{ rez = Long.parseLong(Name);}catch (Exception e){return rez;}
        return rez;
    }

    // private contact id for a name, or the name parsed as a number
    public long getPrivateID4Name_old(String Name){
        // Same search as the group variant, but for PRIVATE contacts, with the same -1 and numeric
        // fallbacks.
        long rez = -1;

        try{
            for(ListIterator<Contact> iter = AppParams.listContacts.listIterator(); iter.hasNext(); ) {
                Contact ctc = iter.next();

                if(ctc.name.equals(Name) && ctc.contactType == Contact.PRIVATE) {
                    rez = ctc.id;
                    return rez;
                }
            }
        }catch (ConcurrentModificationException e){
            return rez;
        }
        try{ rez = Long.parseLong(Name);}catch (Exception e){return rez;}
        return rez;
    }

    public String getName4PrivateID(long id){
        // Reverse lookup. It starts from the decimal form of the id and replaces it with the name
        // of the first matching PRIVATE contact, so an unknown id 4021 comes back as "4021". A
        // change to the list during the walk is swallowed and also yields the number string.
        String name = String.valueOf(id);

        try{
            for(ListIterator<Contact> iter = AppParams.listContacts.listIterator(); iter.hasNext(); ) {
                Contact ctc = iter.next();

                if(ctc.id == id && ctc.contactType == Contact.PRIVATE) {
                    name = ctc.name;
                    return name;
                }
            }
        }catch (ConcurrentModificationException e){

        }
        return name;
    }

    public String getName4GroupID(long id){
        // Group counterpart of getName4PrivateID, with the same fallback to the id's digits.
        String name = String.valueOf(id);

        try{
            for(ListIterator<Contact> iter = AppParams.listContacts.listIterator(); iter.hasNext(); ) {
                Contact ctc = iter.next();

                if(ctc.id == id && ctc.contactType == Contact.GROUP) {
                    name = ctc.name;
                    return name;
                }
            }
        }catch (ConcurrentModificationException e){

        }
        return name;
    }

    public int getNR4Zone_old(String zoneName) {
        // Returns the id of the first zone in AppParams.listZones whose name matches exactly, or
        // -1 when none does. Unlike the contact lookups, this has no numeric fallback and no guard
        // against a concurrent change to the list.
        int rez = -1;
        for (Zone zona : AppParams.listZones) {

            if (zona.ZoneName.equals(zoneName)) {
                rez = zona.id;
                break;
            }
        }
        return rez;
    }

    public int getNR4CH_old(String chName) {
        // Searches only the channels of AppParams.crtZone, so a channel name from another zone
        // gives -1. crtZone must already be set.
        int rez = -1;
        for (Channel ch : AppParams.crtZone.channelList) {

            if (ch.chName.equals(chName)) {
                rez = ch.id;
                break;
            }
        }
        return rez;
    }

    /**
     * Builds the display names for a tab. "Call" (exact case) takes every contact, "Private Call"
     * or "Group Call" (any case) takes only contacts of that type, and any other value gives an
     * empty list. If the list changes during the walk, the names gathered so far are returned.
     */
    public static ArrayList<String> getAllContactsName(String whichTab, ArrayList<Contact> listContacts){

        ArrayList<String> listContactsName = new ArrayList<String>();

        try{
            for(ListIterator<Contact> iter = listContacts.listIterator(); iter.hasNext(); ) {
                Contact ctc = iter.next();

                if(whichTab.equals("Call")) {//private + group
                    listContactsName.add(ctc.name);
                    continue;
                }

                if((whichTab.equalsIgnoreCase("Private Call") && ctc.contactType == Contact.PRIVATE)
                        || (whichTab.equalsIgnoreCase("Group Call") && ctc.contactType == Contact.GROUP)){
                    listContactsName.add(ctc.name);
                }
            }
        }
        catch(java.util.ConcurrentModificationException ex){

        }

        return listContactsName;
    }

    /**
     * Same filtering as getAllContactsName, but it collects ids. There is no continue, so both
     * checks run for every contact. A contact is still never added twice, because "Call" never
     * equals "Private Call" or "Group Call", even ignoring case.
     */
    public static ArrayList<Long> getAllContactsIDs(String whichTab, ArrayList<Contact> listContacts){

        ArrayList<Long> listContactsname = new ArrayList<Long>();

        try{
            for(ListIterator<Contact> iter = listContacts.listIterator(); iter.hasNext(); ) {
                    Contact ctc = iter.next();

                    if(whichTab.equals("Call")) {//private + group
                        listContactsname.add(ctc.id);
                    }

                    if((whichTab.equalsIgnoreCase("Private Call") && ctc.contactType == Contact.PRIVATE)
                            || (whichTab.equalsIgnoreCase("Group Call") && ctc.contactType == Contact.GROUP)){
                            listContactsname.add(ctc.id);
                    }
                }
            }
        catch(java.util.ConcurrentModificationException ex){

        }

        return listContactsname;
    }

    public void displayToast(String text) {
        parentTab.displayToast(text);
    }
}
