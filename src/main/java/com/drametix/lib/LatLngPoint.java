/*
 * Coordinate point with an optional id and address text, where toString prints the latitude,
 * longitude and address.
 */
package com.drametix.lib;

public class LatLngPoint
{
	public long id;
	public double latitude;
	public double longitude;
	public String address = "";
	
	
	
	public LatLngPoint() {
		
	}

    public LatLngPoint(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }

	/**
	 * Keeps the default empty address, so toString shows a blank address field.
	 */
	public LatLngPoint(long pid, double latitude, double longitude) {
		this.id = pid;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public String toString() {
		return "lat: " + latitude + " | long: " + longitude + " | address: " + address;
	}
}
