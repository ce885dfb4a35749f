package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Activity for finding and pairing with bluetooth devices
 *
 */
public class BluetoothAct extends Activity {

private BluetoothAdapter btAdapter;

private TextView lblSearching, lblPairedDevices;

private Set<BluetoothDevice> pairedDevices;
private String[] pairedNames;

private ArrayList<BluetoothDevice> listDiscoDevices;
private ArrayList<String> listDiscoNames;
private ListView lvDiscovered, lvPaired;
private Button btnDiscover;

private PowerManager.WakeLock wakeLock;
private ArrayAdapter<String> lvDiscoAdapter;

private boolean searching;

private Timer searchTimer;
private int searchCount;

private int indexSelected;

private ProgressDialog progConnecting;
private ConnectionThread connThread;

private BluetoothSocket socket;

/**
 * Must match the UUID of the service record the server advertises; the RFCOMM socket is looked up
 * by this value on the remote device.
 */
public static final String MY_UUID="2c4d21b6-a65f-4f96-a2a5-d97c8ad8c57f";

/**
 * Request codes for startActivityForResult; onActivityResult branches on them, so they must stay
 * distinct.
 */
public static final int ENABLE_BT_DISCO=0;
public static final int ENABLE_BT_PAIRED=1;

/**
 * Registered in onResume and unregistered in onPause, so found devices only reach the list while
 * this activity is in the foreground.
 */
private final BroadcastReceiver deviceFoundReceiver=new BroadcastReceiver() {
	public void onReceive(Context context, Intent intent) {
		BluetoothDevice btDevice;
		String action = intent.getAction();
		if(action.equals(BluetoothDevice.ACTION_FOUND)) {
			btDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if(btDevice!=null && btDevice.getName()!=null)//only add to list there is a name
				deviceFound(btDevice);
		}
	}
};

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.bluetooth_layout);

	AdRequest adr = new AdRequest();
	AdView adView = (AdView)this.findViewById(R.id.adViewBluetooth);
	adView.loadAd(adr);

	PowerManager pMgr = (PowerManager)getSystemService(Context.POWER_SERVICE);
	// Acquired in onResume and released in onPause, so the screen stays on (dimmed) only while
	// this activity is shown.
	wakeLock = pMgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"LazyRemoteLock");

	btnDiscover=(Button)findViewById(R.id.btnDiscover);
	lvDiscovered=(ListView)findViewById(R.id.listDevices);
	lblSearching=(TextView)findViewById(R.id.lblSearching);
	lblSearching.setVisibility(View.GONE);
	lblPairedDevices=(TextView)findViewById(R.id.lblPairedDevices);
	lblPairedDevices.setVisibility(View.GONE);
	lvPaired=(ListView)findViewById(R.id.listPaired);

	listDiscoNames=new ArrayList<String>();
	lvDiscoAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,listDiscoNames);
	listDiscoDevices=new ArrayList<BluetoothDevice>();
	searching=false;

	lvDiscovered.setAdapter(lvDiscoAdapter);

	btAdapter=BluetoothAdapter.getDefaultAdapter();
	// With no adapter, the listeners below are never installed, so no click can reach the code
	// that uses btAdapter.
	if(btAdapter==null) {
		btnDiscover.setEnabled(false);
		Toast.makeText(getApplicationContext(), "Bluetooth is not supported on this phone", Toast.LENGTH_SHORT).show();
	}
	else {
		pairedDevices=btAdapter.getBondedDevices();
		if(pairedDevices!=null && !pairedDevices.isEmpty()) {
			lblPairedDevices.setVisibility(View.VISIBLE);
			// Names follow the set's iteration order; listItemClicked maps a clicked position back
			// through pairedDevices.toArray(), so both traversals must give the same order.
			pairedNames=new String[pairedDevices.size()];//convert paired devices to array of just names
			int i=0;
			for(Iterator<BluetoothDevice> iter=pairedDevices.iterator(); iter.hasNext(); i++ ) {
				BluetoothDevice btd=iter.next();
				pairedNames[i]=btd.getName();
			}
			lvPaired.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, pairedNames));
		}


		//set up button to find devices
		btnDiscover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(searching) {//cancel the search
					lblSearching.setText("Finished");
					btAdapter.cancelDiscovery();
					searching=false;
					btnDiscover.setText("Find Devices");
					if(searchTimer!=null) {
						searchTimer.cancel();
						searchTimer=null;
					}
				}
				else if(!btAdapter.isEnabled()){
					Intent intentEnableBt=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// Discovery starts only after the user turns Bluetooth on; onActivityResult
					// with ENABLE_BT_DISCO repeats the start sequence below.
					startActivityForResult(intentEnableBt, ENABLE_BT_DISCO);
				}
				else {
					listDiscoDevices.clear();
					listDiscoNames.clear();
					lvDiscoAdapter.notifyDataSetChanged();
					// Stop any discovery already running before starting a new one; startDiscovery
					// returns false if it cannot start.
					btAdapter.cancelDiscovery();
					if(btAdapter.startDiscovery()) {
						lblSearching.setText("Searching");
						lblSearching.setVisibility(View.VISIBLE);
						btnDiscover.setText("Stop Search");
						searching=true;
						//set timer to wait until searching ends
						// A cancelled Timer cannot be reused, so each search creates a new one.
						// Ticks come at 0, 1, ... 9 s; the tenth tick, about 9 s after start, ends
						// the search. The timer thread may not touch views, so each tick is posted
						// to the UI thread.
						searchTimer=new Timer();
						searchCount=0;
						searchTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									public void run() {
										searchInterval();
										if(searchCount==10)//10 seconds
											finishedSearching(true);
									}
								});
							}
						}, 0, 1000);
					}
					else {
						Toast.makeText(BluetoothAct.this, "Could not start device discovery, please "+
								"try again or restart Bluetooth adapter.", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		//set list onclick listener that connects
		lvDiscovered.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				listItemClicked(position,true);
			}
		});

		// Paired devices are clickable only if no connection exists when the activity is created.
		if(lvPaired!=null && GlobalData.connectionType==GlobalData.NO_CONNECTION) {
			lvPaired.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					if(!btAdapter.isEnabled()) {
						// Stored so onActivityResult can repeat this click once Bluetooth has been
						// turned on.
						indexSelected=position;
						Intent intentEnableBt=new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(intentEnableBt, ENABLE_BT_PAIRED);
					}
					else {
						listItemClicked(position,false);
					}
				}
			});
		}

	}//end else, bluetooth is supported
}

