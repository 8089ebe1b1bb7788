/*
 * Runs cloud sync as a background service that works through a task table one row at a time.
 * startSync or stopSync post an Intent to the worker, which checks the account; startNextTask then
 * takes the oldest row and starts a transfer, whose callback reports progress and the end result.
 * Each end result is stored in lastResult and replayed on the worker as CMD_TASK_RESULT, where a
 * rule table decides whether to drop the task and continue, keep it and retry, or finish. A
 * watchdog message tied to timeoutToken cancels the sync if no callback arrives within the retry
 * count in seconds. Downloaded and deleted clips are queued and written to the clip index in one
 * batch when the sync finishes or the service stops, while the running and stopRequested flags tie
 * these steps together and back the static status checks.
 */
package com.zenrilin.recorder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

/**
 * Only one instance is tracked, through the instance field, which is set in onCreate and cleared
 * in onDestroy. The static entry points do nothing, or report false, while it is null.
 */
public class CloudService extends BaseService {
    private static final String CMD_EXTRA_KEY = "com.zenrilin.recorder.cloudservice_cmd";
    /**
     * Internal commands travel as the command argument of message type STATE_WAITING. START_SYNC
     * and REQUEST_STOP can also arrive as the Intent extra of message type RESULT_DONE.
     */
    private static final int CMD_START_SYNC = 1;
    private static final int CMD_REQUEST_STOP = 2;
    private static final int CMD_TASK_RESULT = 3;
    private static final int CMD_CANCEL = 4;
    private static final int CMD_FINISH = 5;
    /**
     * Worker message types reuse these values: RESULT_DONE (1) marks a message whose object is an
     * Intent, and STATE_WAITING (2) marks one whose command field holds a CMD_* value.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_BUSY = 1;
    private static final int STATE_WAITING = 2;
    /**
     * Outcome of a finished task as looked up in resultRules: DONE removes the task and continues,
     * RETRY keeps it and starts another pass, and SKIP keeps it and finishes the sync.
     */
    private static final int RESULT_DONE = 1;
    private static final int RESULT_RETRY = 2;
    private static final int RESULT_SKIP = 3;
    /**
     * True from the moment startNextTask starts a transfer until its callback reports the task
     * end. While it is set, new START_SYNC passes do nothing.
     */
    private volatile boolean running = false;
    /**
     * Set by requestStop, CMD_FINISH and onDestroy, and cleared only by startNextTask. The
     * transfer callback returns its negation, and hasActiveTask reads it.
     */
    private volatile boolean stopRequested = false;
    /**
     * Clip names whose index rows must be added or removed; they fill as downloads and local
     * deletes complete, and flushPendingChanges empties them.
     */
    private ArrayList<String> pendingAdds = new ArrayList<>();
    private ArrayList<String> pendingDeletes = new ArrayList<>();
    /**
     * Single slot that carries the end callback's arguments over to the worker's CMD_TASK_RESULT
     * handling.
     */
    private TaskResult lastResult = new TaskResult();
    /**
     * Last notification text and percent shown, so repeated callbacks with the same values do not
     * rebuild the notification.
     */
    private String lastNotice = null;
    private int lastPercent = 0;
    /**
     * Token of the watchdog CMD_CANCEL message, so that message can be removed without touching
     * other queued messages.
     */
    private final Object timeoutToken = new Object();
    /**
     * Receives every progress and end report of the current transfer.
     */
    private CloudSyncManager.TransferCallback transferListener = new CloudSyncManager.TransferCallback() {
        @Override
        public boolean onTransferDone(boolean taskEnd, int errNo, int taskType, long taskId, String fileName, long fileSize, String fileId, long completedFileSize, int extraInt, String extraStr) {
            // Percent done: 512 of 2048 bytes gives 25. The product is taken in long to avoid
            // overflow, and a size of zero or less gives 0 instead of dividing by zero.
            int percent = fileSize > 0L ? (int)((completedFileSize * 100L) / fileSize) : 0;
            showTaskNotice(errNo, taskType, fileName, percent);
            // Any report shows the transfer is alive. The watchdog is removed and, while the task
            // continues, armed again for another retry-count seconds.
            removeWorkerMessages(timeoutToken);
            if (!taskEnd) {
                postWorkerMessage(STATE_WAITING, CMD_CANCEL, timeoutToken, CloudSyncManager.getInstance().getRetryCount() * 1000);
            } else {
                // Cleared before the result is posted, so the START_SYNC that onTaskResult queues
                // can start the next row.
                running = false;
                lastResult.errNo = errNo;
                lastResult.taskType = taskType;
                lastResult.taskId = taskId;
                lastResult.fileName = fileName;
                lastResult.fileSize = fileSize;
                lastResult.fileId = fileId;
                lastResult.completedFileSize = completedFileSize;
                lastResult.extraInt = extraInt;
                lastResult.extraStr = extraStr;
                // onTaskResult handles this on the worker 50 ms later. No watchdog is armed in the
                // meantime.
                postWorkerMessage(STATE_WAITING, CMD_TASK_RESULT, null, 50L);
            }
            // Reports false once a stop has been requested.
            return !stopRequested;
        }
    };
    // Rows of {cloud drive type, error number, task end type}; errors not listed end as RESULT_DONE.
    private static int[][] resultRules = new int[][]{{RESULT_DONE, 0, RESULT_DONE}, {RESULT_DONE, RESULT_DONE, RESULT_RETRY}, {RESULT_DONE, RESULT_RETRY, RESULT_SKIP}, {RESULT_DONE, 3, RESULT_SKIP}, {RESULT_DONE, 21, RESULT_SKIP},
            {RESULT_DONE, 31, RESULT_DONE}, {RESULT_DONE, 32, RESULT_SKIP}, {RESULT_DONE, 41, RESULT_DONE}, {RESULT_DONE, 42, RESULT_DONE}, {RESULT_DONE, 43, RESULT_DONE},
            {RESULT_DONE, 51, RESULT_DONE}, {RESULT_DONE, 52, RESULT_DONE}, {RESULT_DONE, 53, RESULT_DONE}, {RESULT_DONE, 54, RESULT_DONE}, {RESULT_DONE, 55, RESULT_DONE},
            {RESULT_DONE, 61, RESULT_SKIP}, {RESULT_DONE, 62, RESULT_DONE}, {RESULT_DONE, 71, RESULT_DONE}, {RESULT_DONE, 72, RESULT_DONE}, {RESULT_DONE, 73, RESULT_DONE},
            {RESULT_DONE, 74, RESULT_SKIP}, {RESULT_DONE, 81, RESULT_DONE}, {RESULT_DONE, 82, RESULT_SKIP}, {RESULT_DONE, 83, RESULT_DONE}, {RESULT_DONE, 84, RESULT_DONE},
            {RESULT_DONE, 91, RESULT_SKIP}, {RESULT_DONE, 98, RESULT_DONE}, {RESULT_DONE, 99, RESULT_DONE},

            {RESULT_RETRY, 0, RESULT_DONE}, {RESULT_RETRY, RESULT_DONE, RESULT_RETRY}, {RESULT_RETRY, RESULT_RETRY, RESULT_SKIP}, {RESULT_RETRY, 3, RESULT_SKIP},
            {RESULT_RETRY, 21, RESULT_SKIP}, {RESULT_RETRY, 31, RESULT_DONE}, {RESULT_RETRY, 32, RESULT_SKIP}, {RESULT_RETRY, 41, RESULT_DONE},
            {RESULT_RETRY, 42, RESULT_DONE}, {RESULT_RETRY, 43, RESULT_DONE}, {RESULT_RETRY, 51, RESULT_DONE}, {RESULT_RETRY, 52, RESULT_DONE},
            {RESULT_RETRY, 53, RESULT_DONE}, {RESULT_RETRY, 54, RESULT_DONE}, {RESULT_RETRY, 55, RESULT_DONE}, {RESULT_RETRY, 61, RESULT_SKIP},
            {RESULT_RETRY, 62, RESULT_DONE}, {RESULT_RETRY, 71, RESULT_DONE}, {RESULT_RETRY, 72, RESULT_DONE}, {RESULT_RETRY, 73, RESULT_DONE},
            {RESULT_RETRY, 74, RESULT_SKIP}, {RESULT_RETRY, 81, RESULT_DONE}, {RESULT_RETRY, 82, RESULT_SKIP}, {RESULT_RETRY, 83, RESULT_DONE},
            {RESULT_RETRY, 84, RESULT_DONE}, {RESULT_RETRY, 91, RESULT_SKIP}, {RESULT_RETRY, 98, RESULT_DONE}, {RESULT_RETRY, 99, RESULT_DONE}
    };
    /**
     * Query over the cloud task table; startNextTask reads it in ascending _id order, so the
     * oldest task runs first.
     */
    private static ContentQuery.ItemQuery taskTable = new ContentQuery.ItemQuery();
    /**
     * Read and written only under LOCK, through getInstance and setInstance.
     */
    private static CloudService instance = null;
    private static final Object LOCK = new Object();

