/*
 * Cursor adapter for stored contacts that inflates and fills each row itself, from the TeleNumb
 * and ContactName columns, instead of using SimpleCursorAdapter's column mapping, whose arrays are
 * empty. newView caches the two text views in a ViewHolder tag, which bindView then reads, and
 * shows the row checkbox in multiple-choice mode.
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

public class RecContactAdapter extends SimpleCursorAdapter {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private int layoutRes;
    private boolean multipleChoice;

    public RecContactAdapter(Context context, int layout, Cursor cursor, int flags, boolean isMultipleChoice) {
        super(context, layout, cursor, new String[]{}, new int[]{}, flags);
        this.layoutRes = layout;
        this.multipleChoice = isMultipleChoice;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // One-based position, so the first cursor row shows "1".
        String rowNumber = String.valueOf(cursor.getPosition() + 1);

        final String teleNumber = cursor.getString(cursor.getColumnIndex("TeleNumb"));
        String contactName = cursor.getString(cursor.getColumnIndex("ContactName"));

        // A null or empty name shows the unknown-contact string. Name "" with number "555" renders
        // that string, a line separator, then "555".
        if (contactName == null || contactName.length() == 0) {
            contactName = context.getString(R.string.contact_name_unknown);
        }

        // The tag is always set by newView, so each view passed here already holds its ViewHolder.
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.rowNumberView.setText(rowNumber);
        viewHolder.contactInfoView.setText(String.format("%s%s%s", contactName, LINE_SEPARATOR, teleNumber));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(layoutRes, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.rowNumberView = (TextView) view.findViewById(R.id.textRowNumber);
        viewHolder.contactInfoView = (TextView) view.findViewById(R.id.textContactInfo);
        view.setTag(viewHolder);

        // The checkbox is only made visible here; in single-choice mode it keeps the visibility
        // set in the layout.
        if (multipleChoice) {
            BBCheckBoxUsedInListView checkBox = (BBCheckBoxUsedInListView) view.findViewById(R.id.checkBox);
            checkBox.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private static class ViewHolder {
        public TextView rowNumberView;
        public TextView contactInfoView;
    }
}
