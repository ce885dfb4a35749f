/*
 * Sends key presses straight to onKeyDown on five connected screens and waits for the server's
 * matching log line after each. A digit and Enter are logged as "key" plus the keycode, a letter
 * as the typed character, and Search as "magnifier". Each expectHeard consumes lines up to its
 * match, so every press is checked on its own.
 */
package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: key presses on a connected screen reach the server as ki/kc/q lines. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

	@Before
	public void connect() throws Exception {
		Host.start(null);
		Host.connectOverWifi();
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	private static void press(Activity act, int keyCode) {
		act.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	@Test
	public void digitsLettersEnterAndSearchReachTheServer() throws Exception {
		Class<?>[] screens = {HomeAct.class, TouchPadAct.class, WandAct.class, SettingsAct.class, MediaExpAct.class};
		for (Class<?> screen : screens) {
			Activity act = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			press(act, KeyEvent.KEYCODE_5);
			Host.expectHeard("key " + KeyEvent.KEYCODE_5);
			press(act, KeyEvent.KEYCODE_A);
			Host.expectHeard("type a");
			press(act, KeyEvent.KEYCODE_ENTER);
			Host.expectHeard("key " + KeyEvent.KEYCODE_ENTER);
			press(act, KeyEvent.KEYCODE_SEARCH);
			Host.expectHeard("magnifier");
		}
	}
}
