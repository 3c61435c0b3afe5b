/*
 * Describes a contact: database ID, radio ID, name, type code and parent database ID, with type
 * codes 1 to 5 as named constants. parseTCPMsg builds a list from one '/'-separated record, and
 * getNameForRadioID resolves a radio ID against private contacts.
 */
package com.quabevel.lib;

import java.util.ArrayList;

public class Contact {
	
	public static final int PRIVATE = 1;
	public static final int GROUP = 2;
	public static final int ALL = 3;
	public static final int ZONE = 4;
	public static final int CHANNEL = 5;

	public int dbID = 0;
	public long id = 0;
	public String name = "";
	public int contactType = 0;
	public int parentDB_ID = 0;
	
	public Contact() {
		
	}
	
	public Contact(long id, String name, int contactType, int dbID, int parentDB_ID) {
		this.id = id;
		this.name = name;
		this.contactType = contactType;
		this.dbID = dbID;
		this.parentDB_ID = parentDB_ID;
	}
	
	/**
	 * Example: id 42, name "Base", type 2 prints "42. Base [GROUP]".
	 */
	public String toString() {
		return  id + ". " + name + " [" + getContactType(this.contactType) + "]";
	}
	
	private String getContactType(int contactType) {
	    String s;
		switch (contactType) {
	    case PRIVATE:
	      s = "PRIVATE";
	      break;
	    case GROUP:
	      s = "GROUP";
	      break;
	    case ALL:
	      s = "ALL CALL";
	      break;
	    case ZONE:
	      s = "ZONE";
	      break;
	    case CHANNEL:
	      s = "CHANNEL";
	      break;
	    
	    default:
	      s = "UNKNOWN";
	    }
	    return s;
	}
	
	/**
	 * Removes every '#' and then splits on '/', reading the fields as dbID, id, name, parentDB_ID,
	 * type. For example, "#7/42/Base/3/2#" gives dbID 7, id 42, parent 3, type 2. Only one contact
	 * is read per call. Because add() runs last, any parse error is logged and an empty list comes
	 * back.
	 */
	public static ArrayList<Contact> parseTCPMsg(String msg) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		try {
			String[] contArr = msg.replace("#", "").split("/");
			Contact ct = new Contact();
			ct.dbID = Integer.parseInt(contArr[0]);
			ct.id = Long.parseLong(contArr[1]);
			ct.name = contArr[2];
			ct.contactType = Integer.parseInt(contArr[4]);
			ct.parentDB_ID = Integer.parseInt(contArr[3]);
			contacts.add(ct);
		} catch (Exception e) {
			SM.Exception("Exception parse Contacts", e.toString());
		}
	    return contacts;
	}
	
	/**
	 * Only PRIVATE contacts match, and the first match wins; with no match the ID itself is
	 * returned as text, so 305 yields "305".
	 */
	public static String getNameForRadioID(ArrayList<Contact> listUnits, long radioID) {
		for (Contact ctc : listUnits) {
			if ((ctc.id == radioID) && (ctc.contactType == PRIVATE)) {
				return ctc.name;
			}
		}
		return "" + radioID;
	}
}
