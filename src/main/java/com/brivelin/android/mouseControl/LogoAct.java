package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

/** 
 * This activity simply displays the company logo for the app.
 *
 */
public class LogoAct extends Activity {

	/**
	 * Whether the timer may still switch to the next activity; cleared when paused
	 */
	protected boolean okToSwitch;
	
	/**
	 * Counts down to the switch; cancelled when paused, so only the latest resume's delay counts
	 */
	private Timer logoTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE); // no window title
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // no taskbar
	    
	    // set the layout
	    setContentView(R.layout.layout_logo);
	    
	    okToSwitch = true;
	}
	
	public void onPause() {
		super.onPause();
		// The timer is cancelled, and one that fired just before does nothing. The next onResume
		// sets the flag and schedules a fresh timer.
		logoTimer.cancel();
		okToSwitch = false; // do not switch once we will be paused
	}
	
	public void onResume() {
		super.onResume();
	    
	    okToSwitch = true;
	    
	    // after a short delay, we want to switch to the start screen
		logoTimer = new Timer();
		// Every onResume schedules a new timer that fires after 2800 ms. The switch runs on the UI
		// thread so okToSwitch is read and changed there.
		logoTimer.schedule(new TimerTask() {
			public void run() {
				LogoAct.this.runOnUiThread(new Runnable() {
			        public void run() {
			        	if(okToSwitch == true) {// we dont want to do this unless we are running as top activity
				        	// Cleared so a timer left from an earlier resume cannot start StartAct
				        	// a second time.
				        	okToSwitch = false; // do not switch next time
				        	startActivity(new Intent(LogoAct.this, StartAct.class));
				        	LogoAct.this.finish();
			        	}
			        }
				});
			}
		}, 2800); // wait ~2.8 seconds
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Disable search functionality
	 */
	@Override
    public boolean onSearchRequested() {
        return false;
    }
}
