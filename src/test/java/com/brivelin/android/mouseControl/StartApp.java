/*
 * This runs the app the way the launcher does. It takes the package's launch intent and builds
 * that activity, waits, and idles the main looper. It then builds the activity that screen
 * started, which must be StartAct. The start screen's decor view is drawn into a bitmap and
 * written as a PNG, with NATIVE graphics mode so the drawing produces real pixels.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does when its icon is tapped: the manifest's launcher activity runs,
 * the logo hands over, and a picture of the start screen is saved as target/start-screen.png.
 * Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * The activity class is resolved from the intent's component name and built with that same
	 * intent through the full lifecycle, so it sees the extras it was started with.
	 */
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity logo = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Thread.sleep(3000);
		shadowOf(Looper.getMainLooper()).idle();
		Activity start = launch(shadowOf(logo).getNextStartedActivity());
		assertEquals(StartAct.class, start.getClass());

		View root = start.getWindow().getDecorView();
		// The decor view has its laid-out size after setup, and that size sets the picture's width
		// and height.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// FileOutputStream throws if the target folder does not exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Start screen saved as target/start-screen.png");
	}
}
