/*
 * Cursor adapter that shows one recording per list row: its row number, protect icon, start time
 * with an optional note, and duration. newView inflates the row and stores its child views in a
 * ViewHolder tag, and bindView reads the cursor columns by name and fills that holder. The empty
 * column and view arrays give SimpleCursorAdapter no automatic mapping, so bindView does all the
 * binding. The constructor calls RecordListAdapter.loadResources, which bindView relies on for the
 * protect icon bitmap.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.cts.zenrilin.recorder.R;

public class RecordingCursorAdapter extends SimpleCursorAdapter {

	private int layoutResId;
	private boolean multipleChoice;

	/**
	 * A single builder reused by every bindView call to assemble the detail text.
	 */
	private StringBuilder textBuilder = new StringBuilder(256);

	private static class ViewHolder {

		TextView rowNumber;
		ImageView protectIcon;
		TextView timeInfo;
		TextView duration;
	}

	private static String lineSeparator = System
			.getProperty("line.separator");

	public RecordingCursorAdapter(Context context, int layoutResId,
			Cursor cursor, int flags, boolean multipleChoice) {
		super(context, layoutResId, cursor, new String[] {}, new int[] {},
				flags);

		this.layoutResId = layoutResId;
		this.multipleChoice = multipleChoice;

		RecordListAdapter.loadResources(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Cursor positions start at 0, so the first row shows 1.
		int rowNumber = cursor.getPosition() + 1;

		long startTime = cursor.getLong(cursor
				.getColumnIndex("StartTime"));
		int durationSeconds = cursor
				.getInt(cursor
						.getColumnIndex("DurationSeconds"));
		String clipNote = cursor.getString(cursor
				.getColumnIndex("ClipNote"));
		int timeZoneOffset = cursor.getInt(cursor
				.getColumnIndex("TimeZoneOffset"));

		int protectType = cursor.getInt(cursor
				.getColumnIndex("ProtectType"));

		// Starts from the formatted start time and adds the note on a new line only when the note
		// is not empty. For example, a note "call" gives the time, a line break, then "call".
		textBuilder.setLength(0);
		textBuilder.append(AppUtils.formatDateTime(startTime, timeZoneOffset,
				true, true));
		if (clipNote != null && clipNote.length() > 0) {
			textBuilder.append(lineSeparator).append(clipNote);
		}
		String detailText = textBuilder.toString();

		// a protect type of 1 shows the protect icon
		Bitmap protectIcon = null;
		if (protectType == 1) {
			protectIcon = RecordListAdapter.protectIcon;
		}

		// The holder comes from the tag that newView set, so views must be created by this
		// adapter.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.rowNumber.setText(String.valueOf(rowNumber));
		// For any type other than 1 a null bitmap is set, which clears an icon left on a recycled
		// row.
		holder.protectIcon.setImageBitmap(protectIcon);
		holder.timeInfo.setText(detailText);
		holder.duration.setText(AppUtils.formatDuration(durationSeconds, false));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);

		View view = inflater.inflate(layoutResId, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.rowNumber = (TextView) view.findViewById(R.id.textRowNumber);
		holder.protectIcon = (ImageView) view.findViewById(R.id.imageProtect);
		holder.timeInfo = (TextView) view.findViewById(R.id.textTimeInfo);
		holder.duration = (TextView) view.findViewById(R.id.textDuration);

		view.setTag(holder);

		// The checkbox is made visible only in multiple-choice mode. Otherwise it keeps the
		// visibility set in the layout.
		if (multipleChoice) {
			BBCheckBoxUsedInListView checkBox = (BBCheckBoxUsedInListView) view
					.findViewById(R.id.checkBox);
			checkBox.setVisibility(View.VISIBLE);
		}
		return view;
	}

}
