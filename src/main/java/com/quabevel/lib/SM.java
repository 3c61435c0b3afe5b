/*
 * Thin logging wrappers over android.util.Log. The one-argument forms use the fixed tags "Default"
 * and "Exception".
 */
package com.quabevel.lib;

import android.util.Log;

public class SM {

	public static void Debug(final String tag, final String what) {
		Log.d(tag, what);
	}

	public static void Debug(final String what) {
		Log.d("Default", what);
	}	
	public static void Exception(final String what) {
		Log.e("Exception", what);
	}
	public static void Exception(final String tag, final String what) {
		Log.e(tag, what);
	}
}
