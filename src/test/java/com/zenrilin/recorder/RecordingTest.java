package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.AudioRecord;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private Application app;
    private ServiceController<RecordService> service;
    private int startId = 0;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String[] perms = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(perms);
        ShadowSettings.setCanDrawOverlays(true);
        AppUtils.loadPermissionState(true);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        BBApplication.getPreferences().edit().putInt("pref_item_disclaimer", 1)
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
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (!RecordService.class.getName().equals(next.getComponent().getClassName()))
                    continue;
                if (service == null)
                    service = Robolectric.buildService(RecordService.class, next).create();
                service.withIntent(next).startCommand(0, ++startId);
            }
            feedAudio();
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** The audio driver: tells the running AudioRecord that a period of audio is ready. */
    private void feedAudio() {
        Object record = RecordingSession.getAudioRecord();
        if (record != null)
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(record)),
                    ClassParameter.from(int.class, 3), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            settle(20);
            if (condition.call())
                return;
        }
        fail("timed out");
    }

    private Cursor clips() {
        return app.getContentResolver().query(DbContract.ClipContract.CONTENT_URI, null, null, null, "_id DESC");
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
        for (int i = 0; i < 200 && !RecordService.isRecordingActive(); i++)
            settle(25);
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
}
