/*
 * Wraps a DocumentFile that comes from a plain file, a single document URI or a document tree, and
 * keeps a cache of its metadata. Items built with a tree URI answer their getters from cached
 * fields. One query of the item's own document URI fills those fields (queryDocument), or one
 * child-documents query of the parent fills them for a whole directory (loadChildren), matching
 * rows to items by document id. When the children cache is on, the parent keeps its child items in
 * memory. createDirectory, createFile and delete keep that list current through applyChildUpdate,
 * and syncChildren reconciles it with a fresh listing. Items built without a tree URI pass every
 * getter straight to DocumentFile.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

public class TaskItem {

    /**
     * loadChildren and queryDocument look up each column by the name at a fixed index (0 is the
     * id, 5 is the size), so the order of this array must match the variables they fill.
     */
    private static String[] PROJECTION = new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_SIZE
    };

    /**
     * Actions for applyChildUpdate; any other value takes the lookup branch there and changes
     * nothing.
     */
    public static final int UPDATE_ADD = 1;
    public static final int UPDATE_REMOVE = 2;
    public static final int UPDATE_CHANGE = 3;

    private final DocumentFile document;
    private final Uri treeUri;
    /**
     * Null for items made by the static factories; child items get their creator here, so delete
     * can remove them from the parent's cache.
     */
    private final TaskItem parent;

    /**
     * True only when a tree URI was given and the document URI passes canReadUri; it decides
     * whether getters use the cached fields or call DocumentFile directly.
     */
    private boolean useTree;
    /**
     * Set once queryDocument has run, even if it failed, or once loadChildren filled the fields;
     * while set, getters do not query again until refresh clears it.
     */
    private boolean loaded = false;
    /**
     * Can only be true for tree items, because setChildrenCacheEnabled ANDs the request with
     * useTree.
     */
    private boolean childrenCacheEnabled = false;
    /**
     * Holds the number of the last loadChildren pass that matched this item, so a later row with
     * the same id in that pass cannot match it again.
     */
    private int lastSeenGeneration = 0;
    private ArrayList<TaskItem> children = new ArrayList<TaskItem>();

    private final Object infoLock = new Object();
    /**
     * Cached metadata; null means unknown, and a getter then queries or falls back to DocumentFile
     * for that one field.
     */
    private String documentId = null;
    private String displayName = null;
    private String mimeType = null;
    private Boolean isDirectory = null;
    private Boolean isFile = null;
    private Boolean canMove = null;
    private Long lastModified = null;
    private Long size = null;
    private Boolean canRead = null;
    private Boolean canWrite = null;
    private Boolean exists = null;

    /**
     * Guards the children list and loadChildren, while infoLock guards one item's fields;
     * loadChildren takes a child's infoLock while holding the parent's childrenLock.
     */
    private final Object childrenLock = new Object();
    // Incremented on every child listing query; marks children already matched in the current pass
    private static int generation = 0;

    /**
     * The document id is read only for tree items; if parsing throws, it stays null, and that
     * turns off queryDocument, matching in loadChildren, and applyChildUpdate for this item.
     */
    private TaskItem(@Nullable TaskItem parent, @NonNull DocumentFile document, @Nullable Uri treeUri) {
        this.parent = parent;
        this.document = document;
        this.treeUri = treeUri;
        this.useTree = ((treeUri != null) && (canReadUri(BBApplication.getContext(), document.getUri())));
        if (this.useTree) {
            try {
                this.documentId = DocumentsContract.getDocumentId(document.getUri());
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Runs one child-documents query for this directory and copies each row's metadata into the
     * child with the same document id, using the list when it is non-null and the array otherwise.
     * Children with no matching row keep their old state, rows with no matching child are ignored,
     * and any exception ends the pass silently, with the cursor closed in finally.
     */
    private void loadChildren(ArrayList<TaskItem> children, TaskItem[] items) {
        boolean useList;
        Uri uri;
        Context context;
        Cursor cursor = null;
        synchronized (childrenLock) {
            useList = (children != null);
            // Without this item's own document id, no child-documents URI can be built.
            if ((TextUtils.isEmpty(documentId)) || (children == null && items == null)) {
                return;
            }
            if ((useList && children.size() == 0) || (!useList && items.length == 0)) {
                return;
            }
            // This listing URI is also the one the permission and canReadUri checks below use,
            // rather than each child's own URI.
            uri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
            try {
                context = BBApplication.getContext();
                cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    // Each pass gets a new number, so every child whose lastSeenGeneration is
                    // lower counts as still unmatched in this pass.
                    int currentGeneration = ++generation;
                    int position = 0;
                    while (cursor.moveToNext()) {
                        int columnIndex = -1;
                        // Null column values become null for strings and 0 for the flags, date and
                        // size.
                        String childDocumentId = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[0])) == false) ? cursor.getString(columnIndex) : null;
                        String childDisplayName = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[1])) == false) ? cursor.getString(columnIndex) : null;
                        String childMimeType = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[2])) == false) ? cursor.getString(columnIndex) : null;
                        int childFlags = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[3])) == false) ? cursor.getInt(columnIndex) : 0;
                        long childLastModified = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[4])) == false) ? cursor.getLong(columnIndex) : 0;
                        long childSize = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[5])) == false) ? cursor.getLong(columnIndex) : 0;

                        // Rows without an id cannot be matched; position stays where it was.
                        if (TextUtils.isEmpty(childDocumentId)) {
                            continue;
                        }
                        // Search from the position after the last match, then wrap around to the start
                        int targetIndex = -1;
                        // Provider rows usually come in the same order as the children, so a
                        // search that starts at position finds each match at once; for example,
                        // after A matches at index 0, position is 1 and the row for B is checked
                        // first against index 1.
                        for (int i = position; i < (useList ? children.size() : items.length); i++) {
                            TaskItem child = (useList ? children.get(i) : items[i]);
                            if (child.lastSeenGeneration < currentGeneration) {
                                if ((!TextUtils.isEmpty(child.documentId)) && (childDocumentId.equals(child.documentId))) {
                                    targetIndex = i;
                                    break;
                                }
                            }
                        }
                        // Wrap-around pass over the indices before position, for rows that arrive
                        // out of order.
                        if (targetIndex == -1) {
                            for (int i = 0; i < position; i++) {
                                TaskItem child = (useList ? children.get(i) : items[i]);
                                if (child.lastSeenGeneration < currentGeneration) {
                                    if ((!TextUtils.isEmpty(child.documentId)) && (childDocumentId.equals(child.documentId))) {
                                        targetIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                        if (targetIndex >= 0) {
                            TaskItem target = (useList ? children.get(targetIndex) : items[targetIndex]);
                            synchronized (target.infoLock) {
                                // All fields are written under the child's infoLock before loaded
                                // is set again, so a getter on that child never sees a half-filled
                                // record.
                                target.loaded = false;
                                target.displayName = childDisplayName;
                                // Directories store a null MIME type, so getMimeType falls back to
                                // DocumentFile.getType for them.
                                target.mimeType = "vnd.android.document/directory".equals(childMimeType) ? null : childMimeType;
                                target.isDirectory = "vnd.android.document/directory".equals(childMimeType);
                                // A row counts as a file only when it has a non-empty MIME type
                                // that is not the directory type; a null type gives false for both
                                // isFile and isDirectory.
                                target.isFile = !"vnd.android.document/directory".equals(childMimeType) && !TextUtils.isEmpty(childMimeType);
                                // True only when the listing URI passes canReadUri and the row has
                                // FLAG_VIRTUAL_DOCUMENT set.
                                target.canMove = ((canReadUri(context, uri)) && ((childFlags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0));
                                target.lastModified = childLastModified;
                                target.size = childSize;
                                // Needs read permission on the listing URI and a non-empty MIME
                                // type.
                                target.canRead = ((context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) && (!TextUtils.isEmpty(childMimeType)));
                                // Needs write permission and a non-empty MIME type, plus one of
                                // three flags: supports write, supports delete, or supports create
                                // on a directory. For example, a file row with only
                                // FLAG_SUPPORTS_DELETE and a granted write permission gives true.
                                target.canWrite = (((context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) && (!TextUtils.isEmpty(childMimeType))) &&
                                        (((childFlags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) ||
                                                ((childFlags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) ||
                                                (((childFlags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) && ("vnd.android.document/directory".equals(childMimeType)))));
                                target.exists = true;
                                target.loaded = true;
                                target.lastSeenGeneration = currentGeneration;
                            }
                            // The next search starts after this match and wraps to 0 at the end;
                            // with 3 children, a match at index 2 gives 3, which becomes 0.
                            position = targetIndex + 1;
                            if ((useList && position >= children.size()) || (!useList && position >= items.length)) {
                                position = 0;
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Fills this item's fields from a single query of its own document URI, and does nothing for
     * non-tree items, for items already loaded, or when there is no document id. Fields are
     * written only if the returned row carries the same id.
     */
    private void queryDocument() {
        synchronized (infoLock) {
            if ((useTree == false) || (loaded) || (TextUtils.isEmpty(documentId))) {
                return;
            }
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            Cursor cursor = null;
            try {
                Context context = BBApplication.getContext();
                cursor = context.getContentResolver().query(uri, PROJECTION, null, null, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    int columnIndex = -1;
                    String childDocumentId = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[0])) == false) ? cursor.getString(columnIndex) : null;
                    String childDisplayName = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[1])) == false) ? cursor.getString(columnIndex) : null;
                    String childMimeType = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[2])) == false) ? cursor.getString(columnIndex) : null;
                    int childFlags = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[3])) == false) ? cursor.getInt(columnIndex) : 0;
                    long childLastModified = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[4])) == false) ? cursor.getLong(columnIndex) : 0;
                    long childSize = (cursor.isNull(columnIndex = cursor.getColumnIndex(PROJECTION[5])) == false) ? cursor.getLong(columnIndex) : 0;
                    if (documentId.equals(childDocumentId)) {
                        displayName = childDisplayName;
                        mimeType = "vnd.android.document/directory".equals(childMimeType) ? null : childMimeType;
                        isDirectory = "vnd.android.document/directory".equals(childMimeType);
                        isFile = !"vnd.android.document/directory".equals(childMimeType) && !TextUtils.isEmpty(childMimeType);
                        canMove = ((canReadUri(context, uri)) && ((childFlags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0));
                        lastModified = childLastModified;
                        size = childSize;
                        canRead = ((context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) && (!TextUtils.isEmpty(childMimeType)));
                        canWrite = (((context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) && (!TextUtils.isEmpty(childMimeType))) &&
                                (((childFlags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0) ||
                                        ((childFlags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) ||
                                        (((childFlags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) && ("vnd.android.document/directory".equals(childMimeType)))));
                        exists = true;
                    }
                }
            }
            catch (Exception ex) {
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Set even after a failed or mismatched query; getters then fall back to DocumentFile
            // for each field that is still null, and only refresh queries again.
            loaded = true;
        }
    }

    /**
     * No tree URI, so useTree is false and every getter reads DocumentFile directly.
     */
    public static TaskItem fromFile(@NonNull File file) {
        DocumentFile document = DocumentFile.fromFile(file);
        return ((document != null) ? new TaskItem(null, document, null) : null);
    }

    /**
     * Also built without a tree URI, so nothing is cached.
     */
    public static TaskItem fromSingleUri(@NonNull Context context, @NonNull Uri singleUri) {
        DocumentFile document = DocumentFile.fromSingleUri(context, singleUri);
        return ((document != null) ? new TaskItem(null, document, null) : null);
    }

    public static TaskItem fromTreeUri(@NonNull Context context, @NonNull Uri treeUri) {
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        // The resolved root document URI serves as both the tree URI and this item's document URI;
        // children inherit it and use it to build their child-document and document URIs.
        return ((document != null) ? new TaskItem(null, document, document.getUri()) : null);
    }

    /**
     * Returns DocumentFile.isDocumentUri for the given URI.
     */
    public static boolean canReadUri(@NonNull Context context, @Nullable Uri uri) {
        return DocumentFile.isDocumentUri(context, uri);
    }

    /**
     * An exception from DocumentFile gives null instead. The new item inherits treeUri and is
     * appended to this item's cache, which does nothing when the cache is off or the new item has
     * no id.
     */
    public TaskItem createDirectory(@NonNull String displayName) {
        DocumentFile document = null;
        try {
            document = this.document.createDirectory(displayName);
        }
        catch (Exception ex) {
        }
        TaskItem item = ((document != null) ? new TaskItem(this, document, treeUri) : null);
        if (item != null) {
            this.applyChildUpdate(UPDATE_ADD, item);
        }
        return item;
    }

    /**
     * Same flow as createDirectory, with the MIME type passed on to DocumentFile.createFile.
     */
    public TaskItem createFile(@NonNull String mimeType, @NonNull String displayName) {
        DocumentFile document = null;
        try {
            document = this.document.createFile(mimeType, displayName);
        }
        catch (Exception ex) {
        }
        TaskItem item = ((document != null) ? new TaskItem(this, document, treeUri) : null);
        if (item != null) {
            this.applyChildUpdate(UPDATE_ADD, item);
        }
        return item;
    }

    /**
     * After a successful delete, this item's cached children are dropped and the parent removes it
     * from its cache by document id; a failed delete leaves both unchanged.
     */
    public boolean delete() {
        boolean deleted = this.document.delete();
        if (deleted) {
            synchronized (childrenLock) {
                children.clear();
            }
            TaskItem parent = this.getParent();
            if (parent != null) {
                parent.applyChildUpdate(UPDATE_REMOVE, this);
            }
        }
        return deleted;
    }

    /**
     * Tree items query once while the field is unknown and nothing has loaded yet. If the field is
     * still null, they cache DocumentFile's answer, which stays until refresh. The other getters
     * below follow the same pattern.
     */
    public boolean exists() {
        if (useTree) {
            if ((exists == null) && (!loaded)) {
                queryDocument();
            }
            if (exists == null) {
                exists = this.document.exists();
            }
            return exists;
        }
        else {
            return this.document.exists();
        }
    }

    /**
     * Linear scan of listFiles that returns the first child whose display name equals name
     * exactly, or null. With the cache off, each call lists the directory and builds new items.
     */
    public TaskItem findChild(@NonNull String name) {
        for (TaskItem item : this.listFiles()) {
            String childName = item.getDisplayName();
            if (name.equals(childName)) {
                return item;
            }
        }
        return null;
    }

    public boolean canRead() {
        if (useTree) {
            if ((canRead == null) && (!loaded)) {
                queryDocument();
            }
            if (canRead == null) {
                canRead = this.document.canRead();
            }
            return canRead;
        }
        else {
            return this.document.canRead();
        }
    }

    public boolean canWrite() {
        if (useTree) {
            if ((canWrite == null) && (!loaded)) {
                queryDocument();
            }
            if (canWrite == null) {
                canWrite = this.document.canWrite();
            }
            return canWrite;
        }
        else {
            return this.document.canWrite();
        }
    }

    /**
     * The fallback for a tree item and the answer for a non-tree item both come from
     * DocumentFile.isVirtual.
     */
    public boolean canMove() {
        if (useTree) {
            if ((canMove == null) && (!loaded)) {
                queryDocument();
            }
            if (canMove == null) {
                canMove = this.document.isVirtual();
            }
            return canMove;
        }
        else {
            return this.document.isVirtual();
        }
    }

    public String getDisplayName() {
        if (useTree) {
            if ((displayName == null) && (!loaded)) {
                queryDocument();
            }
            if (displayName == null) {
                displayName = this.document.getName();
            }
            return displayName;
        }
        else {
            return this.document.getName();
        }
    }

    public TaskItem getParent() {
        return parent;
    }

    public String getMimeType() {
        if (useTree) {
            if ((mimeType == null) && (!loaded)) {
                queryDocument();
            }
            if (mimeType == null) {
                mimeType = this.document.getType();
            }
            return mimeType;
        }
        else {
            return this.document.getType();
        }
    }

    public long getLastModified() {
        if (useTree) {
            if ((lastModified == null) && (!loaded)) {
                queryDocument();
            }
            if (lastModified == null) {
                lastModified = this.document.lastModified();
            }
            return lastModified;
        }
        else {
            return this.document.lastModified();
        }
    }

    public long getSize() {
        if (useTree) {
            if ((size == null) && (!loaded)) {
                queryDocument();
            }
            if (size == null) {
                size = this.document.length();
            }
            return size;
        }
        else {
            return this.document.length();
        }
    }

    public Uri getUri() {
        return this.document.getUri();
    }

    /**
     * A loaded row with a null MIME type stores false here, so DocumentFile is not asked for tree
     * items in that case.
     */
    public boolean isDirectory() {
        if (useTree) {
            if ((isDirectory == null) && (!loaded)) {
                queryDocument();
            }
            if (isDirectory == null) {
                isDirectory = this.document.isDirectory();
            }
            return isDirectory;
        }
        else {
            return this.document.isDirectory();
        }
    }

    public boolean isFile() {
        if (useTree) {
            if ((isFile == null) && (!loaded)) {
                queryDocument();
            }
            if (isFile == null) {
                isFile = this.document.isFile();
            }
            return isFile;
        }
        else {
            return this.document.isFile();
        }
    }

    /**
     * For tree items, a successful rename reads the document id from the DocumentFile's URI again,
     * because the rename can change that URI, then reloads every cached field through refresh.
     */
    public boolean renameTo(@NonNull String newName) {
        boolean result = this.document.renameTo(newName);
        if ((result) && (useTree)) {
            try {
                documentId = DocumentsContract.getDocumentId(this.document.getUri());
            }
            catch (Exception ex) {
            }
            refresh();
        }
        return result;
    }

    /**
     * With the cache on, the list is filled once while it is empty, and each call then returns a
     * copy. An empty directory leaves the list empty, so it is listed again on every call. With
     * the cache off, each call builds new items and loads their metadata in one batch when this
     * item has a document id.
     */
    public TaskItem[] listFiles() {
        TaskItem[] children = null;
        if (this.childrenCacheEnabled) {
            synchronized (childrenLock) {
                if (this.children.size() == 0) {
                    DocumentFile[] documents = this.document.listFiles();
                    if ((documents != null) && (documents.length > 0)) {
                        for (DocumentFile document : documents) {
                            this.children.add(new TaskItem(this, document, treeUri));
                        }
                        loadChildren(this.children, null);
                    }
                }
                // Callers get their own array, so later changes to the cached list do not affect
                // it.
                children = new TaskItem[this.children.size()];
                for (int i = 0; i < this.children.size(); i++) {
                    children[i] = this.children.get(i);
                }
            }
        }
        else {
            DocumentFile[] documents = this.document.listFiles();
            children = (((documents != null) && (documents.length > 0)) ? new TaskItem[documents.length] : new TaskItem[0]);
            for (int i = 0; i < children.length; i++) {
                DocumentFile document = documents[i];
                children[i] = new TaskItem(this, document, treeUri);
            }
            if ((!TextUtils.isEmpty(this.documentId)) && (children.length > 0)) {
                loadChildren(null, children);
            }
        }
        return children;
    }

    /**
     * Goes through the getters, so building the string may run queries and fill the cache.
     */
    public String debugInfo() {
        StringBuilder text = new StringBuilder(256);
        text.append(this.documentId);
        text.append(", ");
        text.append(this.getDisplayName());
        text.append(", ");
        text.append(this.getMimeType());
        text.append(", ");
        text.append(this.isDirectory());
        text.append(", ");
        text.append(this.isFile());
        text.append(", ");
        text.append(this.canMove());
        text.append(", ");
        text.append(this.getLastModified());
        text.append(", ");
        text.append(this.getSize());
        text.append(", ");
        text.append(this.canRead());
        text.append(", ");
        text.append(this.canWrite());
        text.append(", ");
        text.append(this.exists());
        text.append(", ");
        text.append(this.children.size());
        String debugText = text.toString();
        return debugText;
    }

    /**
     * Reads the raw fields without querying, so unknown values appear as null.
     */
    public String debugState() {
        StringBuilder text = new StringBuilder(256);
        text.append(this.documentId);
        text.append(", ");
        text.append(this.displayName);
        text.append(", ");
        text.append(this.mimeType);
        text.append(", ");
        text.append(this.isDirectory);
        text.append(", ");
        text.append(this.isFile);
        text.append(", ");
        text.append(this.canMove);
        text.append(", ");
        text.append(this.lastModified);
        text.append(", ");
        text.append(this.size);
        text.append(", ");
        text.append(this.canRead);
        text.append(", ");
        text.append(this.canWrite);
        text.append(", ");
        text.append(this.exists);
        text.append(", ");
        text.append(this.children.size());
        String debugText = text.toString();
        return debugText;
    }

    /**
     * Turning the cache off, or asking for it on a non-tree item, discards the cached children.
     */
    public void setChildrenCacheEnabled(boolean cache) {
        synchronized (childrenLock) {
            this.childrenCacheEnabled = (this.useTree && cache);
            if (!this.childrenCacheEnabled) {
                this.children.clear();
            }
        }
    }

    /**
     * Brings the cached list in line with a new listing. Matched items keep their objects, missing
     * ones are removed, and new ids are added at the end, then a single loadChildren pass
     * refreshes every child's metadata. It does nothing while the cache is off.
     */
    public void syncChildren() {
        if (!this.childrenCacheEnabled) {
            return;
        }
        synchronized (childrenLock) {
            DocumentFile[] documents = this.document.listFiles();
            // An empty listing, or one that could not be read, clears the whole cache.
            if ((documents == null) || (documents.length == 0)) {
                this.children.clear();
                return;
            }
            // Ids that fail to parse stay null, so those documents are never added below.
            String[] documentIds = new String[documents.length];
            for (int i = 0; i < documents.length; i++) {
                String documentId = null;
                try {
                    documentId = DocumentsContract.getDocumentId(documents[i].getUri());
                }
                catch (Exception ex) {
                }
                documentIds[i] = documentId;
            }
            // Match cached children against the current listing; matched ids are cleared, leftovers are new
            int startIndex = documentIds.length - 1;
            int size = this.children.size();
            // Walks the cache backwards so removal by index is safe. For example, with cache
            // [A,B,C] and listing [A,C,D]: C matches at 1 (startIndex becomes 0). B is not found
            // in either pass and is removed. A matches at 0 (startIndex wraps to 2). D is left
            // over, so the result is [A,C,D].
            for (int i = size - 1; i >= 0; i--) {
                boolean remove = false;
                TaskItem child = this.children.get(i);
                if ((child == null) || (TextUtils.isEmpty(child.documentId))) {
                    remove = true;
                }
                else {
                    int foundIndex = -1;
                    // Searches downward from just before the last match, then wraps to the top, so
                    // a listing in the cache's order matches in one step.
                    for (int j = startIndex; j >= 0; j--) {
                        if (child.documentId.equals(documentIds[j])) {
                            foundIndex = j;
                            break;
                        }
                    }
                    if (foundIndex == -1) {
                        for (int j = documentIds.length - 1; j > startIndex; j--) {
                            if (child.documentId.equals(documentIds[j])) {
                                foundIndex = j;
                                break;
                            }
                        }
                    }
                    if (foundIndex >= 0) {
                        // Clearing a matched id stops it from matching twice and from being added
                        // again as new.
                        documentIds[foundIndex] = null;
                        startIndex = foundIndex - 1;
                        if (startIndex < 0) {
                            startIndex = documentIds.length - 1;
                        }
                    }
                    else {
                        remove = true;
                    }
                }
                if (remove) {
                    this.children.remove(i);
                }
            }
            for (int i = 0; i < documentIds.length; i++) {
                String documentId = documentIds[i];
                if (!TextUtils.isEmpty(documentId)) {
                    this.children.add(new TaskItem(this, documents[i], treeUri));
                }
            }
            loadChildren(this.children, null);
        }
    }

    /**
     * Ignored while the cache is off or when the item has no document id. UPDATE_ADD appends
     * without checking for duplicates. The other actions find the first entry with the same id;
     * REMOVE deletes it, and CHANGE swaps in the given instance.
     */
    public void applyChildUpdate(int action, TaskItem item) {
        synchronized (childrenLock) {
            if ((!childrenCacheEnabled) || (item == null) || (TextUtils.isEmpty(item.documentId))) {
                return;
            }
            if (action == UPDATE_ADD) {
                children.add(item);
            }
            else {
                int foundIndex = -1;
                for (int i = 0; i < children.size(); i++) {
                    TaskItem child = children.get(i);
                    if (item.documentId.equals(child.documentId)) {
                        foundIndex = i;
                        break;
                    }
                }
                if (action == UPDATE_REMOVE) {
                    if (foundIndex >= 0) {
                        children.remove(foundIndex);
                    }
                }
                else if ((action == UPDATE_CHANGE) && (foundIndex >= 0)) {
                    TaskItem child = children.get(foundIndex);
                    if (child != item) {
                        children.set(foundIndex, item);
                    }
                }
            }
        }
    }

    /**
     * Clears every cached field and queries the document again; it does nothing for non-tree items
     * or items without an id. queryDocument takes infoLock again, which works because Java
     * monitors are reentrant.
     */
    public void refresh() {
        synchronized (infoLock) {
            if ((useTree) && (!TextUtils.isEmpty(documentId))) {
                loaded = false;
                displayName = null;
                mimeType = null;
                isDirectory = null;
                isFile = null;
                canMove = null;
                lastModified = null;
                size = null;
                canRead = null;
                canWrite = null;
                exists = null;
                queryDocument();
            }
        }
    }

}
