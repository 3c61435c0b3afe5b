/*
 * Declares the contract for a map activity that shows live vehicle data. Subclasses must handle
 * incoming vehicle lists, status changes, emergency alarms and poll replies, and must redraw the
 * map when asked.
 */
package com.quabevel.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.quabevel.lib.Vehicle;

import java.util.ArrayList;

public abstract class AbstractLiveActivity extends MapActivity{

    /**
     * ActivityInterface METHODS
     */

    public abstract void vehiclesReceived(ArrayList<Vehicle> allVehicle);
    public abstract void vehicleStatusReceived(long sc_id, int type, int ena);
    public abstract void emergAlarmReceived(int sc_id, double LON, double LAT);
    public abstract void pollReceived(int sc_id, double LON, double LAT);

    /**
     * MY METHODS
     */

    public abstract void refreshMap();

    /**
     * These are filled in from outside. parentTab links back to the tabbed parent that holds the
     * TCP handler.
     */
    public Activity          activity;
    public Context           context;
    public Bundle            savedInstanceState;
    public AbstractSDParentActivity parentTab;

}
