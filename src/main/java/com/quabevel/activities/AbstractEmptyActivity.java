/*
 * An Activity that adds no behavior of its own and only passes onCreate through to the platform.
 */
package com.quabevel.activities;

import android.app.Activity;
import android.os.Bundle;

public class AbstractEmptyActivity extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
