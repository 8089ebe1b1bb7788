/*
 * Gives each table behind the content provider its own ContentQuery implementation, and each one
 * runs its reads through the application context's ContentResolver against one contract's content
 * URI and default projection. Every queryWithDefaults fills in that projection and delegates to
 * query, while queryById appends the id to the URI path and sends no selection. The delete helpers
 * build argument arrays with two leading slots ahead of the values that match their where clause.
 * SettingsQuery builds a key/value read, an insert-or-update and a static cached app version on
 * top of queryWithDefaults. Callers own any cursor returned and must close it, as getValue does
 * with its own.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content provider query facade.
 */
public interface ContentQuery {

    /**
     * Implementations supply their contract's default projection and pass the rest through to
     * query unchanged.
     */
    Cursor queryWithDefaults(String whereClause, String[] whereArgs, String sortOrderClause);

    /**
     * The row is chosen by the id path segment alone; selection, arguments and sort order are all
     * null.
     */
    Cursor queryById(long id);

    /**
     * The cursor may be null, as ContentResolver.query allows, so callers check before use.
     */
    Cursor query(String[] projection, String where, String[] whereArgs, String sortOrder);

    /**
     * ListQuery. Queries and deletes rows through the content provider.
     */
    class ListQuery implements ContentQuery {

        @Override
        public Cursor queryById(long id)
        {
            Uri uri = Uri.withAppendedPath(DbContract.CloudIdContract.CONTENT_URI, String.valueOf(id));
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri, DbContract.CloudIdContract.PROJECTION, null, null, null);
            return cursor;
        }

