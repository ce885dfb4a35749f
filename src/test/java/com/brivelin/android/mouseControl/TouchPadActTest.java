/*
 * Each test starts a server, connects over WiFi, opens TouchPadAct and hands the pad's surface
 * over by calling surfaceCreated itself. Touches are fed straight to the pad's onTouchEvent. The
 * expected strings are lines the server logs for each command; for example, a line m015000 is
 * logged as "move 15 0".
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pcserver.PcServer;

/** Job 8: the touch pad drives the pointer, buttons and scrolling at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadActTest {

	private PcServer server;
	private TouchPadAct act;
	private TouchPadView pad;
	/**
	 * These are the pad's laid-out size. Button and scroll-strip touches are given as fractions of
	 * it, so the tests do not depend on the screen size.
	 */
	private float w, h;

	@Before
	public void open() throws Exception {
		server = Host.start(null);
		Host.connectOverWifi();
		act = Robolectric.buildActivity(TouchPadAct.class).setup().get();
		pad = act.findViewById(R.id.touchPadView);
		w = pad.getWidth();
		h = pad.getHeight();
		pad.surfaceCreated(pad.getHolder()); // the window manager's part, once the view has its size
	}

	@After
	public void tearDown() throws Exception {
		pad.surfaceDestroyed(pad.getHolder());
		Host.stop();
	}

	private void touch(int action, float x, float y) throws InterruptedException {
		Thread.sleep(5);
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both "now", and metaState is 0.
		pad.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Two fingers: the first held at (x0, y0), the second at (x1, y1). */
	private void touch2(int action, float x0, float y0, float x1, float y1) throws InterruptedException {
		Thread.sleep(5);
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		for (int i = 0; i < 2; i++) {
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
		}
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		long now = SystemClock.uptimeMillis();
		// The arguments after the coordinates are metaState, buttonState, x and y precision 1,
		// deviceId, edgeFlags, source and flags. Pointer ids 0 and 1 stay fixed across calls, so
		// each finger can be followed by its id.
		pad.onTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void dragOnThePadMovesThePointerScaledBySensitivity() throws Exception {
		// Density 160 and sensitivity 1.5 are asserted first because the numbers below rest on
		// them. A 10 px drag right is heard as "move 15 0", and 10 px up as "move 0 -15".
		assertEquals(160, GlobalData.screenDensity);
		assertEquals(1.5f, GlobalData.tPadSensitivity, 0);
		touch(MotionEvent.ACTION_DOWN, 50, 50);
		touch(MotionEvent.ACTION_MOVE, 60, 50);
		Host.expectHeard("move 15 0");
		touch(MotionEvent.ACTION_MOVE, 60, 40);
		Host.expectHeard("move 0 -15");
		touch(MotionEvent.ACTION_UP, 60, 40);
		// Lifting the finger sends a zero move.
		Host.expectHeard("move 0 0");
	}

	@Test
	public void buttonsClickAndClickAndDragHoldsTheButtonDown() throws Exception {
		// Touches in the bottom band (90% of the height) press the left button at a quarter of the
		// width and the right button at three quarters.
		touch(MotionEvent.ACTION_DOWN, w * 0.25f, h * 0.9f);
		Host.expectHeard("left button down");
		touch(MotionEvent.ACTION_UP, w * 0.25f, h * 0.9f);
		Host.expectHeard("left button up");
		touch(MotionEvent.ACTION_DOWN, w * 0.75f, h * 0.9f);
		Host.expectHeard("right button down");
		touch(MotionEvent.ACTION_UP, w * 0.75f, h * 0.9f);
		Host.expectHeard("right button up");

		// With click-and-drag on, a left press held for 1200 ms is not released on lift. The lift
		// sends only "move 0 0", and the next touch on the button sends the button up.
		GlobalData.clickNDrag = true;
		touch(MotionEvent.ACTION_DOWN, w * 0.25f, h * 0.9f);
		Host.expectHeard("left button down");
		Thread.sleep(1200);
		touch(MotionEvent.ACTION_UP, w * 0.25f, h * 0.9f);
		Host.expectHeard("move 0 0");
		touch(MotionEvent.ACTION_DOWN, w * 0.25f, h * 0.9f);
		Host.expectHeard("left button up");
	}

	@Test
	public void secondFingerMovesWhileAButtonIsHeldAndTheStripScrolls() throws Exception {
		float bx = w * 0.25f, by = h * 0.9f;
		touch(MotionEvent.ACTION_DOWN, bx, by);
		Host.expectHeard("left button down");
		// The pointer index 1, shifted into the action's index bits, marks the second finger going
		// down. That finger's 10 px move is heard as "move 0 15" while the button stays held.
		touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), bx, by, 50, 50);
		touch2(MotionEvent.ACTION_MOVE, bx, by, 50, 60);
		Host.expectHeard("move 0 15");
		touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), bx, by, 50, 60);
		touch(MotionEvent.ACTION_UP, bx, by);
		Host.expectHeard("left button up");

		// The strip at 90% of the width scrolls: a move up by 10% of the height gives "scroll up",
		// and moving back gives "scroll down".
		float sx = w * 0.9f;
		touch(MotionEvent.ACTION_DOWN, sx, h * 0.5f);
		touch(MotionEvent.ACTION_MOVE, sx, h * 0.4f);
		Host.expectHeard("scroll up");
		touch(MotionEvent.ACTION_MOVE, sx, h * 0.5f);
		Host.expectHeard("scroll down");
		touch(MotionEvent.ACTION_UP, sx, h * 0.5f);
	}

	@Test
	public void menuSwitchesScreensAndTheServerCanAskForTheKeyboard() throws Exception {
		act.onOptionsItemSelected(Host.menuItem(act, R.id.mnuTMagnifier));
		Host.expectHeard("magnifier");
		int[] items = {R.id.mnuTSwitchWand, R.id.mnuTSwitchMediaExp, R.id.mnuTSwitchMediaPlayer, R.id.mnuTSwitchSettings};
		// Both the media explorer and the media player items open MediaExpAct.
		Class<?>[] screens = {WandAct.class, MediaExpAct.class, MediaExpAct.class, SettingsAct.class};
		for (int i = 0; i < items.length; i++) {
			act.onOptionsItemSelected(Host.menuItem(act, items[i]));
			assertEquals(screens[i].getName(), Host.nextActivity(act));
		}
		// The menu item toggles the keyboard, so after it the state is the opposite of "shown".
		boolean shown = Host.keyboardShown();
		act.onOptionsItemSelected(Host.menuItem(act, R.id.mnuTKeybd));
		assertEquals(!shown, Host.keyboardShown());

		// With autoKeyboard at its value from setup, a "k" from the server flips the keyboard back
		// to its starting state.
		server.broadcast("k");
		Host.waitFor(() -> Host.keyboardShown() == shown);
		GlobalData.autoKeyboard = false;
		// With autoKeyboard off, "k" must change nothing. The 300 ms sleep gives the message time
		// to arrive before the state is checked.
		server.broadcast("k");
		Thread.sleep(300);
		Host.waitFor(() -> true);
		assertEquals(shown, Host.keyboardShown());
	}
}
