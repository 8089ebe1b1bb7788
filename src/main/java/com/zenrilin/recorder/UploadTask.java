/*
 * Authorization callback, created by GoogleDriveStorage.downloadChunk, that starts a resumable
 * upload of fileName. lastSessionId and initOffset let UploadThread resume a saved session.
 * Authorization failure is reported as code 32 with task type 1, and success starts a new
 * UploadThread that reads these fields.
 */
package com.zenrilin.recorder;

class UploadTask implements CloudSyncManager.AuthCallback {

    final GoogleDriveStorage storage;
    final CloudSyncManager.TransferCallback notifier;
    final long taskId;
    final String fileName;
    final String lastSessionId;
    final long initOffset;

    UploadTask(final GoogleDriveStorage storage, final CloudSyncManager.TransferCallback notifier, final long taskId,
               final String fileName, final String lastSessionId, final long initOffset) {
        this.storage = storage;
        this.notifier = notifier;
        this.taskId = taskId;
        this.fileName = fileName;
        this.lastSessionId = lastSessionId;
        this.initOffset = initOffset;
    }

    @Override
    public void onAuth(boolean success, final int errNo, final String errMsg) {
        if (!success) {
            if (notifier != null) {
                notifier.onTransferDone(true, 32, 1, taskId, fileName, 0, null, 0, 0, null);
            }
        } else {
            // Each successful authorization starts its own thread, because the upload blocks on
            // network calls throughout.
            UploadThread uploader = new UploadThread(this);
            uploader.start();
        }
    }
}
