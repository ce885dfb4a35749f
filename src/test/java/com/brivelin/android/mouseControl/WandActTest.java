/*
 * Each test starts a server, connects over WiFi and registers an orientation sensor with
 * Robolectric's SensorManager, then opens WandAct only when the test calls openWand. Keeping that
 * separate lets a test change GlobalData before the view is built. tilt delivers azimuth and pitch
 * readings to every sensor listener, and touch places events at fractions of the view's size. The
 * assertions follow the positions and commands the server logs.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Job 9: the wand sends positions from the orientation sensor, and its buttons drive the PC. */
@RunWith(RobolectricTestRunner.class)
public class WandActTest {

	private SensorManager sensors;
	private Sensor orientation;
	private WandView wand;
	private float w, h;

	@Before
	public void open() throws Exception {
		Host.start(null);
		Host.connectOverWifi();
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Registers an orientation sensor with the shadow manager so the wand can find one and
		// tilt can reach its listener.
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
	}

	private void openWand() {
		WandAct act = Robolectric.buildActivity(WandAct.class).setup().get();
		wand = act.findViewById(R.id.wandView);
		w = wand.getWidth();
		h = wand.getHeight();
		wand.surfaceCreated(wand.getHolder()); // the window manager's part, once the view has its size
	}

	@After
	public void tearDown() throws Exception {
		// wand is null if the test failed before openWand ran.
		if (wand != null)
			wand.surfaceDestroyed(wand.getHolder());
		Host.stop();
	}

	private void touch(int action, float fx, float fy) {
		long now = SystemClock.uptimeMillis();
		wand.onTouchEvent(MotionEvent.obtain(now, now, action, w * fx, h * fy, 0));
	}

	private void tilt(float azimuth, float pitch) {
		// The values are azimuth, pitch and roll, with roll always 0.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] {azimuth, pitch, 0}).build());
	}

	@Test
	public void holdingTheWandSendsPositionsAndRecenterTakesANewBaseline() throws Exception {
		openWand();
		// A touch at (0.5, 0.36) holds the wand. The first reading, 180 and 0, is heard as the
		// centre 70,50. The reading 200,20 is heard as 90,70, one unit per degree. The reading
		// 300,80 would give 190,130, but it is heard as 140,100, so output stops at those limits.
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.36f);
		tilt(180, 0);
		Host.expectHeard("wand at 70,50");
		tilt(200, 20);
		Host.expectHeard("wand at 90,70");
		tilt(300, 80);
		Host.expectHeard("wand at 140,100");
		touch(MotionEvent.ACTION_UP, 0.5f, 0.36f);

