/*
 * Stand-in for com.google.android.maps.MapActivity from the Google Maps v1 add-on, which no
 * registry serves. The app only needs it as a base class (AbstractLiveActivity), so it is a plain
 * abstract Activity.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {}
