/*
 * Turns touches on a drawn remote-control panel and phone orientation readings into short text
 * commands sent through GlobalData.sendString. A touch down finds which button rectangle was hit,
 * sets that button's pressed flag and registers the orientation listener again if needed.
 * Orientation events then send a wand position or an arrow move while the matching flag holds. A
 * touch up clears the flag, sends the release message and starts an idle timer that later
 * unregisters the listener. The inner drawing thread starts when the surface is created and is
 * joined when it is destroyed; it keeps painting each button as pressed or normal from the same
 * flags. Press flags are shared by the UI, sensor, Timer and drawing threads without locking,
 * while the registered flag and idle timer are guarded by the view's monitor.
 */
package com.brivelin.android.mouseControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WandView extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {

	private DrawThread drawThread;
	private SurfaceHolder sHolder;

	private Timer idleTimer; // unregisters the sensor listener after a period of inactivity
	private SensorManager sensorManager;
	private Vibrator vibrator;

	/**
	 * Each flag is set on touch down for the single region hit and cleared on touch up;
	 * onSensorChanged reads them to choose what to send, and doDraw reads them to pick the pressed
	 * or normal image.
	 */
	private boolean wandPressed = false;
	private boolean btnUpPressed = false;
	private boolean btnLeftPressed = false;
	private boolean btnRightPressed = false;
	private boolean btnDownPressed = false;

	private boolean lcPressed = false;
	private boolean rcPressed = false;

	private boolean recenterPressed = false;

	/**
	 * x and y hold the latest azimuth and pitch truncated to whole degrees; posX (0..140) and posY
	 * (0..100) are the scaled values sent in "w" messages.
	 */
	private int x,y;
	private int posX,posY;

	/**
	 * Captured from the first reading after assigned turns false; the thresholds frame a 140
	 * degree azimuth window, wrapping at 360, and a 100 degree pitch window around that start.
	 */
	private int startOrX, startOrY;
	private int lThresh, rThresh, uThresh, dThresh;

	/**
	 * Half width of the azimuth window: 70 each side gives a span of 140, which is the largest
	 * posX.
	 */
	public static final int X_THRESH = 70;

	private String msg; // message to send

	/**
	 * Started when a click button goes down; if the button is still held after one second it turns
	 * wand tracking on, so the cursor drags while the button stays down.
	 */
	private Timer clickNdragTimer;
	private boolean scrollPressed = false;
	/**
	 * prevScrollY is the Y at the last scroll step, not at the previous move event.
	 */
	private int scrollY, prevScrollY;

	/**
	 * False until thresholds are derived from a sensor reading; the recenter button sets it false
	 * again.
	 */
	private boolean assigned;
	private boolean isSensorRegistered;

	/**
	 * Stay -1 until surfaceCreated copies the view size, and DrawThread is built only after that,
	 * so its rectangles use the real size.
	 */
	private float boundX, boundY;

	private MediaPlayer sfx_btnPress, sfx_btnRelease, sfx_scroll;

	public WandView(Context context, AttributeSet attrs) {
		super(context,attrs);
		getHolder().addCallback(this);

		setFocusable(true);

		assigned = false;
		isSensorRegistered = false;

		boundX = -1;
		boundY = -1;

		msg = "";
		// create media player elements
		sfx_btnPress = MediaPlayer.create(context,R.raw.btn_press_1);
		sfx_btnRelease = MediaPlayer.create(context,R.raw.btn_release_1);
		sfx_scroll = MediaPlayer.create(context, R.raw.sfx_scroll);
	}

	// the sound players hold native resources until released, once the view is gone
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(sfx_btnPress != null)
			sfx_btnPress.release();
		if(sfx_btnRelease != null)
			sfx_btnRelease.release();
		if(sfx_scroll != null)
			sfx_scroll.release();
	}

	/**
	 * Pads a value to three digits: 5 gives "005", 42 gives "042" and 120 gives "120".
	 */
	private String getDataString(int val)
	{
		String sVal;

		if(val >= 100 && val < 141)
		{
			sVal = String.valueOf(val);
		}
		else if(val >= 10 && val < 100)
		{
			sVal = "0"+val;
		}
		else
		{
			sVal = "00"+val;
		}

		// Catches what the branches leave unbounded: 141 gives "00141" and -5 gives "00-5", and
		// both become "000".
		if(sVal.length() != 3)
		{
			sVal = "000";
		}
		return sVal;
	}

	// method for sending data through GlobalData
	protected synchronized void sendString(String s) {
		try {
			// Calls are serialized on the view's monitor, the same lock the idle timer uses; a
			// failed write is swallowed, so that message is simply lost.
			GlobalData.sendString(s);
		}
		catch(IOException e){}
	}

	/**
	 * 0 clears the flag, 1 sets it, and any other value (the touch code passes 2) only reads it.
	 */
	private synchronized boolean getSetIsSensorRegistered(int val) {
		if(val == 0) {
			isSensorRegistered = false;
		}
		else if(val == 1) {
			isSensorRegistered = true;
		}
		return isSensorRegistered;
	}


	public synchronized void startIdleTimer() {
		// A wandIdleTime of -1 disables the idle timeout.
		if(GlobalData.wandIdleTime != -1) {
			if(idleTimer != null) {
				idleTimer.cancel();
			}
			// The task keeps this local reference so it can tell whether it was replaced or
			// stopped before it fired.
			final Timer timer = new Timer();
			idleTimer = timer;
			idleTimer.schedule(new TimerTask() {
				public void run() {
					// Runs on the Timer thread. The listener is registered again on the next touch
					// down. A timer stopped or replaced meanwhile from the UI thread does nothing.
					synchronized(WandView.this) {
						if(idleTimer != timer)
							return;
						unregisterSensor();
						idleTimer.cancel();
						idleTimer = null;
					}
				}
			}, GlobalData.wandIdleTime);
		}
	}

	/**
	 * Called on touch down so the listener is not unregistered while a finger is on the panel.
	 */
	public synchronized void stopIdleTimer() {
		if(idleTimer != null) {
			idleTimer.cancel();
		}
		idleTimer = null;
	}

	public void setSensorManager(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
	}

	public void unregisterSensor() {

		if(sensorManager != null) {
			try {
				// If unregistering throws IllegalArgumentException, the flag update below is
				// skipped and the flag keeps its old value.
				sensorManager.unregisterListener(this);
				getSetIsSensorRegistered(0);
			}
			catch(IllegalArgumentException e) {}
		}
	}

	public void registerSensor() {
		try {
			if(sensorManager != null) {
				// The flag is set only when this call returns without throwing.
				sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), GlobalData.sensorSpeed);
				getSetIsSensorRegistered(1);
			}
		}
		catch(IllegalArgumentException e) {}
	}

	public void setVibrator(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	// mandatory surface view callbacks
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	public void surfaceCreated(SurfaceHolder holder) {

		// These must be read before the DrawThread constructor runs, because every rectangle is
		// derived from them.
		boundX = getWidth();
		boundY = getHeight();

		// create a new DrawThread and start it running
		sHolder = getHolder();
		drawThread = new DrawThread(sHolder);
		drawThread.setRunning(true);
		drawThread.start();
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		// stop draw thread
		boolean retry = true;
		drawThread.setRunning(false);
		// Retries the join after each interrupt, so the method does not return while the thread
		// can still draw on the surface.
		while(retry) {
			try {
				drawThread.join();
				retry = false;
			}
			catch(InterruptedException e) {}
		}
		// Cleared only after the thread has ended, so doDraw never reads an emptied map.
		drawThread.images.clear();
	}


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if(sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// sHolder is set in surfaceCreated together with drawThread, so this guard ensures
			// drawThread exists; an unreliable reading is shown with the low icon.
			if(sHolder != null) {
				if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
					drawThread.setAccuracyImage(drawThread.SENSOR_HIGH);
				}
				else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
					drawThread.setAccuracyImage(drawThread.SENSOR_MED);
				}
				else if(accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
					drawThread.setAccuracyImage(drawThread.SENSOR_LOW);
				}
				else if(accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
					drawThread.setAccuracyImage(drawThread.SENSOR_LOW);
				}
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// calculate positions from orientation values
		// event.values[0] = azimuth, event.values[1] = pitch


		if(!assigned)
		{
			// set x thresholds
			startOrX =(int) (event.values[0]);
			// With a start of 30, lThresh is -40 and wraps to 320, and rThresh is 100; with a
			// start of 330, lThresh is 260 and rThresh is 400 % 360 = 40.
			lThresh = startOrX-X_THRESH;
			if(lThresh < 0) {
				lThresh = lThresh + 360;
			}
			rThresh = (startOrX+X_THRESH)%360;

			// set y thresholds
			startOrY = (int) event.values[1];
			// Pitch window of plus and minus 50 degrees; pitch is not wrapped.
			uThresh = startOrY+50;
			dThresh = startOrY-50;
			assigned = true;
		}


		if(wandPressed && event.sensor.getType() == Sensor.TYPE_ORIENTATION) {

			// read in values
			x = (int)event.values[0];
			y = (int)event.values[1];
			posX=0;

			// Unwrapped example with a start of 90 (lThresh 20, rThresh 160): x 90 gives 70, x 170
			// gives 140, and x 10 or x exactly on a threshold leaves 0.
			if(lThresh < rThresh) {
				// normal case, x thresholds are not wrapped around 360deg.
				if(x > lThresh && x < rThresh) {
					posX = x-lThresh;
				}
				else if (x > rThresh) {
					posX = 140;
				}
			}
			else if (x < rThresh){
				// Wrapped example with lThresh 320 and rThresh 100: x 30 gives 140 - 70 = 70 and x
				// 340 gives 20.
				posX = 140-(rThresh-x);
			}
			else if(x > lThresh) {
				posX = x-lThresh;
			}
			else if((lThresh-x) > (x - rThresh)) {
				// x lies outside the window, between rThresh and lThresh; if it is nearer rThresh
				// it is clamped to 140, otherwise it stays 0. With rThresh 100 and lThresh 320, x
				// 150 gives 140 and x 300 gives 0.
				posX = 140;
			}


			// string building
			msg = "w"+getDataString(posX);	// build message


			// build y string
			posY=0;

			if(y > dThresh && y < uThresh) {
				// Equals y - dThresh: with a start pitch of 0, y -20 gives 30; readings above the
				// window clamp to 100, and readings below it stay 0.
				posY = 100-(uThresh-y);
			}
			else if( y >= uThresh) {
				posY = 100;
			}

			// The message is "w" plus three X digits plus three Y digits, for example "w070030".
			msg=msg+getDataString(posY);

			sendString(msg);


		}
		// Arrow moves are sent once per sensor event, so their repeat rate follows the sensor
		// rate, and only the first held arrow counts. With a one-digit speed s, up sends m000-0s
		// and left sends m-0s000; release sends the stop message m000000.
		if(btnUpPressed) {
			sendString("m000-0" + GlobalData.wandArrowSpeed);
		}
		else if(btnDownPressed) {
			sendString("m00000" + GlobalData.wandArrowSpeed);
		}
		else if(btnLeftPressed) {
			sendString("m-0" + GlobalData.wandArrowSpeed + "000");
		}
		else if(btnRightPressed) {
			sendString("m00" + GlobalData.wandArrowSpeed + "000");
		}
	}


	//handle touch events
	public boolean onTouchEvent(MotionEvent me) {
		//detect click on item when first pressed
		if(me.getAction() == MotionEvent.ACTION_DOWN) {
			// Stopping the timer first keeps the listener from being unregistered during the
			// touch; it is registered again if the idle timer already removed it.
			stopIdleTimer();
			// determine if sensor listener is registered, if not set it up
			if(!getSetIsSensorRegistered(2)) {
				registerSensor();
			}

			int x = (int)me.getX();
			int y = (int)me.getY();

			drawThread.setGlowCoords(x, y);
			drawThread.setGlowVis(true);
			// determine touch bounds for given buttons
			if(drawThread.r_wand.contains(x, y)) {
				wandPressed = true;
			}
			else if(drawThread.r_btnUp.contains(x, y)) {
				btnUpPressed = true;
			}
			else if(drawThread.r_btnLeft.contains(x, y)) {
				btnLeftPressed = true;
			}
			else if(drawThread.r_btnRight.contains(x, y)) {
				btnRightPressed = true;
			}
			else if(drawThread.r_btnDown.contains(x, y)) {
				btnDownPressed = true;
			}
			else if(drawThread.r_lc.contains(x, y)) {
				// play media sound
				if(GlobalData.sfx && sfx_btnPress != null) {
					sfx_btnPress.start();
				}

				lcPressed = true;
				// create clickNdrag timer and start it
				clickNdragTimer = new Timer();
				// Runs on the Timer thread after 1000 ms: if the click is still held, wand
				// tracking starts and the phone vibrates for 50 ms.
				clickNdragTimer.schedule(new TimerTask() {
					public void run() {
						if(lcPressed) {
							wandPressed = true;
							if(vibrator != null) {
								vibrator.vibrate(50L);
							}
						}
					}
				}, 1000L);
				// send click down message
				sendString("ld");
			}
			else if(drawThread.r_rc.contains(x, y)) {
				// play media sound
				if(GlobalData.sfx && sfx_btnPress != null) {
					sfx_btnPress.start();
				}

				rcPressed = true;
				// create clickNdrag timer and start it
				clickNdragTimer = new Timer();
				clickNdragTimer.schedule(new TimerTask() {
					public void run() {
						if(rcPressed) {
							wandPressed = true;
							if(vibrator != null) {
								vibrator.vibrate(50L);
							}
						}
					}
				}, 1000L);
				// send click down message
				sendString("rd");

			}
			else if(drawThread.r_recenter.contains(x, y)) {
				recenterPressed = true;
				// Clearing assigned makes the next sensor reading the new centre; w070050 is the
				// middle of the 0..140 and 0..100 ranges.
				assigned = false;
				sendString("w070050");
			}
			else if(drawThread.r_scroll.contains(x,y)) {
				scrollPressed = true;
				// The scroll baseline starts at the touch-down point.
				prevScrollY = y;
			}
		}
		else if(me.getAction() == MotionEvent.ACTION_UP) {
			drawThread.setGlowVis(false);
			// wandPressed is set either by the wand button or by a click held past one second; in
			// the second case the release also sends ru or lu, checking the right click first.
			if(wandPressed) {
				wandPressed = false;
				if(lcPressed || rcPressed) {
					if(clickNdragTimer != null) {
						clickNdragTimer.cancel();
						clickNdragTimer = null;
					}
					// send click up message
					if(rcPressed) {
						// play media sound
						if(GlobalData.sfx && sfx_btnRelease != null) {
							sfx_btnRelease.start();
						}
						rcPressed = false;
						sendString("ru");
					}
					else if(lcPressed) {
						// play media sound
						if(GlobalData.sfx && sfx_btnRelease != null) {
							sfx_btnRelease.start();
						}
						sendString("lu");
						lcPressed = false;
					}
				}
			}
			else if(btnUpPressed) {
				btnUpPressed = false;
				sendString("m000000");
			}
			else if(btnLeftPressed) {
				btnLeftPressed = false;
				sendString("m000000");
			}
			else if(btnRightPressed) {
				btnRightPressed = false;
				sendString("m000000");
			}
			else if(btnDownPressed) {
				btnDownPressed = false;
				sendString("m000000");
			}
			else if(lcPressed) {
				// play media sound
				if(GlobalData.sfx && sfx_btnRelease != null) {
					sfx_btnRelease.start();
				}
				lcPressed = false;
				if(clickNdragTimer != null) {
					clickNdragTimer.cancel();
					clickNdragTimer = null;
				}
				sendString("lu");
			}
			else if(rcPressed) {
				// play media sound
				if(GlobalData.sfx && sfx_btnRelease != null) {
					sfx_btnRelease.start();
				}

				rcPressed = false;
				if(clickNdragTimer != null) {
					clickNdragTimer.cancel();
					clickNdragTimer = null;
				}
				sendString("ru");
			}
			else if(recenterPressed) {
				recenterPressed = false;
			}
			else if(scrollPressed) {
				scrollPressed = false;
			}
			// Every release restarts the idle countdown.
			startIdleTimer();

		}
		else if(me.getAction() == MotionEvent.ACTION_MOVE) {
			drawThread.setGlowCoords(me.getX(), me.getY());
			if(scrollPressed) {
				scrollY = (int)me.getY();
				// A step fires only after the finger has moved more than 5% of the view height
				// since the last step (40 px on an 800 px view); moving down sends s-, moving up
				// sends s+.
				if(scrollY-prevScrollY > boundY*0.05) {
					if(GlobalData.sfx && sfx_scroll != null) {
						sfx_scroll.start();
					}
					sendString("s-");
					// The baseline moves only when a step fires, so a slow drag builds up until it
					// crosses the threshold.
					prevScrollY = scrollY;
				}
				else if(prevScrollY-scrollY > boundY*0.05) {
					if(GlobalData.sfx && sfx_scroll != null) {
						sfx_scroll.start();
					}
					sendString("s+");
					prevScrollY = scrollY;
				}
			}
		}

		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;
	}


	/**
	 * The drawing loop also owns the button rectangles that onTouchEvent uses for hit tests, so
	 * the drawn buttons and the touch areas always match.
	 */
	private class DrawThread extends Thread {
		/**
		 * SENSOR_* values are both image keys and setAccuracyImage arguments; BTN_UP through
		 * RECENTER_PRESS give distinct keys 3 to 18.
		 */
		public final int SENSOR_LOW = 0;
		public final int SENSOR_MED = 1;
		public final int SENSOR_HIGH = 2;

		public final int BTN_UP = 3;
		public final int BTN_UP_PRESS = BTN_UP+1;

		public final int BTN_LEFT = BTN_UP+2;
		public final int BTN_LEFT_PRESS = BTN_UP+3;

		public final int BTN_RIGHT = BTN_UP+4;
		public final int BTN_RIGHT_PRESS = BTN_UP+5;

		public final int BTN_DOWN = BTN_UP+6;
		public final int BTN_DOWN_PRESS = BTN_UP+7;

		public final int WAND = BTN_UP+8;
		public final int WAND_PRESS = BTN_UP+9;

		public final int LC = BTN_UP+10;
		public final int LC_PRESS = BTN_UP+11;

		public final int RC = BTN_UP+12;
		public final int RC_PRESS = BTN_UP+13;

		public final int RECENTER = BTN_UP+14;
		public final int RECENTER_PRESS = BTN_UP+15;

		// instance variables for the thread
		private SurfaceHolder surfaceHolder;

		private HashMap<Integer, Bitmap> images;
		private TouchGlow touchGlow;

		private Bitmap background;
		private Bitmap sensorAcc;


		// cleared from the UI thread
		protected volatile boolean isRunning;

		/**
		 * Rectangles are fractions of the view size in pixels; for example, on a 480 px wide view
		 * r_btnUp starts at 480 * 0.24 = 115.
		 */
		protected Rect bounds;
		protected Rect r_sensorAcc;
		protected Rect r_btnUp;
		protected Rect r_btnLeft;
		protected Rect r_btnRight;
		protected Rect r_btnDown;
		protected Rect r_wand;
		protected Rect r_lc;
		protected Rect r_rc;
		protected Rect r_recenter;
		protected Rect r_scroll;

		/**
		 * The touch glow is drawn only when more than 1 ms has passed since its last draw.
		 */
		private long oldTime;
		private long curTime;

		public DrawThread(SurfaceHolder surfaceHolder) {

			oldTime = 0;
			isRunning = false;
			this.surfaceHolder = surfaceHolder;

			// init rectangles and images
			bounds = new Rect(0, 0, (int)boundX, (int)boundY);
			r_sensorAcc = new Rect((int)(boundX*.79f), (int)(boundY*.02f), (int)(boundX*.88f), (int)(boundY*.07f));

			r_btnUp = new Rect((int)(boundX*.24f), (int)(boundY*.12f), (int)(boundX*.74f), (int)(boundY*.22f));
			r_btnLeft = new Rect((int)(boundX*.1f), (int)(boundY*.23f), (int)(boundX*.26f), (int)(boundY*.48f));
			r_btnRight = new Rect((int)(boundX*.73f), (int)(boundY*.22f), (int)(boundX*.9f), (int)(boundY*.48f));
			r_btnDown = new Rect((int)(boundX*.22f), (int)(boundY*.49f), (int)(boundX*.77f), (int)(boundY*.6f));
			r_wand = new Rect((int)(boundX*.3f), (int)(boundY*.25f), (int)(boundX*.69f), (int)(boundY*.48f));

			r_lc = new Rect((int)(boundX*.05f), (int)(boundY*.6f), (int)(boundX*.36f), (int)(boundY*.80f));
			r_rc = new Rect((int)(boundX*.64f), (int)(boundY*.6f), (int)(boundX*.94f), (int)(boundY*.80f));

			r_recenter = new Rect((int)(boundX*.28f), (int)(boundY*.88f), (int)(boundX*.73f), (int)(boundY*.98f));
			r_scroll = new Rect((int)(boundX*.42f), (int)(boundY*.64f), (int)(boundX*.58f), (int)(boundY*.87f));

			// init images
			images = new HashMap<Integer, Bitmap>();

			// sensor accuracy images
			images.put(SENSOR_LOW, BitmapFactory.decodeResource(getResources(), R.drawable.wand_low));
			images.put(SENSOR_MED, BitmapFactory.decodeResource(getResources(), R.drawable.wand_medium));
			images.put(SENSOR_HIGH, BitmapFactory.decodeResource(getResources(), R.drawable.wand_high));

			// cursor buttons
			images.put(BTN_UP, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_up));
			images.put(BTN_UP_PRESS, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_up_press));
			images.put(BTN_LEFT, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_left));
			images.put(BTN_LEFT_PRESS, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_left_press));
			images.put(BTN_RIGHT, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_right));
			images.put(BTN_RIGHT_PRESS, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_right_press));
			images.put(BTN_DOWN, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_down));
			images.put(BTN_DOWN_PRESS, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_down_press));
			images.put(WAND, BitmapFactory.decodeResource(getResources(), R.drawable.wand_ok));
			images.put(WAND_PRESS, BitmapFactory.decodeResource(getResources(), R.drawable.wand_ok_press));

			// click buttons
			images.put(LC, BitmapFactory.decodeResource(getResources(), R.drawable.wand_lc));
			images.put(LC_PRESS, BitmapFactory.decodeResource(getResources(), R.drawable.wand_lc_press));
			images.put(RC, BitmapFactory.decodeResource(getResources(), R.drawable.wand_rc));
			images.put(RC_PRESS, BitmapFactory.decodeResource(getResources(), R.drawable.wand_rc_press));

			// other miscellaneous buttons
			images.put(RECENTER, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_recenter));
			images.put(RECENTER_PRESS, BitmapFactory.decodeResource(getResources(), R.drawable.wand_btn_recenter_press));

			// background image (non-button)
			background = BitmapFactory.decodeResource(getResources(), R.drawable.wand_back);

			// start with the low accuracy sensor icon
			sensorAcc = images.get(SENSOR_LOW);

			// touch glow sized relative to the view width
			touchGlow = new TouchGlow(new Rect(0,0,(int)(boundX*0.4),(int)(boundX*0.4)),
			BitmapFactory.decodeResource(getResources(), R.drawable.touch_glow_bpng));
		}

		/**
		 * Any other value leaves the current icon unchanged.
		 */
		public void setAccuracyImage(int acc) {
			if(acc == SENSOR_LOW) {
				sensorAcc = images.get(SENSOR_LOW);
			}
			else if(acc == SENSOR_MED) {
				sensorAcc = images.get(SENSOR_MED);
			}
			else if(acc == SENSOR_HIGH) {
				sensorAcc = images.get(SENSOR_HIGH);
			}
		}

		public void setGlowCoords(float x, float y) {
			touchGlow.setCoords((int)x, (int)y, 0);
		}

		public void setGlowVis(boolean visible) {
			touchGlow.setVis(visible, 0);
		}

		// method that does the work of drawing
		public void doDraw(Canvas canvas) {

			// The background is stretched over the whole view first, and buttons drawn later sit
			// on top of it.
			canvas.drawBitmap(background, null, bounds, null);
			canvas.drawBitmap(sensorAcc, null, r_sensorAcc, null);

			// draw button images
			if(btnUpPressed) {
				canvas.drawBitmap(images.get(BTN_UP_PRESS), null, r_btnUp, null);
			}
			else {
				canvas.drawBitmap(images.get(BTN_UP), null, r_btnUp, null);
			}
			if(btnLeftPressed) {
				canvas.drawBitmap(images.get(BTN_LEFT_PRESS), null, r_btnLeft, null);
			}
			else {
				canvas.drawBitmap(images.get(BTN_LEFT), null, r_btnLeft, null);
			}
			if(btnRightPressed) {
				canvas.drawBitmap(images.get(BTN_RIGHT_PRESS), null, r_btnRight, null);
			}
			else {
				canvas.drawBitmap(images.get(BTN_RIGHT), null, r_btnRight, null);
			}
			if(btnDownPressed) {
				canvas.drawBitmap(images.get(BTN_DOWN_PRESS), null, r_btnDown, null);
			}
			else {
				canvas.drawBitmap(images.get(BTN_DOWN), null, r_btnDown, null);
			}
			if(wandPressed) {
				canvas.drawBitmap(images.get(WAND_PRESS), null, r_wand, null);
			}
			else {
				canvas.drawBitmap(images.get(WAND), null, r_wand, null);
			}

			// draw left and right click button images
			if(lcPressed) {
				canvas.drawBitmap(images.get(LC_PRESS), null, r_lc, null);
			}
			else {
				canvas.drawBitmap(images.get(LC), null, r_lc, null);
			}
			if(rcPressed) {
				canvas.drawBitmap(images.get(RC_PRESS), null, r_rc, null);
			}
			else {
				canvas.drawBitmap(images.get(RC), null, r_rc, null);
			}

			// draw button images
			if(recenterPressed) {
				canvas.drawBitmap(images.get(RECENTER_PRESS), null, r_recenter, null);
			}
			else {
				canvas.drawBitmap(images.get(RECENTER), null, r_recenter, null);
			}


			curTime = System.currentTimeMillis();
			// A frame drawn within the same millisecond as the last glow draw, or the one after
			// it, is posted without the glow.
			if(curTime - oldTime > 1) {
				touchGlow.doDraw(canvas);
				oldTime = curTime;
			}
		}

		public void setRunning(boolean running) {

			isRunning = running;
		}

		@Override
		public void run() {

			Canvas canvas;
			// Loops until setRunning(false); lockCanvas can return null, for example when the
			// surface is not ready, and then that pass draws nothing.
			while(isRunning) {
				// lock canvas for drawing
				canvas = null;
				try {
					synchronized(surfaceHolder) {
						canvas = surfaceHolder.lockCanvas();
						if(canvas != null) {
							doDraw(canvas);
						}
					}
				}
				finally {
					if(canvas != null) {
						// The unlock sits in finally so the canvas is posted even if doDraw
						// throws.
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}
}
