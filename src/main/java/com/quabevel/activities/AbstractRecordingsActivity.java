package com.quabevel.activities;

import android.app.Activity;

/**
 * Recordings screen contract: subclasses set activity to themselves in onCreate.
 */
public abstract class AbstractRecordingsActivity extends Activity {

    /**
     * MY METHODS
     */

    public Activity activity;

}
