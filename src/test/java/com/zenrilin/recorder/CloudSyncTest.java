package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;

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

    private void linkGoogle() {
        prefs.edit().putString("pref_item_backup_cloud_drive", "1")
                .putString("pref_item_google_account_id", CloudServerStub.ACCOUNT_EMAIL)
                .putBoolean("pref_item_google_authorized", true).commit();
    }

    private static void clickRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i)))
                list.performItemClick(null, i, i);
    }

    @Test
    public void chooseCloudFolder_andMakeNewOne() throws Exception {
        linkGoogle();
        ActivityController<FolderPickerCloudActivity> picker =
                Robolectric.buildActivity(FolderPickerCloudActivity.class).setup();
        ListView list = picker.get().getListView();
        String myDrive = picker.get().getString(R.string.cloud_google_root_path);
        waitFor(() -> list.getAdapter().getCount() == 2);   // up-level row and My Drive
        clickRow(list, myDrive);
        waitFor(() -> text(picker.get(), R.id.textSelectedFolder).endsWith(myDrive));

        picker.get().findViewById(R.id.buttonNewFolder).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog nameDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Calls");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2 && "Calls".equals(list.getAdapter().getItem(1)));

        clickRow(list, "Calls");
        waitFor(() -> text(picker.get(), R.id.textSelectedFolder).endsWith("Calls"));
        picker.get().findViewById(R.id.buttonRight).performClick();
        Intent result = shadowOf(picker.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        String id = result.getStringExtra(FolderPickerCloudActivity.RESULT_ID);
        assertTrue(new File(cloudDir, "drive").exists());
        assertTrue(result.getStringExtra(FolderPickerCloudActivity.RESULT_PATH).endsWith("/Calls"));
        assertTrue(id, id.startsWith("f"));
    }
}
