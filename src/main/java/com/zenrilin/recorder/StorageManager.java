package com.zenrilin.recorder;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The folder that holds the clip files. Drive types: 0 = folder path, 1 = app folder on the
 * secondary storage, 2 = SAF tree URI, 3 = app folder (API 30+). File names passed to the
 * instance methods are relative to the folder.
 */
public class StorageManager {

    // MIME type that adds no extension to the created file's name
    private static final String MIME_TYPE = "zenrilin/general";
    private static final String SPEC_SEPARATOR = "|";

    private static StorageManager current = null;

    public int driveType;
    public String folderPath;
    private String safUri;
    public String displayPath;

    private TaskItem root = null;
    private boolean batchMode = false;

    public StorageManager(int driveType, String folderPath, String safUri) {
        this.driveType = driveType;
        this.folderPath = folderPath;
        this.safUri = ((safUri == null) || (safUri.length() == 0)) ? null : safUri;
        this.displayPath = (folderPath == null) ? "" : folderPath;
    }

    /**
     * Reads the spec that serialize() writes; a null or broken spec gives a storage with no folder.
     */
    public StorageManager(String spec) {
        this(0, null, null);
        if (spec != null) {
            String[] parts = spec.split("\\" + SPEC_SEPARATOR, 3);
            if (parts.length == 3) {
                try {
                    this.driveType = Integer.parseInt(parts[0]);
                    this.folderPath = (parts[1].length() == 0) ? null : parts[1];
                    this.safUri = (parts[2].length() == 0) ? null : parts[2];
                    this.displayPath = (this.folderPath == null) ? "" : this.folderPath;
                } catch (Exception e) {
                }
            }
        }
    }

    public String serialize() {
        return driveType + SPEC_SEPARATOR + ((folderPath == null) ? "" : folderPath) + SPEC_SEPARATOR + ((safUri == null) ? "" : safUri);
    }

    /**
     * The storage chosen in the preferences. refreshStorage() makes the next call read them again.
     */
    public static synchronized StorageManager getInstance() {
        if (current == null) {
            StorageManager def = getDefault();
            int drive = def.driveType;
            try {
                drive = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_clip_save_drive", String.valueOf(def.driveType)));
            } catch (Exception e) {
            }
            if (drive == 0) {
                current = new StorageManager(0, BBApplication.getPreferences().getString("pref_item_clip_save_folder", def.folderPath), null);
            } else if (drive == 1) {
                current = new StorageManager(1, AppUtils.getSecondaryStoragePath(), null);
            } else if (drive == 2) {
                current = new StorageManager(2, BBApplication.getPreferences().getString("pref_item_clip_save_folder2_saf", ""),
                        BBApplication.getPreferences().getString("pref_item_clip_save_folder2_saf_uri", ""));
            } else if (drive == 3) {
                current = new StorageManager(3, AppUtils.getExternalFilesPath(), null);
            } else {
                current = def;
            }
        }
        return current;
    }

    public static synchronized void refreshStorage() {
        current = null;
    }

    /**
     * The storage used when none is chosen: the app folder from API 30, else a folder on the
     * primary storage.
     */
    public static StorageManager getDefault() {
        if (Build.VERSION.SDK_INT >= 30) {
            return new StorageManager(3, AppUtils.getExternalFilesPath(), null);
        }
        return new StorageManager(0, getPrimary().folderPath + File.separator + "zenrilin", null);
    }

    /**
     * The root of the primary shared storage.
     */
    public static StorageManager getPrimary() {
        String path = (Build.VERSION.SDK_INT <= 29) ? AppUtils.getExternalStorageRoot() : Environment.getExternalStorageDirectory().getPath();
        return new StorageManager(0, path, null);
    }

