package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.android.cts.zenrilin.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppProcess.start();
        // Preferences and the database outlive the test here: start each test with none.
        BBApplication.getPreferences().edit().clear().commit();
        for (String type : new String[] {"0", "1"})
            app.getContentResolver().delete(DbContract.ClipContract.CONTENT_URI, "ClipType=?", new String[] {type, "0", type});
        for (String type : new String[] {"0", "1", "2"})
            app.getContentResolver().delete(DbContract.ContactsTable.CONTENT_URI, "RecContactType=?", new String[] {type, "0", type});
        // The host allows the overlay window, as RunApp does.
        ShadowSettings.setCanDrawOverlays(true);
    }

    // ---- helpers ----

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The next activity the app started within itself (the system's permission screen aside). */
    private Intent nextOwn() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && intent.getAction() != null
                && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }

    /** Builds the activity that was started next, checking its class. */
    private <T extends Activity> T next(Class<T> cls) {
        Intent intent = nextOwn();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it for a result. */
    private static void returnResult(Activity from, Activity to) {
        ShadowActivity s = shadowOf(from);
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickDialog(int which) {
        latestDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantAll() throws Exception {
        String[] perms = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(perms);
    }

    private static void setDisclaimer(int value) {
        BBApplication.getPreferences().edit().putInt(DisclaimerActivity.PREF_KEY_DISCLAIMER, value).commit();
    }

    /** A recorded clip as the app keeps it: its file in the storage folder and its row. */
    private ClipFile addClip(int type, long startTime, String number, String name) throws Exception {
        return addClip(type, startTime, number, name, 0);
    }

    private ClipFile addClip(int type, long startTime, String number, String name, int direction) throws Exception {
        ClipFile clip = new ClipFile();
        clip.clipType = type;
        clip.startTime = startTime;
        clip.teleNumber = number;
        clip.contactName = name;
        clip.clipNote = "";
        clip.direction = direction;
        clip.durationSeconds = 5;
        clip.clipFormat = 0;
        clip.timeZoneOffset = 0;
        clip.protectType = 0;
        clip.buildFileName();
        java.io.File file = new java.io.File(StorageManager.getInstance().getFile(), clip.clipFileName);
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        clip.clipFileSize = file.length();
        android.net.Uri uri = app.getContentResolver().insert(DbContract.ClipContract.CONTENT_URI, clip.toContentValues(false));
        clip.recordId = Long.parseLong(uri.getLastPathSegment());
        return clip;
    }

    /** The main screen after the disclaimer was accepted, and the list it opens with a button. */
    private <T extends ClipListActivity> T openList(int buttonId, Class<T> cls) throws Exception {
        setDisclaimer(DisclaimerActivity.RESULT_AGREE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        return next(cls);
    }

    private static void waitRows(final BaseRecordListActivity list, final int count) throws Exception {
        waitFor(() -> list.getListView().getAdapter() != null && list.getListView().getCount() == count);
    }

    private static String column(BaseRecordListActivity list, int position, String name) {
        Cursor c = list.getCursor();
        assertTrue(c.moveToPosition(position));
        return c.getString(c.getColumnIndexOrThrow(name));
    }

    private String dismissNotice() {
        Intent intent = nextOwn();
        assertEquals(DoNotShowAgainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<DoNotShowAgainActivity> controller = Robolectric.buildActivity(DoNotShowAgainActivity.class, intent).setup();
        DoNotShowAgainActivity notice = controller.get();
        String text = ((android.widget.TextView) notice.findViewById(R.id.textMsg)).getText().toString();
        ((android.widget.CheckBox) notice.findViewById(R.id.chkDoNotShowAgain)).setChecked(true);
        notice.findViewById(R.id.buttonLeft).performClick();
        assertTrue(notice.isFinishing());
        controller.pause().stop().destroy();
        return text;
    }

    // ---- start the app ----

    @Test
    public void startGrantsPermissionsThenDisclaimerThenMainScreen() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        launcher.findViewById(R.id.buttonRight).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(launcher).getLastRequestedPermission();
        assertNotNull(req);
        grantAll();
        int[] results = new int[req.requestedPermissions.length];
        launcher.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);

        assertTrue(launcher.isFinishing());
        MainActivity main = next(MainActivity.class);
        // The disclaimer comes first; nothing opens until it is answered.
        DisclaimerActivity disclaimer = next(DisclaimerActivity.class);
        main.findViewById(R.id.buttonCallList).performClick();
        assertNull(nextOwn());

        disclaimer.findViewById(R.id.buttonAgree).performClick();
        returnResult(disclaimer, main);
        assertFalse(main.isFinishing());
        // A notice comes once; its ticked 'do not show again' box keeps it away.
        String first = dismissNotice();
        main.findViewById(R.id.buttonCallList).performClick();
        next(CallActivity.class);
        // The first opening of Settings keeps that answer.
        main.findViewById(R.id.buttonSettings).performClick();
        next(SettingsActivity.class);

        // The answer is kept: the next start goes straight to the main screen's lists, with only
        // the notice not yet answered.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(first.equals(dismissNotice()));
        assertNull(nextOwn());
        again.findViewById(R.id.buttonMemoList).performClick();
        next(ClipListActivity.class);
    }

    @Test
    public void deniedPermissionShowsMessageAndOpensNothing() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        launcher.findViewById(R.id.buttonRight).performClick();
        ShadowActivity.PermissionsRequest req = shadowOf(launcher).getLastRequestedPermission();
        int[] results = new int[req.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        launcher.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
        // Denied for good: the app-details offer; "No" goes on without the grants.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(app.getString(R.string.launcher_perm_error), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
        assertNull(nextOwn());
    }

    @Test
    public void disagreeingEndsTheMainScreen() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DisclaimerActivity disclaimer = next(DisclaimerActivity.class);
        disclaimer.findViewById(R.id.buttonDisagree).performClick();
        returnResult(disclaimer, main);
        assertTrue(main.isFinishing());
        assertEquals(DisclaimerActivity.RESULT_DISAGREE,
                BBApplication.getPreferences().getInt(DisclaimerActivity.PREF_KEY_DISCLAIMER, 0));
    }

    // ---- the clip lists ----

    @Test
    public void listsCallsAndMemosNewestFirstAndFiltersThem() throws Exception {
        addClip(0, 1000000000000L, "5550001", "Alice");
        addClip(0, 1300000000000L, "5550002", "Bob");
        addClip(1, 1200000000000L, "", "");
        CallActivity calls = openList(R.id.buttonCallList, CallActivity.class);
        waitRows(calls, 2);
        assertEquals("Bob", column(calls, 0, "ContactName"));
        assertEquals("Alice", column(calls, 1, "ContactName"));

        shadowOf(calls).clickMenuItem(R.id.menu_gen_filter);
        ((android.widget.EditText) calls.findViewById(R.id.editStatusFilter)).setText("555000" + "1");
        waitRows(calls, 1);
        assertEquals("Alice", column(calls, 0, "ContactName"));

        ClipListActivity memos = openList(R.id.buttonMemoList, ClipListActivity.class);
        waitRows(memos, 1);
        assertEquals("1", column(memos, 0, "ClipType"));
    }

    @Test
    public void advancedSearchIsProOnlyAndItsResultFiltersTheList() throws Exception {
        addClip(0, 1000000000000L, "5550001", "Alice", 0);
        addClip(0, 1300000000000L, "5550002", "Bob", 1);
        CallActivity calls = openList(R.id.buttonCallList, CallActivity.class);
        waitRows(calls, 2);

        shadowOf(calls).clickMenuItem(R.id.menu_clip_advanced_search);
        AdvancedSearchActivity search = next(AdvancedSearchActivity.class);
        search.findViewById(R.id.radioDirectionOutgoing).performClick();
        search.findViewById(R.id.buttonRight).performClick();
        // Unregistered: the 'pro version only' dialog, and no result.
        assertEquals(app.getString(R.string.pro_version_only_long1),
                shadowOf(latestDialog()).getMessage().toString());
        assertFalse(search.isFinishing());

        // Registered on this device (set by the test): the search runs on the list.
        BBApplication.getPreferences().edit().putString(AboutActivity.PREF_REG_ID, ImeiHelper.getSlot(0)).commit();
        search.findViewById(R.id.buttonRight).performClick();
        returnResult(search, calls);
        waitRows(calls, 1);
        assertEquals("Bob", column(calls, 0, "ContactName"));
    }

    @Test
    public void listBackKeyAndEmptySelectionRules() throws Exception {
        addClip(0, 1000000000000L, "5550001", "Alice");
        CallActivity calls = openList(R.id.buttonCallList, CallActivity.class);
        waitRows(calls, 1);
        shadowOf(calls).clickMenuItem(R.id.menu_gen_select_multiple);
        assertTrue(calls.isMultipleChoice());
        // Deleting with nothing checked only says so.
        calls.findViewById(R.id.imageButtonDelete).performClick();
        assertEquals(app.getString(R.string.list_no_items_selected), ShadowToast.getTextOfLatestToast());

        // Back closes the filter bar first, then leaves multiple choice, then the screen.
        shadowOf(calls).clickMenuItem(R.id.menu_gen_filter);
        android.view.KeyEvent back = new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(calls.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back));
        assertFalse(calls.isFilterActive());
        assertTrue(calls.isMultipleChoice());
        assertTrue(calls.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, back));
        assertFalse(calls.isMultipleChoice());
        assertEquals(1, new RecordStore.CallClipStore().count());
    }

    // ---- per-clip actions ----

    /** Taps a row, picks the action in OperationActivity and hands its answer to the list. */
    private void operate(ClipListActivity list, int position, int titleId) {
        shadowOf(list.getListView()).performItemClick(position);
        OperationActivity op = next(OperationActivity.class);
        ListView options = op.getListView();
        String title = app.getString(titleId);
        for (int i = 0; i < options.getCount(); i++) {
            if (title.equals(options.getAdapter().getItem(i))) {
                shadowOf(options).performItemClick(i);
                returnResult(op, list);
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    private static java.io.File clipFile(String name) {
        return new java.io.File(StorageManager.getInstance().getFile(), name);
    }

    private Cursor row(long id) {
        Cursor c = app.getContentResolver().query(DbContract.ClipContract.CONTENT_URI, null,
                "_id=?", new String[] {String.valueOf(id)}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void playShareCallAndDetailsOfAClip() throws Exception {
        ClipFile clip = addClip(0, 1000000000000L, "5550001", "Alice");
        CallActivity calls = openList(R.id.buttonCallList, CallActivity.class);
        waitRows(calls, 1);

        operate(calls, 0, R.string.operation_playback);
        Intent play = nextOwn();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(FileProvider.buildContentUri(clip.clipFileName), play.getData());

        operate(calls, 0, R.string.operation_share);
        Intent share = nextOwn();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FileProvider.buildContentUri(clip.clipFileName), send.getParcelableExtra(Intent.EXTRA_STREAM));

        operate(calls, 0, R.string.operation_makecall);
        Intent dial = nextOwn();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550001", dial.getData().toString());

        operate(calls, 0, R.string.operation_details);
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("5550001"));
    }

    @Test
    public void renameNoteAndProtectAClip() throws Exception {
        ClipFile clip = addClip(0, 1000000000000L, "5550001", "Alice");
        CallActivity calls = openList(R.id.buttonCallList, CallActivity.class);
        waitRows(calls, 1);

        operate(calls, 0, R.string.operation_rename);
        ((android.widget.EditText) shadowOf(latestDialog()).getView()).setText("Carol");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Cursor c = row(clip.recordId);
        assertEquals("Carol", c.getString(c.getColumnIndexOrThrow("ContactName")));
        String renamed = c.getString(c.getColumnIndexOrThrow("ClipFileName"));
        assertTrue(renamed.startsWith("Carol_"));
        assertTrue(clipFile(renamed).exists());
        assertFalse(clipFile(clip.clipFileName).exists());

        waitFor(() -> "Carol".equals(column(calls, 0, "ContactName")));
        operate(calls, 0, R.string.operation_note);
        ((android.widget.EditText) shadowOf(latestDialog()).getView()).setText("call back <after 5>");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        c = row(clip.recordId);
        assertEquals("call back <after 5>", c.getString(c.getColumnIndexOrThrow("ClipNote")));
        assertEquals("call back <after 5>", ClipFile.readNote(renamed));

        waitFor(() -> "call back <after 5>".equals(column(calls, 0, "ClipNote")));
        operate(calls, 0, R.string.operation_protect);
        c = row(clip.recordId);
        assertEquals(1, c.getInt(c.getColumnIndexOrThrow("ProtectType")));
        String protectedName = c.getString(c.getColumnIndexOrThrow("ClipFileName"));
        assertTrue(ClipFile.isProtected(protectedName));
        assertTrue(clipFile(protectedName).exists());
        // The details show the note as written.
        operate(calls, 0, R.string.operation_details);
        assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("call back <after 5>"));
    }

    @Test
    public void deleteOneClipAndSeveralInMultipleChoice() throws Exception {
        addClip(0, 1000000000000L, "5550001", "Alice");
        ClipFile bob = addClip(0, 1100000000000L, "5550002", "Bob");
        ClipFile carol = addClip(0, 1200000000000L, "5550003", "Carol");
        ClipFile dave = addClip(0, 1300000000000L, "5550004", "Dave");
        ClipFile.saveNote(dave.clipFileName, "note");
        CallActivity calls = openList(R.id.buttonCallList, CallActivity.class);
        waitRows(calls, 4);

        operate(calls, 0, R.string.general_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitRows(calls, 3);
        assertEquals("Carol", column(calls, 0, "ContactName"));
        assertFalse(clipFile(dave.clipFileName).exists());
        assertNull(StorageManager.getInstance().findFile(ClipFile.txtNameFor(dave.clipFileName)));
        assertTrue(clipFile(bob.clipFileName).exists());

        operate(calls, 0, R.string.operation_multiplemode);
        assertTrue(calls.isMultipleChoice());
        shadowOf(calls.getListView()).performItemClick(2);
        calls.findViewById(R.id.imageButtonDelete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitRows(calls, 1);
        assertEquals("Bob", column(calls, 0, "ContactName"));
        assertEquals(1, new RecordStore.CallClipStore().count());
        assertFalse(clipFile(carol.clipFileName).exists());
    }

    // ---- password ----

    private static void type(Activity a, int id, String text) {
        ((android.widget.EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void setPasswordInSettingsThenItIsAskedOnStart() throws Exception {
        Intent page = new Intent("CATEGORY_APP").setClass(app, SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, page).setup().get();
        @SuppressWarnings("deprecation")
        android.preference.Preference item = settings.findPreference(SettingsActivity.PREF_PASSWORD);
        settings.startActivity(item.getIntent());
        PasswordChangeActivity change = next(PasswordChangeActivity.class);

        type(change, R.id.editPassword1, "1234");
        type(change, R.id.editPassword2, "1243");
        change.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.msg_password_change_error), shadowOf(latestDialog()).getMessage().toString());
        assertEquals("", BBApplication.getPreferences().getString(SettingsActivity.PREF_PASSWORD, ""));
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        type(change, R.id.editPassword2, "1234");
        change.findViewById(R.id.buttonOk).performClick();
        assertEquals(AppUtils.md5Hex("1234"), BBApplication.getPreferences().getString(SettingsActivity.PREF_PASSWORD, ""));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());

        // A wrong password ends the main screen without opening the lists.
        setDisclaimer(DisclaimerActivity.RESULT_AGREE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PasswordInputActivity input = next(PasswordInputActivity.class);
        type(input, R.id.editPassword, "4321");
        input.findViewById(R.id.buttonOk).performClick();
        returnResult(input, main);
        assertTrue(main.isFinishing());
        main.findViewById(R.id.buttonCallList).performClick();
        assertNull(nextOwn());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        input = next(PasswordInputActivity.class);
        type(input, R.id.editPassword, "1234");
        input.findViewById(R.id.buttonOk).performClick();
        returnResult(input, main);
        assertFalse(main.isFinishing());
        main.findViewById(R.id.buttonCallList).performClick();
        next(CallActivity.class);
    }

    // ---- include / exclude / protect number lists ----

    /** The phone's contacts: Ann with two numbers, Ben with one. */
    public static class FakeContacts extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor c;
            if (uri.getPath().startsWith("/data/phones")) {
                c = new android.database.MatrixCursor(new String[] {"data1"});
                if ("1".equals(args[0])) {
                    c.addRow(new Object[] {"5551111"});
                    c.addRow(new Object[] {"5552222"});
                } else {
                    c.addRow(new Object[] {"5553333"});
                }
            } else {
                c = new android.database.MatrixCursor(new String[] {"_id", "display_name"});
                c.addRow(new Object[] {1L, "Ann"});
                c.addRow(new Object[] {2L, "Ben"});
            }
            return c;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    private <T extends Activity> T openFromSettings(String page, String key, Class<T> cls, String autoRecordMode) {
        Intent intent = new Intent(page).setClass(app, SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        if (autoRecordMode != null) {
            // Auto recording on; mode 1 records the include list's numbers only, 2 all but the
            // exclude list's. The page shows the list that the mode uses.
            BBApplication.getPreferences().edit().putBoolean(SettingsActivity.PREF_AUTO_RECORD_CALLS_ENABLED, true)
                    .putString(SettingsActivity.PREF_AUTO_RECORD_CALLS, autoRecordMode).commit();
            shadowOf(Looper.getMainLooper()).idle();
        }
        settings.startActivity(settings.findPreference(key).getIntent());
        return next(cls);
    }

    /** Types a number and a name into the list's add dialog and confirms it. */
    private static void addByHand(BaseProtectActivity list, String number, String name) {
        list.findViewById(R.id.buttonInputContact).performClick();
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.editInput1)).setText(number);
        ((android.widget.EditText) dialog.findViewById(R.id.editInput2)).setText(name);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private int numbers(int type) {
        Cursor c = app.getContentResolver().query(DbContract.ContactsTable.CONTENT_URI, null,
                "RecContactType=?", new String[] {String.valueOf(type)}, null);
        return c.getCount();
    }

    @Test
    public void includeListFilledByHandAndFromTheContactPicker() throws Exception {
        Robolectric.setupContentProvider(FakeContacts.class, android.provider.ContactsContract.AUTHORITY);
        grantAll();
        AppUtils.loadPermissionState(true);
        IncludeActivity include = openFromSettings("CATEGORY_CALL_AUTO_REC", SettingsActivity.PREF_INCLUDE_LIST, IncludeActivity.class, "1");

        addByHand(include, "5559999", "Zed");
        waitRows(include, 1);

        include.findViewById(R.id.buttonPickContacts).performClick();
        ContactPickerActivity picker = next(ContactPickerActivity.class);
        waitRows(picker, 2);
        shadowOf(picker.getListView()).performItemClick(0);
        picker.findViewById(R.id.buttonAdd).performClick();
        waitFor(picker::isFinishing);

        waitRows(include, 3);
        assertEquals(3, numbers(0));
        Cursor c = app.getContentResolver().query(DbContract.ContactsTable.CONTENT_URI, null,
                "ContactName=?", new String[] {"Ann"}, "TeleNumb");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("5551111", c.getString(c.getColumnIndexOrThrow("TeleNumb")));
    }

    @Test
    public void excludeAndProtectListsKeepTheirOwnNumbersAndRefuseAnEmptyOne() throws Exception {
        ExcludeActivity exclude = openFromSettings("CATEGORY_CALL_AUTO_REC", SettingsActivity.PREF_EXCLUDE_LIST, ExcludeActivity.class, "2");
        addByHand(exclude, "5550001", "Amy");
        waitRows(exclude, 1);

        ProtectActivity protect = openFromSettings("CATEGORY_APP", SettingsActivity.PREF_PROTECT_LIST, ProtectActivity.class, null);
        waitRows(protect, 0);
        addByHand(protect, "  ", "Nobody");
        assertEquals(app.getString(R.string.msg_tele_number_error), shadowOf(latestDialog()).getMessage().toString());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        addByHand(protect, "5550002", "Bea");
        waitRows(protect, 1);

        assertEquals(0, numbers(0));
        assertEquals(1, numbers(1));
        assertEquals(1, numbers(2));
        assertEquals("5550002", column(protect, 0, "TeleNumb"));
    }
}
