package com.quabevel.radiopad_tetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TabHost;

import com.quabevel.services.TCPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTabHost;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import dispatchgateway.DispatchGateway;

/**
 * Does the host's part of running the app under Robolectric, and only that part (see the README):
 * the TCPService binder, building started activities and the current tab's activity from their
 * Intents, and stopping System.exit. The app's `ip` setting points at this machine, where the
 * gateway stand-in runs.
 */
public class AppHost {
	public static final String GATEWAY_IP = "127.0.0.1";
	public static final Path GATEWAY_DATA = Paths.get("stubs/dispatchgateway/gateway-data.txt");
	public static final String USER = "dispatcher", PASSWORD = "radio123";

	public final Application app = RuntimeEnvironment.getApplication();
	public DispatchGateway gateway;
	public ServiceController<TCPService> service;
	public ActivityController<LoginActivity> login;
	public ActivityController<PadTabLayoutActivity> tabs;
	public final Map<String, ActivityController<? extends Activity>> tabActivities = new HashMap<>();
	/** The Radio tab's screen where another packaging picks another one (TRBO: PadMotoPadActivity); null: the spec's. */
	public Class<? extends Activity> radioScreen;
	private String shownTab;

	/** Every login screen the app created: their timers are threads, which end with the process. */
	private final List<LoginActivity> loginScreens = new ArrayList<>();

