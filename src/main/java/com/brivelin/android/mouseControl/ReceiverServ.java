package com.brivelin.android.mouseControl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReceiverServ extends Service {

	private Intent intent;
	private String actionString;
	private ConnectionLoop connectionLoop;
	private boolean isRunning;
	private InputStream inStream;
	
	protected WifiManager.WifiLock wifiLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		actionString = getString(R.string.received_msg_action_string);
		registerReceiver(rcvMediaAction, new IntentFilter(getString(R.string.phone_media_action_string)));
		registerReceiver(rcvPhoneState, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		registerReceiver(rcvDisconnect, new IntentFilter(getString(R.string.disconnected_action_string)));		
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiLock = wm.createWifiLock("wifiLock");
		isRunning = false;
	}
	
	/**
	 * Starts the main receiving loop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (GlobalData.connectionType == GlobalData.TYPE_BLUETOOTH) {//Bluetooth.
			try {
				isRunning = true;
				inStream = GlobalData.bluetoothSocket.getInputStream();
				connectionLoop = new ConnectionLoop(false);
				connectionLoop.start();
			} catch (IOException e) {// No loop runs: reported as a lost connection, as the loop does.
				isRunning = false;
				GlobalData.connectionType = GlobalData.NO_CONNECTION;
				sendBroadcast(new Intent(actionString).putExtra("msg", "ec"));
			}
		} else if (GlobalData.connectionType == GlobalData.TYPE_WIFI) {//Wifi.
			isRunning = true;
			inStream = GlobalData.tcpIn;
			connectionLoop = new ConnectionLoop(true);//true = Wifi.
			connectionLoop.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		connectionLoop = null;
		unregisterReceiver(rcvMediaAction);
		unregisterReceiver(rcvPhoneState);
		unregisterReceiver(rcvDisconnect);
		if (wifiLock != null && wifiLock.isHeld())
			wifiLock.release();
		isRunning = false;
	}
	
	/**
	 * Deletes cached media files.
	 * @param avoid Delete every cached file numbered below this. -1 = Delete all media files.
	 * Names are "media_file" + number + ".dat".
	 */
	public void deleteMediaFiles(int avoid) {
		File[] allFiles = getCacheDir().listFiles();
		int n;
		if (avoid == -1) {
			for (File g: allFiles) {
				if (g.getName().startsWith("m")) {
					g.delete();
				}
			}
		} else {
			for (n = 0; n < allFiles.length; n++) {
				File g = allFiles[n];
				if (Integer.parseInt(g.getName().substring(10, g.getName().length() - 4))
						< avoid) {
					g.delete();
				}
			}
		}
	}
	
	private final BroadcastReceiver rcvDisconnect = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
				isRunning = false;
				if (inStream != null)
					inStream.close();//This will cause exception in thread and end it.
			} catch (IOException e) {}
		}
		
	};
	//Phone state changed. Pause and resume the music accordingly
	private final BroadcastReceiver rcvPhoneState = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (state.toLowerCase().equals("ringing")) {
				if (connectionLoop != null)
					connectionLoop.callStateChanged(true);
			} else if (state.toLowerCase().equals("idle")) {
				if (connectionLoop != null)
					connectionLoop.callStateChanged(false);
			}
		}

	};

	// Receives play/pause and song selection actions.
	private final BroadcastReceiver rcvMediaAction = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int act = intent.getExtras().getInt("action");
			if (act == MediaExpAct.PLAY_PAUSE) {// Toggle play pause.
				connectionLoop.playPausePressed();
			} else {//New song selected.
				connectionLoop.prepareForNewSong();
				String file = intent.getExtras().getString("file");
				try {
					GlobalData.sendString(file);//Tell the computer which song to stream.
				} catch (IOException e) {}
			}
		}

	};
	

	private class ConnectionLoop extends Thread {

		private FileOutputStream mediaFileStream;
		private int totalRead = 0;
		private File mediaFile;
		private MediaPlayer mediaPlayer;
		private int fileCount = 0;
		private String msgReceived;
		private int buffFilledCount = 0;
		private String[] receivedLines = new String[512];
		private byte[] audioBuffer = new byte[1024 * 8];
		private int curLen;
		private boolean cacheFileTooLarge = false,
				nextPlayerIsLast = false, endOfCurrentPlayer = false,
				playPressed = true,
				okayToReceive = true;
		private Object mpLock = new Object();
		
		public ConnectionLoop(boolean wifi) {
			deleteMediaFiles(-1);
			//Create a file to store received incoming music.
			mediaFile = new File(getApplicationContext().getCacheDir(), "media_file"
					+ fileCount + ".dat");
			mediaFile.deleteOnExit();
			try {
				mediaFileStream = new FileOutputStream(mediaFile);
			} catch (IOException e) {}
			mediaPlayer = new MediaPlayer();
		}

		/**
		 * Stops the media player and closes the cache file stream.
		 */
		public void cleanup() {
			try {
				msgReceived = null;
				receivedLines = null;
				audioBuffer = null;
				mediaPlayer.stop();
			} catch (IllegalStateException e) {}
			try {
				mediaFileStream.close();
			} catch (IOException e) {}
			mediaFile = null;
		}

		/**
		 * Processes incoming file explorer data.
		 */
		public void handleIncomingFileExpData() {
			if (curLen == receivedLines.length) {
				intent = new Intent(actionString);
				String[] arr = receivedLines.clone();
				intent.putExtra("array", arr);
				intent.putExtra("arrayLength", curLen);
				sendBroadcast(intent);
				curLen = 0;
				receivedLines = new String[512];
			}
			if (msgReceived.charAt(1) == 'f') {// file
				receivedLines[curLen] = msgReceived;
				curLen++;
			} else if (msgReceived.charAt(1) == '\u0004') {// last line, send the batch
				receivedLines[curLen] = msgReceived;
				curLen++;
				intent = new Intent(actionString);
				String[] arr = receivedLines.clone();
				intent.putExtra("array", arr);
				intent.putExtra("arrayLength", curLen);
				sendBroadcast(intent);
				receivedLines = new String[512];
				curLen = 0;
			} else if (msgReceived.charAt(1) == 'q'
					|| msgReceived.charAt(1) == 'v') {
				curLen = 0;
				intent = new Intent(actionString);
				intent.putExtra("msg", msgReceived);
				sendBroadcast(intent);
			}
		}

		/**
		 * Pauses the current player while the phone rings and resumes it once idle.
		 * @param isRinging True if the phone is ringing, false once it is idle.
		 */
		public void callStateChanged(boolean isRinging) {
			synchronized (mpLock) {
				try {
					if (isRinging == true) {
						mediaPlayer.pause();
					} else if (playPressed == true) {
						mediaPlayer.start();
					}
				} catch (IllegalStateException e) {}
			}
		}

		/**
		 * Toggle currently playing player.
		 */
		public void playPausePressed() {
			if (mediaPlayer != null) {
				synchronized (mpLock) {
					try {
						playPressed = !playPressed;
						if (playPressed == true
								&& mediaPlayer.isPlaying() == false) {
							if (wifiLock != null && wifiLock.isHeld() == false)
								wifiLock.acquire();
							mediaPlayer.start();
						} else if (playPressed == false
								&& mediaPlayer.isPlaying() == true) {
							if (wifiLock != null && wifiLock.isHeld() == true)
								wifiLock.release();
							mediaPlayer.pause();
						}
					} catch (IllegalStateException e) {}
				}
			}
		}

		/**
		 * Call when about to change songs and thus start a new mediaPlayer.
		 */
		public void prepareForNewSong() {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
				} catch (IllegalStateException e) {}
			}
		}

		/**
		 * flag // 0 == set to false, 1 == set to true, 2 == only get
		 */
		public synchronized boolean getSetNextPlayerIsLast(int flag) {
			if (flag == 0) {
				nextPlayerIsLast = false;
			} else if (flag == 1) {
				nextPlayerIsLast = true;
			}
			return nextPlayerIsLast;
		}

		/**
		 * flag // 0 == set to false, 1 == set to true, 2 == only get
		 */
		public synchronized boolean getSetCacheFileTooLarge(int flag) {
			if (flag == 0) {
				cacheFileTooLarge = false;
			} else if (flag == 1) {
				cacheFileTooLarge = true;
			}
			return cacheFileTooLarge;
		}

		/**
		 * flag // 0 == set to false, 1 == set to true, 2 == only get
		 */
		public synchronized boolean getSetEndOfCurrentPlayer(int flag) {
			if (flag == 0) {
				endOfCurrentPlayer = false;
			} else if (flag == 1) {
				endOfCurrentPlayer = true;
			}
			return endOfCurrentPlayer;
		}

		/**
		 * flag // 0 == set to false, 1 == set to true, 2 == only get
		 */
		public synchronized boolean getSetOkayToReceive(int flag) {
			if (flag == 0) {
				okayToReceive = false;
			} else if (flag == 1) {
				okayToReceive = true;
			}
			return okayToReceive;
		}

		/**
		 * Create a new media player based on the cached temp file being used.
		 * @param fileToPlay The temp file holding new media
		 * @param lastOne Whether or not this is the last part of media file.
		 * @throws IOException
		 */
		public MediaPlayer createNewMediaPlayer(File fileToPlay,
				final boolean lastOne) throws IOException {
			if (wifiLock != null && wifiLock.isHeld() == false)
				wifiLock.acquire();
			if (mediaPlayer != null) {
				try {
					if (mediaPlayer.isPlaying())
						mediaPlayer.pause();
					mediaPlayer.release();
				} catch (IllegalStateException e) {}
			}
			final MediaPlayer newPlayer = new MediaPlayer();
			newPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return false;//Let onCompletion do whatever.
				}
			});
			if (lastOne == true) {
				newPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						synchronized (mpLock) {
							if (wifiLock != null && wifiLock.isHeld() == true)
								wifiLock.release();
							getSetEndOfCurrentPlayer(0);
							playPressed = true;
							mediaPlayer.release();
							GlobalData.getSetCurrentSong(true, "");
							Intent intent = new Intent(actionString);
							intent.putExtra("msg", "p");
							sendBroadcast(intent);
							deleteMediaFiles(-1);
							// Reset back to default.
							mediaFile = new File(
									getCacheDir(), "media_file0.dat");
							try {
								mediaFileStream = new FileOutputStream(
										mediaFile);
							} catch (IOException e) {}
							getSetNextPlayerIsLast(0);
							getSetOkayToReceive(0);
							int selectedPlayOption = GlobalData
									.getSetPlayOption(-1);
							if (selectedPlayOption > MediaExpAct.PLAY_ONCE) {// Next song.
								try {
									GlobalData.sendString("ffan");
								} catch (IOException e) {}
							}
						}
					}
				});
			} else
				newPlayer.setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						synchronized (mpLock) {
							try {
								// The song's last part plays whatever its size.
								if (mediaFile.length() > 1024 * 120 || getSetNextPlayerIsLast(2)) {
									getSetEndOfCurrentPlayer(0);
									mediaFileStream.close();
									mediaPlayer = createNewMediaPlayer(
											mediaFile,
											getSetNextPlayerIsLast(2));
									if (playPressed)
										mediaPlayer.start();
									File f = new File(getCacheDir(), "media_file"
											+ String.valueOf(fileCount - 1)
											+ ".dat");
									f.delete();
									fileCount++;
									mediaFile = new File(getCacheDir(),
											"media_file" + fileCount + ".dat");
									mediaFile.deleteOnExit();
									mediaFileStream = new FileOutputStream(
											mediaFile);
								} else
									getSetEndOfCurrentPlayer(1);
								getSetCacheFileTooLarge(0);
								// Tell server it is okay to continue sending.
								GlobalData.sendString("fay");
							} catch (IOException e) {}
						}
					}
				});
			// Prepare the media player from the cached file.
			FileInputStream tempIs = new FileInputStream(
					fileToPlay.getAbsolutePath());
			boolean errorOccured = false;
			try {
				newPlayer.setDataSource(tempIs.getFD());
				newPlayer.prepare();
			} catch (IllegalStateException | IOException
					| IllegalArgumentException e) {
				errorOccured = true;
			}
			// The player holds its own copy of the descriptor.
			try {
				tempIs.close();
			} catch (IOException e) {}
			if (errorOccured == true) {
				GlobalData.sendString("ffk");//Keep sending.
				Intent intent = new Intent(actionString);
				intent.putExtra("msg", "ea");
				sendBroadcast(intent);
			}
			return newPlayer;
		}

		/**
		 * Reads incoming data from the connection socket.
		 * @return The String that was received.
		 * @throws IOException Error.
		 */
		public String readIncoming() throws IOException {
			byte[] numBytesInc = new byte[6];
			int increasedCounter = 0;
			while (increasedCounter < numBytesInc.length) {
				int reading = inStream.read(numBytesInc, increasedCounter,
						numBytesInc.length - increasedCounter);
				if (reading != -1)
					increasedCounter += reading;
				else
					throw new IOException();
			}
			int numChars;
			try {
				numChars = Integer.parseInt(new String(numBytesInc, "UTF-16LE"));
			} catch (NumberFormatException e) {
				throw new IOException();
			}
			if (numChars < 0)
				throw new IOException();
			// Header holds the number of UTF-16 characters that follow.
			increasedCounter = 0;
			byte[] incBytes = new byte[numChars * 2];
			while (increasedCounter < incBytes.length) {
				int reading = inStream.read(incBytes, increasedCounter,
						incBytes.length - increasedCounter);
				if (reading != -1)
					increasedCounter += reading;
				else
					throw new IOException();
			}
			return new String(incBytes, "UTF-16LE");
		}
		
		@Override
		public void run() {
			while (isRunning) {
				try {
					msgReceived = readIncoming();//Throws IOException.
					if (msgReceived != null) {
						if (msgReceived.startsWith("f")) {// Part of file explorer
							handleIncomingFileExpData();
						} else if (msgReceived.startsWith("p")) {// Currently playing song
							GlobalData.getSetCurrentSong(true,
									msgReceived.substring(1));
							intent = new Intent(actionString);
							intent.putExtra("msg", "p");
							sendBroadcast(intent);
						}  else if (msgReceived.startsWith("a")) {// Incoming media data
							int numToRead;
							try {
								numToRead = Integer.parseInt(msgReceived.substring(1));
							} catch (NumberFormatException e) {
								throw new IOException();
							}
							if (numToRead == -1) {//New song selected.
								getSetOkayToReceive(1);
								try {//Throws IllegalStateException
									mediaPlayer.release();
									playPressed = true;
									try {
										mediaFileStream.close();
										deleteMediaFiles(-1);
										mediaFile = new File(
												getCacheDir(), "media_file0.dat");
										mediaFileStream = new FileOutputStream(
												mediaFile);
										getSetCacheFileTooLarge(0);
										GlobalData
												.sendString("fay");
									} catch (IOException e) {}
									getSetNextPlayerIsLast(0);
									getSetEndOfCurrentPlayer(0);
									getSetOkayToReceive(0);
									totalRead = 0;
									buffFilledCount = 0;
								} catch (IllegalStateException e) {}
							} else {//Fill buffer
								if (numToRead == -2) {
									synchronized (mpLock) {
										mediaFileStream.write(audioBuffer, 0,
												totalRead);
										mediaFileStream.flush();
										mediaFileStream.close();
									}
									getSetCacheFileTooLarge(0);
									GlobalData.sendString("fay");
									synchronized (mpLock) {
										// A part still playing hands over to this last one when it
										// completes; one that has ended already does so here.
										if (buffFilledCount > 30 && getSetEndOfCurrentPlayer(2) == false)
											getSetNextPlayerIsLast(1);
										else {
											mediaPlayer = createNewMediaPlayer(mediaFile, true);
											if (playPressed == true)// mediaPlayer is already not playing	
												mediaPlayer.start();
										}
									}
									totalRead = 0;
									buffFilledCount = 0;
									continue;
								}
								if (numToRead < 0
										|| numToRead > audioBuffer.length - totalRead)
									throw new IOException();
								//Fill the buffer from input stream.
								int curRead = 0, stopPosition = numToRead
										+ totalRead;
								synchronized (mpLock) {
									while (totalRead < stopPosition) {
										curRead = inStream.read(audioBuffer,
												totalRead, numToRead);
										if (curRead == -1)
											throw new IOException();//Connection closed.
										if (curRead > 0) {
											totalRead += curRead;
											if (curRead < numToRead) {//en route
												numToRead -= curRead;
												while (numToRead > 0) {
													curRead = inStream.read(
															audioBuffer,
															totalRead,
															numToRead);
													if (curRead <= 0)
														break;
													totalRead += curRead;
													numToRead -= curRead;
												}
											}
										}
									}
								}
								if (totalRead >= audioBuffer.length) {
									// reached 8kb yet
									synchronized (mpLock) {
										mediaFileStream.write(audioBuffer);
										mediaFileStream.flush();
									}
									if (mediaFile.length() > 5000000L
											&& getSetCacheFileTooLarge(2) == false) {
										synchronized (mpLock) {
											getSetCacheFileTooLarge(1);
											GlobalData.sendString("fan");
										}									}
									if (buffFilledCount == 30) {
										synchronized (mpLock) {
											getSetEndOfCurrentPlayer(0);
											mediaFileStream.close();
											mediaPlayer = createNewMediaPlayer(mediaFile, false);
											mediaPlayer.start();
											fileCount++;
											mediaFile = new File(
													getCacheDir(), "media_file"
															+ fileCount
															+ ".dat");
											mediaFile.deleteOnExit();
											mediaFileStream = new FileOutputStream(
													mediaFile);
										}
									} else {
										if (getSetEndOfCurrentPlayer(2) == true
												&& mediaFile.length() > 1024 * 120) {
											synchronized (mpLock) {
												getSetEndOfCurrentPlayer(0);
												mediaFileStream.close();
												mediaPlayer = createNewMediaPlayer(
														mediaFile,
														getSetNextPlayerIsLast(2));
												if (playPressed == true)// mediaPlayer is already not playing
													mediaPlayer.start();
												File f = new File(
														getCacheDir(),
														"media_file"
																+ String.valueOf(fileCount
																		- 1)
																+ ".dat");
												f.delete();
												fileCount++;
												mediaFile = new File(
														getCacheDir(),
														"media_file" + fileCount
																+ ".dat");
												mediaFile.deleteOnExit();
												mediaFileStream = new FileOutputStream(
														mediaFile);
												cacheFileTooLarge = false;
												GlobalData.sendString("fay");
											}
										}
									}
									totalRead = 0;
									buffFilledCount++;
								}
							}
						} else if (msgReceived.startsWith("k")) {//Keyboard request.
							Intent intent = new Intent(actionString);
							intent.putExtra("msg", "k");
							sendBroadcast(intent);
						}
					}
				} catch (IOException e) {//Error
					if (mediaPlayer != null)
						mediaPlayer.setOnCompletionListener(null);
					deleteMediaFiles(-1);
					GlobalData.connectionType = GlobalData.NO_CONNECTION;
					sendBroadcast(new Intent(actionString).putExtra("msg", "ec"));
					isRunning = false;
				}
			}
			//End thread then.
			cleanup();
			try {
		        msgReceived = null;
		        receivedLines = null;
		        audioBuffer = null;
		        if (mediaPlayer != null) {
		        	mediaPlayer.stop();
		        	mediaPlayer.release();
		        	mediaPlayer = null;
		        }
			} catch (IllegalStateException e) {}
			try {
				if (mediaFileStream != null)
					mediaFileStream.close();
			} catch (IOException e) {}
			mediaFile = null;
			mpLock = null;
			System.gc();
			stopSelf();
		}
	}
}
