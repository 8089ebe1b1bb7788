package com.zenrilin.recorder;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The phone's contacts that have a number, for the contact picker. Column 0 is the contact id and
 * column 1 the display name. The picker only reads them, so the edit methods change nothing.
 */
public class ContactListSource implements RecordStore {

    private static final String[] PROJECTION = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME
    };

    @Override
    public androidx.loader.content.CursorLoader search(CharSequence constraint) {
        String whereClause = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?";
        String[] whereArgs = new String[]{String.valueOf(1)};
        if (constraint != null && constraint.length() != 0) {
            whereClause = whereClause + " and " + ContactsContract.Contacts.DISPLAY_NAME + " like ?";
            whereArgs = new String[]{String.valueOf(1), "%" + constraint.toString() + "%"};
        }
        return new androidx.loader.content.CursorLoader(BBApplication.getContext(), ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                whereClause, whereArgs, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }

    /**
     * The numbers of one contact; column 0 is the number.
     */
    public androidx.loader.content.CursorLoader getPhoneCursor(long contactId) {
        return new androidx.loader.content.CursorLoader(BBApplication.getContext(), ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{String.valueOf(contactId)}, null);
    }

    @Override
    public void setEnabled(boolean yesno) {
    }

    @Override
    public int deleteById(long _id) {
        return 0;
    }

    @Override
    public int count() {
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = BBApplication.getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, PROJECTION,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[]{String.valueOf(1)}, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    @Override
    public void reset() {
    }

    @Override
    public androidx.loader.content.CursorLoader query(String[] projection, String selection, String selectionArgs[], String sortOrder) {
        return new androidx.loader.content.CursorLoader(BBApplication.getContext(), ContactsContract.Contacts.CONTENT_URI,
                projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int deleteByIds(String[] whereArgs) {
        return 0;
    }

    @Override
    public int updateById(long _id, ContentValues values) {
        return 0;
    }

    @Override
    public androidx.loader.content.CursorLoader getById(long _id) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(_id));
        return new androidx.loader.content.CursorLoader(BBApplication.getContext(), uri, PROJECTION, null, null, null);
    }
}
