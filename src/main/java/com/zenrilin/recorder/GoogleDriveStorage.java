/*
 * Implements the CloudSyncManager backend for Google Drive. Lookups, listings, folder creation and
 * the task entry points first call init. init reuses the static Drive client when isConnected
 * holds; otherwise it signs in silently, checks that the email matches the stored account id, and
 * verifies the client with an about request. Metadata calls go through Tasks.call on one
 * single-thread executor, while listing and downloads block on threads of their own. Uploads
 * bypass the client: ResumableUpload speaks the resumable protocol over HttpURLConnection, driven
 * chunk by chunk from UploadThread. Every result travels back as a numeric code through the
 * CloudSyncManager callback interfaces.
 */
package com.zenrilin.recorder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.TeamDrive;
import com.google.api.services.drive.model.TeamDriveList;
import com.zenrilin.recorder.stub.GoogleSignInStub;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GoogleDriveStorage extends CloudSyncManager {

    /**
     * Only listFiles compares against this value. A remoteFolder equal to it selects the root view
     * instead of a folder query.
     */
    private static final String PATH_SEPARATOR = "/";
    private static final String DRIVE_SPACE = "drive";
    /**
     * Serves two purposes: it is the fields mask of the about request, so only the user object
     * comes back, and it is the corpora value of the file list queries.
     */
    private static final String USER_ID = "user";
    /**
     * These are partial-response masks, so the server returns only the named properties. Any File
     * getter for a property not listed here gives null.
     */
    private static final String FILE_FIELDS = "id, mimeType, name, size, createdTime, trashed, parents, teamDriveId, " +
            "capabilities(canAddChildren, canDeleteChildren, canListChildren)";
    private static final String FILE_LIST_FIELDS = "nextPageToken, files(id, mimeType, name, size, createdTime, trashed, " +
            "parents, teamDriveId, capabilities(canAddChildren, canDeleteChildren, canListChildren))";
    private static final String TEAM_DRIVE_LIST_FIELDS = "nextPageToken, teamDrives(id, name, createdTime, " +
            "capabilities(canAddChildren, canDeleteChildren, canListChildren))";
    /**
     * The drive.file scope, requested both at sign-in and for the credential. It covers files the
     * app created or opened.
     */
    public static final String DRIVE_FILE_SCOPE = "https://www.googleapis.com/auth/drive.file";
    /**
     * A single worker thread, so every Tasks.call request from this instance runs one at a time,
     * in submission order.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * These three fields are static, so all instances share the client, credential and account
     * name. disconnect clears all three, and isConnected needs all three to be set.
     */
    private static Drive driveService;
    private static GoogleAccountCredential credential;
    private static String accountName;

    /**
     * names and ids are parallel lists: the entry at index i of one belongs with index i of the
     * other.
     */
    private interface DriveListCallback {
        void onDrives(int errNo, ArrayList<String> names, ArrayList<String> ids, int retVal, String retStr);
    }

    // Escapes a value for use inside a quoted Drive query term.
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the escape characters added for
        // quotes are not doubled again; for example, it's becomes it\'s.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Collects every shared drive visible to the account, following nextPageToken until it is
     * null, then posts onDrives. The code is 0 with the lists when at least one drive was found,
     * 99 when none were (including when the first page failed), and 32 when authorization fails.
     */
    private void loadTeamDrives(final DriveListCallback notifier) {
        init(new CloudSyncManager.AuthCallback() {
            @Override
            public void onAuth(boolean success, int errNo, String errMsg) {
                if (!success) {
                    if (notifier != null) {
                        notifier.onDrives(32, null, null, 0, null);
                    }
                } else {
                    // The list calls block inside execute(), so paging runs on a fresh thread
                    // rather than on the caller's.
                    Thread t = new Thread(() -> {
                        ArrayList<String> names = new ArrayList<>();
                        ArrayList<String> ids = new ArrayList<>();
                        String pageToken = null;
                        do {
                            try {
                                TeamDriveList result = driveService.teamdrives().list()
                                        .setUseDomainAdminAccess(false)
                                        .setFields(TEAM_DRIVE_LIST_FIELDS)
                                        .setPageToken(pageToken)
                                        .execute();
                                // If a page carries no teamDrives list, this loop throws. The
                                // catch then ends paging but keeps whatever earlier pages added.
                                for (TeamDrive file : result.getTeamDrives()) {
                                    names.add(file.getName());
                                    ids.add(file.getId());
                                }
                                pageToken = result.getNextPageToken();
                            } catch (Exception e) {
                                // Any failure stops paging silently. The outcome code depends only
                                // on whether anything was collected.
                                pageToken = null;
                            }
                        } while (pageToken != null);
                        if (notifier != null) {
                            if (names.size() > 0) {
                                // Results are posted to the app handler with a 5 ms delay, so
                                // onDrives runs on the handler's thread rather than on this worker
                                // thread.
                                BBApplication.getHandler().postDelayed(() -> notifier.onDrives(0, names, ids, 0, null), 5);
                            } else {
                                BBApplication.getHandler().postDelayed(() -> notifier.onDrives(99, names, ids, 0, null), 5);
                            }
                        }
                    });
                    t.start();
                }
            }
        });
    }

    /**
     * A Drive item counts as a folder only when its MIME type is exactly the Drive folder type. A
     * null file or a null MIME type gives false.
     */
    private boolean isFolder(File f) {
        return (f != null && f.getMimeType() != null && f.getMimeType().equals("application/vnd.google-apps.folder"));
    }

    /**
     * Builds the static credential and Drive client for account, then proves them with an about
     * request and records the account's email in accountName. Failure codes are 13 if building
     * throws, 11 when no email comes back and 12 when the request fails. Success reports 0 and
     * sets the authorized preference.
     */
    private void initDriveService(final AuthCallback notifier, GoogleSignInAccount account, boolean isNew, final int newReqCode, String newAccountId, final Object newHandler, Object newData) {
        String errMsg = null;
        try {
            credential = GoogleAccountCredential.usingOAuth2(BBApplication.getContext(), Collections.singleton(
                    DRIVE_FILE_SCOPE));
            // The token is fetched for the selected account, so the account must be set before any
            // request is made.
            credential.setSelectedAccount(account.getAccount());
            // With the local server setting on, requests go to the stand-in with its test token.
            String localServer = CloudSyncManager.getLocalServer();
            driveService = new Drive.Builder(
                    AndroidHttp.newCompatibleTransport(),
                    new GsonFactory(),
                    localServer == null ? credential : GoogleSignInStub.requestInitializer())
                    .setRootUrl(localServer == null ? Drive.DEFAULT_ROOT_URL : "http://" + localServer + "/")
                    .setApplicationName(BBApplication.getContext().getString(com.android.cts.zenrilin.recorder.R.string.app_name))
                    .build();
        } catch(Exception e) {
            // Both fields are cleared together, so the check below sees the failed build even if
            // the credential had already been assigned.
            driveService = null;
            credential = null;
            errMsg = TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
        }
        if ((driveService == null) || (credential == null)) {
            if (notifier != null) {
                notifier.onAuth(false, 13, errMsg);
            }
        } else {
            // Listeners added without an executor run on the main thread, so onAuth is delivered
            // there.
            Tasks.call(executor, () -> (About)driveService.about()
                    .get()
                    .setFields(USER_ID)
                    .execute())
            .addOnSuccessListener(result -> {
                String errMsg1 = null;
                try {
                    // authorize calls disconnect before reaching this point. If getUser or the
                    // email read throws, accountName therefore stays null and the failure branch
                    // below runs.
                    accountName = result.getUser().getEmailAddress();
                } catch (Exception e) {
                    errMsg1 = TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
                }
                if ((accountName == null) || (accountName.length() <= 0)) {
                    driveService = null;
                    credential = null;
                    accountName = null;
                    BBApplication.getPreferences().edit().putBoolean("pref_item_google_authorized", false).apply();
                    if (notifier != null) {
                        notifier.onAuth(false, 11, errMsg1);
                    }
                } else {
                    // isLoggedIn reads this preference. Every failure path in this method sets it
                    // to false, so it tracks the outcome of the last verification.
                    BBApplication.getPreferences().edit().putBoolean("pref_item_google_authorized", true).apply();
                    if (notifier != null) {
                        notifier.onAuth(true, 0, null);
                    }
                }
            })
            .addOnFailureListener(error -> {
                driveService = null;
                credential = null;
                BBApplication.getPreferences().edit().putBoolean("pref_item_google_authorized", false).apply();
                // For a UserRecoverableAuthIOException with a handler, the handler is cast to Activity and started for
                // result with newReqCode, and the notifier is never called. If the cast or start
                // throws, nothing is reported at all.
                if (error instanceof UserRecoverableAuthIOException && newHandler != null) {
                    try {
                        ((Activity) newHandler).startActivityForResult(((UserRecoverableAuthIOException) error).getIntent(), newReqCode);
                    } catch(Exception ignored) {
                    }
                } else {
                    // An empty message falls back to toString, the same pattern used for the other
                    // errors in this class.
                    String errMsg1 = TextUtils.isEmpty(error.getMessage()) ? error.toString() : error.getMessage();
                    if (notifier != null) {
                        notifier.onAuth(false, 12, errMsg1);
                    }
                }
            });
        }
    }

    /**
     * Deletes by id on the executor and does no init of its own, so callers must authorize first;
     * driveService is read only when the call runs. Reports code 0 or 54 with the caller's
     * taskType and zero sizes.
     */
    final void deleteFile(final TransferCallback notifier, final long taskId,
                          final String fileName, final String cloudFileId, final int taskType) {
        // A delete's execute() returns no body, hence the Void cast.
        Tasks.call(executor, () -> (Void) driveService.files()
                .delete(cloudFileId)
                .setSupportsTeamDrives(true)
                .execute()).addOnSuccessListener(result -> {
            if (notifier != null) {
                notifier.onTransferDone(true, 0, taskType, taskId, fileName, 0, cloudFileId, 0, 0, null);
            }
        })
        .addOnFailureListener(error -> {
            if (notifier != null) {
                notifier.onTransferDone(true, 54, taskType, taskId, fileName, 0, cloudFileId, 0, 0, null);
            }
        });
    }

    /**
     * Sends a File that holds only the new name, so update changes the name and leaves other
     * metadata as it is. Reports 0 or 55, and passes newCloudFileName back in the last argument
     * either way.
     */
    final void renameFile(final TransferCallback notifier, final long taskId,
                          final String localFileName, final String cloudFileId, final String newCloudFileName, final int taskType) {
        // Like deleteFile, this does no init and relies on an already connected client.
        Tasks.call(executor, () -> {
            File n = new File()
                    .setName(newCloudFileName);
            return driveService.files()
                    .update(cloudFileId, n)
                    .setSupportsTeamDrives(true)
                    .execute();
        }).addOnSuccessListener(result -> {
            if (notifier != null) {
                notifier.onTransferDone(true, 0, taskType, taskId, localFileName, 0, cloudFileId, 0, 0, newCloudFileName);
            }
        })
        .addOnFailureListener(error -> {
            if (notifier != null) {
                notifier.onTransferDone(true, 55, taskType, taskId, localFileName, 0, cloudFileId, 0, 0, newCloudFileName);
            }
        });
    }

    /**
     * Streams one file's content into local storage on a new thread and reports progress and the
     * outcome through notifier from that thread. The codes are 81 when there is no input stream,
     * 83 when there is no output, 2 for cancelled, 3 when sync is disallowed, 82 for a read error
     * and 84 for a short or failed copy. Once the output is open, every outcome but success
     * deletes the local file.
     */
    final void downloadFile(final TransferCallback notifier, final long taskId,
                            final String localFileName, final String cloudFileId, final long fileSize, final int taskType) {
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                // Any exception while opening leaves is null, which is reported below as 81.
                try {
                    is = driveService.files()
                            .get(cloudFileId)
                            .setSupportsTeamDrives(true)
                            .executeMediaAsInputStream();
                } catch(Exception ignored) {
                }
                if (is == null) {
                    if (notifier != null) {
                        notifier.onTransferDone(true, 81, taskType, taskId, localFileName, fileSize, cloudFileId, 0, 0, null);
                    }
                    return;
                }
                OutputStream os = StorageManager.getInstance().openOutputStream(localFileName, false);
                // The output could not be opened: this is reported as 83, and the local file is
                // left untouched.
                if (os == null) {
                    if (notifier != null) {
                        notifier.onTransferDone(true, 83, taskType, taskId, localFileName, fileSize, cloudFileId, 0, 0, null);
                    }
                } else {
                    // Progress is reported every fileSize/100 bytes, clamped to the range 100 KiB
                    // to 300 KiB. A 20 MiB file gives 209715 bytes, which is every third full
                    // buffer. A 5 MiB file gives 52428, which is raised to 102400, so every full
                    // buffer triggers a report.
                    long progressStep = fileSize/100;
                    if (progressStep < 100*1024) {
                        progressStep = 100*1024;
                    }
                    if (progressStep > 300*1024) {
                        progressStep = 300*1024;
                    }
                    byte[] buffer = new byte[100*1024];
                    long totalProcessed = 0;
                    long lastNotified = 0;
                    // Each successful read resets isReadOK to true, so it ends false only when the
                    // last read threw.
                    boolean isReadOK = false;
                    boolean isCopyOK = true;
                    boolean isCancelled = false;
                    boolean isTaskForbidden = false;
                    // Each pass reads at most one buffer, writes it, then handles progress and the
                    // sync check. Every exit from the loop is a break.
                    for (;;) {
                        int readSize;
                        try {
                            readSize = is.read(buffer);
                            isReadOK = true;
                        } catch (Exception e) {
                            readSize = 0;
                            isReadOK = false;
                        }
                        // stops on end of stream as well as on a write error
                        if (readSize <= 0) {
                            isCopyOK = false;
                            break;
                        }
                        try {
                            os.write(buffer, 0, readSize);
                        } catch(Exception e) {
                            isCopyOK = false;
                            break;
                        }
                        totalProcessed += readSize;
                        if (notifier != null && totalProcessed - lastNotified >= progressStep) {
                            // If the notifier returns false, the download is cancelled.
                            // lastNotified moves only when a notification was actually sent.
                            if (!notifier.onTransferDone(false, 0, taskType, taskId, localFileName, fileSize, cloudFileId, totalProcessed, 0, null)) {
                                isCancelled = true;
                                break;
                            }
                            lastNotified = totalProcessed;
                        }
                        // This is checked after every buffer, so a sync that is no longer allowed
                        // stops within one read.
                        if (!CloudSyncManager.canSyncNow()) {
                            isTaskForbidden = true;
                            break;
                        }
                    }
                    // Success is checked first, so reaching fileSize wins even if the last pass
                    // was cancelled or forbidden. The reported count is then fileSize, not
                    // totalProcessed.
                    if (totalProcessed >= fileSize) {
                        if (notifier != null) {
                            notifier.onTransferDone(true, 0, taskType, taskId, localFileName, fileSize, cloudFileId, fileSize, 0, null);
                        }
                    } else if (isCancelled) {
                        // Each failure branch deletes the partly written file before reporting. os
                        // is closed only afterwards.
                        StorageManager.getInstance().deleteFile(localFileName);
                        if (notifier != null) {
                            notifier.onTransferDone(true, 2, taskType, taskId, localFileName, fileSize, cloudFileId, totalProcessed, 0, null);
                        }
                    } else if (isTaskForbidden) {
                        StorageManager.getInstance().deleteFile(localFileName);
                        if (notifier != null) {
                            notifier.onTransferDone(true, 3, taskType, taskId, localFileName, fileSize, cloudFileId, totalProcessed, 0, null);
                        }
                    } else if (!isReadOK) {
                        StorageManager.getInstance().deleteFile(localFileName);
                        if (notifier != null) {
                            notifier.onTransferDone(true, 82, taskType, taskId, localFileName, fileSize, cloudFileId, totalProcessed, 0, null);
                        }
                    } else if (!isCopyOK) {
                        StorageManager.getInstance().deleteFile(localFileName);
                        if (notifier != null) {
                            notifier.onTransferDone(true, 84, taskType, taskId, localFileName, fileSize, cloudFileId, totalProcessed, 0, null);
                        }
                    } else {
                        StorageManager.getInstance().deleteFile(localFileName);
                        if (notifier != null) {
                            notifier.onTransferDone(true, 99, taskType, taskId, localFileName, fileSize, cloudFileId, totalProcessed, 0, null);
                        }
                    }
                    try {
                        os.close();
                    } catch (Exception ignored) {
                    }
                }
                // The input stream is closed on both the failed-output path and the copy path. The
                // early return above happens only when the stream was never opened.
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Runs one query for fileName directly under parentFolderId and returns the first match with
     * getTrashed() false. Codes: 32 when authorization fails, 51 when nothing matches or the request
     * fails.
     */
    @Override
    public void lookupFile(final OperationCallback notifier, final String parentFolderPath,
                           final String parentFolderId, final String fileName) {
        init(new CloudSyncManager.AuthCallback() {
            @Override
            public void onAuth(boolean success, final int errNo, final String errMsg) {
                if (!success) {
                    if (notifier != null) {
                        notifier.onOperationDone(32, null, 0, null);
                    }
                } else {
                    // Example: parent id abc and name it's.m4a give the query 'abc' in parents and
                    // name = 'it\'s.m4a'.
                    String query = "'" + escapeQueryValue(parentFolderId) + "' in parents and name = '" + escapeQueryValue(fileName) + "'";
                    // Only the first result page is read; nextPageToken is requested but not
                    // followed.
                    Tasks.call(executor, () -> (FileList)driveService.files()
                            .list()
                            .setSupportsTeamDrives(true)
                            .setIncludeTeamDriveItems(true)
                            .setSpaces(DRIVE_SPACE)
                            .setCorpora(USER_ID)
                            .setFields(FILE_LIST_FIELDS)
                            .setQ(query)
                            .setPageToken(null)
                            .execute())
                    .addOnSuccessListener(result -> {
                        File file = null;
                        try {
                            // getTrashed returns a Boolean, so a null value throws on unboxing.
                            // The catch then leaves file null, and the result is 51.
                            for (File f: result.getFiles()) {
                                if (!f.getTrashed()) {
                                    file = f;
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        if (file != null) {
                            if (notifier != null) {
                                notifier.onOperationDone(0, file.getId(), 0, null);
                            }
                        } else {
                            if (notifier != null) {
                                notifier.onOperationDone(51, null, 0, null);
                            }
                        }
                    })
                    .addOnFailureListener(error -> {
                        if (notifier != null) {
                            // Only this failure path passes the error message on. A no-match 51
                            // carries null.
                            String errMsg1 = error.getMessage();
                            notifier.onOperationDone(51, null, 0, errMsg1);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches one item's metadata by id, limited to FILE_FIELDS, and reports it as a CloudFileInfo
     * with code 0. It reports 32 when authorization fails and 51 with the error message when the
     * request fails.
     */
    @Override
    public void listFolder(final ItemCallback notifier, final String fileId) {
        init(new CloudSyncManager.AuthCallback() {
            @Override
            public void onAuth(boolean success, final int errNo, final String errMsg) {
                if (!success) {
                    if (notifier != null) {
                        notifier.onItemReady(32, null, 0, null);
                    }
                } else {
                    Tasks.call(executor, () -> (File)driveService.files()
                            .get(fileId)
                            .setSupportsTeamDrives(true)
                            .setFields(FILE_FIELDS)
                            .execute())
                    .addOnSuccessListener(file -> {
                        CloudFileInfo fileInfo = new CloudFileInfo();
                        fileInfo.isFolder = isFolder(file);
                        // isProtected carries the trashed flag.
                        fileInfo.isProtected = file.getTrashed();
                        fileInfo.fileName = file.getName();
                        fileInfo.cloudId = file.getId();
                        // Drive fills size only for items with binary content, so folders get 0
                        // instead of a getSize read.
                        fileInfo.fileSize = fileInfo.isFolder ? 0 : file.getSize();
                        // DateTime.getValue gives milliseconds since the epoch.
                        fileInfo.fileTime = file.getCreatedTime().getValue();
                        if (notifier != null) {
                            notifier.onItemReady(0, fileInfo, 0, null);
                        }
                    })
                    .addOnFailureListener(error -> {
                        if (notifier != null) {
                            notifier.onItemReady(51, null, 0, error.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Lists one folder's immediate children, split into files (name, id, size, created time) and
     * folders (name, id). For a remoteFolder of "/", the result is instead a root view: My Drive
     * plus every shared drive as folders, and no files. The codes are 32 for authorization
     * failure, 98 for an empty remoteFolder, 43 if any page fails, and 0 otherwise. Results are
     * posted to the app handler.
     */
    @Override
    public void listFiles(final FileListCallback notifier, final String remoteRoot, final String remoteFolder, final int maxCount) {
        init(new CloudSyncManager.AuthCallback() {
            @Override
            public void onAuth(boolean success, final int errNo, final String errMsg) {
                if (!success) {
                    if (notifier != null) {
                        notifier.onFileListReady(32, null, null, null, null, null, null, 0, null);
                    }
                } else if(TextUtils.isEmpty(remoteFolder)) {
                    if (notifier != null) {
                        notifier.onFileListReady(98, null, null, null, null, null, null, 0, null);
                    }
                } else {
                    // The paged list calls block, so they run on a new thread, and the results are
                    // posted back to the handler.
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<String> fileNames = new ArrayList<>();
                            ArrayList<String> fileIds = new ArrayList<>();
                            ArrayList<Long> fileSizes = new ArrayList<>();
                            ArrayList<Long> fileTimes = new ArrayList<>();
                            ArrayList<String> folderNames = new ArrayList<>();
                            ArrayList<String> folderIds = new ArrayList<>();
                            int count = 0;
                            boolean isError = false;
                            String nextPageToken = null;
                            boolean isRootRequest = remoteFolder.equals(PATH_SEPARATOR);
                            if (isRootRequest) {
                                folderNames.add(BBApplication.getContext().getString(com.android.cts.zenrilin.recorder.R.string.cloud_google_root_path));
                                // root is Drive's alias for the user's My Drive. It is listed
                                // first, under the localized root label.
                                folderIds.add("root");
                                loadTeamDrives(new DriveListCallback() {
                                    @Override
                                    public void onDrives(int errNo, ArrayList<String> names, ArrayList<String> ids, int retVal, String retStr) {
                                        // A team drive failure (code 99) is not an error here: the
                                        // result is still 0, with only the My Drive entry.
                                        if (errNo == 0) {
                                            for (int i = 0; i < names.size(); i++) {
                                                folderNames.add(names.get(i));
                                                folderIds.add(ids.get(i));
                                            }
                                        }
                                        if (notifier != null) {
                                            // The root result leaves the four file lists empty.
                                            // loadTeamDrives calls init again, which returns at
                                            // once because the connection is already up.
                                            BBApplication.getHandler().postDelayed(() -> notifier.onFileListReady(0, fileNames, fileIds, fileSizes, fileTimes, folderNames, folderIds, 0, null), 5);
                                        }
                                    }
                                });
                            } else {
                                // Here remoteFolder is a folder id, not a path, and it is escaped
                                // the same way as in the lookup query.
                                String query = "'" + escapeQueryValue(remoteFolder) + "' in parents";
                                do {
                                    FileList result = null;
                                    try {
                                        result = driveService.files()
                                                .list()
                                                .setSupportsTeamDrives(true)
                                                .setIncludeTeamDriveItems(true)
                                                .setSpaces(DRIVE_SPACE)
                                                .setCorpora(USER_ID)
                                                .setFields(FILE_LIST_FIELDS)
                                                .setQ(query)
                                                .setPageToken(nextPageToken)
                                                .execute();
                                        for (File file: result.getFiles()) {
                                            // Entries with getTrashed() true are skipped, whether they are
                                            // files or folders.
                                            if (file.getTrashed()) {
                                                continue;
                                            }
                                            if (isFolder(file)) {
                                                folderNames.add(file.getName());
                                                folderIds.add(file.getId());
                                            } else {
                                                // Files with a null or empty name are left out and
                                                // do not count toward maxCount.
                                                String name = file.getName();
                                                if ((name != null) && (name.length() > 0)) {
                                                    // maxCount 0 means no limit. The limit caps only
                                                    // files, never folders, and later pages are still
                                                    // fetched. For example, maxCount 2 with five files
                                                    // keeps the first two returned, plus every folder.
                                                    if ((maxCount == 0) || (count < maxCount))  {
                                                        count++;
                                                        fileNames.add(name);
                                                        fileIds.add(file.getId());
                                                        fileSizes.add(file.getSize());
                                                        fileTimes.add(file.getCreatedTime().getValue());
                                                    }
                                                }
                                            }
                                        }
                                        nextPageToken = result.getNextPageToken();
                                    } catch (Exception e) {
                                        nextPageToken = null;
                                        isError = true;
                                    }
                                } while (nextPageToken != null);
                                if (!isError) {
                                    if (notifier != null) {
                                        BBApplication.getHandler().postDelayed(() -> notifier.onFileListReady(0, fileNames, fileIds, fileSizes, fileTimes, folderNames, folderIds, 0, null), 5);
                                    }
                                } else {
                                    if (notifier != null) {
                                        BBApplication.getHandler().postDelayed(() -> notifier.onFileListReady(43, null, null, null, null, null, null, 0, null), 5);
                                    }
                                }

                            }
                        }
                    };
                    Thread t = new Thread(r);
                    t.start();
                }
            }
        });
    }

    /**
     * Wraps the arguments in a RenameTask and hands it to init. The rename, or the name lookup
     * followed by the rename, runs only after authorization succeeds.
     */
    @Override
    protected void uploadChunk(final TransferCallback notifier, final long taskId,
                               final String localFileName, final String cloudFileId, final String newCloudFileName) {
        init(new RenameTask(this, notifier, taskId, localFileName, cloudFileId, newCloudFileName));
    }

    @Override
    public boolean isTaskAllowed() {
        return true;
    }

    /**
     * Passes cloudFileId to UploadTask as its lastSessionId and initOffset as the resume position.
     * Once authorized, UploadTask starts an UploadThread.
     */
    @Override
    protected void downloadChunk(final TransferCallback notifier, final long taskId,
                                 final String localFileName, final String cloudFileId, final long initOffset) {
        init(new UploadTask(this, notifier, taskId, localFileName, cloudFileId, initOffset));
    }
    /**
     * Hands off to DeleteTask through init. The task deletes by id, or looks the file up by name
     * first when the id is empty.
     */
    @Override
    protected void upload(final TransferCallback notifier, final long taskId,
                          final String localFileName, final String cloudFileId) {
        init(new DeleteTask(this, notifier, taskId, localFileName, cloudFileId));
    }

    /**
     * Hands off to NewUploadTask through init. After authorization it downloads into
     * localFileName, looking the id up by name when it is empty.
     */
    @Override
    protected void download(final TransferCallback notifier, final long taskId,
                            final String localFileName, final String cloudFileId, final long fileSize) {
        init(new NewUploadTask(this, notifier, taskId, localFileName, fileSize, cloudFileId));
    }

    /**
     * Folder id from preferences, empty when unset. It is the parent for lookups and for new
     * uploads in startSession.
     */
    @Override
    public  String getFolderId() {
        SharedPreferences preferences = BBApplication.getPreferences();
        return preferences.getString("pref_item_google_folder_id", "");
    }

    /**
     * Returns the stored folder path preference. Callers pass it as the parentFolderPath argument
     * of lookupFile.
     */
    @Override
    public  String getRootId() {
        return BBApplication.getPreferences().getString("pref_item_google_folder_path", "");
    }

    /**
     * No token exchange happens here; success is reported at once with "/".
     */
    @Override
    public void refreshToken(final ActionCallback notifier) {
        if (notifier != null) {
            notifier.onAction(0, "/", 0, null);
        }
    }

    /**
     * init passes this stored account id to authorize, which succeeds only if it equals the email
     * of the silently signed-in account.
     */
    @Override
    public String getAccessToken() {
        return BBApplication.getPreferences().getString("pref_item_google_account_id", "");
    }

    @Override
    public String getRefreshToken() {
        return BBApplication.getPreferences().getString("pref_item_google_account_name", "");
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    /**
     * Reads the preference written by initDriveService. The preference outlives the process,
     * unlike the static client that isConnected checks.
     */
    @Override
    public boolean isLoggedIn() {
        return BBApplication.getPreferences().getBoolean("pref_item_google_authorized", false);
    }

    /**
     * True only after initDriveService's about request has stored a non-empty email. Every failure
     * path there, and disconnect, clears these fields.
     */
    @Override
    public boolean isConnected() {
        return ((driveService != null) && (credential != null) && (accountName != null) && (accountName.length() > 0));
    }

    /**
     * The method is synchronized, but only the synchronous start of authorize runs under the lock.
     * The sign-in listener and the about request complete later.
     */
    @Override
    public synchronized void init(final AuthCallback notifier) {
        authorize(notifier, getAccessToken(), false, 0, null, null, null);
    }

    @Override
    public int getRetryCount() {
        return 1;
    }

    /**
     * Connects the static client for newAccountId, but an existing connection is reused regardless
     * of newAccountId. The codes are 1 for no account id, 2 if setup throws, and 5 when sign-in
     * fails. A signed-in email that differs gives 3 if silentSignIn finished at once and 4 if it
     * finished later. initDriveService adds its own codes.
     */
    @Override
    public synchronized void authorize(final AuthCallback notifier, String newAccountId, boolean isNew, final int newReqCode, String newSecretId,
            final Object newHandler, final Object newData) {
        // There is no network call when already connected, and onAuth runs synchronously on the
        // caller's thread.
        if (isConnected()) {
            if (notifier != null) {
                notifier.onAuth(true, 0, null);
            }
        } else {
            // Clearing first means a failed attempt below never leaves the previous client in
            // place.
            disconnect();

            if ((newAccountId == null) || (newAccountId.length() == 0)) {
                if (notifier != null) {
                    notifier.onAuth(false, 1, null);
                }
            } else {
                try {
                    // The sign-in options request the email, which is compared below, and the
                    // drive.file scope.
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .requestScopes(new Scope(DRIVE_FILE_SCOPE))
                            .build();

                    // With the local server setting on, the sign-in stand-in gives its test account.
                    Task<GoogleSignInAccount> task = CloudSyncManager.getLocalServer() != null ? GoogleSignInStub.silentSignIn()
                            : GoogleSignIn.getClient(BBApplication.getContext(), gso).silentSignIn();

                    // silentSignIn can return a task that has already completed. Its result is
                    // then read at once, under the lock.
                    if (task.isSuccessful()) {
                        GoogleSignInAccount account = task.getResult();
                        // The stored account id must equal the email exactly. A different
                        // signed-in account gives code 3 and leaves the client unset.
                        if (newAccountId.equals(account.getEmail())) {
                            initDriveService(notifier, account, isNew, newReqCode, newSecretId, newHandler, newData);
                        } else {
                            if (notifier != null) {
                                notifier.onAuth(false, 3, null);
                            }
                        }
                    } else {
                        // Otherwise the listener runs when sign-in completes, outside this
                        // method's lock.
                        task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                            @Override
                            public void onComplete(Task<GoogleSignInAccount> task) {
                                try {
                                    // getResult with ApiException.class rethrows a sign-in failure
                                    // as ApiException, which is reported as code 5.
                                    GoogleSignInAccount account = task.getResult(ApiException.class);
                                    if (newAccountId.equals(account.getEmail())) {
                                        initDriveService(notifier, account, isNew, newReqCode, newSecretId, newHandler, newData);
                                    } else {
                                        if (notifier != null) {
                                            notifier.onAuth(false, 4, null);
                                        }
                                    }
                                } catch(ApiException e) {
                                    if (notifier != null) {
                                        notifier.onAuth(false, 5, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Covers anything thrown while setting up sign-in or while handling an already
                    // completed task; this is reported as code 2.
                    if (notifier != null) {
                        notifier.onAuth(false, 2, TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
                    }
                }

            }
        }
    }

    /**
     * Clears only the in-memory client; the authorized preference keeps its value.
     */
    @Override
    public synchronized void disconnect() {
        driveService = null;
        credential = null;
        accountName = null;
    }

    /**
     * Reports success at once without contacting Drive.
     */
    @Override
    public void checkAccount(final StatusCallback notifier, final boolean isSlave) {
        if (notifier != null) {
            notifier.onStatus(true, 0, null);
        }
    }

    /**
     * Creates a folder named folderName under parentFolderId. It reports the new id with code 0,
     * 32 on authorization failure, or 42 with the error message.
     */
    @Override
    public void createFolder(final ResultCallback notifier, final String cloudRoot, final String parentFolderId, final String folderName) {
        init(new CloudSyncManager.AuthCallback() {
            @Override
            public void onAuth(boolean success, final int errNo, final String errMsg) {
                if (!success) {
                    if (notifier != null) {
                        notifier.onResult(32, null, 0, null);
                    }
                } else {
                    Tasks.call(executor, () -> {
                        File file = new File()
                                .setMimeType("application/vnd.google-apps.folder")
                                .setName(folderName)
                                .setParents(Collections.singletonList(parentFolderId));
                        // Only the id field is requested back, and that is all the success path
                        // reads.
                        return (File)driveService.files()
                                .create(file)
                                .setSupportsTeamDrives(true)
                                .setFields("id")
                                .execute();
                    }).addOnSuccessListener(result -> {
                        if (notifier != null) {
                            notifier.onResult(0, result.getId(), 0, null);
                        }
                    })
                    .addOnFailureListener(error -> {
                        if (notifier != null) {
                            notifier.onResult(42, null, 0, error.getMessage());
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getCloudDriveType() {
        return 1;
    }

    @Override
    public String getLocalRootPath() {
        return "/";
    }

    @Override
    public String getCloudRootPath() {
        return "/";
    }

    /**
     * Raw HttpURLConnection helpers for Drive's resumable upload. startSession opens a session,
     * uploadChunk sends one byte range and returns the next offset, and queryUploadedBytes asks
     * the server how far it got. All of them block, so they run on a worker thread such as
     * UploadThread.
     */
    static class ResumableUpload {
        /**
         * The size of the read buffer that UploadThread allocates, so each uploadChunk call
         * carries at most 1 MiB.
         */
        public static final int MAX_CHUNK_SIZE = 1024*1024;
        private static final int CONNECT_TIMEOUT_MS = 10000;
        private static final int READ_TIMEOUT_MS = 20000;

        // Escapes a value for use inside a JSON string literal.
        private static String escapeJson(String value) {
            // Backslashes are escaped first, then double quotes; for example, say "hi".m4a becomes
            // say \"hi\".m4a.
            return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
        }

        /**
         * Opens a resumable session for fileName under the folder id cloudRoot. It returns the
         * session URI from the Location header, or null on any exception or any response other
         * than 200.
         */
        public static String startSession(String cloudRoot, String fileName, long fileSize) {
            String sessionId = null;
            HttpURLConnection uploadSession = null;
            OutputStream os = null;
            try {
                // The metadata body, for example {"name": "a.m4a", "parents": ["xyz"]}.
                String body = "{\"name\": \"" + escapeJson(fileName) + "\", \"parents\": [\"" + escapeJson(cloudRoot) + "\"]}";
                // The same root as the Drive service: the local stand-in when that setting is on.
                String localServer = CloudSyncManager.getLocalServer();
                URL endPoint = new URL((localServer == null ? "https://www.googleapis.com" : "http://" + localServer)
                        + "/upload/drive/v3/files?uploadType=resumable");
                uploadSession = (HttpURLConnection)endPoint.openConnection();
                uploadSession.setRequestMethod("POST");
                // credential.getToken blocks on a token request, so this must not run on the main
                // thread. A null credential throws here and ends in a null return.
                uploadSession.setRequestProperty("Authorization", "Bearer "
                        + (localServer == null ? credential.getToken() : GoogleSignInStub.getToken()));
                String defaultMimeType = FileProvider.getMimeTypeForName(fileName);
                // These two headers describe the media that later PUTs will carry; this POST sends
                // only the JSON metadata.
                uploadSession.setRequestProperty("X-Upload-Content-Type", defaultMimeType);
                uploadSession.setRequestProperty("X-Upload-Content-Length", String.format(Locale.ENGLISH, "%d", fileSize));
                uploadSession.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                // body.getBytes() is also what is written below, so the declared length matches
                // the bytes sent.
                uploadSession.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", body.getBytes().length));
                uploadSession.setConnectTimeout(ResumableUpload.CONNECT_TIMEOUT_MS);
                uploadSession.setReadTimeout(ResumableUpload.READ_TIMEOUT_MS);
                uploadSession.setDoInput(true);
                uploadSession.setDoOutput(true);
                uploadSession.setUseCaches(false);

                os = uploadSession.getOutputStream();
                os.write(body.getBytes());
                os.close();
                // os is nulled after closing so that the finally block does not close it again;
                // uploadSession is handled the same way below.
                os = null;
                int responseCode = uploadSession.getResponseCode();
                // Any other response, including other 2xx codes, leaves sessionId null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    sessionId = uploadSession.getHeaderField("location");
                }

                uploadSession.disconnect();
                uploadSession = null;
            } catch (Exception ignored) {
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception ignored) {
                    }
                }
                if (uploadSession != null) {
                    try {
                        uploadSession.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }

            return sessionId;
        }

        // Returns the offset to continue from: the file size when done, 0 to start over, -1 on failure.
        private static long parseNextOffset(long fileSize, int responseCode, String httpResponseRange) {
            long nextOffset = -1;
            if ((responseCode == HttpURLConnection.HTTP_OK) ||
                    (responseCode == HttpURLConnection.HTTP_CREATED)) {
                // A 200 or 201 means the upload is complete.
                nextOffset = fileSize;
            } else if (responseCode == 308) {
                try {
                    // A 308 without a usable Range means the server holds no bytes, so the result
                    // becomes 0.
                    if ((httpResponseRange == null) || (httpResponseRange.length() < 3)) {
                        nextOffset = -1;
                    } else {
                        // The Range value ends with the last byte held: bytes=0-524287 gives
                        // 524287, so the next offset is 524288.
                        String endPos = httpResponseRange.substring(httpResponseRange.lastIndexOf("-") + 1);
                        nextOffset = Long.parseLong(endPos) + 1;
                    }
                } catch (Exception e) {
                    nextOffset = -1;
                }
                if (nextOffset < 0) {
                    nextOffset = 0;
                }
            } else if ((responseCode >= 400) && (responseCode < 500)) {
                nextOffset = 0;
            }
            return nextOffset;
        }

        /**
         * Sends buffer[0..bufferSize) as one PUT covering initOffset to initOffset+bufferSize-1,
         * and returns the server's next offset. That offset is fileSize when the upload is
         * complete, a resume point on 308, 0 to restart, and -1 on failure or when the listener
         * stops mid-chunk.
         */
        public static long uploadChunk(String sessionId, long fileSize, long initOffset, byte[] buffer, int bufferSize, GoogleDriveStorage.UploadProgressListener callback) {
            boolean isAborted = false;
            long nextOffset = -1;
            HttpURLConnection uploadSession = null;
            boolean isConnectError = false;
            try {
                // sessionId is the session URI from startSession, used directly as the PUT target.
                URL endPoint = new URL(sessionId);
                uploadSession = (HttpURLConnection)endPoint.openConnection();
                uploadSession.setRequestMethod("PUT");
                uploadSession.setRequestProperty("Content-Length", String.format(Locale.ENGLISH, "%d", bufferSize));
                // For example, initOffset 1048576, bufferSize 1048576 and fileSize 3000000 give
                // bytes 1048576-2097151/3000000.
                uploadSession.setRequestProperty("Content-Range", "bytes " + initOffset + "-" + (initOffset + bufferSize - 1) + "/" + fileSize);
                uploadSession.setConnectTimeout(ResumableUpload.CONNECT_TIMEOUT_MS);
                uploadSession.setReadTimeout(ResumableUpload.READ_TIMEOUT_MS);
                uploadSession.setDoInput(true);
                uploadSession.setDoOutput(true);
                uploadSession.setUseCaches(false);
                // A connect failure is recorded rather than thrown. The write is skipped, but the
                // response is still requested, and a failure there leaves -1.
                uploadSession.connect();
            } catch (Exception e) {
                isConnectError = true;
            }

            // The chunk is written in slices of fileSize/100, clamped to 100 KiB to 300 KiB, with
            // a progress callback after each slice. For fileSize 3000000 the slice is 102400, so a
            // 1 MiB chunk goes out as ten full slices plus one of 24576 bytes.
            int localFileRequestSize = (int)(fileSize/100);
            if (localFileRequestSize < 100*1024) {
                localFileRequestSize = 100*1024;
            }
            if (localFileRequestSize > 300*1024) {
                localFileRequestSize = 300*1024;
            }
            if (uploadSession != null) {
                if (!isConnectError) {
                    OutputStream os = null;
                    int progress = 0;
                    try {
                        os = uploadSession.getOutputStream();
                        for (;;) {
                            int progressStep = localFileRequestSize;
                            // The last slice is trimmed to whatever remains of bufferSize.
                            if (progressStep + progress > bufferSize) {
                                progressStep = bufferSize - progress;
                            }
                            try {
                                os.write(buffer, progress, progressStep);
                                progress += progressStep;
                                // A false return after the final slice is not an abort; the
                                // response is still read.
                                if ((callback != null) && !callback.onProgress(fileSize, initOffset, bufferSize, progress)) {
                                    // stopped by the listener before the whole chunk was sent
                                    isAborted = (progress < bufferSize);
                                    break;
                                }
                            } catch(Exception e) {
                                // A write failure stops sending but still falls through to reading
                                // the response.
                                break;
                            }
                            if (progress >= bufferSize) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        os = null;
                    }
                    if (os != null) {
                        try {
                            os.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                // After an early stop, no response is read and the result stays -1.
                if (!isAborted) {
                    try {
                        int responseCode = uploadSession.getResponseCode();
                        String httpResponseRange = uploadSession.getHeaderField("range");
                        // On a 5xx the server is asked how much it holds. A failure, an answer of
                        // 0, or no progress past initOffset all become -1.
                        if ((responseCode >= 500) && (responseCode < 600)) {
                            // Query uploaded bytes
                            nextOffset = queryUploadedBytes(sessionId, fileSize);
                            if ((nextOffset <= 0) || (nextOffset == initOffset)) {
                                nextOffset = -1;
                            }

                        } else {
                            nextOffset = parseNextOffset(fileSize, responseCode, httpResponseRange);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            if (uploadSession != null) {
                try {
                    uploadSession.disconnect();
                } catch (Exception ignored) {
                }
            }
            return nextOffset;
        }

        /**
         * Asks the session how many bytes it holds, without sending data. It returns the same
         * kinds of offsets as parseNextOffset, or -1 if the request fails.
         */
        public static long queryUploadedBytes(String sessionId, long fileSize) {
            long nextOffset = -1;
            HttpURLConnection queryRequest = null;
            try {
                URL endPoint = new URL(sessionId);
                queryRequest = (HttpURLConnection)endPoint.openConnection();
                queryRequest.setRequestMethod("PUT");
                queryRequest.setRequestProperty("Content-Length", "0");
                queryRequest.setRequestProperty("Content-Range", "bytes */" + fileSize);
                queryRequest.setConnectTimeout(ResumableUpload.CONNECT_TIMEOUT_MS);
                queryRequest.setReadTimeout(ResumableUpload.READ_TIMEOUT_MS);
                queryRequest.setDoInput(true);
                queryRequest.setDoOutput(false);
                queryRequest.setUseCaches(false);
                queryRequest.connect();

                int responseCode = queryRequest.getResponseCode();
                String httpResponseRange = queryRequest.getHeaderField("range");
                nextOffset = parseNextOffset(fileSize, responseCode, httpResponseRange);

                queryRequest.disconnect();
                queryRequest = null;
            } catch (Exception ignored) {
            } finally {
                if (queryRequest != null) {
                    try {
                        queryRequest.disconnect();
                    } catch (Exception ignored) {
                    }
                }
            }
            return nextOffset;
        }

        public static void cancelSession(String sessionId) {
        }

        private ResumableUpload() {
        }
    }

    /**
     * Returning false stops sending the rest of the current chunk.
     */
    interface UploadProgressListener {
        boolean onProgress(long fileSize, long initOffset, int bufferSize, int progress);
    }
}
