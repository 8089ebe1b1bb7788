/*
 * Wraps the app's content provider tables behind one interface, with eight stateless
 * implementations that each fix one content URI. For the clip and contact tables, each
 * implementation also fixes a type value that splits one table into several lists. Reads never
 * touch the data directly: search, query and getById build a CursorLoader on
 * BBApplication.getContext(), and that loader does no work until a caller starts it, for example
 * through a loader manager. Writes go straight through the application ContentResolver and return
 * the row counts it reports. Counts come from getType on the base URI with a numeric segment
 * appended, parsed as a number and read as zero when getType returns null. Only the two clip
 * stores act in setEnabled and reset, and both call the same static SqlProvider methods.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Every read method hands back an unstarted CursorLoader, and every write method returns the
 * resolver's row count, so a caller can swap implementations without changing how it consumes
 * results.
 */
public interface RecordStore{
    /**
     * Implementations treat a null constraint and an empty one the same way, falling back to their
     * unfiltered or type-only selection.
     */
    androidx.loader.content.CursorLoader search(CharSequence constraint);
    /**
     * Implementations may leave this empty; only the clip stores forward the flag anywhere.
     */
    void setEnabled(boolean yesno);
    int deleteById(long _id);
    // the provider reports item counts through getType()
    int count();
    /**
     * Implementations may leave this empty; the clip stores use it to raise a change notification
     * on the clip URI.
     */
    void reset();
    /**
     * The arguments reach the loader unchanged, so the caller owns the whole selection, including
     * any type condition the store's search would normally add.
     */
    androidx.loader.content.CursorLoader query(String[] projection, String selection,  String selectionArgs[], String sortOrder);
    /**
     * The array is read for its length before any call, so it must not be null; an empty array
     * still produces a two-element argument list.
     */
    int deleteByIds(String[] whereArgs);
    /**
     * Matches rows by _id alone, so the update is not limited by the type value that search uses.
     */
    int updateById(long _id, ContentValues values);
    /**
     * The id travels as a URI path segment rather than as a selection, so the loader is built with
     * null selection, arguments and sort order.
     */
    androidx.loader.content.CursorLoader getById(long _id);

    /**
     * Works on the clip table, restricted to rows whose ClipType is 0 when searching.
     */
    class CallClipStore implements RecordStore{
        @Override
        public androidx.loader.content.CursorLoader search(CharSequence constraint) {
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String whereClause="";
            String[] whereArgs=null;

            // A null constraint short-circuits before length() is called, and an empty one takes
            // the same else branch, so both return every row of this type.
            if(constraint!=null && constraint.length()!=0) {
                // The parentheses keep the ClipType condition applied to all three LIKE branches;
                // without them SQL precedence would let a match on TeleNumb or ClipNote return
                // rows of any type.
                whereClause="ClipType=? and (ContactName like ? or TeleNumb like ? or ClipNote like ?)";
                // The argument order must follow the placeholders. For constraint "55" the array
                // is {"0", "%55%", "%55%", "%55%"}; characters such as % or _ inside the
                // constraint keep their LIKE meaning because the text is passed through unchanged.
                whereArgs=new String[]{String.valueOf(0), "%"+constraint.toString()+"%", "%"+constraint.toString()+"%", "%"+constraint.toString()+"%"};
            }else{
                whereClause="ClipType=?";
                whereArgs=new String[]{String.valueOf(0)};
            }

            // Rows are ordered by StartTime descending and limited to the contract's PROJECTION
            // columns.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ClipContract.PROJECTION, whereClause,whereArgs,"StartTime DESC");
        }
        /**
         * The method is static and is called with no reference to this store. Whatever it changes
         * is shared with MemoClipStore, which makes the same call.
         */
        @Override
        public void setEnabled(boolean yesno){
            SqlProvider.adjustNotifyGate(yesno);
        }

