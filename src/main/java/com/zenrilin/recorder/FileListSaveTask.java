/*
 * Replaces the current drive's cloud records with a fresh listing, off the calling thread, and
 * then posts completion to BBApplication's handler when a notifier was given.
 */
package com.zenrilin.recorder;

import java.util.ArrayList;

class FileListSaveTask implements Runnable {

    final FileListHandler handler;
    final ArrayList fileNames;
    final ArrayList fileIds;
    final ArrayList fileSizes;
    final ArrayList fileTimes;
    final int errNo;

    FileListSaveTask(final FileListHandler handler,
                            final ArrayList fileNames,
                            final ArrayList fileIds,
                            final ArrayList fileSizes,
                            final ArrayList fileTimes,
                            final int errNo) {

        this.handler = handler;
        this.fileNames = fileNames;
        this.fileIds = fileIds;
        this.fileSizes = fileSizes;
        this.fileTimes = fileTimes;
        this.errNo = errNo;
    }

    @Override
    public void run() {
        AppUtils.setHighPriority();

        // Old rows are deleted first, so files that are no longer listed leave no record. The
        // delete and the inserts that follow are separate provider calls.
        CloudSyncManager.recordTable.delete(
                "CloudDrive=?", new String[]{ String.valueOf(
                        CloudSyncManager.getInstance().getCloudDriveType())});
        String fileName, fileId;
        // The lists are indexed together, so an id, size or time list shorter than fileNames
        // throws IndexOutOfBoundsException, and a null size or time throws when unboxed.
        // insertCloudRecord skips entries that lack a name, an id or a positive record time.
        for (int i = 0; i < fileNames.size(); i++) {
            fileName = (String)fileNames.get(i);
            fileId = (String)fileIds.get(i);
            CloudSyncManager.insertCloudRecord(fileName,
                    (Long) fileSizes.get(i),
                    (Long)fileTimes.get(i),
                    fileId);
        }
        if (handler.notifier != null) {
            Runnable notifier = new FileListDoneNotifier(this);
            try {
                BBApplication.getHandler().postDelayed(notifier, 10);
            }
            catch (Exception ex){

            }
        }
    }
}
