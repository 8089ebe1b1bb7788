/*
 * Serves app files to other apps through content URIs whose single path segment is the file name
 * run through StringCodec. buildContentUri produces such a URI, and getType, openFile and query
 * each reverse it with decodeFirstPathSegment. A relative name is opened through the
 * StorageManager singleton, and only when ZipHelper.isInsideDir accepts it against the storage
 * folder. An absolute name is served only when it is inside the log folder. query reports just the
 * display name and size in a one-row cursor, and insert, update and delete throw.
 */
package com.zenrilin.recorder;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import common.util.encoding.StringCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class FileProvider extends ContentProvider {
    private static final String AUTHORITY = "com.zenrilin.recorder.fileprovider";
    /**
     * Columns used when a caller passes a null projection to query.
     */
    private static final String[] defaultProjection = new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /**
     * Keeps the first newLength entries so that an array sized for the whole projection shrinks to
     * the slots query actually filled; newLength must not exceed the original length.
     */
    private static Object[] copyObjects(Object[] original, int newLength) {
        Object[] values = new Object[newLength];
        System.arraycopy(original, 0, values, 0, newLength);
        return values;
    }

    private static String[] copyStrings(String[] original, int newLength) {
        String[] columns = new String[newLength];
        System.arraycopy(original, 0, columns, 0, newLength);
        return columns;
    }

    /**
     * Only the first path segment is used and any further segments are ignored. Null comes back
     * when the URI has no segments; if StringCodec.decode throws, the raw segment is returned
     * undecoded. Decoded bytes become text with the platform default charset.
     */
    private static String decodeFirstPathSegment(Uri uri) {
        String name = null;
        List<String> nameList = uri.getPathSegments();
        if (nameList != null && !nameList.isEmpty())
            name = nameList.get(0);
        if (name != null)
            try {
                byte[] fileNameBytes = StringCodec.decode(name);
                name = new String(fileNameBytes);
            } catch (Exception ignored) {}
        return name;
    }

    public static String getAudioMimeType() {
        return "audio/*";
    }

    /**
     * A null name is handled as an empty string. The zip test ignores case, so "Clip.ZIP" maps to
     * application/zip. Any name that no test accepts falls through to application/octet-stream.
     */
    public static String getMimeTypeForName(String filename) {
        String mime;
        if (filename == null)
            filename = "";
        if (ClipFile.isAudioFile(filename))
            mime = getAudioMimeType();
        else if (ClipFile.isTxtFile(filename))
            mime = "text/*";
        else if (filename.toLowerCase().endsWith(".zip"))
            mime = "application/zip";
        else
            mime = "application/octet-stream";
        return mime;
    }

    public static Uri buildContentUri(final String filename) {
        // The name's bytes in the default charset are encoded into one path segment, which
        // decodeFirstPathSegment reverses. A null filename throws NullPointerException here.
        String encodedName = StringCodec.encode(filename.getBytes(), true);
        String uriString = "content://" + AUTHORITY + "/" + encodedName;
        Uri contentUri = Uri.parse(uriString);
        return contentUri;
    }

    public static boolean isAbsolutePath(String name) {
        // Null counts as not absolute, so callers send it down the relative-name path.
        return name == null ? false : name.startsWith("/");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Error");
    }

    @Override
    public String getType(Uri uri) {
        String filename = decodeFirstPathSegment(uri);
        return getMimeTypeForName(filename);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Error");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns null rather than throwing when a name fails its containment check or an absolute
     * file does not exist.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor fd = null;
        String filename = decodeFirstPathSegment(uri);
        if (!isAbsolutePath(filename)) {
            File folder = StorageManager.getInstance().getFile();
            // When either the folder or the name is null, the containment check is skipped and
            // StorageManager gets the name directly.
            if (folder == null || filename == null || ZipHelper.isInsideDir(folder, new File(folder, filename)))
                fd = StorageManager.getInstance().openFileDescriptor(filename, true, false);
        } else {
            // An absolute path is served only from the log folder, where the log zip is written.
            File file = new File(filename);
            if (file.exists() && ZipHelper.isInsideDir(new File(AppUtils.getLogFolder(false)), file)) {
                try {
                    ContentResolver resolver = BBApplication.getContext().getContentResolver();
                    // The file is opened read-only through the content resolver. Any failure is
                    // rethrown as FileNotFoundException, the only checked exception this method
                    // may declare.
                    fd = resolver.openFileDescriptor(Uri.fromFile(file), "r");
                } catch (Exception e) {
                    throw new FileNotFoundException(e.getMessage());
                }
            }
        }
        return fd;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns null for an empty name, a name ending in '/', an unknown file, or a projection
        // with no recognised columns.
        Cursor result = null;
        String filename = decodeFirstPathSegment(uri);
        if (filename != null && filename.length() > 0) {
            // Scans backwards for the last '/': "/logs/a.zip" stops at index 5 and gives base name
            // "a.zip", while "a.m4a" ends at -1 and keeps the whole name.
            int slashPos = filename.length() - 1;
            while (slashPos >= 0) {
                if (filename.charAt(slashPos) == '/')
                    break;
                slashPos--;
            }
            String baseName = (slashPos >= 0) ? filename.substring(slashPos + 1) : filename;
            // A name ending in '/' leaves an empty base name, so no cursor is built.
            if (baseName != null && baseName.length() > 0) {
                if (projection == null)
                    projection = defaultProjection;
                String[] columns = new String[projection.length];
                Object[] values = new Object[projection.length];
                int index = 0;
                long fileSize = -1;
                boolean canRead = false;
                boolean isAbsolutePath = isAbsolutePath(filename);
                if (isAbsolutePath) {
                    File file = new File(filename);
                    if (file.exists()) {
                        canRead = true;
                        fileSize = file.length();
                    }
                } else {
                    TaskItem document = StorageManager.getInstance().findFile(filename);
                    if (document != null) {
                        canRead = true;
                        fileSize = document.getSize();
                    }
                }
                if (canRead) {
                    // Unrecognised columns are skipped, so index counts only the filled slots. A
                    // column listed twice is filled twice.
                    for (String col : projection) {
                        if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                            columns[index] = OpenableColumns.DISPLAY_NAME;
                            values[index++] = baseName;
                        } else if (OpenableColumns.SIZE.equals(col)) {
                            columns[index] = OpenableColumns.SIZE;
                            values[index++] = fileSize;
                        }
                    }
                }
                // Example: projection {"_data", SIZE} fills one slot, so both arrays are trimmed
                // to length 1 and the cursor has a single SIZE column.
                if (index > 0) {
                    columns = copyStrings(columns, index);
                    values = copyObjects(values, index);
                    result = new MatrixCursor(columns, 1);
                    ((MatrixCursor)result).addRow(values);
                }
            }
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Error");
    }
}