	public AppHost() {
		stopExit();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity a, Bundle state) { if (a instanceof LoginActivity) loginScreens.add((LoginActivity) a); }
			@Override public void onActivityStarted(Activity a) {}
			@Override public void onActivityResumed(Activity a) {}
			@Override public void onActivityPaused(Activity a) {}
			@Override public void onActivityStopped(Activity a) {}
			@Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			@Override public void onActivityDestroyed(Activity a) {}
		});
		prefs().edit().putString("ip", GATEWAY_IP).commit();
	}

	public android.content.SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** Starts the gateway stand-in from its data file, with each "key value" line replaced or added. */
	public DispatchGateway startGateway(String... dataLines) throws IOException {
		String data = new String(Files.readAllBytes(GATEWAY_DATA), "US-ASCII");
		for (String line : dataLines) {
			String key = line.split(" ")[0] + " ";
			if (data.contains("\n" + key)) data = data.replaceAll("\n" + key + "[^\n]*", "\n" + line);
			else data += "\n" + line + "\n";
		}
		Path file = Files.createTempFile("gateway", ".txt");
		Files.write(file, data.getBytes("US-ASCII"));
		gateway = new DispatchGateway(file);
		gateway.start();
		return gateway;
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

	/** Starts the login screen and waits until it is connected to the gateway. */
	public LoginActivity startConnectedLogin() {
		LoginActivity activity = startLogin();
		waitFor("the login screen to connect", 15000, () -> activity.findViewById(R.id.btLogin).isEnabled());
		return activity;
	}

	/** Types the user and password, taps Login and builds the tab screen that the login starts. */
	public PadTabLayoutActivity logIn(String user, String password) {
		LoginActivity activity = login.get();
		((EditText) activity.findViewById(R.id.etUsername)).setText(user);
		((EditText) activity.findViewById(R.id.etPassword)).setText(password);
		activity.findViewById(R.id.btLogin).performClick();
		ShadowActivity shadow = shadowOf(activity);
		waitFor("the tab screen to be started", 15000, () -> shadow.peekNextStartedActivityForResult() != null);
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		return startTabs(intent);
	}

	/**
	 * Builds the tab screen from its Intent and the tab it shows; as on a device, that tab's
	 * activity is created within the screen's onCreate, before the service connection runs.
	 */
	public PadTabLayoutActivity startTabs(Intent intent) {
		tabs = Robolectric.buildActivity(PadTabLayoutActivity.class, intent).create();
		showCurrentTab();
		tabs.start().postCreate(null).resume().visible();
		return tabs.get();
	}

	/** Starts the tab screen after a good login and waits until its loading overlay is gone. */
	public PadTabLayoutActivity startSession() throws IOException {
		if (gateway == null) startGateway();
		startConnectedLogin();
		PadTabLayoutActivity screen = logIn(USER, PASSWORD);
		waitFor("the session to load", 20000, () -> screen.findViewById(R.id.layoutLoading).getVisibility() != android.view.View.VISIBLE);
		return screen;
	}

	/**
	 * The host's part of a TabActivity: the current tab's activity is built from its spec's Intent,
	 * with the tab screen as parent, the first time it is shown; the one shown before is paused.
	 */
	@SuppressWarnings("unchecked")
	public Activity showCurrentTab() {
		TabHost host = tabs.get().getTabHost();
		ShadowTabHost shadowHost = Shadow.extract(host);
		String tag = host.getCurrentTabTag();
		if (!tag.equals(shownTab)) {
			if (shownTab != null && tabActivities.containsKey(shownTab)) tabActivities.get(shownTab).pause();
			ActivityController<? extends Activity> controller = tabActivities.get(tag);
			if (controller == null) {
				Intent intent = shadowOf(shadowHost.getSpecByTag(tag)).getContentAsIntent();
				if (tag.equals("Radio") && radioScreen != null) intent = new Intent(intent).setClass(tabs.get(), radioScreen);
				Class<? extends Activity> type;
				try {
					type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				} catch (ClassNotFoundException e) { throw new AssertionError(e); }
				controller = Robolectric.buildActivity(type, intent);
				shadowOf(controller.get()).setParent(tabs.get());
				controller.setup();
				tabActivities.put(tag, controller);
			} else controller.resume();
			shownTab = tag;
		}
		idle();
		return tabActivities.get(tag).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T tab(String tag) {
		return (T) tabActivities.get(tag).get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Runs the main looper for the given time. */
	public static void runFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** Thrown where the app calls System.exit: on a device the process restarts at the login screen. */
	public static class ExitCalled extends SecurityException {
		public ExitCalled() { super("System.exit"); }
	}

	/** How often the app called System.exit. */
	public static final java.util.concurrent.atomic.AtomicInteger exits = new java.util.concurrent.atomic.AtomicInteger();

	/**
	 * Stops the app's System.exit, which the exit, logout, restart and TCP-down paths mean to call;
	 * the test runner's own exit goes through.
	 */
	@SuppressWarnings("removal")
	private static synchronized void stopExit() {
		if (System.getSecurityManager() != null) return;
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int status) {
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getClassName().startsWith("com.quabevel.") && !e.getClassName().startsWith(AppHost.class.getName())) {
						exits.incrementAndGet();
						throw new ExitCalled();
					}
			}
		});
	}

	/**
	 * Stops the connection, which makes a started session exit, then ends what the exit ends with
	 * the process: the message parser's thread and its listeners (static), which would otherwise
	 * take the next test's messages, and the login screens' timers, which would otherwise check a
	 * closed link and report it down to the next test's screens.
	 */
	public void close() {
		int exited = exits.get();
		if (service != null && service.get().getTCPConnection() != null) {
			boolean up = service.get().getTCPConnection().isConnectionUP;
			service.get().getTCPConnection().Stop();
			for (long end = System.currentTimeMillis() + 5000; up && tabs != null && exits.get() == exited && System.currentTimeMillis() < end; )
				try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		if (service != null) {
			service.get().getTCPmsgParser().Stop();
			service.get().getTCPmsgParser().clearITCPListeners();
		}
		if (gateway != null) gateway.stop();
		for (LoginActivity screen : loginScreens)
			for (String name : new String[] { "timerLogin", "pingPongTimer" })
				try {
					Field field = LoginActivity.class.getDeclaredField(name);
					field.setAccessible(true);
					if (field.get(screen) != null) ((Timer) field.get(screen)).cancel();
				} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}
}
