package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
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

///////////////////////////////////////////////////////////////////////////////
//		TouchPadAct.java													 //
//		@Function:  TouchPad Activity, self-explanatory			             //
//		Database Used : n/a                                                  //
///////////////////////////////////////////////////////////////////////////////
public class TouchPadAct extends Activity {

	// view elements
	private TouchPadView touchPad;

	// aux vars
	private InputMethodManager inputManager;
	private AudioManager audio;
	private WakeLock wakeLock;

	// receivers
	// input connection thread receiver
	private final BroadcastReceiver inputConReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The first character of "msg" selects the kind: "k" opens the soft keyboard, and "e"
			// is an error whose second character names the source ('a' audio player, 'c'
			// connection).
			Bundle extras = intent.getExtras();
			String msg = extras.getString("msg");
			if (msg != null) {
				// The keyboard request is honoured only when GlobalData.autoKeyboard is set;
				// otherwise the message is dropped.
				if (msg.startsWith("k") && GlobalData.autoKeyboard) {
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				} else if (msg.startsWith("e")) {
					if (msg.charAt(1) == 'a') {
						Toast.makeText(TouchPadAct.this, "An error occured in the phone audio player :(", Toast.LENGTH_LONG).show();
					} else if (msg.charAt(1) == 'c') {
						// The dialog cannot be cancelled, so Ok is the only way out: it clears the
						// global state and returns to StartAct.
						new AlertDialog.Builder(TouchPadAct.this)
								.setTitle("Connection error!")
								.setMessage("Connection to the server was lost.")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setPositiveButton("Ok",
										new OnClickListener() {
											public void onClick(DialogInterface di, int i) {
												GlobalData.cleanup();
												TouchPadAct.this.startActivity(new Intent(TouchPadAct.this, StartAct.class));
												TouchPadAct.this.finish();
											}
										}
								).show();
					}
				}
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////////
	//		onCreate()														 //
	//		@Params : Bundle savedInstanceState							     //
	//		@Returns : void													 //
	//		@Function : creates the activity and sets it fullscreen			 //
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// set the content view
		this.setContentView(R.layout.touch_pad_layout);

		// Ad
		AdRequest adr = new AdRequest();
		AdView adView = (AdView) this.findViewById(R.id.adViewTPad);
		adView.loadAd(adr);

		// view handling
		this.touchPad = (TouchPadView) findViewById(R.id.touchPadView);

		// set standard device density
		this.touchPad.setDensity(GlobalData.screenDensity);

		// get audio and input method managers
		audio = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// get power manager and wake lock
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Created in every onCreate, but acquired only in onResume and only when
		// GlobalData.isWakeLock is set.
		this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LazyRemoteLock");

		// set vibrator service
		Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		this.touchPad.setVibrator(vibrator);

	}

