/*
 * Radio identity as an int ID and IP text; the no-argument constructor keeps the built-in
 * defaults.
 */
package com.quabevel.lib;

public class Radio {

	public int id = 100;
	public String ip = "192.168.10.40";
	
	public Radio() {

	}
	
	public Radio(int id, String ip) {
		this.id = id;
		this.ip = ip;
	}
	
	public String toString() {
		return "id: " + id + " | ip: " + ip; 
	}

}
