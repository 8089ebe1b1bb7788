/*
 * Authorization callback, created by GoogleDriveStorage.download, that fetches one Drive file into
 * local storage as task type 2. It rejects a non-positive fileSize and downloads at once when the
 * Drive id is known. Otherwise it looks the name up under the stored folder id, and
 * NewUploadCallback then starts downloadFile.
 */
package com.zenrilin.recorder;

class NewUploadTask implements CloudSyncManager.AuthCallback {

    final GoogleDriveStorage storage;
    final CloudSyncManager.TransferCallback notifier;
    final long taskId;
    final String fileName;
    final long fileSize;
    final String fileId;

    NewUploadTask(final GoogleDriveStorage storage, final CloudSyncManager.TransferCallback notifier, final long taskId,
                  final String fileName, final long fileSize, final String fileId) {
        this.storage = storage;
        this.notifier = notifier;
        this.taskId = taskId;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileId = fileId;
    }

    @Override
    public void onAuth(boolean success, final int errNo, final String errMsg) {
        if (!success) {
            if (notifier != null) {
                // When authorization fails, the task ends with code 32 and no Drive call is made.
                notifier.onTransferDone(true, 32, 2, taskId, fileName, fileSize, fileId, 0, 0, null);
            }
        } else {
            // This is checked before any lookup. A fileSize of 0 or less is reported as 52,
            // because downloadFile uses fileSize as its completion target.
            if (fileSize <= 0) {
                if (notifier != null) {
                    notifier.onTransferDone(true, 52, 2, taskId, fileName, fileSize, fileId, 0, 0, null);
                }
            } else {
                if ((fileId == null) || (fileId.length() <= 0)) {
                    NewUploadCallback callback = new NewUploadCallback(this);
                    storage.lookupFile(callback, storage.getRootId(), storage.getFolderId(), fileName);
                } else {
                    storage.downloadFile(notifier, taskId, fileName, fileId, fileSize, 2);
                }
            }
        }
    }
}
