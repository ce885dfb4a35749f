/*
 * Shared test helper whose static state is the running PcServer, the ReceiverServ it built, and
 * the heard queue that the server's log lines feed. The usual order is start, then
 * connectOverWifi, then the test's own dialog, press, waitFor and expectHeard calls, then stop
 * from @After. connectOverWifi turns WiFi on, types the loopback address, waits for the success
 * dialog and the server's "phone connected", and builds the service from the started intent. Every
 * wait idles the main looper in a loop, because the app's callbacks run only when it is idled. A
 * wait fails after 20 seconds.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import pcserver.PcServer;

/**
 * Plays the parts that neither the app nor Robolectric plays: the PC (the stand-in server on this
 * machine), the phone's WiFi state, and starting the activities and services that the app's
 * intents name. AsyncTasks keep Robolectric's serial default executor, as on current Android.
 */
final class Host {
	/**
	 * The server name, also given to the Bluetooth test's own PcServer.
	 */
	static final String NAME = "Test PC";
	/** What the stand-in did, one line each. */
	static final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
	private static PcServer server;
	/**
	 * Set only by connectOverWifi; stop waits for it to stop itself.
	 */
	private static ReceiverServ service;

	private Host() {}

	/**
	 * heard is cleared first, so expectHeard can never match a line from an earlier server.
	 */
	static PcServer start(String password, File... favourites) throws IOException {
		heard.clear();
		server = new PcServer(NAME, password, Arrays.asList(favourites), heard::add);
		server.listen(PcServer.PORT);
		return server;
	}

	/** WiFi on (this machine's loopback address) or off. */
	static void onWifi(boolean connected) throws IOException {
		// Sets both the ConnectivityManager's WiFi network info and the WifiManager's address, so
		// either check the app makes agrees. The loopback address is set even when disconnected.
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Ends what a test started: the stand-in and the connection. */
	static void stop() throws Exception {
		// Closes the server, then runs GlobalData.cleanup, then waits for any built service to
		// report it stopped itself. Nulling both fields makes a second call do nothing more.
		if (server != null)
			server.close();
		server = null;
		GlobalData.cleanup();
		if (service != null)
			waitFor(() -> shadowOf(service).isStoppedBySelf());
		service = null;
	}

	/** Runs the main looper until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A wall-clock limit of 20 s. Each round idles the main looper to run posted work and
		// sleeps 10 ms so background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle after the condition holds, so work posted alongside it has run before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the stand-in has done this; returns what it did before. */
	static List<String> expectHeard(String line) throws InterruptedException {
		// Lines that do not match are consumed and kept in order, for example a queue of a, b, x
		// read for x returns [a, b]. A later call can no longer see them, which lets callers check
		// that nothing came before a line.
		List<String> before = new ArrayList<>();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String next = heard.poll(20, TimeUnit.MILLISECONDS);
			if (line.equals(next))
				return before;
			if (next != null)
				before.add(next);
		}
		fail("the stand-in did not log: " + line + "; it logged " + before);
		return before;
	}

	/** Waits for the latest dialog to show with this title, or with a message that starts so. */
	static AlertDialog dialog(String text) throws InterruptedException {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The title must match exactly, but the message only by prefix; String.valueOf turns a
			// missing title into the text "null", which no caller passes.
			return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle()))
					|| String.valueOf(shadowOf(d).getMessage()).startsWith(text));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int button) {
		// Idles after the click so the button's handler and anything it posts have run.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void answerPassword(String password) throws InterruptedException {
		AlertDialog ask = dialog("Password");
		((EditText) shadowOf(ask).getView()).setText(password);
		press(ask, DialogInterface.BUTTON_POSITIVE);
	}

	/** Connects to the typed address as the WiFi screen does, and starts what it starts. */
	static WifiAct connectOverWifi() throws Exception {
		// WiFi must be on before WifiAct is built and clicks connect.
		onWifi(true);
		WifiAct wifi = Robolectric.buildActivity(WifiAct.class).setup().get();
		((EditText) wifi.findViewById(R.id.edtWifiIP)).setText("127.0.0.1");
		wifi.findViewById(R.id.btnWifiConnect).performClick();
		dialog("Connection successful!");
		expectHeard("phone connected");
		// Robolectric records but does not run started services, so the intent is taken here and
		// the service is built and started by hand.
		Intent service = shadowOf(wifi).getNextStartedService();
		assertEquals(ReceiverServ.class.getName(), service.getComponent().getClassName());
		Host.service = Robolectric.buildService(ReceiverServ.class, service).create().startCommand(0, 1).get();
		assertTrue(GlobalData.connectionType == GlobalData.TYPE_WIFI);
		return wifi;
	}

	static ReceiverServ service() {
		return service;
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with meta state 0.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** The options menu item, as the menu key would show it. */
	static MenuItem menuItem(Activity act, int id) {
		// The PopupMenu only supplies an empty Menu for the activity's onCreateOptionsMenu to
		// fill.
		PopupMenu popup = new PopupMenu(act, act.getWindow().getDecorView());
		act.onCreateOptionsMenu(popup.getMenu());
		return popup.getMenu().findItem(id);
	}

	static boolean keyboardShown() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	static String nextActivity(Activity act) {
		// getNextStartedActivity consumes the intent, so a second call returns the following one
		// or null.
		Intent next = shadowOf(act).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}
}