/**
 * This is called when an item in one of the listviews of discovered/paired
 * devices is clicked
 * @param position Item position in list
 * @param discoList Whether the list items clicked is the list of discovered devices
 */
synchronized public void listItemClicked(int position, final boolean discoList) {
	// Discovery is stopped before connecting because a running discovery competes with the
	// connection attempt. It is called even when no search is running.
	finishedSearching(false);
	final BluetoothDevice selectedDevice;
	if(discoList)
		selectedDevice=listDiscoDevices.get(position);
	else
		selectedDevice=(BluetoothDevice)pairedDevices.toArray()[position];
	new AlertDialog.Builder(this)
	.setMessage("Are you sure you want to connect to "+selectedDevice.getName()+"?")
	.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			//connect to ensure it is paired
			runOnUiThread(new Runnable() {
				public void run() {
					// A new thread every time, since a Thread can only be started once.
					connThread=new ConnectionThread();
					connThread.setServerDevice(selectedDevice);
					progConnecting=ProgressDialog.show(BluetoothAct.this, "Connecting...",
							"Please pair with the device when prompted", true,true,
							new DialogInterface.OnCancelListener(){
								// Closing the socket makes a blocking connect() in
								// ConnectionThread fail with IOException, which ends the attempt.
								public void onCancel(DialogInterface dialog) {
									if(connThread!=null) {
										if(socket!=null) {
											try {socket.close();}
											catch(IOException e) {}
										}
										connThread=null;
										progConnecting.dismiss();
									}
								}//end onCancel
					});
					connThread.start();
				}
			});//end runOnUiThread

		}//end onClick
	})//end positive button listener
	.setNegativeButton("No",null)
	.show();
}

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
}

