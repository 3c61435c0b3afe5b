/*
 * Mutable account record for one login, holding its contact, features and settings, with preset
 * defaults for the login, limits and flags.
 */
package com.drametix.lib;

import java.sql.Date;

public class User
{
	public Contact self;	
    public long account_id = 1;
    public long company_id = 1;
    public long id;
    public long version;
	public String login = "test";
	public String password = "test";
	/**
	 * A java.sql.Date of 1000 ms is one second after the epoch.
	 */
	public Date dateCreated = new Date(1000);	
	public Date lastUpdated = new Date(1000);
	public String note;
	public int tzoOffset = 1;
	public int historyLimit = 1000;
	public int reportLimit = 1000;
	public boolean isDeactivated = false;
	public boolean isAdmin = false;
	public boolean isGod = false;
	public Features features;
	public Settings settings;

	
	public User() {
		
	}


	/**
	 * When self is null, the summary ends with a trailing separator.
	 */
	@Override
	public String toString() {
		// The password is left out, so a logged user shows no secret.
		return "# USER #\n" +
				"  id: " + id + " | login: " + login +
				" | " + (self != null ? self.toString() : "");
	}


}
