package com.brivelin.android.mouseControl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Holds global information needed to transmit signals
 *
 */
public class GlobalData {
	public static final int PORT=4579;
	
	public static final int NO_CONNECTION=0, TYPE_WIFI=1, TYPE_BLUETOOTH=2;
	
	public static int connectionType=NO_CONNECTION;
	
	public static boolean showPro=true;
	
	//Bluetooth
	public static BluetoothSocket bluetoothSocket;
	public static OutputStreamWriter btOut;
	
	public static BluetoothDevice bluetoothServerDevice;
	
	public static Socket tcpSocket;
	public static OutputStreamWriter tcpOut;
	public static InputStream tcpIn;
	
	//settings
	public static boolean autoKeyboard, sfx, isWakeLock, clickNDrag;
	
	public static float tPadSensitivity;
	
	public static int sensorSpeed, wandArrowSpeed;
	
	public static long wandIdleTime;
	
	//Music
	public static int selectedPlayer, selectedPlayOption;
	
	public static String currentSong;
	
	//Media Explorer
	public static String currentDir;
	public static ArrayList<String> dirStack;
	public static int dirStackPointer;
	
	public static boolean explorerShowing;
	
	//other setup data
	public static int screenDensity;
	
	/**
	 * Called to assign bluetooth members global data and set connectionType
	 * @param server Reference to Bluetooth server
	 * @param btSocket Reference to Bluetooth socket
	 * @throws IOException 
	 */
	public static final void bluetoothConnected(BluetoothDevice server, BluetoothSocket btSocket) throws IOException {
		// Only one transport is live at a time; the WiFi fields are cleared before the Bluetooth
		// ones are set.
		tcpSocket=null;
		tcpOut=null;
		
		connectionType=TYPE_BLUETOOTH;
		bluetoothSocket=btSocket;
		bluetoothServerDevice=server;
		// UTF-16LE writes every char as two bytes, little-endian, with no byte order mark; for
		// example "a\n" becomes 4 bytes. The server must decode the same way.
		btOut=new OutputStreamWriter(bluetoothSocket.getOutputStream(),Charset.forName("UTF-16LE"));
	}
	
	public static final void wifiConnected(Socket tcpSock, InputStream in) throws IOException {
		bluetoothSocket=null;
		bluetoothServerDevice=null;
		btOut=null;
		
		connectionType=TYPE_WIFI;
		tcpSocket=tcpSock;
		
		// Nagle's algorithm is turned off so short messages are sent at once. A timeout of 0 means
		// reads never time out.
		tcpSocket.setTcpNoDelay(true);
		tcpSocket.setTrafficClass(0x10);
		tcpSocket.setSoTimeout(0);
		tcpOut=new OutputStreamWriter(tcpSocket.getOutputStream(),Charset.forName("UTF-16LE"));
		tcpIn=in;
	}
	
	/**
	 * Used to send messages to the connected server over WiFi or Bluetooth. In both cases
	 * '\n' is used to indicate end of string
	 * @param message The string to be sent
	 * @throws IOException Thrown if connection type is none, or there were errors writing to connection
	 */
	public static final synchronized void sendString(String message) throws IOException {
		// Synchronized so messages from different threads do not interleave. Each message ends
		// with '\n' and is flushed right away. With NO_CONNECTION an IOException is thrown.
		if(connectionType==TYPE_WIFI) {
			message+="\n";
			tcpOut.write(message,0,message.length());
			tcpOut.flush();
		}
		else if(connectionType==TYPE_BLUETOOTH) {
			message+="\n";
			btOut.write(message,0,message.length());
			btOut.flush();
		}
		else
			throw new IOException();
	}
	
	/**
	 * Increments or decrements the volume of the supplied AudioManagers music stream by one step
	 * @param am The audio manager to use
	 * @param up Whether to increase or decrease the volume
	 */
	public final static void adjustMediaVolume(AudioManager am, boolean up) {
		int maxVol=am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int curVol=am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// One step is a whole-number eleventh of the maximum; for example, a max of 15 gives a
		// step of 1. If the max is below 11 the step is 0 and the volume stays as it is.
		int gap=maxVol/11;
		if(up) {
			curVol+=gap;
			if(curVol>maxVol)
				curVol=maxVol;
		}
		else {
			curVol-=gap;
			if(curVol<0)
				curVol=0;
		}
		am.setStreamVolume(AudioManager.STREAM_MUSIC, curVol, AudioManager.FLAG_SHOW_UI);
	}
	
