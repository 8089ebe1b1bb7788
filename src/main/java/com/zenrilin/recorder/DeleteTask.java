/*
 * Authorization callback, created by GoogleDriveStorage.upload, that deletes one Drive file once
 * init reports the outcome. With a known file id it deletes at once. Otherwise it looks the name
 * up under the stored folder id, and DeleteTaskCallback then performs the delete. Every report it
 * triggers uses task type 4.
 */
package com.zenrilin.recorder;

class DeleteTask implements CloudSyncManager.AuthCallback {

    final GoogleDriveStorage storage;
    final CloudSyncManager.TransferCallback notifier;
    final long taskId;
    final String fileName;
    final String fileId;

    DeleteTask(final GoogleDriveStorage storage, final CloudSyncManager.TransferCallback notifier, final long taskId,
               final String fileName, final String fileId) {
        this.storage = storage;
        this.notifier = notifier;
        this.taskId = taskId;
        this.fileName = fileName;
        this.fileId = fileId;
    }

    @Override
    public void onAuth(boolean success, final int errNo, final String errMsg) {
        // When authorization fails, the task ends with code 32 and no Drive call is made.
        if (!success) {
            if (notifier != null) {
                notifier.onTransferDone(true, 32, 4, taskId, fileName, 0, fileId, 0, 0, null);
            }
        } else {
            // A null or empty id means the file must first be found by name. lookupFile runs init
            // again, which returns at once because the connection is now up.
            if ((fileId == null) || (fileId.length() <= 0)) {
                DeleteTaskCallback callback = new DeleteTaskCallback(this);
                storage.lookupFile(callback, storage.getRootId(), storage.getFolderId(), fileName);
            } else {
                storage.deleteFile(notifier, taskId, fileName, fileId, 4);
            }
        }
    }
}
