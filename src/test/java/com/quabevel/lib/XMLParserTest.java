/*
 * Writes a radio configuration file and checks that XMLParser turns it into a radio id and IP,
 * zones with their channels, and contacts. A zone without channels is expected to get one
 * placeholder channel. Contacts are expected to be kept only when their type attribute is present
 * and "Digital"; the first test supplies an "Analog" contact and the second omits the attribute.
 * "Private Call" and "Group Call" are expected to map to Contact.PRIVATE and Contact.GROUP.
 */
package com.quabevel.lib;

import static org.junit.Assert.assertEquals;

import com.quabevel.lib.radio.Zone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class XMLParserTest {

	@Test
	public void radioConfigFileIsParsedIntoRadioZonesAndContacts() throws Exception {
		// The parser is fed from a real file stream here; the second test parses from memory.
		File file = File.createTempFile("radioConfigFile", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<configuration>\n"
				+ "  <radio-id>105</radio-id>\n"
				+ "  <radio-ip>10.0.0.5</radio-ip>\n"
				+ "  <zone id=\"1\" name=\"North\">\n"
				+ "    <channel id=\"5\" name=\"Ch5\"/>\n"
				+ "    <channel id=\"6\" name=\"Ch6\"/>\n"
				+ "  </zone>\n"
				+ "  <zone id=\"2\" name=\"Empty\"></zone>\n"
				+ "  <contact name=\"UNIT101\" calltype=\"Private Call\" id=\"101\" type=\"Digital\"/>\n"
				+ "  <contact name=\"TG1\" calltype=\"Group Call\" id=\"1\" type=\"Digital\"/>\n"
				+ "  <contact name=\"Old\" calltype=\"Private Call\" id=\"9\" type=\"Analog\"/>\n"
				+ "</configuration>\n").getBytes("UTF-8"));

		ConfigFile config;
		try (InputStream in = new FileInputStream(file)) {
			// The stream is closed by try-with-resources once parsing returns.
			config = new XMLParser().parseXML(in);
		}

		assertEquals(105, config.radio.id);
		assertEquals("10.0.0.5", config.radio.ip);
		assertEquals(2, config.zones.size());
		Zone north = config.zones.get(0);
		assertEquals(1, north.id);
		assertEquals("North", north.ZoneName);
		assertEquals(2, north.channelList.size());
		assertEquals(6, north.channelList.get(1).id);
		assertEquals("Ch6", north.channelList.get(1).chName);
		// a zone without channels gets one "N/A" channel
		assertEquals("N/A", config.zones.get(1).channelList.get(0).chName);
		// Three contacts are written, but the "Analog" one is not expected to be kept.
		assertEquals(2, config.contacts.size());
		assertEquals("UNIT101", config.contacts.get(0).name);
		assertEquals(101, config.contacts.get(0).id);
		assertEquals(Contact.PRIVATE, config.contacts.get(0).contactType);
		assertEquals(Contact.GROUP, config.contacts.get(1).contactType);
	}

	@Test
	public void contactsWithoutTheirTypeAttributeAreSkipped() {
		ConfigFile config = new XMLParser().parseXML(new ByteArrayInputStream(("<configuration>"
				+ "<contact name=\"A\" calltype=\"Private Call\" id=\"5\"/>"
				+ "<contact name=\"UNIT101\" calltype=\"Private Call\" id=\"101\" type=\"Digital\"/>"
				+ "<contact name=\"B\" calltype=\"Group Call\" id=\"6\"/>"
				+ "</configuration>").getBytes()));
		// Only the contact that carries type="Digital" survives; the two without a type are
		// dropped.
		assertEquals(1, config.contacts.size());
		assertEquals(101, config.contacts.get(0).id);
	}
}
