/*
 * Mutable record of a unit's latest reported position, with a unit name that defaults to empty and
 * an address that defaults to null.
 */
package com.drametix.lib;

import java.util.Date;

public class LastPosition
{	
	public long id;
	public long unit_id;
	public Date positionTime;
	public double latitude;
	public double longitude;
	public int speed;
	public boolean isOn;
	public boolean digitalIn;
	public boolean digitalOut;
	public Date arsTime;
	
	public String unitName = "";			
	public Address address = null;
	



	@Override
	public String toString() {
		// The id shown is unit_id, not id, and address.address is read only when address is set.
		return "# POSITION #\n" +
				"  id: " + unit_id + " | address: " + (address == null ? "null" : address.address) + " | lat: " + latitude +
				" | long: " + longitude + " | speed: " + speed;
	}
}
