/*
 * Keeps one cloud-drive backend, chosen by the "pref_item_backup_cloud_drive" preference, and a
 * set of static helpers that read and write two content-provider tables. One table holds cloud
 * records, one per cloud file, keyed by drive, record time and text flag. The other is a queue of
 * sync tasks for upload, download, rename, update and delete jobs. A full sync goes syncWithCloud
 * → fetchFileList → FileListHandler, which rewrites this drive's records on a new thread, then
 * SyncStartHandler → SyncWorkerTask, which empties the queue, compares local files with the
 * records and queues new tasks. Except isCloudReady and toLocalPath, the helpers that reach
 * getInstance() use its result directly, so a drive type of 1 or 2 must be selected first.
 */
package com.zenrilin.recorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Subclasses are created only by getInstance(). The static members below act on that shared
 * backend and on the provider tables.
 */
public abstract class CloudSyncManager {

    public static final int NOTIFY_SUCCESS = 98;
    public static final int NOTIFY_PROGRESS = 99;

    /**
     * Modes for the upload pass of SyncWorkerTask. SKIP turns the pass off, and any value other
     * than DELETE_LOCAL or CLEAR uploads local files that have no cloud record.
     */
    public static final int SYNC_UP_SKIP = 10;
    public static final int SYNC_UP_UPLOAD_ALL = 11;
    public static final int SYNC_UP_DELETE_LOCAL = 12;
    public static final int SYNC_UP_CLEAR = 13;

    /**
     * Modes for the download pass of SyncWorkerTask, which acts only on cloud records that have no
     * matching local file. SKIP turns the pass off.
     */
    public static final int SYNC_DOWN_SKIP = 20;
    public static final int SYNC_DOWN_DOWNLOAD_ALL = 21;
    public static final int SYNC_DOWN_DELETE_LOCAL = 22;
    public static final int SYNC_DOWN_DELETE_CLOUD = 23;

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_FAILED = 3;

    /**
     * Error codes are grouped by their tens digit. None is 0, which the callbacks use for success.
     */
    public static final int ERR_QUOTA_FULL = 21;
    public static final int ERR_FILE_NOT_FOUND = 31;
    public static final int ERR_FILE_EXISTS = 32;
    public static final int ERR_SESSION_EXPIRED = 41;
    public static final int ERR_UPLOAD_FAILED = 42;
    public static final int ERR_DOWNLOAD_FAILED = 43;
    public static final int ERR_RENAME_FAILED = 51;
    public static final int ERR_DELETE_FAILED = 52;
    public static final int ERR_CONFLICT = 53;
    public static final int ERR_IO = 54;
    public static final int ERR_PERMISSION = 55;
    public static final int ERR_TIMEOUT = 61;
    public static final int ERR_CANCELLED = 62;
    public static final int ERR_AUTH = 71;
    public static final int ERR_TOKEN = 72;
    public static final int ERR_CHUNK = 73;
    public static final int ERR_MERGE = 74;
    public static final int ERR_HASH = 81;
    public static final int ERR_SIZE = 82;
    public static final int ERR_PATH = 83;
    public static final int ERR_NAME = 84;
    public static final int ERR_LIMIT = 91;

    /**
     * Package-private so FileListSaveTask and SyncWorkerTask can reuse it. It is queried and
     * deleted here by the CloudDrive, RecordTime and IsTxtFile columns.
     */
    static ContentQuery.ListQuery recordTable = new ContentQuery.ListQuery();
    /**
     * Used only to delete task rows, either by record key and TaskType or by id.
     */
    private static ContentQuery.ItemQuery taskTable = new ContentQuery.ItemQuery();

    /**
     * The current backend. getInstance() replaces it whenever the chosen drive type changes.
     */
    private static volatile CloudSyncManager instance;

    public abstract String getLocalRootPath();

    public abstract String getCloudRootPath();

    public abstract void init(AuthCallback notifier);

    public abstract void disconnect();

    protected abstract void upload(TransferCallback notifier, long taskId,
                                   String fileName, String cloudId);

    protected abstract void uploadChunk(TransferCallback notifier, long taskId,
                                        String sessionId, String chunkPart, String chunkNext);

    protected abstract void download(TransferCallback notifier, long taskId,
                                     String sessionId, String cloudId, long fileSize);

