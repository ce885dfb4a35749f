package com.brivelin.android.mouseControl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class WifiAct extends Activity
{
	private int curSelected;
	private int numActiveAttempts;
	
	// volatile: the connect task spins on it until a password dialog button sets it
	private volatile boolean sentPswd;
	private boolean hostFound;
	private boolean finishedPing;
	
	private CheckBox chkScanOneHost;
	private Button btnConnect;
	private Button btnScan;
	private EditText edtIp;
	private ListView listIpAddresses;
	private ArrayList <SocketData> ipListData;	// the data shown in the list
	private ArrayAdapter<SocketData> listAdapterIp;
	private ProgressDialog prog;

	private String ipMask;	// Example: 192.168.0.
	
	private PowerManager.WakeLock wakeLock;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.wifi_layout);
		
		AdRequest ar = new AdRequest();
		AdView adView = (AdView) findViewById(R.id.adViewWifi);
		adView.loadAd(ar);
		
		//keep the device awake
		PowerManager pman = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pman.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LazyRemoteLock");
		
		hostFound = false;
		finishedPing = false;
		numActiveAttempts = 0;
		
		chkScanOneHost = (CheckBox) findViewById(R.id.chkScanOneHost);
		
		ipListData = new ArrayList <SocketData>();
		listIpAddresses = (ListView) findViewById(R.id.listWifiDevices);
		listAdapterIp = new ArrayAdapter <SocketData> (this, android.R.layout.simple_list_item_1, ipListData);
		listIpAddresses.setAdapter(listAdapterIp);
		
		curSelected = -1;
		
		listIpAddresses.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				curSelected = position;
				edtIp.setText(ipListData.get(curSelected).ip);
			}
		});
		
		final WifiManager wifiMan = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		//Make sure we are connected to a WIFI router, else, notify the user and send them back.
		if(wInfo.isConnected() == false)
		{
			new AlertDialog.Builder(WifiAct.this)
				.setMessage("You must connect to a local WiFi network before continuing.")
				.setTitle("WiFi Error!")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					startActivity(new Intent(WifiAct.this, StartAct.class));
					finish();
				}
			})
			.setCancelable(false)
			.show();
		}
		
		int iter;
		int end;
		
		//The ip Address is in byte form originally. We need this in the form 127.0.0.1
		//just to convert it to binary form then take decimal digits out 8 at a time.
		String binIp = Integer.toBinaryString(wifiMan.getConnectionInfo().getIpAddress());
		
		//The ipMask will contain the ip address to scan without the last digit. (e.g. "192.168.0.")
		ipMask = "";
		
		iter = binIp.length()-8;
		end = binIp.length();
		
		// only the first three octets belong to the mask
		while(end > 7 && end > binIp.length() - 24)
		{
			ipMask += Integer.parseInt(binIp.substring(iter, end), 2) + ".";
			iter -= 8;
			end -= 8;
		}
		
		btnConnect = (Button) findViewById(R.id.btnWifiConnect);
		btnScan = (Button) findViewById(R.id.btnScanNetwork);
		edtIp = (EditText) findViewById(R.id.edtWifiIP);
		
		btnScan.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				clearSocketData();
				listAdapterIp.notifyDataSetChanged();
				numActiveAttempts = 0;
				edtIp.setText("");
				// Clears the one-host flag so a new scan can add a host again.
				getSetHostFound(0);
				
				prog = new ProgressDialog(WifiAct.this);
				prog.setTitle("Please wait");
				prog.setMessage("Scanning network...");
				prog.setCancelable(false);
				prog.setIndeterminate(false);
				prog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				prog.setMax(255);
				prog.setProgress(0);
				prog.show();
				
				new ScanNetwork().execute(ipMask);
			}
		});
		
		btnConnect.setOnClickListener(new OnClickListener() 
		{	
			public void onClick(View v) 
			{
				prog = new ProgressDialog(WifiAct.this);
				prog.setTitle("Please Wait");
				prog.setMessage("Connecting...");
				prog.setCancelable(false);
				prog.show();
				getSetFinishedPing(0);
				new AttemptConnection().execute(curSelected);
			}
		});
	}
	
	/**
	 * 0 clears the flag, 1 sets it, and any other value (2 is used) only reads it. It is
	 * synchronized because the ping tasks run on other threads.
	 */
	public synchronized boolean getSetHostFound(int val)
	{
		if(val == 0)
			hostFound = false;
		else if(val == 1)
			hostFound = true;
		
		return hostFound;
	}
	
	public synchronized boolean getSetFinishedPing(int val)
	{
		if(val == 0)
			finishedPing = false;
		
		else if(val == 1)
			finishedPing = true;
		
		return finishedPing;
	}
	
	/**
	 * -1 decrements, 1 increments, and any other value (0 is used) only reads the count.
	 */
	public synchronized int incDecGetNumActiveAttempts(int val)
	{
		if(val == -1)
			numActiveAttempts--;
		else if(val == 1)
			numActiveAttempts++;
		
		return numActiveAttempts;
	}
	
	/**
	 * A non-null sd is added. In one-host mode only the first host found is kept. A negative index
	 * returns null rather than an entry.
	 */
	public synchronized SocketData getAddSocketData(SocketData sd, int index)
	{
		if(sd != null)
		{
			if(chkScanOneHost.isChecked())
			{
				if(!getSetHostFound(2))
				{
					ipListData.add(sd);
					getSetHostFound(1);
				}
			}
			else
				ipListData.add(sd);
		}
		
		if(index >= 0)
			return ipListData.get(index);
		
		else 
			return null;
	}
	
	public void clearSocketData()
	{
		// Each entry's stream and socket are closed before the entries are dropped.
		for(int i = 0; i < ipListData.size(); i++)
			getAddSocketData(null, i).clear();
		
		ipListData.clear();
		// the old selection no longer refers to an entry in the list
		curSelected = -1;
		listAdapterIp.notifyDataSetChanged();
	}
	
	// Description: Used to scan the network in according to ipMask
	private class ScanNetwork extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... ipMask) 
		{	
			for(int i = 0; i < 256; i++)
			{
				// This stops early only in one-host mode, once the first server has been added.
				if(getSetHostFound(2))
					break;
				
				// At most 50 pings run at once. When all slots are busy, i-- retries the same
				// address on the next pass instead of skipping it.
				if(incDecGetNumActiveAttempts(0) < 50)
				{
					//every so often this method will be called in order to avoid unnecessary UI updates.
					if((i % 25) == 0)
						prog.setProgress(i);
					
					// The pings run on the thread pool: on a serial default executor they would
					// wait behind this task for ever.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						new PingAddress().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ipMask[0]+i);
					else
						new PingAddress().execute(ipMask[0]+i);
					incDecGetNumActiveAttempts(1);
				}
				else
					i--;
			}
			
			// Pings still under way may yet find a server, so the result waits for them (in
			// one-host mode only until the first server is found).
			while(incDecGetNumActiveAttempts(0) > 0 && !getSetHostFound(2)){}
			
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					prog.dismiss();
					listAdapterIp.notifyDataSetChanged();
					if(ipListData.size() == 0)
					{
						Toast.makeText(WifiAct.this, "Could not find any Available server programs on this network.\n" +
								"Make sure you are on the correct network and that the server program is running.", 
								Toast.LENGTH_LONG).show();
					}
				}
			});
			return null;
		}
	}
	
	private class PingAddress extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String ... ip) 
		{
			Socket s = new Socket();
			try
			{
				// GlobalData.PORT is the server port. Connect gives up after 2 s and each read after 3
				// s, so a silent address frees its slot within about 5 s.
				SocketAddress sockAddr = new InetSocketAddress(ip[0], GlobalData.PORT);
				s.connect(sockAddr, 2000);  // 2 sec timeout
				s.setSoTimeout(3000);
				
				PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), Charset.forName("UTF-16LE")));
				InputStream in = s.getInputStream();
				
				out.println("ping");
				out.flush();
				
				String reply = getReply(in);
				// A first char of (char)6 means a server answered; the rest of the reply is its
				// name, shown in the list.
				if(reply.charAt(0) == (char)6)
				{
					// The socket stays open inside the list entry, so the read timeout is lifted
					// for the long-lived connection.
					s.setSoTimeout(0);
					// Added on the UI thread, with the list told at once, since the list may lay
					// out at any time during the scan.
					final SocketData found = new SocketData(s, ip[0], in, reply.substring(1));
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							getAddSocketData(found, -1);
							listAdapterIp.notifyDataSetChanged();
						}
					});
				}
				else
					s.close();
				
				getSetFinishedPing(1);
			}
			catch(IOException e)
			{
				//We are not concerned with ping failure, only that its socket is closed.
				try { s.close(); } catch(IOException e2) {}
			}
			
			//just to make sure we don't cause this thread to stall incase an exception is thrown on the above code
			incDecGetNumActiveAttempts(-1);
			getSetFinishedPing(1);
			return null;
		}
	}
	
	private class AttemptConnection extends AsyncTask<Integer, Void, Void>
	{
		@Override
		protected Void doInBackground(Integer ... index) 
		{	
			Socket s = null;
			try
			{
				InputStream in;
				PrintWriter out;
				
				// A curSelected of -1 gets null back, and the address typed in edtIp is dialed
				// instead of a scanned socket.
				SocketData sd = getAddSocketData(null, index[0]);
				
				if(sd == null)
				{
					SocketAddress sockAddr = new InetSocketAddress(edtIp.getText().toString(), GlobalData.PORT);
					s = new Socket();
					s.connect(sockAddr, 2000);  // 2 sec timeout
					s.setSoTimeout(3000);
					in = s.getInputStream();
				}
				else
				{
					s = sd.s;
					in = sd.in;
				}
				
				out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), Charset.forName("UTF-16LE")));
				
				out.println("ping");
				out.flush();
				
				if(getReply(in).charAt(0) == (char)6)
				{
					s.setSoTimeout(0);
					
					GlobalData.wifiConnected(s, in);
					GlobalData.sendString("Connect");
					// This is a single raw byte, not a getReply string. 6 means accepted and 5
					// means a password is needed. Any other value goes to finally, which only
					// dismisses the dialog.
					int replyCode = in.read();
					
					if(replyCode == 6)
					{
						runOnUiThread(new Runnable()
						{
							public void run() 
							{
								new AlertDialog.Builder(WifiAct.this)
								.setTitle("Connection successful!")
								.setMessage("You are now connected to the server.")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										startActivity(new Intent(WifiAct.this, HomeAct.class));
										finish();
									}
								})
								.setCancelable(false)
								.show();
								
								Intent servIntent = new Intent(WifiAct.this, ReceiverServ.class);
								startService(servIntent);
							}
						});
					}
					else if(replyCode == 5)
					{
						runOnUiThread(new Runnable()
						{
							public void run() 
							{
								final EditText edtPswd = new EditText(WifiAct.this);
								edtPswd.setTransformationMethod(new PasswordTransformationMethod());
								
								AlertDialog.Builder pswdAlert = new AlertDialog.Builder(WifiAct.this);
								pswdAlert.setView(edtPswd)
									.setTitle("Password")
									.setMessage("This server requires a password for connection")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which) 
										{
											String pswd = edtPswd.getText().toString();
											
											// An empty password is sent as "p", the same as
											// Cancel, so the server always gets a reply.
											if(pswd.length() == 0)
												pswd = "p";
											
											try 
											{
												GlobalData.sendString(pswd);
											} 
											catch (IOException e) 
											{
												//Oh well, we'll figure it out eventually
											}
											// Set even when the send failed: the connect task
											// then fails on its next read.
											sentPswd = true;
										}
									})
									.setCancelable(false)
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int which) 
										{
											sentPswd = true;
											
											try 
											{
												GlobalData.sendString("p");
											} 
											catch (IOException e) 
											{
												// Oh well, we'll figure it out eventually
											}
										}
									});
								
								pswdAlert.show();
							}
						});
						
						// This worker thread spins until a dialog button sets sentPswd, then
						// clears it for the next attempt.
						while(sentPswd == false){}
						sentPswd = false;
						
						// The server must confirm the password with 6; anything else takes the
						// failure path.
						if(in.read() != 6)
							throw new IOException();
						
						runOnUiThread(new Runnable()
						{
							public void run() 
							{
								new AlertDialog.Builder(WifiAct.this)
								.setTitle("Connection successful!")
								.setMessage("You are now connected to the server.")
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int which) 
									{
										startActivity(new Intent(WifiAct.this, HomeAct.class));
										finish();
									}
								})
								.setCancelable(false)
								.show();
								
								Intent servIntent = new Intent(WifiAct.this, ReceiverServ.class);
								startService(servIntent);
							}
						});
					}
				}
				else
					throw new IOException();
			}
			catch(IOException e)
			{
				// A typed address's socket is not in the list, so it is closed here.
				if(s != null)
					try { s.close(); } catch(IOException e2) {}
				runOnUiThread(new Runnable()
				{
					public void run() 
					{
						Toast.makeText(WifiAct.this, "Failed to connect.", Toast.LENGTH_SHORT).show();
						edtIp.setText("");
						// GlobalData is cleaned up and set up again as in onResume, so a later
						// attempt starts from the same state.
						GlobalData.cleanup();
						WifiAct.this.clearSocketData();
						
						GlobalData.setup(getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE));
						DisplayMetrics dispMets = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(dispMets);
						GlobalData.screenDensity = dispMets.densityDpi;
					}
				});
			}
			finally
			{
				runOnUiThread(new Runnable()
				{
					public void run() 
					{
						prog.dismiss();
					}
				});
			}
			
			return null;
		}
		
	}
	
	//Name:	  getReply
	//Type:	  private helper
	//Purpose: Used to read a reply from the server
	//Input:   in --> the inputstream to read the reply from
	//Return:  The reply read
	private String getReply(InputStream in) throws IOException
	{
		// A reply longer than 256 bytes, or a closed stream, raises IOException. 0x04 ends the
		// reply and is not stored.
		byte [] byteReply = new byte[256];
		int input;													// IO Buffer
		int replyIter = 0;											// Position in reply array
		boolean end = false;										// Whether or not the EOT was found.
		
		while(end == false)
		{
			input = in.read();
			if(input == 0x04)
			{
				end = true;
				break;
			}
			if(input == -1) // If -1 was read then the connection was lost.
				throw new IOException();
			if(replyIter >= byteReply.length) // Reply does not fit in the buffer.
				throw new IOException();
			
			byteReply[replyIter++] = (byte)input;
		}
		
		// The bytes are UTF-16LE, matching the writer, so "A" arrives as 0x41 0x00.
		return new String(byteReply, 0, replyIter, "UTF-16LE");
	}
	
