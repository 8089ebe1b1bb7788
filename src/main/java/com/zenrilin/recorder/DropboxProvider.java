/*
 * Connects the recorder's cloud sync to Dropbox through the Dropbox v2 Java client. One static
 * client is shared by all instances: authorize builds it with the token that init reads from
 * preferences, and disconnect clears it. Each network operation calls init on the caller's thread,
 * then runs its blocking API call on a new worker thread. Lookup, folder, listing and account
 * results are posted back through the application handler, while transfer, delete and move results
 * are reported directly from the worker thread. Paths are joined to a root folder path held in
 * preferences, and an interrupted session upload stores its session id and offset so a later call
 * can resume it.
 */
package com.zenrilin.recorder;

import android.os.ParcelFileDescriptor;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxUploader;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.zenrilin.recorder.stub.PlainHttpRequestor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxProvider extends CloudSyncManager {

    /**
     * Shared by every instance and every worker thread; it stays null until authorize runs and
     * becomes null again after disconnect, and isConnected only tests it.
     */
    private static DbxClientV2 client;

    /**
     * Passed as the text argument of the immediate refreshToken callback.
     */
    public static final String ROOT_ID_TAG = "zenrilin_root_id";
    public static final String PATH_SEPARATOR = "/";
    public static final String APP_FOLDER = "Apps/com.zenrilin.recorder";

    public static final String appKey = "YOUR_DROPBOX_APP_KEY";

    /**
     * Prefixes a relative item path with the stored root folder path. Lookup, download, session
     * upload, delete and move all use it, while createFolder joins parentId itself and listFiles
     * sends its path unjoined.
     */
    private String resolvePath(String path) {
        return AppUtils.joinPath(getRootId(), path);
    }

    /**
     * Maps a lone separator to the empty string so that listFiles can ask for the top folder; any
     * other value, null included, is returned unchanged.
     */
    private String normalizePath(String path) {
        if (path != null) {
            if (path.equals(PATH_SEPARATOR))
                return "";
        }
        return path;
    }

    @Override
    public void refreshToken(final ActionCallback notifier) {
        if (notifier != null)
            notifier.onAction(0, ROOT_ID_TAG, 0, null);
    }

    @Override
    public void authorize(AuthCallback notifier, final String token, final boolean silent,
                          final int id, final String path, final Object obj1, final Object obj2) {
        if (client == null) {
            String locale = Locale.getDefault().toString();
            // With the local server setting on, requests go to the stand-in on this machine.
            String localServer = CloudSyncManager.getLocalServer();
            // The client identifier is the app package name and the locale is the device default.
            // The HTTP layer switches on the local server setting, and the SDK retries a failed
            // request up to twice before the caller sees an exception.
            DbxRequestConfig config =
                    DbxRequestConfig.newBuilder(BBApplication.getContext().getPackageName()).withUserLocale(locale)
                            .withHttpRequestor(localServer == null ? StandardHttpRequestor.INSTANCE
                                    : new PlainHttpRequestor(localServer)).withAutoRetryEnabled(2).build();
            client = new DbxClientV2(config, token);
        }
        if (notifier != null) {
            if (client != null)
                notifier.onAuth(true, 0, null);
            else
                notifier.onAuth(false, 0, null);
        }
    }

    @Override
    public boolean isConnected() {
        return client != null;
    }

    @Override
    public boolean isLoggedIn() {
        // Comes only from a stored preference flag, so it can be true while isConnected is false.
        return BBApplication.getPreferences().getBoolean("pref_item_dropbox_authorized", false);
    }

    @Override
    public void checkAccount(final StatusCallback notifier, final boolean useWifiOnly) {
        // Reports success at once without contacting the server.
        if (notifier != null)
            notifier.onStatus(true, 0, null);
    }

    @Override
    public void lookupFile(final OperationCallback callback, final String parentPath,
                           final String parentId, final String name) {
        // Runs before the worker starts so the shared client exists when the worker uses it.
        init(null);

        Runnable handler = new Runnable() {
            public void run() {
                AppUtils.setHighPriority();
                String filePath = resolvePath(name);
                Metadata result = null;
                try {
                    // Exceptions are swallowed; result stays null, which is what selects status 51
                    // below.
                    result = client.files().getMetadata(filePath);
                } catch (Exception e) {
                }

                int status = (result == null) ? 51 : 0;
                String fileId = (result == null) ? "" :
                        (result instanceof FileMetadata) ? ((FileMetadata) result).getId() : ((FolderMetadata) result).getId();
                if (callback != null) {
                    final int status1 = status;
                    final String fileId1 = fileId;
                    Runnable handler1 = new Runnable() {
                        public void run() {
                            callback.onOperationDone(status1, fileId1, 0, null);
                        }
                    };
                    try {
                        // If posting throws, the exception is dropped and the callback is never
                        // called.
                        BBApplication.getHandler().postDelayed(handler1, 5L);
                    } catch (Exception e) {
                    }
                }
            }
        };

        (new Thread(handler)).start();
    }

    @Override
    public void createFolder(final ResultCallback callback, final String parentId,
                             final String fileId, final String name) {
        init(null);

        Runnable handler = new Runnable() {
            public void run() {
                AppUtils.setHighPriority();
                String filePath = AppUtils.joinPath(parentId, name);
                FolderMetadata result = null;
                try {
                    result = client.files().createFolder(filePath);
                } catch (Exception e) {
                }

                int status = (result == null) ? 42 : 0;
                if (callback != null) {
                    final int status1 = status;
                    Runnable handler1 = new Runnable() {
                        public void run() {
                            callback.onResult(status1, null, 0, null);
                        }
                    };
                    try {
                        BBApplication.getHandler().postDelayed(handler1, 5L);
                    } catch (Exception e) {
                    }
                }
            }
        };

        (new Thread(handler)).start();
    }

    @Override
    protected void download(final TransferCallback callback, final long taskId,
                            final String itemPath, final String fileId, final long size) {
        if (size <= 0) {
            if (callback != null)
                callback.onTransferDone(true, 52, 2, taskId, itemPath,
                        0, null, 0, 0, null);
            return;
        }
        init(null);

        Runnable handler = new Runnable() {
            public void run() {
                AppUtils.setHighPriority();
                String filePath = resolvePath(itemPath);
                DbxDownloader<FileMetadata> result = null;
                try {
                    // Opens the download; if the request throws, no downloader exists and the
                    // transfer ends with status 31.
                    result = client.files().download(filePath);
                } catch (Exception e) {
                }
                if (result == null) {
                    if (callback != null) {
                        callback.onTransferDone(true, 31, 2, taskId,
                                itemPath, size, fileId, 0, 0, null);
                    }
                    return;
                }

                InputStream inStr = result.getInputStream();

                // A missing response stream ends with status 81, and the downloader is closed
                // before returning.
                if (inStr == null) {
                    if (callback != null) {
                        callback.onTransferDone(true, 81,
                                2, taskId, itemPath, size, fileId, 0, 0, null);
                    }
                    try {
                        result.close();
                    } catch (Exception e) {
                    }
                    return;
                }

                long transferredLen = 0;
                // The progress step is one percent of the expected size, capped at 300 KB. For
                // example, size 10,000,000 gives a step of 100,000, and size 100,000,000 gives
                // 1,000,000, cut to 307,200. Below 100 bytes the step is 0, so every read reports.
                long chunkLen = size / 100;
                if (chunkLen > 307200)
                    chunkLen = 307200;

                // If the local file cannot be opened, the transfer ends with status 83 before
                // anything is read.
                OutputStream outStr = StorageManager.getInstance().openOutputStream(itemPath, false);
                boolean outErrorFlag = false;
                boolean readErrorFlag = false;
                boolean updateFlag = false;
                boolean cancelledFlag = false;
                boolean completeFlag = false;

                if (outStr != null) {
                    // Each read takes at most 100 KB.
                    byte[] buffer = new byte[1024 * 100];
                    int bytesRead;
                    long unreportedLen = 0;

                    while (true) {
                        try {
                            bytesRead = inStr.read(buffer);
                        } catch (Exception e) {
                            readErrorFlag = true;
                            break;
                        }
                        // A read into a non-empty buffer returns -1 only at end of stream, so the
                        // else branch marks the download complete.
                        if (bytesRead > 0) {
                            try {
                                outStr.write(buffer, 0, bytesRead);
                            } catch (Exception e) {
                                outErrorFlag = true;
                                break;
                            }
                            transferredLen += bytesRead;


                            try {
                                if (callback != null) {
                                    // Reports when at least one step has passed since the last
                                    // report. A false return from the callback is taken as a
                                    // cancel request.
                                    if (transferredLen - unreportedLen >= chunkLen) {
                                        unreportedLen = transferredLen;
                                        if (!callback.onTransferDone(false, 0, 2, taskId, itemPath, size, null,
                                                transferredLen, 0, null)) {
                                            cancelledFlag = true;
                                            break;
                                        }
                                    }
                                }
                                // When syncing is no longer allowed, the loop stops and the
                                // partial file is deleted with status 3.
                                if (!CloudSyncManager.canSyncNow()) {
                                    updateFlag = true;
                                    break;
                                }
                            } catch (Exception e) {
                                break;
                            }
                        } else {
                            completeFlag = true;
                            break;
                        }
                    }

                    try {
                        // The output is closed before the result is chosen so that the failure
                        // branches can delete the file.
                        outStr.close();
                    } catch (Exception e) {
                    }
                } else {
                    if (callback != null) {
                        callback.onTransferDone(true, 83,
                                2, taskId, itemPath, size, fileId, 0, 0, null);
                    }
                    try {
                        result.close();
                    } catch (Exception e) {
                    }
                    return;
                }

                // Precedence is cancel 2, sync stop 3, read error 82, write error 84, unfinished
                // 99, then success 0. Every non-success branch deletes the local file, so no
                // partial download is left behind, and only the cancel report passes a null file
                // id.
                if (cancelledFlag) {
                    StorageManager.getInstance().deleteFile(itemPath);
                    if (callback != null) {
                        callback.onTransferDone(true, 2, 2, taskId,
                                itemPath, size, null, transferredLen, 0, null);
                    }
                } else if (updateFlag) {
                    StorageManager.getInstance().deleteFile(itemPath);
                    if (callback != null) {
                        callback.onTransferDone(true, 3, 2, taskId,
                                itemPath, size, fileId, transferredLen, 0, null);
                    }
                } else if (readErrorFlag) {
                    StorageManager.getInstance().deleteFile(itemPath);
                    if (callback != null) {
                        callback.onTransferDone(true, 82, 2, taskId,
                                itemPath, size, fileId, transferredLen, 0, null);
                    }
                } else if (outErrorFlag) {
                    StorageManager.getInstance().deleteFile(itemPath);
                    if (callback != null) {
                        callback.onTransferDone(true, 84, 2, taskId,
                                itemPath, size, fileId, transferredLen, 0, null);
                    }
                } else if (!completeFlag) {
                    StorageManager.getInstance().deleteFile(itemPath);
                    if (callback != null) {
                        callback.onTransferDone(true, 99, 2, taskId, itemPath, size,
                                fileId, transferredLen, 0, null);
                    }
                } else if (callback != null) {
                    callback.onTransferDone(true, 0, 2, taskId, itemPath, size,
                            fileId, transferredLen, 0, null);
                }
                try {
                    // Closes the HTTP response on every path that reaches this point.
                    result.close();
                } catch (Exception e) {
                }
            }
        };

        (new Thread(handler)).start();
    }

    @Override
    protected void downloadChunk(final TransferCallback callback, final long taskId,
                                 final String itemPath, final String sessionId, final long sessionOffset) {
        init(null);

        Runnable handler = new Runnable() {
            public void run() {
                AppUtils.setHighPriority();

                // Resuming needs a non-empty session id and an offset above zero; an offset of 0
                // always starts a new session.
                boolean resumeFlag = (sessionId != null) && (sessionId.length() > 0) && (sessionOffset > 0);
                ParcelFileDescriptor descriptor =
                        StorageManager.getInstance().openFileDescriptor(itemPath, true, false);
                FileInputStream inStr;
                long fileSize;
                if (descriptor != null) {
                    // Closing this stream also closes the descriptor, so it is the only thing
                    // closed at the end.
                    inStr = new ParcelFileDescriptor.AutoCloseInputStream(descriptor);
                    fileSize = descriptor.getStatSize();
                } else {
                    fileSize = 0;
                    inStr = null;
                }

                String currentSessionId = "";
                String newFileId = "";
                long uploadedLen = 0;
                boolean cancelledFlag = false;
                boolean updateFlag = false;
                boolean readOkFlag = true;
                boolean writeOkFlag = true;
                boolean uploadErrorFlag = false;
                boolean sessionErrorFlag = false;

                // A missing or empty local file skips all network work and is reported below as
                // status 71 or 52.
                if (inStr != null && fileSize > 0) {
                    DbxUploader startUploader = null;

                    if (!resumeFlag) {
                        // start a new session with the first piece of the file
                        try {
                            startUploader = client.files().uploadSessionStart();
                        } catch (Exception e) {
                        }
                        UploadSessionStartResult startResult = null;
                        long firstLen = 0;
                        if (startUploader != null) {
                            // The first piece is at most 100 KB. A 50,000-byte file goes whole in
                            // the start call and skips the append loop, while a 1,000,000-byte
                            // file sends 102,400 bytes here.
                            firstLen = 102400;
                            if (fileSize <= 102400)
                                firstLen = fileSize;
                            try {
                                // Consumes exactly firstLen bytes from the stream, so the stream
                                // position stays equal to uploadedLen.
                                startResult = (UploadSessionStartResult) startUploader.uploadAndFinish(inStr, firstLen);
                            } catch (Exception e) {
                            }
                        }
                        if (startResult != null) {
                            currentSessionId = startResult.getSessionId();
                            uploadedLen = firstLen;
                        } else {
                            uploadedLen = 0;
                            currentSessionId = "";
                            // With no session, uploadedLen 0 is saved below with an empty id, so
                            // the next attempt starts over, and the report is status 31.
                            uploadErrorFlag = true;
                        }
                    } else {
                        long skippedLen = 0;
                        try {
                            // Moves the local stream to the saved offset so that the local
                            // position matches the session's position.
                            skippedLen = inStr.skip(sessionOffset);
                        } catch (Exception e) {
                        }
                        // A short skip means the local file no longer reaches the saved offset, so
                        // the session is dropped.
                        if (skippedLen != sessionOffset) {
                            uploadedLen = 0;
                            currentSessionId = "";
                            sessionErrorFlag = true;
                        } else {
                            currentSessionId = sessionId;
                            uploadedLen = sessionOffset;
                            // When the saved offset already equals the file size, no check is made
                            // and the code goes straight to finishing the session.
                            if (uploadedLen < fileSize) {
                                // append a small piece to check the offset the server holds:
                                // 0 = failed, 1 = offset corrected by the server, 2 = offset confirmed
                                int checkState;
                                DbxUploader checkUploader = null;
                                try {
                                    long remainingLen = fileSize - uploadedLen;
                                    int sizeOrder = remainingLen < 128 ? -1 : (remainingLen == 128 ? 0 : 1);
                                    // Opens an append at the saved offset; the server accepts it
                                    // only if the offset matches the length it already holds.
                                    checkUploader = client.files().uploadSessionAppendV2(new UploadSessionCursor(currentSessionId, uploadedLen));
                                } catch (Exception e) {
                                }
                                if (checkUploader != null) {
                                    OutputStream outStr = checkUploader.getOutputStream();
                                    byte[] buffer = new byte[128];
                                    try {
                                        // Reads up to 128 bytes, which advances the stream and
                                        // uploadedLen together.
                                        int bytesRead = inStr.read(buffer);
                                        if (bytesRead > 0) {
                                            outStr.write(buffer, 0, bytesRead);
                                            uploadedLen += bytesRead;
                                        }
                                    } catch (Exception e) {
                                    }
                                    // Nothing read, for example at end of file or after a read
                                    // error, counts as a failed check.
                                    if (uploadedLen > sessionOffset) {
                                        String errorMessage;
                                        try {
                                            checkUploader.finish();
                                            errorMessage = null;
                                        } catch (Exception e) {
                                            errorMessage = e.getMessage();
                                        }
                                        if (errorMessage == null) {
                                            // The offset was right and the bytes were accepted, so
                                            // the main loop continues from the new uploadedLen.
                                            checkState = 2;
                                        } else {
                                            try {
                                                checkUploader.abort();
                                            } catch (Exception e) {
                                            }
                                            // Reads the server's offset from the error text. The
                                            // index skips the 17 characters of the quoted key and
                                            // colon, and digits must follow at once, so
                                            // "correct_offset":4096 yields 4096. Any other
                                            // character ends the number, and no digits gives state
                                            // 0.
                                            int index = errorMessage.indexOf("\"correct_offset\":");
                                            if (index >= 0) {
                                                StringBuilder builder = new StringBuilder(24);
                                                index += 17;
                                                for (; index < errorMessage.length(); index++) {
                                                    char ch = errorMessage.charAt(index);
                                                    if (ch < '0' || ch > '9') {
                                                        break;
                                                    }
                                                    builder.append(ch);
                                                }
                                                long correctOffset;
                                                // A server offset is accepted only if it is below
                                                // the file size and differs from the local one.
                                                // uploadedLen then takes that value, but
                                                // sessionErrorFlag still skips the main loop. The
                                                // corrected offset is saved with the same session
                                                // and status 1 is reported, so the next call resumes
                                                // from it.
                                                if (builder.length() > 0
                                                        && (correctOffset = Long.valueOf(builder.toString())) < fileSize
                                                        && correctOffset != uploadedLen) {
                                                    uploadedLen = correctOffset;
                                                    checkState = 1;
                                                } else {
                                                    checkState = 0;
                                                }
                                            } else {
                                                checkState = 0;
                                            }
                                        }
                                    } else {
                                        checkState = 0;
                                    }
                                } else {
                                    checkState = 0;
                                }
                                // A failed check drops the session: offset 0 and an empty id are
                                // saved below, so the next attempt starts a new session.
                                if (checkState == 0) {
                                    uploadedLen = 0;
                                    currentSessionId = "";
                                    sessionErrorFlag = true;
                                } else if (checkState == 1) {
                                    sessionErrorFlag = true;
                                }
                            }
                        }
                        // Only an uploader from a new session stays non-null, to be closed after a
                        // successful finish.
                        startUploader = null;
                    }

                    // Appends only for a valid, unfinished session whose offset was not corrected.
                    if (!sessionErrorFlag && uploadedLen < fileSize
                            && currentSessionId != null && currentSessionId.length() > 0) {
                        // The progress step is the same as in download: one percent of the size,
                        // capped at 300 KB.
                        long chunkLen = fileSize / 100;
                        if (chunkLen > 307200)
                            chunkLen = 307200;
                        long reportedLen = 0;

                        // Each pass opens one append at the confirmed offset and streams 100 KB
                        // reads until about 512 KB have gone. When every read fills the buffer,
                        // the sixth read (614,400 bytes) crosses 524,288 and ends the pass.
                        while (uploadedLen < fileSize) {
                            DbxUploader uploader = null;
                            try {
                                uploader = client.files().uploadSessionAppendV2(new UploadSessionCursor(currentSessionId, uploadedLen));
                            } catch (Exception e) {
                            }
                            if (uploader == null) {
                                uploadErrorFlag = true;
                                break;
                            }
                            OutputStream outStr = uploader.getOutputStream();
                            byte[] buffer = new byte[1024 * 100];
                            long position = uploadedLen;
                            boolean moreFlag = false;

                            while (true) {
                                // Cleared before each read so that a throw from read leaves it
                                // false. A throw from write comes after it is set true, which lets
                                // the final report tell status 72 from 74.
                                readOkFlag = false;
                                int bytesRead;
                                try {
                                    bytesRead = inStr.read(buffer);
                                    // End of file ends the inner loop with moreFlag false, so this
                                    // append is the last one.
                                    if (bytesRead <= 0) {
                                        readOkFlag = true;
                                        break;
                                    }
                                    readOkFlag = true;
                                    outStr.write(buffer, 0, bytesRead);
                                    position += bytesRead;
                                } catch (Exception e) {
                                    writeOkFlag = false;
                                    break;
                                }

                                try {
                                    // Progress counts from the whole file, so a resumed upload
                                    // reports positions after the resumed offset.
                                    if (callback != null && position - reportedLen >= chunkLen) {
                                        reportedLen = position;
                                        if (!callback.onTransferDone(false, 0, 1, taskId, itemPath, fileSize, null,
                                                position, 0, null)) {
                                            cancelledFlag = true;
                                            break;
                                        }
                                    }
                                    if (!CloudSyncManager.canSyncNow()) {
                                        updateFlag = true;
                                        break;
                                    }
                                    // commit the append call every 512 KB
                                    if (position - uploadedLen >= 524288) {
                                        moreFlag = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                    break;
                                }
                            }
                            // The offset moves forward before the append is committed. If the
                            // commit fails, the saved offset may be ahead of the server, and the
                            // next resume's check compares it with the server.
                            uploadedLen = position;

                            boolean appendedFlag = false;
                            try {
                                uploader.finish();
                                appendedFlag = true;
                            } catch (Exception e) {
                            }
                            if (!appendedFlag) {
                                uploadErrorFlag = true;
                            }
                            // Another pass runs only after a committed append that stopped at the
                            // size limit. Cancel, sync stop, errors and end of file all leave the
                            // loop.
                            if (!appendedFlag || !moreFlag) {
                                break;
                            }
                        }
                    }

                    if (uploadedLen < fileSize) {
                        // An unfinished upload stores its session and offset so a later call can
                        // resume from them.
                        CloudSyncManager.updateTaskProgress(taskId, currentSessionId, uploadedLen);
                    } else {
                        UploadSessionCursor cursor = new UploadSessionCursor(currentSessionId, uploadedLen);
                        // Commits the session at the root-joined path, overwriting any existing
                        // file without renaming and stamping the current time as the
                        // client-modified time.
                        CommitInfo commitInfo = CommitInfo.newBuilder(resolvePath(itemPath)).withMode(WriteMode.OVERWRITE)
                                .withAutorename(Boolean.FALSE).withClientModified(new Date()).build();
                        DbxUploader finishUploader = null;
                        try {
                            finishUploader = client.files().uploadSessionFinish(cursor, commitInfo);
                        } catch (Exception e) {
                        }
                        if (finishUploader != null) {
                            FileMetadata metadata = null;
                            try {
                                metadata = (FileMetadata) finishUploader.finish();
                            } catch (Exception e) {
                            }
                            if (metadata != null) {
                                newFileId = metadata.getId();
                            } else {
                                uploadErrorFlag = true;
                            }
                        } else {
                            uploadErrorFlag = true;
                        }
                        // A non-empty file id means the commit worked.
                        if (newFileId != null && newFileId.length() != 0) {
                            if (startUploader != null) {
                                try {
                                    startUploader.close();
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            // keep the session, so the last piece is sent again next time
                            uploadedLen = fileSize - 128;
                            // Small files clamp to 0; for example, a 100-byte file gives -28,
                            // which becomes 0. Because a resume needs an offset above zero, the
                            // next call then starts a new session.
                            if (uploadedLen < 0)
                                uploadedLen = 0;
                            CloudSyncManager.updateTaskProgress(taskId, currentSessionId, uploadedLen);
                        }
                    }
                }

                if (inStr != null) {
                    try {
                        // Also releases the file descriptor.
                        inStr.close();
                    } catch (Exception e) {
                    }
                }

                if (callback != null) {
                    // Status precedence: 71 for no file, 52 for an empty file, 1 for session
                    // trouble. With a live session and no upload error it is 2 for cancel, 3 for
                    // sync stop, 72 for read, 74 for write, 0 with the new id on success and 99
                    // otherwise; any upload error or missing session gives 31.
                    if (descriptor == null) {
                        callback.onTransferDone(true, 71, 1, taskId, itemPath, 0, null, uploadedLen, 0, null);
                    } else if (fileSize <= 0) {
                        callback.onTransferDone(true, 52, 1, taskId, itemPath, 0, null, uploadedLen, 0, null);
                    } else if (sessionErrorFlag) {
                        callback.onTransferDone(true, 1, 1, taskId, itemPath, fileSize, null, uploadedLen, 0, null);
                    } else if (currentSessionId != null && currentSessionId.length() != 0 && !uploadErrorFlag) {
                        if (cancelledFlag) {
                            callback.onTransferDone(true, 2, 1, taskId, itemPath, fileSize, null, uploadedLen, 0, null);
                        } else if (updateFlag) {
                            callback.onTransferDone(true, 3, 1, taskId, itemPath, fileSize, null, uploadedLen, 0, null);
                        } else if (!readOkFlag) {
                            callback.onTransferDone(true, 72, 1, taskId, itemPath, fileSize, null, uploadedLen, 0, null);
                        } else if (!writeOkFlag) {
                            callback.onTransferDone(true, 74, 1, taskId, itemPath, fileSize, null, uploadedLen, 0, null);
                        } else if (newFileId != null && newFileId.length() > 0 && uploadedLen >= fileSize) {
                            callback.onTransferDone(true, 0, 1, taskId, itemPath, fileSize, newFileId, uploadedLen,
                                    0, null);
                        } else {
                            callback.onTransferDone(true, 99, 1, taskId, itemPath, fileSize, null, uploadedLen, 0, null);
                        }
                    } else {
                        callback.onTransferDone(true, 31, 1, taskId, itemPath, fileSize, null, uploadedLen, 0, null);
                    }
                }
            }
        };
        (new Thread(handler)).start();
    }

    @Override
    protected void upload(final TransferCallback callback, final long taskId,
                          final String itemPath, final String fileId) {
        init(null);

        Runnable handler = new Runnable() {
            public void run() {
                AppUtils.setHighPriority();

                String filePath = resolvePath(itemPath);
                Metadata result = null;

                try {
                    result = client.files().delete(filePath);
                } catch (Exception e) {
                }

                // If the first delete fails, a second try uses the alternate name found from the
                // recording time and text-file flag of itemPath.
                if (result == null) {
                    // The recording's newest cloud record names the alternate; "" means none.
                    String altPath = CloudSyncManager.getFileNameByRecord(ClipFile.getRecordTime(itemPath, null),
                            ClipFile.isTxtFile(itemPath));
                    // The alternate must be non-empty and differ from itemPath so the same delete
                    // is not repeated.
                    if ((altPath != null) && (altPath.length() > 0) && !altPath.equals(itemPath)) {
                        filePath = resolvePath(altPath);
                        try {
                            result = client.files().delete(filePath);
                        } catch (Exception e) {
                        }
                    }
                }

                int status = (result == null) ? 54 : 0;

                if (callback != null) {
                    callback.onTransferDone(true, status, 4, taskId, itemPath, 0, fileId, 0, 0, null);
                }
            }
        };
        (new Thread(handler)).start();
    }

    @Override
    protected void uploadChunk(final TransferCallback callback, final long itemId,
                               final String oldPath, final String fileId, final String newPath) {
        init(null);

        Runnable handler = new Runnable() {
            public void run() {
                AppUtils.setHighPriority();

                String oldFullPath = resolvePath(oldPath);
                String newFullPath = resolvePath(newPath);

                Metadata result = null;

                try {
                    result = client.files().move(oldFullPath, newFullPath);
                } catch (Exception e) {
                }

                // If the first move fails, the alternate name found from oldPath's recording time
                // is tried as the source.
                if (result == null) {
                    String altPath = CloudSyncManager.getFileNameByRecord(ClipFile.getRecordTime(oldPath, null),
                            ClipFile.isTxtFile(oldPath));
                    // The alternate is skipped when it is empty or equal to either end of the
                    // move, since that move would repeat the first attempt or change nothing.
                    if ((altPath != null) && (altPath.length() > 0) && !altPath.equals(oldPath) && !altPath.equals(newPath)) {
                        String oldFullPath2 = resolvePath(altPath);
                        try {
                            result = client.files().move(oldFullPath2, newFullPath);
                        } catch (Exception e) {
                        }
                    }
                }

                int status = (result == null) ? 55 : 0;
                if (callback != null) {
                    callback.onTransferDone(true, status, 3, itemId, oldPath, 0, fileId,
                            0, 0, newPath);
                }
            }
        };
        (new Thread(handler)).start();
    }

    @Override
    public synchronized void disconnect() {
        client = null;
    }

    @Override
    public void listFolder(final ItemCallback callback, final String fileId) {
        // Returns status 98 with no items, synchronously.
        if (callback != null) {
            callback.onItemReady(98, null, 0, null);
        }
    }
    
    @Override
    public void listFiles(final FileListCallback callback, final String filePath,
                          final String folderId, final int numLimit) {
        init(null);

        Runnable handler = new Runnable() {
            public void run() {
                AppUtils.setHighPriority();

                ArrayList<String> fileIds = new ArrayList<>();
                ArrayList<String> fileNames = new ArrayList<>();
                ArrayList<Long> fileSizes = new ArrayList<>();
                ArrayList<Long> fileTimes = new ArrayList<>();

                ArrayList<String> folderIds = new ArrayList<>();
                ArrayList<String> folderNames = new ArrayList<>();

                // Only the first listing call sets it. A failed continuation ends the loop with
                // the entries gathered so far and still reports status 0.
                boolean errorState = false;
                ListFolderResult result = null;

                try {
                    result = client.files().listFolder(normalizePath(filePath));
                } catch (Exception e) {
                    errorState = true;
                }

                int fileCount = 0;
                while (result != null) {
                    List<Metadata> list = result.getEntries();
                    for (int i = 0; i < list.size(); i++) {
                        Metadata item = list.get(i);
                        if (item instanceof FolderMetadata) {
                            FolderMetadata entry = (FolderMetadata) item;
                            folderIds.add(entry.getName());
                            folderNames.add(entry.getId());
                        } else {
                            FileMetadata entry = (FileMetadata) item;
                            if ((numLimit == 0) || (fileCount < numLimit)) {
                                fileCount++;
                                fileIds.add(entry.getName());
                                fileNames.add(entry.getId());
                                fileSizes.add(entry.getSize());
                                // Server-modified time in epoch milliseconds.
                                fileTimes.add((entry.getServerModified().getTime()));
                            }
                        }
                    }
                    if (result.getHasMore()) {
                        String cursor = result.getCursor();
                        result = null;
                        try {
                            result = client.files().listFolderContinue(cursor);
                        } catch (Exception e) {
                        }
                    } else
                        break;
                }
                // Status 43 comes with empty lists, since the loop never ran.
                final int status = errorState ? 43 : 0;
                if (callback != null) {
                    Runnable handler2 = new Runnable() {
                        public void run() {
                            callback.onFileListReady(status, fileIds, fileNames, fileSizes, fileTimes,
                                    folderIds, folderNames, 0, null);
                        }
                    };
                    try {
                        BBApplication.getHandler().postDelayed(handler2, 5L);
                    } catch (Exception e) {
                    }
                }
            }
        };
        (new Thread(handler)).start();
    }

    /**
     * Gets the current account's email, or "" on any failure, and posts it through the application
     * handler after 5 ms.
     */
    public void fetchAccountInfo(final StringCallback callback) {
        init(null);

        Runnable handler = new Runnable() {
            public void run() {
                AppUtils.setHighPriority();
                FullAccount account = null;
                try {
                    account = client.users().getCurrentAccount();
                } catch (Exception e) {
                }

                String name = (account == null) ? "" : account.getEmail();
                if (callback != null) {
                    Runnable handler2 = new Runnable() {
                        public void run() {
                            callback.onResult(name);
                        }
                    };
                    try {
                        BBApplication.getHandler().postDelayed(handler2, 5L);
                    } catch (Exception e) {
                    }
                }
            }
        };
        (new Thread(handler)).start();
    }

    @Override
    public int getCloudDriveType() {
        return 2;
    }

    @Override
    public String getAccessToken() {
        return BBApplication.getPreferences().getString("pref_item_dropbox_account_id", "");
    }

    @Override
    public String getFolderId() {
        return BBApplication.getPreferences().getString("pref_item_dropbox_folder_id", "");
    }

    @Override
    public String getRootId() {
        return BBApplication.getPreferences().getString("pref_item_dropbox_folder_path", "");
    }

    @Override
    public String getRefreshToken() {
        return BBApplication.getPreferences().getString("pref_item_dropbox_account_name", "");
    }

    @Override
    public String getCloudRootPath() {
        return "/";
    }

    @Override
    public String getLocalRootPath() {
        return APP_FOLDER;
    }

    @Override
    public int getRetryCount() {
        return 20;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isTaskAllowed() {
        return false;
    }

    @Override
    public synchronized void init(AuthCallback notifier) {
        authorize(notifier, getAccessToken(), false, 0, null, null, null);
    }

    /**
     * Receives the account email from fetchAccountInfo, or "" when the lookup fails.
     */
    public interface StringCallback {
        void onResult(final String name);
    }
}
