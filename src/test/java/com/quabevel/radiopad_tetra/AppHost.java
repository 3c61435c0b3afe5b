package com.quabevel.radiopad_tetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quabevel.services.TCPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part of running the app under Robolectric, and only that part (see the README):
 * the TCPService binder, building started activities and tab content from their Intents.
 * The app's `ip` setting points at this machine.
 */
public class AppHost {
	public static final String GATEWAY_IP = "127.0.0.1";

	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<TCPService> service;
	public ActivityController<LoginActivity> login;

	public AppHost() {
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString("ip", GATEWAY_IP).commit();
	}

	/** The launcher, as the system starts it; TCPService is created when the app binds it. */
	public LoginActivity startLogin() {
		service = Robolectric.buildService(TCPService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TCPService.class),
				service.get().onBind(new Intent(app, TCPService.class)));
		login = Robolectric.buildActivity(LoginActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
		service.create();
		login.start().postCreate(null).resume().visible();
		return login.get();
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	public void close() {
		if (service != null && service.get().getTCPConnection() != null) service.get().getTCPConnection().closeSocket();
	}
}
