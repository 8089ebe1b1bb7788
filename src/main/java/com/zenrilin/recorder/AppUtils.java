/*
 * Static helpers used across the recorder app, nearly all working through the context returned by
 * BBApplication.getContext(). Permission bookkeeping lives in PERMISSION_TABLE:
 * loadPermissionState fills its declared and granted columns once, and the has*, summary and
 * request methods read those columns with per-row SDK and overlay filters. Package and device
 * facts such as the distribute code, build number, version, SELinux mode and storage paths are
 * computed on first use and kept in static fields. Storage-path methods may test writability by
 * creating temporary files directly or through RecordService server commands. The rest are stream
 * copy, checksum, formatting, contact lookup and thread-priority helpers.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.system.Os;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.android.cts.zenrilin.recorder.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds no instance state; every member is static. Only the storage-path getters are synchronized,
 * so the other lazily filled static fields can be computed twice if two threads race on a first
 * call.
 */
public class AppUtils {

    public static final String APP_NAME = "ZENRILIN";
    public static final boolean ENABLED = true;

    /**
     * Linux nice values passed to setThreadPriority, where a lower number means a higher priority:
     * -5 sits above the default 0 and 2 slightly below it.
     */
    private static final int PRIORITY_HIGH = -5;
    private static final int PRIORITY_NORMAL = 2;

    // columns: declared in manifest, required, granted, permission, min SDK, max SDK (0 = no limit)
    private static String[][] PERMISSION_TABLE = {
                {"1", "1", "1", "android.permission.RECORD_AUDIO", "0", "0"},
                {"1", "1", "1", "android.permission.MODIFY_AUDIO_SETTINGS", "0", "0"},
                {"1", "1", "1", "android.permission.READ_PHONE_STATE", "0", "0"},
                {"1", "0", "1", "android.permission.WAKE_LOCK", "0", "0"},
                {"1", "0", "1", "android.permission.READ_CONTACTS", "0", "0"},
                {"1", "1", "1", "android.permission.SYSTEM_ALERT_WINDOW", "0", "0"},
                {"0", "0", "0", "android.permission.BLUETOOTH", "0", "0"},
                {"1", "0", "1", "android.permission.ACCESS_NETWORK_STATE", "0", "0"},
                {"1", "0", "1", "android.permission.INTERNET", "0", "0"},
                {"1", "1", "1", "android.permission.WRITE_EXTERNAL_STORAGE", "0", "29"},
                {"1", "0", "1", "android.permission.RECEIVE_BOOT_COMPLETED", "0", "0"},
            {"1", "1", "1", "android.permission.FOREGROUND_SERVICE", "28", "0"},
            {"0", "0", "0", "com.android.vending.BILLING", "0", "0"},
            {"1", "1", "1", "android.permission.PROCESS_OUTGOING_CALLS", "0", "0"},
            {"1", "1", "1", "android.permission.READ_CALL_LOG", "28", "0"}
    };
    /**
     * Set by the first loadPermissionState call. Several methods read PERMISSION_TABLE by fixed
     * row index: 4 READ_CONTACTS, 5 SYSTEM_ALERT_WINDOW, 7 ACCESS_NETWORK_STATE, 8 INTERNET, 13
     * PROCESS_OUTGOING_CALLS and 14 READ_CALL_LOG. Inserting or reordering rows changes what those
     * methods check.
     */
    private static boolean PERMISSIONS_LOADED = false;

    /**
     * -1 means the raw buildnumber resource has not been read yet; after the first read it holds
     * the parsed number, or 0 when none was found.
     */
    private static int BUILD_NUMBER = -1;
    /**
     * 0 means not yet read; getDistributeCode sets it to at least 1 before reading, so a failed
     * read is not retried.
     */
    private static int DISTRIBUTE_CODE = 0;
    /**
     * 0 doubles as "unknown", so getTargetSdkVersion asks PackageManager again on later calls
     * until a nonzero value is obtained.
     */
    private static int TARGET_SDK_VERSION = 0;
    private static int VERSION_CODE = 0;
    private static String VERSION_NAME = null;
    /**
     * 0 unknown, 1 checked and not enforcing, 2 enforcing, as set by isSelinuxEnforcing.
     */
    private static int SELINUX_MODE = 0;
    /**
     * 0 not probed, 1 probing /sdcard failed, 2 a file could be created under /sdcard; set once
     * per process by getExternalStorageRoot.
     */
    private static int EXTERNAL_STORAGE_STATE = 0;
    /**
     * Resolved only while the record server is running, then kept for the rest of the process.
     */
    private static String SDCARD_PATH = null;
    /**
     * null until the first getSecondaryStoragePath call; afterwards "" means no secondary path is
     * used.
     */
    private static String SECONDARY_STORAGE_PATH = null;


    /**
     * Decodes against the application's resources, not an activity's, so any
     * configuration-specific drawable is chosen by the app context. Returns null when decoding
     * fails; prepareToDraw only runs on a real bitmap.
     */
    public static Bitmap loadBitmap(int imgResId) {
        Bitmap bitmap = BitmapFactory.decodeResource(BBApplication.getContext().getResources(), imgResId);
        if (bitmap != null) {
            bitmap.prepareToDraw();
        }
        return bitmap;
    }

    // 0: file empty or unreadable, 2: checksums match, 1: checksums differ
    public static int compareAssetWithFile(String assetsFilePath, String fileName) {
        // Both streams are reduced to two values, the sum of the signed bytes and their running
        // XOR, so the result is a quick match rather than a byte-for-byte comparison. If the asset
        // cannot be opened the file is never read and its checksums stay 0, which yields 0. A file
        // holding only zero bytes also yields 0, the same as a missing or empty one.
        byte[] buff = new byte[32768];
        long sumAsset = 0;
        long sumFile = 0;
        byte chkAsset = 0;
        byte chkFile = 0;
        int read;
        InputStream fA = null;
        FileInputStream fF = null;
        try {
            fA = BBApplication.getContext().getAssets().open(assetsFilePath);
            while ((read = fA.read(buff)) >= 0) {
                for (int i = 0; i < read; i++) {
                    sumAsset += buff[i];
                    chkAsset ^= buff[i];
                }
            }
            fA.close();
            fF = new FileInputStream(fileName);
            while ((read = fF.read(buff)) >= 0) {
                for (int i = 0; i < read; i++) {
                    sumFile += buff[i];
                    chkFile ^= buff[i];
                }
            }
            fF.close();
        } catch (Exception e) {
        } finally {
            closeQuietly(fA);
            closeQuietly(fF);
        }

        if (sumFile != 0 || chkFile != 0) {
            return (sumAsset == sumFile && chkAsset == chkFile) ? 2 : 1;
        }

        return 0;
    }


    /**
     * Same checksum scheme and return codes as compareAssetWithFile, except the reference data
     * comes from a raw resource. An invalid resource id throws inside the try, so the file is
     * skipped and 0 is returned.
     */
    public static int compareRawWithFile(int rawFileResourceId, String fileName) {
        byte[] buff = new byte[32768];
        long sumAsset = 0;
        long sumFile = 0;
        byte chkAsset = 0;
        byte chkFile = 0;
        int read;
        InputStream fA = null;
        FileInputStream fF = null;
        try {
            fA = BBApplication.getContext().getResources().openRawResource(rawFileResourceId);
            while ((read = fA.read(buff)) >= 0) {
                for (int i = 0; i < read; i++) {
                    sumAsset += buff[i];
                    chkAsset ^= buff[i];
                }
            }
            fA.close();
            fF = new FileInputStream(fileName);
            while ((read = fF.read(buff)) >= 0) {
                for (int i = 0; i < read; i++) {
                    sumFile += buff[i];
                    chkFile ^= buff[i];
                }
            }
            fF.close();
        } catch (Exception e) {
        } finally {
            closeQuietly(fA);
            closeQuietly(fF);
        }

        if (sumFile != 0 || chkFile != 0) {
            return (sumAsset == sumFile && chkAsset == chkFile) ? 2 : 1;
        }

        return 0;
    }

    // compares byte sum and xor checksums of two files; on read errors the partial checksums are compared
    public static boolean compareFiles(String fileName1, String fileName2) {
        // Each file is read in its own try block, so an error on the first file does not stop the
        // second from being read. Two missing files both end with sum 0 and XOR 0 and therefore
        // compare as equal.
        byte[] buff = new byte[32768];
        long sum1 = 0;
        long sum2 = 0;
        byte chk1 = 0;
        byte chk2 = 0;
        int read;
        FileInputStream f1 = null;
        FileInputStream f2 = null;
        try {
            f1 = new FileInputStream(fileName1);
            while ((read = f1.read(buff)) >= 0) {
                for (int i = 0; i < read; i++) {
                    sum1 += buff[i];
                    chk1 ^= buff[i];
                }
            }
            f1.close();
        } catch (Exception e) {
        } finally {
            closeQuietly(f1);
        }
        try {
            f2 = new FileInputStream(fileName2);
            while ((read = f2.read(buff)) >= 0) {
                for (int i = 0; i < read; i++) {
                    sum2 += buff[i];
                    chk2 ^= buff[i];
                }
            }
            f2.close();
        } catch (Exception e) {
        } finally {
            closeQuietly(f2);
        }
        return (sum1 == sum2) && (chk1 == chk2);
    }


