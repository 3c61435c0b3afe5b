/*
 * Checks that TextMessage converts times between local and UTC using the default time zone. It
 * also checks that the data classes' toString output holds their key fields.
 */
package com.drametix.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

public class DrametixLibTest {

	@Test
	public void timesConvertBetweenLocalAndUtcAndDataClassesDescribeThemselves() {
		TimeZone saved = TimeZone.getDefault();
		// A fixed GMT+2 zone makes the offset known, so UTC is local minus 7,200,000 ms; for
		// example, 1700000000000 becomes 1699992800000.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			Date local = new Date(1700000000000L);
			Date utc = TextMessage.getUTC(local);
			assertEquals(1700000000000L - 2 * 3600 * 1000, utc.getTime());
			assertEquals(local, TextMessage.getLocal(utc));
		} finally {
			// Restoring the saved zone keeps later tests in the same JVM on their usual zone.
			TimeZone.setDefault(saved);
		}

		User user = new User();
		user.id = 7;
		user.self = new Contact();
		user.self.firstName = "Ana";
		user.password = "s3cret";
		// The expected text includes login: test although the test never sets a login.
		assertTrue(user.toString(), user.toString().contains("id: 7 | login: test") && user.toString().contains("firstName: Ana"));
		// The password must not appear in the output.
		assertFalse(user.toString(), user.toString().contains("s3cret"));
		LastPosition pos = new LastPosition();
		pos.unit_id = 101;
		pos.address = new Address();
		pos.address.address = "Main St";
		assertTrue(pos.toString(), pos.toString().contains("id: 101 | address: Main St"));
		assertEquals("lat: 46.5 | long: 23.1 | address: Bridge", new LatLngPoint(46.5, 23.1, "Bridge").toString());
		TextMessage message = new TextMessage();
		message.messageContent = "hello";
		assertTrue(message.toString(), message.toString().contains("messageContent: hello"));
	}
}
