/*
 * The activity shows one of two layouts in the same window. One is a file explorer whose listing
 * is streamed from a server. The other is a player panel that sends short command strings to the
 * server, or broadcasts intents to a phone-side player. Switching layouts drops the other layout's
 * views and bitmaps, re-runs the matching initialise method and restarts the song-title scroll
 * timer. Server messages arrive through a broadcast receiver into handleReceiver, which handles
 * status messages itself and, while the explorer shows, passes listing lines to handleMessage.
 * handleMessage collects names in sorted sets until an end marker, then rebuilds the list, while
 * ignoreClicks blocks explorer input between request and end marker.
 */
package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class MediaExpAct extends Activity {
	
	private Spinner spnControl;
	private LinearLayout linlayUpDir;
	private ImageButton btnGoPlayer;
	private InputMethodManager inputManager;
	
	/**
	 * Direction of the song-title marquee: written on the timer thread, read on the UI thread when
	 * scrolling.
	 */
	private boolean scrollLeft;
	/**
	 * Scroll offset recorded at the previous tick; if the next tick finds the same value, the view
	 * could not move further right and the direction flips to left.
	 */
	private int lastScrollPos;
	private Timer scrollTimer;
	private TextView lblSong;
	private HorizontalScrollView scrlSong;
	
	// Explorer layout specific
	private ListView expList;
	
	private ProgressDialog prog;
	private TextView lblCurFolder;
	/**
	 * Parsed from a 'q' message; used as the progress maximum and in the progress text.
	 */
	private int nIncoming; // used with incoming queue msgs
	/**
	 * Count of 'f' listing entries seen since the last 'q' message.
	 */
	private int nReceived;
	/**
	 * Set to nIncoming / 10 with a minimum of 1; for example 250 entries give 25, so progress
	 * moves every 25 entries, while 7 entries give 0, raised to 1.
	 */
	private int nUpdate; // number of items to receive until updating progress

    private MediaExpAdapter listAdapter;
    private List<MediaExpRow> listItems;
    /**
     * Row icons keyed by the row type string; getView looks them up with MediaExpRow.imgKey.
     */
    private HashMap<String, Bitmap> thumbImgs;
    
    /**
     * TreeSets keep incoming names sorted and drop duplicates, so the list needs no separate sort;
     * both are cleared before each new folder request.
     */
    private TreeSet<String> incomingDirs;
    private TreeSet<String> incomingFiles;
    private AudioManager audio;
    
    /**
     * True from a 'v' message until a favourite is opened; it changes what an item click sends and
     * makes the up row leave the activity.
     */
    private boolean atFavourites;
    
    private LinearLayout linlayPlayOptions;
    private Spinner spnPlayOptions;
    
    // Player layout specific
    private ImageButton btnGoExplorer;
    private ImageView imgPlayPause;
    private ImageView imgNext;
    private ImageView imgPrev;
    private ImageView imgMute;
    private ImageView imgVolUp;
    private ImageView imgVolDown;
    
    // used to limit the amount of vol up/down commands sent while dragging
    private int volSendCounter;
    /**
     * Normal and pressed bitmaps for each player button, decoded only while the map is null; the
     * explorer layout clears and drops it.
     */
    private HashMap<String, Bitmap> playerImages;
    
    /**
     * handleMessage compares the second character of each message against this value (set in
     * onCreate) to detect the end of a listing.
     */
    private int EOT;
    
    /**
     * Dim wake lock taken in onResume and released in onPause, each only when
     * GlobalData.isWakeLock is set.
     */
    private PowerManager.WakeLock wakeLock;
    
    // Used for identifying the selected program
    public static final int DEFAULT = 0;
	/**
	 * The values equal the positions in the control spinner's list, so the spinner position is
	 * stored in GlobalData.selectedPlayer unchanged.
	 */
	public static final int WMP = 1;
	public static final int ITUNES = 2;
	public static final int PHONE = 3;
	
	/**
	 * Sent as the "action" extra of broadcasts to the phone-side player.
	 */
	public static final int PLAY_PAUSE = 0;
	public static final int NEW_SONG = 1;
	public static final int NEXT_SONG = 2;
	public static final int PREV_SONG = 3;
	
	/**
	 * The values equal the positions in the play-options spinner; each one maps to a command
	 * string when the option changes.
	 */
	public static final int PLAY_ONCE = 0;
	public static final int PLAY_ALL = 1;
	public static final int SHUFFLE = 2;
	public static final int REPEAT = 3;
	
	/**
	 * Set true when a layout is built; the first play-option callback after that only stores the
	 * option and sends nothing, then clears the flag.
	 */
	private boolean justSwitchedLayout;
	/**
	 * Read and written only through the synchronized getSetIgnoreClicks.
	 */
	private boolean ignoreClicks;
	/**
	 * Decides whether handleReceiver passes listing messages on to handleMessage; the player
	 * layout nulls the sets that handleMessage fills.
	 */
	private boolean showingExplorer;
	
	/**
	 * Code for reading messages received from the server
	 */
    private final BroadcastReceiver inputConReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleReceiver(intent);
		}
    };
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window feature must be requested before setContentView, which the layout choice
        // below calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"LazyRemoteLock");
    	audio = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    	EOT = 4;
    	inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	
    	if (scrollTimer != null)
    		scrollTimer.cancel();
    	
    	// The shared flag picks the first layout; each initialise method looks up views of its own
    	// layout, so it must run after the matching setContentView.
    	if (GlobalData.explorerShowing){
        	setContentView(R.layout.media_exp_layout);
        	initialiseExplorerLayout();
        } else {
        	setContentView(R.layout.media_player_layout);
        	initialisePlayerLayout();
        }

	}
	
	/**
	 * Generic method for sending a string to the server
	 * @param msg
	 */
	private void sendString(String msg){
		// An IOException is swallowed, so callers get no sign that a send failed.
		try{
			GlobalData.sendString(msg);
		} catch (IOException e){
			
		}
	}
	
	/**
	 * Safe get/set for ignoreClicks boolean
	 * @param val
	 * @return
	 */
	public synchronized boolean getSetIgnoreClicks(int val){
		// 0 clears the flag, 1 sets it, and any other value (callers pass 2) only reads it; being
		// synchronized, each read or change is not interleaved with another call.
		if (val == 0)
			ignoreClicks = false;
		else if (val == 1)
			ignoreClicks = true;
		
		return ignoreClicks;
	}
	
	/**
	 * When an item in the explorer list has been clicked, determine if it is a dir
	 * or file, and send the message to server.
	 * @param position
	 * @return                   True if server is loading a folder and progress bar needs to be displayed.
	 */
	public boolean expListItemClicked(int position){
		boolean doProgBar = false;
		// Clearing the sorted sets drops any partial listing before a new request goes out.
		incomingDirs.clear();
		incomingFiles.clear();
		
		MediaExpRow itemSelected = listAdapter.getItem(position);
		
		// In favourites mode only entries ending in "/" are acted on; any other entry does nothing
		// and the method returns false.
		if (atFavourites){
			// we know the item selected is the name of a favourite, so don't need to send full file path
			if (itemSelected.getFileName().endsWith("/")){
				// Clicks stay blocked until handleMessage sees the end marker of the requested
				// listing and clears the flag.
				getSetIgnoreClicks(1);
				sendString("fv"+itemSelected.getFileName());
				// The trailing slash is stripped before pushing, so "Music/" pushes "Music".
				GlobalData.dirStack.add(itemSelected.getFileName().substring(0, itemSelected.getFileName().length()-1));
				// The label reads the entry at the pointer before it is incremented, which is the
				// entry just added when the pointer equals the stack size; for example with an
				// empty stack and pointer 0, "Music" lands at index 0, the label shows "Music" and
				// the pointer becomes 1.
				lblCurFolder.setText(GlobalData.dirStack.get(GlobalData.dirStackPointer));
				GlobalData.dirStackPointer++;
				atFavourites = false;
				doProgBar = true;
				
			}
		} else {
			if (itemSelected.getFileName().endsWith("/")){
				getSetIgnoreClicks(1);
				sendString("fd"+itemSelected.getFileName());
				GlobalData.dirStack.add(itemSelected.getFileName().substring(0, itemSelected.getFileName().length()-1));
				lblCurFolder.setText(GlobalData.dirStack.get(GlobalData.dirStackPointer));
				GlobalData.dirStackPointer++;
				doProgBar = true;
			} else {
				// This check is not chained with the ones below, but the player constants are
				// distinct, so at most one branch sends.
				if (GlobalData.selectedPlayer == DEFAULT){
					Toast.makeText(this, "Loading " + itemSelected.getFileName(), Toast.LENGTH_SHORT).show();
					sendString("ffd"+itemSelected.getFileName());
				}
				if (GlobalData.selectedPlayer == WMP){
					Toast.makeText(this, "Loading " + itemSelected.getFileName(), Toast.LENGTH_SHORT).show();
					sendString("ffw"+itemSelected.getFileName());
				} else if (GlobalData.selectedPlayer == ITUNES){
					Toast.makeText(this, "Loading " + itemSelected.getFileName(), Toast.LENGTH_SHORT).show();
					sendString("ffi"+itemSelected.getFileName());
				} else if (GlobalData.selectedPlayer == PHONE){
					// The phone player only gets names ending in ".mp3" in any letter case; the
					// broadcast carries NEW_SONG and the name prefixed with "ffap".
					if (itemSelected.getFileName().toLowerCase().endsWith(".mp3")){
	        			Toast.makeText(this, "Loading " + itemSelected.getFileName(), Toast.LENGTH_SHORT).show();
	        			Intent intent = new Intent (getString(R.string.phone_media_action_string));
						intent.putExtra("action",NEW_SONG);
	        			intent.putExtra("file", "ffap"+itemSelected.getFileName());
	        			this.sendBroadcast(intent);
	        		} else {
	        			Toast.makeText(this, "Can only stream mp3 files to phone.", Toast.LENGTH_SHORT).show();
	        		}
				}
			}
		}
		
		return doProgBar;
	}
	
	/*
	 * If the user only wants to browse handle stuff here
	 */
	public void initialiseExplorerLayout(){
		
		// Drops the player layout's bitmaps and view references so they can be collected;
		// System.gc is only a request to the runtime.
		if (playerImages != null){
			playerImages.clear();
			playerImages = null;
		}
		btnGoExplorer = null;
		imgMute = null;
		imgNext = null;
		imgPlayPause = null;
		imgPrev = null;
		imgVolDown = null;
		imgVolUp = null;
		System.gc();
		
	    AdRequest adr = new AdRequest();
	    AdView adView = (AdView)this.findViewById(R.id.adViewMediaExp);      
	    adView.loadAd(adr); 
		
		// The dialog is only built here; handleMessage shows it when a 'q' message arrives, and
		// replaces its message text with the real count.
		prog = new ProgressDialog(this);
		prog.setTitle("Please wait");
		prog.setMessage("Loading " + nIncoming + " files...");
		prog.setCancelable(false);
		prog.setIndeterminate(false);
		prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				
		// Used for updating progress
		nIncoming = 0;
		nReceived = 0;

		// N files to receive per update
		nUpdate = 1;
		atFavourites = false;
		
		lblSong = (TextView)findViewById(R.id.lblESong);
		String song = GlobalData.getSetCurrentSong(false, null);
		// An empty current song leaves the title blank; any other title is shown after "- ".
		if (song.equals("")){
			lblSong.setText("");
		} else {
			lblSong.setText("- " + song);
		}
		
		scrlSong = (HorizontalScrollView)findViewById(R.id.scrlESong);
		scrollLeft = false;
		lastScrollPos = 0;
		// Every 600 ms, after a first 600 ms delay, the timer thread picks a direction and the UI
		// thread records the offset and scrolls 15 px. The title moves right until scrolling stops
		// changing the offset, the next tick sees the same value and turns left, and reaching
		// offset 0 turns it right again.
		scrollTimer = new Timer();
		scrollTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				if (scrlSong.getScrollX() <= 0)
					scrollLeft = false;
				else if (scrlSong.getScrollX() == lastScrollPos)
					scrollLeft = true;
				
				MediaExpAct.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						lastScrollPos = scrlSong.getScrollX();
						
						if (scrollLeft)
							scrlSong.scrollBy(-15, 0);		
						else
							scrlSong.scrollBy(15, 0);
					}
				});
			}
		}, 600, 600);
		
		
		lblCurFolder = (TextView)findViewById(R.id.lblMediaExpCurFolder);
		// Pointer 0 means the favourites root; otherwise the current folder is the entry just
		// below the pointer.
		if (GlobalData.dirStackPointer == 0)
			lblCurFolder.setText("Favourites");
		else
			lblCurFolder.setText(GlobalData.dirStack.get(GlobalData.dirStackPointer-1));
		
		incomingDirs = new TreeSet<String>();
		incomingFiles = new TreeSet<String>();
		
		thumbImgs	= new HashMap<String, Bitmap>();
		thumbImgs.put("up", BitmapFactory.decodeResource(getResources(), R.drawable.media_exp_up));
		thumbImgs.put("dir", BitmapFactory.decodeResource(getResources(), R.drawable.media_folder));
		thumbImgs.put("vid", BitmapFactory.decodeResource(getResources(), R.drawable.media_vid));
		thumbImgs.put("audio", BitmapFactory.decodeResource(getResources(), R.drawable.media_audio));
		thumbImgs.put("unknown", BitmapFactory.decodeResource(getResources(), R.drawable.media_unknown));
		
		expList = (ListView)findViewById(R.id.listMediaExp);
		// Space and Enter key-downs are forwarded to the server and consumed, so the list does not
		// act on them; any other key returns false and is handled normally.
		expList.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode==KeyEvent.KEYCODE_SPACE && event.getAction()==KeyEvent.ACTION_DOWN){
					try {
						GlobalData.handleKeyInput(keyCode, event);
			        } catch (IOException e) { }
					return true;
				} else if (keyCode==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_DOWN){
					try {
						GlobalData.handleKeyInput(keyCode, event);
			        } catch (IOException e) { }
					return true;
				}
				
				return false;
			}
		});
		
		listItems = new ArrayList<MediaExpRow>();
		// The adapter starts on listItems; handleMessage later swaps in a new row list through
		// setItemList.
		listAdapter = new MediaExpAdapter(this, R.layout.media_exp_list, listItems);
		
		expList.setAdapter(listAdapter);
		expList.setFastScrollEnabled(true);
		listAdapter.notifyDataSetChanged();
		
		linlayUpDir = (LinearLayout)findViewById(R.id.linlayMediaExpUpDir);
		linlayUpDir.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks are ignored while a requested listing is still pending.
				if (!(getSetIgnoreClicks(2))){
					incomingDirs.clear();
					incomingFiles.clear();
					
					// At the favourites root the up row leaves for the home screen instead of
					// asking the server.
					if (atFavourites){
						MediaExpAct.this.startActivity(new Intent(MediaExpAct.this, HomeAct.class));
						MediaExpAct.this.finish();
					} else {
						getSetIgnoreClicks(1);
						atFavourites = false;
						sendString("fu");
						// The stack is popped by decrementing first and removing at the new
						// pointer; with pointer 2 over [A, B] the pointer becomes 1, B is removed
						// and the label shows A, and from pointer 1 the label shows "Favourites".
						GlobalData.dirStackPointer--;
						GlobalData.dirStack.remove(GlobalData.dirStackPointer);
						if (GlobalData.dirStackPointer == 0)
							lblCurFolder.setText("Favourites");
						else
							lblCurFolder.setText(GlobalData.dirStack.get(GlobalData.dirStackPointer-1));
						
						// A fresh dialog for the listing that "fu" triggers; it stays hidden until
						// the 'q' count arrives.
						prog = new ProgressDialog(MediaExpAct.this);
						prog.setTitle("Please wait");
						prog.setMessage("Loading " + nIncoming + " files...");
						prog.setCancelable(false);
						prog.setIndeterminate(false);
						prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					}
				}
			}
		});
		
		btnGoPlayer = (ImageButton)findViewById(R.id.btnMediaGoPlayer);
		btnGoPlayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The old timer is cancelled before initialisePlayerLayout starts a new one, else
				// both would keep scrolling the shared scrlSong field.
				if (!MediaExpAct.this.getSetIgnoreClicks(2)){
					setContentView(R.layout.media_player_layout);
					if (MediaExpAct.this.scrollTimer != null)
						MediaExpAct.this.scrollTimer.cancel();
					initialisePlayerLayout();
				}
			}
		});
		
		expList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
				View v, int position, long id) {
				if (!MediaExpAct.this.getSetIgnoreClicks(2)){
					// A progress dialog is only prepared when a folder was requested; file clicks
					// return false.
					boolean doProgBar = MediaExpAct.this.expListItemClicked(position);
					if (doProgBar){
						prog = new ProgressDialog(MediaExpAct.this);
						prog.setTitle("Please wait");
						prog.setMessage("Loading " + nIncoming + " files...");
						prog.setCancelable(false);
						prog.setIndeterminate(false);
						prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					}
				}
			}
        });
		
		spnControl = (Spinner)findViewById(R.id.spnEControlSelect);
		spnControl.setAdapter(new ArrayAdapter<String>(MediaExpAct.this, android.R.layout.simple_spinner_item,
        		new String[]{"Default Program", "Windows Media Player", "iTunes", "Phone"}));
		// The chosen position becomes the selected player, and the play-options row is only
		// visible for the phone player.
		spnControl.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				GlobalData.selectedPlayer = position;
				if (position == PHONE)
        			linlayPlayOptions.setVisibility(View.VISIBLE);
        		else
        			linlayPlayOptions.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		// Restores the player chosen earlier, which also runs the listener above.
		spnControl.setSelection(GlobalData.selectedPlayer);
		
		linlayPlayOptions = (LinearLayout)findViewById(R.id.linlayEPlayOptions);
		if (GlobalData.selectedPlayer == PHONE)
			linlayPlayOptions.setVisibility(View.VISIBLE);
		else
			linlayPlayOptions.setVisibility(View.GONE);
		
		justSwitchedLayout = true;
		
		spnPlayOptions = (Spinner)findViewById(R.id.spnEPlayOptions);
		spnPlayOptions.setAdapter(new ArrayAdapter<String>(MediaExpAct.this, android.R.layout.simple_spinner_item,
        		new String[]{"Play Once", "Play All", "Shuffle", "Repeat"}));
		// Every callback stores the option, but a command is only sent once the restore after
		// layout setup has passed.
		spnPlayOptions.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				GlobalData.getSetPlayOption(position);
				if (!justSwitchedLayout){
					if (position == PLAY_ONCE)
						MediaExpAct.this.sendString("ffao");
					else if (position == PLAY_ALL)
						MediaExpAct.this.sendString("ffaa");
					else if (position == SHUFFLE)
						MediaExpAct.this.sendString("ffas");
					else if (position == REPEAT)
						MediaExpAct.this.sendString("ffar");
				}
				justSwitchedLayout = false;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		spnPlayOptions.setSelection(GlobalData.getSetPlayOption(-1));
		
		// Refresh the folder listing.
		getSetIgnoreClicks(1);
		sendString("fr");
		// From here on, listing messages reach handleMessage through handleReceiver.
		showingExplorer = true;
	}
	
	/**
	 * Handle buttons displayed in player layout
	 */
	public void initialisePlayerLayout(){
		// Restarts the volume-drag throttle so the first drag event on a volume button sends.
		volSendCounter = 0;
		
		// Drops the explorer list, rows, sets and icons; handleMessage must not get listing lines
		// now, which showingExplorer being false at the end ensures.
		if (expList != null){
			expList.setAdapter(null);
			expList.destroyDrawingCache();
			expList = null;
		}
		if (listItems != null){
			listItems.clear();
			listItems = null;
		}
		listAdapter = null;
		if (incomingDirs != null){
			incomingDirs.clear();
			incomingDirs = null;
		}
		if (incomingFiles != null){
			incomingFiles.clear();
			incomingFiles = null;
		}
		if (thumbImgs != null){
			thumbImgs.clear();
			thumbImgs = null;
		}
		// With prog null, status messages that dismiss the dialog skip it.
		prog = null;
		if (btnGoPlayer != null){
			btnGoPlayer.destroyDrawingCache();
			btnGoPlayer = null;
		}
		System.gc();
		
	    AdRequest adr = new AdRequest();
	    AdView adView = (AdView)this.findViewById(R.id.adViewMediaPlayer);      
	    adView.loadAd(adr); 
	    
	    // Bitmaps are decoded only when the map is null, so returning to this layout without
	    // passing the explorer reuses them.
	    if (playerImages == null){
	    	playerImages = new HashMap<String, Bitmap>();
		    playerImages.put("playPause", BitmapFactory.decodeResource(getResources(), R.drawable.media_play_pause));
		    playerImages.put("playPausePress", BitmapFactory.decodeResource(getResources(), R.drawable.media_play_pause_press));
		    playerImages.put("prev", BitmapFactory.decodeResource(getResources(), R.drawable.media_previous));
		    playerImages.put("prevPress", BitmapFactory.decodeResource(getResources(), R.drawable.media_previous_press));
		    playerImages.put("next", BitmapFactory.decodeResource(getResources(), R.drawable.media_next));
		    playerImages.put("nextPress", BitmapFactory.decodeResource(getResources(), R.drawable.media_next_press));
		    playerImages.put("volDown", BitmapFactory.decodeResource(getResources(), R.drawable.media_vol_down));
		    playerImages.put("volDownPress", BitmapFactory.decodeResource(getResources(), R.drawable.media_vol_down_press));
		    playerImages.put("volUp", BitmapFactory.decodeResource(getResources(), R.drawable.media_vol_up));
		    playerImages.put("volUpPress", BitmapFactory.decodeResource(getResources(), R.drawable.media_vol_up_press));
		    playerImages.put("mute", BitmapFactory.decodeResource(getResources(), R.drawable.media_mute));
		    playerImages.put("mutePress", BitmapFactory.decodeResource(getResources(), R.drawable.media_mute_press));
	    }
	    
		lblSong = (TextView)findViewById(R.id.lblPSong);
		String song = GlobalData.getSetCurrentSong(false, null);
		if (song.equals("")){
			lblSong.setText("");
		} else {
			lblSong.setText("- " + song);
		}
		
		scrlSong = (HorizontalScrollView)findViewById(R.id.scrlPSong);
		scrollLeft = false;
		lastScrollPos = 0;
		// Same marquee timer as the explorer layout, now driving the player layout's title.
		scrollTimer = new Timer();
		scrollTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				if (scrlSong.getScrollX() <= 0)
					scrollLeft = false;
				else if (scrlSong.getScrollX() == lastScrollPos)
					scrollLeft = true;
				
				MediaExpAct.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						lastScrollPos = scrlSong.getScrollX();
						
						if (scrollLeft)
							scrlSong.scrollBy(-15, 0);		
						else
							scrlSong.scrollBy(15, 0);
					}
				});
			}
		}, 600, 600);
		
		
		spnControl = (Spinner)findViewById(R.id.spnPControlSelect);
		spnControl.setAdapter(new ArrayAdapter<String>(MediaExpAct.this, android.R.layout.simple_spinner_item,
        		new String[]{"Default Program", "Windows Media Player", "iTunes", "Phone"}));
		spnControl.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				GlobalData.selectedPlayer = position;
				if (position == PHONE)
        			linlayPlayOptions.setVisibility(View.VISIBLE);
        		else
        			linlayPlayOptions.setVisibility(View.GONE);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		spnControl.setSelection(GlobalData.selectedPlayer);
		
		linlayPlayOptions = (LinearLayout)findViewById(R.id.linlayPPlayOptions);
		if (GlobalData.selectedPlayer == PHONE)
			linlayPlayOptions.setVisibility(View.VISIBLE);
		else
			linlayPlayOptions.setVisibility(View.GONE);
		
		justSwitchedLayout = true;
		
		spnPlayOptions = (Spinner)findViewById(R.id.spnPPlayOptions);
		spnPlayOptions.setAdapter(new ArrayAdapter<String>(MediaExpAct.this, android.R.layout.simple_spinner_item,
        		new String[]{"Play Once", "Play All", "Shuffle", "Repeat"}));
		spnPlayOptions.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				GlobalData.getSetPlayOption(position);
				if (!justSwitchedLayout){
					if (position == PLAY_ONCE)
						MediaExpAct.this.sendString("ffao");
					else if (position == PLAY_ALL)
						MediaExpAct.this.sendString("ffaa");
					else if (position == SHUFFLE)
						MediaExpAct.this.sendString("ffas");
					else if (position == REPEAT)
						MediaExpAct.this.sendString("ffar");
				}
				justSwitchedLayout = false;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		spnPlayOptions.setSelection(GlobalData.getSetPlayOption(-1));
		
		// Buttons
		btnGoExplorer = (ImageButton)findViewById(R.id.btnMediaGoExp);
		// Rebuilds the explorer; the timer is cancelled first so only the new layout's timer runs.
		btnGoExplorer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				MediaExpAct.this.setContentView(R.layout.media_exp_layout);
				if (MediaExpAct.this.scrollTimer != null)
					MediaExpAct.this.scrollTimer.cancel();
				initialiseExplorerLayout();
			}
		});
		
		imgPlayPause = (ImageView)findViewById(R.id.imgPlayPause);
		// Down shows the pressed image and up restores it; the command only fires when the release
		// point lies within the drawable bounds, so sliding off cancels. Returning true keeps the
		// rest of the gesture coming.
		imgPlayPause.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					imgPlayPause.setImageBitmap(playerImages.get("playPausePress"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					imgPlayPause.setImageBitmap(playerImages.get("playPause"));
					if (imgPlayPause.getDrawable().getBounds().contains((int)event.getX(), (int)event.getY())){
						if (GlobalData.selectedPlayer == DEFAULT)
							MediaExpAct.this.sendString("pdp");
						else if (GlobalData.selectedPlayer == WMP)
							MediaExpAct.this.sendString("pwp");
						else if (GlobalData.selectedPlayer == ITUNES)
							MediaExpAct.this.sendString("pip");
						else if (GlobalData.selectedPlayer == PHONE){
							// The phone player gets only an action, with no file extra.
							MediaExpAct.this.sendBroadcast(
									new Intent(getString(R.string.phone_media_action_string))
										.putExtra("action",PLAY_PAUSE));
						}
					}
				}
				return true;
			}
		});
		imgPrev = (ImageView)findViewById(R.id.imgPrev);
		imgPrev.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					imgPrev.setImageBitmap(playerImages.get("prevPress"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					imgPrev.setImageBitmap(playerImages.get("prev"));
					if (imgPrev.getDrawable().getBounds().contains((int)event.getX(), (int)event.getY())){
						if (GlobalData.selectedPlayer == DEFAULT)
							MediaExpAct.this.sendString("pdb");
						else if (GlobalData.selectedPlayer == WMP)
							MediaExpAct.this.sendString("pwb");
						else if (GlobalData.selectedPlayer == ITUNES)
							MediaExpAct.this.sendString("pib");
						else if (GlobalData.selectedPlayer == PHONE){
							// The phone player gets PREV_SONG with "ffab" in the file extra; the
							// next button below sends NEXT_SONG with "ffan".
							Intent intent = new Intent (getString(R.string.phone_media_action_string));
							intent.putExtra("action",PREV_SONG);
							intent.putExtra("file", "ffab");
							MediaExpAct.this.sendBroadcast(intent);
						}
					}
				}
				return true;
			}
		});
		
		imgNext = (ImageView)findViewById(R.id.imgNext);
		imgNext.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					imgNext.setImageBitmap(playerImages.get("nextPress"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					imgNext.setImageBitmap(playerImages.get("next"));
					if (imgNext.getDrawable().getBounds().contains((int)event.getX(), (int)event.getY())){
						volSendCounter = 1;
						if (GlobalData.selectedPlayer == DEFAULT)
							MediaExpAct.this.sendString("pdn");
						else if (GlobalData.selectedPlayer == WMP)
							MediaExpAct.this.sendString("pwn");
						else if (GlobalData.selectedPlayer == ITUNES)
							MediaExpAct.this.sendString("pin");
						else if (GlobalData.selectedPlayer == PHONE){
							Intent intent = new Intent (getString(R.string.phone_media_action_string));
							intent.putExtra("action",NEXT_SONG);
							intent.putExtra("file", "ffan");
							MediaExpAct.this.sendBroadcast(intent);
						}
					}
				}
				return true;
			}
		});
		
		imgVolDown = (ImageView)findViewById(R.id.imgVolDown);
		imgVolDown.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					imgVolDown.setImageBitmap(playerImages.get("volDownPress"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// Resets the drag throttle so the next drag sends on its second move event.
					volSendCounter = 1;
					imgVolDown.setImageBitmap(playerImages.get("volDown"));
					if (imgVolDown.getDrawable().getBounds().contains((int)event.getX(), (int)event.getY())){
						if (GlobalData.selectedPlayer == DEFAULT)
							MediaExpAct.this.sendString("pdv-");
						else if (GlobalData.selectedPlayer == WMP)
							MediaExpAct.this.sendString("pwv-");
						else if (GlobalData.selectedPlayer == ITUNES)
							MediaExpAct.this.sendString("piv-");
						else if (GlobalData.selectedPlayer == PHONE){
							// For the phone player the music stream is unmuted before the local
							// volume step.
							audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
							GlobalData.adjustMediaVolume(audio, false);
						}
					}	
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Drags are throttled: an even counter sends and resets to 1, an odd one just
					// counts up. Starting from 0, moves 1, 3, 5 send and moves 2, 4 do not, so
					// every second in-bounds move sends. The phone player gets no drag steps.
					if (imgVolDown.getDrawable().getBounds().contains((int)event.getX(), (int)event.getY())){
						if (volSendCounter % 2 == 0){
							volSendCounter = 1;
							if (GlobalData.selectedPlayer == DEFAULT)
								MediaExpAct.this.sendString("pdv-");
							else if (GlobalData.selectedPlayer == WMP)
								MediaExpAct.this.sendString("pwv-");
							else if (GlobalData.selectedPlayer == ITUNES)
								MediaExpAct.this.sendString("piv-");
						} else {
							volSendCounter++;
						}	
					}
				}
				return true;
			}
		});
		
		imgVolUp = (ImageView)findViewById(R.id.imgVolUp);
		imgVolUp.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					imgVolUp.setImageBitmap(playerImages.get("volUpPress"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					imgVolUp.setImageBitmap(playerImages.get("volUp"));
					if (imgVolUp.getDrawable().getBounds().contains((int)event.getX(), (int)event.getY())){
						if (GlobalData.selectedPlayer == DEFAULT)
							MediaExpAct.this.sendString("pdv+");
						else if (GlobalData.selectedPlayer == WMP)
							MediaExpAct.this.sendString("pwv+");
						else if (GlobalData.selectedPlayer == ITUNES)
							MediaExpAct.this.sendString("piv+");
						else if (GlobalData.selectedPlayer == PHONE){
							audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
							GlobalData.adjustMediaVolume(audio, true);
						}
					}	
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (imgVolUp.getDrawable().getBounds().contains((int)event.getX(), (int)event.getY())){
						// Same every-second-move throttle as volume down, sharing volSendCounter.
						if (volSendCounter % 2 == 0){
							volSendCounter = 1;
							if (GlobalData.selectedPlayer == DEFAULT)
								MediaExpAct.this.sendString("pdv+");
							else if (GlobalData.selectedPlayer == WMP)
								MediaExpAct.this.sendString("pwv+");
							else if (GlobalData.selectedPlayer == ITUNES)
								MediaExpAct.this.sendString("piv+");
						} else {
							volSendCounter++;
						}	
					}
				}
				return true;
			}
		});
		
		imgMute = (ImageView)findViewById(R.id.imgMute);
		imgMute.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					imgMute.setImageBitmap(playerImages.get("mutePress"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					imgMute.setImageBitmap(playerImages.get("mute"));
					if (imgMute.getDrawable().getBounds().contains((int)event.getX(), (int)event.getY())){
						// For the phone the music stream is muted when its volume is above 0 and
						// unmuted otherwise; every other player gets the same "pdvm" command.
						if (GlobalData.selectedPlayer == PHONE){
							if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
								audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
							else
								audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
						} else {
							MediaExpAct.this.sendString("pdvm");
						}
					}
				}
				return true;
			}
		});
		
		showingExplorer = false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@SuppressWarnings("deprecation")
	public synchronized void handleReceiver(Intent intent){
		
		Bundle extras = intent.getExtras();
		if (extras == null)
			return;
		String msg = extras.getString("msg");
		if (msg != null && msg.length() > 0){
			// The first character picks the kind: 'e' errors ('a' phone player, 'c' lost
			// connection), 'p' a song change, 'k' a keyboard request.
			if (msg.charAt(0) == 'e'){
				if (msg.length() > 1 && msg.charAt(1) == 'a'){
					Toast.makeText(this, "An error occured in the phone audio player :(", Toast.LENGTH_LONG).show();
				} else if (msg.length() > 1 && msg.charAt(1) == 'c'){
					// The progress dialog is dismissed first so the non-cancelable alert is not
					// stacked behind it.
					if (prog != null)
						prog.dismiss();
					new AlertDialog.Builder(MediaExpAct.this)
						.setTitle("Connection error!")
				    	.setMessage("Connection to the server was lost.")
				    	.setIcon(android.R.drawable.ic_dialog_alert)
				    	.setCancelable(false)
				    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	// Confirming clears the shared connection state and returns to
						        	// the start screen.
						        	GlobalData.cleanup();
						        	MediaExpAct.this.startActivity(new Intent(MediaExpAct.this, StartAct.class));
						        	MediaExpAct.this.finish();
						        }
				     }).show();
				}
			} else if (msg.charAt(0) == 'p'){
				if (lblSong != null){
					// The title comes from GlobalData, not from the message text.
					String song = GlobalData.getSetCurrentSong(false, null);
					if (song.equals("")){
						lblSong.setText("");
					} else {
						lblSong.setText("- " + song);
					}
				}
			} else if (msg.charAt(0) == 'k'){
				if (GlobalData.autoKeyboard)
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}

		// A single msg goes to handleMessage; without one, a batch comes in the "array" extra. The
		// count is capped by the array length, so arrayLength 50 with 40 elements handles 40.
		if (showingExplorer){
			if (msg != null){
				// Handle one message.
				if (msg.length() > 1)
					handleMessage(msg);
			} else {
				// Handle all messages in array.
				String [] receivedLines = intent.getStringArrayExtra("array");
				if (receivedLines == null)
					return;
				int numEntries = Math.min(extras.getInt("arrayLength"), receivedLines.length);
				for (int i=0; i<numEntries; i++)
					handleMessage(receivedLines[i]);
			}
		}
	}
	
	/**
	 * Processes a string message from server.
	 * @param msg
	 */
	public void handleMessage(String msg){
		if (msg == null || msg.length() < 2)
			return;
		// Message starts at index 2
		if (msg.charAt(1) == 'f'){
			// 'f' is one listing entry; progress moves only on multiples of nUpdate, so nUpdate 25
			// updates at 25, 50 and so on.
			nReceived++;
			if ((nReceived % nUpdate == 0) && prog != null)
				prog.setProgress(nReceived);
			
			// Adds to a sorted set.
			if (msg.endsWith("/")){
				// A trailing "/" marks a folder; the slash is kept so a later click can tell
				// folders from files.
				incomingDirs.add(msg.substring(2));
			} else {
				incomingFiles.add(msg.substring(2));
			}
		} else if (msg.charAt(1) == 'q'){
			// This message received indicates that server is about to send list of files.
			
			// Complete restart.
			try {
				// The payload after the two-character header is the entry count, so a header
				// followed by " 250" gives 250 and nUpdate 25; an unparseable count ignores the
				// message and keeps the old counters.
				nIncoming = Integer.parseInt(msg.substring(2).trim());
			} catch (NumberFormatException e){
				return;
			}
			nReceived = 0;
			nUpdate = nIncoming / 10;
			if (nUpdate == 0)
				nUpdate = 1;
			
			// prog exists only when an explorer request prepared it, so a count that arrives
			// without one updates no dialog.
			if (prog != null){
				prog.setMax(nIncoming);
				prog.setMessage("Loading " + nIncoming + " files...");
				prog.show();
			}
		} else if (msg.charAt(1) == 'v'){
			// This message received indicates that the server has received a 'favourites'
			// request and hence server is about to send list of favourite folders.
			atFavourites = true;
			// Favourites are the navigation root, so the folder stack is emptied.
			GlobalData.dirStack.clear();
			GlobalData.dirStackPointer = 0;
			if (lblCurFolder != null)
				lblCurFolder.setText("Favourites");
		} else if (msg.charAt(1) == EOT){
			// Rows list all folders first, then all files, each in the TreeSet's case-sensitive
			// string order.
			ArrayList<MediaExpRow> newList = new ArrayList<MediaExpRow>();
			// Sorted lists already
			Iterator<String> iter = incomingDirs.iterator();
			while(iter.hasNext()){
				String file = iter.next();
				newList.add(new MediaExpRow("dir",file));
			}
			iter = incomingFiles.iterator();
			while(iter.hasNext()){
				String file = iter.next();
				// The type comes from the last three characters, lowercased; "Song.MP3" gives
				// "mp3", and a two-letter extension keeps its dot (".rm"). Names shorter than three
				// characters get an empty extension and are shown as unknown.
				String ext = file.length() >= 3 ? file.substring(file.length()-3, file.length()).toLowerCase() : "";
				if (ext.equals("mp3") || ext.equals("wav") || ext.equals("m4a") || ext.equals("aac")
						|| ext.equals("m4p") || ext.equals("wma") || ext.equals("ogg"))
					newList.add(new MediaExpRow("audio",file));
				else if (ext.equals("avi") || ext.equals("mp4") || ext.equals("mpg") || ext.equals(".rm")
						|| ext.equals("m4v") || ext.equals("wmv") || ext.equals("mov") || ext.equals("3g2")
						|| ext.equals("vob") || ext.equals("3gp") || ext.equals("flv") || ext.equals("ogm"))
					newList.add(new MediaExpRow("vid",file));
				else
					newList.add(new MediaExpRow("unknown",file));
			}

			// End of message, perform UI update.
			if (prog != null)
				prog.dismiss();
			// Nulling the dialog means a later 'q' with no new request shows nothing.
			prog = null;
			nIncoming = 0;
			nReceived = 0;

			// setItemList swaps the adapter's row list; notifyDataSetChanged then redraws the list
			// from it.
			listAdapter.setItemList(newList);
			listAdapter.notifyDataSetChanged();				                
			// Unblocks explorer clicks that were blocked when the listing was requested.
			getSetIgnoreClicks(0);
			// An empty favourites listing means none are set, so the user is told where to add
			// them.
			if (atFavourites && newList.isEmpty())
				Toast.makeText(MediaExpAct.this, "Please specify favourite folders in server settings.", Toast.LENGTH_LONG).show();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onResume(){
		super.onResume();
		// With NO_CONNECTION only the lost-connection dialog is shown. The receiver is not
		// registered and no timer starts.
		if (GlobalData.connectionType == GlobalData.NO_CONNECTION){
			new AlertDialog.Builder(MediaExpAct.this)
			.setTitle("Connection error!")
			.setMessage("Connection to the server was lost.")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						GlobalData.cleanup();
						MediaExpAct.this.startActivity(new Intent(MediaExpAct.this, StartAct.class));
						MediaExpAct.this.finish();
					}
			}).show();
		} else {
			// Registration pairs with unregisterReceiver in onPause.
			IntentFilter filter = new IntentFilter(getString(R.string.received_msg_action_string));
	    	registerReceiver(inputConReceiver, filter);
	    	// Taken only when the setting is on and the lock is not already held.
	    	if (wakeLock != null && !wakeLock.isHeld() && GlobalData.isWakeLock)
	    		wakeLock.acquire();
	    	// This replaces the timer cancelled in onPause, since a cancelled Timer cannot be
	    	// rescheduled, or the one the layout started in onCreate, which is cancelled here.
	    	if (scrollTimer != null)
	    		scrollTimer.cancel();
	    	scrollTimer = new Timer();
			scrollTimer.schedule(new TimerTask() {			
				@Override
				public void run() {
					if (scrlSong.getScrollX() <= 0)
						scrollLeft = false;
					else if (scrlSong.getScrollX() == lastScrollPos)
						scrollLeft = true;
					
					MediaExpAct.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							lastScrollPos = scrlSong.getScrollX();
							
							if (scrollLeft)
								scrlSong.scrollBy(-15, 0);		
							else
								scrlSong.scrollBy(15, 0);
						}
					});
				}
			}, 600, 600);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Stops the marquee while paused; onResume builds a new timer.
		if (scrollTimer != null)
			scrollTimer.cancel();
		try {
			// unregisterReceiver throws IllegalArgumentException when onResume took the
			// NO_CONNECTION path and never registered. That case is ignored.
			unregisterReceiver(inputConReceiver);
		} catch (IllegalArgumentException e){
			// Do nothing
		}
		// Released only if held and the setting is still on.
		if (wakeLock != null && wakeLock.isHeld() && GlobalData.isWakeLock)
			wakeLock.release();
	}
	
	@Override
	public boolean onSearchRequested() {
	    // Returning false keeps the system search UI from opening.
	    return false;
	}
	
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.media_menu, menu); 
	    return true;
	} 
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Each screen switch starts the target activity and finishes this one.
		if (item.getItemId() == R.id.mnuMSwitchTPad){
			Intent intent = new Intent(this.getApplicationContext(), TouchPadAct.class);
	        startActivity(intent);
	        finish();			
		} else if (item.getItemId() == R.id.mnuMSwitchSettings){
			Intent intent = new Intent(this, SettingsAct.class);
	        startActivity(intent);
	        finish();	
		} else if (item.getItemId() == R.id.mnuMSwitchWand){
			Intent intent = new Intent(this, WandAct.class);
	        startActivity(intent);
	        finish();	
		} else if (item.getItemId() == R.id.mnuMMagnifier){
    		try  {
    			// Sent directly, failures ignored like sendString.
    			GlobalData.sendString("q");   
    		} catch (IOException e) { }
		} else if (item.getItemId() == R.id.mnuMKeybd){
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		} 
		// Returns true for every item, handled or not.
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always goes to the home screen rather than the previous activity.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			MediaExpAct.this.startActivity(new Intent(MediaExpAct.this, HomeAct.class));
			MediaExpAct.this.finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			// Volume keys step the phone's media volume or send the server command for the chosen
			// player; returning true keeps the system from also changing its own volume.
			if (GlobalData.selectedPlayer == PHONE){
        		GlobalData.adjustMediaVolume(audio, false);
        	} else {
        		if (GlobalData.selectedPlayer == DEFAULT)
					sendString("pdv-");
				else if (GlobalData.selectedPlayer == WMP)
					sendString("pwv-");
				else if (GlobalData.selectedPlayer == ITUNES)
					sendString("piv-");
        	}
			return true;
    	} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
    		if (GlobalData.selectedPlayer == PHONE){
        		GlobalData.adjustMediaVolume(audio, true);
        	} else {
        		if (GlobalData.selectedPlayer == DEFAULT)
					sendString("pdv+");
				else if (GlobalData.selectedPlayer == WMP)
					sendString("pwv+");
				else if (GlobalData.selectedPlayer == ITUNES)
					sendString("piv+");
        	}
			return true;
		} else {
			// Other keys are forwarded to the server and then still get the default handling.
			try {
				GlobalData.handleKeyInput(keyCode, event);
            } catch (IOException e) { }
			return super.onKeyDown(keyCode, event);
		}
		
	}
	
	//************************************ Array adapter ***********************************************
	
	private class MediaExpRow {	
		/**
		 * Key into thumbImgs for the row icon: "dir", "audio", "vid" or "unknown".
		 */
		private String imgKey;
		private String fileName;
		
		public MediaExpRow(String imgKey, String fileName) {
			this.imgKey = imgKey;
			this.fileName = fileName;
		}
		
		public String getFileName() { return fileName; }
	}
	
	/**
	 * All reads go through rows rather than the ArrayAdapter's own storage, so setItemList can
	 * swap the whole content. img and lblFile only hold the views of the latest getView call.
	 */
	private class MediaExpAdapter extends ArrayAdapter<MediaExpRow> {
		private ImageView img;
		private TextView lblFile;
		private List<MediaExpRow> rows = new ArrayList<MediaExpRow>();

		public MediaExpAdapter(Context context, int textViewResourceId, List<MediaExpRow> objects) {
            super(context, textViewResourceId, objects);
            // rows starts as the same list object the activity passed in.
            rows = objects;
        }
		
		public void setItemList(List<MediaExpRow> rows){
			// The old list is cleared before the swap; on the first call it is the activity's
			// listItems, which is emptied too.
			this.rows.clear();
			this.rows = rows;
		}

		@Override
		public int getCount() {
            // The count comes from rows, kept in line with getItem and getView.
            return this.rows.size();
        }

		@Override
		public void clear(){
			// Clears only rows, the list all the other overrides read.
			rows.clear();
		}
		
		@Override
        public MediaExpRow getItem(int index) {
            return this.rows.get(index);
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled row views are reused; a layout is inflated only when none is given.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) MediaExpAct.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.media_exp_list, null);
            }
            
            MediaExpRow mer = this.rows.get(position);
            if (mer != null) {
            	img = (ImageView)rowView.findViewById(R.id.imgMediaList);
    			lblFile = (TextView)rowView.findViewById(R.id.lblMediaList);
    			img.setImageBitmap(thumbImgs.get(mer.imgKey));
    			lblFile.setText(mer.getFileName());
            }
            return rowView;
        }
	}
}
