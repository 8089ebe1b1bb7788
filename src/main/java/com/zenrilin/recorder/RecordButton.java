/*
 * Turns an ImageView into a record toggle that dispatches a manual-control intent through
 * RecordReceiver. A click counts only if neither restriction flag is set, or callRecOnly with a
 * call active, or memoRecOnly while RecordReceiver reports idle. With pressTimes 1 it acts at
 * once; otherwise a first click shows a toast and a second within DOUBLE_PRESS_MS acts. The image
 * is flipped for feedback and later reset from RecordService's real state. Every click, counted or
 * not, also enters a three-slot time window, and three clicks inside BURST_WINDOW_MS call
 * resetPressCount.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.cts.zenrilin.recorder.R;

public class RecordButton
{
    public static final int DOUBLE_PRESS_MS = 3000;
    private static final int BURST_WINDOW_MS = 4000;
    private static final int BURST_COUNT = 3;

    /**
     * Bitmaps are static and loaded lazily, so every instance shares the same two images.
     */
    private static Bitmap  normalBitmap = null;
    private static Bitmap pressedBitmap = null;

    private volatile boolean pressedImage       = false;
    private volatile boolean waitingSecondPress = false;
    private volatile long    firstPressTime     = 0;
    private volatile int     pressCount         = 0;
    /**
     * Times of the most recent clicks; pressCount never exceeds BURST_COUNT, so only the first
     * three slots are filled.
     */
    private long[] pressTimestamps = new long[10];

    private Context context = null;
    private ImageView imageView;
    private boolean callRecOnly;
    private boolean memoRecOnly;
    private int pressTimes;
    private ClickHandler clickHandler = null;
    private LongClickHandler longClickHandler = null;
    private Toast toast = null;
    
    public RecordButton(Context c, ImageView i, boolean cro, boolean mro, int times)
    {
        context     = c;
        imageView   = i;
        callRecOnly = cro;
        memoRecOnly = mro;
        pressTimes  = times;
        pressedImage = false;
        i.setImageBitmap(getNormalBitmap());
        clickHandler = new ClickHandler();
        longClickHandler = new LongClickHandler();
        i.setOnClickListener(clickHandler);
        i.setOnLongClickListener(longClickHandler);
    }

    private class ClickHandler implements View.OnClickListener
    {
        @Override
        public synchronized void onClick(View v)
        {
            // Example: with callRecOnly set and no call active, record is false, so nothing is
            // sent, but the click still counts toward the burst check below.
            boolean record = (!callRecOnly && !memoRecOnly) ||
                             (callRecOnly && RecordReceiver.isInCall()) ||
                             (memoRecOnly && RecordReceiver.isIdle());
            
            if (record)
            {
                if (pressTimes == 1)
                {
                    // The 5000 ms delay schedules refreshImage, which replaces this optimistic
                    // flip with the image for the real recording state.
                    toggleImage(5000);
                    sendManualControl();
                }
                else
                {
                    if (waitingSecondPress &&
                        System.currentTimeMillis() - firstPressTime <= DOUBLE_PRESS_MS)
                    {
                        waitingSecondPress = false;
                        
                        if (toast != null)
                            toast.cancel();
                        
                        toggleImage(5000);
                        sendManualControl();
                    }
                    else
                    {
                        // Short 200 ms flash; the toast text depends on whether recording is
                        // active at this moment.
                        toggleImage(200);
                        waitingSecondPress = true;
                        firstPressTime = System.currentTimeMillis();
                        int id = (RecordService.isRecordingActive()?
                                  R.string.msg_press_again_stop_record:
                                  R.string.msg_press_again_start_record);
                        toast = Toast.makeText(context, id, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            
            // When the window is full, the oldest time is dropped by shifting left. Example:
            // clicks at 0, 3000 and 5000 ms span 5000, so no reset; a click at 6000 leaves 3000,
            // 5000, 6000, whose span of 3000 is under 4000, so resetPressCount runs.
            if (pressCount == BURST_COUNT)
            {
                for (int i = 1; i < pressCount; i++)
                    pressTimestamps[i - 1] = pressTimestamps[i];
                pressCount--;
            }
            pressTimestamps[pressCount] = System.currentTimeMillis();
            pressCount++;
            
            if (pressCount == BURST_COUNT)
            {
                long elapsed = pressTimestamps[pressCount - 1] - pressTimestamps[0];
                if (elapsed < BURST_WINDOW_MS)
                    resetPressCount();
            }
        }
    }

    private class LongClickHandler implements View.OnLongClickListener
    {
        @Override
        public boolean onLongClick(View view)
        {
            boolean lastDragSite =
                BBApplication.getPreferences().getBoolean("pref_item_record_button_incall_mov", true);
            // && binds tighter than ||, so this resets when callRecOnly is set with dragging off,
            // or whenever memoRecOnly is set.
            if (callRecOnly && (!lastDragSite) || memoRecOnly)
                resetPressCount();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    public static Bitmap getNormalBitmap()
    {
        if (normalBitmap == null)
            normalBitmap = AppUtils.loadBitmap(R.drawable.img_record_button);
        return normalBitmap;
    }

    public static Bitmap getPressedBitmap()
    {
        if (pressedBitmap == null)
            pressedBitmap = AppUtils.loadBitmap(R.drawable.img_record_button_pressed);
        return pressedBitmap;
    }

    public static int getButtonHeight()
    {
        return getNormalBitmap().getHeight();
    }

    public static int getButtonWidth()
    {
        return getNormalBitmap().getWidth();
    }

    public static void sendManualControl()
    {
        // Sends 2 when recording is active and 1 otherwise, read before prepareManualControl runs.
        int state = (RecordService.isRecordingActive()? 2: 1);
        RecordControl.prepareManualControl();
        Intent i = new Intent();
        i.setAction("com.zenrilin.recorder.MANUALLY_CONTROL");
        i.putExtra("com.zenrilin.recorder.recordservice_rcdc", state);
        RecordReceiver.dispatchDelayed(i, 0L);
    }

    /**
     * Clears the burst window; only during a call does it go further and open
     * ResetCallStateActivity.
     */
    @SuppressLint("InlinedApi")
	private synchronized void resetPressCount()
    {
        pressCount = 0;

        if (RecordReceiver.isInCall())
        {
            Intent i = new Intent(context, ResetCallStateActivity.class);
            // NEW_TASK lets the activity start from a context that may not be an Activity;
            // CLEAR_TASK is added only while MainActivity is not running.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!MainActivity.isRunning())
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        }
    }

    /**
     * Flips the image; a positive ms then schedules refreshImage on the view's thread, so the flip
     * is only temporary feedback.
     */
    private synchronized void toggleImage(int ms)
    {
        if (pressedImage)
        {
            pressedImage = false;
            imageView.setImageBitmap(getNormalBitmap());
        }
        else
        {
            pressedImage = true;
            imageView.setImageBitmap(getPressedBitmap());
        }

        if (ms > 0)
        {
            Runnable precedence = new Runnable()
            {
                @Override
                public void run()
                {
                    refreshImage();
                }
            };

            imageView.postDelayed(precedence, ms);
        }
    }

    public synchronized void refreshImage()
    {
        if (RecordService.isRecordingActive())
        {
            pressedImage = true;
            imageView.setImageBitmap(getPressedBitmap());
        }
        else
        {
            pressedImage = false;
            imageView.setImageBitmap(getNormalBitmap());
        }
    }

    /**
     * Also empties the burst window so clicks from an earlier configuration do not count;
     * waitingSecondPress is left as it was.
     */
    public synchronized void configure(boolean visible, int times)
    {
        int v = (visible?View.VISIBLE:View.GONE);
        imageView.setVisibility(v);
        pressTimes = times;
        pressCount = 0;
    }
}
