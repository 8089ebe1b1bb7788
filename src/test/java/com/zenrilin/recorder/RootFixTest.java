package com.zenrilin.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.android.cts.zenrilin.recorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class RootFixTest {

    private static final String MODULE_ASSET = "callrecordingfix/CallRecordingFix_Magisk_Install.zip";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppProcess.start();
        // The user grants every permission on the launcher's screen, which then reloads them.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        AppUtils.loadPermissionState(true);
        BBApplication.getPreferences().edit().putInt("pref_item_disclaimer", 1).apply();
    }

    @After
    public void tearDown() {
        System.clearProperty("bbrecserver.run");
        RootServiceBridge.stopService(app);
    }

    private static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private static AlertDialog dialogShown() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static CharSequence messageOf(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static File installedModule() {
        return new File(AppUtils.getCallRecordingFixFolder(true), "CallRecordingFix_Magisk_Install.zip");
    }

    private static void writeModule(File file, String moduleProp) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("module.prop"));
            zip.write(moduleProp.getBytes());
        }
    }

    /** The next activity of this class that the app started, built as Android would. */
    private <T extends Activity> T started(Class<T> cls) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName()))
                return Robolectric.buildActivity(cls, next).setup().get();
        }
        fail("not started: " + cls.getSimpleName());
        return null;
    }

    /** Clicks the settings item with this title through the page's list. */
    private void click(SettingsActivity page, int title) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = page.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(title).equals(String.valueOf(((Preference) list.getItemAtPosition(i)).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("not on the page: " + app.getString(title));
    }

    /** Main screen, Settings, Calls, "Fix recording issues": shown when root is available. */
    private SettingsActivity fixPage() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.buttonSettings).performClick();
        SettingsActivity page = started(SettingsActivity.class);
        for (int title : new int[] {R.string.title_settings_call, R.string.title_fix_rec_issues}) {
            click(page, title);
            page = started(SettingsActivity.class);
        }
        return page;
    }

    // ---- report a recording problem

    private void addMailApp() {
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("message/rfc822");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    @Test
    public void reportMailsTheLogZipToSupport() throws Exception {
        addMailApp();
        click(fixPage(), R.string.msg_email_subject_text);
        Activity activity = started(RptRecordIssueActivity.class);
        activity.findViewById(R.id.buttonOk).performClick();
        waitFor(activity::isFinishing, 60000);

        String zipPath = AppUtils.getLogFolder(false) + File.separator + "hardware_logs.zip";
        List<String> names = new ArrayList<>();
        String audio;
        try (ZipFile zip = new ZipFile(zipPath)) {
            zip.stream().forEach(e -> names.add(e.getName()));
            audio = new String(zip.getInputStream(zip.stream().filter(e -> e.getName().endsWith("hardware_al.dat"))
                    .findFirst().get()).readAllBytes());
        }
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("hardware_ap.dat")));
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("hardware_dl.dat")));
        // The audio findings are the shipped script's, run without root.
        assertTrue(audio, audio.startsWith("mode: native\n"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { "service@recorder.example" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(FileProvider.buildContentUri(zipPath), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.zenrilin.recorder.fileprovider", ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void reportWithoutMailAppStaysOpenWithError() throws Exception {
        Activity activity = Robolectric.buildActivity(RptRecordIssueActivity.class).setup().get();
        activity.findViewById(R.id.buttonOk).performClick();
        AlertDialog dialog = dialogShown();
        assertEquals(app.getString(R.string.msg_email_client_error), messageOf(dialog).toString());
        assertFalse(activity.isFinishing());
        assertTrue(new File(AppUtils.getLogFolder(false), "hardware_logs.zip").length() > 0);
    }

    // ---- install and uninstall the fix

    @Test
    public void fixInstallsModuleAndUnfixRemovesIt() throws Exception {
        System.setProperty("bbrecserver.run", "true");
        File module = installedModule();
        AppUtils.deleteRecursively(module.getParentFile());

        click(fixPage(), R.string.title_fix_install_options);
        Activity fix = started(FixRecordIssueActivity.class);
        fix.findViewById(R.id.buttonOk).performClick();
        AlertDialog dialog = dialogShown();
        assertEquals(app.getString(R.string.install_rooted_options_ok), messageOf(dialog).toString());
        assertTrue(RootServiceBridge.isReady());
        assertTrue(FixRecordIssueActivity.isBbrecserverEnabled());
        assertArrayEquals(asset(MODULE_ASSET), Files.readAllBytes(module.toPath()));
        assertTrue(new File(module.getParentFile(), "CallRecordingFix_Magisk_Uninstall.zip").exists());

        // The server writes its config once it runs; uninstalling deletes it.
        File config = new File(RecorderConstants.SERVER_CONFIG_PATH);
        config.getParentFile().mkdirs();
        config.createNewFile();
        ShadowAlertDialog.reset();
        click(fixPage(), R.string.title_fix_uninstall_options);
        Activity unfix = started(UnfixRecordIssueActivity.class);
        unfix.findViewById(R.id.buttonOk).performClick();
        assertEquals(app.getString(R.string.uninstall_rooted_options_ok), messageOf(dialogShown()).toString());
        assertFalse(FixRecordIssueActivity.isBbrecserverEnabled());
        assertFalse(config.exists());
        assertFalse(RootServiceBridge.isReady());
    }

    @Test
    public void fixAndUnfixRefuseWhileRecording() throws Exception {
        Intent memo = new Intent(app, RecordService.class);
        memo.putExtra("com.zenrilin.recorder.recordservice_rcdc", 1);
        memo.putExtra("com.zenrilin.recorder.recordservice_sttr", 3);
        memo.putExtra("com.zenrilin.recorder.recordservice_clpt", 1);
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class, memo).create().startCommand(0, 1);
        try {
            waitFor(RecordService::isRecordingActive, 10000);
            BBApplication.getPreferences().edit().putBoolean(FixRecordIssueActivity.PREF_BBRECSERVER_ENABLED, true).apply();

            Activity unfix = Robolectric.buildActivity(UnfixRecordIssueActivity.class).setup().get();
            unfix.findViewById(R.id.buttonOk).performClick();
            assertEquals(app.getString(R.string.uninstall_rooted_options_failed_incall), messageOf(dialogShown()).toString());
            assertTrue(FixRecordIssueActivity.isBbrecserverEnabled());

            BBApplication.getPreferences().edit().putBoolean(FixRecordIssueActivity.PREF_BBRECSERVER_ENABLED, false).apply();
            ShadowAlertDialog.reset();
            Activity fix = Robolectric.buildActivity(FixRecordIssueActivity.class).setup().get();
            fix.findViewById(R.id.buttonOk).performClick();
            assertEquals(app.getString(R.string.install_rooted_options_failed_incall), messageOf(dialogShown()).toString());
            assertFalse(FixRecordIssueActivity.isBbrecserverEnabled());
            assertFalse(RootServiceBridge.isReady());
        } finally {
            RecordingSession.stopActive();
            waitFor(() -> !RecordService.isRecordingActive(), 10000);
            service.destroy();
        }
    }

    // ---- refresh the call-recording module

    @Test
    public void moduleRefreshReplacesOnlyAnOlderCopy() throws Exception {
        System.setProperty("bbrecserver.run", "true");
        BBApplication.getPreferences().edit().putBoolean(FixRecordIssueActivity.PREF_BBRECSERVER_ENABLED, true).apply();
        File module = installedModule();
        writeModule(module, "id=CallRecordingFix\nversionCode=0\n");
        click(fixPage(), R.string.title_fix_callrecfix_module);
        assertEquals(app.getString(R.string.callrecfix_module_ok).replace("%s", "\"" + AppUtils.getCallRecordingFixFolder(false) + "\""),
                messageOf(dialogShown()).toString());
        waitFor(() -> Arrays.equals(asset(MODULE_ASSET), Files.readAllBytes(module.toPath())), 10000);

        // The installer keeps a module that is not older.

        writeModule(module, "id=CallRecordingFix\nversionCode=1\nname=kept\n");
        byte[] equal = Files.readAllBytes(module.toPath());
        new MagiskModuleInstaller().installModule(app);
        assertArrayEquals(equal, Files.readAllBytes(module.toPath()));
    }

    // ---- connect detection

    private void receive(String action, String state, String number) {
        Intent intent = new Intent(action);
        if (state != null)
            intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        new RecordReceiver().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last command the app handed to RecordService to start a recording, or null. */
    private Intent startedRecording() {
        Intent found = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (i.getIntExtra("com.zenrilin.recorder.recordservice_rcdc", 0) == 1)
                found = i;
        }
        return found;
    }

    private static boolean reportedConnected() {
        return BBApplication.getPreferences().getBoolean("pref_item_skeleton_rr_rc", false);
    }

    @Test
    public void connectLineInLogcatStartsCallRecording() throws Exception {
        BBApplication.getPreferences().edit().putBoolean(FixRecordIssueActivity.PREF_BBRECSERVER_ENABLED, true)
                .putBoolean("pref_item_outgoing_begin_upon_offhook", true).apply();
        receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(app).clearStartedServices();

        receive("android.intent.action.NEW_OUTGOING_CALL", null, "5551234");
        long callTime = BBApplication.getPreferences().getLong("pref_item_skeleton_rr_ct", 0);
        File logcat = new File("target/logcat.txt");
        Files.write(logcat.toPath(), ("12-17 10:00:00.000 I/BBSL( 1234): " + StartLogWatcher.buildStartFlag(callTime) + "\n"
                + "12-17 10:00:01.000 I/Telecom( 1234): Call 1 -> ACTIVE, call: x\n").getBytes());
        try {
            receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
            waitFor(() -> startedRecording() != null, 10000);
        } finally {
            logcat.delete();
        }
        assertTrue(reportedConnected());
        Intent start = startedRecording();
        assertEquals(0, start.getIntExtra("com.zenrilin.recorder.recordservice_clpt", -1));
        assertEquals("5551234", start.getStringExtra("com.zenrilin.recorder.recordservice_tlnm"));
    }

    @Test
    public void connectLinesOfAnotherCallAreIgnored() throws Exception {
        BBApplication.getPreferences().edit().putBoolean(FixRecordIssueActivity.PREF_BBRECSERVER_ENABLED, true)
                .putBoolean("pref_item_outgoing_begin_upon_offhook", true).apply();
        receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_IDLE, null);
        receive("android.intent.action.NEW_OUTGOING_CALL", null, "5551234");
        long callTime = BBApplication.getPreferences().getLong("pref_item_skeleton_rr_ct", 0);
        shadowOf(app).clearStartedServices();
        File logcat = new File("target/logcat.txt");
        // An earlier call's marker and connect line, then this call's marker with no connect line.
        Files.write(logcat.toPath(), ("12-17 09:00:00.000 I/BBSL( 1234): " + StartLogWatcher.buildStartFlag(callTime - 60000) + "\n"
                + "12-17 09:00:01.000 I/Telecom( 1234): Call 1 -> ACTIVE, call: x\n"
                + "12-17 10:00:00.000 I/BBSL( 1234): " + StartLogWatcher.buildStartFlag(callTime) + "\n"
                + "12-17 10:00:01.000 I/Telecom( 1234): Call 2 -> DIALING, call: y\n").getBytes());
        try {
            receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } finally {
            logcat.delete();
        }
        assertFalse(reportedConnected());
        assertEquals(null, startedRecording());
        receive(TelephonyManager.ACTION_PHONE_STATE_CHANGED, TelephonyManager.EXTRA_STATE_IDLE, null);
    }
}
