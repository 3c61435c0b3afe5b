/*
 * Finds XML files under the external storage root, downloads a radio configuration over HTTP into
 * that root, and parses such a configuration stream into a ConfigFile. The ConfigFile holds
 * contacts, the radio id and ip, and zones with their channels. parseXML walks pull-parser events:
 * it builds each zone, channel or contact on its start tag and attaches it on its end tag, so
 * channel tags must sit inside a zone. getXMLPath resets the shared xmlPath list and fills it
 * through recursiveFileFind. config is also a field, rebuilt on each parse.
 */
package com.quabevel.lib;

import android.os.Environment;
import android.util.Xml;

import com.quabevel.lib.radio.Channel;
import com.quabevel.lib.radio.Zone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {

	/**
	 * Reset by each getXMLPath call, so paths found by one call are not carried into the next.
	 */
	private ArrayList<String> xmlPath;
	private ConfigFile config;

    public XMLParser() { }

	/**
	 * A null listing, as listFiles gives for unreadable storage, leaves the returned list empty.
	 */
	public ArrayList<String> getXMLPath(){
			xmlPath = new ArrayList<String>();
			File[] file = Environment.getExternalStorageDirectory().listFiles();
			recursiveFileFind(file);
		return xmlPath;
	}

	/**
	 * Returns null when the stream is not well-formed XML or cannot be read; otherwise returns the
	 * ConfigFile created at START_DOCUMENT, filled after the loop.
	 */
	public ConfigFile parseXML(InputStream in){
		XmlPullParser parser = Xml.newPullParser();
		ArrayList<Contact> _contacts = new ArrayList<Contact>();
		ArrayList<Zone> _zones = new ArrayList<Zone>();
		Radio _radio = new Radio();

		try {
			parser.setInput(in, null);

			// get the first event
			int eventType = parser.getEventType();

			Zone zone = null;
			Channel channel = null;
			Contact contact = null;

			boolean done = false;

			// Stops at the document end or right after the closing configuration tag, so nothing
			// after that tag is read.
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {

				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					config = new ConfigFile();
					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();

					if (name.equalsIgnoreCase("contact")) {
						contact = null;
						try {
                            // Attributes are read by position: 0 is the name, 1 the call kind, 2
                            // the numeric id and 3 the type. Only a Digital type creates a
                            // contact.
                            String type = parser.getAttributeValue(3);
							if (type.equalsIgnoreCase("Digital")) {
								contact = new Contact(0, "", 0, 1, 1);
								contact.name = parser.getAttributeValue(0);
                                String contactName = parser.getAttributeValue(1);
                                if(contactName.equals("Private Call"))
                                    contact.contactType = Contact.PRIVATE;
                                else if(contactName.equals("Group Call"))
                                    contact.contactType = Contact.GROUP;
								contact.id = Integer.parseInt(parser.getAttributeValue(2));
							} else {
								contact = null;
							}
						} catch (Exception e) {
							SM.Exception(e.toString());
							// A contact made before a bad id keeps id 0; a tag without a type adds none.
							if (contact != null) contact.id = 0;
						}
					}

					else if (name.equalsIgnoreCase("radio-id")) {
						try {
							// nextText moves the parser to the end tag. If the text is not an
							// integer, the id keeps the value Radio starts with.
							_radio.id = Integer.parseInt(parser.nextText());
						} catch (Exception e) {
							SM.Debug(e.toString());
						}
					}

					else if (name.equalsIgnoreCase("radio-ip")) {
						_radio.ip = parser.nextText();
					}

					else if (name.equalsIgnoreCase("zone")) {
						zone = new Zone();
						try {
							// Attribute 0 supplies both dbID and id, and attribute 1 the name. A
							// bad number is only logged, and the zone is still added at its end
							// tag.
							zone.dbID = Integer.valueOf(parser.getAttributeValue(0));
							zone.id = Integer.valueOf(parser.getAttributeValue(0));
							zone.ZoneName = parser.getAttributeValue(1);
						} catch (Exception e) {
							SM.Debug(e.toString());
						}

					}

					else if (name.equalsIgnoreCase("channel")) {
						channel = new Channel();
						try {
							channel.chName = parser.getAttributeValue(1);
							channel.dbID = Integer.valueOf(parser.getAttributeValue(0));
							channel.id = Integer.valueOf(parser.getAttributeValue(0));
						} catch (Exception e) {
							SM.Debug(e.toString());
						}

					}
					break;

				case XmlPullParser.END_TAG:

					name = parser.getName();
					if ((name.equalsIgnoreCase("contact")) && (contact != null)) {
					 // Only contacts of private or group type are added; others are dropped at
					 // their end tag.
					 if (contact.contactType == Contact.PRIVATE || contact.contactType == Contact.GROUP)
							_contacts.add(contact);
					} else if (name.equalsIgnoreCase("channel")) {
						// Adds the most recent channel to the most recent zone, so it relies on an
						// enclosing zone tag having set zone.
						zone.channelList.add(channel);
					}

					else if (name.equalsIgnoreCase("zone")) {
						_zones.add(zone);
					}

					else if (name.equalsIgnoreCase("configuration")) {
						done = true;
					}
					break;
				}
				eventType = parser.next();
			}

			config.contacts = _contacts;
			config.radio = _radio;
			// A zone with a null or empty channel list gets one placeholder channel named N/A with
			// ids 0, so each returned zone has at least one channel.
			for (Zone zn: _zones){
				if ((zn.channelList != null)&& (zn.channelList != null) && (zn.channelList.size() != 0)){
					continue;
				}
				else
				{
					zn.channelList = new ArrayList<Channel>();
					Channel chn = new Channel();
					chn.dbID = 0;
					chn.chName = "N/A";
					chn.id = 0;
					zn.channelList.add(chn);
				}
			}
			config.zones = _zones;


		} catch (XmlPullParserException e) {
			SM.Exception(e.toString());
			config = null;
		} catch (IOException e) {
			SM.Exception(e.toString());
			config = null;
		}

		return config;

	}

	/**
	 * Depth-first: a directory's contents are added before the directory's own path is tested. The
	 * test compares the last four characters of the path with .xml, ignoring case, so a name
	 * ending in .XML also matches.
	 */
	private void recursiveFileFind(File[] f) {
		String sFilePath;
		if (f != null) {
			int i = 0;
			while (i != f.length) {
				sFilePath = f[i].getPath();
				if (f[i].isDirectory()) {
					File[] curFile = f[i].listFiles();
					recursiveFileFind(curFile);
				}
				i++;
				if (sFilePath.substring(sFilePath.length() - 4,sFilePath.length()).equalsIgnoreCase(".xml")) {
					xmlPath.add(sFilePath);
				}
			}
		}
	}

	public boolean downloadXMLFile(String Path) {
		try {
			URL url = new URL(Path);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			// No request body: output on would turn this GET into a POST.
			c.setDoOutput(false);
			c.connect();

			File SDCardRoot = Environment.getExternalStorageDirectory();
			// Saves into radioConfigFile.xml at the storage root, replacing any earlier download.
			File file = new File(SDCardRoot, "radioConfigFile.xml");

			FileOutputStream fos = new FileOutputStream(file);

			InputStream is = c.getInputStream();

			byte[] buffer = new byte[1024];
			int len1 = 0;

			int totalLen = 0;

			// read returns -1 at the end of the stream, which ends the loop.
			while ((len1 = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len1);
				totalLen += len1;
			}

			fos.close();
			SM.Debug(" ############## FINISH " + totalLen);
			return true;
		}

		catch (MalformedURLException e) {
			// The URL constructor throws this before any file is opened, so the delete below
			// removes an earlier download if one exists. Control then falls through to the final
			// return false.
			e.printStackTrace();

			SM.Exception(e.toString());
			//delete the file
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot, "radioConfigFile.xml");
		    Boolean res =file.delete();

			SM.Debug("DELETE FILE: "+res);
		}

		catch (IOException e) {
			e.printStackTrace();

			// Removes whatever part of the file was written before the failure.
			SM.Exception(e.toString());
			//delete the file
			File SDCardRoot = Environment.getExternalStorageDirectory();
			File file = new File(SDCardRoot, "radioConfigFile.xml");
		    Boolean res =file.delete();
			SM.Debug("DELETE FILE: "+res);

			return false;
		}
		return false;
	}

}
