/*
 * Checks LogoAct's timed hand-off with real sleeps and a main-looper idle. Nothing has started at
 * 2 s; by 3.3 s StartAct has started and the logo screen is finishing. That brackets the delay
 * between 2 and 3.3 seconds.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the logo screen hands over to the start screen after about 2.8 s. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void logoOpensStartScreenAfterItsDelay() throws Exception {
		LogoAct logo = Robolectric.buildActivity(LogoAct.class).setup().get();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(logo).getNextStartedActivity());

		Thread.sleep(1300);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(StartAct.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());
	}
}
