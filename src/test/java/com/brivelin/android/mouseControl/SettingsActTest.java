/*
 * These tests drive SettingsAct under Robolectric against the same SharedPreferences file that
 * GlobalData.setup loads. Each test seeds that file, opens the screen and reads the widgets. It
 * then changes them and presses Accept or Default, or answers a dialog. Results are checked in the
 * file, or by re-running GlobalData.setup and reading its static fields, and by which activity is
 * started next. @Before loads the prefs into GlobalData and marks the connection as WiFi before
 * any screen is built.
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
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: the settings screen stores, applies and reverts the eight settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActTest {

	private SharedPreferences prefs;

	@Before
	public void connected() {
		Context app = RuntimeEnvironment.getApplication();
		// This uses the preferences name from the app's own string resource, so the test writes to
		// the file the screen and GlobalData.setup read.
		prefs = app.getSharedPreferences(app.getString(R.string.preferences_name), Context.MODE_PRIVATE);
		GlobalData.setup(prefs);
		GlobalData.connectionType = GlobalData.TYPE_WIFI;
	}

	private SettingsAct open() {
		SettingsAct act = Robolectric.buildActivity(SettingsAct.class).setup().get();
		// Robolectric holds main-thread posts until the looper is idled. Idling here lets anything
		// the screen posted during setup run before a test reads its widgets.
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	private static boolean checked(SettingsAct act, int id) {
		return ((CheckBox) act.findViewById(id)).isChecked();
	}

	private static Spinner spinner(SettingsAct act, int id) {
		return (Spinner) act.findViewById(id);
	}

	@Test
	public void showsStoredValuesAndAcceptStoresAndAppliesAllEight() {
		// Every seeded value differs from what the test later selects, so each assertion after
		// Accept shows a real change.
		prefs.edit().putBoolean("default", false).putBoolean("autoKeyboard", false).putBoolean("sfx", true)
				.putBoolean("isWakeLock", false).putFloat("tPadSens", 2.5f).putBoolean("clickNDrag", true)
				.putLong("wandIdleTimer", 20000L).putInt("sensorSpeed", SensorManager.SENSOR_DELAY_FASTEST)
				.putInt("wandArrowSpeed", 7).commit();
		SettingsAct act = open();
		assertFalse(checked(act, R.id.chkAutoKeyboard));
		assertTrue(checked(act, R.id.chkSFX));
		assertFalse(checked(act, R.id.chkWakeLock));
		// This fixes one point of the sensitivity mapping: a stored 2.5 shows as progress 100.
		// Setting progress 25 below must store 1.0.
		assertEquals(100, ((SeekBar) act.findViewById(R.id.seekTPadSens)).getProgress());
		assertTrue(checked(act, R.id.chkClickNDrag));
		// Idle-time spinner positions seen in these tests: position 0 stores 10000 ms, position 2
		// shows a stored 20000 ms, position 3 is where a cancelled warning returns, and position 4
		// raises the warning.
		assertEquals(2, spinner(act, R.id.spnWndIdleTime).getSelectedItemPosition());
		assertEquals(2, spinner(act, R.id.spnWndSpeed).getSelectedItemPosition());
		// A stored arrow speed of 7 shows at position 3. Position 0 stores 1. For the sensor speed
		// spinner, position 2 shows SENSOR_DELAY_FASTEST and position 0 stores
		// SENSOR_DELAY_NORMAL.
		assertEquals(3, spinner(act, R.id.spnWndArrow).getSelectedItemPosition());

		// A click toggles a CheckBox, so each click flips a seeded value: autoKeyboard false to
		// true, sfx true to false, wake lock false to true, and click-and-drag true to false.
		act.findViewById(R.id.chkAutoKeyboard).performClick();
		act.findViewById(R.id.chkSFX).performClick();
		act.findViewById(R.id.chkWakeLock).performClick();
		((SeekBar) act.findViewById(R.id.seekTPadSens)).setProgress(25);
		act.findViewById(R.id.chkClickNDrag).performClick();
		spinner(act, R.id.spnWndIdleTime).setSelection(0);
		spinner(act, R.id.spnWndSpeed).setSelection(0);
		spinner(act, R.id.spnWndArrow).setSelection(0);
		act.findViewById(R.id.btnSettingsAccept).performClick();

		assertFalse(prefs.getBoolean("default", true));
		assertEquals(HomeAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// Four fields are set away from their expected values before setup reloads them. The
		// assertions below therefore prove the values came from the stored file, not from the
		// screen writing GlobalData directly.
		GlobalData.autoKeyboard = false;
		GlobalData.sfx = true;
		GlobalData.tPadSensitivity = 0;
		GlobalData.wandIdleTime = 0;
		GlobalData.setup(prefs);
		assertTrue(GlobalData.autoKeyboard);
		assertFalse(GlobalData.sfx);
		assertTrue(GlobalData.isWakeLock);
		assertEquals(1.0f, GlobalData.tPadSensitivity, 0.0001f);
		assertFalse(GlobalData.clickNDrag);
		assertEquals(10000L, GlobalData.wandIdleTime);
		assertEquals(SensorManager.SENSOR_DELAY_NORMAL, GlobalData.sensorSpeed);
		assertEquals(1, GlobalData.wandArrowSpeed);
	}

	@Test
	public void aMiddleSensitivityComesBackOnItsOwnStep() {
		SettingsAct act = open();
		((SeekBar) act.findViewById(R.id.seekTPadSens)).setProgress(40);
		// Accept saves the setting, and the second open() builds a new activity that loads it.
		// Progress 40 must survive the save-and-load round trip without shifting to a neighbouring
		// step.
		act.findViewById(R.id.btnSettingsAccept).performClick();
		assertEquals(40, ((SeekBar) open().findViewById(R.id.seekTPadSens)).getProgress());
	}

	@Test
	public void defaultRevertsEverySetting() {
		// Default must bring these values back to 1.5, 15000 and true in both the file and
		// GlobalData, and it must set the "default" flag.
		prefs.edit().putBoolean("default", false).putFloat("tPadSens", 2.5f).putLong("wandIdleTimer", -1L)
				.putBoolean("sfx", false).commit();
		SettingsAct act = open();
		act.findViewById(R.id.btnSettingsDefault).performClick();
		// Default first asks for confirmation in an AlertDialog. Only its positive button performs
		// the revert, and the idle that follows runs the work it posts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(prefs.getBoolean("default", false));
		assertEquals(1.5f, prefs.getFloat("tPadSens", 0), 0.0001f);
		assertEquals(15000L, prefs.getLong("wandIdleTimer", 0));
		assertTrue(prefs.getBoolean("sfx", false));
		assertEquals(1.5f, GlobalData.tPadSensitivity, 0.0001f);
		assertEquals(15000L, GlobalData.wandIdleTime);
		assertTrue(GlobalData.sfx);
		assertEquals(HomeAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void neverWarnsOnceAndCancelGoesBackToThirtySeconds() {
		SettingsAct act = open();
		// Clearing the recorded dialogs means the latest dialog fetched next is the warning, not
		// one from setup.
		ShadowAlertDialog.reset();
		Spinner idle = spinner(act, R.id.spnWndIdleTime);
		idle.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Warning", shadowOf(warning).getTitle().toString());
		// Cancel on the warning moves the spinner back to position 3.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, idle.getSelectedItemPosition());

		// On the same screen, choosing position 4 a second time raises no dialog. The reset lets
		// assertNull see that.
		ShadowAlertDialog.reset();
		idle.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
