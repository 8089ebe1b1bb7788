package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.app.Notification;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private Application app;
    private ServiceController<RecordService> service;
    private int startId = 0;
    private long firstClipId = 0;
    private long lastIdle = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new app process: drop what the last one left in static fields.
        AppProcess.end();
        ReflectionHelpers.setStaticField(StorageManager.class, "current", null);
        ReflectionHelpers.setStaticField(Class.forName("com.zenrilin.recorder.RecordButtonWidgetProvider$WidgetPrefs"), "loaded", false);
        BBApplication.refreshContext(app);
        String[] perms = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(perms);
        ShadowSettings.setCanDrawOverlays(true);
        AppUtils.loadPermissionState(true);
        try (Cursor c = clips()) {
            firstClipId = c.moveToFirst() ? c.getLong(c.getColumnIndex("_id")) : 0;
        }
        // Set up as by an earlier start (the drive is stored), with short recordings kept.
        BBApplication.getPreferences().edit().clear().putInt("pref_item_disclaimer", 1)
                .putString(SettingsActivity.PREF_CLIP_SAVE_DRIVE, "3")
                .putString("pref_item_abandon_short_record", "1").apply();
    }

    @After
    public void tearDown() throws Exception {
        // Static state outlives the test: end any call and the service as the system would.
        if (RecordReceiver.isInCall())
            receive(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        if (service != null)
            service.destroy();
        ReflectionHelpers.setStaticField(Class.forName("com.zenrilin.recorder.RecordReceiver$RecordStatePrefs"), "stateLoaded", false);
        // A call recorded by hand leaves the process's manual-control mark set, which a new process clears.
        RecordControl.stopControlRecording();
        AppProcess.end();
    }

    /** Sends a broadcast to RecordReceiver as the system would, then lets the app work. */
    private void receive(Intent intent) throws Exception {
        new RecordReceiver().onReceive(app, intent);
        settle(300);
    }

    private Intent phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null)
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        return intent;
    }

    /**
     * Plays the system for a while: runs the main looper, starts RecordService with the intents
     * the app hands to startService, and destroys it once it stopped itself.
     */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // The main looper's clock keeps pace with the real one, as on a device.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastIdle)));
            lastIdle = now;
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (!RecordService.class.getName().equals(next.getComponent().getClassName()))
                    continue;
                if (service == null)
                    service = Robolectric.buildService(RecordService.class, next).create();
                service.withIntent(next).startCommand(0, ++startId);
            }
            AppProcess.feedAudio();
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            settle(20);
            if (condition.call())
                return;
        }
        fail("timed out");
    }

    /** The clip rows this test saved (the database outlives a test), newest first. */
    private Cursor clips() {
        return app.getContentResolver().query(DbContract.ClipContract.CONTENT_URI, null, "_id>?",
                new String[] { String.valueOf(firstClipId) }, "_id DESC");
    }

    /** Waits until count clip rows are saved, checks its file holds audio and returns the row. */
    private ContentValues savedClip(int count) throws Exception {
        waitFor(() -> { try (Cursor c = clips()) { return c.getCount() == count; } });
        ContentValues row = new ContentValues();
        try (Cursor c = clips()) {
            c.moveToFirst();
            DatabaseUtils.cursorRowToContentValues(c, row);
        }
        File file = new File(StorageManager.getInstance().folderPath, row.getAsString("ClipFileName"));
        // A second of audio is several kB of MP3 frames; the encoder's flush alone is under 1 kB.
        assertTrue(file + " holds " + file.length() + " bytes", file.length() > 4000);
        return row;
    }

    private void call(boolean incoming, String number) throws Exception {
        call(incoming, number, true);
    }

    private void call(boolean incoming, String number, boolean recorded) throws Exception {
        if (incoming) {
            receive(phoneState(TelephonyManager.EXTRA_STATE_RINGING, number));
            receive(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, number));
        } else {
            Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
            dial.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
            receive(dial);
            receive(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null));
        }
        // The connect timer of an outgoing call runs 3 s before recording starts.
        for (int i = 0; i < 200 && recorded && !RecordService.isRecordingActive(); i++)
            settle(25);
        assertEquals(recorded, RecordService.isRecordingActive());
        settle(1200);
        receive(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        settle(500);
    }

    @Test
    public void callsAreRecordedAutomatically() throws Exception {
        BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", true).apply();
        call(true, "5551234");
        ContentValues row = savedClip(1);
        assertEquals("5551234", row.getAsString("TeleNumb"));
        assertEquals(0, (int) row.getAsInteger("ClipType"));
        assertEquals(0, (int) row.getAsInteger("Direction"));
        assertTrue(row.getAsInteger("DurationSeconds") >= 1);

        call(false, "5559876");
        row = savedClip(2);
        assertEquals("5559876", row.getAsString("TeleNumb"));
        assertEquals(1, (int) row.getAsInteger("Direction"));
        assertTrue(row.getAsInteger("DurationSeconds") >= 1);
    }

    private int clipCount() {
        try (Cursor c = clips()) {
            return c.getCount();
        }
    }

    private void listNumber(int listType, String number) {
        ContentValues values = new ContentValues();
        values.put("RecContactType", listType);
        values.put("TeleNumb", number);
        values.put("ContactName", "");
        app.getContentResolver().insert(DbContract.ContactsTable.CONTENT_URI, values);
    }

    @Test
    public void autoRecordFollowsItsSettingAndNumberLists() throws Exception {
        // Auto-record off (the trial's test mode not started): nothing is recorded.
        call(true, "5550001", false);
        BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", true)
                .putString("pref_item_auto_record_calls", "2").apply();
        listNumber(1, "5550001");
        call(true, "+1 555-0001", false);
        BBApplication.getPreferences().edit().putString("pref_item_auto_record_calls", "1").apply();
        listNumber(0, "5550002");
        call(false, "5550003", false);
        assertEquals(0, clipCount());
        call(false, "5550002");
        assertEquals("5550002", savedClip(1).getAsString("TeleNumb"));
    }

    private void pressWidget() throws Exception {
        Intent click = new Intent("com.zenrilin.recorder.RECORD_BUTTON_WIDGET_CLICK");
        click.setClass(app, RecordButtonWidgetProvider.class);
        new RecordButtonWidgetProvider().onReceive(app, click);
        settle(300);
    }

    @Test
    public void memoIsRecordedFromTheWidget() throws Exception {
        pressWidget();
        assertEquals(app.getString(com.android.cts.zenrilin.recorder.R.string.msg_press_again_start_record),
                ShadowToast.getTextOfLatestToast());
        assertTrue(!RecordService.isRecordingActive());
        pressWidget();
        waitFor(RecordService::isRecordingActive);
        settle(1200);
        pressWidget();
        assertTrue(RecordService.isRecordingActive());
        pressWidget();
        ContentValues row = savedClip(1);
        assertEquals(1, (int) row.getAsInteger("ClipType"));
    }

    @Test
    public void memoIsRecordedFromTheMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = main.findViewById(com.android.cts.zenrilin.recorder.R.id.imageRecordButton);
        button.performClick();
        button.performClick();
        waitFor(RecordService::isRecordingActive);
        settle(1200);
        button.performClick();
        button.performClick();
        ContentValues row = savedClip(1);
        assertEquals(1, (int) row.getAsInteger("ClipType"));
    }

    /** The in-call button that RecordButtonOverlay puts on the screen, or null. */
    private View inCallButton() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View button = view.findViewById(com.android.cts.zenrilin.recorder.R.id.imageRecordButton);
            if (button != null)
                return button;
        }
        return null;
    }

    @Test
    public void inCallButtonStartsAndStopsRecording() throws Exception {
        receive(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5554321"));
        receive(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5554321"));
        settle(1200);
        assertTrue(!RecordService.isRecordingActive());
        View button = inCallButton();
        assertNotNull(button);
        button.performClick();
        waitFor(RecordService::isRecordingActive);
        settle(1200);
        button.performClick();
        ContentValues row = savedClip(1);
        assertEquals("5554321", row.getAsString("TeleNumb"));
        assertEquals(0, (int) row.getAsInteger("ClipType"));
        receive(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertNull(inCallButton());
    }

    /** One press of the camera key as the system hands it to the hotkey service; true if consumed. */
    private boolean pressHotkey(RecordService.HotkeyService hotkey) throws Exception {
        boolean down = hotkey.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertEquals(down, hotkey.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA)));
        settle(300);
        return down;
    }

    @Test
    public void hotkeyStartsAndStopsRecordingDuringACall() throws Exception {
        RecordService.HotkeyService hotkey = Robolectric.buildService(RecordService.HotkeyService.class).create().get();
        receive(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5554322"));
        receive(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5554322"));
        // With the item off the key passes on and changes nothing.
        assertTrue(!pressHotkey(hotkey));
        settle(1200);
        assertTrue(!RecordService.isRecordingActive());
        BBApplication.getPreferences().edit().putBoolean("pref_item_record_calls_hotkey", true).apply();
        assertTrue(pressHotkey(hotkey));
        waitFor(RecordService::isRecordingActive);
        settle(1200);
        assertTrue(pressHotkey(hotkey));
        ContentValues row = savedClip(1);
        assertEquals("5554322", row.getAsString("TeleNumb"));
        assertEquals(0, (int) row.getAsInteger("ClipType"));
        // Outside a call the key passes on.
        receive(phoneState(TelephonyManager.EXTRA_STATE_IDLE, null));
        assertTrue(!pressHotkey(hotkey));
    }

    /** Records a memo of about a second with the widget. */
    private void recordMemo() throws Exception {
        BBApplication.getPreferences().edit().putString("pref_item_record_button_widget_press", "1").apply();
        pressWidget();
        waitFor(RecordService::isRecordingActive);
        settle(1200);
        pressWidget();
        waitFor(() -> !RecordService.isRecordingActive());
        settle(300);
    }

    /** Answers the save question that RecordService opened after the memo. */
    private void answerSaveQuestion(int answer) throws Exception {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ConfirmSaveClipActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ConfirmSaveClipActivity> controller =
                Robolectric.buildActivity(ConfirmSaveClipActivity.class, started).setup();
        ConfirmSaveClipActivity dialog = controller.get();
        String caption = app.getString(answer);
        for (int id : new int[] { com.android.cts.zenrilin.recorder.R.id.buttonLeft, com.android.cts.zenrilin.recorder.R.id.buttonRight }) {
            Button button = dialog.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && button.getText().toString().trim().equals(caption))
                button.performClick();
        }
        assertTrue(dialog.isFinishing());
        controller.pause().stop().destroy();
        settle(500);
    }

    @Test
    public void askBeforeSaveKeepsOrDeletesTheClip() throws Exception {
        BBApplication.getPreferences().edit().putBoolean("pref_item_ask_before_save_memo", true)
                .putString("pref_item_max_space_limited_memo", "1").apply();
        // An old 2 MB memo that the 1 MB space limit must remove once a new memo is saved.
        ContentValues old = new ContentValues();
        old.put("ClipType", 1);
        old.put("StartTime", 1000L);
        old.put("RecordTime", 1000L);
        old.put("DurationSeconds", 60);
        old.put("ClipFormat", 31);
        old.put("ClipFileName", "old_memo.mp3");
        old.put("ClipFileSize", 2 * 1024 * 1024);
        old.put("TimeZoneOffset", 0);
        old.put("ProtectType", 0);
        app.getContentResolver().insert(DbContract.ClipContract.CONTENT_URI, old);

        recordMemo();
        answerSaveQuestion(com.android.cts.zenrilin.recorder.R.string.general_yes);
        ContentValues kept = savedClip(1); // the old memo is gone
        assertEquals(1, (int) kept.getAsInteger("ClipType"));
        assertTrue(!"old_memo.mp3".equals(kept.getAsString("ClipFileName")));

        recordMemo();
        String[] files = new File(StorageManager.getInstance().folderPath).list();
        answerSaveQuestion(com.android.cts.zenrilin.recorder.R.string.general_no);
        settle(300);
        assertEquals(1, clipCount());
        assertEquals(files.length - 1, new File(StorageManager.getInstance().folderPath).list().length);
    }

    @Test
    public void restartRequestEndsTheClipAndGoesOnInANewOne() throws Exception {
        // A memo in AMR through MediaRecorder, whose error makes RecordService ask for a restart.
        BBApplication.getPreferences().edit().putString("pref_item_record_format_memo", "3").apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_button_widget_press", "1").apply();
        pressWidget();
        waitFor(RecordService::isRecordingActive);
        settle(1200);
        Object session = ReflectionHelpers.getStaticField(RecordingSession.class, "sInstance");
        MediaRecorder recorder = ReflectionHelpers.getField(session, "mediaRecorder");
        ShadowMediaRecorder shadow = Shadow.extract(recorder);
        shadow.getErrorListener().onError(recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
        waitFor(() -> clipCount() == 1 && RecordService.isRecordingActive());
        assertTrue(session != ReflectionHelpers.getStaticField(RecordingSession.class, "sInstance"));
        // A restart nobody asked for is refused.
        Intent restart = new Intent(RecordReceiver.INTENT_RESTART_RECORDING);
        restart.putExtra("com.zenrilin.recorder.recordservice_clpp", 1);
        Object current = ReflectionHelpers.getStaticField(RecordingSession.class, "sInstance");
        receive(restart);
        assertTrue(current == ReflectionHelpers.getStaticField(RecordingSession.class, "sInstance"));
        settle(1000);
        pressWidget();
        waitFor(() -> clipCount() == 2);
    }

    private Notification foregroundNotification() {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private boolean notificationSays(int text) {
        Notification n = foregroundNotification();
        return n != null && app.getString(text).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void notificationsShowAndOpenTheMainScreenWhenIdle() throws Exception {
        BBApplication.getPreferences().edit().putString("pref_item_record_button_widget_press", "1").apply();
        pressWidget();
        waitFor(() -> notificationSays(com.android.cts.zenrilin.recorder.R.string.msg_notifi_recording_memo));
        pressWidget();
        waitFor(() -> notificationSays(com.android.cts.zenrilin.recorder.R.string.msg_notifi_standby));
        Intent tap = shadowOf(foregroundNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void serviceIsReadyAfterRebootOrUpdate() throws Exception {
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(service);
        assertTrue(RecordService.isServiceEnabled() && RecordService.isServiceRecording());
        service.destroy();
        service = null;
        assertTrue(!RecordService.isServiceEnabled());
        Intent update = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        update.putExtra("android.intent.extra.UID", 1);
        receive(update);
        assertTrue(RecordService.isServiceEnabled() && RecordService.isServiceRecording());
        assertTrue(RecordReceiver.isPromptEnabled());
    }

    @Test
    public void threeQuickPressesResetAStuckCall() throws Exception {
        receive(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5556789"));
        receive(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5556789"));
        // The IDLE broadcast never comes; the user presses the widget three times.
        for (int i = 0; i < 3; i++)
            new RecordButtonWidgetProvider().onReceive(app,
                    new Intent("com.zenrilin.recorder.RECORD_BUTTON_WIDGET_CLICK").setClass(app, RecordButtonWidgetProvider.class));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetCallStateActivity.class.getName(), started.getComponent().getClassName());
        // The dialog starts a fresh count: a fourth press does not open it again.
        new RecordButtonWidgetProvider().onReceive(app,
                new Intent("com.zenrilin.recorder.RECORD_BUTTON_WIDGET_CLICK").setClass(app, RecordButtonWidgetProvider.class));
        assertNull(shadowOf(app).getNextStartedActivity());
        ResetCallStateActivity dialog = Robolectric.buildActivity(ResetCallStateActivity.class, started).setup().get();
        // "Is a call still in progress?" - "No" resets the call state.
        for (int id : new int[] { com.android.cts.zenrilin.recorder.R.id.buttonLeft, com.android.cts.zenrilin.recorder.R.id.buttonRight }) {
            Button button = dialog.findViewById(id);
            if (button.getText().toString().equals(app.getString(com.android.cts.zenrilin.recorder.R.string.general_no)))
                button.performClick();
        }
        settle(300);
        assertTrue(RecordReceiver.isIdle());
    }
}
