/*
 * Opens one SQLite database through DataBaseHelper and converts rows of its vehicle, SMS,
 * Recordings, contacts and zonechannel tables into library objects, and objects back into rows.
 * openConnection must run before anything else, because every method goes through the shared
 * database field. Read and insert methods check that field for null and then log and return an
 * empty list, null or -1; closeConnection, the config writers and the table builders use it
 * without a check. When reading contacts or zones throws, the table is created and filled with a
 * default set chosen by the TRBO flag.
 */
package com.quabevel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.quabevel.lib.Contact;
import com.quabevel.lib.Recording;
import com.quabevel.lib.SM;
import com.quabevel.lib.SMS;
import com.quabevel.lib.Vehicle;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DatabaseCommunication {
	private DataBaseHelper myDbHelper;
	private Context context;
	/**
	 * Single handle shared by every query. It stays null until an open succeeds, and also when
	 * both open attempts fail on a fresh instance.
	 */
	private SQLiteDatabase database;
	/**
	 * Set when the first open throws, which triggers one retry. Only a failed retry clears it, so
	 * after one failure later calls open, close and reopen.
	 */
	private boolean first = false;
	/**
	 * Passed to every openDataBase call and never changed here.
	 */
	private boolean READONLY = false;

	/**
	 * Only keeps the context; no database work happens until openConnection.
	 */
	public DatabaseCommunication(Context context) {
		this.context = context;
	}
	public void openConnection()
	{
		myDbHelper = new DataBaseHelper(context);
	 
		try {
			// An IOException here is rethrown as an Error, so a failed copy or creation stops the
			// caller instead of leaving database null.
			myDbHelper.createDataBase();
			Log.d("CONNECT","Succes connection");
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}
		myDbHelper = new DataBaseHelper(context);
		try
		{
			// Closing the previous handle first means repeated calls leave at most one open
			// connection held by this object.
			if (database!=null)
				database.close();
			database = myDbHelper.openDataBase(READONLY);
			Log.d("CONNECT","Opened Connection");
		}
		catch (SQLException sqle)
		{
	        first=true;
		}
		if (first)
		    try
		    {
		    	if (database!=null)
					database.close();
				database = myDbHelper.openDataBase(READONLY);
				Log.d("CONNECT","Opened Connection");
		    }
		    catch (SQLException sqle)
			{
		        first=false;
		    }
	}
	
	/**
	 * Requires a successful openConnection; the field is used without a null check.
	 */
	public void closeConnection()
	{
		database.close();
	}
	
	public boolean isOpen()
	{
		// A never-opened instance reports false instead of throwing.
		if (database!=null)
			return database.isOpen();
		return false;
	}
	
	
	public ArrayList<Vehicle> getAllVehicle()
	{
		ArrayList<Vehicle> list = new ArrayList<Vehicle>();
		
		if (database!=null) {
			// Column 0 is skipped. Columns 1 to 6 fill the last six Vehicle arguments, and the
			// first two are always 0 and "imei".
			Cursor c = database.rawQuery("SELECT * from vehicle", new String[] {});
			Log.d("CURSOR","cursor created");
			c.moveToFirst();
		
			while (!c.isAfterLast()) {
				Vehicle v = new Vehicle(0, "imei",c.getInt(1), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6));
				list.add(v);
				c.moveToNext();
			}
			c.close();
		}
		else
			Log.d("NULL", "Database is null");
		
		//hardcode 5 extra vehicles
		list.add(new Vehicle(0,"imei",1,"Demo103",89,0,0,0));
		// These five entries are appended even when the database is null or the table is empty, so
		// a table with 3 rows yields a list of 8.
		list.add(new Vehicle(0,"imei",1,"Demo104",101,0,0,0));
		list.add(new Vehicle(0,"imei",1,"Demo105",95,0,0,0));
		list.add(new Vehicle(0,"imei",1,"Demo106",118,0,0,0));
		list.add(new Vehicle(0,"imei",1,"Demo107",111,0,0,0));
		
		
		return list;
	}
	
	public ArrayList<SMS> getAllSMS()	// every stored SMS
	{
		ArrayList<SMS> SMSlist = new ArrayList<SMS>();
		
		if (database!=null) {
			// Columns are read by position, so the select order must match the getInt and
			// getString indexes below. seq_idx is not stored and is always set to an empty string.
			Cursor c = database.rawQuery("SELECT _id, timeGMT, imei_sour, imei_dest, mess, status from SMS", new String[] {});
		
			c.moveToFirst();
			
			while (!c.isAfterLast()) {
				SMS sms = new SMS();
				sms.idx = c.getInt(0);
				sms.timeGMT = c.getInt(1);
				sms.sc_id_sour = c.getInt(2);
				sms.sc_id_dest = c.getInt(3);
				sms.mess = c.getString(4);
				sms.status = c.getInt(5);
				sms.seq_idx = "";
				
				SMSlist.add(sms);
				c.moveToNext();
			}
			c.close();
		}
		else SM.Debug("DBQuery", "Database is null");
		
		return SMSlist;
	}
	
	public ArrayList<SMS> getSMS_4Imei(long imei)		// get all the sms from a conversation, old to new
	{
		ArrayList<SMS> SMSlist = new ArrayList<SMS>();
		
		if (database!=null) {
			// Matches the id on either side, so a conversation includes both sent and received
			// messages. Ascending time puts the newest message at the end of the list.
			Cursor c = database.rawQuery("SELECT _id, timeGMT, imei_sour, imei_dest, mess, status from SMS where imei_sour ="+imei+" OR imei_dest ="+imei+" ORDER BY timeGMT ASC", new String[] {});
			c.moveToFirst();
			
			while (!c.isAfterLast()) {
				SMS sms = new SMS();
				sms.idx = c.getInt(0);
				sms.timeGMT = c.getInt(1);
				sms.sc_id_sour = c.getInt(2);
				sms.sc_id_dest = c.getInt(3);
				sms.mess = c.getString(4);
				sms.status = c.getInt(5);
				sms.seq_idx = "";
				
				SMSlist.add(sms);
				c.moveToNext();
			}
			c.close();
		}
		else SM.Debug("DBQuery", "Database is null");
		
		return SMSlist;
	}
	
	/**
	 * Returns one entry per peer id, the newest message involving that id, sorted oldest first.
	 */
	public ArrayList<SMS> getAllLastSMS()
	{
		ArrayList<SMS> SMSlist = new ArrayList<SMS>();
		
		if (database!=null) {
			ArrayList<Integer> imeis_list = new ArrayList<Integer>(); 
			
			//get distinct list of all imeis in a conversation
			Cursor c_imeis = database.rawQuery("SELECT B.imei FROM (SELECT DISTINCT imei_sour AS imei FROM SMS WHERE imei_sour>0 UNION SELECT DISTINCT imei_dest AS imei FROM SMS WHERE imei_dest>0) AS B", new String[] {});
			c_imeis.moveToFirst();
			
			while (!c_imeis.isAfterLast()) {
				imeis_list.add(c_imeis.getInt(0));
				c_imeis.moveToNext();
			}
			c_imeis.close();	
			
			//now get the last sms for each conversation
			for(Integer imei : imeis_list)
			{
				// One query per peer. The last element is that peer's newest message, because
				// getSMS_4Imei sorts ascending. A message from 101 to 102 that is newest for both
				// ids is added twice.
				ArrayList<SMS> list = getSMS_4Imei(imei);
				if (list.size()>0)
					SMSlist.add(list.get(list.size()-1));
			}
			
		}
		else SM.Debug("DBQuery", "Database is null");
		
		
		// Sorts by timeGMT ascending, so the most recent conversation ends up last. A null
		// database gives an empty list here.
		Collections.sort(SMSlist, new Comparator() {
		    public int compare(Object o1, Object o2) {
		        SMS sms1 = (SMS) o1;
		        SMS sms2 = (SMS) o2;
		        return sms1.timeGMT<sms2.timeGMT ? -1 : sms1.timeGMT>sms2.timeGMT ? 1 : 0;
		    }
		});
		
		
		return SMSlist;
	}
	
	public boolean insertSMS(SMS sms)
	{
		long row=-1;
					
		if (database==null)
			SM.Debug("DBQuery", "Database is null");
		else
		{				
			ContentValues vals = new ContentValues();
			// _id is not supplied, so the table's key assigns it. Android's insert returns -1 on
			// error, which becomes false below.
			vals.put("timeGMT", sms.timeGMT);
			vals.put("imei_sour", sms.sc_id_sour);
			vals.put("imei_dest", sms.sc_id_dest);
			vals.put("mess", sms.mess);
			vals.put("status", sms.status);
    		row = database.insert("SMS", "", vals);
			
			
			SM.Debug("DBQuery", "Database Insert result: "+row);
		}
		
		return (row != -1);
		
	}
	
	
	public ArrayList<Recording> getAllRecordings()
	{
		ArrayList<Recording> Recordinglist = new ArrayList<Recording>();
		
		if (database!=null) {
			// Sorted by _id descending, so the highest row id comes first.
			Cursor c = database.rawQuery(	"SELECT _id, id_sour, id_dest, date, duration, filename, type " +
											"from Recordings order by _id desc", new String[] {});
		
			c.moveToFirst();
			
			while (!c.isAfterLast()) {
				Recording rec = new Recording();
				rec.ID = c.getInt(0);
				rec.sourceRadioID = c.getInt(1);
				rec.destinationRadioID = c.getInt(2);
				rec.date = c.getInt(3);
				rec.duration = c.getInt(4);
				rec.filename = c.getString(5);
				rec.type = c.getInt(6);
				
				Recordinglist.add(rec);
				c.moveToNext();
			}
			c.close();
		}
		else SM.Debug("DBQuery", "Database is null");
		
		return Recordinglist;
	}
	
	public Recording getLastRecording()
	{
		Recording rec = null;
		
		if (database==null)
			SM.Debug("DBQuery", "Database is null");
		else
		{
			Cursor c = database.rawQuery(	"SELECT _id, id_sour, id_dest, date, duration, filename, type " +
											"from Recordings order by _id desc", new String[] {});
			c.moveToFirst();
			
			// Uses the same descending order, so the first row is the recording with the highest
			// _id. The result is null when the table is empty or the database is null.
			if (c.getCount() > 0) {
				rec = new Recording();
				rec.ID = c.getInt(0);
				rec.sourceRadioID = c.getInt(1);
				rec.destinationRadioID = c.getInt(2);
				rec.date = c.getInt(3);
				rec.duration = c.getInt(4);
				rec.filename = c.getString(5);
				rec.type = c.getInt(6);
			}
		}
		
		return rec;
		
	}
	
	/**
	 * Returns the new row id, or -1 when the database is null or the insert fails.
	 */
	public long insertRecording(Recording rec)
	{
		long row=-1;
					
		if (database==null)
			SM.Debug("Database is null");
		else
		{				
			ContentValues vals = new ContentValues();
			
			vals.put("id_sour", rec.sourceRadioID);
			vals.put("id_dest", rec.destinationRadioID);
			vals.put("date", rec.date);
			vals.put("duration", rec.duration);
			vals.put("filename", rec.filename);
			vals.put("type", rec.type);
    		row = database.insert("Recordings", "", vals);
			
			
			SM.Debug("DBQuery", "Database Insert result: "+row);
		}
		
		return row;
	}
		
	public boolean removeRecording(Recording rec)
	{
		long row=-1;
					
		if (database==null)
			SM.Debug("Database is null");
		else
		{				
			ContentValues vals = new ContentValues();
			vals.put("id_sour", rec.sourceRadioID);
			vals.put("id_dest", rec.destinationRadioID);
			vals.put("date", rec.date);
			vals.put("duration", rec.duration);
			vals.put("filename", rec.filename);
			vals.put("type", rec.type);
    		// Only rec.ID decides which row goes. delete returns the count of removed rows, so the
    		// result is true only when at least one row matched.
    		row = database.delete("Recordings", "_id="+rec.ID, null);
			
			
			SM.Debug("DBQuery", "Database Remove result: "+row);
		}
		
		return (row > 0);
		
	}
	
	public ArrayList<Contact> getAllContacts(boolean TRBO)
	{
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		if (database==null)
			SM.Debug("DBQuery", "Database is null");
		else
		{	
			try
			{
			// con.id comes from call_id, not _id, and rows come back in ascending call_id order.
			// TRBO matters only when this read throws.
			Cursor c = database.rawQuery("SELECT _id, call_id, name, call_type from contacts order by call_id asc", new String[] {});
			if (c!=null) {
				c.moveToFirst();
				
				while (!c.isAfterLast()) {
					Contact con = new Contact();
					con.id = c.getInt(1);
					con.name = c.getString(2);
					String type = c.getString(3); 
					// The default rows store these texts; writeConfigFileContacts and insertContact
					// store the numbers. Any other call_type leaves contactType at its default.
					if (type.equals("Private Call") || type.equals("1"))
						con.contactType = Contact.PRIVATE;
					else if (type.equals("Group Call") || type.equals("2"))
						con.contactType = Contact.GROUP;
					
					contacts.add(con);
					c.moveToNext();
				}
				c.close();	
			}
			}
			catch (Exception e)
			{
				// table missing or unreadable: create it with default contents
				createContactsTable();
				// The rows already added before the exception stay in the returned list. When the
				// read fails at once, the caller gets an empty list and sees the defaults only on
				// the next call.
				populateContactsTable(TRBO);
			}
		}
		
		return contacts;		
	}
	
	public ArrayList<Zone> getAllZones(boolean TRBO)
	{
		ArrayList<Zone> zonelist = new ArrayList<Zone>();
		
		if (database==null)
			SM.Debug("DBQuery", "Database is null");
		else
		{							
			try
			{
			// type sorts descending, so within one zone_id the 'zone' row comes before its
			// 'channel' rows. This puts the zone in zonelist before its channels are matched to
			// it.
			Cursor c = database.rawQuery("SELECT _id, position, name, type, zone_id from zonechannel order by zone_id asc, type desc", new String[] {});
			if (c!=null) {
				c.moveToFirst();
				
				ArrayList<Channel> channels = new ArrayList<Channel>();
				
				while (!c.isAfterLast()) {
					// Each zone gets an empty list from channels, which is then replaced. The
					// zone's channels are attached later by the zone_id match.
					if (c.getString(3).equals("zone")) {
						Zone z = new Zone();
						z.channelList = new ArrayList<Channel>();
						// dbID and each channel's id come from the position column, which the
						// config writer fills with zone.id and ch.id.
						z.dbID = c.getInt(1);
						z.ZoneName = c.getString(2);
						z.id = c.getInt(4);
						z.channelList = channels;
						channels = new ArrayList<Channel>();		// reset channel array
						
						zonelist.add(z);
					} else {	// channel
						Channel ch = new Channel();
						ch.id = c.getInt(1);
						ch.chName = c.getString(2);
						ch.id = c.getInt(1);
						
						// find the appropriate zone
						for (Zone zone : zonelist)
							if (zone.id==c.getInt(4)) {
								if (zone.channelList==null)
									zone.channelList = new ArrayList<Channel>();
								zone.channelList.add(ch);
							}						
					}
					
					c.moveToNext();
				}
				c.close();	
			}
			}
			catch (Exception e)
			{
				// table missing or unreadable: create it with default contents
				createZoneChannelTable();
				populateZoneChannelTable(TRBO);
			}
		}
		
		return zonelist;
	}
	
	/*
	 * 
	 * Writing config to DB
	 * 
	 */
	public void writeConfigFileZonesAndChannels(ArrayList<Zone> zoneList)
	{
		// Replaces the whole table rather than merging. Each zone's channelList must be non-null,
		// because it is iterated without a check.
		database.execSQL("DELETE FROM zonechannel where 1=1");
		for (Zone zone : zoneList)
		{	
			// zone.id is written to both position and zone_id, so getAllZones later gives dbID
			// equal to id for zones saved here.
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (?,?,'zone',?)", new Object[] {zone.id, zone.ZoneName, zone.id});
			for (Channel ch : zone.channelList)
				database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (?,?,'channel',?)", new Object[] {ch.id, ch.chName, zone.id});
		}
	}
	public void writeConfigFileContacts(ArrayList<Contact> contacts)
	{
		// Replaces every contact row with the given list.
		database.execSQL("DELETE FROM contacts where 1=1");
		for (Contact contact : contacts)
		{	
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (?,?,?)", new Object[] {contact.id, contact.name, String.valueOf(contact.contactType)});
		}
	}
	
	/*
	 * 
	 * Table for Zones and Channels
	 * 
	 */
	public void createZoneChannelTable()
	{
        // "if not exists" leaves an existing table and its rows untouched. type holds 'zone' or
        // 'channel', which getAllZones uses to tell the rows apart.
        String sqlDataStore = new StringBuilder("create table if not exists")
        .append(" ").append("zonechannel").append(" ").append("(")
        .append("_id integer primary key autoincrement").append(",")
        .append("position INTEGER ").append(",")
        .append("name text not null").append(",")
        .append("type text not null").append(",")
        .append("zone_id INTEGER not null")
        .append(")").toString();
        
        database.execSQL(sqlDataStore);  
	}
	/**
	 * Adds rows without clearing the table. The TRBO set has zones 1 and 3, and the other set has
	 * one zone whose channel positions 456 to 459 match the group call ids in the default
	 * contacts.
	 */
	public void populateZoneChannelTable(boolean TRBO)
	{
		if (TRBO)
		{
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (1,'Zone1','zone',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (1,'Channel1','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (2,'Channel2','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (3,'Channel3','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (4,'Channel4','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (5,'Channel5','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (6,'Channel6','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (3,'Zone2','zone',3)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (1,'Ch5[Z2]','channel',3)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (2,'Ch6[Z2]','channel',3)");
		}
		else
		{
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (1,'Zone1','zone',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (456,'DMO TG1','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (457,'DMO TG2','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (458,'DMO TG3','channel',1)");
			database.execSQL("INSERT INTO zonechannel (position, name, type, zone_id) VALUES (459,'DMO TG4','channel',1)");
					
		}
	}
	
	/*
	 * 
	 * Table for Contacts
	 * 
	 */
	public void createContactsTable()
	{
        // Same create-if-missing pattern as the zone table. call_type is text so it can hold both
        // the default labels and numeric types.
        String sqlDataStore = new StringBuilder("create table if not exists")
        .append(" ").append("contacts").append(" ").append("(")
        .append("_id integer primary key autoincrement").append(",")
        .append("call_id INTEGER ").append(",")
        .append("name text not null").append(",")
        .append("call_type text not null")
        .append(")").toString();
        
        database.execSQL(sqlDataStore);  
	}
	/**
	 * The TRBO set has six private and two group contacts. The other set has three private
	 * contacts and four groups with call ids 456 to 459.
	 */
	public void populateContactsTable(boolean TRBO)
	{
		if (TRBO)
		{
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (101,'UNIT101','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (102,'UNIT102','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (103,'UNIT103','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (104,'BASE104','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (114,'BASE114','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (124,'BASE124','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (1,'Call1','Group Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (2,'Call2','Group Call')");
		}
		else
		{
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (101,'UNIT101','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (102,'UNIT102','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (103,'UNIT103','Private Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (456,'DMO TG1','Group Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (457,'DMO TG2','Group Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (458,'DMO TG3','Group Call')");
			database.execSQL("INSERT INTO contacts (call_id, name, call_type) VALUES (459,'DMO TG4','Group Call')");
		}		
	}
	public long insertContact(Contact contact)
	{
		long row=-1;
		
		if (database==null)
			SM.Debug("Database is null");
		else
		{
			try
			{
			ContentValues vals = new ContentValues();
			vals.put("call_id", contact.id);
			vals.put("name", contact.name);
			vals.put("call_type", contact.contactType);
			// Any exception is logged and -1 is returned, the same value as the null-database
			// path.
			row = database.insert("contacts", "", vals);
			SM.Debug("DBQuery", "Database Insert result: "+row);
			}
			catch (Exception e)
			{
				SM.Exception("DB[Insert Contact]", "Could not insert into DB");
			}
		}
		
		return row;
	}
}
