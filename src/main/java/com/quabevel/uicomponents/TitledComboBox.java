/*
 * A titled drop-down view that shows the current selection and, when tapped, opens a dialog
 * listing either call contacts or zone channels. setValues picks the mode from the class of the
 * first element. It then builds the backing list: contacts get extra dial and all-call entries and
 * are sorted, while zones are flattened into zone and channel rows. Finally it restores or picks a
 * selection. Contact picks from the dialog update the shown text and icon and go to the registered
 * OnComboItemClickListener objects, and manual-dial entries first open a number-entry dialog.
 * Channel picks go only to the listeners. The selected contact and zone channel are fields that
 * setValues, the dialogs and the public setters all overwrite.
 */
package com.quabevel.uicomponents;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quabevel.adapters.ContactsComboBoxAdapter;
import com.quabevel.adapters.ZoneChannelComboBoxAdapter;
import com.quabevel.lib.Contact;
import com.quabevel.lib.R;
import com.quabevel.lib.SM;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;
import com.quabevel.lib.radio.ZoneChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class TitledComboBox<T> extends RelativeLayout{

	private LinearLayout layoutCombo;
	private TextView titleCombo;
	private ImageView imageViewCombo;
	private TextView textViewComboValue;
	/**
	 * Stays CONTACT until setValues sees a first element of another supported class or setType is
	 * called; an empty or unrecognised list keeps the previous type.
	 */
	private ComboType type = ComboType.CONTACT;
	/**
	 * Last list given to setValues; only the plain string list used by the dialog in STRING mode
	 * is built from it.
	 */
	private ArrayList<T> listValues = new ArrayList<T>();
	private Context context;
	private Contact selectedContact = null;
	private ZoneChannel selectedZoneChannel = null;
	private AlertDialog alert;
	/**
	 * Rows of the contact dialog: the given contacts plus any added dial and all-call entries;
	 * manual dialing and setSelectedContact(long, int) insert new contacts at index 0.
	 */
	private ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * Rows of the zone dialog, for example zones A with channels a1 and a2 and B with none give A,
	 * A/a1, A/a2, B.
	 */
	private ArrayList<ZoneChannel> zoneChannels = new ArrayList<ZoneChannel>();


	public TitledComboBox(Context context) {
		super(context);
		inflateUI(context);		
	}

	public TitledComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateUI(context);
	}

	public TitledComboBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateUI(context);
	}	

	/**
	 * Every constructor calls this. It keeps the context for the dialogs built later, attaches the
	 * tap listener, and gives both labels the cached tahoma.ttf typeface, so all combo boxes reuse
	 * one instance.
	 */
	private void inflateUI(Context context){
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		inflater.inflate(R.layout.titled_combobox, this);
		layoutCombo=(LinearLayout)findViewById(R.id.layoutCombo);
		if(layoutCombo!=null){
			layoutCombo.setOnClickListener(layoutComboClickListener);
			
		}		
		titleCombo = (TextView)findViewById(R.id.titleCombo);
		imageViewCombo = (ImageView)findViewById(R.id.imageViewCombo);
		textViewComboValue = (TextView)findViewById(R.id.textViewComboValue);
		if(textViewComboValue!=null){
			textViewComboValue.setTypeface(EnhancedTextView.getTypeFace(context, "tahoma.ttf"));
		}
		if(titleCombo!=null){
			titleCombo.setTypeface(EnhancedTextView.getTypeFace(context, "tahoma.ttf"));
		}
	}

	public void setComboBoxTitle(String title) {
		titleCombo.setText(title);
	}

	public void setTitleFontFace(Typeface typeface){
		titleCombo.setTypeface(typeface);
	}

	public void setTitleFontSize(int size){
		titleCombo.setTextSize(size);
	}

	@Override
	public void setEnabled(boolean enabled) {
		layoutCombo.setEnabled(enabled);
	}

	/**
	 * The mode follows the first element only, and the loops below cast every later element to
	 * that same class; a null list is ignored.
	 */
	public void setValues(ArrayList<T> values) {

		if(values!=null){
			if(values.size()>0){
				if(values.get(0) instanceof Contact){
					type = ComboType.CONTACT;
				}
				else if(values.get(0) instanceof Zone){
					type = ComboType.ZONE;
				}
				else if(values.get(0) instanceof String){
					type = ComboType.STRING;
				}
			}
			this.listValues = values;

			// contact types: 1 private, 2 group, 3 all call, 4 manual dial
			if(values.size()==0 && type==ComboType.CONTACT){
				// With no contacts the view shows N/A, selectedContact is left as it was and no
				// listener is called; the dialog still offers the three fixed entries.
				textViewComboValue.setText("N/A");
				imageViewCombo.setImageResource(R.drawable.call_private_blue_small);
				// The list is replaced, as in the non-empty branch, so the entries appear once.
				contacts = new ArrayList<Contact>();
				contacts.add(new Contact(16774215L, context.getString(R.string.AllCall), Contact.ALL, 0, 0));
				contacts.add(new Contact(0, context.getString(R.string.dialGroup), 4, 0, 0));
				contacts.add(new Contact(0, context.getString(R.string.dialPrivate), 4, 0, 0));
			}			
			else if(values.size()==0 && type==ComboType.ZONE){
				// nothing to show for an empty zone list
			}			
			else{		

				if(type==ComboType.CONTACT){

					try{
						contacts = new ArrayList<Contact>();
						// fnd1 records whether any contact's name equals the manualDial string,
						// fnd2 whether any contact is of type ALL; each kind that is missing is
						// then added once.
						boolean fnd1 = false; 
						boolean fnd2 = false;
						for(T c : values)
						{
							Contact contact = (Contact)c;
							contacts.add(contact);
							if(contact.contactType == Contact.ALL){
								fnd2 = true;
							}
							if(contact.name.equals(context.getString(R.string.manualDial))){
								fnd1 = true;
							}
						}

						if(!fnd1){									
							contacts.add(new Contact(0, context.getString(R.string.dialGroup), 4, 0, 0));
							contacts.add(new Contact(0, context.getString(R.string.dialPrivate), 4, 0, 0));
						}

						if(!fnd2){												 					
							contacts.add(new Contact(16774215L, context.getString(R.string.AllCall), Contact.ALL, 0, 0));
						}

						// Ascending by contactType then id, so contacts.get(0) below has the
						// smallest type, with ties broken by the smallest id.
						sortContacts(SortMode.CALL_TYPE, true);

						boolean found = false;

						// An earlier selection is kept only if equals matches an element of the
						// new values; the added dial and all-call entries are not searched.
						if(selectedContact!=null){
							for(T c : values)
							{
								Contact ctc2 = (Contact)c;

								if(ctc2.equals(selectedContact)) 
								{
									found=true;
									break;
								}
							}
						}

						// Both branches notify listeners, so every non-empty contact list fires a
						// contact event even when the selection is unchanged.
						if(found){
							textViewComboValue.setText(selectedContact.name);
							imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));
							_fireOnContactItemClick(selectedContact);
						}
						else{
							// The given values are non-empty here, so index 0 always exists.
							selectedContact = contacts.get(0);
							textViewComboValue.setText(contacts.get(0).name);
							imageViewCombo.setImageResource(getImageResourceFromGenericType(contacts.get(0)));
							_fireOnContactItemClick(contacts.get(0));
						}

					}
					catch(ConcurrentModificationException cme){
						// A ConcurrentModificationException raised in the loops or the sort stops
						// the update at that point, so contacts may be only partly rebuilt while
						// the shown text stays as it was.
						SM.Debug("TitledComboBox", "Concurrent Modification Exception for Contact");
					}
				}
				else if(type==ComboType.ZONE){

					try{
						zoneChannels = new ArrayList<ZoneChannel>();
						boolean found = false;
						for(T c : values){
							Zone z = (Zone)c;
							zoneChannels.add(new ZoneChannel(z));
							for(Channel ch : z.channelList){
								zoneChannels.add(new ZoneChannel(z, ch));
							}
						}

						// An earlier channel is kept only if its zone is still present and still
						// lists that channel; unlike the contact branch, no listener is called
						// here.
						if(selectedZoneChannel!=null){							
							for(T c : values){
								Zone z = (Zone)c;
								if(z.equals(selectedZoneChannel.getZone()) && z.channelList.contains(selectedZoneChannel.getChannel())){
									found = true;
									break;
								}
							}
						}
						
						if(found){
							textViewComboValue.setText(selectedZoneChannel.getChannel().chName);
							imageViewCombo.setImageResource(R.drawable.channel_small);
						}
						else{
							// Otherwise the first row whose isSection() is false becomes the
							// selection; if there is none, the old selection and text stay.
							for(ZoneChannel zc : zoneChannels){
								if(zc.isSection()){
									continue;
								}
								selectedZoneChannel = new ZoneChannel(zc.getZone(), zc.getChannel());
								textViewComboValue.setText(zc.getChannel().chName);
								imageViewCombo.setImageResource(R.drawable.channel_small);
								break;
							}
						}
					}
					catch(ConcurrentModificationException cme){
						SM.Debug("TitledComboBox", "Concurrent Modification Exception for Zone");
					}
				}

			}

		}

	}

	/**
	 * compensation flips every comparison, turning ascending into descending. CALL_TYPE orders by
	 * contactType and then id, so (type 2, id 5), (1, 9), (1, 3) sorts ascending to (1, 3), (1,
	 * 9), (2, 5). NAME uses case-sensitive String.compareTo.
	 */
	private void sortContacts(final SortMode sortCategory, boolean isAsc){

		final int compensation = isAsc?1:-1;

		if(sortCategory==SortMode.CALL_TYPE){
			Collections.sort(contacts, new Comparator<Contact>() {
				@Override
				public int compare(Contact contact1, Contact contact2) {
					if(contact1.contactType > contact2.contactType)
						return 1*compensation;
					else if(contact1.contactType == contact2.contactType){
						return Long.compare(contact1.id, contact2.id)*compensation;
					}
					else
						return -1*compensation;
				}
			});
		}	
		else if(sortCategory==SortMode.NAME){
			Collections.sort(contacts, new Comparator<Contact>() {
				@Override
				public int compare(Contact contact1, Contact contact2) {
					return compensation*(contact1.name.compareTo(contact2.name));
				}
			});
		}
	}

	/**
	 * Contact types PRIVATE, GROUP and ALL map to the green call icons and type 4 to the dial
	 * icon. Zones map to the zone icon. Strings, other contact types and any other object fall
	 * back to the blue private icon.
	 */
	private int getImageResourceFromGenericType(Object value){
		if(value instanceof Contact){
			Contact ctc = (Contact)value;
			switch(ctc.contactType){
			case Contact.PRIVATE:
				return R.drawable.call_private_green_small;
			case Contact.GROUP:
				return R.drawable.call_group_green_small;
			case Contact.ALL:
				return R.drawable.call_all_green_small;
			case 4:
				return R.drawable.dial;
			}
		}
		else if(value instanceof String){
			return R.drawable.call_private_blue_small;
		}
		else if(value instanceof Zone)
		{
			return R.drawable.zone_small;
		}
		return R.drawable.call_private_blue_small;
	}
	
	/**
	 * A dialog that is still showing is closed first, so only one list dialog is open at a time. A
	 * new adapter is built on each tap from the current type and lists.
	 */
	private OnClickListener layoutComboClickListener = new OnClickListener() { 
		
		public void onClick(View v) {
			
			if(alert!=null && alert.isShowing()){
				alert.dismiss();
			}
			
			ArrayList<String> stringList = getStringListFromArray(listValues);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
					android.R.layout.simple_list_item_1, stringList);
			
			ArrayAdapter<Contact> contactAdapter = null;
			ZoneChannelComboBoxAdapter adapterZone = null;
			
			if(type==ComboType.CONTACT){				
				contactAdapter= new ContactsComboBoxAdapter(context, R.layout.spinner, contacts);
			}
			else if(type==ComboType.ZONE){
				adapterZone = new ZoneChannelComboBoxAdapter(context, R.layout.spinner, zoneChannels);
			}
							
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			// Any mode other than CONTACT, STRING included, gets the channel title.
			builder.setTitle(type==ComboType.CONTACT?context.getString(R.string.selectContact):context.getString(R.string.selChannel));			

			builder.setAdapter(type==ComboType.CONTACT?contactAdapter:(type==ComboType.ZONE?adapterZone:adapter), 
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

							// The size checks keep which inside the current list, which setValues
							// may have replaced since the dialog opened.
							if(type==ComboType.CONTACT && contacts.size()>which){

								// Type 4 entries and entries named like either dial string open
								// the number-entry dialog; only the group dial name gives group
								// dialing, and every other match dials privately.
								if(contacts.get(which).contactType == 4 || context.getString(R.string.dialGroup).equals(contacts.get(which).name) 
										|| context.getString(R.string.dialPrivate).equals(contacts.get(which).name)){

									showManualDial(context.getString(R.string.dialGroup).equals(contacts.get(which).name)?false:true);
								}
								else{
									textViewComboValue.setText(contacts.get(which).name);
									selectedContact = contacts.get(which);
									imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));
									_fireOnContactItemClick(contacts.get(which));
								}
							}
							else if(type==ComboType.ZONE && zoneChannels.size()>which){								
								// Rows without a channel only close the dialog. A channel row goes
								// to the listeners, while the shown text and selectedZoneChannel
								// are left unchanged here; setSelectedZoneAndChannel updates them.
								if(zoneChannels.get(which).getChannel()!=null){
									_fireOnZoneItemClick(zoneChannels.get(which));
								}
							}
						}

					});		

			// Kept in alert so that a later tap or hideVisibleDialogs can dismiss it.
			alert = builder.create();

			alert.show();
		} 
	};

	/**
	 * Each element is cast to the class matching the current type, so the list must hold that
	 * class.
	 */
	private ArrayList<String> getStringListFromArray(ArrayList<T> list){
		ArrayList<String> result = new ArrayList<String>();	

		for(T ctc : list)
		{
			switch(type){
			case CONTACT:
				Contact contact = (Contact)ctc;
				result.add(contact.name);
				break;
			case ZONE:
				Zone z = (Zone)ctc;
				result.add(z.ZoneName);
				break;
			case STRING:
				String s = (String)ctc;
				result.add(s);
			}
		}

		return result;
	}

	/**
	 * The field takes digits only, up to 8 characters (at most 99999999), and the OK handler
	 * narrows that range further.
	 */
	private void showManualDial(final boolean isPrivate){		

		final EditText input = new EditText(context);
		input.setSelectAllOnFocus(true);
		input.setText("");
		input.setInputType(InputType.TYPE_CLASS_NUMBER);

		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(8);
		input.setFilters(filterArray);

		new AlertDialog.Builder(context)
		.setTitle(context.getString(isPrivate?R.string.dialPrivate:R.string.dialGroup))
		.setView(input)
		.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Editable value = input.getText();
				long val;
				try{
					// Empty input fails to parse and closes the dialog without changing anything.
					val = Long.parseLong(value.toString());
				}
				catch(NumberFormatException nfe){
					return;
				}

				// IDs above 0xFFFFFF (16777215) are refused with a toast; for example 20000000 is
				// rejected and 1000 goes on.
				if(val>0xFFFFFF){
					Toast.makeText(context, context.getString(R.string.radioIDValues), Toast.LENGTH_SHORT).show();
					return;
				}

				// A contact whose id matches is reused; otherwise a new one named by its number is
				// put first, so it tops the next dialog.
				Contact manualContact = checkContactWithIDExists(val);
				if(manualContact==null){
					manualContact = new Contact(val, Long.toString(val), isPrivate?Contact.PRIVATE:Contact.GROUP, 0, 0);
					contacts.add(0, manualContact);
				}	

				textViewComboValue.setText(manualContact.name);
				selectedContact = manualContact;
				imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));
				_fireOnContactItemClick(selectedContact);
			}
		}).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Linear search by id alone, returning the first match or null.
	 */
	private Contact checkContactWithIDExists(long val) {
		Contact result = null;
		for(Contact ctc : contacts){
			if(ctc.id == val){
				result = ctc;
				break;
			}
		}
		return result;
	}

	public void setType(ComboType type) {
		this.type = type;
	}

	/**
	 * Both getters return null until a zone channel has been selected through setValues or
	 * setSelectedZoneAndChannel.
	 */
	public Channel getSelectedChannel(){
		return selectedZoneChannel==null?null:selectedZoneChannel.getChannel();
	}
	
	public Zone getSelectedZone(){
		return selectedZoneChannel==null?null:selectedZoneChannel.getZone();
	}

	/**
	 * Updates the stored and shown channel without notifying listeners; channel must not be null
	 * because its name is read.
	 */
	public void setSelectedZoneAndChannel(Zone zone, Channel channel) {
		selectedZoneChannel = new ZoneChannel(zone, channel);
		textViewComboValue.setText(channel.chName);
		imageViewCombo.setImageResource(R.drawable.channel_small);
	}

	public Contact getSelectedContact() {
		return selectedContact;
	}

	/**
	 * Does not notify listeners or check that the contact is in the list; contact must not be
	 * null.
	 */
	public void setSelectedContact(Contact contact) {
		selectedContact = contact;
		textViewComboValue.setText(selectedContact.name);
		imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));
	}

	/**
	 * For ALL the id is ignored and the first ALL contact matches; any other type needs both id
	 * and type to match. With no match, a contact named by the id is inserted first, for example
	 * (1234, GROUP) becomes a contact named 1234. No listener is called.
	 */
	public void setSelectedContact(long callID, int contactType) {
		boolean wasFound = false;
		for(Contact ctc : contacts)
		{
			if(ctc.contactType == contactType && contactType == Contact.ALL){
				selectedContact = ctc;
				textViewComboValue.setText(selectedContact.name);
				imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));
				wasFound = true;
				break;
			}
			else if(ctc.id == callID && ctc.contactType == contactType){
				selectedContact = ctc;
				textViewComboValue.setText(selectedContact.name);
				imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));
				wasFound = true;
				break;
			}
		}

		if(!wasFound){
			Contact manualContact = new Contact(callID, Long.toString(callID), contactType, (int) callID, (int) callID);
			contacts.add(0, manualContact);
			textViewComboValue.setText(manualContact.name);
			selectedContact = manualContact;
			imageViewCombo.setImageResource(getImageResourceFromGenericType(selectedContact));
		}		
	}

	/**
	 * Only the list dialog is tracked; a manual-dial dialog stays open.
	 */
	public void hideVisibleDialogs(){
		if(alert!=null && alert.isShowing()){
			alert.dismiss();
		}
	}
	

	public enum ComboType{
		CONTACT,
		ZONE,
		STRING		
	}
	
	/**
	 * Contact picks and zone channel picks arrive through separate methods.
	 */
	public interface OnComboItemClickListener{
		public void setOnContactItemClickListener(Contact contact);		
		public void setOnZoneItemClickListener(ZoneChannel zoneChannel);
	}
	
	private ArrayList<OnComboItemClickListener> _listeners = new ArrayList<OnComboItemClickListener>();
    
    /**
     * Each call appends without replacing earlier listeners; every added listener is called in
     * order, and one added twice is called twice.
     */
    public synchronized void setOnComboItemClickListener(OnComboItemClickListener l) {
    	_listeners.add(l);
    }
    
    /**
     * Both fire methods share the instance lock with setOnComboItemClickListener, so adding a
     * listener cannot interleave with a notification.
     */
    private synchronized void _fireOnContactItemClick(Contact selectedItem) {        
        Iterator<OnComboItemClickListener> listeners = _listeners.iterator();
        while(listeners.hasNext()) {
            listeners.next().setOnContactItemClickListener(selectedItem);
        }
    }
    
    private synchronized void _fireOnZoneItemClick(ZoneChannel selectedItem) {
        Iterator<OnComboItemClickListener> listeners = _listeners.iterator();
        while(listeners.hasNext()) {
            listeners.next().setOnZoneItemClickListener(selectedItem);
        }
    }
    
    private enum SortMode{
    	NAME,
    	CALL_TYPE
    }
}
