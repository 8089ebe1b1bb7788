package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.cts.zenrilin.recorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClipDataTest {

    private static final long T0 = 1700000000000L;

    private Application app;
    private File folder;

    /**
     * Each test starts with empty tables and an empty recordings folder.
     */
    @Before
    public void setUp() throws Exception {
        app = AppProcess.start();
        folder = StorageManager.getInstance().getFile();
        folder.mkdirs();
        for (File f : folder.listFiles())
            f.delete();
        for (int type = 0; type < 3; type++) {
            String t = String.valueOf(type);
            if (type < 2)
                app.getContentResolver().delete(DbContract.ClipContract.CONTENT_URI, "ClipType=?", new String[] {t, "0", t});
            app.getContentResolver().delete(DbContract.ContactsTable.CONTENT_URI, "RecContactType=?", new String[] {t, "0", t});
        }
    }

    @After
    public void tearDown() throws Exception {
        AppProcess.end();
    }


    @Test
    public void savedClipIsListedSearchedAndDeletedByIds() throws Exception {
        ClipFile ann = saveClip(0, "Ann", "5550101", "", T0, 0, 2000);
        ClipFile bob = saveClip(0, "Bob", "5550202", "dentist", T0 + 60000, 0, 2000);
        ClipFile cy = saveClip(0, "Cy", "5550303", "", T0 + 120000, 0, 2000);
        ClipFile memo = saveClip(1, "", "", "Ann", T0 + 180000, 0, 2000);

        RecordStore calls = new RecordStore.CallClipStore();
        assertEquals(3, calls.count());
        assertEquals(1, new RecordStore.MemoClipStore().count());
        // The call list, newest first; the memo is not in it.
        assertEquals(names(cy, bob, ann), column(calls.search(null).loadInBackground(), "ClipFileName"));
        assertTrue(new File(folder, ann.clipFileName).isFile());
        assertEquals("dentist", ClipFile.readNote(bob.clipFileName));

        assertEquals(names(ann), column(calls.search("Ann").loadInBackground(), "ClipFileName"));
        assertEquals(names(cy), column(calls.search("0303").loadInBackground(), "ClipFileName"));
        assertEquals(names(bob), column(calls.search("dent").loadInBackground(), "ClipFileName"));
        // Memos are searched by note only.
        assertEquals(names(memo), column(new RecordStore.MemoClipStore().search("Ann").loadInBackground(), "ClipFileName"));

        assertEquals(2, calls.deleteByIds(new String[] {String.valueOf(idOf(ann)), String.valueOf(idOf(cy))}));
        assertEquals(names(bob), column(calls.search(null).loadInBackground(), "ClipFileName"));
        assertEquals(1, calls.count());
        assertEquals(1, new RecordStore.MemoClipStore().count());
    }

    @Test
    public void spaceLimitKeepsProtectedAndDeletesOldestFirst() throws Exception {
        ClipFile kept = saveClip(0, "Ann", "5550101", "", T0, 1, 700000);
        ClipFile first = saveClip(0, "Bob", "5550202", "first", T0 + 60000, 0, 300000);
        ClipFile second = saveClip(0, "Cy", "5550303", "", T0 + 120000, 0, 300000);
        ClipFile memo = saveClip(1, "", "", "", T0 + 150000, 0, 900000);
        // The limit is set before the last save, which starts the cleaner: 1.6 MB of calls over 1 MB.
        BBApplication.getPreferences().edit().putString("pref_item_max_space_limited_call", "1").commit();
        ClipFile newest = saveClip(0, "Dee", "5550404", "", T0 + 180000, 0, 300000);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !ConfirmSaveClipActivity.isCleanupRunning();
            }
        });

        assertEquals(names(newest, kept), column(new RecordStore.CallClipStore().search(null).loadInBackground(), "ClipFileName"));
        assertFalse(new File(folder, first.clipFileName).exists());
        assertFalse(new File(folder, ClipFile.txtNameFor(first.clipFileName)).exists());
        assertFalse(new File(folder, second.clipFileName).exists());
        assertTrue(new File(folder, kept.clipFileName).exists());
        assertTrue(new File(folder, newest.clipFileName).exists());
        // Memos have their own limit, unset here.
        assertTrue(new File(folder, memo.clipFileName).exists());

        // Under the limit nothing more goes; over it with protected clips, every unprotected one goes
        // and the protected ones stay.
        SpaceCleaner.clean(0);
        assertEquals(2, new RecordStore.CallClipStore().count());
        BBApplication.getPreferences().edit().putString("pref_item_max_space_limited_call", "0").commit();
        ClipFile big = saveClip(0, "Eve", "5550505", "", T0 - 60000, 1, 1100000);
        BBApplication.getPreferences().edit().putString("pref_item_max_space_limited_call", "1").commit();
        SpaceCleaner.clean(0);
        assertEquals(names(kept, big), column(new RecordStore.CallClipStore().search(null).loadInBackground(), "ClipFileName"));
        assertFalse(new File(folder, newest.clipFileName).exists());
    }

    @Test
    public void numberListsAreKeptApartByContactType() throws Exception {
        long inc = addNumber(0, "5550101", "Ann");
        addNumber(0, "5550202", "Bob");
        long exc = addNumber(1, "5550101", "Ann");
        long pro = addNumber(2, "5550101", "Ann");
        RecordStore include = new RecordStore.IncludeContactStore();
        RecordStore exclude = new RecordStore.ExcludeContactStore();
        RecordStore protect = new RecordStore.ProtectContactStore();

        assertEquals(2, include.count());
        assertEquals(1, exclude.count());
        assertEquals(1, protect.count());
        assertEquals(list("5550202", "5550101"), sorted(column(include.search(null).loadInBackground(), "TeleNumb")));
        assertEquals(list("5550101"), column(exclude.search("Ann").loadInBackground(), "TeleNumb"));
        assertEquals(list("5550202"), column(include.search("Bob").loadInBackground(), "TeleNumb"));
        assertEquals(0, column(protect.search("Bob").loadInBackground(), "TeleNumb").size());

        // The same number twice in one list is refused.
        assertTrue(addNumber(0, "5550101", "Ann") <= 0);
        assertEquals(2, include.count());

        assertEquals(1, include.deleteByIds(new String[] {String.valueOf(inc)}));
        assertEquals(list("5550202"), column(include.search(null).loadInBackground(), "TeleNumb"));
        assertEquals(1, exclude.count());
        assertEquals(1, protect.count());
        assertEquals(1, protect.deleteById(pro));
        assertEquals(0, protect.count());
        assertEquals(list("5550101"), column(exclude.getById(exc).loadInBackground(), "TeleNumb"));
    }

    @Test
    public void rebuildIndexAddsRowsForFilesAndDropsRowsWithoutFiles() throws Exception {
        ClipFile indexed = saveClip(0, "Ann", "5550101", "", T0, 0, 2000);
        ClipFile gone = saveClip(0, "Bob", "5550202", "", T0 + 60000, 0, 2000);
        assertTrue(new File(folder, gone.clipFileName).delete());
        ClipFile unindexed = newClip(0, "Cy", "5550303", T0 + 120000, 1);
        writeFile(unindexed.clipFileName, 3000);
        ClipFile.saveNote(unindexed.clipFileName, "after hours");
        // A file too short to be a clip is removed.
        ClipFile broken = newClip(0, "Dee", "5550404", T0 + 180000, 0);
        writeFile(broken.clipFileName, 10);

        Intent intent = new Intent(app, RebuildIndexActivity.class).putExtra(RebuildIndexActivity.EXTRA_CLIP_TYPE, 0);
        final ActivityController<RebuildIndexActivity> controller = Robolectric.buildActivity(RebuildIndexActivity.class, intent).setup();
        controller.get().findViewById(R.id.buttonOk).performClick();
        final AlertDialog ask = waitForDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().isFinishing();
            }
        });

        Cursor c = new RecordStore.CallClipStore().search(null).loadInBackground();
        assertEquals(names(unindexed, indexed), column(c, "ClipFileName"));
        c = new ContentQuery.ClipQuery().queryWithDefaults("ClipFileName=?", new String[] {unindexed.clipFileName}, null);
        assertTrue(c.moveToFirst());
        assertEquals("after hours", c.getString(c.getColumnIndex("ClipNote")));
        assertEquals(1, c.getInt(c.getColumnIndex("ProtectType")));
        assertEquals(3000, c.getLong(c.getColumnIndex("ClipFileSize")));
        c.close();
        assertFalse(new File(folder, broken.clipFileName).exists());
    }

    @Test
    public void moveRecordingsBringsClipsAndTagFilesToDefaultFolder() throws Exception {
        File old = new File(app.getFilesDir(), "old_clips");
        old.mkdirs();
        ClipFile call = newClip(0, "Ann", "5550101", T0, 0);
        ClipFile memo = newClip(1, "", "", T0 + 60000, 0);
        write(new File(old, call.clipFileName), 2000);
        write(new File(old, ClipFile.txtNameFor(call.clipFileName)), 5);
        write(new File(old, memo.clipFileName), 2000);
        write(new File(old, "readme.doc"), 5);

        Intent intent = new Intent(app, MoveFileActivity.class)
                .putExtra(MoveFileActivity.EXTRA_SOURCE_FILE, new StorageManager(0, old.getPath(), null).serialize())
                .putExtra(MoveFileActivity.EXTRA_ALLOW_CHANGE, false);
        final ActivityController<MoveFileActivity> controller = Robolectric.buildActivity(MoveFileActivity.class, intent).setup();
        controller.get().findViewById(R.id.buttonRight).performClick();
        AlertDialog done = waitForDialog();
        assertTrue(shadowOf(done).getMessage().toString().contains("2"));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return controller.get().isFinishing();
            }
        });

        assertTrue(new File(folder, call.clipFileName).isFile());
        assertTrue(new File(folder, ClipFile.txtNameFor(call.clipFileName)).isFile());
        assertTrue(new File(folder, memo.clipFileName).isFile());
        assertEquals(2000, new File(folder, memo.clipFileName).length());
        assertFalse(new File(old, call.clipFileName).exists());
        assertFalse(new File(old, ClipFile.txtNameFor(call.clipFileName)).exists());
        // Only clips and their tags are moved.
        assertTrue(new File(old, "readme.doc").exists());
    }

    // ---- helpers

    private ClipFile newClip(int type, String name, String number, long start, int protect) {
        ClipFile clip = new ClipFile();
        clip.resetFields();
        clip.clipType = type;
        clip.clipFormat = 3;
        clip.direction = (type == 0) ? 0 : 2;
        clip.teleNumber = number;
        clip.contactName = name;
        clip.startTime = start;
        clip.durationSeconds = 5;
        clip.timeZoneOffset = 0;
        clip.protectType = protect;
        clip.buildFileName();
        return clip;
    }

    /** Records a clip file and saves it as the confirm-save step does. */
    private ClipFile saveClip(int type, String name, String number, String note, long start, int protect, int size) throws Exception {
        ClipFile clip = newClip(type, name, number, start, protect);
        writeFile(clip.clipFileName, size);
        clip.clipFileSize = size;
        clip.clipNote = note;
        ConfirmSaveClipActivity.saveClip(clip);
        return clip;
    }

    private long addNumber(int type, String number, String name) {
        ContentValues cv = new ContentValues();
        cv.put("RecContactType", type);
        cv.put("TeleNumb", number);
        cv.put("ContactName", name);
        Uri uri = app.getContentResolver().insert(DbContract.ContactsTable.CONTENT_URI, cv);
        return Long.parseLong(uri.getPathSegments().get(1));
    }

    private long idOf(ClipFile clip) {
        Cursor c = new ContentQuery.ClipQuery().queryWithDefaults("ClipFileName=?", new String[] {clip.clipFileName}, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return id;
    }

    private void writeFile(String name, int size) throws Exception {
        write(new File(folder, name), size);
    }

    private static void write(File file, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
    }

    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<String>();
        int index = c.getColumnIndex(name);
        while (c.moveToNext())
            values.add(c.getString(index));
        c.close();
        return values;
    }

    private static List<String> names(ClipFile... clips) {
        List<String> values = new ArrayList<String>();
        for (ClipFile clip : clips)
            values.add(clip.clipFileName);
        return values;
    }

    private static List<String> list(String... values) {
        return new ArrayList<String>(java.util.Arrays.asList(values));
    }

    private static List<String> sorted(List<String> values) {
        java.util.Collections.sort(values, java.util.Collections.reverseOrder());
        return values;
    }

    private static AlertDialog waitForDialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
                return (AlertDialog) ShadowDialog.getLatestDialog();
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