	/**
	 * Sets or gets the music play option
	 * @param option If between 0 and 4 sets the new option, otherwise just gets the current option
	 * @return The current option
	 */
	synchronized public static int getSetPlayOption(int option) {
		// Only 0 to 4 are stored; any other value, such as -1, just reads the current option.
		if(option>=0 && option<5)
			selectedPlayOption=option;
		return selectedPlayOption;
	}
	
	/**
	 * Gets or sets the current song that is playing from music player
	 * @param setNew Whether to set the current song to a new string or get it
	 * @param newSong The new song
	 * @return Current song
	 */
	synchronized public static String getSetCurrentSong(boolean setNew, String newSong) {
		if(setNew)
			currentSong=newSong;
		return currentSong;
	}
	
	/**
	 * Translates a key event from the system and sends it to the server
	 * @param keyCode The key code of the pressed key
	 * @param event The key event
	 * @throws IOException So errors sending are passed on
	 */
	synchronized public static void handleKeyInput(int keyCode, KeyEvent event) throws IOException {
		// Key codes 7 to 16 are KEYCODE_0 to KEYCODE_9, sent by code; for example, the 0 key is
		// sent as "ki7".
		if(keyCode>=KeyEvent.KEYCODE_0 && keyCode<=KeyEvent.KEYCODE_9)//number keys
			sendString("ki"+keyCode);
		else if(keyCode==KeyEvent.KEYCODE_SEARCH)
			sendString("q");
		else {
			int uniChar=event.getUnicodeChar();
			// Keys that produce a character are sent as "kc" plus the character. Enter, and keys
			// with no character, are sent as "ki" plus the key code.
			if(uniChar!=0 && keyCode!=KeyEvent.KEYCODE_ENTER)
				sendString("kc"+(char)uniChar);
			else
				sendString("ki"+keyCode);
		}
	}
	
	/**
	 * Resets all connection information and things changed during runtime by the program.
	 * Synchronized like sendString, so a send in progress never finds its writer gone.
	 */
	public static synchronized void cleanup() {
		connectionType=NO_CONNECTION;
		if(bluetoothSocket!=null)
			try {
				// Closing the writer also closes the socket's output stream before the socket
				// itself is closed.
				if(btOut!=null)
					btOut.close();
				bluetoothSocket.close();
			}
			catch(IOException e) {}
		btOut=null;
		bluetoothServerDevice=null;
		bluetoothSocket=null;
		
		if(tcpSocket!=null)
			try {
				if(tcpIn!=null)
					tcpIn.close();
				tcpSocket.close();
			}
			catch(IOException e) {}
		tcpIn=null;
		tcpOut=null;
		
		selectedPlayer=0;
		selectedPlayOption=0;
		currentSong=null;
		
		currentDir=null;
		if(dirStack!=null)
			dirStack.clear();
		dirStack=null;
		dirStackPointer=0;
		screenDensity=0;
		showPro=true;
	}
	
	/**
	 * Loads settings into globalData from SharedPreferences
	 * @param settings The SharedPreferences to load from
	 */
	public static void setup(SharedPreferences settings) {
		// While "default" is true, the saved values are ignored and the built-in defaults are
		// used.
		boolean defaults=settings.getBoolean("default",true);
		
		if(defaults) {
			autoKeyboard=true;
			sfx=true;
			isWakeLock=true;
			tPadSensitivity=1.5f;
			clickNDrag=false;
			wandIdleTime=15000;
			sensorSpeed=1;
			wandArrowSpeed=5;
		}
		else {
			autoKeyboard=settings.getBoolean("autoKeyboard",true);
			sfx=settings.getBoolean("sfx",true);
			isWakeLock=settings.getBoolean("isWakeLock",true);
			tPadSensitivity=settings.getFloat("tPadSens", 1.5f);
			clickNDrag=settings.getBoolean("clickNDrag",false);
			wandIdleTime=settings.getLong("wandIdleTimer",15000);
			sensorSpeed=settings.getInt("sensorSpeed",1);
			wandArrowSpeed=settings.getInt("wandArrowSpeed", 5);
		}
		
		//set defaults for others
		connectionType=NO_CONNECTION;
		selectedPlayer=0;
		selectedPlayOption=0;
		currentSong="";
		currentDir="Favourites";
		dirStack=new ArrayList<String>();
		dirStackPointer=0;
		screenDensity=0;
		showPro=true;
	}
}
