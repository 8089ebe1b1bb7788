/*
 * Progress listener that ResumableUpload.uploadChunk calls after each slice it writes, on the
 * UploadThread itself. It reports initOffset plus the slice progress as a type 1 progress event. A
 * false answer from the notifier sets the shared cancelled flag, which UploadThread reads after
 * uploadChunk returns.
 */
package com.zenrilin.recorder;

import java.util.concurrent.atomic.AtomicReference;

class UploadChunkListener implements GoogleDriveStorage.UploadProgressListener {

    final UploadThread thread;
    final long fileSize;
    final AtomicReference cancelled;

    UploadChunkListener(final UploadThread thread, final long fileSize,
                        final AtomicReference cancelled) {
        this.thread = thread;
        this.fileSize = fileSize;
        this.cancelled = cancelled;
    }

    @Override
    public boolean onProgress(long fileSize, long initOffset, int bufferSize, int progress) {
        boolean result = true;
        UploadTask task = thread.task;
        if (task.notifier != null) {
            // this.fileSize is reported rather than the parameter; UploadThread passes the same
            // value to both.
            if (!task.notifier.onTransferDone(false, 0, 1, task.taskId,
                    task.fileName, this.fileSize, null, initOffset + progress, 0, null)) {
                result = false;
                cancelled.set(Boolean.TRUE);
            }
        }
        return result;
    }
}
