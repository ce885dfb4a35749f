/*
 * Turns touches on a drawn pad into mouse commands sent through GlobalData.sendString, and redraws
 * the pad on its own thread. surfaceCreated splits the surface into four regions: the pad takes
 * the top-left 80% by 80%, the scroll strip the rest of the top 80%, and the left and right
 * buttons each take half of the bottom 20%. onTouchEvent gives the first finger to whichever
 * region it lands in, and a second finger counts only while a click button is the sole region
 * held; every later event goes to each region whose pressed flag is set. Movement goes out as "m"
 * plus two three-character fields, clicks as "ld"/"lu"/"rd"/"ru", and scroll steps as "s+"/"s-".
 * The UI thread, a click-and-drag Timer thread and DrawThread share toDraw, dragMode and the
 * pressed flags. DrawThread exists only between surfaceCreated and surfaceDestroyed.
 */
package com.brivelin.android.mouseControl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

///////////////////////////////////////////////////////////////////////////////
//		TouchPadView.java													 //
//		@Function:  View that handles touch events for the TouchPad		     //
//		Database Used : n/a                                                  //
///////////////////////////////////////////////////////////////////////////////
public class TouchPadView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder sHolder;
    /**
     * Created in surfaceCreated; onTouchEvent reaches it only after boundX has left -1, which
     * happens in that same callback.
     */
    private DrawThread drawThread;
    /**
     * Null until surfaceCreated computes them from the view size; Rect.contains excludes the right
     * and bottom edges, so a point on a shared border belongs to just one region.
     */
    private Rect padBounds, scrollBounds, lClickBounds, rClickBounds;
    /**
     * padId and scrollId are the pointer index followed by that region: 0 when the region took the
     * first finger, 1 when it took the second finger during a held click.
     */
    protected int touchDiffX, touchDiffY, prevTouchDiffX, prevTouchDiffY,
            padId, scrollId, lClickId, rClickId;
    /**
     * boundX/boundY stay -1 until the surface exists, and onTouchEvent drops every touch while
     * boundX is -1; prevScrlTouchY is where the last scroll step was sent from.
     */
    protected float touchX, touchY, prevTouchX, prevTouchY,
            prevScrlTouchY, boundX = -1, boundY = -1;
    /**
     * A prevTouchTime of 0 means movement timing has not started; padTouched replaces it with the
     * current time on its next call.
     */
    protected long currTouchTime, prevTouchTime = 0;
    /**
     * Each flag says a region owns part of the current gesture; non-down events are forwarded to
     * every handler whose flag is set.
     */
    protected boolean padPressed = false, scrollPressed = false,
            lClickPressed = false, rClickPressed = false;
    /**
     * The last three-character fields built by getDataString for the x and y movement.
     */
    private String sendY = "", sendX = "";
    /**
     * DENSITY_DEFAULT (160) is the baseline density, so DENSITY / DENSITY_DEFAULT is the pixel
     * scale used to normalise movement.
     */
    private int DENSITY = DisplayMetrics.DENSITY_DEFAULT;
    /**
     * Multiplier applied after density scaling; the constructor replaces it with
     * GlobalData.tPadSensitivity.
     */
    private float SENSITIVITY = 1.5f;
    // click and drag related
    private Timer clickNDragTimer;
    /**
     * Set by the Timer thread after a one-second hold. While it is true, lifting the button sends
     * nothing, so the server keeps the button down until the next press on either button sends the
     * release.
     */
    private boolean dragMode = false;
    // media players
    private MediaPlayer sfx_btnPress, sfx_btnRelease, sfx_scroll;
    // vibrator
    private Vibrator vibrator;

    ///////////////////////////////////////////////////////////////////////////
    // 		TouchPadView()												 //
    //		@Params : ctx, attrs -> passes Context and AttributeSet			 //
    //		@Returns : void													 //
    //		@Function : constructor											 //
    ///////////////////////////////////////////////////////////////////////////
    public TouchPadView(Context ctx, AttributeSet attrs) {
        // MediaPlayer.create returns null when it cannot create a player, which is why every
        // start() below is preceded by a null check.
        super(ctx, attrs);

        // set surface holder callback object
        this.getHolder().addCallback(this);

        // set focusable
        this.setFocusable(true);

        // sound players
        sfx_btnPress = MediaPlayer.create(ctx, R.raw.btn_press_1);
        sfx_btnRelease = MediaPlayer.create(ctx, R.raw.btn_release_1);
        sfx_scroll = MediaPlayer.create(ctx, R.raw.sfx_scroll);

        // set density values
        this.DENSITY = GlobalData.screenDensity;
        // Sensitivity is read once here, so later changes to GlobalData.tPadSensitivity do not
        // reach an existing view.
        SENSITIVITY = GlobalData.tPadSensitivity;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 		setDensity()												 //
    //		@Params : d -> new density										 //
    //		@Returns : void													 //
    //		@Function : sets the density to be used							 //
    ///////////////////////////////////////////////////////////////////////////
    public void setDensity(int d) {
        // Becomes the divisor scale in padTouched; for example 320 gives a scale of 2, halving raw
        // pixel movement before sensitivity is applied.
        this.DENSITY = d;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 		setVibrator()												 //
    //		@Params : v -> new vibrator										 //
    //		@Returns : void													 //
    //		@Function : sets the vibrator object to be used					 //
    ///////////////////////////////////////////////////////////////////////////
    public void setVibrator(Vibrator v) {
        // May stay null; the drag timer checks for that before vibrating.
        this.vibrator = v;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 		finish()														 //
    //		@Params : void													 //
    //		@Returns : void													 //
    //		@Function : stops the drawing thread							 //
    ///////////////////////////////////////////////////////////////////////////
    public void finish() {
        // Only clears the running flag; the draw loop exits after its current frame, without being
        // joined here.
        if (drawThread != null) {
            drawThread.setRunning(false);
        }
    }

    // the sound players hold native resources until released, once the view is gone
    @Override
    protected void onDetachedFromWindow() {
        // The players are released once the view leaves the window; a later start() on a released
        // player throws IllegalStateException, which the callers catch and ignore.
        super.onDetachedFromWindow();
        if (sfx_btnPress != null)
            sfx_btnPress.release();
        if (sfx_btnRelease != null)
            sfx_btnRelease.release();
        if (sfx_scroll != null)
            sfx_scroll.release();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 		surfaceChanged()											 //
    //		@Params : holder, format, width, height -> surface data			 //
    //		@Returns : void													 //
    //		@Function : callback method for surface change					 //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    ///////////////////////////////////////////////////////////////////////////
    // 		surfaceCreated()											 //
    //		@Params : holder -> holder object 								 //
    //		@Returns : void													 //
    //		@Function : callback method for surface creation				 //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // establish the bounds
        boundX = this.getWidth();
        // Regions scale with the surface. For a 480x800 surface: pad 0-384 x 0-640, scroll 384-480
        // x 0-640, left button 0-240 x 640-800, right button 240-480 x 640-800.
        boundY = this.getHeight();
        // pad
        padBounds = new Rect(0, 0, (int) (boundX * 0.8), (int) (boundY * 0.8));
        // scroll
        scrollBounds = new Rect((int) (boundX * 0.8), 0, (int) boundX,
                (int) (boundY * 0.8));
        // left
        lClickBounds = new Rect(0, (int) (boundY * 0.8), (int) (boundX * 0.5),
                (int) boundY);
        // right
        rClickBounds = new Rect((int) (boundX * 0.5), (int) (boundY * 0.8),
                (int) boundX, (int) boundY);

        // get the surface holder reference
        sHolder = this.getHolder();

        // creates the thread
        drawThread = new DrawThread(sHolder);

        // set the running flag to true and start the thread
        drawThread.setRunning(true);
        // The flag is set before start() so that run() does not see false and return at once.
        drawThread.start();
    }

    ///////////////////////////////////////////////////////////////////////////
    // 		surfaceDestroyed()											 //
    //		@Params : holder -> holder object 								 //
    //		@Returns : void													 //
    //		@Function : callback method for surface destroying				 //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // run the destroy sequence
        boolean retry = true;
        // Clearing the flag first lets run() leave its loop; the join is retried after interrupts,
        // so no frame is drawn on a surface that is being destroyed.
        drawThread.setRunning(false);
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }
        // maintain memory
        drawThread.background = null;
        drawThread.bmpLClick = null;
        drawThread.bmpRClick = null;
        drawThread.touchGlow = null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 		onTouchEvent()												 //
    //		@Params : me -> MotionEvent										 //
    //		@Returns : boolean												 //
    //		@Function : deals with touch events								 //
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // ignore touches until the surface bounds are known
        if (boundX != -1) {
            // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN/UP match whichever finger
            // caused them.
            int action = me.getAction() & MotionEvent.ACTION_MASK;

            // handle touch glow
            glowStuff(me, action);

            // The first finger picks one region, tested in the order pad, left, right, scroll; a
            // touch outside all four sets no flag, and the gesture then only moves the glow.
            if (action == MotionEvent.ACTION_DOWN) {
                if (padBounds.contains((int) me.getX(), (int) me.getY())) {
                    padPressed = true;
                    padId = 0;
                    this.padTouched(me, action);
                } else if (lClickBounds.contains((int) me.getX(), (int) me
                        .getY())) {
                    // set buttons pressed and control click id
                    lClickPressed = true;
                    // Switches the drawn image to the pressed-left-button bitmap until a release
                    // sets STANDARD again.
                    drawThread.toDraw = DrawThread.LCLICK;
                    lClickId = 0;

                    // A player in a bad state throws IllegalStateException; it is ignored so that
                    // the click is still sent.
                    if (GlobalData.sfx && sfx_btnPress != null) {
                        try {
                            sfx_btnPress.start();
                        } catch (IllegalStateException e) {
                        }
                    }
                    this.lClickPress(me, action);
                } else if (rClickBounds.contains((int) me.getX(), (int) me
                        .getY())) {
                    // set buttons pressed
                    rClickPressed = true;
                    drawThread.toDraw = DrawThread.RCLICK;
                    rClickId = 0;

                    if (GlobalData.sfx && sfx_btnPress != null) {
                        try {
                            sfx_btnPress.start();
                        } catch (IllegalStateException e) {
                        }
                    }
                    this.rClickPress(me, action);
                } else if (scrollBounds.contains((int) me.getX(), (int) me
                        .getY())) {
                    scrollPressed = true;
                    scrollId = 0;
                    this.scrollPress(me, action);
                }
            } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // The upper bits of the action give the index of the finger that just went down.
                int index = me.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // With one finger holding a button, a second finger on the pad or scroll strip
                // takes index 1; for example, holding left and then dragging on the pad moves the
                // cursor with the button down.
                if ((lClickPressed || rClickPressed) && !padPressed
                        && !scrollPressed && me.getPointerCount() == 2) {
                    if (padBounds.contains((int) me.getX(index), (int) me
                            .getY(index))) {
                        padId = 1;
                        padPressed = true;
                        this.padTouched(me, action);
                    } else if (scrollBounds.contains((int) me.getX(index),
                            (int) me.getY(index))) {
                        scrollId = 1;
                        scrollPressed = true;
                        this.scrollPress(me, action);
                    }
                }
            } else {
                // MOVE, UP, POINTER_UP and any other action go to every pressed region's handler,
                // and each handler checks the action itself.
                if (padPressed)
                    this.padTouched(me, action);

                if (lClickPressed) {
                    this.lClickPress(me, action);
                }
                if (rClickPressed) {
                    this.rClickPress(me, action);
                }
                if (scrollPressed) {
                    this.scrollPress(me, action);
                }
            }
        }
        return true;
    }

    // method responsible for the glow bitmap drawing on touch events
    public void glowStuff(MotionEvent me, int action) {
        // These are pointer 0's coordinates, used only for ACTION_DOWN.
        float x = me.getX();
        float y = me.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            drawThread.setGlowCoords(x, y, 0);
            drawThread.setGlowVis(true, 0);
        } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // only a second pointer gets its own glow, at that finger
            if (me.getPointerCount() == 2) {
                // The pointer that went down is read by its index from the action bits, not
                // assumed to be index 1.
                drawThread.setGlowCoords(me.getX(me.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT), me.getY(me.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT), 1);
                drawThread.setGlowVis(true, 1);
            } else {
                // more than two pointers: hide both glows
                drawThread.setGlowVis(false, 0);
                drawThread.setGlowVis(false, 1);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // With more than two fingers the glows stay where they were, because only two glow
            // slots exist.
            int count = me.getPointerCount();
            if (count <= 2) {
                drawThread.setGlowCoords(me.getX(0), me.getY(0), 0);
                if (count == 2)
                    drawThread.setGlowCoords(me.getX(1), me.getY(1), 1);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // ACTION_UP is the last finger leaving; glow 1 has already been hidden by the
            // POINTER_UP that came when two fingers were down.
            drawThread.setGlowVis(false, 0);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // The count still includes the finger that is lifting: with 2, one finger remains and
            // glow 1 is hidden; with 3, both glows are shown again at pointers 0 and 1.
            int count = me.getPointerCount();
            if (count == 2) {
                drawThread.setGlowVis(false, 1);
                drawThread.setGlowCoords(me.getX(0), me.getY(0), 0);
            } else if (count == 3) {
                drawThread.setGlowCoords(me.getX(0), me.getY(0), 0);
                drawThread.setGlowVis(true, 0);
                drawThread.setGlowCoords(me.getX(1), me.getY(1), 1);
                drawThread.setGlowVis(true, 1);
            }
        }
    }

    /**
     * Sends relative cursor movement for the pad finger at index padId, measured from the last
     * position that produced a message.
     */
    public void padTouched(MotionEvent me, int action) {
        // On the first call of a gesture the clock is seeded, so the time check below does not
        // fire right away.
        if (prevTouchTime == 0) {
            prevTouchTime = System.currentTimeMillis();
        }
        currTouchTime = System.currentTimeMillis();
        // detect where the action is located at
        if (padBounds.contains((int) me.getX(padId), (int) me.getY(padId))) {
            // handle movement, at most once per millisecond
            if ((currTouchTime - prevTouchTime) > 1) {
                // Only MOVE produces output, and only more than 1 ms after the previous accepted
                // move; prevTouchTime advances only here.
                if (action == MotionEvent.ACTION_MOVE) {
                    touchX = me.getX(padId);
                    touchY = me.getY(padId);
                    // Raw pixel differences, truncated toward zero by the int cast.
                    touchDiffX = (int) (touchX - prevTouchX);
                    touchDiffY = (int) (touchY - prevTouchY);

                    // A raw difference equal to the stored previous difference is skipped without
                    // moving prevTouchX/Y, so that motion adds into the next difference.
                    if (touchDiffX != prevTouchDiffX
                            || touchDiffY != prevTouchDiffY) {
                        // Worked example: DENSITY 320 and SENSITIVITY 1.5 with a raw move of 12 px
                        // gives 12 / 2 * 1.5 = 9; the int cast then truncates any fraction.
                        touchDiffX = (int) ((touchDiffX / ((float) DENSITY / DisplayMetrics.DENSITY_DEFAULT)) * SENSITIVITY);
                        touchDiffY = (int) ((touchDiffY / ((float) DENSITY / DisplayMetrics.DENSITY_DEFAULT)) * SENSITIVITY);

                        // 9 becomes "009" and -25 becomes "-25", so that move is sent as
                        // "m009-25".
                        sendX = getDataString(touchDiffX);
                        sendY = getDataString(touchDiffY);

                        this.sendString("m" + sendX + sendY);

                        // update prev values
                        prevTouchX = touchX;
                        prevTouchY = touchY;
                        prevTouchDiffX = touchDiffX;
                        prevTouchDiffY = touchDiffY;
                    }
                    prevTouchTime = currTouchTime;
                }
            }
            // handle rapid down, pointer down and up events
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                // The down point seeds the previous position, so the first MOVE is measured from
                // where the finger landed.
                prevTouchX = me.getX(padId);
                prevTouchY = me.getY(padId);
                prevTouchDiffX = 0;
                prevTouchDiffY = 0;
                padPressed = true;
                prevTouchTime = System.currentTimeMillis();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP) {
                // Lifting the pad finger resets timing and sends zero movement, so the cursor does
                // not keep a stale delta.
                prevTouchTime = 0;
                padPressed = false;
                this.sendString("m000000");
            }
        } else {
            // handle out of bounds cases (movement)
            prevTouchTime = 0;
            // Outside the pad, for example when sliding into the scroll strip, zero movement is
            // sent on each event; padPressed stays set for moves, so coming back into the pad
            // resumes movement.
            this.sendString("m000000");
            // handle up cases
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_POINTER_UP)
                padPressed = false;
        }
    }

    /**
     * Handles the left button: a press sends "ld" or, in drag mode, ends the drag; a release by
     * pointer index 0 sends "lu".
     */
    private void lClickPress(MotionEvent me, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            // a drag timer left from the last press is ended before any new one
            if (clickNDragTimer != null)
                clickNDragTimer.cancel();
            // In drag mode a new press is the release: "lu" is sent in place of "ld", and
            // lClickPressed is cleared so the rest of this gesture is not routed here.
            if (dragMode && GlobalData.clickNDrag) {
                this.sendString("lu");
                drawThread.toDraw = DrawThread.STANDARD;
                lClickPressed = false;
                if (GlobalData.sfx && sfx_btnRelease != null) {
                    try {
                        sfx_btnRelease.start();
                    } catch (IllegalStateException e) {
                    }
                }
                dragMode = false;
            } else {
                // With click-and-drag on, a one-second Timer checks whether the button is still
                // held and, if it is, enters drag mode.
                this.sendString("ld");

                if (GlobalData.clickNDrag) {
                    // set the timer to automatically mode
                    clickNDragTimer = new Timer();
                    // The task runs on the Timer's own thread, not the UI thread, and changes only
                    // dragMode and the vibrator.
                    clickNDragTimer.schedule(new TimerTask() {
                        public void run() {
                            if (lClickPressed) {
                                // change the touchPad to DRAG MODE
                                dragMode = true;
                                if (vibrator != null) {
                                    vibrator.vibrate(50);
                                }
                            }
                        }
                    }, 1000);
                }
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP) {
            // The button is released only when pointer index 0 lifts outside drag mode; if the pad
            // finger at index 1 lifts first, the button stays down.
            if ((me.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0 && !dragMode) {
                if (clickNDragTimer != null)
                    clickNDragTimer.cancel();
                clickNDragTimer = null;
                this.sendString("lu");
                drawThread.toDraw = DrawThread.STANDARD;
                lClickPressed = false;
                if (GlobalData.sfx && sfx_btnRelease != null) {
                    try {
                        sfx_btnRelease.start();
                    } catch (IllegalStateException e) {
                    }
                }
            }
            // Any lift seen here also ends pad and scroll ownership and sends zero movement, even
            // when the click itself stays held.
            padPressed = false;
            scrollPressed = false;
            prevTouchTime = 0;
            this.sendString("m000000");
        }
    }

    /**
     * Mirrors lClickPress for the right button; a new press also cancels a drag timer started by
     * the left button, since both share clickNDragTimer.
     */
    private void rClickPress(MotionEvent me, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            if (clickNDragTimer != null)
                clickNDragTimer.cancel();
            if (dragMode && GlobalData.clickNDrag) {
                this.sendString("ru");
                drawThread.toDraw = DrawThread.STANDARD;
                rClickPressed = false;
                if (GlobalData.sfx && sfx_btnRelease != null) {
                    try {
                        sfx_btnRelease.start();
                    } catch (IllegalStateException e) {
                    }
                }
                dragMode = false;
            } else {
                this.sendString("rd");

                if (GlobalData.clickNDrag) {
                    // set the timer to automatically mode (1 second)
                    clickNDragTimer = new Timer();
                    clickNDragTimer.schedule(new TimerTask() {
                        public void run() {
                            if (rClickPressed) {
                                // change the touchPad to DRAG MODE
                                dragMode = true;
                                if (vibrator != null) {
                                    vibrator.vibrate(50);
                                }
                            }
                        }
                    }, 1000);
                }
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP) {
            if ((me.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) == 0 && !dragMode) {
                if (clickNDragTimer != null)
                    clickNDragTimer.cancel();
                clickNDragTimer = null;
                this.sendString("ru");
                drawThread.toDraw = DrawThread.STANDARD;
                rClickPressed = false;
                if (GlobalData.sfx && sfx_btnRelease != null) {
                    try {
                        sfx_btnRelease.start();
                    } catch (IllegalStateException e) {
                    }
                }
            }
            padPressed = false;
            scrollPressed = false;
            prevTouchTime = 0;
            this.sendString("m000000");
        }
    }

    /**
     * Turns vertical movement in the strip into single scroll steps, and clears scrollPressed on a
     * lift outside the strip.
     */
    private void scrollPress(MotionEvent me, int action) {
        if (scrollBounds.contains((int) me.getX(scrollId), (int) me
                .getY(scrollId))) {
            if (action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_POINTER_DOWN) {
                prevScrlTouchY = me.getY(scrollId);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Moving up makes diff positive; for example from y 300 to y 250 the diff is +50,
                // which sends "s+".
                float diff = prevScrlTouchY - me.getY(scrollId);
                boolean positive = true;
                if (diff < 0) {
                    positive = false;
                }
                // The step needs more than 5% of the surface height; for an 800 px surface that is
                // 40 px, so the 50 px above counts and 30 px would not.
                if (Math.abs(diff) > (boundY * 0.05)) {
                    if (positive)
                        this.sendString("s+");
                    else
                        this.sendString("s-");

                    if (GlobalData.sfx && sfx_scroll != null) {
                        try {
                            sfx_scroll.start();
                        } catch (IllegalStateException e) {
                        }
                    }
                    // The reference moves only after a step is sent, so slow movement adds up
                    // until it passes the threshold.
                    prevScrlTouchY = me.getY(scrollId);
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
            scrollPressed = false;
    }

    /**
     * A failed send is dropped and the touch handling goes on.
     */
    private synchronized void sendString(String str) {
        try {
            GlobalData.sendString(str);
        } catch (IOException e) {
        }
    }

    /**
     * Builds a three-character signed field: 5 -> "005", 42 -> "042", -7 -> "-07", -42 -> "-42".
     */
    private String getDataString(int val) {
        String sVal;
        if (val < 0) {
            if (val <= -10 && val > -100) {
                sVal = "-" + Math.abs(val);
            } else {
                sVal = "-0" + Math.abs(val);
            }
        } else {
            if (val >= 10 && val < 100) {
                sVal = "0" + val;
            } else {
                sVal = "00" + val;
            }
        }
        // Values outside -99 to 99 give longer strings (100 -> "00100", -100 -> "-0100") and so
        // become "000", which means no movement rather than a clamped value.
        if (sVal.length() != 3) {
            sVal = "000";
        }
        return sVal;
    }

    /**
     * Redraws the pad continuously: the button image named by toDraw, then the touch glows.
     */
    private class DrawThread extends Thread {
        // states
        public final static int STANDARD = 0;
        public final static int LCLICK = 1;
        public final static int RCLICK = 2;
        /**
         * One of STANDARD, LCLICK or RCLICK, set by the touch handlers to choose the full-surface
         * bitmap.
         */
        protected int toDraw;
        // lClick and rClick bmps
        private Bitmap bmpLClick, bmpRClick;
        private Bitmap background;
        // an object that handles mouse glow when touch events occur
        private TouchGlow touchGlow;
        // bounds rect (for drawing)
        private Rect bounds;
        // handle time for fps
        private long oldTime, curTime;
        // surface holder
        private SurfaceHolder surfaceHolder;

        // the running state, cleared from the UI thread
        private volatile boolean isRunning;

        public DrawThread(SurfaceHolder surfaceH) {
            surfaceHolder = surfaceH;
            toDraw = 0;
            // Built from boundX/boundY when the thread is constructed, which works because
            // surfaceCreated sets those values before creating the thread.
            bounds = new Rect(0, 0, (int) boundX, (int) boundY);
            // The glow area is a square whose side is 40% of the surface width.
            touchGlow = new TouchGlow(new Rect(0, 0, (int) (boundX * 0.4),
                    (int) (boundX * 0.4)), BitmapFactory.decodeResource(
                    getResources(), R.drawable.touch_glow_bpng));

            // create background
            background = BitmapFactory.decodeResource(getResources(),
                    R.drawable.touch_pad_whole);
            bmpLClick = BitmapFactory.decodeResource(getResources(),
                    R.drawable.touch_pad_lc);
            bmpRClick = BitmapFactory.decodeResource(getResources(),
                    R.drawable.touch_pad_rc);

            // handle fps calculation
            oldTime = System.currentTimeMillis();
        }

        public void doDraw(Canvas canvas) {
            // draw background aka canvas background
            canvas.drawColor(Color.BLACK);

            // Any other value draws nothing but the black fill.
            switch (toDraw) {
                case STANDARD:
                    // draw background
                    canvas.drawBitmap(background, null, bounds, null);
                    break;
                case LCLICK:
                    canvas.drawBitmap(bmpLClick, null, bounds, null);
                    break;
                case RCLICK:
                    canvas.drawBitmap(bmpRClick, null, bounds, null);
                    break;
            }

            // handle fps calculation
            curTime = System.currentTimeMillis();
            // The glow is drawn only when more than 1 ms has passed since it was last drawn, so a
            // frame that follows the last one that quickly shows no glow.
            if ((curTime - oldTime) > 1) {
                // draw touch pad glowing objects
                touchGlow.doDraw(canvas);

                oldTime = curTime;
            }
        }

        public void setRunning(boolean run) {
            // Written from the UI thread and read by run(); volatile makes the change visible to
            // the draw loop.
            isRunning = run;
        }

        public void setGlowCoords(float x, float y, int id) {
            // Coordinates are truncated to int; id 0 or 1 picks which glow is updated.
            touchGlow.setCoords((int) x, (int) y, id);
        }

        public void setGlowVis(boolean vis, int id) {
            touchGlow.setVis(vis, id);
        }

        @Override
        public void run() {
            // The loop has no sleep and redraws as fast as lockCanvas allows; a null canvas skips
            // the frame and the loop tries again.
            while (isRunning) {
                Canvas canvas = null;
                try {
                    synchronized (surfaceHolder) {
                        canvas = surfaceHolder.lockCanvas();
                        if (canvas != null)
                            this.doDraw(canvas);
                    }
                } finally {
                    // Posting happens in finally, so a canvas is still unlocked if doDraw throws.
                    if (canvas != null)
                        surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
