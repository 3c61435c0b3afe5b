package com.quabevel.activities;

import android.app.Activity;

/**
 * Text messages screen contract: parentTab links to the owning tab activity, and LASTMESSAGES
 * tells whether the screen shows the last message of every conversation (true) or one
 * conversation (false).
 */
public abstract class AbstractMessagesActivity extends Activity {

    /**
     * MY METHODS
     */

    public AbstractParentActivity parentTab;

    /**
     * Starts true, so the first onResume asks for the list of last messages.
     */
    public boolean LASTMESSAGES = true;

}