        @Override
        public int deleteById(long _id) {
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(0), String.valueOf(0), String.valueOf(_id)};
            // Returns whatever row count the provider reports for the delete.
            return BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }
        @Override
        public int count() {
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // The appended segment selects which counter the provider answers with; the base URI
            // is shared by every store's count method.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6201));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            // For example, a getType result of "12" gives 12 and a null result gives 0; a
            // non-numeric string makes Integer.parseInt throw NumberFormatException.
            return (strCount!=null)?Integer.parseInt(strCount):0;
        }
        @Override
        public void reset() {
            // The call is static and needs no reference to this store, so MemoClipStore.reset has
            // exactly the same effect.
            SqlProvider.notifyClipUriChanged();
        }

        @Override
        public androidx.loader.content.CursorLoader query(
                String[] projection,
                String                  selection,
                String                  selectionArgs[],
                String                  sortOrder ){
            // No ClipType condition is added here, so unless the selection names one, the loader
            // can return memo rows as well as call rows.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(),
                    DbContract.ClipContract.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        }

        @Override
        public int deleteByIds(String[] whereArgs){
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String whereClause="";
            // The first two slots are fixed by this store and the caller's values follow. For
            // whereArgs {"5", "9"} the array becomes {"0", "1", "5", "9"}.
            String[] whereCargs=new String[2+whereArgs.length];
            whereCargs[0]=String.valueOf(0);
            whereCargs[1]=String.valueOf(1);
            // Copies the caller's values in order, shifted by two, so their relative order reaches
            // the provider unchanged.
            for(int i=0; i<whereArgs.length; i++){
                whereCargs[i+2]=whereArgs[i];
            }
            // The result is the provider's count of deleted rows.
            return BBApplication.getContext().getContentResolver().delete(uri, whereClause, whereCargs);
        }
        @Override
        public int updateById(long _id, ContentValues values){
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String where="_id=?";
            // Only _id is matched, so given the id of a memo row this store would update it too.
            String[] whereArgs=new String[]{String.valueOf(_id)};
            return BBApplication.getContext().getContentResolver().update(uri, values, where, whereArgs);
        }
        @Override
        public androidx.loader.content.CursorLoader getById(long _id) {
            // Because the id is in the path, the loader applies no ClipType filter and returns the
            // row whatever its type.
            Uri uri = Uri.withAppendedPath(DbContract.ClipContract.CONTENT_URI, String.valueOf(_id));
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ClipContract.PROJECTION,null, null,null);
        }

        // a second counter kept by the provider, read as long
        public long countLong(){
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // Uses a different segment from count(), so the two methods read separate counters.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6251));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            // Long.parseLong accepts values past the int range that Integer.parseInt would reject;
            // null still gives 0, and a non-numeric string throws NumberFormatException.
            return (strCount!=null)?Long.parseLong(strCount):0;
        }
    }

    /**
     * Works on the same clip table as CallClipStore but restricts searches to ClipType 1.
     */
    class MemoClipStore implements RecordStore{
        @Override
        public androidx.loader.content.CursorLoader search(CharSequence constraint) {
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String whereClause="";
            String[] whereArgs=null;

            if(constraint!=null && constraint.length()!=0) {
                // Only ClipNote is searched here, whereas the call store also matches ContactName
                // and TeleNumb.
                whereClause="ClipType=? and ClipNote like ?";
                // For constraint "lunch" the array is {"1", "%lunch%"}, with the type value first
                // to match the first placeholder.
                whereArgs=new String[]{String.valueOf(1), "%"+constraint.toString()+"%"};
            }else{
                whereClause="ClipType=?";
                whereArgs=new String[]{String.valueOf(1)};
            }

            // The ordering is the same as in CallClipStore, with the largest StartTime first.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ClipContract.PROJECTION, whereClause,whereArgs,"StartTime DESC");
        }
        @Override
        public void setEnabled(boolean yesno){
            // Shares the static gate with CallClipStore, so disabling through either store affects
            // both.
            SqlProvider.adjustNotifyGate(yesno);
        }

        @Override
        public int deleteById(long _id) {
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(1), String.valueOf(0), String.valueOf(_id)};
            // Returns the provider's delete count.
            return BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }
        @Override
        public int count() {
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // Its own counter segment, distinct from the call store's, so the two clip counts are
            // read separately.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6202));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            return (strCount!=null)?Integer.parseInt(strCount):0;
        }
        @Override
        public void reset() {
            // This notifies the same clip URI that CallClipStore uses.
            SqlProvider.notifyClipUriChanged();
        }

        @Override
        public androidx.loader.content.CursorLoader query(
                String[] projection,
                String                  selection,
                String                  selectionArgs[],
                String                  sortOrder ){
            // As with CallClipStore.query, the caller must add ClipType to the selection to keep
            // call rows out.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(),
                    DbContract.ClipContract.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        }

        @Override
        public int deleteByIds(String[] whereArgs){
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String whereClause="";
            String[] whereCargs=new String[2+whereArgs.length];
            // The first slot holds 1 where CallClipStore puts 0; the second slot and the copying
            // of caller values are the same.
            whereCargs[0]=String.valueOf(1);
            whereCargs[1]=String.valueOf(1);
            // For whereArgs {"3"} the array becomes {"1", "1", "3"}.
            for(int i=0; i<whereArgs.length; i++){
                whereCargs[i+2]=whereArgs[i];
            }
            return BBApplication.getContext().getContentResolver().delete(uri, whereClause, whereCargs);
        }
        @Override
        public int updateById(long _id, ContentValues values){
            Uri uri = DbContract.ClipContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(_id)};
            // Matches on _id only, so it can change a row of either clip type.
            return BBApplication.getContext().getContentResolver().update(uri, values, where, whereArgs);
        }
        @Override
        public androidx.loader.content.CursorLoader getById(long _id) {
            // The id goes in the path, so no ClipType filter applies to the fetched row.
            Uri uri = Uri.withAppendedPath(DbContract.ClipContract.CONTENT_URI, String.valueOf(_id));
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ClipContract.PROJECTION,null, null,null);
        }
    }

    /**
     * Works on the contacts table, restricted to rows whose RecContactType is 0 when searching.
     */
    class IncludeContactStore implements RecordStore{
        @Override
        public androidx.loader.content.CursorLoader search(CharSequence constraint) {
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String whereClause="";
            String[] whereArgs=null;

            if(constraint!=null && constraint.length()!=0) {
                // The parentheses keep RecContactType binding both LIKE branches; ClipNote is not
                // part of this table's search.
                whereClause="RecContactType=? and (ContactName like ? or TeleNumb like ?)";
                // For constraint "an" the array is {"0", "%an%", "%an%"}, matching the three
                // placeholders in order.
                whereArgs=new String[]{String.valueOf(0), "%"+constraint.toString()+"%", "%"+constraint.toString()+"%"};
            }else{
                whereClause="RecContactType=?";
                whereArgs=new String[]{String.valueOf(0)};
            }

            // Sorts names ascending using the LOCALIZED collation that Android's SQLite provides,
            // so order follows the device locale rather than raw character codes.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ContactsTable.PROJECTION, whereClause,whereArgs,"ContactName COLLATE LOCALIZED ASC");
        }

        /**
         * No effect; unlike the clip stores, this store does not touch the provider's notify gate.
         */
        @Override
        public void setEnabled(boolean yesno) {
        }

        @Override
        public int deleteById(long _id) {
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(0), String.valueOf(0), String.valueOf(_id)};
            // Returns the provider's delete count.
            return BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }
        @Override
        public int count() {
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // Each contact list reads its own counter segment from the shared base URI.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6203));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            // A null result gives 0; a non-numeric result makes Integer.parseInt throw
            // NumberFormatException.
            return (strCount!=null)?Integer.parseInt(strCount):0;
        }
        @Override
        public void reset() {
        }

        @Override
        public androidx.loader.content.CursorLoader query(
                String[] projection,
                String                  selection,
                String                  selectionArgs[],
                String                  sortOrder ){
            // No RecContactType condition is added, so the caller's selection decides which of the
            // contact lists the rows come from.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(),
                    DbContract.ContactsTable.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        }

        @Override
        public int deleteByIds(String[] whereArgs){
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String whereClause="";
            // Same layout as the clip stores: two fixed leading values, then the caller's values.
            // For {"7"} the array is {"0", "1", "7"}.
            String[] whereCargs=new String[2+whereArgs.length];
            whereCargs[0]=String.valueOf(0);
            whereCargs[1]=String.valueOf(1);
            for(int i=0; i<whereArgs.length; i++){
                whereCargs[i+2]=whereArgs[i];
            }
            // The result is the provider's count of deleted rows.
            return BBApplication.getContext().getContentResolver().delete(uri, whereClause, whereCargs);
        }
        @Override
        public int updateById(long _id, ContentValues values){
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(_id)};
            // Matches on _id alone, so it can update a contact row of any RecContactType.
            return BBApplication.getContext().getContentResolver().update(uri, values, where, whereArgs);
        }
        @Override
        public androidx.loader.content.CursorLoader getById(long _id) {
            // The id is a path segment, so the row is returned whatever its RecContactType.
            Uri uri = Uri.withAppendedPath(DbContract.ContactsTable.CONTENT_URI, String.valueOf(_id));
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ContactsTable.PROJECTION,null, null,null);
        }
    }

    /**
     * This is the same as IncludeContactStore, except that the type value is 1. The filters, sort and
     * column list are identical.
     */
    class ExcludeContactStore implements RecordStore{
        @Override
        public androidx.loader.content.CursorLoader search(CharSequence constraint) {
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String whereClause="";
            String[] whereArgs=null;

            if(constraint!=null && constraint.length()!=0) {
                whereClause="RecContactType=? and (ContactName like ? or TeleNumb like ?)";
                // For constraint "an" the array is {"1", "%an%", "%an%"}.
                whereArgs=new String[]{String.valueOf(1), "%"+constraint.toString()+"%", "%"+constraint.toString()+"%"};
            }else{
                whereClause="RecContactType=?";
                whereArgs=new String[]{String.valueOf(1)};
            }

            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ContactsTable.PROJECTION, whereClause,whereArgs,"ContactName COLLATE LOCALIZED ASC");
        }

        @Override
        public void setEnabled(boolean yesno) {
        }

        @Override
        public int deleteById(long _id) {
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(1), String.valueOf(0), String.valueOf(_id)};
            return BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }
        @Override
        public int count() {
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // Reads its own counter segment, separate from the included and protected lists.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6204));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            // A null result gives 0; a non-numeric result throws NumberFormatException.
            return (strCount!=null)?Integer.parseInt(strCount):0;
        }
        @Override
        public void reset() {
        }

        @Override
        public androidx.loader.content.CursorLoader query(
                String[] projection,
                String                  selection,
                String                  selectionArgs[],
                String                  sortOrder ){
            // The caller's selection must name RecContactType to keep rows of the other contact
            // lists out.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(),
                    DbContract.ContactsTable.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        }

        @Override
        public int deleteByIds(String[] whereArgs){
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String whereClause="";
            String[] whereCargs=new String[2+whereArgs.length];
            // The first slot holds 1, matching this store's type value in search.
            whereCargs[0]=String.valueOf(1);
            whereCargs[1]=String.valueOf(1);
            for(int i=0; i<whereArgs.length; i++){
                whereCargs[i+2]=whereArgs[i];
            }
            return BBApplication.getContext().getContentResolver().delete(uri, whereClause, whereCargs);
        }
        @Override
        public int updateById(long _id, ContentValues values){
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(_id)};
            // Matches on _id only, without a RecContactType condition.
            return BBApplication.getContext().getContentResolver().update(uri, values, where, whereArgs);
        }
        @Override
        public androidx.loader.content.CursorLoader getById(long _id) {
            // The row comes back whatever its RecContactType.
            Uri uri = Uri.withAppendedPath(DbContract.ContactsTable.CONTENT_URI, String.valueOf(_id));
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ContactsTable.PROJECTION,null, null,null);
        }
    }

    /**
     * This is the same as IncludeContactStore, except that the type value is 2.
     */
    class ProtectContactStore implements RecordStore{
        @Override
        public androidx.loader.content.CursorLoader search(CharSequence constraint) {
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String whereClause="";
            String[] whereArgs=null;

            if(constraint!=null && constraint.length()!=0) {
                whereClause="RecContactType=? and (ContactName like ? or TeleNumb like ?)";
                // For constraint "an" the array is {"2", "%an%", "%an%"}.
                whereArgs=new String[]{String.valueOf(2), "%"+constraint.toString()+"%", "%"+constraint.toString()+"%"};
            }else{
                whereClause="RecContactType=?";
                whereArgs=new String[]{String.valueOf(2)};
            }

            // Same locale-aware ascending order by ContactName as the other contact stores.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ContactsTable.PROJECTION, whereClause,whereArgs,"ContactName COLLATE LOCALIZED ASC");
        }

        @Override
        public void setEnabled(boolean yesno) {
        }

        @Override
        public int deleteById(long _id) {
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(2), String.valueOf(0), String.valueOf(_id)};
            return BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }
        @Override
        public int count() {
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // Reads its own counter segment from the shared base URI.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6205));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            return (strCount!=null)?Integer.parseInt(strCount):0;
        }
        @Override
        public void reset() {
        }

        @Override
        public androidx.loader.content.CursorLoader query(
                String[] projection,
                String                  selection,
                String                  selectionArgs[],
                String                  sortOrder ){
            // No RecContactType condition is added here; the caller supplies the full selection.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(),
                    DbContract.ContactsTable.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        }

        @Override
        public int deleteByIds(String[] whereArgs){
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String whereClause="";
            String[] whereCargs=new String[2+whereArgs.length];
            // The first slot holds 2, matching this store's type value in search; the second slot
            // is 1, as in every store.
            whereCargs[0]=String.valueOf(2);
            whereCargs[1]=String.valueOf(1);
            for(int i=0; i<whereArgs.length; i++){
                whereCargs[i+2]=whereArgs[i];
            }
            return BBApplication.getContext().getContentResolver().delete(uri, whereClause, whereCargs);
        }
        @Override
        public int updateById(long _id, ContentValues values){
            Uri uri = DbContract.ContactsTable.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(_id)};
            // Matches on _id only, so rows of any RecContactType can be updated.
            return BBApplication.getContext().getContentResolver().update(uri, values, where, whereArgs);
        }
        @Override
        public androidx.loader.content.CursorLoader getById(long _id) {
            Uri uri = Uri.withAppendedPath(DbContract.ContactsTable.CONTENT_URI, String.valueOf(_id));
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.ContactsTable.PROJECTION,null, null,null);
        }
    }

    /**
     * Works on the sync task table, whose search has no type column and filters only by text.
     */
    class FileNoteStore implements RecordStore{
        @Override
        public androidx.loader.content.CursorLoader search(CharSequence constraint) {
            Uri uri = DbContract.SyncTaskContract.CONTENT_URI;
            String whereClause="";
            String[] whereArgs=null;

            if(constraint!=null && constraint.length()!=0) {
                // With no other condition in the clause, the OR needs no parentheses; a row
                // matches if either column contains the text.
                whereClause="FileName like ? or ClipNote like ?";
                // For constraint "rec" the array is {"%rec%", "%rec%"}.
                whereArgs=new String[]{"%"+constraint.toString()+"%", "%"+constraint.toString()+"%"};
            }

            // Rows are ordered by ascending _id rather than by a name or time column.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.SyncTaskContract.PROJECTION, whereClause,whereArgs,"_id ASC");
        }
        @Override
        public void setEnabled(boolean yesno){
        }

        @Override
        public int deleteById(long _id) {
            Uri uri = DbContract.SyncTaskContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(0), String.valueOf(0), String.valueOf(_id)};
            // Returns the provider's delete count.
            return BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }
        @Override
        public int count() {
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // Reads its own counter segment from the shared base URI.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6208));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            // A null result gives 0; a non-numeric result throws NumberFormatException.
            return (strCount!=null)?Integer.parseInt(strCount):0;
        }
        @Override
        public void reset() {
        }

        @Override
        public androidx.loader.content.CursorLoader query(
                String[] projection,
                String                  selection,
                String                  selectionArgs[],
                String                  sortOrder ){
            // The caller's projection, selection and sort replace the defaults that search uses.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(),
                    DbContract.SyncTaskContract.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
        }
        @Override
        public int deleteByIds(String[] whereArgs){
            Uri uri = DbContract.SyncTaskContract.CONTENT_URI;
            String whereClause="";
            // Two fixed leading values, then the caller's values. For {"4", "8"} the array is
            // {"0", "1", "4", "8"}.
            String[] whereCargs=new String[2+whereArgs.length];
            whereCargs[0]=String.valueOf(0);
            whereCargs[1]=String.valueOf(1);
            for(int i=0; i<whereArgs.length; i++){
                whereCargs[i+2]=whereArgs[i];
            }
            return BBApplication.getContext().getContentResolver().delete(uri, whereClause, whereCargs);
        }
        @Override
        public int updateById(long _id, ContentValues values){
            Uri uri = DbContract.SyncTaskContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(_id)};
            // Matches rows by _id only.
            return BBApplication.getContext().getContentResolver().update(uri, values, where, whereArgs);
        }
        @Override
        public androidx.loader.content.CursorLoader getById(long _id) {
            // The id is appended as a path segment, with no selection or sort.
            Uri uri = Uri.withAppendedPath(DbContract.SyncTaskContract.CONTENT_URI, String.valueOf(_id));
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.SyncTaskContract.PROJECTION,null, null,null);
        }
    }

    /**
     * Works on the key-value table, searching both keys and values.
     */
    class SettingStore implements RecordStore{
        @Override
        public androidx.loader.content.CursorLoader search(CharSequence constraint) {
            Uri uri = DbContract.KeyValueContract.CONTENT_URI;
            String whereClause="";
            String[] whereArgs=null;

            if(constraint!=null && constraint.length()!=0) {
                // Either column may match. For constraint "mode" the array is {"%mode%",
                // "%mode%"}.
                whereClause="Key like ? or Value like ?";
                whereArgs=new String[]{"%"+constraint.toString()+"%", "%"+constraint.toString()+"%"};
            }

            // Entries are sorted by Key ascending under the locale-aware LOCALIZED collation.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(),
                    uri,
                    DbContract.KeyValueContract.PROJECTION,
                    whereClause,
                    whereArgs,
                    "Key COLLATE LOCALIZED ASC"
            );
        }
        @Override
        public void setEnabled(boolean yesno){
        }

        @Override
        public int deleteById(long _id) {
            Uri uri = DbContract.KeyValueContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(0), String.valueOf(0), String.valueOf(_id)};
            // Returns the provider's delete count.
            return BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }
        @Override
        public int count() {
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // Reads its own counter segment from the shared base URI.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6206));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            // A null result gives 0; a non-numeric result throws NumberFormatException.
            return (strCount!=null)?Integer.parseInt(strCount):0;
        }
        @Override
        public void reset() {
        }

        @Override
        public androidx.loader.content.CursorLoader query(
                String[] projection,
                String                  selection,
                String                  selectionArgs[],
                String                  sortOrder ){
            // Every argument reaches the loader unchanged on the key-value URI.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), DbContract.KeyValueContract.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        }
        @Override
        public int deleteByIds(String[] whereArgs){
            Uri uri = DbContract.KeyValueContract.CONTENT_URI;
            String whereClause="";
            // Same argument layout as the other stores. For {"2"} the array is {"0", "1", "2"}.
            String[] whereCargs=new String[2+whereArgs.length];
            whereCargs[0]=String.valueOf(0);
            whereCargs[1]=String.valueOf(1);
            for(int i=0; i<whereArgs.length; i++){
                whereCargs[i+2]=whereArgs[i];
            }
            return BBApplication.getContext().getContentResolver().delete(uri, whereClause, whereCargs);
        }
        @Override
        public int updateById(long _id, ContentValues values){
            Uri uri = DbContract.KeyValueContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(_id)};
            // Matches the key-value row by _id.
            return BBApplication.getContext().getContentResolver().update(uri, values, where, whereArgs);
        }
        @Override
        public androidx.loader.content.CursorLoader getById(long _id) {
            // The id is appended as a path segment, with no selection or sort.
            Uri uri = Uri.withAppendedPath(DbContract.KeyValueContract.CONTENT_URI, String.valueOf(_id));
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.KeyValueContract.PROJECTION,null, null,null);
        }
    }

    /**
     * Works on the cloud id table, searching by file name only.
     */
    class FileNameStore implements RecordStore{
        @Override
        public androidx.loader.content.CursorLoader search(CharSequence constraint) {
            Uri uri = DbContract.CloudIdContract.CONTENT_URI;
            String whereClause="";
            String[] whereArgs=null;

            if(constraint!=null && constraint.length()!=0) {
                // A single LIKE on FileName. For constraint "wav" the only argument is "%wav%".
                whereClause="FileName like ?";
                whereArgs=new String[]{"%"+constraint.toString()+"%"};
            }

            // Rows are ordered by ascending _id.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.CloudIdContract.PROJECTION, whereClause,whereArgs,"_id ASC");
        }
        @Override
        public void setEnabled(boolean yesno){
        }

        @Override
        public int deleteById(long _id) {
            Uri uri = DbContract.CloudIdContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(0), String.valueOf(0), String.valueOf(_id)};
            // Returns the provider's delete count.
            return BBApplication.getContext().getContentResolver().delete(uri, where, whereArgs);
        }
        @Override
        public int count() {
            Uri baseUri=DbContract.BaseContract.CONTENT_URI;
            // Reads its own counter segment from the shared base URI.
            Uri countUri= Uri.withAppendedPath(baseUri, String.valueOf(6207));
            String strCount=BBApplication.getContext().getContentResolver().getType(countUri);
            // A null result gives 0; a non-numeric result throws NumberFormatException.
            return (strCount!=null)?Integer.parseInt(strCount):0;
        }
        @Override
        public void reset() {
        }

        @Override
        public androidx.loader.content.CursorLoader query(
                String[] projection,
                String                  selection,
                String                  selectionArgs[],
                String                  sortOrder ){
            // Every argument reaches the loader unchanged on the cloud id URI.
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), DbContract.CloudIdContract.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        }
        @Override
        public int deleteByIds(String[] whereArgs){
            Uri uri = DbContract.CloudIdContract.CONTENT_URI;
            String whereClause="";
            // Two fixed leading values, then the caller's values. An empty input array still
            // yields {"0", "1"}.
            String[] whereCargs=new String[2+whereArgs.length];
            whereCargs[0]=String.valueOf(0);
            whereCargs[1]=String.valueOf(1);
            for(int i=0; i<whereArgs.length; i++){
                whereCargs[i+2]=whereArgs[i];
            }
            return BBApplication.getContext().getContentResolver().delete(uri, whereClause, whereCargs);
        }
        @Override
        public int updateById(long _id, ContentValues values){
            Uri uri = DbContract.CloudIdContract.CONTENT_URI;
            String where="_id=?";
            String[] whereArgs=new String[]{String.valueOf(_id)};
            // Matches the row by _id only.
            return BBApplication.getContext().getContentResolver().update(uri, values, where, whereArgs);
        }
        @Override
        public androidx.loader.content.CursorLoader getById(long _id) {
            // The id becomes the last path segment of the cloud id URI, and the loader is built
            // with no selection or sort.
            Uri uri = Uri.withAppendedPath(DbContract.CloudIdContract.CONTENT_URI, String.valueOf(_id));
            return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, DbContract.CloudIdContract.PROJECTION,null, null,null);
        }
    }
}
