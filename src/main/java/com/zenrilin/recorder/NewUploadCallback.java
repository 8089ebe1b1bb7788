/*
 * Receives the lookupFile result for a NewUploadTask. A nonzero code is forwarded as a finished
 * type 2 transfer, along with the lookup's retVal and retStr. A zero code starts downloadFile with
 * the id that was found.
 */
package com.zenrilin.recorder;

class NewUploadCallback implements CloudSyncManager.OperationCallback {

    final NewUploadTask task;

    NewUploadCallback(final NewUploadTask task) {
        this.task = task;
    }

    @Override
    public void onOperationDone(int errNo, String newFileId, int retVal, String retStr) {
        if (errNo != 0) {
            if (task.notifier != null) {
                task.notifier.onTransferDone(true, errNo, 2, task.taskId, task.fileName, task.fileSize, task.fileId, 0, retVal, retStr);
            }
        } else {
            task.storage.downloadFile(task.notifier, task.taskId, task.fileName, newFileId, task.fileSize, 2);
        }
    }
}