    /**
     * Brings the clip index in line with downloaded and deleted clip files in one batch, holding
     * change notifications until the end and then sending them once. For each added name the
     * header is loaded to find its clip type and record time. If no row has that pair, the clip is
     * fully loaded and inserted; if a row has it under another name, that row's name and protect
     * type are updated. Names whose header cannot be loaded are skipped in both lists.
     */
    private static void syncClipFiles(ArrayList<String> addFileNameList, ArrayList<String> delFileNameList) {
        SqlProvider.adjustNotifyGate(false);
        ContentQuery.ClipQuery store = new ContentQuery.ClipQuery();
        Uri uri = DbContract.ClipContract.CONTENT_URI;
        ContentValues values = new ContentValues();
        ClipFile file = new ClipFile();
        // One retriever is shared by every full load in the loop and released once after it.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        for (int i = 0; i < addFileNameList.size(); ++i) {
            String fileName = addFileNameList.get(i);
            // A header-only load is enough to get the clip type and record time that identify a
            // row.
            if (file.load(fileName, false, false, null)) {
                String[] args = new String[]{String.valueOf(file.clipType), String.valueOf(file.recordTime)};
                // Only the first matching row is used; other rows with the same key are not
                // examined.
                Cursor cursor = store.queryWithDefaults("ClipType=? and RecordTime=?", args, null);
                String oldName = null;
                if (cursor != null) {
                    int index = cursor.getColumnIndex("ClipFileName");
                    if (cursor.moveToFirst()) {
                        oldName = cursor.getString(index);
                    }
                    cursor.close();
                }

                // No row yet, so the clip is loaded again with metadata so that the inserted row
                // is complete.
                if (oldName == null) {
                    if (file.load(fileName, true, true, retriever)) {
                        file.startTime = ClipFile.parseStartTime(fileName);
                        String newName = "";
                        // The contact name is looked up by phone number only when the stored one
                        // is empty or contains a dash. It is replaced only if the lookup returns
                        // text.
                        if (file.contactName == null || file.contactName.length() == 0 || file.contactName.contains("-")) {
                            String contactName = AppUtils.getContactNameByNumber(file.teleNumber, BBApplication.getContext().getContentResolver());
                            if (contactName != null && contactName.length() > 0) {
                                newName = contactName;
                            }
                        }

                        if (newName.length() > 0) {
                            file.contactName = newName;
                            file.buildFileName();
                            // The rename on disk and in the index must happen before the insert,
                            // because the inserted row carries the normalized file.clipFileName.
                            ClipFile.renameClip(fileName, file.clipFileName);
                            ClipFile.renameClipFiles(fileName, file.clipFileName);
                        }

                        BBApplication.getContext().getContentResolver().insert(DbContract.ClipContract.CONTENT_URI, file.toContentValues(false));
                    }
                } else if (!fileName.equals(oldName)) {
                    values.clear();
                    values.put("ProtectType", file.protectType);
                    values.put("ClipFileName", file.clipFileName);
                    BBApplication.getContext().getContentResolver().update(uri, values, "ClipType=? and RecordTime=?", args);
                }
            }
        }

