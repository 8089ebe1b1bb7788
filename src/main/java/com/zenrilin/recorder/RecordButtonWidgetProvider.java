/*
 * Home and lock screen widget with one record button. The button's image reflects recording state,
 * and taps drive recording. Broadcasts reach onReceive, which, once the app has all required
 * permissions, sends a state broadcast to refreshState and a tap to handleWidgetClick. Both end in
 * updateWidgetViews, which redraws every instance and rebinds the tap intent. While the recorder
 * is idle, a tap either sends manual control at once or needs a second tap within 3 seconds,
 * depending on a preference; while it is not idle, three quick taps can open
 * ResetCallStateActivity. WidgetPrefs keeps the button state and tap history in shared preferences
 * so they survive a process restart.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.android.cts.zenrilin.recorder.R;

/**
 * App Widget
 */
public class RecordButtonWidgetProvider extends AppWidgetProvider {

    // Widget placements
    public static final int PLACEMENT_NONE = 0;
    public static final int PLACEMENT_PHONE = 1;
    public static final int PLACEMENT_HOME = 2;
    public static final int PLACEMENT_LOCK = 3;

    /**
     * Action of the PendingIntent bound to the button; onReceive treats it as a tap.
     */
    private static final String ACTION_CLICK = "com.zenrilin.recorder.RECORD_BUTTON_WIDGET_CLICK";
    /**
     * Taps made while the recorder is not idle are kept in a sliding window of this many times,
     * and a full window shorter than CLICK_WINDOW_MS opens the reset dialog.
     */
    private static final int CLICK_COUNT = 3;
    private static final int CLICK_WINDOW_MS = 4000;
    /**
     * Held statically so the confirming second tap, which arrives in a later broadcast, can cancel
     * the prompt shown by the first.
     */
    private static Toast pressToast;