    /**
     * Moves one file; a file of the same name in the destination is replaced only with overwrite.
     */
    public static boolean moveFile(StorageManager from, StorageManager to, String fileName, boolean overwrite) {
        if ((from == null) || (to == null) || (fileName == null) || (fileName.length() == 0)) {
            return false;
        }
        TaskItem source = from.findFile(fileName);
        if (source == null) {
            return false;
        }
        if (to.findFile(fileName) != null) {
            if (!overwrite || !to.deleteFile(fileName)) {
                return false;
            }
        }
        File fromFolder = from.getFile();
        File toFolder = to.getFile();
        if ((fromFolder != null) && (toFolder != null) && new File(fromFolder, fileName).renameTo(new File(toFolder, fileName))) {
            return true;
        }
        // Copy, then delete the source
        boolean copied = false;
        InputStream in = from.openInputStream(fileName);
        OutputStream out = (in != null) ? to.openOutputStream(fileName, false) : null;
        if (out != null) {
            try {
                byte[] buffer = new byte[65536];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                copied = true;
            } catch (Exception e) {
            }
            try {
                out.close();
            } catch (Exception e) {
                copied = false;
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        if (!copied) {
            to.deleteFile(fileName);
            return false;
        }
        return from.deleteFile(fileName);
    }

    /**
     * The folder as a File, or null for a SAF folder or a storage with no path.
     */
    public File getFile() {
        if ((driveType == 2) || (folderPath == null) || (folderPath.length() == 0)) {
            return null;
        }
        return new File(folderPath);
    }

    private synchronized TaskItem getRoot() {
        if (root == null) {
            File folder = getFile();
            if (folder != null) {
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                if (folder.isDirectory()) {
                    root = TaskItem.fromFile(folder);
                }
            } else if ((driveType == 2) && (safUri != null)) {
                try {
                    root = TaskItem.fromTreeUri(BBApplication.getContext(), Uri.parse(safUri));
                } catch (Exception e) {
                }
            }
            if (root != null) {
                root.setChildrenCacheEnabled(batchMode);
            }
        }
        return root;
    }

    /**
     * This storage when its folder can be reached, else null.
     */
    public StorageManager getStorage() {
        return (getRoot() != null) ? this : null;
    }

    public boolean isAvailable() {
        TaskItem folder = getRoot();
        return (folder != null) && folder.exists() && folder.isDirectory() && folder.canWrite();
    }

    public TaskItem createFile(String mimeType, String fileName) {
        TaskItem folder = getRoot();
        return (folder != null) ? folder.createFile(mimeType, fileName) : null;
    }

    public boolean isSameFolder(StorageManager other) {
        if (other == null) {
            return false;
        }
        File a = getFile();
        File b = other.getFile();
        if ((a != null) && (b != null)) {
            try {
                return a.getCanonicalPath().equals(b.getCanonicalPath());
            } catch (Exception e) {
                return a.getAbsolutePath().equals(b.getAbsolutePath());
            }
        }
        return (a == null) && (b == null) && (safUri != null) && safUri.equals(other.safUri);
    }

    /**
     * Null when the folder cannot be reached.
     */
    public MountInfo getMountInfo() {
        File folder = getFile();
        if (folder != null) {
            if (!folder.isDirectory()) {
                return null;
            }
            boolean removable = false;
            try {
                removable = Environment.isExternalStorageRemovable(folder);
            } catch (Exception e) {
            }
            return new MountInfo(removable, folder.canWrite());
        }
        TaskItem folderItem = getRoot();
        if ((folderItem == null) || !folderItem.exists()) {
            return null;
        }
        return new MountInfo(false, folderItem.canWrite());
    }

    public static class MountInfo {
        private final boolean removable;
        private final boolean writable;

        MountInfo(boolean removable, boolean writable) {
            this.removable = removable;
            this.writable = writable;
        }

        public boolean isRemovable() {
            return removable;
        }

        public boolean isWritable() {
            return writable;
        }
    }

    /**
     * In batch mode a SAF folder's listing is cached until reload() or the end of the batch.
     */
    public synchronized void setBatchMode(boolean batchMode) {
        this.batchMode = batchMode;
        if (root != null) {
            root.setChildrenCacheEnabled(batchMode);
        }
    }

    public synchronized void resetState() {
        root = null;
    }

    /**
     * Reads the folder again.
     */
    public synchronized void reload() {
        if ((root != null) && batchMode) {
            root.syncChildren();
        } else {
            root = null;
        }
    }

    public void commit() {
        reload();
    }

    /**
     * [0] call clips, [1] memo clips.
     */
    public int[] getFileCounts() {
        int[] counts = new int[2];
        ArrayList<String> names = listFiles(-1, false);
        for (String name : names) {
            counts[ClipFile.isVoiceMemoAudio(name) ? 1 : 0]++;
        }
        return counts;
    }

    /**
     * Names of the clip files of one type (0 call, 1 memo, -1 both); with includeNotes their note
     * files too. Never null.
     */
    public ArrayList<String> listFiles(int clipType, boolean includeNotes) {
        ArrayList<String> names = new ArrayList<String>();
        TaskItem folder = getRoot();
        if (folder == null) {
            return names;
        }
        for (TaskItem item : folder.listFiles()) {
            String name = item.getDisplayName();
            boolean memo;
            if (ClipFile.isAudioFile(name)) {
                memo = ClipFile.isVoiceMemoAudio(name);
            } else if (includeNotes && ClipFile.isTxtFile(name)) {
                memo = ClipFile.isVoiceMemoText(name);
            } else {
                continue;
            }
            if ((clipType == -1) || (clipType == (memo ? 1 : 0))) {
                names.add(name);
            }
        }
        return names;
    }

    public TaskItem findFile(String fileName) {
        if ((fileName == null) || (fileName.length() == 0)) {
            return null;
        }
        File folder = getFile();
        if (folder != null) {
            File file = new File(folder, fileName);
            return file.exists() ? TaskItem.fromFile(file) : null;
        }
        TaskItem folderItem = getRoot();
        return (folderItem != null) ? folderItem.findChild(fileName) : null;
    }

    /**
     * Opens for reading, or for writing ("rw"), creating the file when it is missing. Null on
     * failure.
     */
    public ParcelFileDescriptor openFileDescriptor(String fileName, boolean read, boolean write) {
        try {
            File folder = getFile();
            if (folder != null) {
                File file = new File(folder, fileName);
                if (!write && !file.exists()) {
                    return null;
                }
                if (write) {
                    reserveFile(fileName);
                }
                return ParcelFileDescriptor.open(file, write ? (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE) : ParcelFileDescriptor.MODE_READ_ONLY);
            }
            TaskItem item = findFile(fileName);
            if ((item == null) && write) {
                item = createFile(MIME_TYPE, fileName);
            }
            return (item != null) ? BBApplication.getContext().getContentResolver().openFileDescriptor(item.getUri(), write ? "rw" : "r") : null;
        } catch (Exception e) {
            return null;
        }
    }

    public InputStream openInputStream(String fileName) {
        try {
            File folder = getFile();
            if (folder != null) {
                File file = new File(folder, fileName);
                return file.exists() ? new FileInputStream(file) : null;
            }
            TaskItem item = findFile(fileName);
            return (item != null) ? BBApplication.getContext().getContentResolver().openInputStream(item.getUri()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the file when it is missing; without append an existing file is truncated.
     */
    public OutputStream openOutputStream(String fileName, boolean append) {
        try {
            File folder = getFile();
            if (folder != null) {
                reserveFile(fileName);
                return new FileOutputStream(new File(folder, fileName), append);
            }
            TaskItem item = findFile(fileName);
            if (item == null) {
                item = createFile(MIME_TYPE, fileName);
            }
            return (item != null) ? BBApplication.getContext().getContentResolver().openOutputStream(item.getUri(), append ? "wa" : "wt") : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes sure the folder exists and holds a file of this name.
     */
    public void reserveFile(String fileName) {
        File folder = getFile();
        if (folder != null) {
            if (!folder.exists()) {
                folder.mkdirs();
            }
            try {
                new File(folder, fileName).createNewFile();
            } catch (Exception e) {
            }
        } else if (findFile(fileName) == null) {
            createFile(MIME_TYPE, fileName);
        }
    }

    public boolean deleteFile(String fileName) {
        TaskItem item = findFile(fileName);
        return (item != null) && item.delete();
    }

    /**
     * Renames a file in this folder; an existing file of the new name is replaced only with
     * overwrite. Returns the renamed file, or null.
     */
    public TaskItem renameFile(String oldName, String newName, boolean overwrite) {
        TaskItem item = findFile(oldName);
        if ((item == null) || (newName == null) || (newName.length() == 0)) {
            return null;
        }
        if (findFile(newName) != null) {
            if (!overwrite || !deleteFile(newName)) {
                return null;
            }
        }
        File folder = getFile();
        if (folder != null) {
            File target = new File(folder, newName);
            return new File(folder, oldName).renameTo(target) ? TaskItem.fromFile(target) : null;
        }
        return item.renameTo(newName) ? item : null;
    }

    public void writeTestFile(String fileName) {
        OutputStream out = openOutputStream(fileName, false);
        if (out != null) {
            try {
                byte[] buffer = new byte[65536];
                for (int i = 0; i < 4; i++) {
                    out.write(buffer);
                }
                out.close();
            } catch (Exception e) {
            } finally {
                AppUtils.closeQuietly(out);
            }
        }
    }

    public void readTestFile(String fileName) {
        InputStream in = openInputStream(fileName);
        if (in != null) {
            try {
                byte[] buffer = new byte[65536];
                while (in.read(buffer) > 0) {
                }
                in.close();
            } catch (Exception e) {
            } finally {
                AppUtils.closeQuietly(in);
            }
        }
    }

    public void deleteTestFile(String fileName) {
        deleteFile(fileName);
    }
}
