/*
 * Plain data holder for one person's contact details, whose toString prints a one-line summary of
 * the id, names, email and phone.
 */
package com.drametix.lib;

import java.sql.Date;

public class Contact
{
	public long id;
	public Date dateCreated;
	public long version;
	public String firstName;
	public String lastName;
	public String email;
	public String phoneNumber;
	public int accountId;


	public Contact() {
		
	}


	@Override
	public String toString() {
		// Leaves out dateCreated, version and accountId.
		return "# CONTACT # id: " + id + " | firstName: " + firstName +
				" | lastName: " + lastName +
				" | email: " + (email == null ? "null" : email) +
				" | phoneNumber: " + (phoneNumber == null ? "null" : phoneNumber);
	}
}
