/*
 * Settings screen that loads stored preferences into checkboxes, a sensitivity seek bar and three
 * spinners. On Accept it writes each value to the shared preferences and to the matching
 * GlobalData field, so the value takes effect at once and also survives restarts. The Default
 * button writes a fixed set of values that match the fallbacks used when reading. While resumed
 * with a live connection, it may hold a screen wake lock and listens for broadcasts that report
 * audio or connection errors. Accept, Default and Back each start HomeAct and finish this
 * activity, and a lost connection returns to StartAct.
 */
package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;

public class SettingsAct extends Activity{

	private SeekBar seekTPadSens;
	private CheckBox chkClickNDrag;
	private CheckBox chkSFX;
	private CheckBox chkAutoKeyboard;
	private CheckBox chkIsWakeLock;
	private Spinner spnSensorIdle;
	private Spinner spnSensorSpeed;
	private Spinner spnArrowSpeed;
	private Button btnAccept;
	private Button btnDefault;
	private SharedPreferences settings;
	private PowerManager.WakeLock wakeLock;
	private AudioManager audio;
	/**
	 * Whether the battery warning for the "Never" idle option may still be shown. It is cleared
	 * once the warning has been shown, and in onCreate when the stored choice is already "Never",
	 * so restoring that choice raises no dialog.
	 */
	private boolean alert;
	
