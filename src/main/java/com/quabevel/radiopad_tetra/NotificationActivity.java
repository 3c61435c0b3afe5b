/*
 * Turns a notification tap into an app-internal broadcast: it reads the integer "key" extra, maps
 * it to one of three action strings, broadcasts that intent, and finishes at once with RESULT_OK.
 */
package com.quabevel.radiopad_tetra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quabevel.lib.AppParams;

public class NotificationActivity extends Activity {

    public static final String NOTIFICATION_POLL_INTENT = "notification_poll_clicked_intent";
	public static final String NOTIFICATION_MESSAGE_INTENT = "notification_message_clicked_intent";
	public static final String NOTIFICATION_ALERT_INTENT = "notification_alert_clicked_intent";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getExtras() must hold a "key" int here; the activity is meant to be launched only from a
		// notification that sets it.
		int crtKey = getIntent().getExtras().getInt("key");
		Intent i = new Intent();
		// 1 = message, 2 = alert, 3 = poll
		switch (crtKey) {
		case AppParams.messageNotif:
			i.setAction(NOTIFICATION_MESSAGE_INTENT);
			break;
		case AppParams.alertNotif:
			i.setAction(NOTIFICATION_ALERT_INTENT);
			break;
		case AppParams.pollNotif:
			i.setAction(NOTIFICATION_POLL_INTENT);
			break;

		// Any other key leaves the intent without an action, but it is still broadcast below.
		default:
			break;
		}
		getBaseContext().sendBroadcast(i);
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