//*******************************************************************		
//***************************Long Term Functions*********************
//*******************************************************************
	// SocketData Class is a class who's purpose is to provide a clean and easy way to push different 
	// data into the listview.
	private class SocketData
	{
		private Socket s;
		private String ip;
		private InputStream in;
		private String name;
		
		public SocketData(Socket s, String ip, InputStream in, String name)
		{
			this.s = s;
			this.ip = ip;
			this.in = in;
			this.name = name;
		}
		
		public void clear()
		{
			ip = null;
			name = null;
			try {
				in.close();
				s.close();
			} catch (IOException e) {}
		}
		
		public String toString()
		{
			// ArrayAdapter shows toString(), so the list shows the server name rather than the
			// address.
			return name;		// Return the text string representation of object
		}
	}
	
//*******************************************************************		
//***************************Activity Specific*********************
//*******************************************************************
	@Override
	public boolean onSearchRequested()
	{
		// Returning false keeps the search key from opening search here.
		return false;
	}
	
	@Override
	public	void onPause()
	{
		super.onPause();
		
		// The isHeld checks keep acquire and release paired. The lock counts references, and
		// releasing a lock that is not held throws.
		if(wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
	}
	
	@Override
	public	void onResume()
	{
		super.onResume();
		if(wakeLock!= null && !wakeLock.isHeld())
			wakeLock.acquire();
	
		getSetHostFound(0);	
		
		GlobalData.setup(getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE));
		
		DisplayMetrics dispMets = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dispMets);
		GlobalData.screenDensity = dispMets.densityDpi;
	}
	
	@Override
	public void onConfigurationChanged(Configuration conf)
	{
	    super.onConfigurationChanged(conf);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
	    if(keyCode == KeyEvent.KEYCODE_BACK)
	    {
	    	startActivity(new Intent(this, StartAct.class));
	    	finish();
	    	
	    	// Returning true stops the default back handling, so only StartAct is opened.
	    	handled=true;
	    }
	    else 
	    	handled = super.onKeyDown(keyCode, event);
	    
	    return handled;
	}
}
