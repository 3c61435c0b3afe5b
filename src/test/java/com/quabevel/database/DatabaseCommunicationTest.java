/*
 * Exercises DatabaseCommunication on Robolectric's SQLite, with open() connecting before each test
 * and close() after it. The tests store SMS, recordings, contacts, zones and vehicles and then
 * check what the read methods return, including row order. Assertions on empty reads, such as no
 * last recording or no contacts, rely on each test starting with no rows.
 */
package com.quabevel.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.quabevel.lib.Contact;
import com.quabevel.lib.Recording;
import com.quabevel.lib.SMS;
import com.quabevel.lib.Vehicle;
import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCommunicationTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets its own DatabaseCommunication.
	 */
	private final DatabaseCommunication db = new DatabaseCommunication(RuntimeEnvironment.getApplication());

	@Before public void open() {
		db.openConnection();
		// Asserting here makes a failed open show in setup rather than as odd results in the test.
		assertTrue(db.isOpen());
	}

	@After public void close() { db.closeConnection(); }

	/**
	 * Builds an SMS from a time and source and destination radio IDs, with status always 1.
	 */
	private static SMS sms(int time, long from, long to, String text) {
		SMS sms = new SMS();
		sms.timeGMT = time;
		sms.sc_id_sour = from;
		sms.sc_id_dest = to;
		sms.mess = text;
		sms.status = 1;
		return sms;
	}

	@Test
	public void smsAreStoredAndReadAllPerImeiAndLastPerConversation() {
		// Rows go in out of time order (300, then 100, then 200), so any time ordering on read
		// comes from the query.
		assertTrue(db.insertSMS(sms(300, 7, 101, "to 101, later")));
		assertTrue(db.insertSMS(sms(100, 101, 7, "from 101")));
		assertTrue(db.insertSMS(sms(200, 102, 7, "from 102")));

		assertEquals(3, db.getAllSMS().size());
		// Matches 101 as source or destination: the 7→101 and 101→7 messages, returned by time,
		// 100 before 300.
		ArrayList<SMS> conversation = db.getSMS_4Imei(101);
		assertEquals(2, conversation.size());
		assertEquals("from 101", conversation.get(0).mess);
		assertEquals(101, conversation.get(0).sc_id_sour);
		assertEquals("to 101, later", conversation.get(1).mess);

		// each conversation's newest message, oldest first
		ArrayList<String> last = new ArrayList<String>();
		// Conversation 7–102 ends at time 200 and 7–101 at 300, so "from 102" comes first, and
		// "from 101" at 100 is left out.
		for (SMS sms : db.getAllLastSMS()) last.add(sms.mess);
		assertEquals("from 102", last.get(0));
		assertEquals("to 101, later", last.get(last.size() - 1));
		assertFalse(last.contains("from 101"));
	}

	@Test
	public void recordingsAreInsertedReadLastAndRemoved() {
		// With no rows the method returns null rather than throwing.
		assertNull(db.getLastRecording());
		Recording first = new Recording();
		first.sourceRadioID = 101;
		first.destinationRadioID = 1;
		first.date = 1000;
		first.duration = 12;
		first.filename = "rec1.wav";
		first.type = 2;
		long id1 = db.insertRecording(first);
		Recording second = new Recording();
		second.sourceRadioID = 102;
		second.filename = "rec2.wav";
		// Everything not set keeps its default, and only the filename is checked back.
		long id2 = db.insertRecording(second);
		assertTrue(id1 > 0 && id2 > id1);

		Recording last = db.getLastRecording();
		assertEquals(id2, last.ID);
		assertEquals("rec2.wav", last.filename);
		// Index 1 holds the first insert, so the list comes back newest first.
		Recording read = db.getAllRecordings().get(1);
		assertEquals(101, read.sourceRadioID);
		assertEquals(1, read.destinationRadioID);
		assertEquals(1000, read.date);
		assertEquals(12, read.duration);
		assertEquals(2, read.type);

		assertTrue(db.removeRecording(last));
		assertEquals(1, db.getAllRecordings().size());
		assertEquals(id1, db.getLastRecording().ID);
	}

	@Test
	public void configContactsAndZonesAreWrittenAndReadBack() {
		// the first read finds no tables: it creates them with the default rows
		assertEquals(0, db.getAllContacts(false).size());
		assertEquals(0, db.getAllZones(false).size());
		// The second read finds the tables the first one created, now holding seven contacts and
		// zones whose first has four channels.
		assertEquals(7, db.getAllContacts(false).size());
		assertEquals(4, db.getAllZones(false).get(0).channelList.size());

		db.writeConfigFileContacts(new ArrayList<Contact>(Arrays.asList(
				new Contact(101, "UNIT101", Contact.PRIVATE, 0, 0), new Contact(1, "TG1", Contact.GROUP, 0, 0))));
		ArrayList<Contact> contacts = db.getAllContacts(false);
		assertEquals(2, contacts.size());
		// Read back with id 1 before id 101, the reverse of the written order.
		assertEquals("TG1", contacts.get(0).name);
		assertEquals(Contact.GROUP, contacts.get(0).contactType);
		assertEquals(101, contacts.get(1).id);
		assertEquals(Contact.PRIVATE, contacts.get(1).contactType);
		assertTrue(db.insertContact(new Contact(900, "TG900", Contact.GROUP, 0, 0)) > 0);
		// The inserted contact comes back third, still typed as a group.
		assertEquals(Contact.GROUP, db.getAllContacts(false).get(2).contactType);

		Zone north = new Zone();
		north.id = 1;
		north.ZoneName = "North";
		north.channelList.add(new Channel(0, 5, "Ch5"));
		north.channelList.add(new Channel(0, 6, "Ch6"));
		Zone south = new Zone();
		south.id = 2;
		south.ZoneName = "South";
		south.channelList.add(new Channel(0, 1, "S1"));
		// Only these two zones are read back, so the write replaces the default ones.
		db.writeConfigFileZonesAndChannels(new ArrayList<Zone>(Arrays.asList(north, south)));
		ArrayList<Zone> zones = db.getAllZones(false);
		assertEquals(2, zones.size());
		assertEquals("North", zones.get(0).ZoneName);
		assertEquals(2, zones.get(0).channelList.size());
		assertEquals("Ch6", zones.get(0).channelList.get(1).chName);
		// The channel id comes from the constructor's second argument.
		assertEquals(6, zones.get(0).channelList.get(1).id);
		assertEquals(2, zones.get(1).id);
		assertEquals("S1", zones.get(1).channelList.get(0).chName);
	}

	@Test
	public void vehicleListHoldsStoredVehiclesThenTheDemoOnes() {
		// Writes a vehicle row straight through DataBaseHelper, outside DatabaseCommunication, and
		// closes that handle before reading.
		SQLiteDatabase file = new DataBaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put("lp", 4711);
		row.put("name", "Van 1");
		row.put("driver_id", 101);
		row.put("time_route", 3);
		row.put("GPS_reporting_interval", 30);
		row.put("is_stolen", 0);
		file.insert("vehicle", null, row);
		file.close();

		ArrayList<Vehicle> vehicles = db.getAllVehicle();
		// Six entries: the stored van first, then five demo vehicles.
		assertEquals(6, vehicles.size());
		Vehicle van = vehicles.get(0);
		assertEquals("Van 1", van.name);
		assertEquals(4711, van.lp);
		assertEquals(101, van.driver_id);
		assertEquals(30, van.GPS_reporting_interval);
		assertEquals("Demo103", vehicles.get(1).name);
	}
}
