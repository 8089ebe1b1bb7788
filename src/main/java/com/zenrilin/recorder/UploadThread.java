/*
 * Uploads one local file to Drive through ResumableUpload, on its own thread. It opens the file
 * and decides whether to resume the saved session at task.initOffset or start a new one. It then
 * loops: seek to the server's next offset, read up to 1 MiB, send it, and save the session and
 * offset through CloudSyncManager.updateTaskProgress. Once the server holds every byte, it looks
 * the file up by name to report its Drive id. Any other outcome ends in a single onTransferDone,
 * whose code is chosen by the ordered checks at the end.
 */
package com.zenrilin.recorder;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicReference;

class UploadThread extends Thread {

    final UploadTask task;

    UploadThread(final UploadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        boolean isSessionReset = false;
        boolean isSessionIdNew;
        boolean isReadOK = true;
        boolean isTaskForbidden = false;
        boolean isChunkDone = true;
        boolean isTaskFailed = false;
        long fileSize;
        long position;
        String sessionId;
        ParcelFileDescriptor inputFileDescriptor = StorageManager.getInstance().openFileDescriptor(task.fileName, true, false);
        FileInputStream is;
        if (inputFileDescriptor != null) {
            is = new ParcelFileDescriptor.AutoCloseInputStream(inputFileDescriptor);
            // getStatSize gives -1 when the size is unknown. Like an empty file, that skips the
            // upload and ends as code 52.
            fileSize = inputFileDescriptor.getStatSize();
        } else {
            fileSize = 0;
            is = null;
        }
        if ((is != null) && (fileSize > 0)) {
            String lastSessionId = null;
            // An offset at or past fileSize gives no session at all, an offset of 0 or less starts
            // a new session, and anything in between reuses the saved one. For example, initOffset
            // 2097152 on a 3000000-byte file resumes there.
            if ((task.lastSessionId != null) &&
                    (task.lastSessionId.length() > 0)) {
                position = task.initOffset;
                // In this case sessionId ends up null and isSessionIdNew false, so nothing is sent
                // and the final checks fall through to code 99.
                if (position >= fileSize) {
                    position = 0;
                    isSessionIdNew = false;
                } else if (position <= 0) {
                    position = 0;
                    isSessionIdNew = true;
                } else {
                    lastSessionId = task.lastSessionId;
                    isSessionIdNew = false;
                }
            } else {
                position = 0;
                isSessionIdNew = true;
            }
            sessionId = isSessionIdNew
                    ? GoogleDriveStorage.ResumableUpload.startSession(task.storage.getFolderId(), task.fileName, fileSize)
                    : lastSessionId;
        } else {
            position = 0;
            sessionId = null;
            isSessionIdNew = false;
        }
        // Shared with each UploadChunkListener, and set when the notifier refuses a progress
        // update.
        AtomicReference cancelledRef = new AtomicReference<Boolean>(Boolean.FALSE);
        if ((sessionId != null) && (sessionId.length() > 0)) {
            byte[] chunk = new byte[GoogleDriveStorage.ResumableUpload.MAX_CHUNK_SIZE];
            while (true) {
                int chunkBytes;
                try {
                    // Seeking on every pass makes the next read start at the offset the server
                    // reported, which can be less than what was sent.
                    is.getChannel().position(position);
                    chunkBytes = is.read(chunk);
                    isReadOK = true;
                } catch (Exception e) {
                    chunkBytes = 0;
                    isReadOK = false;
                }
                // No bytes means either end of file before the server confirmed completion or a
                // read error; isReadOK tells the two apart at the end.
                if (chunkBytes <= 0) {
                    isChunkDone = false;
                    break;
                }
                position = GoogleDriveStorage.ResumableUpload.uploadChunk(
                        sessionId, fileSize, position, chunk, chunkBytes,
                        new UploadChunkListener(this, fileSize, cancelledRef));
                // For example, uploading 3000000 bytes from 0, the first reply is 1048576 and the
                // second 2097152; both are saved and the loop continues. The third reply, 3000000,
                // ends the loop and leads to the lookup.
                if (position > 0) {
                    if (position < fileSize) {
                        // Stores the session URI and offset so that a later task can resume from
                        // this point.
                        CloudSyncManager.updateTaskProgress(task.taskId, sessionId, position);
                        if (!(Boolean) cancelledRef.get()) {
                            if (CloudSyncManager.canSyncNow()) {
                                continue;
                            }
                            isTaskForbidden = true;
                        }
                    }
                    break;
                }
                // A -1 comes from a failed request, a stalled 5xx recovery, or the listener
                // stopping mid-chunk. The cancelled flag is checked before isTaskFailed when
                // reporting, so a stop still gives code 2.
                if (position < 0) {
                    isTaskFailed = true;
                    break;
                }
                // the session has to be restarted from the beginning
                CloudSyncManager.updateTaskProgress(task.taskId, null, 0);
                isSessionReset = true;
                isChunkDone = false;
                break;
            }
        }

        // The input stream wraps this descriptor, so closing the descriptor releases both.
        if (inputFileDescriptor != null) {
            try {
                inputFileDescriptor.close();
            } catch (Exception ignored) {
            }
        }

        CloudSyncManager.TransferCallback notifier = task.notifier;
        if (notifier != null) {
            // The checks run in this order, and only the first match is reported. After a failed
            // chunk, position carries -1.
            if ((fileSize > 0) && (position >= fileSize)) {
                UploadCompleteCallback pasteCallback = new UploadCompleteCallback(this, fileSize);
                // The upload response does not supply the Drive id, so the file is found by name
                // in the stored folder, and UploadCompleteCallback reports the result.
                task.storage.lookupFile(pasteCallback, task.storage.getRootId(), task.storage.getFolderId(), task.fileName);
            } else if (isSessionReset) {
                notifier.onTransferDone(true, 1, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else if (is == null) {
                notifier.onTransferDone(true, 71, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else if (fileSize <= 0) {
                notifier.onTransferDone(true, 52, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else if (isSessionIdNew && ((sessionId == null) || (sessionId.length() == 0))) {
                notifier.onTransferDone(true, 61, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else if ((Boolean) cancelledRef.get()) {
                notifier.onTransferDone(true, 2, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else if (isTaskForbidden) {
                notifier.onTransferDone(true, 3, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else if (isTaskFailed) {
                notifier.onTransferDone(true, 91, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else if (!isReadOK) {
                notifier.onTransferDone(true, 72, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else if (!isChunkDone) {
                notifier.onTransferDone(true, 74, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            } else {
                notifier.onTransferDone(true, 99, 1, task.taskId, task.fileName, fileSize, null, position, 0, null);
            }
        }
    }
}
