package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

/**
 * List of clips of one type, newest first, with the filter bar, advanced search, the per-clip
 * actions of OperationActivity and index rebuilding. As it stands it lists the voice memos
 * (RecordStore.MemoClipStore, clip type 1); CallActivity supplies the call rows, store and type.
 */
public class ClipListActivity extends BaseRecordListActivity {

    private static final int REQUEST_OPERATION = 1;
    private static final int REQUEST_SEARCH = 2;

    private View.OnClickListener barListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.checkBoxCheckAll)
                toggleAllChecked();
            else if (v.getId() == R.id.imageButtonDelete)
                confirmDelete();
        }
    };

    /**
     * Playback runs in the system's player, so no playback preference is kept that a reset to
     * defaults would have to clear.
     */
    public static void resetPlaybackPrefs() {
    }

    @Override
    protected SimpleCursorAdapter createAdapter(Cursor cursor, boolean multipleChoice) {
        return new RecordingCursorAdapter(this, R.layout.layout_clip_row_memo, cursor, 0, multipleChoice);
    }

    @Override
    protected RecordStore createRecordStore() {
        return new RecordStore.MemoClipStore();
    }

    /**
     * A deleted clip loses its file and its note as SpaceCleaner deletes them, with the cloud
     * delete where the backup's auto-delete asks for it.
     */
    @Override
    protected void onRecordDeleted(Cursor cursor) {
        String clipFileName = new ClipFile(cursor).clipFileName;
        if (clipFileName != null && clipFileName.length() > 0) {
            ClipFile.deleteFileByName(clipFileName);
            ClipFile.saveNote(clipFileName, "");
        }
    }

    /**
     * 0 for calls, 1 for memos; also the clip type given to the search and rebuild screens.
     */
    protected int getCallType() {
        return 1;
    }

    @Override
    protected void bindViewIds(ViewIds viewIds) {
        viewIds.fragmentContainerId = R.id.fragmentMaintenance;
        viewIds.placeholderId = R.id.layoutStatusBar_Transparent;
        viewIds.filterBarId = R.id.layoutStatusBar_NoneChoice;
        viewIds.selectionBarId = R.id.layoutStatusBar_MultipleChoice;
        viewIds.selectionStubId = 0;
        viewIds.searchBarId = R.id.layoutStatusBar_Filter;
        viewIds.searchStubId = 0;
        viewIds.emptyViewId = R.id.textDataInfo;
        viewIds.countTextId = R.id.textStatusInfoNoneChoice;
        viewIds.selectCountTextId = R.id.textStatusInfoMultipleChoice;
        viewIds.filterCountTextId = R.id.textStatusInfoFilter;
        viewIds.selectAllBoxId = R.id.checkBoxCheckAll;
        viewIds.searchEditId = R.id.editStatusFilter;
        viewIds.countLabelId = R.string.list_all_rec_count;
        viewIds.noDataTextId = R.string.list_no_items_selected;
        viewIds.deleteOneTextId = R.string.list_delete_confirm_one;
        viewIds.deleteManyTextId = R.string.list_delete_confirm_more;
        viewIds.deleteDoneTextId = R.string.list_delete_result_one;
        viewIds.deleteDoneManyTextId = R.string.list_delete_result_more;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_clip_list_activity);
        findViewById(R.id.checkBoxCheckAll).setOnClickListener(barListener);
        findViewById(R.id.imageButtonDelete).setOnClickListener(barListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_clip_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_gen_filter) {
            toggleFilter();
        } else if (id == R.id.menu_gen_select_multiple) {
            toggleMultipleChoice();
        } else if (id == R.id.menu_clip_advanced_search) {
            Intent intent = new Intent(this, AdvancedSearchActivity.class);
            intent.putExtra(AdvancedSearchActivity.EXTRA_CLIP_TYPE, getCallType());
            startActivityForResult(intent, REQUEST_SEARCH);
        } else if (id == R.id.menu_clip_rebuild_index) {
            Intent intent = new Intent(this, RebuildIndexActivity.class);
            intent.putExtra(RebuildIndexActivity.EXTRA_CLIP_TYPE, getCallType());
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemPicked(ListView listView, View view, int position, long id) {
        super.onListItemPicked(listView, view, position, id);
        // In multiple choice the list checks the row itself.
        Cursor cursor = getCursor();
        if (isMultipleChoice() || cursor == null || !cursor.moveToPosition(position))
            return;

        Intent intent = new Intent(this, OperationActivity.class);
        intent.putExtra(OperationActivity.EXTRA_CLICK_MODE, getCallType());
        intent.putExtra(OperationActivity.EXTRA_ROW_NUMBER, position + 1);
        intent.putExtra(OperationActivity.EXTRA_POSITION, position);
        intent.putExtra(OperationActivity.EXTRA_PROTECTED, new ClipFile(cursor).protectType != 0);
        startActivityForResult(intent, REQUEST_OPERATION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode == REQUEST_SEARCH) {
            resetScrollState(true);
            queryRecords(DbContract.ClipContract.PROJECTION,
                    data.getStringExtra(AdvancedSearchActivity.EXTRA_RESULT_WHERE),
                    data.getStringArrayExtra(AdvancedSearchActivity.EXTRA_RESULT_ARGS),
                    data.getStringExtra(AdvancedSearchActivity.EXTRA_RESULT_SORT));
        } else if (requestCode == REQUEST_OPERATION) {
            runOperation(data.getIntExtra(OperationActivity.EXTRA_RESULT, OperationActivity.ACTION_NONE),
                    data.getIntExtra(OperationActivity.EXTRA_POSITION, -1));
        }
    }

    private void runOperation(int action, final int position) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position))
            return;
        final ClipFile clip = new ClipFile(cursor);
        Uri uri = FileProvider.buildContentUri(clip.clipFileName);

        switch (action) {
            case OperationActivity.ACTION_PLAYBACK: {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startSafely(intent);
                break;
            }
            case OperationActivity.ACTION_DELETE: {
                ArrayList<Integer> positions = new ArrayList<Integer>();
                positions.add(position);
                showDeleteConfirm(positions);
                break;
            }
            case OperationActivity.ACTION_RENAME:
                askText(R.string.operation_rename, clip.contactName, new TextListener() {
                    @Override
                    public void onText(String text) {
                        clip.contactName = text;
                        renameClip(clip, "ContactName", text);
                    }
                });
                break;
            case OperationActivity.ACTION_NOTE:
                askText(R.string.operation_note, clip.clipNote, new TextListener() {
                    @Override
                    public void onText(String text) {
                        ClipFile.saveNote(clip.clipFileName, text);
                        ContentValues values = new ContentValues();
                        values.put("ClipNote", text);
                        getRecordStore().updateById(clip.recordId, values);
                    }
                });
                break;
            case OperationActivity.ACTION_DETAILS:
                new MessageDialogFragment().setTwoButtons(false).setTitle(R.string.operation_details)
                        .setMessage(clip.toHtmlDescription(false)).show(getSupportFragmentManager(), "dlg");
                break;
            case OperationActivity.ACTION_MAKE_CALL:
                startSafely(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", clip.teleNumber, null)));
                break;
            case OperationActivity.ACTION_SHARE: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startSafely(Intent.createChooser(intent, getString(R.string.operation_share)));
                break;
            }
            case OperationActivity.ACTION_PROTECT:
            case OperationActivity.ACTION_UNPROTECT:
                clip.protectType = (action == OperationActivity.ACTION_PROTECT) ? 1 : 0;
                renameClip(clip, "ProtectType", clip.protectType);
                break;
            case OperationActivity.ACTION_MULTIPLE_CHOICE:
                if (!isMultipleChoice())
                    toggleMultipleChoice();
                getListView().setItemChecked(position, true);
                break;
            default:
                break;
        }
    }

    /**
     * The file name carries the contact name and the protect mark, so the clip and its note are
     * renamed before the row takes the changed column and the new name.
     */
    private void renameClip(ClipFile clip, String column, Object value) {
        String oldName = clip.clipFileName;
        clip.buildFileName();
        if (!oldName.equals(clip.clipFileName)) {
            if (!ClipFile.renameClip(oldName, clip.clipFileName)) {
                Toast.makeText(this, R.string.msg_write_file_error, Toast.LENGTH_LONG).show();
                return;
            }
            ClipFile.renameClipFiles(oldName, clip.clipFileName);
        }

        ContentValues values = new ContentValues();
        values.put(column, String.valueOf(value));
        values.put("ClipFileName", clip.clipFileName);
        getRecordStore().updateById(clip.recordId, values);
    }

    private interface TextListener {
        void onText(String text);
    }

    private void askText(int titleId, String text, final TextListener listener) {
        final EditText edit = new EditText(this);
        edit.setText(text);
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setView(edit)
                .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onText(edit.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.general_cancel, null)
                .show();
    }

    private void startSafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (Exception ex) {
            // no app handles it
        }
    }
}
