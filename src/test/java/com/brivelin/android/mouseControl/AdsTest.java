/*
 * Builds each screen in turn and checks that the view under its ad id reads "Ad". The start and
 * Bluetooth screens are built with no connection. The rest are built only after Host has started a
 * PcServer and connected over WiFi. MediaExpAct is built twice, with GlobalData.explorerShowing
 * flipped in between, to check both of its ad ids.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.google.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 15: every screen loads its ad view (the ad stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Host.stop closes the server this test started mid-way and resets GlobalData, so no
	 * connection leaks into the next test.
	 */
	@After
	public void tearDown() throws Exception {
		Host.stop();
	}

	/**
	 * If the id is not in the screen's layout, findViewById gives null and the call fails with a
	 * NullPointerException; a view of another type fails the AdView cast.
	 */
	private static void assertAdLoaded(Class<? extends Activity> screen, int adId) {
		Activity act = Robolectric.buildActivity(screen).setup().get();
		assertEquals("Ad", ((AdView) act.findViewById(adId)).getText().toString());
	}

	@Test
	public void everyScreenLoadsItsAd() throws Exception {
		assertAdLoaded(StartAct.class, R.id.adViewStart);
		assertAdLoaded(BluetoothAct.class, R.id.adViewBluetooth);
		Host.start(null);
		Host.connectOverWifi();
		assertAdLoaded(WifiAct.class, R.id.adViewWifi);
		assertAdLoaded(HomeAct.class, R.id.adViewHome);
		assertAdLoaded(TouchPadAct.class, R.id.adViewTPad);
		assertAdLoaded(WandAct.class, R.id.adViewWand);
		assertAdLoaded(SettingsAct.class, R.id.adViewSettings);
		// The flag is set before each MediaExpAct build so that the build picks the explorer
		// (true) or the player (false) ad view.
		GlobalData.explorerShowing = true;
		assertAdLoaded(MediaExpAct.class, R.id.adViewMediaExp);
		GlobalData.explorerShowing = false;
		assertAdLoaded(MediaExpAct.class, R.id.adViewMediaPlayer);
	}
}