        @Override
        public Cursor query(String[] projection, String where, String[] whereArgs, String sortOrder)
        {
            Uri uri = DbContract.CloudIdContract.CONTENT_URI;
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri,
                    projection, where, whereArgs, sortOrder);
            return cursor;
        }

        @Override
        public Cursor queryWithDefaults(String where, String[] whereArgs, String sortOrder)
        {
            // Fills in the list contract's default projection.
            Cursor cursor = query(DbContract.CloudIdContract.PROJECTION, where, whereArgs, sortOrder);
            return cursor;
        }

        public int deleteById(long recordId)
        {
            Uri uri = DbContract.CloudIdContract.CONTENT_URI;
            String where = "_id=?";
            // the provider takes two leading arguments before the selection's own
            String[] whereArgs = new String[3];
            // Slots 0 and 1 hold "0" and the id goes to index 2, so the single ? in where comes
            // after two extra arguments; the resolver's count of deleted rows is returned as is.
            whereArgs[0] = String.valueOf(0);
            whereArgs[1] = String.valueOf(0);
            whereArgs[2] = String.valueOf(recordId);

            int rowCount = BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
            return rowCount;
        }

        public int delete(String where, String[] extraArgs)
        {
            Uri uri = DbContract.CloudIdContract.CONTENT_URI;

            // Example: extraArgs {"7","x"} gives capacity 4 and whereArgs {"0","0","7","x"}; a
            // null or empty extraArgs gives capacity 2, the loop never runs, and only the two
            // zeros are sent.
            int capacity = (extraArgs == null ? 0 : extraArgs.length) + 2;
            String[] whereArgs = new String[capacity];
            whereArgs[0] = String.valueOf(0);
            whereArgs[1] = String.valueOf(0);
            // k-2 maps index 2 back to extraArgs[0], shifting every caller argument up by two.
            for (int k = 2; k < capacity; k++) {
                whereArgs[k] = extraArgs[k-2];
            }

            int rowCount = BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
            return rowCount;
        }
    }

    /**
     * ItemQuery. Queries and deletes records through the content provider.
     */
    class ItemQuery implements ContentQuery {

        @Override
        public Cursor queryById(long id)
        {
            // Same shape as ListQuery.queryById, but with the records contract's URI and
            // projection.
            Uri uri = Uri.withAppendedPath(DbContract.SyncTaskContract.CONTENT_URI, String.valueOf(id));
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri, DbContract.SyncTaskContract.PROJECTION, null, null, null);
            return cursor;
        }

        @Override
        public Cursor query(String[] projection, String where, String[] whereArgs, String sortOrder)
        {
            Uri uri = DbContract.SyncTaskContract.CONTENT_URI;
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri,
                    projection, where, whereArgs, sortOrder);
            return cursor;
        }

        @Override
        public Cursor queryWithDefaults(String where, String[] whereArgs, String sortOrder)
        {
            Cursor cursor = query(DbContract.SyncTaskContract.PROJECTION, where, whereArgs, sortOrder);
            return cursor;
        }

        public int deleteById(long id)
        {
            Uri uri = DbContract.SyncTaskContract.CONTENT_URI;
            String where = "_id=?";
            // Same layout as ListQuery.deleteById: two "0" slots, then the id at index 2, sent to
            // the records URI.
            String[] whereArgs = new String[3];
            whereArgs[0] = String.valueOf(0);
            whereArgs[1] = String.valueOf(0);
            whereArgs[2] = String.valueOf(id);

            int rowCount = BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
            return rowCount;
        }

        /**
         * Works like ListQuery.delete, but against the records URI. The caller's arguments
         * start at index 2.
         */
        public int delete(String where, String[] extraArgs)
        {
            Uri uri = DbContract.SyncTaskContract.CONTENT_URI;

            // The caller's count plus two; a null extraArgs sends only the two leading zeros.
            int capacity = (extraArgs == null ? 0 : extraArgs.length) + 2;
            String[] whereArgs = new String[capacity];
            whereArgs[0] = String.valueOf(0);
            whereArgs[1] = String.valueOf(0);
            for (int k = 2; k < capacity; k++) {
                whereArgs[k] = extraArgs[k-2];
            }

            int rowCount = BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
            return rowCount;
        }
    }

    /**
     * SettingsQuery. Reads and writes key/value settings through the content provider.
     */
    class SettingsQuery implements ContentQuery {

        @Override
        public Cursor queryById(long id)
        {
            // Settings rows can also be fetched by row id, apart from lookup by key.
            Uri uri = Uri.withAppendedPath(DbContract.KeyValueContract.CONTENT_URI, String.valueOf(id));
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri, DbContract.KeyValueContract.PROJECTION, null, null, null);
            return cursor;
        }

        @Override
        public Cursor query(String[] projection, String where, String[] whereArgs, String sortOrder)
        {
            Uri uri = DbContract.KeyValueContract.CONTENT_URI;
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri,
                    projection, where, whereArgs, sortOrder);
            return cursor;
        }

        @Override
        public Cursor queryWithDefaults(String where, String[] whereArgs, String sortOrder)
        {
            Cursor cursor = query(DbContract.KeyValueContract.PROJECTION, where, whereArgs, sortOrder);
            return cursor;
        }

        public void deleteByKey(String key)
        {
            Uri uri = DbContract.KeyValueContract.CONTENT_URI;
            String where = "Key=?";
            // The key goes to index 2 behind two "0" slots, as the id deletes do; unlike them, the
            // deleted count is thrown away.
            String[] whereArgs = new String[3];
            whereArgs[0] = String.valueOf(0);
            whereArgs[1] = String.valueOf(0);
            whereArgs[2] = key;

            BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }


        // Cached app version.
        private static String appVersion;

        /**
         * Fills the static cache on first use, and every SettingsQuery instance shares it; a null
         * lookup is not cached, so a missing AppVersion row is queried again on each call.
         */
        public String getAppVersion()
        {
            if (appVersion == null) {
                appVersion = getValue("AppVersion");
            }
            return appVersion;
        }

        public String getValue(String key)
        {
            String value = null;

            String where = "Key=?";
            // Reads pass the key as the only argument, with none of the leading slots the delete
            // helpers add.
            String[] whereArgs = new String[1];
            whereArgs[0] = key;
            Cursor cursor = queryWithDefaults(where, whereArgs, null);
            if (cursor != null) {
                // Only the first matching row is read; a null cursor, no match, or a null Value
                // column all give null.
                if (cursor.moveToFirst()) {
                    value = cursor.getString(cursor.getColumnIndex("Value"));
                }
                cursor.close();
            }

            return value;
        }

        public void setAppVersion(String version)
        {
            // Setting the cache first lets later getAppVersion calls skip the provider; a null
            // version clears the cache and putValue then writes nothing.
            appVersion = version;

            putValue("AppVersion", version);
        }

        public void putValue(String key, String value)
        {
            // A null key or value makes the whole call do nothing.
            if (key != null && value != null) {
                // getValue decides between insert and update: no stored value inserts a new
                // Key/Value row, otherwise only the Value column of rows matching the key is
                // updated. The check and the write are two separate provider calls.
                if (getValue(key) == null) {
                    ContentValues values = new ContentValues();
                    values.put("Key", key);
                    values.put("Value", value);

                    Uri uri = DbContract.KeyValueContract.CONTENT_URI;
                    BBApplication.getContext().getContentResolver().insert(uri, values);
                }
                else {
                    ContentValues values = new ContentValues();
                    values.put("Value", value);

                    Uri uri = DbContract.KeyValueContract.CONTENT_URI;
                    String where = "Key=?";
                    String[] whereArgs = new String[1];
                    whereArgs[0] = key;
                    BBApplication.getContext().getContentResolver().update(uri, values,
                            where, whereArgs);
                }
            }
        }
    }

    /**
     * LabelQuery. Query content provider.
     */
    class LabelQuery implements ContentQuery {

        /**
         * Has only the three interface queries against the contacts table, and no delete or key
         * helpers like the other implementations.
         */
        @Override
        public Cursor queryById(long id)
        {
            Uri uri = Uri.withAppendedPath(DbContract.ContactsTable.CONTENT_URI, String.valueOf(id));
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri, DbContract.ContactsTable.PROJECTION, null, null, null);
            return cursor;
        }

        @Override
        public Cursor query(String[] projection, String where, String[] whereArgs, String sortOrder)
        {
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri,
                    projection, where, whereArgs, sortOrder);
            return cursor;
        }

        @Override
        public Cursor queryWithDefaults(String where, String[] whereArgs, String sortOrder)
        {
            Cursor cursor = query(DbContract.ContactsTable.PROJECTION, where, whereArgs, sortOrder);
            return cursor;
        }
    }

    /**
     * ClipQuery. Queries and deletes clips through the content provider.
     */
    class ClipQuery implements ContentQuery {

        @Override
        public Cursor queryById(long id)
        {
            Uri uri = Uri.withAppendedPath(DbContract.ClipContract.CONTENT_URI, String.valueOf(id));
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri, DbContract.ClipContract.PROJECTION, null, null, null);
            return cursor;
        }

        @Override
        public Cursor query(String[] projection, String where, String[] whereArgs, String sortOrder)
        {
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            Cursor cursor = BBApplication.getContext().getContentResolver().query(uri,
                    projection, where, whereArgs, sortOrder);
            return cursor;
        }

        @Override
        public Cursor queryWithDefaults(String where, String[] whereArgs, String sortOrder)
        {
            Cursor cursor = query(DbContract.ClipContract.PROJECTION, where, whereArgs, sortOrder);
            return cursor;
        }

        public int deleteByClipTypeAndId(int clipType, long clipId)
        {
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String where = "_id=?";
            // Here slot 0 carries the clip type instead of "0", slot 1 stays "0" and the id sits
            // at index 2. Example: clipType 2, clipId 15 gives {"2","0","15"}.
            String[] whereArgs = new String[3];
            whereArgs[0] = String.valueOf(clipType);
            whereArgs[1] = String.valueOf(0);
            whereArgs[2] = String.valueOf(clipId);

            int rowCount = BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
            return rowCount;
        }

        public int deleteByClipTypeAndTime(int clipType, long recordTime)
        {
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String where = "ClipType=? and RecordTime=?";
            // Four arguments: clip type at 0, "0" at 1, then the two values for the where clause's
            // placeholders at 2 and 3, so the clip type appears twice. Example: clipType 1,
            // recordTime 1000 gives {"1","0","1","1000"}.
            String[] whereArgs = new String[4];
            whereArgs[0] = String.valueOf(clipType);
            whereArgs[1] = String.valueOf(0);
            whereArgs[2] = String.valueOf(clipType);
            whereArgs[3] = String.valueOf(recordTime);

            // Returns the resolver's count of deleted rows, 0 when nothing matches.
            int rowCount = BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
            return rowCount;
        }
    }
}
