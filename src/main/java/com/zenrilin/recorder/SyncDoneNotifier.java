/*
 * Carries the task counts from SyncWorkerTask to its SyncStatsCallback. The worker posts it to
 * BBApplication's handler once planning ends, so the callback runs there and not on the worker
 * thread.
 */
package com.zenrilin.recorder;

class SyncDoneNotifier implements Runnable {

    final SyncWorkerTask syncTask;
    final int uploadTasks;
    final int downloadTasks;
    final int renameCloudTasks;
    final int deleteCloudTasks;
    final int updateCloudTasks;
    final int deleteLocalTasks;

    SyncDoneNotifier(final SyncWorkerTask syncTask, final int uploadTasks, final int downloadTasks,
                     final int renameCloudTasks,
                     final int deleteCloudTasks, final int updateCloudTasks, final int deleteLocalTasks) {
        this.syncTask = syncTask;
        this.uploadTasks = uploadTasks;
        this.downloadTasks = downloadTasks;
        this.renameCloudTasks = renameCloudTasks;
        this.deleteCloudTasks = deleteCloudTasks;
        this.updateCloudTasks = updateCloudTasks;
        this.deleteLocalTasks = deleteLocalTasks;
    }

    @Override
    public void run() {
        // The worker's error code goes in the type argument. When that code is nonzero, every
        // count is 0, because the worker skipped both passes.
        syncTask.handler.notifier.onSyncStats(syncTask.errNo,
                uploadTasks, downloadTasks, renameCloudTasks, deleteCloudTasks, updateCloudTasks, deleteLocalTasks);
    }
}