    protected abstract void downloadChunk(TransferCallback notifier, long taskId,
                                          String fileName, String cloudId,  long fileSize);

    public abstract void authorize(AuthCallback notifier, String clientId, boolean showAuthDialog,
                                   int portNo, String clientSecret, Object helper, Object extra);

    public abstract void refreshToken(ActionCallback notifier);

    public abstract String getAccessToken();

    public abstract String getRefreshToken();

    public abstract String getRootId();

    public abstract String getFolderId();

    public abstract void createFolder(ResultCallback notifier, String rootId, String folderName,
                                      String description);

    public abstract boolean isConnected();

    public abstract boolean isBusy();

    public abstract boolean isTaskAllowed();

    public abstract void checkAccount(StatusCallback notifier, boolean checkConstraints);

    public abstract int getCloudDriveType();

    public abstract boolean isLoggedIn();

    public abstract int getRetryCount();

    public abstract void lookupFile(OperationCallback notifier, String filePath, String targetPath,
                                    String description);

    public abstract void listFiles(FileListCallback notifier, String path, String query,
                                   int maxResults);

    public abstract void listFolder(ItemCallback notifier, String keyword);

    /**
     * The setting that points both SDKs at the local stand-in of their servers on this machine:
     * system property zenrilin.cloud.server as host:port, e.g. "localhost:8765". Null, the
     * default, keeps the real hosts.
     */
    public static String getLocalServer() {
        return System.getProperty("zenrilin.cloud.server");
    }

    /**
     * Returns the backend for the drive type stored in preferences, and rebuilds it when that type
     * differs from the cached one. Type 1 gives GoogleDriveStorage and type 2 gives
     * DropboxProvider. Any other value, including the default 0, returns null. The method is
     * synchronized, so two threads cannot both build or disconnect a backend.
     */
    public static synchronized CloudSyncManager getInstance() {
        CloudSyncManager ret = null;
        SharedPreferences pref = BBApplication.getPreferences();

        // The preference is stored as a string, and a value that is not an integer throws
        // NumberFormatException here.
        int currentDriveType = Integer.parseInt(pref.getString(
                "pref_item_backup_cloud_drive", String.valueOf(0)));

        // Example: with a cached backend of type 1 and the preference now "2", the old backend is
        // disconnected before the reference is cleared, and a DropboxProvider is built below.
        if (instance != null && instance.getCloudDriveType() != currentDriveType) {
            instance.disconnect();
            instance = null;
        }

        if (instance == null) {
            if (currentDriveType == 1) {
                instance = new GoogleDriveStorage();
            }
            else if (currentDriveType == 2) {
                instance = new DropboxProvider();
            }
        }

        ret = instance;
        return ret;
    }

    /**
     * Reads an integer from the provider through getType() on the base content URI with 6208
     * appended. getType() normally returns a MIME type string, but here the answer is parsed as an
     * int. A null answer gives 0, and a non-numeric one throws NumberFormatException.
     */
    public static int getSyncFlag() {
        int ret = 0;
        Uri uri;
        Context ctx = BBApplication.getContext();
        ContentResolver resolver = ctx.getContentResolver();
        uri = Uri.withAppendedPath(DbContract.BaseContract.CONTENT_URI, String.valueOf(6208));

        String strValue = resolver.getType(uri);
        if (strValue != null) {
            ret = Integer.parseInt(strValue);
        }
        return ret;
    }

