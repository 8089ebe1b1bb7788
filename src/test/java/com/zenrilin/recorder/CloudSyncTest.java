package com.zenrilin.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RadioButton;
import androidx.fragment.app.DialogFragment;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
        prefs.edit().clear().commit();      // the app keeps its preferences object from test to test
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppUtils.loadPermissionState(true);
        StorageManager.refreshStorage();
        File[] leftOver = StorageManager.getInstance().getFile().listFiles();
        for (File f : leftOver == null ? new File[0] : leftOver)
            f.delete();
        BBApplication.setScreenOn(true);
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
        // The sign-in screen opens over the account screen and closes with its result.
        Intent signIn = shadowOf(screen.get()).getNextStartedActivity();
        assertNotNull(signIn);
        screen.pause().stop();
        Activity auth = Robolectric.buildActivity(Class.forName(signIn.getComponent().getClassName())
                .asSubclass(Activity.class), signIn).setup().get();
        assertTrue(auth.isFinishing());
        screen.restart().resume();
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

    private static final String CLIP_A = "VoiceMemo_2024-01-02 10.00.00.amr";
    private static final String CLIP_B = "VoiceMemo_2024-01-03 11.00.00.amr";

    private void linkDropbox() throws Exception {
        prefs.edit().putString("pref_item_backup_cloud_drive", "2")
                .putString("pref_item_dropbox_account_id", "local-dropbox-token")
                .putString("pref_item_dropbox_folder_path", "/Rec")
                .putString("pref_item_dropbox_folder_id", "zenrilin_root_id")
                .putBoolean("pref_item_dropbox_authorized", true).commit();
        new File(cloudDir, "dropbox/Rec").mkdirs();
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.DISCONNECTED));
    }

    private static File localFile(String name) {
        return new File(StorageManager.getInstance().getFile(), name);
    }

    private File serverFile(String name) {
        return new File(cloudDir, "dropbox/Rec/" + name);
    }

    private static void write(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new java.util.Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
    }

    /** Runs the service the intent that the app started it with, as the system would. */
    private static ServiceController<CloudService> runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("CloudService was not started", intent != null);
        return Robolectric.buildService(CloudService.class, intent).create().startCommand(0, 1);
    }

    private static void waitForNoTasks() throws InterruptedException {
        waitFor(() -> CloudSyncManager.getSyncFlag() == 0 && !CloudService.hasActiveTask() && !CloudService.isSyncing());
    }

    private void initialSync(int upChoice, int downChoice) throws Exception {
        ActivityController<CloudInitialSyncActivity> screen =
                Robolectric.buildActivity(CloudInitialSyncActivity.class).setup();
        ((RadioButton) screen.get().findViewById(upChoice)).setChecked(true);
        ((RadioButton) screen.get().findViewById(downChoice)).setChecked(true);
        screen.get().findViewById(R.id.buttonRight).performClick();
        waitFor(() -> screen.get().getSupportFragmentManager().findFragmentByTag("dlg") != null);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("dlg")).getDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<CloudService> service = runStartedService();
        waitForNoTasks();
        service.destroy();
    }

    @Test
    public void initialSync_uploadAndDownload() throws Exception {
        linkDropbox();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        write(localFile(CLIP_A), 3000);
        write(serverFile(CLIP_B), 2000);
        initialSync(R.id.radiogroupUpUpload, R.id.radiogroupDownDownload);
        assertTrue(serverFile(CLIP_A).isFile());
        assertArrayEquals(Files.readAllBytes(serverFile(CLIP_B).toPath()), Files.readAllBytes(localFile(CLIP_B).toPath()));
        assertArrayEquals(Files.readAllBytes(localFile(CLIP_A).toPath()), Files.readAllBytes(serverFile(CLIP_A).toPath()));
    }

    @Test
    public void initialSync_deleteChoices() throws Exception {
        linkDropbox();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        write(localFile(CLIP_A), 3000);
        write(serverFile(CLIP_B), 2000);
        initialSync(R.id.radiogroupUpDeleteAll, R.id.radiogroupDownDeleteAll);
        assertFalse(localFile(CLIP_A).exists());
        assertFalse(serverFile(CLIP_B).exists());
        assertFalse(serverFile(CLIP_A).exists());
    }

    private static int rows(String clipFileName) {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                DbContract.ClipContract.CONTENT_URI, null, "ClipFileName=?", new String[] {clipFileName}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void initialSync_downloadAndLocalDeleteReachTheClipList() throws Exception {
        linkDropbox();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        write(localFile(CLIP_A), 3000);
        ClipFile clip = new ClipFile();
        assertTrue(clip.load(CLIP_A, true, false, null));
        RuntimeEnvironment.getApplication().getContentResolver().insert(DbContract.ClipContract.CONTENT_URI, clip.toContentValues(false));
        write(serverFile(CLIP_B), 2000);
        initialSync(R.id.radiogroupUpDeleteUnp, R.id.radiogroupDownDownload);
        assertFalse(localFile(CLIP_A).exists());
        assertEquals(0, rows(CLIP_A));
        assertTrue(localFile(CLIP_B).isFile());
        assertEquals(1, rows(CLIP_B));
    }

    private static void networkChanged() {
        new NetworkChangeReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backgroundSync_uploadsNewRenamesAndDeletes() throws Exception {
        linkDropbox();
        prefs.edit().putBoolean("pref_item_backup_auto_delete", true).commit();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        write(localFile(CLIP_A), 3000);
        write(localFile(CLIP_B), 2000);
        ClipFile.uploadIfCloudReady(CLIP_A);
        ClipFile.uploadIfCloudReady(CLIP_B);
        networkChanged();
        ServiceController<CloudService> service = runStartedService();
        waitForNoTasks();
        service.destroy();
        assertTrue(serverFile(CLIP_A).isFile() && serverFile(CLIP_B).isFile());

        String renamed = "VoiceMemo_2024-01-02 10.00.00_x.amr";
        assertTrue(ClipFile.renameClip(CLIP_A, renamed));
        assertTrue(ClipFile.deleteFileByName(CLIP_B));
        Robolectric.buildService(CloudJobService.class).create().get().onStartJob(null);
        service = runStartedService();
        waitForNoTasks();
        service.destroy();
        assertTrue(serverFile(renamed).isFile());
        assertFalse(serverFile(CLIP_A).exists());
        assertFalse(serverFile(CLIP_B).exists());
    }

    @Test
    public void backgroundSync_largeClipInChunksResumesAfterBreak_wifiOnlyHoldsOnMetered() throws Exception {
        linkGoogle();
        prefs.edit().putString("pref_item_google_folder_path", "/").putString("pref_item_google_folder_id", "root").commit();
        File drive = new File(cloudDir, "drive");
        File sessions = new File(cloudDir, "sessions");
        write(localFile(CLIP_A), 2500 * 1024);
        ClipFile.uploadIfCloudReady(CLIP_A);

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        networkChanged();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Wi-Fi comes, and goes again once the first chunk is saved as resume state
        ContentObserver dropWifi = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                setNetwork(ConnectivityManager.TYPE_MOBILE);
            }
        };
        setNetwork(ConnectivityManager.TYPE_WIFI);
        networkChanged();
        RuntimeEnvironment.getApplication().getContentResolver()
                .registerContentObserver(DbContract.SyncTaskContract.CONTENT_URI, true, dropWifi);
        ServiceController<CloudService> service = runStartedService();
        waitFor(() -> !CloudService.hasActiveTask());
        service.destroy();
        RuntimeEnvironment.getApplication().getContentResolver().unregisterContentObserver(dropWifi);
        assertEquals(1, CloudSyncManager.getSyncFlag());
        assertEquals(0, drive.list().length);
        assertEquals(1024 * 1024, sessions.listFiles()[0].length());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        networkChanged();
        service = runStartedService();
        waitForNoTasks();
        service.destroy();
        assertEquals(0, sessions.list().length);     // the same session was finished
        assertArrayEquals(Files.readAllBytes(localFile(CLIP_A).toPath()),
                Files.readAllBytes(drive.listFiles()[0].toPath()));
    }

    @Test
    public void stopRunningSync() throws Exception {
        linkGoogle();
        prefs.edit().putString("pref_item_google_folder_path", "/").putString("pref_item_google_folder_id", "root").commit();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        write(localFile(CLIP_A), 2500 * 1024);
        ClipFile.uploadIfCloudReady(CLIP_A);
        CountDownLatch midUpload = new CountDownLatch(1);
        CountDownLatch stopClicked = new CountDownLatch(1);
        // holds the upload after its first chunk until Stop is clicked
        ContentObserver hold = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                midUpload.countDown();
                try {
                    stopClicked.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
        };
        ActivityController<CloudStopSyncActivity> screen = Robolectric.buildActivity(CloudStopSyncActivity.class).setup();
        RuntimeEnvironment.getApplication().getContentResolver()
                .registerContentObserver(DbContract.SyncTaskContract.CONTENT_URI, true, hold);
        CloudService.startSync(false);
        ServiceController<CloudService> service = runStartedService();
        waitFor(() -> midUpload.getCount() == 0);

        screen.get().findViewById(R.id.buttonStop).performClick();
        Thread.sleep(300);      // the stop request reaches the service
        stopClicked.countDown();
        waitFor(() -> screen.get().isFinishing());
        assertFalse(CloudService.hasActiveTask());
        service.destroy();
        assertEquals(1, CloudSyncManager.getSyncFlag());
        assertEquals(0, new File(cloudDir, "drive").list().length);
    }

    @Test
    public void backgroundSync_deleteOfClipUnknownToCloudKeepsFolder() throws Exception {
        linkDropbox();
        prefs.edit().putBoolean("pref_item_backup_auto_delete", true).commit();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        write(serverFile(CLIP_B), 100);
        write(localFile(CLIP_A), 100);     // never uploaded
        assertTrue(ClipFile.deleteFileByName(CLIP_A));
        networkChanged();
        ServiceController<CloudService> service = runStartedService();
        waitForNoTasks();
        service.destroy();
        assertTrue(serverFile(CLIP_B).isFile());
    }

    @Test
    public void wifiOnlySetting_rulesForServiceAndJob() throws Exception {
        linkDropbox();
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        CloudJobService.scheduleSync(true);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, scheduler.getAllPendingJobs().get(0).getNetworkType());

        prefs.edit().putBoolean("pref_item_backup_using_wifi_only", false).commit();
        CloudJobService.scheduleSync(true);
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduler.getAllPendingJobs().get(0).getNetworkType());
        assertTrue(scheduler.getAllPendingJobs().get(0).isRequireCharging());

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        write(localFile(CLIP_A), 100);
        ClipFile.uploadIfCloudReady(CLIP_A);
        networkChanged();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
