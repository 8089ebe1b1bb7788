/*
 * Schedules a sync job and, when the job runs, hands the work to CloudService. scheduleSync builds
 * a job that requires charging and an unmetered or any network, chosen by the Wi-Fi-only
 * preference, optionally cancelling earlier jobs first. onStartJob starts the sync, stops the
 * service and reports the job done at once. The static instance, set in onCreate and cleared in
 * onDestroy, lets stopJobService reach the live service. When AppUtils.isOreoOrLater() holds,
 * onStartCommand puts the service in the foreground with a standby notification.
 */
package com.zenrilin.recorder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.android.cts.zenrilin.recorder.R;

//=============================================================================
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CloudJobService extends JobService {
    /**
     * Non-null only between onCreate and onDestroy, so static callers reach the service only while
     * it exists.
     */
    private static volatile CloudJobService instance = null;

    /**
     * scheduleSync uses the current value and then increments it, so jobs scheduled in this
     * process get ids 0, 1, 2 and so on.
     */
    private static volatile int nextJobId;

    /**
     * -1 means not in the foreground; startForegroundWith and stopForegroundNotice keep it in step
     * with the real state.
     */
    private volatile int foregroundNotificationId = -1;
    private JobParameters pendingParams = null;

    //=========================================================================
    private void releasePendingJob() {
        // Reports the held job finished without reschedule and clears it, so it is reported at
        // most once; errors from jobFinished are ignored.
        if (pendingParams!=null) {
            try {
                jobFinished(pendingParams, false);
            } catch (Exception e) {}
            pendingParams = null;
        }
    };

    //=========================================================================
    public static void scheduleSync(boolean slip) {
        ComponentName name = new ComponentName(
                BBApplication.getContext(), CloudJobService.class);
        android.app.job.JobInfo.Builder builder = new
                android.app.job.JobInfo.Builder(nextJobId++, name);
        // Wi-Fi only defaults to true, which maps to an unmetered network; otherwise any network
        // will do.
        if (BBApplication.getPreferences().getBoolean(
                "pref_item_backup_using_wifi_only",true)) {
            builder.setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_UNMETERED);
        } else {
            builder.setRequiredNetworkType(android.app.job.JobInfo.NETWORK_TYPE_ANY);
        }
        builder.setRequiresCharging(true);
        android.app.job.JobScheduler jobScheduler = (android.app.job.JobScheduler)
                BBApplication.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // With slip set, every job this app has scheduled is cancelled before the new one is
        // added, so only the new job stays pending.
        if (slip) {
            jobScheduler.cancelAll();
        }
        jobScheduler.schedule(builder.build());
    }

    //=========================================================================
    public static void stopJobService() {
        // Any held job is released before the service stops, so the scheduler is told it finished.
        if (CloudJobService.instance!=null) {
            CloudJobService.instance.releasePendingJob();
        }
        if (CloudJobService.instance!=null)
            CloudJobService.instance.stopSelf();
    }

    //=========================================================================
    protected boolean isForegroundActive() {
        return foregroundNotificationId != -1;
    }

    //=========================================================================
    @Override
    protected void attachBaseContext(Context base) {
        BBApplication.refreshContext(base);
        base = LocaleWrapper.wrapContext(base, LanguageManager.getSavedLanguage());
        super.attachBaseContext(base);
    }

    //-------------------------------------------------------------------------
    protected void startForegroundWith(int notificationId, Notification notification) {
        foregroundNotificationId = notificationId;
        startForeground(foregroundNotificationId,notification);
    }

    //-------------------------------------------------------------------------
    protected void stopForegroundNotice() {
        stopForeground(true);
        foregroundNotificationId = -1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CloudJobService.instance = this;
    }

    @Override
    public void onDestroy() {
        releasePendingJob();
        stopForegroundNotice();
        super.onDestroy();
        CloudJobService.instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground notification is posted only once; later start commands while already in
        // the foreground skip it.
        if (!isForegroundActive() && AppUtils.isOreoOrLater()) {
            String channelId = NotificationActivity.getStandbyChannelId();
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, channelId);
            nBuilder.setShowWhen(false);
            nBuilder.setSmallIcon(R.mipmap.img_notification_indicator_trans);
            if (!NotificationActivity.isNougatOrLater())
                nBuilder.setContentTitle(getString(R.string.app_name));
            nBuilder.setContentText(getString(R.string.msg_notifi_standby));
            startForegroundWith(4,nBuilder.build());
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Any held job is released and the sync runs in CloudService; returning false tells the
        // scheduler this job has no further work.
        releasePendingJob();
        CloudService.startSync(false);
        stopSelf();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Only the job held in pendingParams stops the sync; returning false asks the scheduler
        // not to reschedule.
        if (params==pendingParams) {
            pendingParams = null;
            CloudService.stopSync();
            stopSelf();
        }
        return false;
    }
} // CloudJobService
//=============================================================================