    /**
     * Returns true only when a backend exists, reports that it is logged in, and has both a
     * non-empty access token and a non-empty folder id. Any missing piece gives false.
     */
    public static boolean isCloudReady() {
        boolean ret = false;
        CloudSyncManager mgr = CloudSyncManager.getInstance();
        if (mgr != null) {
            String accessToken = mgr.getAccessToken();
            String folderId = mgr.getFolderId();
            if (mgr.isLoggedIn() &&
                accessToken != null && accessToken.length() > 0 &&
                folderId != null && folderId.length() > 0) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * With the Wi-Fi-only preference on, which is its default when unset, only the TYPE_WIFI check
     * counts. With it off, only the check called with -1 counts.
     */
    public static boolean canSyncNow() {
        boolean ret = false;

        boolean connected = AppUtils.isNetworkConnected(-1);
        boolean connectedWiFi = AppUtils.isNetworkConnected(ConnectivityManager.TYPE_WIFI);

        SharedPreferences pref = BBApplication.getPreferences();
        boolean usingWiFiOnly = pref.getBoolean("pref_item_backup_using_wifi_only", true);

        if ((usingWiFiOnly == false) && (connected == true)) {
            ret = true;
        }
        else if ((usingWiFiOnly == true) && (connectedWiFi == true)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Lists files with the backend's root id as the path and its folder id as the query. The
     * result goes to FileListHandler, which replaces this drive's records before notifier is
     * called.
     */
    public static void fetchFileList(final CompletionCallback notifier) {
        FileListCallback handler = new FileListHandler(notifier);
        CloudSyncManager mgr = CloudSyncManager.getInstance();
        mgr.listFiles(handler, mgr.getRootId(), mgr.getFolderId(), 0);
    }

    /**
     * Updates the record in place. Rows are matched by drive, record time and text flag, all
     * derived from the new name, so the new name must give the same record time as the old one for
     * a row to be found. Only FileName and IsProtected change, and a null or empty name does
     * nothing.
     */
    public static void updateFileName(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            long recordTime = ClipFile.getRecordTime(fileName, null);
            int isTxtFile = ClipFile.isTxtFile(fileName) ? 1 : 0;
            boolean isProtected = ClipFile.isProtected(fileName);

            Context ctx = BBApplication.getContext();
            Uri uri = DbContract.CloudIdContract.CONTENT_URI;

            String selection = "CloudDrive=? and RecordTime=? and IsTxtFile=?";
            String[] selectionArgs = { String.valueOf(CloudSyncManager.getInstance().getCloudDriveType()),
                            String.valueOf(recordTime), String.valueOf(isTxtFile)};

            ContentValues values = new ContentValues();
            values.put("FileName", fileName);
            values.put("IsProtected", isProtected);

            ctx.getContentResolver().update(uri, values, selection, selectionArgs);
        }
    }

    /**
     * Saves resume state for a transfer task: cloudId goes into LastSessionId, sessionSize into
     * CompletedSize, and UpdTime is set to now. Returns the number of rows updated, which is 0
     * when no task has that id.
     */
    public static int updateTaskProgress(long taskId, String cloudId, long sessionSize) {
        int ret = 0;
        Context ctx = BBApplication.getContext();

        Uri uri = DbContract.SyncTaskContract.CONTENT_URI;
        String selection = "_id=?";
        String[] selectionArgs = { String.valueOf(taskId) };
        ContentValues values = new ContentValues();
        values.put("LastSessionId", cloudId);
        values.put("CompletedSize", sessionSize);
        values.put("UpdTime", System.currentTimeMillis());

        ContentResolver resolver = ctx.getContentResolver();
        ret = resolver.update(uri, values, selection, selectionArgs);

        return ret;
    }

    /**
     * Adds one cloud record for the current drive. Nothing is written when the name or cloud id is
     * null or empty, or when the record time derived from the name is not positive, so records
     * written here always have a positive RecordTime.
     */
    public static void insertCloudRecord(String fileName, long fileSize, long createdTime, String cloudId) {

        if (fileName != null && fileName.length() > 0) {
            if (cloudId != null && cloudId.length() > 0) {

                long recordTime = ClipFile.getRecordTime(fileName, null);
                int isTxtFile = ClipFile.isTxtFile(fileName) ? 1 : 0;
                int isProtected = ClipFile.isProtected(fileName) ? 1 : 0;

                if (recordTime > 0) {

                    ContentValues values = new ContentValues();
                    values.put("CloudDrive", CloudSyncManager.getInstance().getCloudDriveType());
                    values.put("CloudID", cloudId);
                    values.put("FileName", fileName);
                    values.put("FileSize", fileSize);
                    values.put("UploadTime", createdTime);
                    values.put("RecordTime", recordTime);
                    values.put("IsTxtFile", isTxtFile);
                    values.put("IsProtected", isProtected);
                    values.put("Flag", 0);
                    values.put("ReservedInt", 0);
                    values.put("ReservedStr", "");

                    Context ctx = BBApplication.getContext();
                    Uri uri = DbContract.CloudIdContract.CONTENT_URI;

                    ContentResolver resolver = ctx.getContentResolver();
                    Uri ret = resolver.insert(uri, values);

                    if (ret != null) {
                        long id = Long.parseLong(ret.getPathSegments().get(1));
                        values.put("_id", id);
                    }
                }
            }
        }
    }

    /**
     * Queues a TaskType 4 task that carries the given cloud id, after first clearing tasks for the
     * same record key. When isTaskAllowed() is false, rename tasks (TaskType 3) survive the
     * clearing. Because of this clearing, any other task for the record queued earlier is lost, so
     * callers must add follow-up tasks afterwards.
     */
    public static void addUpdateTask(String fileName, String cloudId) {

        long recordTime = ClipFile.getRecordTime(fileName, null);
        int isTxtFile = ClipFile.isTxtFile(fileName) ? 1 : 0;
        if (CloudSyncManager.getInstance().isTaskAllowed()) {
            // 해당 파일의 태스크를 모두 삭제한다.
            String selection = "RecordTime=? and IsTxtFile=?";
            String[] selectionArgs = {String.valueOf(recordTime), String.valueOf(isTxtFile)};
            taskTable.delete(selection, selectionArgs);
        }
        else {
            // 이름 변경 태스크는 남겨 둔다.
            String selection = "RecordTime=? and IsTxtFile=? and TaskType!=?";
            String[] selectionArgs = {String.valueOf(recordTime), String.valueOf(isTxtFile),
                    String.valueOf(3) };
            taskTable.delete(selection, selectionArgs);
        }

        ContentValues values = new ContentValues();
        values.put("TaskType", 4);
        values.put("FileName", fileName);
        values.put("FileSize", 0);
        values.put("RecordTime", recordTime);
        values.put("IsTxtFile", isTxtFile);
        values.put("ClipNote", "");
        values.put("NewFileName", "");
        values.put("CloudID", cloudId);
        values.put("LastSessionId", "");
        values.put("CompletedSize", 0);
        values.put("AddTime", System.currentTimeMillis());
        values.put("UpdTime", System.currentTimeMillis());
        values.put("ReservedInt", 0);
        values.put("ReservedStr", "");

        Context ctx = BBApplication.getContext();
        Uri uri = DbContract.SyncTaskContract.CONTENT_URI;

        ContentResolver resolver = ctx.getContentResolver();
        Uri ret = resolver.insert(uri, values);

        if (ret != null) {
            long id = Long.parseLong(ret.getPathSegments().get(1));
            values.put("_id", id);
        }
    }

    /**
     * Queues a TaskType 5 task with an empty cloud id. Unlike addUpdateTask it removes no existing
     * task, so calling it twice queues two tasks.
     */
    public static void addDeleteCloudTask(String fileName) {

        long recordTime = ClipFile.getRecordTime(fileName, null);
        int isTxtFile = ClipFile.isTxtFile(fileName) ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("TaskType", 5);
        values.put("FileName", fileName);
        values.put("FileSize", 0);
        values.put("RecordTime", recordTime);
        values.put("IsTxtFile", isTxtFile);
        values.put("ClipNote", "");
        values.put("NewFileName", "");
        values.put("CloudID", "");
        values.put("LastSessionId", "");
        values.put("CompletedSize", 0);
        values.put("AddTime", System.currentTimeMillis());
        values.put("UpdTime", System.currentTimeMillis());
        values.put("ReservedInt", 0);
        values.put("ReservedStr", "");

        Context ctx = BBApplication.getContext();
        Uri uri = DbContract.SyncTaskContract.CONTENT_URI;

        ContentResolver resolver = ctx.getContentResolver();
        Uri ret = resolver.insert(uri, values);

        if (ret != null) {
            long id = Long.parseLong(ret.getPathSegments().get(1));
            values.put("_id", id);
        }
    }

    /**
     * Queues a TaskType 2 task that carries the cloud id and the expected size, with CompletedSize
     * starting at 0.
     */
    public static void addDownloadTask(String fileName, String cloudId, long fileSize) {

        long recordTime = ClipFile.getRecordTime(fileName, null);
        int isTxtFile = ClipFile.isTxtFile(fileName) ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("TaskType", 2);
        values.put("FileName", fileName);
        values.put("FileSize", fileSize);
        values.put("RecordTime", recordTime);
        values.put("IsTxtFile", isTxtFile);
        values.put("ClipNote", "");
        values.put("NewFileName", "");
        values.put("CloudID", cloudId);
        values.put("LastSessionId", "");
        values.put("CompletedSize", 0);
        values.put("AddTime", System.currentTimeMillis());
        values.put("UpdTime", System.currentTimeMillis());
        values.put("ReservedInt", 0);
        values.put("ReservedStr", "");

        Context ctx = BBApplication.getContext();
        Uri uri = DbContract.SyncTaskContract.CONTENT_URI;

        ContentResolver resolver = ctx.getContentResolver();
        Uri ret = resolver.insert(uri, values);

        if (ret != null) {
            long id = Long.parseLong(ret.getPathSegments().get(1));
            values.put("_id", id);
        }
    }

    /**
     * Records a rename as a TaskType 3 task holding both the old and the new name. The lookup key
     * is derived from the old name. Waiting upload tasks (TaskType 1) found by that key keep their
     * key columns and change only FileName.
     */
    public static void addRenameTask(String fileName, String newFileName) {

        long recordTime = ClipFile.getRecordTime(fileName, null);
        int isTxtFile = ClipFile.isTxtFile(fileName) ? 1 : 0;

        ContentValues values = new ContentValues();
        Uri uri;
        Context ctx = BBApplication.getContext();
        ContentResolver resolver;
        resolver = ctx.getContentResolver();

        // 작업 대기 중인 태스크가 존재하면 새로운 파일 이름에 맞게 수정한다.
        uri = DbContract.SyncTaskContract.CONTENT_URI;
        String selection = "TaskType=? and RecordTime=? and IsTxtFile=?";
        String[] selectionArgs = { String.valueOf(1),
                String.valueOf(recordTime), String.valueOf(isTxtFile)};

        values.put("FileName", newFileName);
        values.put("UpdTime", System.currentTimeMillis());
        resolver.update(uri, values, selection, selectionArgs);

        // When this is true, earlier rename tasks for the record are dropped, so only the newest
        // rename stays queued. Otherwise each call adds another rename task.
        if (CloudSyncManager.getInstance().isTaskAllowed()) {
            uri = DbContract.SyncTaskContract.CONTENT_URI;
            selection = "TaskType=? and RecordTime=? and IsTxtFile=?";
            selectionArgs = new String[]{String.valueOf(3),
                    String.valueOf(recordTime), String.valueOf(isTxtFile)};

            taskTable.delete(selection, selectionArgs);
        }

        // values still holds FileName and UpdTime from the update above. Clearing it limits the
        // insert to the columns listed next.
        values.clear();
        values.put("TaskType", 3);
        values.put("FileName", fileName);
        values.put("FileSize", 0);
        values.put("RecordTime", recordTime);
        values.put("IsTxtFile", isTxtFile);
        values.put("ClipNote", "");
        values.put("NewFileName", newFileName);
        values.put("CloudID", "");
        values.put("LastSessionId", "");
        values.put("CompletedSize", 0);
        values.put("AddTime", System.currentTimeMillis());
        values.put("UpdTime", System.currentTimeMillis());
        values.put("ReservedInt", 0);
        values.put("ReservedStr", "");

        // uri was only ever set to the task URI, so this insert always targets the task table.
        Uri ret = resolver.insert(uri, values);

        if (ret != null) {
            long id = Long.parseLong(ret.getPathSegments().get(1));
            values.put("_id", id);
        }
    }

    /**
     * Queues a TaskType 1 task with FileSize 0 and no cloud id. It does not check whether an
     * upload for the same file is already queued.
     */
    public static void addUploadTask(String fileName) {

        long recordTime = ClipFile.getRecordTime(fileName, null);
        int isTxtFile = ClipFile.isTxtFile(fileName) ? 1 : 0;

        ContentValues values = new ContentValues();
        values.put("TaskType", 1);
        values.put("FileName", fileName);
        values.put("FileSize", 0);
        values.put("RecordTime", recordTime);
        values.put("IsTxtFile", isTxtFile);
        values.put("ClipNote", "");
        values.put("NewFileName", "");
        values.put("CloudID", "");
        values.put("LastSessionId", "");
        values.put("CompletedSize", 0);
        values.put("AddTime", System.currentTimeMillis());
        values.put("UpdTime", System.currentTimeMillis());
        values.put("ReservedInt", 0);
        values.put("ReservedStr", "");

        Context ctx = BBApplication.getContext();
        Uri uri = DbContract.SyncTaskContract.CONTENT_URI;

        ContentResolver resolver = ctx.getContentResolver();
        Uri ret = resolver.insert(uri, values);

        if (ret != null) {
            long id = Long.parseLong(ret.getPathSegments().get(1));
            values.put("_id", id);
        }
    }

    /**
     * Deletes every task row, whatever its type.
     */
    public static void clearTasks() {
        taskTable.delete(null, null);
    }


    /**
     * Starts a full sync. The file list is fetched and saved first, then SyncWorkerTask plans
     * tasks from syncUpMode and syncDownMode, and notifier receives the counts. Both stages run on
     * new threads, and the result is posted through BBApplication.getHandler(). A listing error
     * skips the planning and reports that error with all counts set to 0.
     */
    public static void syncWithCloud(final SyncStatsCallback notifier,
                                     final int syncUpMode, final int syncDownMode) {

        CompletionCallback handler = new SyncStartHandler(syncUpMode, syncDownMode, notifier);
        fetchFileList(handler);
    }

    /**
     * Deletes every record row for the current drive whose key matches the one derived from
     * filePath. A null or empty path does nothing.
     */
    public static void deleteRecord(String filePath) {
        if (filePath != null && filePath.length() > 0) {

            long recordTime = ClipFile.getRecordTime(filePath, null);
            int isTxtFile = ClipFile.isTxtFile(filePath) ? 1 : 0;

            String selection = "CloudDrive=? and RecordTime=? and IsTxtFile=?";
            String[] selectionArgs = new String[] {
                        String.valueOf(CloudSyncManager.getInstance().getCloudDriveType()),
                        String.valueOf(recordTime), String.valueOf(isTxtFile) };

            recordTable.delete(selection, selectionArgs);
        }
    }

    public static int removeTask(long taskId) {
        return taskTable.deleteById(taskId);
    }

    /**
     * Looks up rows by drive, record time and text flag, and takes the row with the highest _id
     * when several match. Returns "" when recordTime is not positive, when no row matches, or when
     * the cursor is null.
     */
    public static String getFileNameByRecord(long recordTime, boolean isTxtFile) {
        String ret = "";

        if (recordTime > 0L) {

            String selection = "CloudDrive=? and RecordTime=? and IsTxtFile=?";
            String[] selectionArgs = new String[] {
                    String.valueOf(CloudSyncManager.getInstance().getCloudDriveType()),
                    String.valueOf(recordTime), String.valueOf(isTxtFile ? 1 : 0) };

            String sortOrder = "_id DESC";
            Cursor cursor = recordTable.queryWithDefaults(selection, selectionArgs, sortOrder);

            if (cursor != null) {

                int fileNameColumn = cursor.getColumnIndex("FileName");

                if (cursor.moveToFirst()) {
                    ret = cursor.getString(fileNameColumn);
                }
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Counts the current drive's records with a count(*) projection. Returns 0 when the query
     * gives no cursor or no row.
     */
    public static int getRecordCount() {
        int ret = 0;

        String[] projection = new String[] { "count(*) AS count" };

        String selection = "CloudDrive=?";
        String[] selectionArgs = new String[]
                { String.valueOf(CloudSyncManager.getInstance().getCloudDriveType()) };

        Cursor cursor = recordTable.query(projection, selection, selectionArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getInt(0);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Uses the same lookup and tie rule as getFileNameByRecord, but reads the CloudID column.
     */
    public static String getCloudIdByRecord(long recordTime, boolean isTxtFile) {
        String ret = "";

        if (recordTime > 0L) {

            String selection = "CloudDrive=? and RecordTime=? and IsTxtFile=?";
            String[] selectionArgs = new String[] {
                    String.valueOf(CloudSyncManager.getInstance().getCloudDriveType()),
                    String.valueOf(recordTime), String.valueOf(isTxtFile ? 1 : 0) };

            String sortOrder = "_id DESC";
            Cursor cursor = recordTable.queryWithDefaults(selection, selectionArgs, sortOrder);

            if (cursor != null) {

                int cloudIdColumn = cursor.getColumnIndex("CloudID");

                if (cursor.moveToFirst()) {
                    ret = cursor.getString(cloudIdColumn);
                }
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Derives the record time and text flag from the name and hands them to getCloudIdByRecord.
     * Returns "" for a null or empty name.
     */
    public static String getCloudIdByFileName(String fileName) {
        String ret = "";

        if (fileName != null && fileName.length() > 0) {
            long recordTime = ClipFile.getRecordTime(fileName, null);
            boolean isTxtFile = ClipFile.isTxtFile(fileName);
            ret = getCloudIdByRecord(recordTime, isTxtFile);
        }
        return ret;
    }

    /**
     * Maps a path under the backend's cloud root to the same relative path under its local root.
     * Example: with cloud root "/Rec" and local root "/data/rec", the path "/Rec/a.m4a" gives
     * relPath "/a.m4a", which AppUtils.joinPath combines with "/data/rec". With no backend, a null
     * input, a path outside the root, or an exception, cloudPath is returned unchanged.
     */
    public static String toLocalPath(String cloudPath) {
        String result = cloudPath;
        CloudSyncManager mgr = CloudSyncManager.getInstance();
        if (mgr != null) {
            if (cloudPath != null) {

                String cloudRoot = mgr.getCloudRootPath();
                String localRoot = mgr.getLocalRootPath();

                // A null cloud root makes startsWith throw NullPointerException, and the catch
                // turns that into the unchanged path.
                try {
                    if (cloudPath.startsWith(cloudRoot)) {
                        String relPath = cloudPath.substring(cloudRoot.length());
                        result = AppUtils.joinPath(localRoot, relPath);
                    }
                }
                catch (Exception ex) {

                }
            }
        }
        return result;
    }

    /**
     * Uses the same lookup as getFileNameByRecord, reading the UploadTime column. Returns 0 when
     * nothing matches or recordTime is not positive.
     */
    public static long getUploadTimeByRecord(long recordTime, boolean isTxtFile) {
        long ret = 0L;

        if (recordTime > 0L) {

            String selection = "CloudDrive=? and RecordTime=? and IsTxtFile=?";
            String[] selectionArgs = new String[] {
                    String.valueOf(CloudSyncManager.getInstance().getCloudDriveType()),
                    String.valueOf(recordTime), String.valueOf(isTxtFile ? 1 : 0) };

            String sortOrder = "_id DESC";
            Cursor cursor = recordTable.queryWithDefaults(selection, selectionArgs, sortOrder);

            if (cursor != null) {

                int uploadTimeColumn = cursor.getColumnIndex("UploadTime");

                if (cursor.moveToFirst()) {
                    ret = cursor.getLong(uploadTimeColumn);
                }
                cursor.close();
            }
        }
        return ret;
    }

    public interface AuthCallback {
        void onAuth(boolean done, int errno, String path);
    }

    public interface ActionCallback {
        void onAction(int type, String path, int errno, String desc);
    }

    public interface TransferCallback {
        boolean onTransferDone(boolean done, int type, int id, long progress,
                               String path, long total, String desc, long code,
                               int errno, String cloudId);
    }

    public interface StatusCallback {
        void onStatus(boolean done, int errno, String desc);
    }

    public interface ResultCallback {
        void onResult(int type, String path, int errno, String desc);
    }

    public interface OperationCallback {
        void onOperationDone(int id, String name, int errno, String desc);
    }

    /**
     * The lists are parallel: index i in each list describes the same file. FileListHandler treats
     * the first argument as an error code, with 0 meaning success.
     */
    public interface FileListCallback {
        void onFileListReady(int type,
                             ArrayList<String> fileNames,
                             ArrayList<String> fileIds,
                             ArrayList<Long> fileSizes,
                             ArrayList<Long> modTimes,
                             ArrayList<String> folderNames,
                             ArrayList<String> folderIds,
                             int total, String query);
    }

    public interface ItemCallback {
        void onItemReady(int type, CloudFileInfo info, int total, String query);
    }

    /**
     * errNo is the error code, and 0 means success.
     */
    public interface CompletionCallback {
        void onComplete(int errNo);
    }

    /**
     * SyncDoneNotifier passes the worker's error code in the type argument.
     */
    public interface SyncStatsCallback {
        void onSyncStats(int type,
                         int uploadTasks, int downloadTasks, int renameCloudTasks,
                         int deleteCloudTasks, int updateCloudTasks, int deleteLocalTasks);
    }

    public static class CloudFileInfo {
        public String cloudId;
        public String fileName;
        public long createdTime;
        public long modifiedTime;
        public boolean isFolder;
        public boolean isProtected;
        public long fileSize;
        public long fileTime;
    }
}
