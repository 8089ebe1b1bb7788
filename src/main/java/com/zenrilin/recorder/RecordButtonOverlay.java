/*
 * Shows one shared record button as a floating system overlay window. initialize() builds the
 * single instance when overlay permission is granted, refreshes its image and attaches it if the
 * overlay setting is on; releaseInstance() detaches it and drops the instance. Attaching restores
 * the saved position and press mode, and detaching saves the position back. While attached, the
 * touch listener drags the window when the move preference is on and swallows the click for
 * refused touches or slow slides. A failed addView sets available to false until the next
 * initialize().
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.cts.zenrilin.recorder.R;

import java.lang.reflect.Field;

public class RecordButtonOverlay
{
    /**
     * Created and cleared only in initialize() and releaseInstance(), both synchronized on the
     * class.
     */
    private static RecordButtonOverlay instance = null;
    private static boolean available = true;

    /**
     * Milliseconds a touch may last before a slide counts as a drag rather than a tap.
     */
    private final int clickTimeout = 300;
    private Context context = null;
    private WindowManager.LayoutParams layoutParams = null;
    private LinearLayout overlayView = null;
    private RecordButton recordButton = null;
    private ImageView buttonImage = null;
    private View.OnTouchListener touchListener = null;
    /**
     * Guards against adding the view twice or removing it when it is not shown.
     */
    private volatile boolean attached = false;
    private volatile boolean tapAllowed = true;
    private volatile int down_x = 0;
    private volatile int down_y = 0;
    private volatile int statusBarHeight = 0;
    private volatile int touchCount = 0;

    @SuppressLint({"InflateParams", "RtlHardcoded"})
    @TargetApi(Build.VERSION_CODES.O)
    private RecordButtonOverlay()
    {
        context = BBApplication.getContext();

        /*
         * Build the view for the overlay
         */
        int width =
            View.MeasureSpec.makeMeasureSpec(0,
                                             View.MeasureSpec.UNSPECIFIED);
        int height =
            View.MeasureSpec.makeMeasureSpec(0,
                                             View.MeasureSpec.UNSPECIFIED);   
        overlayView = (LinearLayout)
            LayoutInflater.from(context).inflate(R.layout.layout_record_button, null);
        // Measuring with UNSPECIFIED specs gives the views measured sizes before attachment, which
        // the drag code uses to center the button on the finger.
        overlayView.measure(width, height);
        buttonImage = (ImageView) overlayView.findViewById(R.id.imageRecordButton);
        // Call-only, single-press button; attachOverlay reconfigures the press count from
        // preferences.
        recordButton = new RecordButton(context, buttonImage, true, false, 1);

        /*
         * Layout parameters
         */
        layoutParams = new WindowManager.LayoutParams();
        int t;
        // TYPE_APPLICATION_OVERLAY is used only when both the device and the app's target SDK are
        // at least O; otherwise the older TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            AppUtils.getTargetSdkVersion() >= Build.VERSION_CODES.O)
            t = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
        	t = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.type = t;

        // Not focusable, so the window does not take key focus from the screen beneath, and it may
        // show over the lock screen.
        layoutParams.flags =
            (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        layoutParams.format = PixelFormat.RGBA_8888;
        // Top-left gravity makes x and y plain offsets from the top-left corner.
        layoutParams.gravity = (Gravity.TOP | Gravity.LEFT);
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = RecordButton.getButtonWidth();
        layoutParams.height = RecordButton.getButtonHeight();

        /*
         * Touch listener for the button
         */
        touchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent e)
            {
                boolean retval = false;
                switch (e.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    touchCount++;
                    // Decides on touch-down whether this gesture may become a tap; the down point
                    // is kept in raw screen coordinates.
                    tapAllowed = RecordService.acceptButtonTouch(e, touchCount);
                    down_x = (int) e.getRawX();
                    down_y = (int) e.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    int dx = Math.abs(down_x - (int) e.getRawX());
                    int dy = Math.abs(down_y - (int) e.getRawY());
                    boolean slide = ((dx > getHorizontalSlop()) || (dy > getVerticalSlop()));
                    long duration = e.getEventTime() - e.getDownTime();
                    boolean overtime = (duration > clickTimeout);
                    // Returning true stops the ImageView from handling the up event, so no click
                    // fires. Example: on a 1080 px wide screen the slop is 10 px; a 30 px move
                    // lasting 500 ms is consumed, while the same move in 200 ms still clicks.
                    if (!tapAllowed || (slide && overtime))
                    {
                        buttonImage.setPressed(false);
                        retval = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    boolean lastDragSite =
                        BBApplication.getPreferences().getBoolean("pref_item_record_button_incall_mov", true);
                    if (lastDragSite)
                    {
                    	WindowManager.LayoutParams p = layoutParams;
                        // Centers the button under the finger; raw coordinates include the status
                        // bar, so its height comes off y.
                        p.x = (int) e.getRawX() - buttonImage.getMeasuredWidth() / 2;
                        p.y = (int) e.getRawY() - buttonImage.getMeasuredHeight() / 2 - getStatusBarHeight();
                        WindowManager windowManager =
                            (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        windowManager.updateViewLayout(overlayView, p);
                    }
                    break;
                }
                return retval;
            }
        };
    }

    /**
     * One percent of the screen width, clamped to 5..20 px: 1080 gives 10, 3000 gives 20, 400
     * gives 5; the vertical slop applies the same rule to the height.
     */
    private int getHorizontalSlop()
    {
        int r = BBApplication.getScreenWidth() / 100;
        if (r > 20)
            r = 20;
        if (r < 5)
            r = 5;
        return r;
    }

    private int getVerticalSlop()
    {
        int r = BBApplication.getScreenHeight() / 100;
        if (r > 20)
            r = 20;
        if (r < 5)
            r = 5;
        return r;
    }

    public static boolean isAvailable()
    {
        return available;
    }

    public static synchronized void initialize()
    {
        // Each call starts optimistic; only a failed addView in attachOverlay turns it false
        // again.
        available = true;
        if (AppUtils.hasOverlayPermission())
        {
            if (instance == null)
            {
                try
                {
                    // A constructor exception leaves instance null, so the next initialize() tries
                    // again.
                    instance = new RecordButtonOverlay();
                }
                catch (Exception e)
                {
                }
            }
            
            if (instance != null)
            {
                instance.refreshButton();
                instance.attachOverlay();
            }
        }
    }

    public static synchronized void releaseInstance()
    {
        if (instance != null)
        {
            instance.detachOverlay();
            instance = null;
        }
    }

    private void refreshButton()
    {
        if (recordButton != null)
            recordButton.refreshImage();
    }

    public static synchronized void refreshButtonImage()
    {
        if (instance != null)
            instance.refreshButton();
    }

    private void attachOverlay()
    {
        boolean visible = SettingsActivity.isOverlayEnabled();
        if (visible)
        {
            if (!attached && overlayView != null && layoutParams != null)
            {
                touchCount = 0;
                // Preferences store these numbers as strings; defaults are one press and position
                // 150,150, and a non-numeric value makes parseInt throw.
                int presses = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_button_incall_press", String.valueOf(1)));
                recordButton.configure(visible, presses);
                layoutParams.x = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_button_incall_x", String.valueOf(150)));
                layoutParams.y = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_button_incall_y", String.valueOf(150)));
                WindowManager windowManager =
                    (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                try
                {
                    windowManager.addView(overlayView, layoutParams);
                    // The touch listener and attached flag are set only after addView succeeds; on
                    // failure the view stays detached and available turns false.
                    buttonImage.setOnTouchListener(touchListener);
                    attached = true;
                }
                catch (Exception e)
                {
                    available = false;
                }
            }
        }
    }
    
    private void detachOverlay()
    {
        if (attached && overlayView != null)
        {
            // Cleared first so a repeat call does nothing even if removeView throws, whose
            // exception is ignored.
            attached = false;
            buttonImage.setOnTouchListener(null);
            WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            try
            {
                windowManager.removeView(overlayView);
            }
            catch (Exception e)
            {
            }
            boolean lastDragSite =
                BBApplication.getPreferences().getBoolean("pref_item_record_button_incall_mov", true);
            // x and y only change by dragging, which the same preference gates, so the position is
            // saved only then.
            if (lastDragSite)
            {
                BBApplication.getPreferences().edit().putString("pref_item_record_button_incall_x", String.valueOf(layoutParams.x)).apply();
                BBApplication.getPreferences().edit().putString("pref_item_record_button_incall_y", String.valueOf(layoutParams.y)).apply();
            }
        }
    }
    
    private int getStatusBarHeight()
    {
        // Cached after the first lookup; below API 28 the height is read from the internal
        // status_bar_height dimension by reflection, and any failure leaves it 0.
        if (statusBarHeight == 0 && Build.VERSION.SDK_INT < 28)
        {
            try
            {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int resourceId = Integer.parseInt(field.get(o).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            catch (Exception e)
            {
            }
        }

        if (statusBarHeight == 0)
        {
            // Fall back to a 25dp status bar
            float d = context.getResources().getDisplayMetrics().density;
            // Example: density 2.75 gives 68 px after truncation.
            statusBarHeight = (int) (25.0f * d);
        }

        return statusBarHeight;
    }

}
