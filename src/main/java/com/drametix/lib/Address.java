/*
 * Holds one address as text, empty until a caller sets it.
 */
package com.drametix.lib;

public class Address
{
	public String address = "";
	
	
	public Address() {
		
	}
}
