/*
 * For each of five screens in turn, the test starts a server, connects over WiFi, opens the screen
 * and then closes the server from its side. It expects the "Connection error!" dialog; pressing
 * its positive button must lead to StartAct and reset the shared GlobalData.connectionType to
 * NO_CONNECTION.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pcserver.PcServer;

/** Job 6: a connection that the server drops brings every connected screen back to Start. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverServTest {

	@After
	public void tearDown() throws Exception {
		// JUnit runs this even when an assertion fails partway through the loop, so a server is
		// not left running into the next test.
		Host.stop();
	}

	@Test
	public void lostConnectionShowsTheErrorAndGoesBackToStart() throws Exception {
		Class<?>[] screens = {HomeAct.class, TouchPadAct.class, WandAct.class, SettingsAct.class, MediaExpAct.class};
		for (Class<?> screen : screens) {
			PcServer server = Host.start(null);
			Host.connectOverWifi();
			Activity act = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
			server.close();
			Host.press(Host.dialog("Connection error!"), DialogInterface.BUTTON_POSITIVE);
			// The screen's simple name is the failure message, so a failing run names the screen
			// that did not return to Start.
			assertEquals(screen.getSimpleName(), StartAct.class.getName(), Host.nextActivity(act));
			assertEquals(GlobalData.NO_CONNECTION, GlobalData.connectionType);
			// This stop ends each pass, so the next screen's Host.start begins from a closed
			// server.
			Host.stop();
		}
	}
}
