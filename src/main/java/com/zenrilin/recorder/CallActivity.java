package com.zenrilin.recorder;

import android.database.Cursor;

import com.android.cts.zenrilin.recorder.R;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Clip list for calls. It supplies the call row layout, RecordStore.CallClipStore and call type 0 to
 * ClipListActivity.
 */
public class CallActivity extends ClipListActivity {

    @Override
    protected SimpleCursorAdapter createAdapter(Cursor cursor, boolean multipleChoice) {
        return new RecordListAdapter(this, R.layout.layout_clip_row_call, cursor, 0, multipleChoice);
    }

    @Override
    protected RecordStore createRecordStore() {
        return new RecordStore.CallClipStore();
    }

    @Override
    protected int getCallType() {
        return 0;
    }
}
