/*
 * Checks the home menu once connected: @Before starts a PcServer and connects over WiFi through
 * Host before any HomeAct opens. Rows and options-menu items are clicked and judged by the next
 * started activity, GlobalData.explorerShowing and the soft keyboard's state. Log-out is checked
 * end to end: the server's log line, the cleared connection type, the disconnect broadcast, the
 * move to StartAct and the service stopping itself. Back and volume keys are checked too.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 7: the home menu, connected to the stand-in over WiFi. */
@RunWith(RobolectricTestRunner.class)
public class HomeActTest {

	@Before
	public void connect() throws Exception {
		Host.start(null);
		Host.connectOverWifi();
	}

	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	private static HomeAct open() {
		return Robolectric.buildActivity(HomeAct.class).setup().get();
	}

	/**
	 * Opens a fresh HomeAct for each click, so getNextStartedActivity sees only that click's
	 * intent; it returns null when the row starts no activity.
	 */
	private static String clickRow(int position) {
		HomeAct home = open();
		ListView list = home.findViewById(R.id.listHome);
		list.performItemClick(list, position, position);
		return Host.nextActivity(home);
	}

	@Test
	public void rowsAndMenuOpenTheirScreensAndTheUpsellShowsOnce() throws Exception {
		HomeAct home = open();
		// The upsell dialog shows on the first open. After the reset, later opens leave the latest
		// dialog null, which is how "shows once" is checked.
		assertEquals("Lazy Remote with No Adverts!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Seven rows, positions 0 to 6; position 6 is log out, used by the next test.
		assertEquals(7, ((ListView) home.findViewById(R.id.listHome)).getAdapter().getCount());
		ShadowAlertDialog.reset();
		assertEquals(TouchPadAct.class.getName(), clickRow(0));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(WandAct.class.getName(), clickRow(1));
		assertEquals(MediaExpAct.class.getName(), clickRow(2));
		assertTrue(GlobalData.explorerShowing);
		assertEquals(MediaExpAct.class.getName(), clickRow(3));
		assertFalse(GlobalData.explorerShowing);
		// Row 4 starts no screen but toggles the soft keyboard, so afterwards its state is the
		// opposite of the one recorded here.
		boolean keyboard = Host.keyboardShown();
		assertNull(clickRow(4));
		assertEquals(!keyboard, Host.keyboardShown());
		assertEquals(SettingsAct.class.getName(), clickRow(5));

		// The two arrays are read in step. Entries 2 and 3 both open MediaExpAct and differ only
		// in explorerShowing: true for the explorer item, false for the player item.
		int[] items = {R.id.mnuHSwitchTPad, R.id.mnuHSwitchWand, R.id.mnuHSwitchMediaExp, R.id.mnuHSwitchMediaPlayer, R.id.mnuHSwitchSettings};
		Class<?>[] screens = {TouchPadAct.class, WandAct.class, MediaExpAct.class, MediaExpAct.class, SettingsAct.class};
		for (int i = 0; i < items.length; i++) {
			home = open();
			home.onOptionsItemSelected(Host.menuItem(home, items[i]));
			assertEquals(screens[i].getName(), Host.nextActivity(home));
			if (i == 2 || i == 3)
				assertEquals(i == 2, GlobalData.explorerShowing);
		}
		// The keyboard menu item toggles again, bringing the keyboard back to the state recorded
		// before row 4 flipped it.
		home.onOptionsItemSelected(Host.menuItem(home, R.id.mnuHKeybd));
		assertEquals(keyboard, Host.keyboardShown());
	}

	@Test
	public void logOutTellsTheServerCleansUpAndGoesToStart() throws Exception {
		HomeAct home = open();
		ListView list = home.findViewById(R.id.listHome);
		list.performItemClick(list, 6, 6);
		AlertDialog quit = Host.dialog("Are you sure you want to quit?");
		Host.press(quit, DialogInterface.BUTTON_POSITIVE);
		Host.expectHeard("phone logged out");
		assertEquals(GlobalData.NO_CONNECTION, GlobalData.connectionType);
		String disconnected = home.getString(R.string.disconnected_action_string);
		// Checks that at least one broadcast carrying the app's disconnected action was sent
		// during the test.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(sent -> disconnected.equals(sent.getAction())));
		assertEquals(StartAct.class.getName(), Host.nextActivity(home));
		// The service stops itself only after work the main looper runs, so this polls instead of
		// asserting at once.
		Host.waitFor(() -> shadowOf(Host.service()).isStoppedBySelf());
	}

	@Test
	public void backAsksBeforeLeavingAndVolumeKeysMoveMusicVolume() throws Exception {
		HomeAct home = open();
		AudioManager audio = (AudioManager) home.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume up adds the stream maximum divided by 11 in integer steps. If the maximum were
		// 15, that is 1, so 5 becomes 6; volume down then takes it back to 5.
		assertEquals(5 + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Declining the quit dialog keeps the WiFi connection and starts no activity.
		Host.press(Host.dialog("Are you sure you want to quit?"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(GlobalData.TYPE_WIFI, GlobalData.connectionType);
		assertNull(Host.nextActivity(home));
	}
}
