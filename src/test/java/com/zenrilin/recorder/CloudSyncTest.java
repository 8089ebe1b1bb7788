package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;
import com.zenrilin.recorder.stub.CloudServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CloudServerStub server;
    private File cloudDir;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        cloudDir = tmp.newFolder("cloud");
        server = new CloudServerStub(cloudDir, 0);
        server.start();
        System.setProperty("zenrilin.cloud.server", server.getHost());
        prefs = BBApplication.getPreferences();
    }

    @After
    public void tearDown() {
        CloudSyncManager mgr = CloudSyncManager.getInstance();
        if (mgr != null)
            mgr.disconnect();
        server.stop();
        System.clearProperty("zenrilin.cloud.server");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in 5 s", condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void linkDropbox_showsAndKeepsAccount() throws Exception {
        prefs.edit().putString("pref_item_backup_cloud_drive", "2").commit();
        ActivityController<CloudAccountDropboxActivity> screen =
                Robolectric.buildActivity(CloudAccountDropboxActivity.class).setup();
        assertEquals(screen.get().getString(R.string.cloud_accountchooser_no), text(screen.get(), R.id.textAccount));
        screen.get().findViewById(R.id.buttonOk).performClick();
        screen.pause().resume();    // back from the sign-in screen
        waitFor(() -> screen.get().isFinishing());
        assertEquals(CloudServerStub.ACCOUNT_EMAIL, prefs.getString("pref_item_dropbox_account_name", ""));

        Activity again = Robolectric.buildActivity(CloudAccountDropboxActivity.class).setup().get();
        assertEquals("Linked account: " + CloudServerStub.ACCOUNT_EMAIL, text(again, R.id.textAccount));
    }

    @Test
    public void linkGoogleDrive_showsKeepsAndSignOutClears() throws Exception {
        prefs.edit().putString("pref_item_backup_cloud_drive", "1").commit();
        ActivityController<CloudAccountGoogleActivity> screen =
                Robolectric.buildActivity(CloudAccountGoogleActivity.class).setup();
        screen.get().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadowOf(screen.get()).getNextStartedActivityForResult();
        shadowOf(screen.get()).receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
        waitFor(() -> screen.get().isFinishing());
        assertEquals(CloudServerStub.ACCOUNT_EMAIL, prefs.getString("pref_item_google_account_name", ""));
        assertTrue(prefs.getBoolean("pref_item_google_authorized", false));

        ActivityController<CloudAccountGoogleActivity> again =
                Robolectric.buildActivity(CloudAccountGoogleActivity.class).setup();
        assertEquals("Linked account: " + CloudServerStub.ACCOUNT_EMAIL, text(again.get(), R.id.textAccount));
        // "Change account", then the sign-in is cancelled: the account is signed out
        again.get().findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(again.get()).receiveResult(shadowOf(again.get()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("", prefs.getString("pref_item_google_account_name", ""));
        Activity last = Robolectric.buildActivity(CloudAccountGoogleActivity.class).setup().get();
        assertEquals(last.getString(R.string.cloud_accountchooser_no), text(last, R.id.textAccount));
    }
}
