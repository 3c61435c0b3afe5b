package com.drametix.lib;

/**
 * The features enabled for a user's account. No feature is read by the app yet.
 */
public class Features
{
	public Features() {
		
	}
}
