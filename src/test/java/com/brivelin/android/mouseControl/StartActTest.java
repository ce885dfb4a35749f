/*
 * These tests check StartAct's controls. The WiFi and Bluetooth images react to a touch released
 * inside the image, not to a click. A successful tap finishes StartAct after starting WifiAct or
 * BluetoothAct. The About row shows a dialog titled "About", and the Upgrade row starts an
 * ACTION_VIEW intent with a market URI.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: the start screen's buttons, About dialog and upgrade link. */
@RunWith(RobolectricTestRunner.class)
public class StartActTest {

	/**
	 * The touch goes down at (5, 5) inside the image and is released at the given point. The
	 * method returns the intent of the activity started as a result, or null if none was started.
	 */
	private static Intent tap(StartAct act, int id, float upX, float upY) {
		View img = act.findViewById(id);
		Host.touch(img, MotionEvent.ACTION_DOWN, 5, 5);
		Host.touch(img, MotionEvent.ACTION_UP, upX, upY);
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void releasingInsideAnImageOpensItsScreenAndOutsideOpensNothing() {
		StartAct act = Robolectric.buildActivity(StartAct.class).setup().get();
		// The release points (5000, 5000) and (-20, 5) fall outside the image, so nothing starts
		// and StartAct keeps running.
		assertNull(tap(act, R.id.imgWifi, 5000, 5000));
		assertNull(tap(act, R.id.imgBluetooth, -20, 5));
		assertFalse(act.isFinishing());

		assertEquals(WifiAct.class.getName(), tap(act, R.id.imgWifi, 5, 5).getComponent().getClassName());
		// A successful tap finishes StartAct, so the Bluetooth check needs a freshly built
		// activity.
		assertTrue(act.isFinishing());

		act = Robolectric.buildActivity(StartAct.class).setup().get();
		assertEquals(BluetoothAct.class.getName(), tap(act, R.id.imgBluetooth, 5, 5).getComponent().getClassName());
	}

	@Test
	public void aboutShowsItsDialogAndUpgradeOpensTheMarket() {
		StartAct act = Robolectric.buildActivity(StartAct.class).setup().get();
		act.findViewById(R.id.linlayAbout).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("About", shadowOf(about).getTitle().toString());

		act.findViewById(R.id.linlayUpgrade).performClick();
		Intent market = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertTrue(market.getData().toString().startsWith("market://details?id="));
	}
}