    /**
     * @return 0 if no widget is placed, 3 if a widget is on the lock screen, else 1
     */
    @SuppressLint("InlinedApi")
    public static int getWidgetPlacement(Context context) {
        int placement = 0;

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, RecordButtonWidgetProvider.class));

        if (appWidgetIds.length > 0) {
            placement = 1;

            // Host category options exist only from API 17; on older versions any placed widget
            // yields 1.
            if (Build.VERSION.SDK_INT >= 17) {
                for (int ai = 0; ai < appWidgetIds.length; ai++) {
                    Bundle bundle = manager.getAppWidgetOptions(appWidgetIds[ai]);

                    // A host that reports no category gives -1, which never matches the keyguard
                    // category.
                    int widgetCategory = bundle.getInt(
                            AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY,
                            -1);

                    // One lock screen instance is enough to report 3, so the loop stops at the
                    // first.
                    if (widgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
                        placement = 3;
                        break;
                    }
                }
            }
        }

        return placement;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.logDashSeparator();
        BBApplication.refreshContext(context);
        // refreshContext runs before super.onReceive, which calls onUpdate for framework update
        // broadcasts, so onUpdate runs after it.
        super.onReceive(context, intent);

        // Without all required permissions the broadcast is only logged, and neither the cached
        // state nor the image changes.
        if (AppUtils.hasAllRequiredPermissions(false)) {
            WidgetPrefs.load();

            String action = intent == null ? null : intent.getAction();

            if (action != null) {
                AppUtils.logMessage(action);

                // Other actions, including the framework's widget broadcasts, are left to
                // super.onReceive.
                if (action.equals("com.zenrilin.recorder.STATE") || action.equals(ACTION_CLICK)) {
                    if (action.equals("com.zenrilin.recorder.STATE")) {
                        refreshState(context);

                    } else {
                        handleWidgetClick(context);
                    }
                }
            }
        }

        AppUtils.logEqualsSeparator();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // On a framework update the cached button state and tap history are wiped, then the image
        // is redrawn from the real recording state.
        if (AppUtils.hasAllRequiredPermissions(false)) {
            WidgetPrefs.clear();
            refreshState(context);
        }
    }

    /**
     * When RecordReceiver reports idle, the tap controls recording; otherwise it is recorded in
     * the tap window kept by WidgetPrefs.
     */
    private void handleWidgetClick(Context context) {
        if (RecordReceiver.isIdle()) {
            // The preference is stored as a string: 1 acts on a single tap, and any other number,
            // including the default 2, asks for confirmation. A non-numeric value throws
            // NumberFormatException.
            int mode = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_button_widget_press", String.valueOf(2)));

            if (mode == 1) {
                // The image is inverted at once and the real state is restored after 5 s, giving
                // recording time to change.
                scheduleRefresh(context, 5000);
                RecordButton.sendManualControl();

            } else if (WidgetPrefs.isPendingConfirm() && (System.currentTimeMillis() - WidgetPrefs.getPressTime() <= 3000)) {
                // Reached on a second tap no more than 3000 ms after the first, e.g. first at
                // 10000 and second at 12500; a second tap at 13100 falls to the else branch and
                // starts a new prompt.
                WidgetPrefs.setPendingConfirm(false);

                if (pressToast != null) {
                    pressToast.cancel();
                }

                scheduleRefresh(context, 5000);
                RecordButton.sendManualControl();

            } else {
                // Flashes the inverted image for 200 ms, after which refreshState puts back the
                // real state, since recording has not changed yet.
                scheduleRefresh(context, 200);
                WidgetPrefs.setPendingConfirm(true);
                WidgetPrefs.setPressTime(System.currentTimeMillis());

                // The prompt text follows whether recording is active, matching what the
                // confirming tap will do.
                pressToast = Toast.makeText(context,
                        RecordService.isRecordingActive() ? R.string.msg_press_again_stop_record : R.string.msg_press_again_start_record,
                        Toast.LENGTH_LONG);

                pressToast.show();
            }

        } else {
            int number = WidgetPrefs.getPressCount();
            long[] times = WidgetPrefs.getPressTimes();

            // With the window full, the oldest time is dropped by shifting left, making room at
            // the end.
            if (number == CLICK_COUNT) {
                for (int ti = 1; ti < number; ti++) {
                    times[ti - 1] = times[ti];
                }
                number--;
            }

            // Example: stored 1000, 2500, 4200 and a tap at 4800 become 2500, 4200, 4800; 4800 -
            // 2500 = 2300 < 4000, so the dialog opens. With a tap at 7000 instead, 7000 - 2500 =
            // 4500, so the three times are saved.
            times[number] = System.currentTimeMillis();
            number++;

            if (number == CLICK_COUNT) {
                if (times[number - 1] - times[0] < CLICK_WINDOW_MS) {
                    launchResetDialog(context);
                    // launchResetDialog has already cleared the stored history, so saving this
                    // window is skipped.
                    return;
                }
            }

            WidgetPrefs.savePressTimes(times, number);
        }
    }

    /**
     * Sets the cached state from whether recording is active and redraws; also runs as the delayed
     * step of scheduleRefresh.
     */
    private void refreshState(Context context) {
        if (RecordService.isRecordingActive()) {
            WidgetPrefs.setActive(true);

        } else {
            WidgetPrefs.setActive(false);
        }

        updateWidgetViews(context);
    }

    @SuppressLint("InlinedApi")
    private void launchResetDialog(Context context) {
        // The history is reset even when not in a call, so the next taps start a fresh window.
        WidgetPrefs.savePressTimes(new long[0], 0);

        if (RecordReceiver.isInCall()) {
            Intent intent = new Intent(context, ResetCallStateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // When MainActivity is not running, CLEAR_TASK starts the dialog in a cleared task;
            // otherwise the existing task is kept.
            if (!MainActivity.isRunning()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Inverts the cached state for instant feedback and redraws, then, when ms is positive, posts
     * refreshState on the application handler to restore the state that matches recording. With
     * zero or a negative ms the inverted image stays.
     */
    private void scheduleRefresh(final Context context, int ms) {
        if (WidgetPrefs.isActive()) {
            WidgetPrefs.setActive(false);

        } else {
            WidgetPrefs.setActive(true);
        }

        updateWidgetViews(context);

        if (ms > 0) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    refreshState(context);
                }
            };
            BBApplication.getHandler().postDelayed(task, ms);
        }
    }

    private void updateWidgetViews(Context context) {
        // The whole view is rebuilt on each call: the image follows the cached state and the tap
        // is rebound to ACTION_CLICK on this provider.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_record_button);
        remoteViews.setImageViewBitmap(R.id.imageRecordButton,
                WidgetPrefs.isActive() ? RecordButton.getPressedBitmap() : RecordButton.getNormalBitmap());

        Intent intent = new Intent();
        intent.setAction(ACTION_CLICK);
        intent.setClass(context, this.getClass());
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent to every instance
        // and every redraw.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.imageRecordButton, pendingIntent);

        // Instruct the widget manager to update the widget
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, RecordButtonWidgetProvider.class);

        try {
            // Updating by component name applies these views to every placed instance; any
            // exception is caught and ignored, so callers carry on.
            appWidgetManager.updateAppWidget(thisWidget, remoteViews);

        } catch (Exception e) {
        }
    }

    /**
     * In-memory copy of the widget's shared preference values, read once per process on first
     * access; each setter writes both the field and the preference.
     */
    private static class WidgetPrefs {

        private static final String KEY_ACTIVE = "pref_item_skeleton_rb_widget_ip";
        private static final String KEY_PENDING_CONFIRM = "pref_item_skeleton_rb_widget_po";
        private static final String KEY_PRESS_TIME = "pref_item_skeleton_rb_widget_pt";
        private static final String KEY_PRESS_COUNT = "pref_item_skeleton_rb_widget_rc";
        private static final String KEY_PRESS_TIME1 = "pref_item_skeleton_rb_widget_r1";
        private static final String KEY_PRESS_TIME2 = "pref_item_skeleton_rb_widget_r2";
        private static final String KEY_PRESS_TIME3 = "pref_item_skeleton_rb_widget_r3";
        private static final String KEY_PRESS_TIME4 = "pref_item_skeleton_rb_widget_r4";
        private static final String KEY_PRESS_TIME5 = "pref_item_skeleton_rb_widget_r5";

        /**
         * Set by load so that later calls use the fields instead of rereading preferences.
         */
        private static boolean loaded = false;
        private static boolean active;
        private static boolean pendingConfirm;
        private static long pressTime;
        private static int pressCount;
        private static long pressTime1;
        private static long pressTime2;
        private static long pressTime3;
        private static long pressTime4;
        private static long pressTime5;

        public static long[] getPressTimes() {
            load();
            // Ten slots are returned though only five are stored; slots at or past pressCount stay
            // 0, and handleWidgetClick writes its new time into the slot at index pressCount.
            long[] times = new long[10];
            if (pressCount >= 1) {
                times[0] = pressTime1;
            }
            if (pressCount >= 2) {
                times[1] = pressTime2;
            }
            if (pressCount >= 3) {
                times[2] = pressTime3;
            }
            if (pressCount >= 4) {
                times[3] = pressTime4;
            }
            if (pressCount >= 5) {
                times[4] = pressTime5;
            }
            return times;
        }

        public static int getPressCount() {
            load();
            return pressCount;
        }

        public static void load() {
            if (!loaded) {
                loaded = true;

                active = BBApplication.getPreferences().getBoolean(KEY_ACTIVE, false);
                pendingConfirm = BBApplication.getPreferences().getBoolean(KEY_PENDING_CONFIRM, false);
                pressTime = BBApplication.getPreferences().getLong(KEY_PRESS_TIME, 0);
                pressCount = BBApplication.getPreferences().getInt(KEY_PRESS_COUNT, 0);
                pressTime1 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME1, 0);
                pressTime2 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME2, 0);
                pressTime3 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME3, 0);
                pressTime4 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME4, 0);
                pressTime5 = BBApplication.getPreferences().getLong(KEY_PRESS_TIME5, 0);
            }
        }

        public static boolean isActive() {
            load();
            return active;
        }

        public static boolean isPendingConfirm() {
            load();
            return pendingConfirm;
        }

        public static long getPressTime() {
            load();
            return pressTime;
        }

        /**
         * Zeros every cached field and removes each key, so both this process and a later one see
         * the defaults.
         */
        public static void clear() {
            load();
            WidgetPrefs.active = false;
            WidgetPrefs.pendingConfirm = false;
            WidgetPrefs.pressTime = 0;
            WidgetPrefs.pressCount = 0;
            WidgetPrefs.pressTime1 = 0;
            WidgetPrefs.pressTime2 = 0;
            WidgetPrefs.pressTime3 = 0;
            WidgetPrefs.pressTime4 = 0;
            WidgetPrefs.pressTime5 = 0;
            BBApplication.getPreferences().edit().remove(KEY_ACTIVE).apply();
            BBApplication.getPreferences().edit().remove(KEY_PENDING_CONFIRM).apply();
            BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME).apply();
            BBApplication.getPreferences().edit().remove(KEY_PRESS_COUNT).apply();
            BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME1).apply();
            BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME2).apply();
            BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME3).apply();
            BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME4).apply();
            BBApplication.getPreferences().edit().remove(KEY_PRESS_TIME5).apply();
        }

        public static void setActive(boolean active) {
            load();
            WidgetPrefs.active = active;
            BBApplication.getPreferences().edit().putBoolean(KEY_ACTIVE, active).apply();
        }

        public static void setPendingConfirm(boolean pendingConfirm) {
            load();
            WidgetPrefs.pendingConfirm = pendingConfirm;
            BBApplication.getPreferences().edit().putBoolean(KEY_PENDING_CONFIRM, pendingConfirm).apply();
        }

        public static void setPressTime(long pressTime) {
            load();
            WidgetPrefs.pressTime = pressTime;
            BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME, pressTime).apply();
        }

        /**
         * number is clamped to the array length, so savePressTimes(new long[0], 0) stores only a
         * count of 0. Only slots below the count are written; older values above it stay in
         * preferences, but getPressTimes copies only up to pressCount.
         */
        public static void savePressTimes(long[] times, int number) {
            load();
            int max = times.length;
            if (number > max) number = max;
            pressCount = number;
            if (pressCount >= 1) {
                pressTime1 = times[0];
                BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME1, pressTime1).apply();
            }
            if (pressCount >= 2) {
                pressTime2 = times[1];
                BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME2, pressTime2).apply();
            }
            if (pressCount >= 3) {
                pressTime3 = times[2];
                BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME3, pressTime3).apply();
            }
            if (pressCount >= 4) {
                pressTime4 = times[3];
                BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME4, pressTime4).apply();
            }
            if (pressCount >= 5) {
                pressTime5 = times[4];
                BBApplication.getPreferences().edit().putLong(KEY_PRESS_TIME5, pressTime5).apply();
            }
            BBApplication.getPreferences().edit().putInt(KEY_PRESS_COUNT, pressCount).apply();
        }
    }
}
