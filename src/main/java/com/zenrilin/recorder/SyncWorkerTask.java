/*
 * Plans a sync once the cloud records have been refreshed. It empties the task queue, lists local
 * files, and matches each file to a cloud record by record time and text flag. The upload pass
 * walks local files and queues update, rename, upload or delete-cloud tasks. The download pass
 * walks the records and queues download or update tasks for records with no local file. The counts
 * per kind are then posted through SyncDoneNotifier.
 */
package com.zenrilin.recorder;

import android.database.Cursor;

import java.util.ArrayList;

class SyncWorkerTask implements Runnable {

    final SyncStartHandler handler;
    final int errNo;

    SyncWorkerTask(final SyncStartHandler handler, final int errNo) {
        this.handler = handler;
        this.errNo = errNo;
    }

    @Override
    public void run() {
        AppUtils.setHighPriority();
        int uploadTasks = 0;
        int downloadTasks = 0;
        int renameCloudTasks = 0;
        int deleteCloudTasks = 0;
        int updateCloudTasks = 0;
        int deleteLocalTasks = 0;

        // A listing error skips the queue reset and both passes, but the notifier still receives
        // errNo with zero counts.
        if (errNo == 0) {
            // Every pending task is dropped first, so each sync rebuilds the queue from the
            // current local and cloud state.
            CloudSyncManager.clearTasks();
            StorageManager.getInstance().reload();

            ArrayList<String> localFiles = StorageManager.getInstance().listFiles(-1, true);

            // Keys are computed once per local file, into lists indexed like localFiles, so both
            // passes can compare them without re-deriving them from names.
            ArrayList<Long> recordTimes = new ArrayList<Long>();
            ArrayList<Boolean> isTextFiles = new ArrayList<Boolean>();

            long recordTime;
            boolean isTextFile;
            for (int i = 0; i < localFiles.size(); i++) {
                recordTime = ClipFile.getRecordTime(localFiles.get(i), null);
                isTextFiles.add(ClipFile.isTxtFile(localFiles.get(i)));
                recordTimes.add(recordTime);
            }

            String selection = "CloudDrive=?";
            String[] selectionArgs = new String[] {
                    String.valueOf(CloudSyncManager.getInstance().getCloudDriveType())};
            String sortOrder = null;

            Cursor cursor = CloudSyncManager.recordTable.queryWithDefaults(selection, selectionArgs, sortOrder);

            int fileNameColumn = 0;
            int fileSizeColumn = 0;
            int cloudIdColumn = 0;
            int uploadTimeColumn = 0;
            int recordTimeColumn = 0;
            int isTxtFileColumn = 0;
            int isProtectedColumn = 0;
            String cloudId = "";
            boolean isProtected = false;
            long fileSize = 0L;

            // With no cursor, the column indexes stay 0 and are never read. The upload pass then
            // treats every file as missing from the cloud, and the download pass is skipped.
            if (cursor != null) {
                fileNameColumn = cursor.getColumnIndex("FileName");
                fileSizeColumn = cursor.getColumnIndex("FileSize");
                cloudIdColumn = cursor.getColumnIndex("CloudID");
                uploadTimeColumn = cursor.getColumnIndex("UploadTime");
                recordTimeColumn = cursor.getColumnIndex("RecordTime");
                isTxtFileColumn = cursor.getColumnIndex("IsTxtFile");
                isProtectedColumn = cursor.getColumnIndex("IsProtected");
            }

            if (handler.syncUpMode != CloudSyncManager.SYNC_UP_SKIP) {
                for (int i = 0; i < localFiles.size(); i++) {
                    String localFilePath = localFiles.get(i);
                    recordTime = recordTimes.get(i);
                    isTextFile = isTextFiles.get(i);

                    cloudId = null;
                    long uploadTime = 0L;
                    String cloudFilePath = null;

                    long updTime;
                    boolean isTxtFile;
                    // Scans linearly from the first row for each local file, so the cost grows
                    // with local files times records. The first row with the same record time and
                    // text flag wins, and a record time of 0 or less never matches.
                    if ((recordTime > 0) && (cursor != null)) {
                        cursor.moveToFirst();
                        while (cursor.isAfterLast() == false) {
                            updTime = cursor.getLong(recordTimeColumn);
                            isTxtFile = ((cursor.getInt(isTxtFileColumn) == 1) ? true : false);

                            if ((recordTime == updTime) && (isTextFile == isTxtFile)) {
                                cloudFilePath = cursor.getString(fileNameColumn);
                                cloudId = cursor.getString(cloudIdColumn);
                                uploadTime = cursor.getLong(uploadTimeColumn);
                                break;
                            }
                            cursor.moveToNext();
                        }
                    }

                    // cloudId stays null when no row matched, and also when the matched row's
                    // CloudID is null.
                    if (cloudId != null) {
                        // Text files are re-sent when they changed after their last upload.
                        // Example: LastModified 5000 against UploadTime 4000 queues an update for
                        // the cloud copy and then an upload. The update must come first, because
                        // addUpdateTask clears existing tasks for the record and would remove an
                        // upload added before it.
                        if (isTextFile == true) {
                            TaskItem item = StorageManager.getInstance().findFile(localFilePath);
                            if (item != null) {
                                if (item.getLastModified() > uploadTime) {
                                    CloudSyncManager.addUpdateTask(cloudFilePath, cloudId);
                                    CloudSyncManager.addUploadTask(localFilePath);
                                    updateCloudTasks++;
                                }
                            }
                        }
                        else {
                            // Other files are matched by key alone, so a differing name queues a
                            // rename of the cloud copy to the local name.
                            if (localFilePath.equals(cloudFilePath) == false) {
                                CloudSyncManager.addRenameTask(cloudFilePath, localFilePath);
                                renameCloudTasks++;
                            }
                        }
                    }
                    else {
                        // For a file with no cloud record, CLEAR queues a delete-cloud task for
                        // every such file, and any mode other than DELETE_LOCAL or CLEAR uploads
                        // it. Only the two delete branches reach deleteLocalTasks++, because the
                        // protected-file skip and the upload branch use continue.
                        if (handler.syncUpMode == CloudSyncManager.SYNC_UP_DELETE_LOCAL) {
                            // 보호된 파일은 건너뛴다.
                            if (ClipFile.isProtected(localFilePath)) {
                                continue;
                            }
                            CloudSyncManager.addDeleteCloudTask(localFilePath);
                        }
                        else if (handler.syncUpMode == CloudSyncManager.SYNC_UP_CLEAR) {
                            CloudSyncManager.addDeleteCloudTask(localFilePath);
                        }
                        else {
                            CloudSyncManager.addUploadTask(localFilePath);
                            uploadTasks++;
                            continue;
                        }
                        deleteLocalTasks++;
                    }
                }
            }

            // For each record, the pass looks for a local file with the same key. Records whose
            // RecordTime is 0 or less never match and so count as missing locally.
            if (cursor != null && handler.syncDownMode != CloudSyncManager.SYNC_DOWN_SKIP) {

                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    String fileName = cursor.getString(fileNameColumn);
                    fileSize = cursor.getLong(fileSizeColumn);
                    cloudId = cursor.getString(cloudIdColumn);
                    long updTime = cursor.getLong(recordTimeColumn);
                    boolean isTxtFile = ((cursor.getInt(isTxtFileColumn) == 1) ? true : false);
                    isProtected = ((cursor.getInt(isProtectedColumn) == 1) ? true : false);
                    String localFilePath = null;

                    if (updTime > 0) {
                        for (int i = 0; i < localFiles.size(); i++) {
                            recordTime = recordTimes.get(i);
                            isTextFile = isTextFiles.get(i);

                            if ((recordTime == updTime) && (isTextFile == isTxtFile)) {
                                localFilePath = localFiles.get(i);
                                break;
                            }
                        }
                    }

                    // Only records with no local file get a task. DELETE_LOCAL skips protected
                    // records and queues addUpdateTask for the rest, DELETE_CLOUD queues it for
                    // all, and any other mode queues a download with the recorded size.
                    if (localFilePath == null) {
                        if (handler.syncDownMode == CloudSyncManager.SYNC_DOWN_DELETE_LOCAL) {
                            if (isProtected == false) {
                                CloudSyncManager.addUpdateTask(fileName, cloudId);
                                deleteCloudTasks++;
                            }
                        }
                        else if (handler.syncDownMode == CloudSyncManager.SYNC_DOWN_DELETE_CLOUD) {
                            CloudSyncManager.addUpdateTask(fileName, cloudId);
                            deleteCloudTasks++;
                        }
                        else {
                            CloudSyncManager.addDownloadTask(fileName, cloudId, fileSize);
                            downloadTasks++;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            // Closed only after both passes, because they share this one cursor.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Posted on both success and error. Without a notifier nothing is reported. Any exception
        // thrown while posting is caught and dropped.
        if (handler.notifier != null) {
            Runnable notifier = new SyncDoneNotifier(this, uploadTasks, downloadTasks, renameCloudTasks,
                    deleteCloudTasks, updateCloudTasks, deleteLocalTasks);
            try {
                BBApplication.getHandler().postDelayed(notifier, 10);
            }
            catch (Exception ex){

            }
        }
    }
}