        try {
            retriever.release();
        } catch (Throwable thrown) {
            // release() declares IOException on newer SDKs; pass it on unchanged
            throw sneakyThrow(thrown);
        }

        // Deletes work from the name alone, and a name whose header fails to load leaves its row
        // in place.
        for (int i = 0; i < delFileNameList.size(); ++i) {
            String fileName = delFileNameList.get(i);
            if (file.load(fileName, false, false, null)) {
                store.deleteByClipTypeAndTime(file.clipType, file.recordTime);
            }
        }

        SqlProvider.adjustNotifyGate(true);
        SqlProvider.notifyClipUriChanged();
    }

    private static CloudService getInstance() {
        synchronized(LOCK) {
            return instance;
        }
    }

    /**
     * True while a service instance exists and is in the foreground; false when there is no
     * instance.
     */
    public static boolean isSyncing() {
        BaseService service = getInstance();
        return service != null ? service.isForeground() : false;
    }

    /**
     * True while a service exists and either no stop has been requested or a transfer is still in
     * flight. CloudStopSyncActivity polls this until it turns false.
     */
    public static boolean hasActiveTask() {
        CloudService service = getInstance();
        return service != null && (!service.stopRequested || service.running);
    }

    private boolean isRunning() {
        return this.running;
    }

    /**
     * Applies a finished task's outcome and schedules what the worker does next. The rule lookup
     * takes the first row matching the current drive type and errNo. For drive type 1 with errNo
     * 32 it yields RESULT_SKIP, so the task stays in the table and the sync finishes; errNo 0
     * yields RESULT_DONE.
     */
    private void onTaskResult(int errNo, int taskType, long taskId, String fileName, long fileSize, String fileId, long completedFileSize, int extraInt, String extraStr) {
        int done = RESULT_DONE;
        boolean stopSync = false;
        // On Nougat or later, a device with the screen off and no power connected hands the rest
        // of the sync to a scheduled job. The current result is still applied, but the worker then
        // finishes instead of starting another task.
        boolean canRetry = BBApplication.isAndroidNougatOrLater();
        if (canRetry && !BBApplication.isScreenOn() && !BBApplication.isPowerConnected()) {
            CloudJobService.scheduleSync(true);
            stopSync = true;
        }

        for (int i = 0; i < resultRules.length; ++i) {
            if (resultRules[i][0] == CloudSyncManager.getInstance().getCloudDriveType() && resultRules[i][1] == errNo) {
                done = resultRules[i][2];
                break;
            }
        }

        if (done == RESULT_DONE) {
            // Bookkeeping happens only on success; a non-zero errNo mapped to DONE still removes
            // the task below, without any bookkeeping.
            if (errNo == 0) {
                if (taskType == 1) {
                    CloudSyncManager.insertCloudRecord(fileName, fileSize, System.currentTimeMillis(), fileId);
                } else if (taskType == 4) {
                    CloudSyncManager.deleteRecord(fileName);
                } else if (taskType == 3) {
                    CloudSyncManager.updateFileName(extraStr);
                } else if (taskType == 2) {
                    // Text files are not entered in the clip index, but their storage entry is
                    // still refreshed.
                    if (!ClipFile.isTxtFile(fileName)) {
                        this.pendingAdds.add(fileName);
                    }

                    TaskItem task = StorageManager.getInstance().findFile(fileName);
                    if (task != null) {
                        task.refresh();
                    }
                }
            }

            // A retried task is not removed. The next START_SYNC pass reads the table head
            // again.
            CloudSyncManager.removeTask(taskId);
            postWorkerMessage(STATE_WAITING, stopSync ? CMD_FINISH : CMD_START_SYNC, null, 50L);
        } else if (done == RESULT_RETRY) {
            postWorkerMessage(STATE_WAITING, stopSync ? CMD_FINISH : CMD_START_SYNC, null, 50L);
        } else {
            postWorkerMessage(STATE_WAITING, CMD_FINISH, null, 50L);
        }

        // Logged after the next step is queued, with the outcome that was chosen.
        logTaskEvent(CloudSyncManager.getInstance().getCloudDriveType(), stopSync, fileName, errNo, done, taskType, taskId, fileSize, completedFileSize);
    }

    /**
     * Shows the current task in the foreground notification under id 3; tapping it opens
     * CloudStopSyncActivity. Types 1 and 2 show a bar with maximum 100 at the given percent. Types
     * 3 and 4 set both maximum and progress to 0, which hides the bar, and any other type shows
     * nothing. The notification is rebuilt only when its text or percent differs from the last one
     * shown.
     */
    private void showTaskNotice(int errNo, int taskType, String fileName, int completePercentage) {
        int indeterminate = 100;
        int progress;

        String notice;
        switch (taskType) {
            case 1:
                notice = this.getString(R.string.cloud_task_upload) + " " + fileName;
                progress = completePercentage;
                break;
            case 2:
                notice = this.getString(R.string.cloud_task_download) + " " + fileName;
                progress = completePercentage;
                break;
            case 3:
                notice = this.getString(R.string.cloud_task_rename) + " " + fileName;
                progress = 0;
                indeterminate = 0;
                break;
            case 4:
                notice = this.getString(R.string.cloud_task_delete) + " " + fileName;
                progress = 0;
                indeterminate = 0;
                break;
            default:
                notice = null;
                progress = 0;
                indeterminate = 0;
        }

        if (notice != null && (!notice.equals(this.lastNotice) || completePercentage != this.lastPercent)) {
            this.lastNotice = notice;
            this.lastPercent = completePercentage;
            Intent intent = new Intent(this, CloudStopSyncActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationActivity.getStandbyChannelId());
            builder.setShowWhen(false);
            builder.setSmallIcon(R.mipmap.img_notification_info_cloud);
            if (!NotificationActivity.isNougatOrLater()) {
                builder.setContentTitle(this.getString(R.string.app_name));
            }
            builder.setContentText(notice);
            builder.setContentIntent(null);
            builder.setProgress(indeterminate, progress, false);
            builder.setContentIntent(pendingIntent);
            // updateNotification uses the same id 3, so both replace one notification.
            this.startForegroundNotification(3, builder.build());
        }

    }

    private static void setInstance(CloudService instance) {
        synchronized(LOCK) {
            CloudService.instance = instance;
        }
    }

    /**
     * Swaps in a caller-built notification under id 3. stopForegroundQuietly avoids the type-0
     * notification that stopForegroundNotification would show.
     */
    public static void updateNotification(Notification n) {
        CloudService service = getInstance();
        if (service != null) {
            service.stopForegroundQuietly();
            service.startForegroundNotification(3, n);
        }

    }

    /**
     * Starts a pass only when syncing is allowed now, the cloud is ready and the sync flag is
     * positive; otherwise it does nothing and shows no toast. A live service gets the Intent on
     * its worker directly, and without one the service is started with it.
     */
    public static void startSync(final boolean displayToast) {
        if (CloudSyncManager.canSyncNow()) {
            if (CloudSyncManager.isCloudReady()) {
                if (CloudSyncManager.getSyncFlag() > 0) {
                    Intent intent = new Intent(BBApplication.getContext(), CloudService.class);
                    intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 50);
                    intent.putExtra("com.zenrilin.recorder.cloudservice_cmd", CMD_START_SYNC);
                    CloudService service = getInstance();
                    if (service != null) {
                        service.postWorkerMessage(RESULT_DONE, 0, intent, 50L);
                    } else {
                        AppUtils.startServiceSafely(intent);
                    }

                    if (displayToast) {
                        BBApplication.showToast(R.string.cloud_initsync_started, 0);
                    }
                }

            }
        }
    }

    /**
     * Does nothing when no service exists. Otherwise it posts REQUEST_STOP, which lets a running
     * transfer end before the sync finishes.
     */
    public static void stopSync() {
        CloudService service = getInstance();
        if (service != null) {
            Intent intent = new Intent(BBApplication.getContext(), CloudService.class);
            intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 50);
            intent.putExtra("com.zenrilin.recorder.cloudservice_cmd", CMD_REQUEST_STOP);
            service.postWorkerMessage(RESULT_DONE, 0, intent, 50L);
        }
    }

    /**
     * Starts the oldest row of the task table, or finishes the sync if there is no row or a stop
     * is pending. It returns at once while a transfer is running, so only one transfer is active
     * at a time. forceStart comes only from the account-check path; it takes the wake lock and
     * overrides an earlier stop request, while passes posted after a task result honour that
     * request.
     */
    private void startNextTask(boolean forceStart) {
        Cursor cursor;
        boolean hasPendingTask;
        if (!this.running) {
            if (forceStart) {
                BBApplication.holdWakeLock(this.getWakeLockId());
            }

            // The watchdog is armed again before any work, so a stalled transfer ends in
            // CMD_CANCEL after retry-count seconds.
            this.removeWorkerMessages(this.timeoutToken);
            this.postWorkerMessage(STATE_WAITING, CMD_CANCEL, this.timeoutToken, CloudSyncManager.getInstance().getRetryCount() * 1000);
            if ((!this.stopRequested || forceStart) && CloudSyncManager.canSyncNow()) {
                // A forced start clears an earlier stop, so later passes are not turned into
                // CMD_FINISH.
                this.stopRequested = false;
                this.deactivate();
                cursor = taskTable.queryWithDefaults(null, null, "_id ASC");
                hasPendingTask = false;
                if (cursor != null) {
                    int columnId = cursor.getColumnIndex("_id");
                    int columnTaskType = cursor.getColumnIndex("TaskType");
                    int columnFileName = cursor.getColumnIndex("FileName");
                    int columnFileSize = cursor.getColumnIndex("FileSize");
                    int columnLastSessionId = cursor.getColumnIndex("LastSessionId");
                    int columnCompletedSize = cursor.getColumnIndex("CompletedSize");
                    int columnNewFileName = cursor.getColumnIndex("NewFileName");
                    int columnCloudId = cursor.getColumnIndex("CloudID");
                    int columnRecordTime = cursor.getColumnIndex("RecordTime");
                    int columnIsTxtFile = cursor.getColumnIndex("IsTxtFile");

                    if (!cursor.moveToFirst()) {
                        hasPendingTask = false;
                    } else if (RecordReceiver.isInCall() || RecordService.isRecordingActive() || ConfirmSaveClipActivity.isCleanupRunning()) {
                        this.postWorkerMessage(STATE_WAITING, CMD_START_SYNC, null, 3000L);
                        hasPendingTask = true;
                    } else {
                        long taskId = cursor.getLong(columnId);
                        int taskType = cursor.getInt(columnTaskType);
                        String fileName = cursor.getString(columnFileName);
                        long fileSize = cursor.getLong(columnFileSize);
                        String lastSessionId = cursor.getString(columnLastSessionId);
                        long completedSize = cursor.getLong(columnCompletedSize);
                        String newFileName = cursor.getString(columnNewFileName);
                        String cloudId = cursor.getString(columnCloudId);
                        long recordTime = cursor.getLong(columnRecordTime);
                        // IsTxtFile is stored as an integer, where 1 marks a text file.
                        boolean isTxtFile = cursor.getInt(columnIsTxtFile) == RESULT_DONE;
                        this.showTaskNotice(0, taskType, fileName, 0);
                        switch (taskType) {
                            case 1:
                                // running is set before the call, so a callback that ends the task
                                // during the call still clears it afterwards.
                                this.running = true;
                                CloudSyncManager.getInstance().downloadChunk(this.transferListener, taskId, fileName, lastSessionId, completedSize);
                                break;
                            case 2:
                                this.running = true;
                                CloudSyncManager.getInstance().download(this.transferListener, taskId, fileName, cloudId, fileSize);
                                break;
                            case 3:
                                this.running = true;
                                // A missing cloud id is looked up from the record time and the
                                // text flag before the call.
                                if (cloudId != null && cloudId.length() != 0) {
                                    CloudSyncManager.getInstance().uploadChunk(this.transferListener, taskId, fileName, cloudId, newFileName);
                                } else {
                                    cloudId = CloudSyncManager.getCloudIdByRecord(recordTime, isTxtFile);
                                    CloudSyncManager.getInstance().uploadChunk(this.transferListener, taskId, fileName, cloudId, newFileName);
                                }
                                break;
                            case 4:
                                this.running = true;
                                if (cloudId != null && cloudId.length() != 0) {
                                    CloudSyncManager.getInstance().upload(this.transferListener, taskId, fileName, cloudId);
                                } else {
                                    cloudId = CloudSyncManager.getCloudIdByRecord(recordTime, isTxtFile);
                                    CloudSyncManager.getInstance().upload(this.transferListener, taskId, fileName, cloudId);
                                }
                                break;
                            // Type 5 completes locally without a transfer: the file is deleted
                            // from storage, its index row is queued for removal, and the next pass
                            // is posted.
                            case 5:
                                if (!ClipFile.isTxtFile(fileName)) {
                                    this.pendingDeletes.add(fileName);
                                }

                                StorageManager.getInstance().deleteFile(fileName);
                                CloudSyncManager.removeTask(taskId);
                                logTaskEvent(CloudSyncManager.getInstance().getCloudDriveType(), false, fileName, 0, RESULT_DONE, taskType, taskId, fileSize, 0L);
                                this.postWorkerMessage(STATE_WAITING, CMD_START_SYNC, null, 50L);
                                break;
                            // Unknown task types are dropped so they cannot block the head of the
                            // table.
                            default:
                                CloudSyncManager.removeTask(taskId);
                                this.postWorkerMessage(STATE_WAITING, CMD_START_SYNC, null, 50L);
                        }

                        hasPendingTask = true;
                    }

                    cursor.close();
                } else {
                    hasPendingTask = false;
                }

                // An empty table or a failed query finishes the sync.
                if (!hasPendingTask) {
                    this.postWorkerMessage(2, CMD_FINISH, null, 50L);
                    return;
                }
            } else {
                // A stop was requested without forceStart, or syncing is not allowed now, so the
                // sync finishes.
                this.postWorkerMessage(STATE_WAITING, CMD_FINISH, null, 50L);
            }
        }

    }

    /**
     * With no transfer running, the sync finishes now. Otherwise the callback returns false, and
     * the pass queued after the result sees stopRequested and finishes.
     */
    private void requestStop() {
        this.stopRequested = true;
        if (!this.running) {
            postWorkerMessage(STATE_WAITING, CMD_FINISH, null, 50L);
        }
    }

    /**
     * Runs syncClipFiles only when something is queued, then empties both lists.
     */
    private void flushPendingChanges() {
        if (this.pendingAdds.size() > 0 || this.pendingDeletes.size() > 0) {
            syncClipFiles(this.pendingAdds, this.pendingDeletes);
            this.pendingAdds.clear();
            this.pendingDeletes.clear();
        }
    }

    /**
     * Writes one line per task outcome to the hardware log. The file tag is 'M' for voice-memo or
     * audio files and 'C' otherwise, followed by the record-time key and the last four characters
     * of the name (the whole name if it has four or fewer). Sizes are added only for task types 1
     * and 2.
     */
    public static void logTaskEvent(int cloudDriveType, boolean stopForWakeLockReason, String fileName, int errNo, int taskEndType, int taskType, long taskId, long fileSize, long completed) {
        StringBuilder nameKey = new StringBuilder(24);
        ClipFile.getRecordTime(fileName, nameKey);
        char prefix = !ClipFile.isVoiceMemoAudio(fileName) && !ClipFile.isAudioFile(fileName) ? 'C' : 'M';
        String tag = prefix + nameKey.toString() + (fileName.length() > 4 ? fileName.substring(fileName.length() - 4) : fileName);
        StringBuilder logLine = new StringBuilder();
        logLine.append("cloudDrive=").append(cloudDriveType);
        logLine.append(" stopForWL=").append(stopForWakeLockReason);
        logLine.append(" errNo=").append(AppUtils.formatIntPadded(errNo, 2));
        logLine.append(" taskEndType=").append(taskEndType);
        logLine.append(" taskType=").append(taskType);
        logLine.append(" taskId=").append(AppUtils.formatLongPadded(taskId, 10));
        logLine.append(" fileName=").append(tag);
        if (taskType == 1 || taskType == 2) {
            logLine.append(" fileSize=").append(fileSize);
            logLine.append(" completed=").append(completed);
        }

        HardwareLogFile.writeLine(logLine.toString(), true);
    }

    /**
     * Main-queue messages are ignored; this service does its work in onWorkerMessage.
     */
    @Override
    protected void onMainMessage(int msgType, int internalCommand, Object object) {
    }

    /**
     * Type RESULT_DONE carries an Intent from startSync or stopSync, and type STATE_WAITING
     * carries a CMD_* value in internalCommand. START_SYNC checks the account, reloads storage
     * and, if no cloud records are known yet, fetches the file list before calling
     * startNextTask(true).
     */
    @Override
    protected void onWorkerMessage(int msgType, int internalCommand, Object object) {
        AppUtils.logDashSeparator();
        Intent intent;
        int intentCmd;
        switch (msgType) {
            case RESULT_DONE:
                intent = (Intent)object;
                if (intent != null) {
                    intentCmd = intent.getIntExtra("com.zenrilin.recorder.cloudservice_cmd", 0);
                    switch (intentCmd) {
                        case CMD_START_SYNC:
                            // Ignored while a transfer runs; the pass that follows its result
                            // carries the sync on.
                            if (!this.isRunning()) {
                                CloudSyncManager.StatusCallback statusListener = new CloudSyncManager.StatusCallback() {
                                    @Override
                                    public void onStatus(boolean isOK, int extraInt, String extraStr) {
                                        if (!isOK) {
                                            CloudService.this.postWorkerMessage(STATE_WAITING, CMD_FINISH, null, 50L);
                                            return;
                                        }
                                        StorageManager.getInstance().reload();
                                        if (CloudSyncManager.getRecordCount() > 0) {
                                            CloudService.this.startNextTask(true);
                                        } else {
                                            CloudSyncManager.fetchFileList(new CloudSyncManager.CompletionCallback() {
                                                @Override
                                                public void onComplete(int errNo) {
                                                    if (errNo == 0) {
                                                        CloudService.this.startNextTask(true);
                                                    } else {
                                                        CloudService.this.postWorkerMessage(STATE_WAITING, CMD_FINISH, null, 50L);
                                                    }

                                                }
                                            });
                                        }

                                    }
                                };
                                // Kept alive until CMD_FINISH, also while the file list is fetched.
                                this.deactivate();
                                // Wi-Fi only is assumed when the preference has never been set.
                                boolean useWifiOnly = BBApplication.getPreferences().getBoolean("pref_item_backup_using_wifi_only", true);
                                CloudSyncManager.getInstance().checkAccount(statusListener, useWifiOnly);
                            }
                            break;
                        case CMD_REQUEST_STOP:
                            this.requestStop();
                    }

                }
                break;
            case STATE_WAITING:
                switch (internalCommand) {
                    case CMD_START_SYNC:
                        this.startNextTask(false);
                        break;
                    case CMD_REQUEST_STOP:
                        this.requestStop();
                        break;
                    case CMD_TASK_RESULT:
                        TaskResult result = this.lastResult;
                        this.onTaskResult(result.errNo, result.taskType, result.taskId, result.fileName, result.fileSize, result.fileId, result.completedFileSize, result.extraInt, result.extraStr);
                        break;
                    // The watchdog fired with no callback within the timeout. The stop flag is
                    // set, the connection is dropped, and the notification and wake lock are
                    // released, without the flush and queue clearing that CMD_FINISH does.
                    case CMD_CANCEL:
                        this.requestStop();
                        CloudSyncManager.getInstance().disconnect();
                        this.stopForegroundNotification();
                        BBApplication.releaseWakeLock(this.getWakeLockId());
                        break;
                    // Ends the sync: queued index changes are written, every queued message
                    // including the watchdog is removed, and activate() is called.
                    case CMD_FINISH:
                        this.stopRequested = true;
                        this.flushPendingChanges();
                        removeMainMessages(null);
                        removeWorkerMessages(null);
                        this.activate();
                        this.stopForegroundNotification();
                        // Hold and release both pass getWakeLockId(), so they stay paired.
                        BBApplication.releaseWakeLock(this.getWakeLockId());
                }
        }

        AppUtils.logEqualsSeparator();
    }

    // Once the service is stopping, pending changes are flushed instead of queuing more work.
    @Override
    protected void postWorkerMessage(int msgType, int command, Object object, long delayMillis) {
        // The message itself is dropped, and the notification and wake lock are released as
        // CMD_FINISH would do.
        if (this.isStopping()) {
            this.flushPendingChanges();
            this.stopForegroundNotification();
            BBApplication.releaseWakeLock(this.getWakeLockId());
        } else {
            super.postWorkerMessage(msgType, command, object, delayMillis);
        }
    }

    /**
     * Drops foreground state without the type-0 notification that the override below adds.
     */
    protected void stopForegroundQuietly() {
        super.stopForegroundNotification();
    }

    /**
     * Every stop of foreground state also shows notification type 0, except through
     * stopForegroundQuietly.
     */
    @Override
    protected void stopForegroundNotification() {
        super.stopForegroundNotification();
        NotificationActivity.showNotificationForType(0);
    }

    @Override
    protected boolean hasPendingWork() {
        return false;
    }

    /**
     * Every wake-lock hold and release in this class passes this id.
     */
    @Override
    protected int getWakeLockId() {
        return 1;
    }

    /**
     * Registers this instance after super.onCreate(), so the static entry points act on it from
     * then on.
     */
    @Override
    public void onCreate() {
        MarkerLog.logModule("71");
        super.onCreate();
        setInstance(this);
        MarkerLog.logModuleMarker("71");
    }

    /**
     * Marks a stop first, so a transfer still running gets false from its callback. The
     * notification and wake lock are then released before the instance is cleared.
     */
    @Override
    public void onDestroy() {
        MarkerLog.logModule("72");
        this.stopRequested = true;
        this.stopForegroundNotification();
        BBApplication.releaseWakeLock(this.getWakeLockId());
        super.onDestroy();
        setInstance(null);
        MarkerLog.logModuleMarker("72");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int res = super.onStartCommand(intent, flags, startId);
        // The cloud notification is shown only if the base did not go foreground.
        if (!this.isForeground()) {
            NotificationActivity.showNotificationForType(NotificationActivity.TYPE_CLOUD);
        }

        return res;
    }

    /**
     * Rethrows any Throwable without declaring a checked exception, because the cast to T is
     * erased and nothing is checked at runtime. The RuntimeException return type only lets callers
     * write throw before the call; the method always throws.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Copy of one end callback's arguments, read back by the CMD_TASK_RESULT handler.
     */
    private static class TaskResult {
        int errNo;
        int taskType;
        long taskId;
        String fileName;
        long fileSize;
        String fileId;
        long completedFileSize;
        int extraInt;
        String extraStr;
    }
}
