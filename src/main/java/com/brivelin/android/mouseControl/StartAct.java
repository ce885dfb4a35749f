/*
 * Entry screen with Wifi and Bluetooth image buttons, which start WifiAct or BluetoothAct and then
 * finish this activity. It also offers an About dialog and a link to an app-store page. On
 * creation it writes the "default" preference key if that key has never been stored, so the key
 * exists from the first run. A dim-screen wake lock is acquired in onResume and released in
 * onPause, keeping the screen on only while this screen is in front.
 */
package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class StartAct extends Activity {

	private ImageView imgWifi;
	private ImageView imgBluetooth;
	private LinearLayout linlayAbout;
	private LinearLayout linlayUpgrade;
	private Bitmap wifi;
	private Bitmap wifiPress;
	private Bitmap bluetooth;
	private Bitmap bluetoothPress;
	private PowerManager.WakeLock wakeLock;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.start_layout);

		AdRequest adr = new AdRequest();
		AdView adView = (AdView) findViewById(R.id.adViewStart);
		adView.loadAd(adr);

		SharedPreferences settings = getSharedPreferences(
				getString(R.string.preferences_name), 0);
		// Runs only on first run. An existing key, whether true or false, is left unchanged.
		if (!settings.contains("default")) {
			SharedPreferences.Editor edit = settings.edit();
			// first run: mark the settings as default
			edit.putBoolean("default", true);
			edit.commit();
		}

		PowerManager pw = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pw.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"LazyRemoteLock");

		// Normal and pressed bitmaps are decoded once and swapped during a touch to give press
		// feedback.
		wifi = BitmapFactory.decodeResource(getResources(),
				R.drawable.start_wifi);
		wifiPress = BitmapFactory.decodeResource(getResources(),
				R.drawable.start_wifi_press);
		bluetooth = BitmapFactory.decodeResource(getResources(),
				R.drawable.start_bluetooth);
		bluetoothPress = BitmapFactory.decodeResource(getResources(),
				R.drawable.start_bluetooth_press);

		imgWifi = (ImageView) findViewById(R.id.imgWifi);
		// Returning true for every event keeps this listener receiving the gesture through
		// ACTION_UP. On release, the normal image is restored, and WifiAct starts only if the
		// release point lies inside the drawable's bounds, so sliding off the image cancels the
		// press.
		imgWifi.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					imgWifi.setImageBitmap(wifiPress);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					imgWifi.setImageBitmap(wifi);

					if (imgWifi.getDrawable().getBounds()
							.contains((int) event.getX(), (int) event.getY())) {
						startActivity(new Intent(StartAct.this, WifiAct.class));
						finish();
					}
				}

				return true;
			}

		});

		imgBluetooth = (ImageView) findViewById(R.id.imgBluetooth);
		// Uses the same press-and-release handling as the Wifi image, but starts BluetoothAct.
		imgBluetooth.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					imgBluetooth.setImageBitmap(bluetoothPress);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					imgBluetooth.setImageBitmap(bluetooth);

					if (imgBluetooth.getDrawable().getBounds()
							.contains((int) event.getX(), (int) event.getY())) {
						startActivity(new Intent(StartAct.this,
								BluetoothAct.class));
						finish();
					}
				}

				return true;
			}

		});

		linlayAbout = (LinearLayout) findViewById(R.id.linlayAbout);
		linlayAbout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Shows static version and usage-tips text; OK only dismisses the dialog.
				new AlertDialog.Builder(StartAct.this)
						.setTitle("About")
						.setIcon(R.drawable.info)
						.setMessage(
								"Lazy Remote version 1.1\n" + "\n"
										+ "Developer email:\n"
										+ "developer@example.com\n" + "\n"
										+ "Icons by:\n"
										+ "www.icons-one.example\n"
										+ "http://icons-two.example\n" + "\n"
										+ "Tips:\n"
										+ "- Make sure to specify favourite folders on the server settings "
										+ "in order to use the Media Explorer"
										+ "\n"
										+ "- Holding down the menu button will open the keyboard"
										+ "\n"
										+ "- Waving the phone in a figure of eight calibrates the sensor and "
										+ "improves the accuracy of the wand"
										+ "\n"
										+ "- Pressing the search button opens the magnifier"
										+ "\n"
										+ "- Wifi connections are generally faster than bluetooth"
										+ "\n"
										+ "- Run the server program as 'Administrator' to control the mouse in"
										+ " applications which require administrator rights.")
						.setPositiveButton("Ok", null).show();

			}
		});

		linlayUpgrade = (LinearLayout) findViewById(R.id.linlayUpgrade);
		linlayUpgrade.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				runOnUiThread(new Runnable() {

					public void run() {
						// A market: URI asks the store app to open the details page for the named
						// package. startActivity throws ActivityNotFoundException if no installed
						// app handles it.
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri
								.parse("market://details?id=com.example.android.mouseControlNoAds"));
						startActivity(marketIntent);
					}

				});
			}

		});
	}

	public void onPause() {
		super.onPause();

		// The isHeld check avoids releasing a lock that is not held, which would throw.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}

	public void onResume() {
		super.onResume();

		// The isHeld check keeps repeated resumes from acquiring the lock more than once.
		if (wakeLock != null && !wakeLock.isHeld())
			wakeLock.acquire();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onSearchRequested() {
		// Suppresses the search key on this screen.
		return false;
	}

}
