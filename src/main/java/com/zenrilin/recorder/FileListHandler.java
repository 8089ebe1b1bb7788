/*
 * Receives the backend's file listing and turns it into a CompletionCallback result. A nonzero
 * error code goes straight to the notifier on the thread that called back. On success, the names,
 * ids, sizes and times go to a FileListSaveTask on a new thread, which rewrites the records and
 * then notifies.
 */
package com.zenrilin.recorder;

import java.util.ArrayList;

class FileListHandler implements CloudSyncManager.FileListCallback {

    final CloudSyncManager.CompletionCallback notifier;

    FileListHandler(final CloudSyncManager.CompletionCallback notifier) {
        this.notifier = notifier;
    }

    @Override
    public void onFileListReady(final int errNo,
                                final ArrayList<String> fileNames,
                                final ArrayList<String> fileIds,
                                final ArrayList<Long> fileSizes,
                                final ArrayList<Long> fileTimes,
                                final ArrayList<String> folderNames,
                                final ArrayList<String> folderIds,
                                int total, String query) {
        if (errNo != 0) {
            if (notifier != null) {
                notifier.onComplete(errNo);
            }
        }
        else {
            // errNo is always 0 on this path, so the save task, and the notifier after it, always
            // report success.
            FileListSaveTask task = new FileListSaveTask(this, fileNames, fileIds, fileSizes, fileTimes, errNo);
            new Thread(task).start();
        }
    }
}