    /**
     * Swallows every exception from close. Callers use it in finally blocks after an explicit
     * close, so a second close of an already closed stream is expected and harmless.
     */
    static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes children depth first so the final folder.delete runs on an empty directory. If
     * folder is a plain file, listFiles returns null and only that file is deleted. Failed
     * deletions are ignored and nothing reports them.
     */
    public static void deleteRecursively(File folder) {
        if (folder != null) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        files[i].delete();
                    } else if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    }
                }
            }
            folder.delete();
        }
    }

    /**
     * Treats the installed package file (sourceDir) as a zip archive and extracts one named entry
     * into toFolder. Returns false when the folder cannot be created or the package path cannot be
     * found.
     */
    public static boolean extractFromApk(String fileInApk, String toFolder) {
        File dir = new File(toFolder);
        dir.mkdirs();
        boolean result = false;
        if (dir.exists()) {
            String apkPath = null;
            try {
                apkPath = BBApplication.getContext().getPackageManager().getApplicationInfo(BBApplication.getContext().getPackageName(), 0).sourceDir;
            } catch (Exception e) {
            }
            if (apkPath != null && apkPath.length() > 0) {
                ArrayList<String> list = new ArrayList<String>();
                list.add(fileInApk);
                // Only a return of 1 from ZipHelper.unzipFile counts as success. A missing
                // package path also returns false.
                if (ZipHelper.unzipFile(apkPath, dir, list, true) == 1) {
                    result = true;
                }
            }
        }
        return result;
    }


    /**
     * An existing target file is deleted before copying. The read loop only exits at end of
     * stream, so a normal finish returns true; false comes from a missing folder or any exception
     * while opening, reading or writing, and such a failure can leave a partial file behind.
     */
    public static boolean extractRawToFile(int rawFileResourceId, String toFolder, String toFileName) {
        boolean identical = true;
        File dir = new File(toFolder);
        dir.mkdirs();
        String boxDir = toFolder + File.separator + toFileName;
        File f = new File(boxDir);
        if (f.exists()) {
            f.delete();
        }

        if (dir.exists()) {
            byte[] buff = new byte[32768];
            int read = 0;
            InputStream fA = null;
            FileOutputStream fOut = null;
            try {
                fA = BBApplication.getContext().getResources().openRawResource(rawFileResourceId);
                fOut = new FileOutputStream(boxDir);
                while ((read = fA.read(buff)) >= 0) {
                    fOut.write(buff, 0, read);
                }
                identical = (read == -1);
                fOut.close();
                fA.close();
            } catch (Exception e) {
                identical = false;
            } finally {
                closeQuietly(fOut);
                closeQuietly(fA);
            }
        } else {
            identical = false;
        }
        return identical;
    }


    /**
     * With force false the table is loaded at most once per process. Column 0 is only ever
     * cleared, never set back to "1", so a forced reload cannot restore a row the manifest did not
     * declare. Column 2 is recomputed for every row, including rows marked undeclared.
     */
    @SuppressLint("InlinedApi")
    public static void loadPermissionState(boolean force) {
        if (!PERMISSIONS_LOADED || force) {
            // The flag is set before any lookup, so a failing PackageManager call is not retried
            // unless force is passed.
            PERMISSIONS_LOADED = true;
            PackageInfo info = null;
            try {
                info = BBApplication.getContext().getPackageManager().getPackageInfo(BBApplication.getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            } catch (Exception e) {
            }

            // When package info is unavailable the declared column keeps the values written in the
            // table.
            if (info != null && info.requestedPermissions != null) {
                for (int i = 0; i < PERMISSION_TABLE.length; i++) {
                    if (PERMISSION_TABLE[i][0].equals("0")) {
                        continue;
                    }
                    boolean found = false;
                    for (String s : info.requestedPermissions) {
                        if (PERMISSION_TABLE[i][3].equals(s)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        PERMISSION_TABLE[i][0] = "0";
                    }
                }
            }

            for (int i = 0; i < PERMISSION_TABLE.length; i++) {
                PERMISSION_TABLE[i][2] = (ContextCompat.checkSelfPermission(BBApplication.getContext(), PERMISSION_TABLE[i][3]) == PackageManager.PERMISSION_GRANTED) ? "1" : "0";
            }
            // From API 23 the overlay grant is read from Settings.canDrawOverlays, because
            // SYSTEM_ALERT_WINDOW is granted through a settings screen and checkSelfPermission
            // does not report it reliably.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PERMISSION_TABLE[5][2] = (Settings.canDrawOverlays(BBApplication.getContext()) ? "1" : "0");
            }
        }
    }

    /**
     * Checks only rows that are declared, marked required and apply to the running SDK. For
     * example, on API 30 row 9 (max SDK 29) is skipped, and on API 27 rows 11 and 14 (min SDK 28)
     * are skipped. The overlay row counts only when checkOverlay is true and the overlay option is
     * enabled in SettingsActivity.
     */
    public static boolean hasAllRequiredPermissions(boolean checkOverlay) {
        loadPermissionState(false);
        boolean overlayGranted = SettingsActivity.isOverlayEnabled();
        int i ;
        for (i = 0; i < PERMISSION_TABLE.length; i++) {
            int minSdkVer = Integer.valueOf(PERMISSION_TABLE[i][4]);
            int maxSdkVer = Integer.valueOf(PERMISSION_TABLE[i][5]);
            if ((minSdkVer != 0) && (Build.VERSION.SDK_INT < minSdkVer)) {
                continue;
            }
            if ((maxSdkVer != 0) && (Build.VERSION.SDK_INT > maxSdkVer)) {
                continue;
            }
            if (checkOverlay && overlayGranted && (i == 5)) {
                 ;
            } else if (i == 5) {
                continue;
            }
            if (PERMISSION_TABLE[i][0].equals("1") && PERMISSION_TABLE[i][1].equals("1") && PERMISSION_TABLE[i][2].equals("0")) {

                return false;
            }
        }
        // The loop has no break, so reaching this line means every row passed and i equals the
        // table length.
        return (i >= PERMISSION_TABLE.length);
    }

    /**
     * Like hasAllRequiredPermissions but ignores the required column, so optional permissions such
     * as WAKE_LOCK and READ_CONTACTS must also be granted. The overlay row is checked whenever the
     * overlay option is enabled in settings, with no extra flag.
     */
    public static boolean hasAllPermissions() {
        loadPermissionState(false);
        boolean overlayGranted = SettingsActivity.isOverlayEnabled();
        int i;
        for (i = 0; i < PERMISSION_TABLE.length; i++) {
            int minSdkVer = Integer.valueOf(PERMISSION_TABLE[i][4]);
            int maxSdkVer = Integer.valueOf(PERMISSION_TABLE[i][5]);
            if ((minSdkVer != 0) && (Build.VERSION.SDK_INT < minSdkVer)) {
                continue;
            }
            if ((maxSdkVer != 0) && (Build.VERSION.SDK_INT > maxSdkVer)) {
                continue;
            }
            if (!overlayGranted && (i == 5)) {
                continue;
            }
            if (PERMISSION_TABLE[i][0].equals("1") && PERMISSION_TABLE[i][2].equals("0")) {
                return false;
            }
        }
        return (i >= PERMISSION_TABLE.length);
    }

    /**
     * Returns a comma-separated list of declared but ungranted permission names that apply to this
     * SDK, for example "android.permission.RECORD_AUDIO, android.permission.READ_PHONE_STATE", or
     * "" when none are missing. The contacts row is included only with checkContacts; the overlay
     * row only with checkOverlay and the overlay setting enabled.
     */
    public static String getPermissionNamesSummary(boolean checkContacts, boolean checkOverlay) {
        loadPermissionState(false);
        String summary = "";
        boolean overlayGranted = SettingsActivity.isOverlayEnabled();
        for (int i = 0; i < PERMISSION_TABLE.length; i++) {
            int minSdkVer = Integer.valueOf(PERMISSION_TABLE[i][4]);
            int maxSdkVer = Integer.valueOf(PERMISSION_TABLE[i][5]);
            if ((minSdkVer != 0) && (Build.VERSION.SDK_INT < minSdkVer)) {
                continue;
            }
            if ((maxSdkVer != 0) && (Build.VERSION.SDK_INT > maxSdkVer)) {
                continue;
            }
            if (checkContacts && (i == 4)) {
            } else if (!checkContacts && (i == 4)) {
                continue;
            }
            if (checkOverlay && overlayGranted && (i == 5)) {
                 ;
            } else if (i == 5) {
                continue;
            }
            if (PERMISSION_TABLE[i][0].equals("1") && PERMISSION_TABLE[i][2].equals("0")) {
                if (summary.length() == 0) {
                    summary = PERMISSION_TABLE[i][3];
                } else {
                    summary += (", " + PERMISSION_TABLE[i][3]);
                }
            }
        }
        return summary;
    }

    /**
     * Applies the same row filters as getPermissionNamesSummary but returns the names as a list,
     * in table order, ready for a runtime request. The list is empty when nothing is missing. The
     * overlay name can appear even though runtime requests do not grant it.
     */
    public static ArrayList<String> getPermissionsToRequest(boolean checkContacts, boolean checkOverlay) {
        loadPermissionState(false);
        ArrayList<String> list = new ArrayList<String>();
        boolean overlayGranted = SettingsActivity.isOverlayEnabled();
        for (int i = 0; i < PERMISSION_TABLE.length; i++) {
            int minSdkVer = Integer.valueOf(PERMISSION_TABLE[i][4]);
            int maxSdkVer = Integer.valueOf(PERMISSION_TABLE[i][5]);
            if ((minSdkVer != 0) && (Build.VERSION.SDK_INT < minSdkVer)) {
                continue;
            }
            if ((maxSdkVer != 0) && (Build.VERSION.SDK_INT > maxSdkVer)) {
                continue;
            }
            if (checkContacts && (i == 4)) {
            } else if (!checkContacts && (i == 4)) {
                continue;
            }
            if (checkOverlay && overlayGranted && (i == 5)) {
                ;
            } else if (i == 5) {
                continue;
            }
            if (PERMISSION_TABLE[i][0].equals("1") && PERMISSION_TABLE[i][2].equals("0")) {
                list.add(PERMISSION_TABLE[i][3]);
            }
        }
        return list;
    }

    /**
     * True only when the overlay row is declared and, from the last load, granted; on API 23+ the
     * granted column reflects canDrawOverlays.
     */
    public static boolean hasOverlayPermission() {
        loadPermissionState(false);
        return PERMISSION_TABLE[5][0].equals("1") && PERMISSION_TABLE[5][2].equals("1");
    }

    public static boolean hasContactsPermission() {
        loadPermissionState(false);
        return PERMISSION_TABLE[4][0].equals("1") && PERMISSION_TABLE[4][2].equals("1");
    }

    /**
     * Checks only that rows 13 and 14 are declared in the manifest, not that they are granted, and
     * ignores the rows' SDK ranges.
     */
    public static boolean hasPhoneCallPermissions() {
        loadPermissionState(false);
        return PERMISSION_TABLE[13][0].equals("1") && PERMISSION_TABLE[14][0].equals("1");
    }

    /**
     * Requires rows 13 and 14 to be both declared and granted as of the last load; a grant made
     * later is not seen until loadPermissionState is forced.
     */
    public static boolean hasCallLogPermissions() {
        loadPermissionState(false);
        return PERMISSION_TABLE[13][0].equals("1") && PERMISSION_TABLE[13][2].equals("1") &&
                PERMISSION_TABLE[14][0].equals("1") && PERMISSION_TABLE[14][2].equals("1");
    }

    /**
     * Declared-only check on the network state and internet rows; hasNetworkPermissionsGranted
     * adds the granted column.
     */
    public static boolean hasNetworkStatePermissions() {
        loadPermissionState(false);
        return PERMISSION_TABLE[7][0].equals("1") && PERMISSION_TABLE[8][0].equals("1");
    }

    public static boolean hasNetworkPermissionsGranted() {
        loadPermissionState(false);
        return PERMISSION_TABLE[7][0].equals("1") && PERMISSION_TABLE[7][2].equals("1") &&
                PERMISSION_TABLE[8][0].equals("1") && PERMISSION_TABLE[8][2].equals("1");
    }

    /**
     * The secure setting lists enabled services as "package/ClassName" entries, so the method
     * builds that string from the context's package and the class's full name and tests it as a
     * substring. A null setting means no service is enabled.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> accessibilityService) {
        String prefString = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        return prefString != null
                && prefString.contains(context.getPackageName() + "/" + accessibilityService.getName());
    }

    /**
     * Reads the private int field "descriptor" by reflection. It returns -1 for a null descriptor,
     * on API 28 and later without trying reflection, or when the field cannot be read.
     */
    public static int getFdInt(FileDescriptor fileDescriptor) {
        if ((fileDescriptor == null) || (Build.VERSION.SDK_INT >= 28)) return -1;
        Class c = fileDescriptor.getClass();
        try {
            Field field = c.getDeclaredField("descriptor");
            field.setAccessible(true);
            return (Integer) field.get(fileDescriptor);
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Returns -1 for a null descriptor, matching getFdInt's failure value.
     */
    public static int getFd(ParcelFileDescriptor pfd) {
        return (pfd != null) ? pfd.getFd() : -1;
    }

    public static boolean isDistributeType3() {
        return (getDistributeCode() == 3);
    }

    /**
     * The code is the first character from '1' to '9' in the raw distribute resource, so content
     * such as "x2\n" gives 2. If the resource has no such digit or cannot be read, the value stays
     * 1. The buffer is sized from available(), and one read call fills it.
     */
    public static int getDistributeCode() {
        if (DISTRIBUTE_CODE == 0) {
            DISTRIBUTE_CODE = 1;
            try {
                Resources resources = BBApplication.getContext().getResources();
                InputStream input = resources.openRawResource(R.raw.distribute);
                int length = input.available();
                byte[] buff = new byte[length];
                input.read(buff);
                input.close();
                int i = 0;
                for (i = 0; i < length; i++) {
                    if ((buff[i] >= '1') && (buff[i] <= '9')) {
                        break;
                    }
                }
                if (i < length) {
                    DISTRIBUTE_CODE = (buff[i] - '0');
                }
            } catch (Exception e) {
            }
        }
        return DISTRIBUTE_CODE;
    }

    /**
     * Code 2 marks this build type; getDeviceInfo uses the same test to print "GP" or "ST".
     */
    public static boolean isGooglePlayBuild() {
        return (getDistributeCode() == 2);
    }

    /**
     * The four values are joined with no separators, so first install time 1000, model "M1", uid
     * 10123 and manufacturer "X" give "1000M110123X". Failed lookups add "0" for the time or the
     * uid.
     */
    public static String getDeviceFingerprint() {
        long firstInstallTime = getFirstInstallTime();
        int appUid = getAppUid();
        String model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;

        return "" + firstInstallTime + model + appUid + manufacturer;
    }

    /**
     * Below API 23 there is no battery-optimization exemption to check, so the method reports
     * true.
     */
    public static boolean isIgnoringBatteryOptimizations() {
        boolean answer = true;
        if (Build.VERSION.SDK_INT >= 23) {
            String packageName = BBApplication.getContext().getPackageName();
            PowerManager pm = BBApplication.getPowerManager();
            answer = pm.isIgnoringBatteryOptimizations(packageName);
        }
        return answer;
    }

    /**
     * Looks up the package "com.android.vending" and returns true once its label loads. It returns
     * false only when the package is not found.
     */
    public static boolean isPlayStoreInstalled() {
        try {
            PackageManager pm = BBApplication.getContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) packageInfo.applicationInfo.loadLabel(pm);
            return (label != null);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Uses the modification time of the installed package file. It is 0 when the lookup throws,
     * and File.lastModified also gives 0 for a file that does not exist.
     */
    public static long getApkLastModified() {
        long last = 0;
        try {
            PackageManager pManager = BBApplication.getContext().getPackageManager();
            ApplicationInfo ai = pManager.getApplicationInfo(BBApplication.getContext().getPackageName(), 0);
            File f = new File(ai.sourceDir);
            last = f.lastModified();
        } catch (Exception e) {
        }
        return last;
    }

    /**
     * Reads the public firstInstallTime field through reflection; any failure leaves 0, which
     * buildDebugInfo also uses as "unknown".
     */
    public static long getFirstInstallTime() {
        long fti = 0;
        PackageManager pm = BBApplication.getContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(BBApplication.getContext().getPackageName(), 0);
            Field field = PackageInfo.class.getField("firstInstallTime");
            fti = field.getLong(pi);
        } catch (Exception e) {
        }
        return fti;
    }

    /**
     * The value is the first non-blank line of the raw buildnumber resource, trimmed and parsed as
     * an int, so "  142 \n" gives 142. Text that does not parse throws inside the try and leaves
     * 0. The -1 marker is replaced before reading, so the resource is read at most once.
     */
    public static int getBuildNumber() {
        if (BUILD_NUMBER == -1) {
            BUILD_NUMBER = 0;
            try {
                Resources resources = BBApplication.getContext().getResources();
                InputStream input = resources.openRawResource(R.raw.buildnumber);
                BufferedReader br = new BufferedReader(new InputStreamReader(input));
                String line = "";
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        break;
                    }
                }
                br.close();

                if ((line != null) && (line.length() > 0)) {
                    BUILD_NUMBER = Integer.valueOf(line);
                }
            } catch (Exception e) {
            }
        }
        return BUILD_NUMBER;
    }

    /**
     * Always returns 2; there is no stored setting behind it.
     */
    public static int getDefaultMode() {
        return 2;
    }

    /**
     * Runs getenforce once through ShellUtils.execCollect and checks every collected line for
     * "enforcing", ignoring case. "Permissive" does not match. The result is cached even when the
     * command produced no output, which counts as not enforcing.
     */
    public static boolean isSelinuxEnforcing() {
        if (SELINUX_MODE == 0) {
            SELINUX_MODE = 1;
            ArrayList<String> list = new ArrayList<String>();
            ShellUtils.execCollect("getenforce", list, 3);
            for (String s : list) {
                s = s.toLowerCase();
                if (s.contains("enforcing")) {
                    SELINUX_MODE = 2;
                    break;
                }
            }
        }
        return SELINUX_MODE == 2;
    }

    public static long getBootTimeSeconds() {
        // The boot time as epoch seconds: now minus time since boot. For example, 5,000,000 ms
        // now and 1,000,000 ms since boot gives 4000.
        long uptimeStart = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        uptimeStart /= 1000;
        return uptimeStart;
    }

    /**
     * Caches the target SDK from the package's ApplicationInfo. A failed lookup leaves 0, so the
     * next call tries again.
     */
    public static int getTargetSdkVersion() {
        if (TARGET_SDK_VERSION == 0) {
            try {
                TARGET_SDK_VERSION = BBApplication.getContext().getPackageManager().getPackageInfo(BBApplication.getContext().getPackageName(), 0).applicationInfo.targetSdkVersion;
            } catch (Exception e) {
            }
        }
        return TARGET_SDK_VERSION;
    }

    /**
     * Same caching rule as getTargetSdkVersion: 0 means not yet known and causes another lookup.
     */
    public static int getVersionCode() {
        if (VERSION_CODE == 0) {
            try {
                PackageInfo info = BBApplication.getContext().getPackageManager().getPackageInfo(BBApplication.getContext().getPackageName(), 0);
                VERSION_CODE = info.versionCode;
            } catch (Exception e) {
            }
        }
        return VERSION_CODE;
    }

    /**
     * Appends the raw build number when it is positive, so versionName "2.1" with build 142 gives
     * "2.1.142". Once non-null the value is cached; if the package lookup fails and no build
     * number exists, it stays null and the next call retries.
     */
    public static String getVersionName() {
        if (VERSION_NAME == null) {
            try {
                PackageInfo info = BBApplication.getContext().getPackageManager().getPackageInfo(BBApplication.getContext().getPackageName(), 0);
                VERSION_NAME = info.versionName;
            } catch (Exception e) {
            }
            int build = getBuildNumber();
            if (build > 0) {
                VERSION_NAME += ("." + build);
            }
        }

        return VERSION_NAME;
    }

    /**
     * Requires API 18 or later in addition to the manufacturer string match, which ignores case.
     */
    public static boolean isSamsungDevice() {
        return (Build.VERSION.SDK_INT >= 18) && Build.MANUFACTURER.equalsIgnoreCase("Samsung");
    }

    /**
     * True on any device at API 21 or later, and on manufacturer "Samsung" devices at API 18 to
     * 20.
     */
    public static boolean isSamsungOrApi21Plus() {
        return (Build.VERSION.SDK_INT > 20) || ((Build.VERSION.SDK_INT >= 18) && Build.MANUFACTURER.equalsIgnoreCase("Samsung"));
    }

    /**
     * True if either the app's target SDK or the device's API is below 24. A target SDK of 0 from
     * a failed lookup also makes it true.
     */
    public static boolean isPreNougat() {
        return ((getTargetSdkVersion() < 24) || (Build.VERSION.SDK_INT < 24));
    }

    public static boolean isOreoOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    /**
     * ActivityManager is only queried from API 29; older devices and any exception report false.
     */
    public static boolean isLowRamDevice() {
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                return ((ActivityManager) BBApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
            } catch (Exception e) {
            }
        }
        return false;
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Both the device API and the app's target SDK must be at least 30 (R) for this to return
     * true.
     */
    public static boolean isTargetSdk30Plus() {
        int targetSdk = AppUtils.getTargetSdkVersion();
        int deviceApi = Build.VERSION.SDK_INT;

        if((deviceApi < Build.VERSION_CODES.R) || (targetSdk < Build.VERSION_CODES.R)) {
            return false;
        }
        return true;
    }

    // true when none of the supported ABIs is an x86 one
    public static boolean isNonX86Device() {
        // SUPPORTED_ABIS exists from API 21. The older CPU_ABI and CPU_ABI2 fields can be empty
        // strings, which the null and length checks in the loop skip.
        String[] abis = (Build.VERSION.SDK_INT >= 21) ? Build.SUPPORTED_ABIS : null;
        if (abis == null || abis.length == 0) {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }
        for (String abi : abis) {
            if (abi != null && abi.length() != 0 && abi.toLowerCase().contains("x86")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one line of "KEY:value | " pairs for diagnostics. The audio bitness is taken from
     * audioserver, and mediaserver is checked only when audioserver did not report 32 or 64.
     * System properties that cannot be read appear as "null".
     */
    public static String getDeviceInfo() {
        int audio = RecordService.getBinaryBitness("/system/bin/audioserver");
        if ((audio != 32) && (audio != 64)) {
            audio = RecordService.getBinaryBitness("/system/bin/mediaserver");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("MANUFACTURER:" + Build.MANUFACTURER + " | ");
        sb.append("MODEL:" + Build.MODEL + " | ");
        sb.append("PRODUCT:" + Build.PRODUCT + " | ");
        sb.append("BOARD:" + Build.BOARD + " | ");
        sb.append("BRAND:" + Build.BRAND + " | ");
        sb.append("DEVICE:" + Build.DEVICE + " | ");
        sb.append("RELEASE:" + Build.VERSION.RELEASE + " | ");
        sb.append("SDK_INT:" + Build.VERSION.SDK_INT + " | ");
        sb.append("PLATFORM:" + getSystemProperty("ro.board.platform") + " | ");
        sb.append("MEDIATEK:" + getSystemProperty("ro.mediatek.platform") + " | ");
        sb.append("CMDEVICE:" + getSystemProperty("ro.cm.device") + " | ");
        sb.append("MCCMNC:" + getOperatorCode() + " | ");
        sb.append("SLOTNUM:" + ImeiHelper.getSlotCount() + " | ");
        sb.append("ABIS:" + Build.CPU_ABI + "," + Build.CPU_ABI2 + " | ");
        sb.append("HARDWARE:" + Build.HARDWARE + " | ");
        sb.append("RADIOVERSION:" + Build.getRadioVersion() + " | ");
        sb.append("BOOTLOADER:" + Build.BOOTLOADER + " | ");
        sb.append("BUILD_ID:" + Build.ID + " | ");
        sb.append("BUILD_TIME_NUM:" + Build.TIME + " | ");
        sb.append("BUILD_TIME_STR:" + AppUtils.formatDateTime(Build.TIME, 0, true, true) + " | ");
        sb.append("PLATFORM_APP:" + (RecordService.is32BitProcess() ? 32 : 64) + " | ");
        sb.append("PLATFORM_CHN:" + (AppUtils.isGooglePlayBuild() ? "GP" : "ST") + " | ");
        sb.append("PLATFORM_AUDIO:" + audio + " | ");
        sb.append("FINGERPRINT:" + Build.FINGERPRINT);
        return sb.toString();
    }


    /**
     * Returns the app's Linux uid from ApplicationInfo, or 0 when the lookup fails.
     */
    public static int getAppUid() {
        int uid = 0;
        try {
            ApplicationInfo info = BBApplication.getContext().getPackageManager().getApplicationInfo(BBApplication.getContext().getPackageName(), 0);
            uid = info.uid;
        } catch (Exception e) {
        }
        return uid;
    }

    /**
     * Any single match makes the device count as an emulator: qemu set to "1", or "goldfish",
     * "generic" or "sdk" appearing as the whole value, a "name_" prefix or a "_name" suffix of the
     * hardware, board, device, product or model. Missing properties are treated as "", which
     * matches none of these.
     */
    public static boolean isEmulator() {
        String s1 = AppUtils.getSystemProperty("ro.kernel.qemu");
        String s2 = AppUtils.getSystemProperty("ro.hardware");
        if (s1 == null) {
            s1 = "";
        }
        if (s2 == null) {
            s2 = "";
        }
        boolean b0 = s1.equals("1");
        boolean b1 = s2.equals("goldfish");
        boolean b2 = s2.startsWith("goldfish_");
        boolean b3 = s2.endsWith("_goldfish");
        boolean b4 = Build.BOARD.equals("goldfish");
        boolean b5 = Build.BOARD.startsWith("goldfish_");
        boolean b6 = Build.BOARD.endsWith("_goldfish");
        boolean b7 = Build.DEVICE.equals("generic");
        boolean b8 = Build.DEVICE.startsWith("generic_");
        boolean b9 = Build.DEVICE.endsWith("_generic");
        boolean b10 = Build.PRODUCT.equals("sdk");
        boolean b11 = Build.PRODUCT.startsWith("sdk_");
        boolean b12 = Build.PRODUCT.endsWith("_sdk");
        boolean b13 = Build.MODEL.equals("sdk");
        boolean b14 = Build.MODEL.startsWith("sdk_");
        boolean b15 = Build.MODEL.endsWith("_sdk");

        boolean emulator = b0 || b1 || b2 || b3 || b4 || b5 || b6 || b7 || b8 || b9 || b10 || b11 || b12 || b13 || b14 || b15;
        return emulator;
    }

    /**
     * On API 28 and later the read is delegated to RecordService.readSystemProperty. Earlier
     * releases call the hidden static SystemProperties.get(String) through reflection; the class
     * object passed as receiver is ignored for a static method. Returns null when reflection
     * fails.
     */
    public static String getSystemProperty(String name) {
        String value = null;
        if (Build.VERSION.SDK_INT >= 28) {
            value = RecordService.readSystemProperty(name);
        } else {
            try {
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method open = clazz.getMethod("get", String.class);
                Object tmp = open.invoke(clazz, name);
                value = (String) tmp;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * StringTokenizer treats each character of seprator as its own delimiter and drops empty
     * tokens, so "a,,b" with "," gives ["a","b"]. Returns null for null or empty input and for
     * input made only of delimiters, such as ",,,".
     */
    public static String[] splitString(String str, String seprator) {
        if ((str == null) || (str.length() <= 0) || (seprator == null) || (seprator.length() <= 0)) {
            return null;
        }
        String[] result = null;
        int i = 0;
        String temp = "";
        try {
            StringTokenizer st = new StringTokenizer(str, seprator);
            int tokenCount = st.countTokens();
            if (tokenCount <= 0) {
                return null;
            }
            result = new String[tokenCount];
            for (i = 0; i < tokenCount; i++) {
                temp = st.nextToken();
                result[i] = temp;
            }
        } catch (Exception e) {
        }
        return result;
    }

    // splits on the whole separator string, keeping empty parts; returns at most 64 parts
    public static String[] splitStringFast(String value, String seprator) {
        // Trace: "a,,b" with "," gives "a" from [0,1), then pos 2 finds the separator at 2 and
        // gives "", then no separator is left and the tail "b" is added, for ["a","","b"]. For
        // "a,", pos reaches the end right after a separator, so an empty trailing part is added:
        // ["a",""].
        if ((value == null) || (value.length() <= 0) || (seprator == null) || (seprator.length() <= 0)) {
            return null;
        }
        int[] starts = new int[64];
        int[] ends = new int[64];
        int count = 0;
        int pos = 0;
        while (pos < value.length()) {
            int index = value.indexOf(seprator, pos);
            if (index >= 0) {
                starts[count] = pos;
                ends[count] = index;
                // The index arrays are fixed at 64 entries; at that count the loop stops and any
                // text after the 64th part is dropped.
                if (++count == 64) {
                    break;
                }
                pos = index + seprator.length();
                if (pos == value.length()) {
                    starts[count] = value.length();
                    ends[count] = value.length();
                    if (++count == 64) {
                        break;
                    }
                }
            } else {
                starts[count] = pos;
                ends[count] = value.length();
                if (++count == 64) {
                    break;
                }
                pos = value.length();
            }
        }
        if (count == 0) {
            return new String[]{value};
        }
        String[] parts = new String[count];
        for (int i = 0; i < count; i++) {
            parts[i] = value.substring(starts[i], ends[i]);
        }
        return parts;
    }

    /**
     * Combines the two counts from StorageManager.getFileCounts (index 0 and 1) with the row
     * counts of the two RecordStore clip stores, appended after buildDebugInfo's fields.
     */
    public static String getCellInfoSummary() {
        int[] num = StorageManager.getInstance().getFileCounts();
        int ccf = num[0];
        int mcf = num[1];

        RecordStore.CallClipStore ccdHelper = new RecordStore.CallClipStore();
        int ccd = ccdHelper.count();

        RecordStore.MemoClipStore mcdHelper = new RecordStore.MemoClipStore();
        int mcd = mcdHelper.count();

        return buildDebugInfo().append(" MCD:" + mcd).append(" MCF:" + mcf).append(" CCD:" + ccd).append(" CCF:" + ccf).toString();
    }

    /**
     * Most settings are stored as strings and parsed with Integer.parseInt, so a stored value that
     * is not an integer throws out of this method uncaught. The builder starts with a space, for
     * example " API:30 APV:2.1.142 ...", and callers append more " KEY:value" fields to it.
     */
    public static StringBuilder buildDebugInfo() {
        int serverEnabled = FixRecordIssueActivity.isBbrecserverEnabled() ? 1 : 0;
        int source = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_source_call", String.valueOf(1)));
        int hwDevice = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_device", String.valueOf(-1)));
        int hwRate = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_rate", String.valueOf(-1)));
        int hwBits = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_bits", String.valueOf(-1)));
        int hwChannels = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_hardware_channels", String.valueOf(-1)));
        int format = SettingsActivity.resolveRecordFormat(0, source,
                Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_format_call", String.valueOf(31))));
        // The reported detection time depends on the auto-detect switch: its maximum time when on,
        // the answered-state delay when off.
        int incoming = BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true)
                ? SettingsActivity.getIncomingAutoDetectMaxTime(false) : SettingsActivity.getIncomingAnsweredStateDelay(false);
        int outgoing = BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true)
                ? SettingsActivity.getOutgoingAutoDetectMaxTime(false) : SettingsActivity.getOutgoingAnsweredStateDelay(false);
        int api = Build.VERSION.SDK_INT;
        // The speaker option is reported as 1 only below API 29, whatever is stored on newer
        // releases.
        int speakerOn = (api < 29 && BBApplication.getPreferences().getBoolean("pref_item_fix_speakeron", false)) ? 1 : 0;
        int nsec = BBApplication.getPreferences().getBoolean("pref_item_fix_nsec", false) ? 1 : 0;
        int tuneEffect = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_effect", false) ? 1 : 0;
        int samsung1 = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung1", false) ? 1 : 0;
        int samsung2 = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung2", false) ? 1 : 0;
        // When nothing is stored, the default is 1 on devices whose manufacturer contains
        // "samsung" and 0 elsewhere.
        int samsung3 = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_samsung3",
                String.valueOf(Build.MANUFACTURER.toLowerCase().contains("samsung") ? 1 : 0)));
        int route = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_route", String.valueOf(3)));
        int htc01 = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_htc01", String.valueOf(1)));
        int changeAlsa = BBApplication.getPreferences().getBoolean("pref_item_fix_change_alsa", false) ? 1 : 0;
        int startInput = BBApplication.getPreferences().getBoolean("pref_item_fix_start_input", false) ? 1 : 0;
        // Without a stored start time, the first install time is used instead.
        long startTime = AppPrefs.getStartTime();
        if (startTime == 0) {
            startTime = getFirstInstallTime();
        }
        // Whole days since the start time. A negative result, for example when the clock is behind
        // the stored time, or more than 99 days is reported as 99; 10 days gives 10.
        long days = (System.currentTimeMillis() - startTime) / 1000 / 3600 / 24;
        if (days < 0 || days > 99) {
            days = 99;
        }
        return new StringBuilder(128).append(" API:" + api).append(" APV:" + getVersionName()).append(" ROT:" + serverEnabled)
                .append(" INP:" + source).append(" HWD:" + hwDevice).append(" HWR:" + hwRate)
                .append(" HWB:" + hwBits).append(" HWC:" + hwChannels).append(" FMT:" + format).append(" ADI:" + incoming)
                .append(" ADO:" + outgoing).append(" SPK:" + speakerOn).append(" BTS:" + nsec).append(" EFF:" + tuneEffect)
                .append(" SA1:" + samsung1).append(" SA2:" + samsung2).append(" SA3:" + samsung3).append(" ROU:" + route)
                .append(" H01:" + htc01).append(" ALS:" + changeAlsa).append(" SIN:" + startInput).append(" LPC:" + days);
    }

    public static String getLocaleString() {
        Locale loc = Locale.getDefault();
        return loc.toString();
    }

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    /**
     * A negative networkType checks the currently active network; any other value is passed to
     * getNetworkInfo as a network type constant. No network or a disconnected one yields false.
     */
    public static boolean isNetworkConnected(int networkType ) {
        boolean connected = false;
        ConnectivityManager connMgr = (ConnectivityManager) BBApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = (networkType < 0) ? connMgr.getActiveNetworkInfo() : connMgr.getNetworkInfo(networkType);
        if ((network != null) && network.isConnected()) {
            connected = true;
        }
        return connected;
    }

    /**
     * Requires the network permissions to be declared and granted and a connected active network.
     * It first targets the package named in pixel_id, then retries with an intent any handler can
     * take. Without network it queues an error dialog through ConfirmSaveClipActivity.addDialog
     * and returns false.
     */
    public static boolean openUrlInBrowser(Context ctx, String address) {
        boolean started = true;
        String pixel_id = "com.android.chrome";
        if (hasNetworkPermissionsGranted() && AppUtils.isNetworkConnected(-1)) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            browserIntent.setPackage(pixel_id);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, pixel_id);
            started = false;
            try {
                ctx.startActivity(browserIntent);
                started = true;
            } catch (Exception e1) {
            }
            if (!started) {
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                try {
                    ctx.startActivity(browserIntent);
                    started = true;
                } catch (Exception e2) {
                }
            }
            return started;
        } else {
            String btnLabel = ctx.getString(R.string.general_ok);
            ConfirmSaveClipActivity.addDialog(true, 9, null,
                    ctx.getString(R.string.msg_network_error), true, false, btnLabel, null, null, null);

            return false;
        }
    }

    /**
     * Prepends the manufacturer unless the model already starts with it (case is ignored), then
     * upper-cases only the first character. Manufacturer "foo" and model "bar 2" give "Foo bar 2";
     * model "FOO bar" stays "FOO bar". Only a fully empty result becomes "Unknown".
     */
    public static String getDeviceModelName() {
        String model = "";

        model = android.os.Build.MODEL;
        String manufacturer = android.os.Build.MANUFACTURER;

        if (manufacturer.length() > 0) {
            if (!model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                model = manufacturer + " " + model;
            }
        }

        if (model.length() > 1) {
            model = Character.toUpperCase(model.charAt(0)) + model.substring(1);
        }

        if (model.length() == 0) {
            model = "Unknown";
        }

        return model;
    }

    /**
     * The alpha byte is always written as 00 and the channels as lowercase hex, so an opaque red
     * (0xFFFF0000) becomes "#00ff0000", or "\"#00ff0000\"" when quoted.
     */
    public static String colorToHex(boolean bQuoted, int color) {
        String h = "#00";
        h += String.format("%02x", Color.red(color));
        h += String.format("%02x", Color.green(color));
        h += String.format("%02x", Color.blue(color));
        if (bQuoted) {
            h = "\"" + h + "\"";
        }
        return h;
    }

    /**
     * Produces "release || fingerprint (operator) ## platform HIS:1" when RecordService has stored
     * platform info, otherwise the cell summary followed by " HIS:0". An empty fingerprint drops
     * the operator part too, leaving only the release.
     */
    public static String getSystemInfoString() {
        String outStr = "";
        String androidVersion = android.os.Build.VERSION.RELEASE;
        String manufacturerString = android.os.Build.FINGERPRINT;
        String tproduct = RecordService.getStoredPlatformInfo();
        String platformStr = (tproduct != null && tproduct.length() > 0) ? tproduct + " HIS:1" : getCellInfoSummary() + " HIS:0";

        String operator = getOperatorCode();
        String op = (operator != null && operator.length() > 0) ? " (" + operator + ")" : "";

        manufacturerString = (manufacturerString == null || manufacturerString.length() == 0)
                ? androidVersion : androidVersion + " || " + manufacturerString + op;

        outStr += manufacturerString;
        outStr += " ## " + platformStr;

        return outStr;
    }

    /**
     * Reads the secure android_id setting by its literal key and returns "" instead of null so
     * callers can check length directly.
     */
    private static String getAndroidId() {
        String id = null;
        try {
            id = Settings.Secure.getString(BBApplication.getContext().getContentResolver(), "android_id");
        } catch (Exception e) {
        }
        return (id == null) ? "" : id;
    }

    // queries the device unique id of the first MediaDrm scheme that provides one
    @TargetApi(18)
    private static String getDrmDeviceId() {
        // Each scheme is tried in this order and the first non-empty "deviceUniqueId" property
        // wins; a scheme the device does not support throws and is skipped.
        UUID uuid1 = new UUID(-1301668207276963122L, -6645017420763422227L);
        UUID uuid2 = new UUID(1186680826959645954L, -5988876978535335093L);
        UUID uuid3 = new UUID(-2129748144642739255L, 8654423357094679310L);
        UUID uuid4 = new UUID(-7348484286925749626L, -6083546864340672619L);
        byte[] id = null;
        try {
            id = new MediaDrm(uuid1).getPropertyByteArray("deviceUniqueId");
        } catch (Exception e) {
        }
        if (id == null || id.length == 0) {
            try {
                id = new MediaDrm(uuid2).getPropertyByteArray("deviceUniqueId");
            } catch (Exception e) {
            }
            if (id == null || id.length == 0) {
                try {
                    id = new MediaDrm(uuid3).getPropertyByteArray("deviceUniqueId");
                } catch (Exception e) {
                }
                if (id == null || id.length == 0) {
                    try {
                        id = new MediaDrm(uuid4).getPropertyByteArray("deviceUniqueId");
                    } catch (Exception e) {
                    }
                }
            }
        }
        return (id == null) ? "" : id.toString();
    }

    /**
     * On an emulator that RecordService does not support the id is "". Otherwise an Android ID of
     * at least 4 characters is padded with zeros or cut to exactly 16 characters, so "abc123"
     * becomes "abc1230000000000". Shorter ids are returned unchanged.
     */
    public static String getDeviceId() {
        String id;
        if (isEmulator() && !RecordService.isEmulatorSupported()) {
            id = "";
        } else {
            id = getAndroidId();
            if (id.length() >= 4) {
                id = (id + "0000000000000000").substring(0, 16);
            }
        }
        return id;
    }

    /**
     * Each digest byte is written with Integer.toHexString and no zero padding, so byte 0x0a adds
     * "a" and the result can be shorter than 32 characters. Null or empty input returns ""; if MD5
     * is unavailable the input text is returned as is.
     */
    public static String md5Hex(String clearText) {
        if (clearText != null && clearText.length() > 0) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(clearText.getBytes());
                byte[] hash = digest.digest();
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < hash.length; i++) {
                    buffer.append(Integer.toHexString(hash[i] & 0xff));
                }
                clearText = buffer.toString();
            } catch (NoSuchAlgorithmException e) {
            }
        } else {
            clearText = "";
        }
        return clearText;
    }

    /**
     * On CDMA phones the code comes from a system property; otherwise it is built from the
     * configuration's MCC and MNC as six digits, so MCC 310 with MNC 4 gives "310004". MCC 0 means
     * unset and gives null here. After that it falls back to the SIM operator, then the network
     * operator, and returns null if all fail.
     */
    public static String getOperatorCode() {
        String operator = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) BBApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                operator = AppUtils.getSystemProperty("ro.cdma.home.operator.numeric");
            } else {
                Configuration config = BBApplication.getContext().getResources().getConfiguration();
                int mcc = config.mcc;
                int mnc = config.mnc;

                // Configuration reports a real MNC of zero as 65535 (Configuration.MNC_ZERO), so
                // it is mapped back to 0 before formatting.
                if (mnc == 65535) {
                    mnc = 0;
                }
                operator = (mcc != 0) ? String.format(Locale.ENGLISH, "%03d%03d", mcc, mnc) : null;
            }
            // The SIM operator is consulted only when getSimState() reports 5 (SIM_STATE_READY).
            if (((operator == null) || (operator.length() == 0)) && (telephonyManager.getSimState() == 5)) {
                operator = telephonyManager.getSimOperator();
            }
            if ((operator == null) || (operator.length() == 0)) {
                operator = telephonyManager.getNetworkOperator();
            }
        } catch (Exception e) {
        }
        return operator;
    }


    /**
     * utcofsmin 9999 keeps the device's default time zone; any other value is a fixed offset in
     * minutes. For example, msecs 0 with offset 60 and seconds true gives "1970-01-01 01:00:00".
     * enUS forces English formatting; otherwise the app's current locale is used.
     */
    public static String formatDateTime(long msecs, int utcofsmin, boolean enUS, boolean seconds) {
        Date date = new Date(msecs);
        Locale locale = (enUS) ? Locale.ENGLISH : BBApplication.getCurrentLocale();
        String fmt = (seconds) ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
        SimpleDateFormat sdf = new SimpleDateFormat(fmt, locale);
        if (utcofsmin != 9999) {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            tz.setRawOffset(utcofsmin * 60000);
            sdf.setTimeZone(tz);
        }
        return sdf.format(date);
    }

    /**
     * Writes fieldSize fill characters, appends s, then keeps the last fieldSize characters. ("7",
     * '0', 3) gives "007", and a longer value is cut from the left: ("12345", '0', 3) gives "345".
     */
    public static String padLeft(String s, char fillChar, int fieldSize) {
        StringBuilder sb = new StringBuilder(64);
        for (int i = 0; i < fieldSize; i++) {
            sb.append(fillChar);
        }
        if ((s != null) && (s.length() > 0)) {
            sb.append(s);
        }
        String result = sb.substring(sb.length() - fieldSize);
        return result;
    }

    public static String formatIntPadded(int i, int chars) {
        String val = String.valueOf(i);
        return padLeft(val, '0', chars);
    }

    public static String formatLongPadded(long i, int chars) {
        String val = String.valueOf(i);
        return padLeft(val, '0', chars);
    }

    /**
     * duration is in seconds. Without showHour, minutes are not wrapped, so 3725 gives "62:05";
     * with showHour it gives "01:02:05".
     */
    public static String formatDuration(int duration, boolean showHour) {
        int hours = (showHour) ? (duration / 3600) : 0;
        int minutes = (duration - hours * 3600) / 60;
        int seconds = (duration - hours * 3600) - minutes * 60;
        String tmp = (showHour)
                ? String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
        return tmp;
    }

    /**
     * Uses megabytes from 1,048,576 bytes upward and kilobytes below, with at most one decimal:
     * 500 gives "0.5KB", 1536 gives "1.5KB", and 2,621,440 gives "2.5MB". The decimal separator
     * follows the default locale.
     */
    public static String formatFileSize(long bytes) {
        double subBytes = 0;
        boolean isMb = false;
        if (bytes >= (1024 * 1024)) {
            subBytes = (((double) bytes) / (1024 * 1024));
            isMb = true;
        } else {
            subBytes = (((double) bytes) / 1024);
            isMb = false;
        }

        DecimalFormat df = new DecimalFormat("#0.#");
        String sizeStr = df.format(subBytes);
        sizeStr += (isMb) ? "MB" : "KB";
        return sizeStr;
    }

    /**
     * Only a leading '-' is changed: "-491234" becomes "+491234". Null, empty and other inputs are
     * returned unchanged.
     */
    public static String normalizePhoneNumber(String telephoneNumber) {
        if (telephoneNumber != null && telephoneNumber.length() > 0 && telephoneNumber.charAt(0) == '-') {
            return "+" + telephoneNumber.substring(1);
        }
        return telephoneNumber;
    }


    /**
     * resolveRefs is false, so the raw attribute data is returned, which may be a reference rather
     * than a final color or dimension. A null ctx falls back to the application context and its
     * theme.
     */
    public static int resolveThemeAttrData(Context ctx, int resIdAttr) {
        TypedValue typedValue = new TypedValue();
        boolean resolve = false;
        if (ctx == null) {
            ctx = BBApplication.getContext();
        }
        (ctx.getTheme()).resolveAttribute(resIdAttr, typedValue, resolve);
        return typedValue.data;
    }

    /**
     * resolveRefs is true, so references are followed and the final resourceId is returned; it
     * stays 0 when the attribute does not resolve to a resource.
     */
    public static int resolveThemeAttrResourceId(Context ctx, int resIdAttr) {
        TypedValue typedValue = new TypedValue();
        boolean resolve = true;
        if (ctx == null) {
            ctx = BBApplication.getContext();
        }
        (ctx.getTheme()).resolveAttribute(resIdAttr, typedValue, resolve);
        return typedValue.resourceId;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 10dp gives 27.5 + 0.5, which becomes 28.
     */
    public static int dpToPx(Context ctx, float dp) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * The inverse rounding: at density 2.75, 28px gives 10.18 + 0.5, which becomes 10.
     */
    public static int pxToDp(Context ctx, float px) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }

    /**
     * Returns {width, height, densityDpi, rotation}, all 0 if no display is available. With
     * includeNavArea the real size in the current orientation is used. Without it, the metrics are
     * swapped at 90 or 270 degrees, giving the natural-orientation size: metrics of 2000x1000 at
     * ROTATION_90 come back as 1000x2000.
     */
    public static int[] getScreenSize(boolean includeNavArea) {
        int width = 0;
        int height = 0;
        int dpi = 0;
        int rotation = 0;
        WindowManager wm = (WindowManager) BBApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = null;
        try {
            disp = wm.getDefaultDisplay();
        } catch (Exception e) {
        }

        if (disp != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            disp.getMetrics(metrics);
            dpi = metrics.densityDpi;
            rotation = disp.getRotation();
            if (includeNavArea) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Point realSize = new Point();
                    disp.getRealSize(realSize);
                    width = realSize.x;
                    height = realSize.y;
                } else {
                    width = disp.getWidth();
                    height = disp.getHeight();
                }
            } else {
                if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180)) {
                    width = metrics.widthPixels;
                    height = metrics.heightPixels;
                } else {
                    width = metrics.heightPixels;
                    height = metrics.widthPixels;
                }
            }
        }
        int[] result = new int[4];
        result[0] = width;
        result[1] = height;
        result[2] = dpi;
        result[3] = rotation;
        return result;
    }


    /**
     * Works only through the record server. It creates a file named bb plus the current millis
     * with the server's touch command, then checks from the app side whether the file appears. The
     * server rm command is sent whether or not the file was seen. False when the server is not
     * installed or not running.
     */
    private static boolean isFolderWritable(String folderPath) {
        boolean result = false;
        if (folderPath != null && folderPath.length() > 0) {
            if (RecordService.isServerInstalled()) {
                if (RecordService.isServerRunning()) {
                    String tmp = folderPath + File.separator + "bb" + System.currentTimeMillis() + ".tmp";
                    RecordService.runServerCommand("touch \"" + tmp + "\"");
                    File f = new File(tmp);
                    if (f.exists()) {
                        f.delete();
                        result = true;
                    }
                    RecordService.runServerCommand("rm \"" + tmp + "\" 0");
                }
            }
        }
        return result;

    }

    /**
     * On API 30 and later the app-specific external files directory is returned. If it cannot be
     * obtained the method ends the app's own process. Earlier APIs get "".
     */
    public static synchronized String getExternalFilesPath() {
        if (Build.VERSION.SDK_INT > 29) {
            String externalFilesPath = null;
            try {
                externalFilesPath = BBApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
            } catch (Exception e) {
            }
            if (externalFilesPath == null) {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return externalFilesPath;
        }
        return "";
    }

    /**
     * Up to API 29 it tries once to create a temporary file directly under /sdcard. If that works,
     * "/sdcard" is returned from then on; otherwise the Environment external storage path is used.
     * The probe result is kept, so granting storage access later does not change the answer.
     * Returns null from API 30.
     */
    public static synchronized String getExternalStorageRoot() {
        if (Build.VERSION.SDK_INT <= 29) {
            String sdPath = Environment.getExternalStorageDirectory().getPath();
            String separ = File.separator;
            String sdcardPath = separ + "sdcard";
            if (EXTERNAL_STORAGE_STATE == 0) {
                EXTERNAL_STORAGE_STATE = 1;
                String probePath = sdcardPath + separ + "bb" + System.currentTimeMillis() + ".tmp";
                File f = new File(probePath);
                boolean result = false;
                try {
                    result = f.createNewFile();
                } catch (Exception e) {
                }
                f.delete();
                if (result) {
                    EXTERNAL_STORAGE_STATE = 2;
                }
            }
            if (EXTERNAL_STORAGE_STATE == 2) {
                sdPath = sdcardPath;
            }
            return sdPath;
        }
        return null;
    }

    /**
     * Without a running record server this is the plain storage root, or "/sdcard" from API 30.
     * With the server running it tries the canonical /sdcard path, then the canonical Environment
     * path, each checked with isFolderWritable. If neither can be written it falls back to the
     * plain root, and the choice is cached in SDCARD_PATH.
     */
    static synchronized String getExternalStoragePath() {
        String folderPath = (Build.VERSION.SDK_INT <= 29) ? getExternalStorageRoot() : File.separator + "sdcard";
        if (RecordService.isServerInstalled()) {
            if (RecordService.isServerRunning()) {
                if (SDCARD_PATH == null) {
                    try {
                        SDCARD_PATH = new File(File.separator + "sdcard").getCanonicalPath();
                        if (!isFolderWritable(SDCARD_PATH)) {
                            SDCARD_PATH = null;
                        }
                    } catch (Exception ex) {
                    }
                    if (SDCARD_PATH == null) {
                        try {
                            SDCARD_PATH = Environment.getExternalStorageDirectory().getCanonicalPath();
                            if (!isFolderWritable(SDCARD_PATH)) {
                                SDCARD_PATH = null;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    if (SDCARD_PATH == null) {
                        if (Build.VERSION.SDK_INT <= 29) {
                            SDCARD_PATH = getExternalStorageRoot();
                        } else {
                            SDCARD_PATH = File.separator + "sdcard";
                        }
                    }
                }
                folderPath = SDCARD_PATH;
            }
        }
        return folderPath;
    }


    /**
     * Only API 24 to 29 produce a result; other releases return null. Each path is reduced to its
     * first segment: a root of "/storage/emulated/0" gives "storage", and a secondary path of
     * "/mnt/media_rw/X" gives "mnt". The result is {"/data", first} or {"/data", first, second}.
     */
    public static String[] getMountPathParts() {
        String[] parts = null;
        if ((Build.VERSION.SDK_INT > 23) && (Build.VERSION.SDK_INT <= 29)) {
            String s = getExternalStorageRoot();
            String secondaryPath = getSecondaryStoragePath();
            if ((secondaryPath == null) || (secondaryPath.length() == 0)) {
                File[] files = BBApplication.getContext().getExternalFilesDirs(null);
                secondaryPath = (files != null) && (files.length >= 2) && (files[1] != null) ? files[1].getAbsolutePath() : secondaryPath;
            }
            // Starting at index 1 skips the leading '/'; with no further '/', the whole path after
            // it is used.
            int index1 = s.length();
            for (int i = 1; i < s.length(); i++) {
                if (s.charAt(i) == '/') {
                    index1 = i;
                    break;
                }
            }
            String pathPart1 = s.substring(1, index1);
            if ((secondaryPath == null) || (secondaryPath.length() == 0)) {
                parts = new String[]{"/data", pathPart1};
            } else {
                int index2 = secondaryPath.length();
                for (int i = 1; i < secondaryPath.length(); i++) {
                    if (secondaryPath.charAt(i) == '/') {
                        index2 = i;
                        break;
                    }
                }
                String pathPart2 = secondaryPath.substring(1, index2);
                parts = new String[]{"/data", pathPart1, pathPart2};
            }
        }
        return parts;
    }


    /**
     * Takes the second external files directory, cuts it at "/Android/data/" and tries to create a
     * temporary bbrec file at that volume root. Only when that create fails is the full
     * app-specific path stored. For "/storage/V/Android/data/pkg/files", the probe file goes in
     * "/storage/V/". The result is computed once per process.
     */
    public static String getSecondaryStoragePath() {
        if (SECONDARY_STORAGE_PATH == null) {
            SECONDARY_STORAGE_PATH = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File[] files = BBApplication.getContext().getExternalFilesDirs(null);
                if ((files != null) && (files.length >= 2)) {
                    String secondaryPath = (files[1] != null) ? files[1].getAbsolutePath() : "";
                    int folderIndex = secondaryPath.indexOf("/Android/data/");
                    if (folderIndex > 0) {
                        String realPath = secondaryPath.substring(0, folderIndex) + File.separator + "bbrec" + System.currentTimeMillis() + ".tmp";
                        File f = new File(realPath);
                        boolean result = false;
                        if (f.exists()) {
                            result = f.delete();
                        } else {
                            try {
                                result = f.createNewFile();
                            } catch (Exception e) {
                            }
                            f.delete();
                        }
                        if (!result) {
                            SECONDARY_STORAGE_PATH = secondaryPath;
                        }
                    }
                }
            }
        }
        return SECONDARY_STORAGE_PATH;
    }

    /**
     * Below API 30 the log folder is "com.zenrilin.recorder/log" under the storage root; canonical
     * picks the server-resolved path from getExternalStoragePath. From API 30 a fixed constant
     * path is used.
     */
    public static String getLogFolder(boolean canonical) {
        String folderPath;
        if (Build.VERSION.SDK_INT < 30) {
            folderPath = (canonical ? getExternalStoragePath() : getExternalStorageRoot());
            folderPath += (File.separator + "com.zenrilin.recorder/log");
        } else {
            folderPath = RecorderConstants.LOG_DIR_PATH;
        }
        return folderPath;
    }

    /**
     * Same layout as getLogFolder but ending in "tmp", and synchronized like the storage getters
     * it calls.
     */
    public static synchronized String getTempFolder(boolean canonical) {
        String folderPath;
        if (Build.VERSION.SDK_INT < 30) {
            folderPath = (canonical ? getExternalStoragePath() : getExternalStorageRoot());
            folderPath += (File.separator + "com.zenrilin.recorder/tmp");
        } else {
            folderPath = RecorderConstants.TMP_DIR_PATH;
        }
        return folderPath;
    }

    /**
     * Below API 30, canonical chooses between the two storage getters; from API 30,
     * getExternalStoragePath is always used, which is "/sdcard" unless the server supplies a path.
     */
    public static String getCallRecordingFixFolder(boolean canonical) {
        String folderPath;
        if (Build.VERSION.SDK_INT < 30) {
            folderPath = (canonical ? getExternalStoragePath() : getExternalStorageRoot());
        } else {
            folderPath = getExternalStoragePath();
        }
        folderPath += (File.separator + "com.zenrilin.callrecordingfix");
        return folderPath;
    }

    /**
     * Uses the non-canonical path and mkdirs, which also creates missing parent folders; a failure
     * is not reported.
     */
    public static void createLogFolder() {
        File folder = new File(getLogFolder(false));
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public static void createTempFolder() {
        File folder = new File(getTempFolder(false));
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Returns the names of matching entries with the prefix and suffix cut off: prefix "rec_" and
     * suffix ".amr" turn "rec_42.amr" into "42". A null or empty prefix or suffix matches
     * everything. Subfolders are included when their names match. Order follows listFiles, and an
     * unreadable folder gives an empty list.
     */
    public static ArrayList<String> listFileNamesWithAffixes(String folderPath, String namePrefix, String nameSurfix) {
        ArrayList<String> fileNameList = new ArrayList<String>();
        if (folderPath != null) {
            File folder = new File(folderPath);
            File[] files = folder.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    if (name == null) {
                        continue;
                    }
                    if ((namePrefix == null || namePrefix.length() == 0 || name.startsWith(namePrefix)) &&
                            (nameSurfix == null || nameSurfix.length() == 0 || name.endsWith(nameSurfix))) {
                        int trimStartIndex = (namePrefix == null) ? 0 : namePrefix.length();
                        int trimEndIndex = name.length() - ((nameSurfix == null) ? 0 : nameSurfix.length());
                        String trimmed = name.substring(trimStartIndex, trimEndIndex);
                        fileNameList.add(trimmed);
                    }
                }
            }
        }
        return fileNameList;
    }

    /**
     * Same flow and result rules as extractRawToFile, but reads from the app's assets. An existing
     * target is deleted first, and a failed copy can leave a partial file.
     */
    public static boolean copyAssetToFile(String assetsFilePath, String toFolder, String toFileName) {
        boolean identical = true;
        File dir = new File(toFolder);
        dir.mkdirs();
        String toFile = toFolder + File.separator + toFileName;
        File f = new File(toFile);
        if (f.exists()) {
            f.delete();
        }
        if (dir.exists()) {
            byte[] buff = new byte[32768];
            int read = 0;
            InputStream input = null;
            FileOutputStream fOut = null;
            try {
                input = BBApplication.getContext().getAssets().open(assetsFilePath);
                fOut = new FileOutputStream(toFile);
                while ((read = input.read(buff)) >= 0) {
                    fOut.write(buff, 0, read);
                }
                identical = (read == -1);
                fOut.close();
                input.close();
            } catch (Exception e) {
                identical = false;
            } finally {
                closeQuietly(fOut);
                closeQuietly(input);
            }
        } else {
            identical = false;
        }
        return identical;
    }

    /**
     * Directory where the installer placed the app's native libraries, read from the application
     * context.
     */
    public static String getNativeLibraryDir() {
        return BBApplication.getContext().getApplicationInfo().nativeLibraryDir;
    }


    /**
     * URGENT_AUDIO is the strongest of these levels; like every setter here, it goes through
     * setThreadPriority, so a refused level falls back to a weaker one.
     */
    public static void setUrgentAudioPriority() {
        setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    }


    public static void setAudioThreadPriority() {

        setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    }


    /**
     * Uses PRIORITY_HIGH (-5), which sits between the audio levels and the foreground level.
     */
    public static void setHighPriority() {

        setThreadPriority(PRIORITY_HIGH);
    }

    public static void setNormalPriority() {
        setThreadPriority(PRIORITY_NORMAL);
    }

    /**
     * THREAD_PRIORITY_BACKGROUND is also the end point of the fallback loop, so this request tries
     * only that one value.
     */
    public static void setBackgroundPriority() {
        setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }


    public static void setForegroundPriority() {
        setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
    }


    // tries the requested priority first, then successively lower ones until one is accepted
    private static void setThreadPriority(int priority) {
        // The loop walks the nice value upward, toward weaker priorities, until the thread reports
        // the value just set. A refused -19 followed by an accepted -18 leaves the thread at -18.
        // If every step is refused, the thread ends wherever the last accepted call left it.
        for (int i = priority; i <= Process.THREAD_PRIORITY_BACKGROUND; i++) {
            try {
                Process.setThreadPriority(i);
            } catch (Exception e) {
            }
            if (Process.getThreadPriority(Process.myTid()) == i) {
                break;
            }
        }
    }


    /**
     * Works only from API 23, where getDevices exists; below that it returns 0. A built-in
     * microphone is preferred. Otherwise a source device of one of the listed types is taken. The
     * inner break only leaves the type loop, so the last matching device in the list wins. 0 means
     * none found.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static int findInputDeviceId() {
        int deviceId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] devices = BBApplication.getAudioManager().getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (AudioDeviceInfo device : devices) {
                if (device.isSource() && (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC)) {
                    deviceId = device.getId();
                    break;
                }
            }
            if (deviceId == 0) {
                // aux line, IP, bus and USB headset device types
                int[] vendorTypeArray = {19, 20, 21, 22};
                for (AudioDeviceInfo device : devices) {
                    if (device.isSource()) {
                        for (int i = 0; i < vendorTypeArray.length; i++) {
                            if (device.getType() == vendorTypeArray[i]) {
                                deviceId = device.getId();
                                break;
                            }
                        }
                    }
                }
            }
        }
        return deviceId;
    }




    /**
     * From API 26 the service is started as a foreground service, which must then call
     * startForeground promptly or the system stops it. A null component or a thrown exception is
     * logged through HardwareLogFile, and null is returned.
     */
    public static ComponentName startServiceSafely(Intent intent) {
        ComponentName result = null;
        Exception e = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result = BBApplication.getContext().startForegroundService(intent);
            } else {
                result = BBApplication.getContext().startService(intent);
            }
        } catch (Exception e2) {
            e = e2;
        }
        if (result == null) {
            HardwareLogFile.writeAsync("startForegroundService failed. " + ((e == null) ? "" : e.getMessage()), true);
        }
        return result;
    }



    /**
     * The body is empty, so logging calls, including the separator helpers below, have no effect.
     */
    public static void logMessage(String text) {
    }


    public static void logLine(String line) {
    }



    public static void logDashSeparator() {
        AppUtils.logLine("------------------------------");
    }


    public static void logEqualsSeparator() {
        AppUtils.logLine("==============================");
    }

    /**
     * Sets the title from the label resource declared for this activity in the manifest; with no
     * label or a failed lookup the current title stays.
     */
    public static void setActivityTitleFromManifest(Activity activity) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
        }
        if (activityInfo != null && activityInfo.labelRes != 0) {
            activity.setTitle(activityInfo.labelRes);
        }
    }


    /**
     * Returns null unless the number is non-empty and contacts permission is declared and granted.
     * The full number is looked up first; if that fails, only the part after the last '*' or '#'
     * is tried, so "*31#0123" is retried as "0123". A trailing '*' or '#' leaves nothing to retry,
     * and the first result is returned.
     */
    public static String getContactNameByNumber(String teleNumb, ContentResolver contentResolver) {
        if ((teleNumb == null) || (teleNumb.length() <= 0) || !hasContactsPermission()) {
            return null;
        }
        String num = teleNumb;
        String name = lookupContactName(num, contentResolver);
        if ((name != null) && (name.length() > 0)) {
            return name;
        }
        // retry with the part after the last '*' or '#'
        int pos1 = num.lastIndexOf('*');
        int pos2 = num.lastIndexOf('#');
        int pos = (pos1 > pos2) ? pos1 : pos2;
        if (pos < 0) {
            return name;
        } else if (pos >= num.length()) {
            return name;
        }
        num = num.substring(pos + 1);
        if ((num == null) || (num.length() <= 0)) {
            return name;
        }
        name = lookupContactName(num, contentResolver);

        return name;
    }


    /**
     * Tests only whether the operator code starts with MCC 460; a null code gives false.
     */
    public static boolean isChinaMobileSim() {
        String operator = AppUtils.getOperatorCode();
        return (operator != null) && operator.startsWith("460");
    }


    /**
     * Queries PhoneLookup with the URL-encoded number and returns the display name of the first
     * row. Returns null on no match or when the query throws or returns no cursor; the cursor is
     * always closed.
     */
    private static String lookupContactName(String teleNumb, ContentResolver contentResolver) {
        if ((teleNumb == null) || (teleNumb.length() <= 0)) {
            return null;
        }
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(teleNumb));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = null;

        try {
            cur = contentResolver.query(lookupUri, mPhoneNumberProjection, null, null, null);
        } catch (Exception ex) {
        }

        String foundName = null;
        if (cur != null) {
            try {
                if (cur.moveToFirst()) {
                    foundName = cur.getString(0);
                }
            } finally {
                if (cur != null) cur.close();
            }
        }
        return foundName;
    }


    /**
     * Returns 560 from API 26, 400 on API 25, and 320 below that.
     */
    public static int getBufferSize() {
        int size = 320;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            size = 560;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            size = 400;
        }
        return size;
    }


    /**
     * mode is parsed as an octal string, so "644" becomes 420. A non-octal string such as "9"
     * throws before the try block. Below API 21 the mode string is passed unchanged to a shell
     * chmod run by RecordService.
     */
    public static void chmodPath(String path, String mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int octalMode = Integer.valueOf(mode, 8);
            try {
                Os.chmod(path, octalMode);
            } catch (Exception e) {
            }
        } else {
            RecordService.runShellCommand("chmod " + mode + " \"" + path + "\"");
        }
    }

    /**
     * The result always starts with '/' and has no trailing '/', except for the root itself. ("a",
     * "b") gives "/a/b", ("/x/", "y/") gives "/x/y", and two null or empty parts give "/".
     */
    public static String joinPath(String path1, String path2) {
        String buff = "";
        if (path1 == null || path1.length() == 0) {
            buff = path2;
        } else if (path2 == null || path2.length() == 0) {
            buff = path1;
        } else {
            if (path1.charAt(path1.length() - 1) == '/') {
                buff = path1 + path2;
            } else {
                buff = path1 + "/" + path2;
            }
        }
        if (buff == null || buff.length() == 0) {
            buff = "/";
        }
        if (buff.charAt(0) != '/') {
            buff = "/" + buff;
        }
        if (buff.length() > 1 && buff.charAt(buff.length() - 1) == '/') {
            buff = buff.substring(0, buff.length() - 1);
        }
        return buff;
    }

    /**
     * Returns how many files were copied, counting through subfolders. The name filters apply to
     * folders as well, so recursion only enters folders whose names pass them. Existing targets
     * are overwritten, and dstDir is created even when nothing ends up copied.
     */
    public static int copyFolderFiltered(
            File srcDir, File dstDir, boolean recursive,
            String allowPrefix, String allowInfix, String allowSuffix) {

        int totalCount = 0;
        int result = 0;
        if (srcDir != null && dstDir != null) {
            if (!dstDir.exists()) {
                dstDir.mkdirs();
            }
            File[] files = srcDir.listFiles();
            if (files != null) {
                for (File src : files) {
                    String fileName = src.getName();
                    if (fileName == null || fileName.equals(".") || fileName.equals("..")) {
                        continue;
                    }
                    if ((allowPrefix != null && allowPrefix.length() > 0) &&
                            (!fileName.startsWith(allowPrefix))) {
                        continue;
                    }
                    if ((allowInfix != null && allowInfix.length() > 0) &&
                            (!fileName.contains(allowInfix))) {
                        continue;
                    }
                    if ((allowSuffix != null && allowSuffix.length() > 0) &&
                            (!fileName.endsWith(allowSuffix))) {
                        continue;
                    }

                    File dst = new File(dstDir.getAbsolutePath() + File.separator + fileName);
                    if (src.isFile()) {
                        result = copyFile(src, dst, true) ? 1 : 0;
                        totalCount += result;
                    } else if (src.isDirectory() && recursive) {
                        result = copyFolderFiltered(src, dst, recursive, allowPrefix, allowInfix, allowSuffix);
                        totalCount += result;
                    }
                }
            }
        }
        return totalCount;
    }

    public static boolean copyFileOverwrite(String fromFileName, String toFileName) {
        return copyFileIfPossible(fromFileName, toFileName, true);
    }

    /**
     * Null or empty names return false without touching the file system.
     */
    public static boolean copyFileIfPossible(String fromFileName, String toFileName, boolean overwrite) {
        if ((fromFileName != null) && (fromFileName.length() > 0) && (toFileName != null) && (toFileName.length() > 0)) {
            return copyFile(new File(fromFileName), new File(toFileName), overwrite);
        }
        return false;
    }

    /**
     * Returns true without copying when the target exists and overwrite is false. With overwrite
     * the old target is deleted first. Any exception returns false and may leave a partial target.
     */
    public static boolean copyFile(File from, File to, boolean overwrite) {
        if ((from == null) || !from.exists()) {
            return false;
        } else if (to == null) {
            return false;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            boolean doCopy = true;
            if (to.exists()) {
                if (overwrite) {
                    to.delete();
                } else {
                    doCopy = false;
                }
            }

            if (doCopy) {
                in = new FileInputStream(from);
                out = new FileOutputStream(to);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        } catch (Exception ex) {
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return true;
    }

    /**
     * When the normal copy fails, and the server is enabled and running, it is asked to cp the
     * file, with the command's return code deciding success. Otherwise shell rm and cat commands
     * are run, and success means the target exists and is non-empty. An empty result is deleted,
     * so copying a zero-length source this way reports false.
     */
    public static boolean copyFileWithFallback(String fromFileName, String toFileName) {
        boolean result = copyFileIfPossible(fromFileName, toFileName, true);
        if (!result) {
            String fail = "rm  \"" + toFileName + "\"";
            String cv = "cat \"" + fromFileName + "\" > \"" + toFileName + "\"";
            int rc = -1;

            if (FixRecordIssueActivity.isBbrecserverEnabled() && RecordService.isServerRunning()) {
                String cp = "cp \"" + fromFileName + "\" \"" + toFileName + "\" 0 0";
                rc = RecordService.runServerCommand(cp);
            } else {
                RecordService.runShellCommand(fail);
                RecordService.runShellCommand(cv);

                File f = new File(toFileName);
                if (f.exists()) {
                    if (f.length() > 0) {
                        rc = 0;
                    } else {
                        f.delete();
                    }
                }
            }

            result = (rc == 0);
        }
        return result;
    }



}