@Override
public void onResume() {
	super.onResume();
	if(wakeLock!=null && !wakeLock.isHeld())//acquire wake lock
		wakeLock.acquire();
	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	registerReceiver(deviceFoundReceiver, filter);
	SharedPreferences settings=getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE);
	// Settings are reloaded every time the activity returns to the foreground.
	GlobalData.setup(settings);
	DisplayMetrics metrics=new DisplayMetrics();
	this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	// Must come after GlobalData.setup, which resets screenDensity to 0.
	GlobalData.screenDensity=metrics.densityDpi;
}

@Override
public void onPause() {
	super.onPause();
	if(wakeLock!=null && wakeLock.isHeld())//release wake lock
			wakeLock.release();
	// Pairs with registerReceiver in onResume; unregistering a receiver that is not registered
	// throws IllegalArgumentException.
	unregisterReceiver(deviceFoundReceiver);
	// Stops ticks while paused.
	if(searchTimer!=null) {
		searchTimer.cancel();
		searchTimer=null;
	}
	if(btAdapter!=null)
		btAdapter.cancelDiscovery();//in case search is running
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back always goes to StartAct and finishes this activity instead of the default back
	// behaviour.
	if(keyCode==KeyEvent.KEYCODE_BACK) {//on back press return to the start activity
		startActivity(new Intent(this, StartAct.class));
		finish();
		return true;
	}
	else
		return super.onKeyDown(keyCode, event);
}

/**
 * Called to show that searching has finished
 * @param timeout Whether searching stopped because of timing out
 */
public void finishedSearching(boolean timeout) {
	lblSearching.setText("Finished");
	btnDiscover.setText("Find Devices");
	searching=false;
	btAdapter.cancelDiscovery();
	// Cancelled but not nulled; a new search always replaces it.
	if(searchTimer!=null)
		searchTimer.cancel();
	if(timeout) {
		if(listDiscoDevices.isEmpty())
			Toast.makeText(this, "No devices found, make sure nearby devices are on and set to discoverable", Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, "Search complete, found "+listDiscoDevices.size()+" devices.", Toast.LENGTH_SHORT).show();
	}
}

/**
 * Adds a dot to lblSearching and increments count. Called every second while searching
 * by timer in UI thread.
 */
public void searchInterval() {
	searchCount++;
	// Dots cycle with the count: 1 to 4 append one dot each ("Searching...."), 5 resets to
	// "Searching", 6 adds a dot again, and so on.
	if(searchCount%5==0)//every 5 seconds replace all text, add . otherwise
		lblSearching.setText("Searching");
	else
		lblSearching.append(".");
}

/**
 * Used to add a newly discovered device to the ListView. Checks if there is already a device in
 * the list with the same address, if so it is replaced by the new device object, otherwise the
 * device is added to the end of the list.
 * @param device The new device to be added
 */
