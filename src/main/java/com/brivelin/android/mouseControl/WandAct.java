package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;

/**
 * Full-screen wand screen that passes sensor input, hardware keys and menu commands on through
 * GlobalData, and reacts to server messages while it is in the foreground.
 */
public class WandAct extends Activity {
	private WandView wandView;
	private AudioManager audio;
	private InputMethodManager inputManager;
	private SensorManager sensorManager;
	private PowerManager.WakeLock wakeLock;

	// Broadcast receiver for received server messages (keyboard requests and
	// error notifications)
	private final BroadcastReceiver inputConReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages are told apart by their first character: "k" asks for the soft keyboard,
			// "e" is an error whose second character gives its kind.
			String msg = intent.getExtras().getString("msg");

			if (msg != null) {
				if (msg.startsWith("k") && GlobalData.autoKeyboard)
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				else if (msg.startsWith("e")) {
					if (msg.charAt(1) == 'a')
						Toast.makeText(WandAct.this, "An error occured in the phone audio player :(", Toast.LENGTH_LONG).show();
					else if (msg.charAt(1) == 'c') { // Connection error
						// The dialog cannot be cancelled, so the Ok button is the only way out,
						// and it always clears the shared state and returns to StartAct.
						new AlertDialog.Builder(WandAct.this).setTitle("Connection error!").setMessage("Connection to the server was lost.").setIcon(
								android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GlobalData.cleanup();
								startActivity(new Intent(WandAct.this, StartAct.class)); // Return to start activity
								finish();
							}
						}).show();
					}
				}
			}
		}
	};

	// OnCreate method
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Remove titlebar and notifications bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// These window changes come before setContentView, because requestWindowFeature throws
		// once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Inflate content with the layout
		setContentView(R.layout.wand_layout);

		// Load an ad into the ad view
		AdRequest adr = new AdRequest();
		AdView adView = (AdView) findViewById(R.id.adViewWand);
		adView.loadAd(adr);

		// Retrieve views
		wandView = (WandView) findViewById(R.id.wandView);

		// Retrieve the device sensor manager service
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// Retrieve audio manager service
		audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		// Pass the sensor manager to the Wand view
		wandView.setSensorManager(sensorManager);

		// Retrieve and pass the vibrator service
		Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		wandView.setVibrator(vibrator);

		// Create the power lock to keep the screen and CPU on if necessary
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The lock is only created here; onResume acquires it, and only when the
		// GlobalData.isWakeLock setting is on.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LazyRemoteLock");

		// Retrieve the input method service
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// On this branch the receiver, sensor, timer and wake lock are all left alone, so onPause
		// must cope with them not being set up.
		if (GlobalData.connectionType == GlobalData.NO_CONNECTION) { // If connection was lost...
			// Show error alert and return to start activity
			new AlertDialog.Builder(WandAct.this).setTitle("Connection error!").setMessage("Connection to the server was lost.").setIcon(
					android.R.drawable.ic_dialog_alert).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GlobalData.cleanup();
					startActivity(new Intent(WandAct.this, StartAct.class)); // Return to start activity
					finish();
				}
			}).show();
		} else {
			// Acquire wake lock to keep the screen on
			if (wakeLock != null)
				if (!wakeLock.isHeld() && GlobalData.isWakeLock)
					wakeLock.acquire();

			if (wandView != null) {
				wandView.registerSensor(); // Register sensor
				wandView.startIdleTimer(); // Starts the idle timer
			}

			// Register broadcast receiver to listen for server messages
			IntentFilter filter = new IntentFilter(getString(R.string.received_msg_action_string));
			registerReceiver(inputConReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Release wake lock
		if (wakeLock != null)
			if (wakeLock.isHeld() && GlobalData.isWakeLock)
				wakeLock.release();

		if (wandView != null) {
			wandView.unregisterSensor(); // Stop listening for sensors
			wandView.stopIdleTimer(); // Stops the idle timer
		}

		// Unregister broadcast receiver (no longer listening for server messages)
		try {
			// This throws IllegalArgumentException when onResume took the lost-connection branch
			// and never registered the receiver.
			unregisterReceiver(inputConReceiver);
		} catch (IllegalArgumentException iae) { // Receiver was not registered
		}
	}

	@Override
	// Disable default search key
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening the search UI.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Initialize the menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.wand_menu, menu);
		// Returning true lets the menu be shown.
		return true;
	}

	@Override
	// Handle menu item selection
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnuWMagnifier) // OS magnifier
			try {
				GlobalData.sendString("q");
			} catch (IOException ioe) {
			}
		// Switch activity to settings activity
		else if (item.getItemId() == R.id.mnuWSwitchSettings) {
			Intent intent = new Intent(this, SettingsAct.class);
			startActivity(intent);
			finish();
		} // Switch activity to touch pad activity
		else if (item.getItemId() == R.id.mnuWSwitchTPad) {
			Intent intent = new Intent(this, TouchPadAct.class);
			startActivity(intent);
			finish();
		} // Switch activity to media explorer
		else if (item.getItemId() == R.id.mnuWSwitchMediaExp) {
			Intent intent = new Intent(this, MediaExpAct.class);
			// Both media items open MediaExpAct, and this flag, set before the start, picks
			// explorer or player mode.
			GlobalData.explorerShowing = true;
			startActivity(intent);
			finish();
		} // Switch activity to media player
		else if (item.getItemId() == R.id.mnuWSwitchMediaPlayer) {
			Intent intent = new Intent(this, MediaExpAct.class);
			GlobalData.explorerShowing = false;
			startActivity(intent);
			finish();
		} // Toggle soft keyboard
		else if (item.getItemId() == R.id.mnuWKeybd)
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		// Consume the event
		return true;
	}

	// Handles hardware buttons
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;

		// Back opens HomeAct and finishes, rather than going back through the activity stack.
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Return to home activity
			Intent hIntent = new Intent(this, HomeAct.class);
			startActivity(hIntent);
			finish();
		} // Media volume control
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			GlobalData.adjustMediaVolume(audio, false);
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			GlobalData.adjustMediaVolume(audio, true);
		else { // Handle input such as arrow keys, enter, and so on
			try {
				GlobalData.handleKeyInput(keyCode, event);
			} catch (IOException ioe) {
			}
			// Other keys go to the server and then to the default handling, whose result is
			// returned.
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}
}
