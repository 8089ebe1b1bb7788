/*
 * Binds contact cursor rows to list items that show a 1-based row number and a name: newView
 * inflates the row and caches its two text views in a holder on the tag, and bindView reuses that
 * holder on each new or recycled row.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.cts.zenrilin.recorder.R;

/**
 * Contacts list showing a row number and a contact name.
 */
public class ContactCursorAdapter extends SimpleCursorAdapter {

    /**
     * Kept because newView inflates this layout itself instead of leaving it to the superclass.
     */
    private int layoutResId;
    public ContactCursorAdapter(Context context, int layout, Cursor c, int flags) {
        // No columns are mapped here; bindView fills both text views itself.
        super(context, layout, c, new String[] {}, new int[]{}, flags);
        this.layoutResId = layout;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // Cursor positions start at 0, so the first row shows 1.
        int order = cursor.getPosition() + 1;
        // The name is read from column index 1, so the cursor's second column must hold it.
        String contactName = cursor.getString(1);
        if (contactName == null || contactName.length() == 0) {
            contactName = context.getString(R.string.contact_name_unknown);
        }

        // This is the holder that newView stores in the view's tag.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.rowNumberView.setText(String.valueOf(order));
        holder.contactNameView.setText(contactName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Passing parent with attachToRoot false gives the row its layout params but leaves adding
        // it to the list.
        View view = LayoutInflater.from(context).inflate(this.layoutResId, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.rowNumberView    = (TextView) view.findViewById(R.id.textRowNumber);
        holder.contactNameView  = (TextView) view.findViewById(R.id.textContactName);
        // bindView casts this tag straight back, so every view it receives must come from newView.
        view.setTag(holder);

        return view;
    }

    private static class ViewHolder {
        public TextView rowNumberView;
        public TextView contactNameView;
    }
}