synchronized private void deviceFound(BluetoothDevice device) {
	// Devices are keyed by address because ACTION_FOUND can report the same device more than once.
	// Both lists stay in step by index, so a clicked position selects the matching device.
	Iterator<BluetoothDevice> iter=listDiscoDevices.iterator();
	int count=0;
	boolean replaced=false;
	while(iter.hasNext()) {
		BluetoothDevice inList=iter.next();
		if(inList.getAddress().equals(device.getAddress())) {//replace the existing device in list with new one found
			// set() does not change the list's structure, so the iterator does not throw
			// ConcurrentModificationException.
			listDiscoDevices.set(count, device);
			listDiscoNames.set(count, device.getName());
			replaced=true;
		}
		count++;
	}
	if(!replaced) {//add new device at end of list
		listDiscoDevices.add(device);
		listDiscoNames.add(device.getName());
	}
	lvDiscoAdapter.notifyDataSetChanged();//update listview
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Same start sequence as the Find Devices button, run once Bluetooth is on.
	if(requestCode==ENABLE_BT_DISCO) {//called when enable adapter for discover devices returns
		if(resultCode==RESULT_OK) {
			btAdapter.cancelDiscovery();
			listDiscoDevices.clear();
			listDiscoNames.clear();
			lvDiscoAdapter.notifyDataSetChanged();
			if(btAdapter.startDiscovery()) {
				lblSearching.setText("Searching");
				lblSearching.setVisibility(View.VISIBLE);
				btnDiscover.setText("Stop Search");
				searching=true;
				//set timer to wait until searching ends
				searchTimer=new Timer();
				searchCount=0;
				searchTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								searchInterval();
								if(searchCount==10)//10 seconds
									finishedSearching(true);
							}
						});
					}
				}, 0, 1000);
			}
			else
				Toast.makeText(this, "Could not start device discovery, please "+
						"try again or restart Bluetooth.", Toast.LENGTH_SHORT).show();
		}
		else {
			Toast.makeText(this, "Discovery failed", Toast.LENGTH_SHORT).show();
		}
	}
	else if(requestCode==ENABLE_BT_PAIRED) {//enable adapter for paired devices
		if(resultCode==RESULT_OK) {
			btAdapter.cancelDiscovery();
			listItemClicked(indexSelected,false);
		}
		else
			Toast.makeText(this, "Failed to turn Bluetooth on", Toast.LENGTH_SHORT).show();
	}
}

@Override
public boolean onSearchRequested() {
	// Returning false keeps the search key from opening the search UI.
	return false;
}

/**
 * Connects to the selected server device on a separate thread.
 *
 */
private class ConnectionThread extends Thread {
	private BluetoothDevice serverDevice;
	
	public void setServerDevice(BluetoothDevice device) {
		serverDevice=device;
	}

	@Override
	public void run() {
		BluetoothSocket btSocket=null;
		try {
			// Kept in the activity field so the progress dialog's cancel handler can close it.
			btSocket=socket=serverDevice.createRfcommSocketToServiceRecord(UUID.fromString(MY_UUID));
			btSocket.connect();
			// An attempt cancelled before its socket existed fails here.
			if(connThread!=this)
				throw new IOException();
			// Any IOException skips this call and leaves connectionType as it was, so the UI step
			// below reports failure.
			GlobalData.bluetoothConnected(serverDevice,btSocket);
		}
		catch(IOException e) {
			// the failed attempt's own socket, which a newer attempt may have replaced in the field
			if(btSocket!=null)
				try {btSocket.close();}
				catch(IOException e2) {}
		}
		finally {
			if(progConnecting!=null)
				progConnecting.dismiss();
		}
		
		runOnUiThread(new Runnable () {
			public void run() {
				// Success is judged from the global connection type, not from anything local to
				// this thread.
				if(GlobalData.connectionType==GlobalData.TYPE_BLUETOOTH) {//connected
					btnDiscover.setEnabled(false);
					lvPaired.setOnItemClickListener(null);
					lblSearching.setText("Connected to "+serverDevice.getName());
					Intent intent=new Intent(BluetoothAct.this, ReceiverServ.class);
					startService(intent);//start the receiver service for bluetooth messages
					//make next activity available
					AlertDialog.Builder builder=new AlertDialog.Builder(BluetoothAct.this);
					builder.setTitle("Connection successful!")
					.setMessage("You are now connected to the server.")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							runOnUiThread(new Runnable() {
								public void run() {
									startActivity(new Intent(BluetoothAct.this,HomeAct.class));
									// Finished so that going back from HomeAct does not return
									// here.
									BluetoothAct.this.finish();//remove this activity from stack
								}
							});
						}
					})
					.show();
				}
				else {//error connecting
					new AlertDialog.Builder(BluetoothAct.this)
					.setMessage("Failed to connect. Make sure the server program is " +
							"running on the device you wish to connect with.")
					.setPositiveButton("Ok",null)
					.show();
				}
			}
		} );

	}
	
}//end ConnectionThread

}
