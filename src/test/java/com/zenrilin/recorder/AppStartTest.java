package com.zenrilin.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppProcess.start();
    }

    @After
    public void tearDown() throws Exception {
        AppProcess.end();
    }


    @Test
    public void appStartsWithSavedLanguageThemeAndScreenReceiver() throws Exception {
        assertTrue(app instanceof BBApplication);

        // The receiver registered by the manifest's application follows power and screen.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BBApplication.isPowerConnected());
        assertTrue(BBApplication.isScreenOn());
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BBApplication.isPowerConnected());
        assertFalse(BBApplication.isScreenOn());

        // A process started with a saved language and the light theme.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_item_language", "zh-rTW")
                .putBoolean("pref_item_use_dark_theme", false).commit();
        AppProcess.end();
        Locale before = Locale.getDefault();
        try {
            BBApplication started = new BBApplication();
            started.attachBaseContext(app.getBaseContext());
            started.onCreate();

            Locale locale = BBApplication.getContext().getResources().getConfiguration().getLocales().get(0);
            assertEquals(new Locale("zh", "TW"), locale);
            assertEquals(locale, BBApplication.getCurrentLocale());
            assertEquals(locale, Locale.getDefault());
            TypedArray a = BBApplication.getContext().getTheme().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
            assertTrue(a.getBoolean(0, false));
            a.recycle();

            // A configuration change keeps the saved language, and the device locale apart.
            Configuration device = new Configuration(app.getResources().getConfiguration());
            device.setLocale(Locale.FRANCE);
            started.onConfigurationChanged(device);
            assertEquals(new Locale("zh", "TW"), BBApplication.getContext().getResources().getConfiguration().getLocales().get(0));
            assertEquals(Locale.FRANCE, BBApplication.getSystemLocale());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void languageCodesParse() {
        assertEquals(new Locale("en"), LocaleWrapper.parseLocale("en", false));
        assertEquals(new Locale("pt", "BR"), LocaleWrapper.parseLocale("pt-rBR", false));
        assertNull(LocaleWrapper.parseLocale(null, false));
        assertNull(LocaleWrapper.parseLocale("", false));
        assertNull(LocaleWrapper.parseLocale("zh-rCN-x", false));
        // An unreadable code leaves the context as it is.
        assertTrue(LocaleWrapper.wrapContext(app, "?") == app);
        // Every code offered in the settings is readable.
        for (String code : LanguageManager.getLanguageCodes())
            assertTrue(code, LocaleWrapper.parseLocale(code, false) != null);
    }

    @Test
    public void sharedClipAndLogOpenThroughContentUri() throws Exception {
        ContentResolver resolver = app.getContentResolver();

        // A clip in the recordings folder, named by the app.
        ClipFile clip = new ClipFile();
        clip.resetFields();
        clip.clipType = 0;
        clip.clipFormat = 3;
        clip.direction = 0;
        clip.teleNumber = "+15550100";
        clip.contactName = "Ann Lee";
        clip.startTime = 1700000000000L;
        clip.timeZoneOffset = 60;
        clip.buildFileName();
        byte[] audio = "#!AMR\nclip bytes".getBytes(StandardCharsets.UTF_8);
        File folder = StorageManager.getInstance().getFile();
        folder.mkdirs();
        write(new File(folder, clip.clipFileName), audio);

        Uri clipUri = FileProvider.buildContentUri(clip.clipFileName);
        assertEquals(1, clipUri.getPathSegments().size());
        assertEquals("audio/*", resolver.getType(clipUri));
        Cursor c = resolver.query(clipUri, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(clip.clipFileName, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(audio.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        c.close();
        assertEquals(new String(audio, StandardCharsets.UTF_8), read(resolver.openInputStream(clipUri)));

        // A log zip in the log folder, named by its absolute path.
        File log = new File(AppUtils.getLogFolder(false), "hardware_logs.zip");
        log.getParentFile().mkdirs();
        write(log, new byte[] {1, 2, 3});
        Uri logUri = FileProvider.buildContentUri(log.getAbsolutePath());
        assertEquals("application/zip", resolver.getType(logUri));
        c = resolver.query(logUri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("hardware_logs.zip", c.getString(0));
        c.close();
        assertArrayEquals(new byte[] {1, 2, 3}, readBytes(resolver.openInputStream(logUri)));

        // A name with no file behind it gives no row.
        assertNull(resolver.query(FileProvider.buildContentUri("missing_2020-01-01 00.00.00_I.amr"), null, null, null, null));

        // Other private files are not handed out, whether named by their path or from the folder.
        File secret = new File(app.getFilesDir(), "secret.txt");
        write(secret, new byte[] {4, 5, 6});
        assertNull(resolver.openInputStream(FileProvider.buildContentUri(secret.getAbsolutePath())));
        String up = folder.getCanonicalFile().toPath().relativize(secret.getCanonicalFile().toPath()).toString();
        assertTrue(up.startsWith(".."));
        assertNull(resolver.openInputStream(FileProvider.buildContentUri(up)));
    }

    @Test
    public void diagnosticLogsReachLogFolderAndLogcat() throws Exception {
        AppUtils.createLogFolder();
        HardwareLogFile.deleteLogFile();
        File logFile = new File(AppUtils.getLogFolder(false), "hardware_lg.sta");
        Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        idle.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);

        // Without its permissions the receiver only notes the event in the status log.
        AppUtils.loadPermissionState(true);
        app.sendBroadcast(idle);
        shadowOf(Looper.getMainLooper()).idle();
        String summary = AppUtils.getPermissionNamesSummary(true, true);
        assertTrue(waitFor(logFile, summary));

        // The buffered status lines go out as one write.
        HardwareLogFile.appendToBuffer("S2 ", false);
        HardwareLogFile.appendToBuffer(null, true);
        HardwareLogFile.flushBuffer();
        assertTrue(waitFor(logFile, "S2 \n"));

        // Ready, in the main process (MainActivity records it): the call event is traced under the
        // app's tag.
        shadowOf(app).grantPermissions(allRequestedPermissions());
        AppUtils.loadPermissionState(true);
        BBApplication.getPreferences().edit().putInt("pref_item_disclaimer", 1).commit();
        BBApplication.recordMainPid();
        ShadowLog.clear();
        app.sendBroadcast(idle);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MarkerLog.logTag))
            if (item.type == Log.INFO)
                lines.add(item.msg);
        assertTrue(lines.toString(), lines.contains("1*"));
        assertTrue(lines.toString(), lines.contains(TelephonyManager.EXTRA_STATE_IDLE));
        assertTrue(lines.toString(), lines.contains("1#"));
        // The idle event re-posted on the handler names the call direction.
        assertTrue(lines.toString(), lines.contains("outgoing"));
    }

    private String[] allRequestedPermissions() throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    private static boolean waitFor(File file, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text))
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static void write(File file, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    private static byte[] readBytes(InputStream in) throws Exception {
        byte[] data = in.readAllBytes();
        in.close();
        return data;
    }

    private static String read(InputStream in) throws Exception {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }
}