		// The control at 93% of the height recentres and is heard as 70,50 at once. The reading
		// 300,80 sent after it becomes the new baseline, so 310,70 is heard as 80,40.
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.93f);
		Host.expectHeard("wand at 70,50");
		touch(MotionEvent.ACTION_UP, 0.5f, 0.93f);
		tilt(300, 80);
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.36f);
		tilt(310, 70);
		Host.expectHeard("wand at 80,40");
	}

	@Test
	public void arrowsClicksHoldToDragAndScroll() throws Exception {
		openWand();
		// The top-centre control is the up arrow and (0.15, 0.35) is the left arrow. Each arrow's
		// move of 5 is heard only after a sensor reading arrives, and releasing the up arrow sends
		// "move 0 0".
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.17f);
		tilt(0, 0);
		Host.expectHeard("move 0 -5");
		touch(MotionEvent.ACTION_UP, 0.5f, 0.17f);
		Host.expectHeard("move 0 0");
		touch(MotionEvent.ACTION_DOWN, 0.15f, 0.35f);
		tilt(0, 0);
		Host.expectHeard("move -5 0");
		touch(MotionEvent.ACTION_UP, 0.15f, 0.35f);

		// In the lower row, (0.2, 0.7) is the left button and (0.8, 0.7) is the right button.
		touch(MotionEvent.ACTION_DOWN, 0.2f, 0.7f);
		Host.expectHeard("left button down");
		touch(MotionEvent.ACTION_UP, 0.2f, 0.7f);
		Host.expectHeard("left button up");
		touch(MotionEvent.ACTION_DOWN, 0.8f, 0.7f);
		Host.expectHeard("right button down");
		// After 1200 ms of holding the right button, tilts are sent as wand positions. Azimuth 10,
		// measured from the earlier 0,0 readings, is heard as 80,50.
		Thread.sleep(1200);
		tilt(10, 0);
		Host.expectHeard("wand at 80,50");
		touch(MotionEvent.ACTION_UP, 0.8f, 0.7f);
		Host.expectHeard("right button up");

		// The centre strip at 75% of the height scrolls: moving up by 10% of the height gives
		// "scroll up", and moving back gives "scroll down".
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.75f);
		touch(MotionEvent.ACTION_MOVE, 0.5f, 0.65f);
		Host.expectHeard("scroll up");
		touch(MotionEvent.ACTION_MOVE, 0.5f, 0.75f);
		Host.expectHeard("scroll down");
		touch(MotionEvent.ACTION_UP, 0.5f, 0.75f);
	}

	@Test
	public void idleTimerStopsTheSensorAndATouchStartsIt() throws Exception {
		// The 300 ms idle time is set before the view is built. The sensor listener must drop
		// after that time, a touch must register it again, and it must drop again after release.
		GlobalData.wandIdleTime = 300;
		openWand();
		assertTrue(shadowOf(sensors).hasListener(wand));
		Host.waitFor(() -> !shadowOf(sensors).hasListener(wand));
		touch(MotionEvent.ACTION_DOWN, 0.5f, 0.36f);
		assertTrue(shadowOf(sensors).hasListener(wand));
		touch(MotionEvent.ACTION_UP, 0.5f, 0.36f);
		Host.waitFor(() -> !shadowOf(sensors).hasListener(wand));
		assertFalse(shadowOf(sensors).hasListener(wand));
	}

	@Test
	public void accuracyChangesTheIcon() throws Exception {
		openWand();
		// These read the draw thread's private fields by name, so renaming images, sensorAcc or
		// drawThread breaks this test. HIGH (3) must select image key 2, MEDIUM (2) key 1, and
		// UNRELIABLE (0) key 0.
		Object drawThread = ReflectionHelpers.getField(wand, "drawThread");
		Map<Integer, ?> images = ReflectionHelpers.getField(drawThread, "images");
		wand.onAccuracyChanged(orientation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertSame(images.get(2), ReflectionHelpers.getField(drawThread, "sensorAcc"));
		wand.onAccuracyChanged(orientation, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
		assertSame(images.get(1), ReflectionHelpers.getField(drawThread, "sensorAcc"));
		wand.onAccuracyChanged(orientation, SensorManager.SENSOR_STATUS_UNRELIABLE);
		assertSame(images.get(0), ReflectionHelpers.getField(drawThread, "sensorAcc"));
	}

	@Test
	public void menuSendsTheMagnifierAndSwitchesScreens() throws Exception {
		openWand();
		// The view's context is the WandAct that inflated it.
		WandAct act = (WandAct) wand.getContext();
		act.onOptionsItemSelected(Host.menuItem(act, R.id.mnuWMagnifier));
		Host.expectHeard("magnifier");
		int[] items = {R.id.mnuWSwitchTPad, R.id.mnuWSwitchMediaExp, R.id.mnuWSwitchMediaPlayer, R.id.mnuWSwitchSettings};
		// Both media items open MediaExpAct.
		Class<?>[] screens = {TouchPadAct.class, MediaExpAct.class, MediaExpAct.class, SettingsAct.class};
		for (int i = 0; i < items.length; i++) {
			act.onOptionsItemSelected(Host.menuItem(act, items[i]));
			assertEquals(screens[i].getName(), Host.nextActivity(act));
		}
	}
}
