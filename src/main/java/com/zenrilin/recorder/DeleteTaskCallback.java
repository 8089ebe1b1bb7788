/*
 * Receives the lookupFile result for a DeleteTask. A nonzero code (32 or 51) is forwarded as a
 * finished type 4 transfer, along with the lookup's retVal and retStr. A zero code deletes the id
 * that was found.
 */
package com.zenrilin.recorder;

class DeleteTaskCallback implements CloudSyncManager.OperationCallback {

    final DeleteTask task;

    DeleteTaskCallback(final DeleteTask task) {
        this.task = task;
    }

    @Override
    public void onOperationDone(int errNo, String cloudFileId, int retVal, String retStr) {
        if (errNo != 0) {
            if (task.notifier != null) {
                task.notifier.onTransferDone(true, errNo, 4, task.taskId, task.fileName, 0, task.fileId, 0, retVal, retStr);
            }
        } else {
            task.storage.deleteFile(task.notifier, task.taskId, task.fileName, cloudFileId, 4);
        }
    }
}
