package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** 
 * This activity displays the main menu of the application.
 * 
 * The main menu displays  a list of other activities in the  app.
 * Each item in the list is supposed to correspond to its respective activity (i.e. 
 * touch pad activity, wand activity, etc). Clicking on a menu item
 * switches to the intended activity.
 *
 */
public class HomeAct extends Activity {
	
	private HomeListAdapter listAdapter;
	private ArrayList<HomeListRow>listItems; // a list of menu items to display
	private HashMap<String, Bitmap> thumbImgs; // a collection of images to display in the menu items
	private ListView listHome; // listview that displays the menu items
	
	private InputMethodManager inputManager; // manages keyboard hide/show
	private AudioManager audio; // so we can adjust media volume via volume keys
	
	private PowerManager.WakeLock wakeLock; // controls the screen sleep
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    requestWindowFeature(Window.FEATURE_NO_TITLE); // no window title
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN); // no taskbar
	    
	    // set the layout
	    setContentView(R.layout.home_layout);
	    
	    // prepares and loads advertisement
	    AdRequest adr = new AdRequest();
	    AdView adView = (AdView)this.findViewById(R.id.adViewHome);
	    adView.loadAd(adr);
	    
	    // sets the wakelock
		wakeLock = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(
  		      (PowerManager.SCREEN_DIM_WAKE_LOCK), "LazyRemoteLock");
		
		// gets an object that allows for keyboard hide/show
		inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		audio = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		
		thumbImgs = new HashMap<String, Bitmap>();
		
		// load images
		thumbImgs.put("tpad", BitmapFactory.decodeResource(this.getResources(), R.drawable.mnu_tpad));
		thumbImgs.put("wand", BitmapFactory.decodeResource(this.getResources(), R.drawable.mnu_wand));
		thumbImgs.put("medexp", BitmapFactory.decodeResource(this.getResources(), R.drawable.media_folder));
		thumbImgs.put("medplay", BitmapFactory.decodeResource(this.getResources(), R.drawable.media_audio));
		thumbImgs.put("keybd", BitmapFactory.decodeResource(this.getResources(), R.drawable.mnu_keybd));
		thumbImgs.put("settings", BitmapFactory.decodeResource(this.getResources(), R.drawable.mnu_settings));
		thumbImgs.put("exit", BitmapFactory.decodeResource(this.getResources(), R.drawable.mnu_exit));
		
		// find widgets
		listHome = (ListView)findViewById(R.id.listHome);
		
		// pass space and enter presses on to the server
		listHome.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Only the key-down of space and enter is forwarded and consumed. Every other key
	            // returns false, so the ListView still handles it, for example arrow navigation.
	            if ((keyCode == KeyEvent.KEYCODE_SPACE) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	            	// A failed send is ignored, so the key press is simply dropped.
	            	try {
						GlobalData.handleKeyInput(keyCode, event);
					} catch (IOException e) {
					}
	            	return true;
	            } else if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	            	try {
						GlobalData.handleKeyInput(keyCode, event);
					} catch (IOException e) {
					}
					return true;
	            }
	            return false;
	        }
	    });
		
		listItems = new ArrayList<HomeListRow>();
		
		// Row order here fixes the click positions used in onItemClick. Each key must match a
		// thumbImgs key, or get() returns null and the row shows no image.
		listItems.add(new HomeListRow("tpad", "Touch Pad"));
		listItems.add(new HomeListRow("wand", "Wand"));
		listItems.add(new HomeListRow("medexp", "Media Explorer"));
		listItems.add(new HomeListRow("medplay", "Media Player"));
		listItems.add(new HomeListRow("keybd", "Keyboard"));
		listItems.add(new HomeListRow("settings", "Settings"));
		listItems.add(new HomeListRow("exit", "Log Out"));

		listAdapter = new HomeListAdapter(this, R.layout.home_list, listItems);
  				
		listHome.setAdapter(listAdapter);     	   
		listAdapter.notifyDataSetChanged();
		
		// handling when user tries to switch activities
		listHome.setOnItemClickListener(new AdapterView.OnItemClickListener() {// just handling the item click

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Positions follow the order rows are added to listItems, so reordering or
				// inserting a row there changes which screen each case opens.
				switch(position) {
					case 0: // touch pad
						startActivity(new Intent(HomeAct.this, TouchPadAct.class));
						finish();
						break;
					case 1: // wand
						startActivity(new Intent(HomeAct.this, WandAct.class));
						finish();
						break;
					case 2: // media explorer
						// Must be set before MediaExpAct starts, because both explorer and player
						// open the same activity and this flag picks the mode.
						GlobalData.explorerShowing = true;
						startActivity(new Intent(HomeAct.this, MediaExpAct.class));
						finish();
						break;
					case 3: // media player
						GlobalData.explorerShowing = false;
						startActivity(new Intent(HomeAct.this, MediaExpAct.class));
						finish();
						break;
					case 4: // keyboard
						// Only toggles the soft keyboard. The activity stays open, unlike the
						// other entries.
						inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						break;
					case 5: // settings
						startActivity(new Intent(HomeAct.this, SettingsAct.class));
						finish();
						break;
					case 6: // quit
						new AlertDialog.Builder(HomeAct.this)
							.setTitle("Are you sure you want to quit?")
							.setMessage("Exiting will close the connection to your PC.\n" + 
										"Pressing the 'Home' button minimizes the app and maintains the connection.")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										// The "d" message goes out before GlobalData.cleanup(). A
										// send failure is swallowed so logout still completes
										// locally.
										GlobalData.sendString("d");
									} catch (IOException e) {
									}
									GlobalData.cleanup();
									sendBroadcast(new Intent(getString(R.string.disconnected_action_string)));
									startActivity(new Intent(HomeAct.this, StartAct.class));
									finish();
								}})
							.setNegativeButton("No", null).show();
						break;
				}
			}
        });
		// when on the free version, we should show the user that there is a pro version
		if(GlobalData.showPro == true) {
			// Cleared before the dialog is built, so a later HomeAct does not show the upgrade
			// prompt again.
			GlobalData.showPro = false;
			// prepare the confirmation dialog
			new AlertDialog.Builder(this)
				.setTitle("Lazy Remote with No Adverts!")
				.setMessage("If you like this app, make sure to check out the ad-free version " + 
							"on Google Play!")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// we open up the market app in the pro version if "Ok" is selected
						runOnUiThread(new Runnable() {
			        		public void run() {
			        			Intent intent = new Intent(Intent.ACTION_VIEW);
				        		intent.setData(Uri.parse("market://details?id=com.example.android.mouseControlNoAds"));
				        		startActivity(intent);
			        		}});
					}})
				.setNegativeButton("No thanks", null).show();
		}
	}
	
	public void onPause() {
		super.onPause();
		
		try {
			// Throws IllegalArgumentException when the receiver was never registered, which
			// happens when onResume returned early on a lost connection.
			unregisterReceiver(inputConReceiver);
		} catch(IllegalArgumentException e) {}
		
		// Released only when held, which avoids the exception from releasing an unheld lock. The
		// isWakeLock setting is checked here too.
		if((wakeLock != null) && (wakeLock.isHeld() == true) && (GlobalData.isWakeLock == true)) // release the wake lock if we hold it
			wakeLock.release();
	}
	
	public void onResume() {
		super.onResume();
		
		// make sure we are still connected to a server
		if(GlobalData.connectionType == GlobalData.NO_CONNECTION) {
			new AlertDialog.Builder(this)
				.setTitle("Connection error!")
				.setMessage("Connection to the server was lost.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		GlobalData.cleanup();
		        		startActivity(new Intent(HomeAct.this, StartAct.class));
		        		finish();
		        	}}).show();
			return;
		}
		
		// handle incoming messages
		registerReceiver(inputConReceiver, new IntentFilter(getString(R.string.received_msg_action_string)));
		
		// WakeLocks are reference counted by default, so acquiring only when not held keeps one
		// release in onPause enough.
		if((wakeLock != null) && (wakeLock.isHeld() == false) && (GlobalData.isWakeLock))
			wakeLock.acquire();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Disable search functionality
	 */
	@Override
    public boolean onSearchRequested() {
        // Returning false keeps the search key from opening a search UI.
        return false;
    }
	
	/**
	 * This handles key presses to the keyboard when the app has control
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true; // we are handling this key gesture if we return true
		
		if(keyCode == KeyEvent.KEYCODE_BACK) {	
			new AlertDialog.Builder(this)
				.setTitle("Are you sure you want to quit?")
				.setMessage("Exiting will close the connection to your PC.\n" + 
							"Pressing the 'Home' button minimizes the app and maintains the connection.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							GlobalData.sendString("d");
						} catch (IOException e) {
						}
						GlobalData.cleanup();
						sendBroadcast(new Intent(getString(R.string.disconnected_action_string)));
						startActivity(new Intent(HomeAct.this, StartAct.class));
						finish();
					}})
				.setNegativeButton("No", null).show();
		} else if((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			// Volume-down maps to false and volume-up to true, so the keys change media volume
			// rather than the ringer.
			GlobalData.adjustMediaVolume(audio, keyCode == KeyEvent.KEYCODE_VOLUME_UP);
		} else { 
			// if we have a keyCode that we do not handle, send it to the server
			try {
				GlobalData.handleKeyInput(keyCode, event);
			} catch (IOException e) {
			}
			// Unhandled keys go to both the server and the default handling, and the result is
			// whatever super reports. Back and volume keys always return true.
			result = super.onKeyDown(keyCode, event);
        }
		return result;
	}
	
	/**
	 * This creates the menu for when the user asks to see the menu options.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}
		
	/**
	 * This handles when the user selects different options in the menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.mnuHSwitchTPad) {
			// touch pad
			Intent intent = new Intent(getApplicationContext(), TouchPadAct.class);
			startActivity(intent);
			finish();
		} else if(item.getItemId() == R.id.mnuHSwitchSettings) {
			// settings
			Intent intent = new Intent(this, SettingsAct.class);
			startActivity(intent);
			finish();
		} else if(item.getItemId() == R.id.mnuHSwitchWand) {
			// wand
			Intent intent = new Intent(this, WandAct.class);
			startActivity(intent);
			finish();
		} else if(item.getItemId() == R.id.mnuHSwitchMediaExp) {
			// media explorer
			Intent intent = new Intent(this, MediaExpAct.class);
			GlobalData.explorerShowing = true;
			startActivity(intent);
			finish();
		} else if(item.getItemId() == R.id.mnuHSwitchMediaPlayer) {
			// media player
			Intent intent = new Intent(this, MediaExpAct.class);
			GlobalData.explorerShowing = false;
			startActivity(intent);
			finish();
		} else if(item.getItemId() == R.id.mnuHKeybd) { // keyboard
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		return true;
	}
	
	/**
	 * Registered in onResume and unregistered in onPause, so messages only arrive while this
	 * screen is in front.
	 */
	private final BroadcastReceiver inputConReceiver = new BroadcastReceiver() {
		@Override
    	public void onReceive(Context context, Intent intent ) {
			// get the params out of the intent
			Bundle extras = intent.getExtras();
    		String msg = extras.getString("msg");
    		// Only messages starting with "e" matter here. The second character picks the case:
    		// 'a' for an audio error, 'c' for a closed connection.
    		if((msg == null) || (msg.startsWith("e") == false)) return;
    		
    		if (msg.charAt(1) == 'a') { // an error occured
    			Toast.makeText(HomeAct.this, "An error occured in the phone audio player :(", Toast.LENGTH_LONG).show();
    		} else if(msg.charAt(1) == 'c') {// connection is closed    	
		    	// handle the disconnect
		    	new AlertDialog.Builder(HomeAct.this)
		    	.setTitle("Connection error!")
		    	.setMessage("Connection to the server was lost.")
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setCancelable(false)
		    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		GlobalData.cleanup();
		        		startActivity(new Intent(HomeAct.this, StartAct.class));
		        		finish();
		        	}}).show();
    		}
		}
    };
	
    /** 
	 * This describes the format of the home list. Each row consists of an image
	 * and a label. 
	 *
	 */
	private class HomeListRow {
		
		/**
		 * Key into thumbImgs for this row's picture; label is the text shown beside it.
		 */
		private String imgKey;
		private String label;
		
		public HomeListRow(String imgKey, String label) {
			this.imgKey = imgKey;
			this.label = label;
		}
		
		public String getLabel() { return label; }
	}
	
	/**
	 * This describes the adapter that helps render the home list. 
	 *
	 */
	private class HomeListAdapter extends ArrayAdapter<HomeListRow> {
		
		private List<HomeListRow> rows = new ArrayList<HomeListRow>(); // the rows that we have
		
		private ImageView img; // the picture in the row
		private TextView lblText; // the text in the row
		
		public HomeListAdapter(Context context, int textViewResourceId, List<HomeListRow> objects) {
			super(context, textViewResourceId, objects);
			// rows is the same list passed to super, so getCount, getItem and clear act directly
			// on listItems.
			this.rows = objects;
		}
		
		public int getCount() { return rows.size(); }
		
		/**
		 * Empties listItems itself, not a copy.
		 */
		public void clear() { rows.clear(); }
		
		public HomeListRow getItem(int index) { return this.rows.get(index); }
		
		/**
		 * A recycled convertView is reused, and a new row is inflated only when none is given.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// create the list item if it does not exist
			if(rowView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.home_list, null);
			}
			
			HomeListRow hlr = rows.get(position);
			if(hlr != null) {
				// img and lblText are reassigned on every call, so they only describe the row
				// currently being bound.
				img = (ImageView)rowView.findViewById(R.id.imgHomeList);
				lblText= (TextView)rowView.findViewById(R.id.lblHomeList);

				// set the image to display
				img.setImageBitmap(thumbImgs.get(hlr.imgKey));

				// set the label text
				lblText.setText(hlr.getLabel());
			}
			return rowView;
		}	
	}
}