	/**
	 * Handles broadcasts whose "msg" extra starts with "e". A second character 'a' shows an audio
	 * error toast, and 'c' shows a dialog that resets GlobalData and returns to StartAct. Other
	 * messages are ignored.
	 */
	private final BroadcastReceiver inputConReceiver = new BroadcastReceiver(){

		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String msg = bundle.getString("msg");
			if(msg != null){
				if(msg.startsWith("e")){
					if(msg.charAt(1) == 'a'){
						Toast.makeText(SettingsAct.this, "An error occured in the phone audio player :(", Toast.LENGTH_LONG).show();
					}else if(msg.charAt(1) == 'c'){
						new AlertDialog.Builder(SettingsAct.this)
						.setTitle("Connection error!")
						.setMessage("Connection to the server was lost.")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								GlobalData.cleanup();
								startActivity(new Intent(SettingsAct.this, StartAct.class));
								finish();
							}
						}).show();
					}
				}
			}
		}
		
	};

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.settings_layout);
        
        AdRequest adr = new AdRequest();
		AdView adView = (AdView) findViewById(R.id.adViewSettings);
		adView.loadAd( adr );
        
    	PowerManager pw = (PowerManager)getSystemService(POWER_SERVICE);
    	// The lock is created here but is only acquired in onResume or when Accept or Default
    	// enables it. A dim-screen lock keeps the screen from turning off while it is held.
    	wakeLock = pw.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LazyRemoteLock");
    	audio = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    	
    	alert = true;
        
        settings = getSharedPreferences(getString(R.string.preferences_name),0);
        
        chkAutoKeyboard = (CheckBox)findViewById(R.id.chkAutoKeyboard);
        chkSFX = (CheckBox)findViewById(R.id.chkSFX);
        chkClickNDrag = (CheckBox)findViewById(R.id.chkClickNDrag);
        chkIsWakeLock = (CheckBox)findViewById(R.id.chkWakeLock);
        seekTPadSens = (SeekBar)findViewById(R.id.seekTPadSens);

        spnSensorIdle = (Spinner)findViewById(R.id.spnWndIdleTime);
        // Positions 0-4 map to the idle times in the Accept switch and in the restore code at the
        // end of onCreate, so all three must keep the same order.
        spnSensorIdle.setAdapter(new ArrayAdapter<String>(SettingsAct.this, android.R.layout.simple_spinner_item, new String[]{"10 seconds","15 seconds","20 seconds","30 seconds", "Never"}));
		spnSensorIdle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if(position == 4){//"Never" position
					if(alert){
						new AlertDialog.Builder(SettingsAct.this)
						.setTitle("Warning")
						.setMessage("Using the sensors is a battery intensive process. If you choose this setting, please be aware of the wand when it is in use.")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("Ok", null)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							
							// Cancel moves the selection back to the longest finite idle time
							// instead of leaving "Never" selected.
							public void onClick(DialogInterface dialog, int which) {
								runOnUiThread(new Runnable(){

									public void run() {
										spnSensorIdle.setSelection(3);//set back to "30 seconds" position
									}
									
								});
							}
						}).show();
						
						// The flag is cleared after the dialog is shown, not on OK. Whichever
						// button is pressed, the warning will not appear again until the activity
						// is recreated.
						alert = false;
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});

        spnSensorSpeed = (Spinner)findViewById(R.id.spnWndSpeed);
        // Spinner index maps to the SensorManager delay constants, from slowest (NORMAL) to
        // fastest (FASTEST), in the Accept switch below.
        spnSensorSpeed.setAdapter(new ArrayAdapter<String>(SettingsAct.this, android.R.layout.simple_spinner_item, new String[]{"Normal","Fast","Fastest"}));

        spnArrowSpeed = (Spinner)findViewById(R.id.spnWndArrow);
        // Only odd speeds are offered, so the stored value is index*2+1 and the index is recovered
        // by value/2. For example, "7" is index 3 and is stored as 7.
        spnArrowSpeed.setAdapter(new ArrayAdapter<String>(SettingsAct.this, android.R.layout.simple_spinner_item, new String[]{"1","3","5","7","9"}));
        
        btnAccept = (Button)findViewById(R.id.btnSettingsAccept);
        btnAccept.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Each setting is put into the editor and mirrored into GlobalData straight away.
				// Nothing is persisted until commit() at the end.
				SharedPreferences.Editor edit = settings.edit();
				
				edit.putBoolean("autoKeyboard", chkAutoKeyboard.isChecked());
					GlobalData.autoKeyboard = chkAutoKeyboard.isChecked();
				edit.putBoolean("sfx", chkSFX.isChecked());
					GlobalData.sfx = chkSFX.isChecked();
				
				edit.putBoolean("isWakeLock", chkIsWakeLock.isChecked());
					GlobalData.isWakeLock = chkIsWakeLock.isChecked();
				// Applies the new wake-lock choice immediately rather than waiting for the next
				// onResume or onPause. The isHeld checks avoid releasing a lock that is not held
				// and avoid acquiring it twice.
				if(wakeLock != null){
					if(!GlobalData.isWakeLock){
						if(wakeLock.isHeld())
							wakeLock.release();
					}else if(!wakeLock.isHeld()){
						wakeLock.acquire();
					}
				}
				
				int progress = seekTPadSens.getProgress();
				float sens;
				// Maps progress 0-100 linearly onto 0.5-2.5. For example, progress 50 gives 0.5 +
				// 50*0.02 = 1.5. The ends are assigned exactly, so the equality checks used when
				// restoring match them.
				if(progress == 0) sens = 0.5f; //min value
				else if(progress == 100) sens = 2.5f; //max value
				else sens = 0.5f + seekTPadSens.getProgress()*0.02f; 
				edit.putFloat("tPadSens", sens);
					GlobalData.tPadSensitivity = sens;
				
				edit.putBoolean("clickNDrag", chkClickNDrag.isChecked());
					GlobalData.clickNDrag = chkClickNDrag.isChecked();
				
				// Idle time is stored in milliseconds, and -1 marks "Never".
				switch(spnSensorIdle.getSelectedItemPosition()){
				case 0:
					edit.putLong("wandIdleTimer", 10000L);
					GlobalData.wandIdleTime = 10000L;
					break;
				case 1:
					edit.putLong("wandIdleTimer", 15000L);
					GlobalData.wandIdleTime = 15000L;
					break;
				case 2:
					edit.putLong("wandIdleTimer", 20000L);
					GlobalData.wandIdleTime = 20000L;
					break;
				case 3:
					edit.putLong("wandIdleTimer", 30000L);
					GlobalData.wandIdleTime = 30000L;
					break;
				case 4://"Never"
					edit.putLong("wandIdleTimer", -1L);
					GlobalData.wandIdleTime = -1L;
					break;
				}
				
				switch(spnSensorSpeed.getSelectedItemPosition()){
				case 0:
					edit.putInt("sensorSpeed", SensorManager.SENSOR_DELAY_NORMAL);
					GlobalData.sensorSpeed = SensorManager.SENSOR_DELAY_NORMAL;
					break;
				case 1:
					edit.putInt("sensorSpeed", SensorManager.SENSOR_DELAY_GAME);
					GlobalData.sensorSpeed = SensorManager.SENSOR_DELAY_GAME;
					break;
				case 2:
					edit.putInt("sensorSpeed", SensorManager.SENSOR_DELAY_FASTEST);
					GlobalData.sensorSpeed = SensorManager.SENSOR_DELAY_FASTEST;
					break;
				}
				// For example, position 2 ("5") stores 2*2+1 = 5.
				edit.putInt("wandArrowSpeed", spnArrowSpeed.getSelectedItemPosition()*2 + 1);
					GlobalData.wandArrowSpeed = spnArrowSpeed.getSelectedItemPosition()*2 + 1;
				
				// Records that custom values were saved. StartAct creates this key as true on
				// first run.
				edit.putBoolean("default", false);
				edit.commit();
				

				// Starts HomeAct and finishes, so this screen is not left on the back stack.
				startActivity(new Intent(SettingsAct.this, HomeAct.class));
	            finish();
			}
        	
        });
        
        btnDefault = (Button)findViewById(R.id.btnSettingsDefault);
        btnDefault.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Asks for confirmation first; "No" only dismisses the dialog.
				new AlertDialog.Builder(SettingsAct.this)
				.setTitle("Setting Changes")
				.setMessage("Are you sure you want to revert to default settings?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						// These values equal the fallbacks passed to the getters at the end of
						// onCreate, such as 15000 ms idle, GAME speed and arrow speed 5. A reset
						// therefore shows the same state as a first run, and the wake lock is
						// taken because the default turns it on.
						SharedPreferences.Editor edit = settings.edit();
						edit.putBoolean("autoKeyboard", true);
							GlobalData.autoKeyboard = true;
						edit.putBoolean("sfx", true);
							GlobalData.sfx = true;
						edit.putBoolean("isWakeLock", true);
							GlobalData.isWakeLock = true;
						if(wakeLock != null){
							if(!wakeLock.isHeld())
								wakeLock.acquire();
						}
						edit.putFloat("tPadSens", 1.5f);
							GlobalData.tPadSensitivity = 1.5f;
						edit.putBoolean("clickNDrag", false);
							GlobalData.clickNDrag = false;
						edit.putLong("wandIdleTimer", 15000L);
							GlobalData.wandIdleTime = 15000L;
						edit.putInt("sensorSpeed", SensorManager.SENSOR_DELAY_GAME);
							GlobalData.sensorSpeed = SensorManager.SENSOR_DELAY_GAME;
						edit.putInt("wandArrowSpeed", 5);
							GlobalData.wandArrowSpeed = 5;
						edit.putBoolean("default", true);
						edit.commit();
						
						startActivity(new Intent(SettingsAct.this, HomeAct.class));
			            finish();
					}
					
				}).setNegativeButton("No", null).show();
			}
        	
        });
        
        // Restores saved values into the widgets. Each getter's fallback covers a first run, when
        // the key is absent.
        chkAutoKeyboard.setChecked(settings.getBoolean("autoKeyboard", true));
        chkSFX.setChecked(settings.getBoolean("sfx", true));
        chkIsWakeLock.setChecked(settings.getBoolean("isWakeLock", true));
        
        int progress;
        float tPadSens = settings.getFloat("tPadSens", 1.5f);
        if(tPadSens == 0.5f){ //minimum value
        	progress = 0;
        }else if(tPadSens == 2.5f){ //maximum value
        	progress = 100;
        }else{
        	// Inverse of the accept mapping: (1.5 - 0.5)*50 = 50. Rounded, since the stored float
        	// can fall just below its step.
        	progress = Math.round((tPadSens - 0.5f)*50f);//seekbar progress is an int (hence multiplications)
        }
        seekTPadSens.setProgress(progress);
        
        chkClickNDrag.setChecked(settings.getBoolean("clickNDrag", false));
        
        // A stored value that matches none of these branches sets no selection.
        long wandIdleTime = settings.getLong("wandIdleTimer", 15000L);
        if(wandIdleTime == 10000L) spnSensorIdle.setSelection(0);
        else if(wandIdleTime == 15000L) spnSensorIdle.setSelection(1);
        else if(wandIdleTime == 20000L) spnSensorIdle.setSelection(2);
        else if(wandIdleTime == 30000L) spnSensorIdle.setSelection(3);
        else if(wandIdleTime == -1L){
        	// Clearing alert before setSelection keeps the restored "Never" from triggering the
        	// battery warning when the listener fires.
        	alert = false;
        	spnSensorIdle.setSelection(4);
        }
        
        // Maps the stored SensorManager constant back to a spinner index. A value outside the
        // three cases sets no selection.
        switch(settings.getInt("sensorSpeed", SensorManager.SENSOR_DELAY_GAME)){
        case SensorManager.SENSOR_DELAY_FASTEST:
        	spnSensorSpeed.setSelection(2);
        	break;
        case SensorManager.SENSOR_DELAY_GAME:
        	spnSensorSpeed.setSelection(1);
        	break;
        case SensorManager.SENSOR_DELAY_NORMAL:
        	spnSensorSpeed.setSelection(0);
        	break;
        }
        
		// Integer division recovers the index from an odd speed. For example, the default 5 gives
		// 5/2 = 2, the "5" entry.
		spnArrowSpeed.setSelection(settings.getInt("wandArrowSpeed", 5)/2);
        
    }
    
    public void onResume(){
    	super.onResume();
    	
    	// If the connection was lost while this screen was away, it shows the error and returns to
    	// StartAct. In that case it neither registers the receiver nor takes the wake lock.
    	if(GlobalData.connectionType == GlobalData.NO_CONNECTION){
			new AlertDialog.Builder(this)
			.setTitle("Connection error!")
			.setMessage("Connection to the server was lost.")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					GlobalData.cleanup();
					startActivity(new Intent(SettingsAct.this, StartAct.class));
					finish();
				}
			}).show();
		}else{
			if(wakeLock != null){
				if(!wakeLock.isHeld()){
					if(GlobalData.isWakeLock)
						wakeLock.acquire();
		        }
			}
			
			// The receiver is registered only here, and onPause unregisters it.
			registerReceiver(inputConReceiver, new IntentFilter(getString(R.string.received_msg_action_string)));
		}
    }
    
    @Override
    public boolean onSearchRequested() {
    	// Returning false without starting a search keeps the search key from opening the system
    	// search UI on this screen.
    	return false;
    }
    
    public void onPause(){
    	super.onPause();

        if(wakeLock != null){
        	if(wakeLock.isHeld()){
        		if(GlobalData.isWakeLock)
        			wakeLock.release();
        	}
        }
        // Unregistering a receiver that onResume skipped because there was no connection throws
        // IllegalArgumentException, which is ignored here.
        try{
        	unregisterReceiver(inputConReceiver);
        }catch(IllegalArgumentException e){}
        
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back and volume keys are consumed by returning true. Other keys are forwarded to
    	// GlobalData.handleKeyInput and then to the default handler, whose result is returned.
    	boolean returnValue = true;
    	
    	// Back returns to HomeAct explicitly rather than relying on the activity stack.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    		startActivity(new Intent(this, HomeAct.class));
            finish();
    	}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
    		GlobalData.adjustMediaVolume(audio, false);
    	else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
    		GlobalData.adjustMediaVolume(audio, true);
    	else{
    		try {
				// An IOException while forwarding the key is ignored, so default key handling
				// still runs.
				GlobalData.handleKeyInput(keyCode, event);
			} catch (IOException e) {
			}
    		returnValue = super.onKeyDown(keyCode, event);
    	}
    	
    	return returnValue;
    }
    
}
