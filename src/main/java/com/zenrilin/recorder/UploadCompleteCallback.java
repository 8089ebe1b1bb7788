/*
 * Handles the lookup that UploadThread runs after the last byte is accepted, in order to learn the
 * new file's Drive id. Any nonzero code or an empty id becomes code 51; otherwise the id is
 * reported with code 0. UploadThread creates this callback only when notifier is non-null, and the
 * unguarded calls rely on that.
 */
package com.zenrilin.recorder;

class UploadCompleteCallback implements CloudSyncManager.OperationCallback {

    final UploadThread thread;
    final long fileSize;

    UploadCompleteCallback(final UploadThread thread, final long fileSize) {
        this.thread = thread;
        this.fileSize = fileSize;
    }

    @Override
    public void onOperationDone(int errNo, String newFileId, int retVal, String retStr) {
        UploadTask task = thread.task;
        CloudSyncManager.TransferCallback notifier = task.notifier;
        if ((errNo != 0) || (newFileId == null) || (newFileId.length() <= 0)) {
            notifier.onTransferDone(true, 51, 1, task.taskId,  task.fileName, fileSize, null, fileSize, 0, null);
        } else {
            notifier.onTransferDone(true, 0, 1, task.taskId, task.fileName, fileSize, newFileId, fileSize, 0, null);
        }
    }
}