	///////////////////////////////////////////////////////////////////////////////
	//		onResume()														 //
	//		@Params : void													 //
	//		@Returns : void													 //
	//		@Function : called when the activity is resumed					 //
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onResume() {
		super.onResume();

		// NO_CONNECTION is handled as a lost connection: neither the wake lock nor the
		// receiver is set up, so nothing here needs undoing in onPause.
		if (GlobalData.connectionType == GlobalData.NO_CONNECTION) {
			new AlertDialog.Builder(this).setTitle("Connection error!")
					.setMessage("Connection to the server was lost.")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setPositiveButton("Ok", new OnClickListener() {
						public void onClick(DialogInterface di, int i) {
							GlobalData.cleanup();
							TouchPadAct.this.startActivity(new Intent(
									TouchPadAct.this, StartAct.class));
							TouchPadAct.this.finish();
						}
					}).show();
		} else {
			// set screen wake lock
			if (this.wakeLock != null && !this.wakeLock.isHeld() && GlobalData.isWakeLock) {
				// The isHeld check stops a second acquire across repeated resumes, so a single
				// release in onPause is enough.
				this.wakeLock.acquire();
			}

			// register receiver
			IntentFilter filter = new IntentFilter(getString(R.string.received_msg_action_string));
			// Registered on every resume and unregistered on every pause, so messages arrive only
			// while the touch pad is in the foreground.
			this.registerReceiver(inputConReceiver, filter);
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//		onPause()														 //
	//		@Params : void													 //
	//		@Returns : void													 //
	//		@Function : called when the activity is paused					 //
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onPause() {
		super.onPause();

		// release screen wake lock
		if (this.wakeLock != null && this.wakeLock.isHeld() && GlobalData.isWakeLock) {
			this.wakeLock.release();
		}
		// unregister receiver
		try {
			// The receiver is not registered when onResume took the connection-error branch, and
			// that case throws IllegalArgumentException, which is ignored here.
			this.unregisterReceiver(this.inputConReceiver);
		} catch (IllegalArgumentException e) {
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	//		onConfigurationChanged()										 //
	//		@Params : new config											 //
	//		@Returns : void													 //
	//		@Function : called when there is a change in the configuration	 //
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// menu callbacks
	///////////////////////////////////////////////////////////////////////////////
	//		onCreateOptionsMenu()											 //
	//		@Params : Menu menu												 //
	//		@Returns : boolean												 //
	//		@Function : used to add the menu to the activity				 //
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.tpad_menu, menu);
		return true;
	}

	///////////////////////////////////////////////////////////////////////////////
	//		onOptionsItemSelected()											 //
	//		@Params : MenuItem item											 //
	//		@Returns : boolean												 //
	//		@Function : handles menu options								 //
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnuTMagnifier) {
			try {
				// Sends the magnifier command "q" to the server; a failed send is dropped
				// silently.
				GlobalData.sendString("q");
			} catch (IOException e) {
			}
		} else if (item.getItemId() == R.id.mnuTSwitchSettings) {
			Intent intent = new Intent(this, SettingsAct.class);
			startActivity(intent);
			// Each mode switch finishes this activity, so activities do not pile up on the back
			// stack.
			finish();
		} else if (item.getItemId() == R.id.mnuTSwitchWand) {
			Intent intent = new Intent(this, WandAct.class);
			startActivity(intent);
			finish();
		} else if (item.getItemId() == R.id.mnuTSwitchMediaExp) {
			Intent intent = new Intent(this, MediaExpAct.class);
			// Both media items open MediaExpAct; this flag alone decides whether it shows the
			// explorer or the player.
			GlobalData.explorerShowing = true;
			startActivity(intent);
			finish();
		} else if (item.getItemId() == R.id.mnuTSwitchMediaPlayer) {
			Intent intent = new Intent(this, MediaExpAct.class);
			GlobalData.explorerShowing = false;
			startActivity(intent);
			finish();
		} else if (item.getItemId() == R.id.mnuTKeybd) {
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		// Returning true marks every item as handled, including ids not matched above.
		return true;
	}

	// physical button callbacks
	///////////////////////////////////////////////////////////////////////////////
	//		onKeyDown()														 //
	//		@Params : keyCode, event										 //
	//		@Returns : boolean												 //
	//		@Function : deals with physical button presses					 //
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume and back keys keep result true, so the system does not also handle them; media
		// volume is changed locally instead.
		boolean result = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes explicitly to HomeAct instead of the default back navigation.
			startActivity(new Intent(TouchPadAct.this, HomeAct.class));
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// lower media volume
			GlobalData.adjustMediaVolume(audio, false);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// raise media volume
			GlobalData.adjustMediaVolume(audio, true);
		} else {
			try {
				// Other keys are forwarded to the server first, and the default handling still
				// runs afterwards.
				GlobalData.handleKeyInput(keyCode, event);
			} catch (IOException e) {
			}
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////////////
	//		onSearchRequested()												 //
	//		@Params : void													 //
	//		@Returns : boolean												 //
	//		@Function : used to avoid showing the search dialog				 //
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean onSearchRequested() {
		// Returning false suppresses the search dialog.
		return false;
	}
}
