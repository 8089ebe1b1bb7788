/*
 * Receives the lookupFile result for a RenameTask. A nonzero code is forwarded as a finished type
 * 3 transfer, along with the lookup's retVal and retStr. A zero code renames the id that was found
 * to task.newName.
 */
package com.zenrilin.recorder;

class RenameTaskCallback implements CloudSyncManager.OperationCallback {

    final RenameTask task;

    RenameTaskCallback(final RenameTask task) {
        this.task = task;
    }

    @Override
    public void onOperationDone(int errNo, String newFileId, int retVal, String retStr) {
        if (errNo != 0) {
            if (task.notifier != null) {
                task.notifier.onTransferDone(true, errNo, 3, task.taskId, task.fileName, 0, task.fileId, 0, retVal, retStr);
            }
        } else {
            task.storage.renameFile(task.notifier, task.taskId, task.fileName, newFileId, task.newName, 3);
        }
    }
}
