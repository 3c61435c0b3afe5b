/*
 * Checks that the package's launch intent opens LoginActivity, and that the started screen shows
 * the user name and password fields and a button labelled with the login string.
 */
package com.quabevel.radiopad_tetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {
	private final AppHost host = new AppHost();

	@After public void tearDown() { host.close(); }

	@Test
	public void launcherOpensTheLoginScreen() {
		// getLaunchIntentForPackage gives null when no activity is declared as launcher, hence the
		// check before its component is read.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull(launch);
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

		// No gateway is started, so the fields and button exist even while unconnected.
		LoginActivity login = host.startLogin();
		EditText username = (EditText) login.findViewById(R.id.etUsername);
		EditText password = (EditText) login.findViewById(R.id.etPassword);
		Button button = (Button) login.findViewById(R.id.btLogin);
		assertEquals(View.VISIBLE, username.getVisibility());
		assertEquals(View.VISIBLE, password.getVisibility());
		assertEquals(login.getString(R.string.login), button.getText().toString());
	}
}
