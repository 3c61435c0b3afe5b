/*
 * Collects contacts, one radio and zones, and renders them either as a one-line summary of counts
 * or as a multi-line listing.
 */
package com.quabevel.lib;

import com.quabevel.lib.radio.Zone;

import java.util.ArrayList;

public class ConfigFile {
	public ArrayList<Contact> contacts = new ArrayList<Contact>();
	public Radio radio;
	public ArrayList<Zone> zones = new ArrayList<Zone>();
	
	/**
	 * radio starts null, so it must be set before either string method is called, or they throw
	 * NullPointerException.
	 */
	public String toString() {
		return  "Contacts: " + contacts.size() +
				" | Radio: " + radio.toString() +
				" | Zones: " + zones.size();
	}
	
	public String toLongString() {
		String cont = "";
		String zone = "";
		// One "Name | Id" line per entry, each ending in a newline.
		for (Contact contact : contacts) {
			cont += "Name: " + contact.name + " | Id: " + contact.id +"\n";
		}
		for (Zone zonee : zones) {
			zone += "Name: " + zonee.ZoneName + " | Id: " + zonee.id +"\n";
		}
		return "# Contacts #\n" +
				cont +
				"# Radio #\n" +
				radio.toString() + 
				"\n# Zones #\n" +
				zone;
	}
}
