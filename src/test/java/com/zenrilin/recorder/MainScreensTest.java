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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        app = RuntimeEnvironment.getApplication();
        // Statics outlive Robolectric's fresh application of each test: point them at this one.
        for (String name : new String[] {"context", "preferences", "handler"}) {
            java.lang.reflect.Field f = BBApplication.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        BBApplication.refreshContext(app);
        StorageManager.refreshStorage();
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
        main.findViewById(R.id.buttonCallList).performClick();
        next(CallActivity.class);

        // The answer is kept: the next start goes straight to the main screen's lists.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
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
}
