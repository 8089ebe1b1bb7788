/*
 * Second stage of syncWithCloud. Once the file list is saved, or has failed, it starts
 * SyncWorkerTask on a new thread with the chosen modes and the error code.
 */
package com.zenrilin.recorder;

class SyncStartHandler implements CloudSyncManager.CompletionCallback {

    final int syncUpMode;
    final int syncDownMode;
    final CloudSyncManager.SyncStatsCallback notifier;

    SyncStartHandler(final int syncUpMode, final int syncDownMode,
                     final CloudSyncManager.SyncStatsCallback notifier) {
        this.syncUpMode = syncUpMode;
        this.syncDownMode = syncDownMode;
        this.notifier = notifier;
    }

    @Override
    public void onComplete(final int errNo) {
        SyncWorkerTask task = new SyncWorkerTask(this, errNo);
        new Thread(task).start();
    }
}
