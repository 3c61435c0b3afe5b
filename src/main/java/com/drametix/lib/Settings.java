package com.drametix.lib;

/**
 * A user's settings. No setting is read by the app yet.
 */
public class Settings
{
	public Settings() {
		
	}
}
