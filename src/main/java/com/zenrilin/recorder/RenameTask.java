/*
 * Authorization callback, created by GoogleDriveStorage.uploadChunk, that renames one Drive file
 * to newName as task type 3. With a known id it renames at once. With a null or empty id it finds
 * the file by name under the stored folder id, and RenameTaskCallback performs the rename.
 */
package com.zenrilin.recorder;

class RenameTask implements CloudSyncManager.AuthCallback {

    final GoogleDriveStorage storage;
    final CloudSyncManager.TransferCallback notifier;
    final long taskId;
    final String fileName;
    final String fileId;
    final String newName;

    RenameTask(final GoogleDriveStorage storage, final CloudSyncManager.TransferCallback notifier, final long taskId,
               final String fileName, final String fileId, final String newName) {
        this.storage = storage;
        this.notifier = notifier;
        this.taskId = taskId;
        this.fileName = fileName;
        this.fileId = fileId;
        this.newName = newName;
    }

    @Override
    public void onAuth(boolean success, final int errNo, final String errMsg) {
        if (!success) {
            if (notifier != null) {
                // When authorization fails, the task ends with code 32 and no Drive call is made.
                notifier.onTransferDone(true, 32, 3, taskId, fileName, 0, fileId, 0, 0, null);
            }
        } else {
            if ((fileId == null) || (fileId.length() <= 0)) {
                RenameTaskCallback callback = new RenameTaskCallback(this);
                storage.lookupFile(callback, storage.getRootId(), storage.getFolderId(), fileName);
            } else {
                storage.renameFile(notifier, taskId, fileName, fileId, newName, 3);
            }
        }
    }
}
