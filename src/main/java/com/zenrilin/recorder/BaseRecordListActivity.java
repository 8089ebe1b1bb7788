/*
 * Shows records from a RecordStore in a list fragment and switches between three bars: a plain
 * count bar, a text filter bar and a multiple-choice selection bar that supports batch delete.
 * Subclasses supply the view ids, the store and the cursor adapter, all bound in onFragmentReady.
 * Loading, empty text and view switching rely on listFragment, listView and emptyView, so
 * onFragmentReady has to run before onResume starts the first load. That load runs either the
 * saved query or a text search on the single loader, and every finished load goes through
 * onCursorLoaded. onCursorLoaded rebuilds the adapter, reapplies the checked positions and scroll
 * offset kept across onSaveInstanceState and onRestoreInstanceState, and lets updateViews pick the
 * visible bar. Deletion runs in DeleteTask over the current cursor's checked positions and is
 * carried across configuration changes as the non-configuration instance.
 */
package com.zenrilin.recorder;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public abstract class BaseRecordListActivity extends ActionBarFragmentActivity implements BBListFragment.FragmentListener
{
    /**
     * A single loader id is shared by both query kinds, so each restartLoader call replaces
     * whatever query was loading before.
     */
    private static final int loaderId = 0;
    /**
     * Filled by the subclass in bindViewIds. noDataTextId, deleteOneTextId, deleteManyTextId,
     * deleteDoneTextId, deleteDoneManyTextId and countLabelId are string resources; the rest are
     * view or stub ids.
     */
    protected static class ViewIds
    {
        int fragmentContainerId;
        int placeholderId;
        int filterBarId;
        int selectionBarId;
        int selectionStubId;
        int searchBarId;
        int searchStubId;
        int emptyViewId;
        int countTextId;
        int selectCountTextId;
        int filterCountTextId;
        int selectAllBoxId;
        int searchEditId;
        int countLabelId;
        int noDataTextId;
        int deleteOneTextId;
        /**
         * The two "many" strings are format strings that take the count as their only argument.
         */
        int deleteManyTextId;
        int deleteDoneTextId;
        int deleteDoneManyTextId;
    }

    protected abstract void bindViewIds(ViewIds viewIds);
    protected abstract RecordStore createRecordStore();
    /**
     * showSelection is the choice mode at the moment of the load, so a mode change needs a new
     * adapter; reloadCursor provides one.
     */
    protected abstract androidx.cursoradapter.widget.SimpleCursorAdapter createAdapter(Cursor cursor, boolean showSelection);

    private static final String queryTypeKey = "qtype";

    /**
     * Sent through the loader args bundle. onCreateLoader only tests for queryTypeSearch, so
     * queryTypeFilter reaches the default branch, which runs the stored query.
     */
    private static final int queryTypeSearch = 1;
    private static final int queryTypeFilter = 2;
    /**
     * Passed to lockOrientation and unlockOrientation so that the pair around a delete matches.
     */
    private static final int progressDialogId = 11;

    private ViewIds viewIds = new ViewIds();

    private RecordStore recordStore = null;
    private androidx.fragment.app.ListFragment listFragment;
    private EditText filterEdit = null;
    private ListView listView;
    /**
     * True while the search bar is shown. The BACK key clears this mode before it leaves selection
     * mode.
     */
    private boolean filterActive = false;
    /**
     * The text used by the search loader. It starts empty, so the first search load runs with "".
     */
    private String filterText = "";
    private TextView emptyView;

    /**
     * When false, the BACK key does not leave multiple-choice mode.
     */
    private boolean selectionEnabled = true;

    private LoaderCallbacks loaderCallbacks = new LoaderCallbacks();
    /**
     * The stored query. loadPendingQuery replays it only when both the projection and the where
     * clause are non-empty; loadAllRecords nulls all four fields.
     */
    private String[] queryProjection = null;
    private String queryWhere = null;
    private String[] queryWhereArgs = null;
    private String querySortOrder = null;

    /**
     * Set only by onRestoreInstanceState and cleared after the next onCursorLoaded. While it is
     * set, a load keeps the select-all box as it is and re-checks the saved positions.
     */
    private boolean restoringSelection = false;
    private boolean pendingLoad = false;
    /**
     * Holds the first visible list position and the pixel top of its row, which
     * setSelectionFromTop restores.
     */
    private int savedPosition = 0;
    private int savedOffset = 0;
    /**
     * While true, saveScrollPosition keeps the zeroed position instead of reading the list.
     * onResume and onCursorLoaded clear it.
     */
    private boolean forceRefresh = false;
    private boolean multipleChoice = false;
    /**
     * Holds list positions, not record ids. onRestoreInstanceState replaces the instance, and
     * getCheckedPositions hands out this shared list.
     */
    private ArrayList<Integer> checkedPositions = new ArrayList<Integer>();

    // delete list item
    private DeleteTask deleteTask = null;
    /**
     * Despite its name, this holds list positions copied from the confirmed selection. DeleteTask
     * reads it on its background thread.
     */
    private ArrayList<Integer> pendingDeleteIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppUtils.logDashSeparator();
        super.onCreate(savedInstanceState);

        // Makes the first onResume after creation start a load.
        pendingLoad = true;
        // The cast requires getLastCustomNonConfigurationInstance() to yield a DeleteTask or null, the same field that onRetainCustomNonConfigurationInstance() hands out.
        deleteTask = (DeleteTask) getLastCustomNonConfigurationInstance();

        AppUtils.logEqualsSeparator();
    }

    @Override
    public void onFragmentReady()
    {
        AppUtils.logDashSeparator();

        // The ids must be bound before any lookup below, and the store must exist before loaders
        // or updateViews use it.
        bindViewIds(viewIds);
        recordStore = createRecordStore();

        listFragment =  (androidx.fragment.app.ListFragment) getSupportFragmentManager().findFragmentById(viewIds.fragmentContainerId);
        // The list is taken from the fragment's own view, so the fragment must already have
        // created that view.
        listView = (ListView) listFragment.getView().findViewById(android.R.id.list);
        // With rows that cannot take focus, taps go to the list itself, which is what handles
        // checking in multiple-choice mode.
        listView.setItemsCanFocus(false);
        listView.setVerticalScrollBarEnabled(false);

        emptyView = (TextView) findViewById(viewIds.emptyViewId);

        AppUtils.logEqualsSeparator();
    }

    @Override
    public void onListItemPicked(ListView listView, View view, int position, long id) {
    }

    /**
     * Leaves multiple choice when active and enters it otherwise. The scroll position is saved
     * first so reloadCursor can restore it after the adapter is rebuilt.
     */
    protected void toggleMultipleChoice()
    {
        AppUtils.logDashSeparator();

        // The position is saved first because reloadCursor runs onCursorLoaded, which scrolls back
        // to savedPosition and savedOffset.
        saveScrollPosition();

        if (isMultipleChoice())
        {
            // Disable selection feature.
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
            else
        {
            // Enable selection feature, and uncheck the box that said "Select All".
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            CheckBox selectAllBox = (CheckBox) findViewById(viewIds.selectAllBoxId);
            if (selectAllBox != null)
                selectAllBox.setChecked(false);

        }

        // Selection and filtering are exclusive. Clearing the filter flag lets updateViews show
        // the selection bar or the plain bar.
        filterActive = false;

        // Rebuilds the adapter from the current cursor without querying again, so createAdapter
        // sees the new mode.
        reloadCursor();

        AppUtils.logEqualsSeparator();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean eventHandled = false;

        // Intercept the BACK key.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Clear filters.
            if (filterActive)
            {
                toggleFilter();
                eventHandled = true;
            }
            else if (isMultipleChoice() && selectionEnabled)
            {
                // Exit selection mode.
                toggleMultipleChoice();
                eventHandled = true;
            }
        }

        if (eventHandled)
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }

    protected void toggleFilter()
    {
        // Only flips the mode and redraws. A load happens only when the filter text actually
        // changes, through FilterWatcher.
        filterActive = !filterActive;
        updateViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        AppUtils.logDashSeparator();

        super.onRestoreInstanceState(savedInstanceState);

        // onCursorLoaded uses this flag to switch multiple choice back on and re-check the saved
        // positions after the new adapter is set.
        restoringSelection = true;

        // These keys must match the ones written in onSaveInstanceState.
        savedPosition = savedInstanceState.getInt("pos");
        savedOffset = savedInstanceState.getInt("off");
        multipleChoice = savedInstanceState.getBoolean("mul");
        checkedPositions = savedInstanceState.getIntegerArrayList("arr");
        filterActive = savedInstanceState.getBoolean("flt");

        queryProjection = savedInstanceState.getStringArray("GenQryPrj");
        queryWhere = savedInstanceState.getString("GenQryWhr");
        queryWhereArgs = savedInstanceState.getStringArray("GenQryArg");
        querySortOrder = savedInstanceState.getString("GenQrySrt");

        AppUtils.logEqualsSeparator();
    }

    @Override
    protected void onResume()
    {
        AppUtils.logDashSeparator();

        super.onResume();

        // Load the saved query if necessary.
        if (pendingLoad)
        {
            loadPendingQuery();
        }
        pendingLoad = false;
        forceRefresh = false;

        AppUtils.logEqualsSeparator();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        AppUtils.logDashSeparator();

        super.onSaveInstanceState(outState);
        // Reads the mode from the list view, because the multipleChoice field is only refreshed
        // here and on restore.
        multipleChoice = isMultipleChoice();
        saveScrollPosition();
        collectCheckedPositions();

        outState.putInt("pos", savedPosition);
        outState.putInt("off", savedOffset);
        outState.putBoolean("mul", multipleChoice);
        outState.putIntegerArrayList("arr", checkedPositions);
        outState.putBoolean("flt", filterActive);

        outState.putStringArray("GenQryPrj", queryProjection);
        outState.putString("GenQryWhr", queryWhere);
        outState.putStringArray("GenQryArg", queryWhereArgs);
        outState.putString("GenQrySrt", querySortOrder);

        AppUtils.logEqualsSeparator();
    }

    protected boolean isFilterActive()
    {
        return filterActive;
    }

    protected void setSelectionEnabled(boolean yesNo)
    {
        selectionEnabled = yesNo;
    }

    protected void loadPendingQuery()
    {
        // Both the projection and the where clause must be non-empty. For example,
        // queryRecords(cols, null, null, null) runs the stored query now, but after a rotation
        // loadAllRecords runs instead and drops that query.
        if (queryProjection != null && queryProjection.length > 0 && queryWhere != null && queryWhere.length() > 0)
            loadFilteredQuery();
        else
            loadAllRecords();
    }

    protected void queryRecords(String[] projection, String where, String[] whereArgs, String sortOrder)
    {
        // The query is stored in fields so that onSaveInstanceState can persist it and
        // loadPendingQuery can replay it.
        queryProjection = projection;
        queryWhere = where;
        queryWhereArgs = whereArgs;
        querySortOrder = sortOrder;

        loadFilteredQuery();
    }

    private void loadFilteredQuery()
    {
        AppUtils.logDashSeparator();

        showLoading();
        // filterText is cleared before the box, so the onTextChanged fired by setText("") sees no
        // change and does not start a search that would replace this query.
        filterText = "";
        if (filterEdit != null)
            filterEdit.setText("");

        if (filterActive)
            toggleFilter();

        Bundle args = new Bundle();
        args.putInt(queryTypeKey, queryTypeFilter);

        // Restarting under the same id discards the previous loader's query.
        getSupportLoaderManager().restartLoader(loaderId, args, loaderCallbacks);

        AppUtils.logEqualsSeparator();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Hands the running delete to the next instance so that it survives a configuration
        // change.
        return deleteTask;
    }

    private void loadAllRecords()
    {
        AppUtils.logDashSeparator();

        showLoading();
        // Clearing the stored query makes a later restore run the search again instead of an old
        // filtered query.
        queryProjection = null;
        queryWhere = null;
        queryWhereArgs = null;
        querySortOrder = null;

        Bundle args = new Bundle();
        args.putInt(queryTypeKey, queryTypeSearch);

        getSupportLoaderManager().restartLoader(loaderId, args, loaderCallbacks);

        AppUtils.logEqualsSeparator();
    }

    protected void collectCheckedPositions()
    {
        checkedPositions.clear();
        // ListView returns null here when the choice mode is CHOICE_MODE_NONE. Entries with a
        // false value are rows that were unchecked and are skipped.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        if (checked != null)
        {
            for (int i = 0; i < checked.size(); i++)
            {
                if (checked.valueAt(i))
                {
                    int position = checked.keyAt(i);
                    checkedPositions.add(position);
                }
            }
        }
    }

    /**
     * Saves the current scroll position of the ListView, unless a refresh is forced.
     */
    protected void saveScrollPosition()
    {
        // When a refresh is forced, the zeros set by resetScrollState(true) are kept until the
        // next load.
        if (!forceRefresh)
        {
            View v = listView.getChildAt(0);
            savedPosition = listView.getFirstVisiblePosition();
            // The offset is 0 when the list has no child views yet.
            savedOffset = (v == null) ? 0 : v.getTop();
        }
    }

    private class LoaderCallbacks implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>

    {

        @Override
        public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // getInt returns 0 for a missing key, so only type 1 runs the search; 2, 0 and any
            // other value run the stored query. Null args return no loader.
            Integer queryType = null;
            if (args != null)
                queryType = args.getInt(queryTypeKey);

            if (queryType != null)
            {
                switch (queryType)
                {
                    case queryTypeSearch:
                    {
                        return recordStore.search(filterText);
                    }
                    default:
                    {
                        androidx.loader.content.Loader<Cursor> loader = recordStore.query(queryProjection, queryWhere, queryWhereArgs,querySortOrder);
                        return loader;
                    }
                }
            }

            return null;
        }

        @Override
        public void onLoadFinished(androidx.loader.content.Loader<Cursor> cursorLoader, Cursor newCursor)
        {
            // Every load unchecks select-all unless a restore is in progress. An empty cursor
            // unchecks it even during a restore.
            CheckBox selectAllBox = (CheckBox) findViewById(viewIds.selectAllBoxId);
            if (!restoringSelection && selectAllBox != null)
                selectAllBox.setChecked(false);
            // A null cursor leaves the current adapter and views as they are.
            if (newCursor != null)
            {
                if (newCursor.getCount() == 0 && selectAllBox != null)
                    selectAllBox.setChecked(false);
                onCursorLoaded(newCursor);
            }

        }

        @Override
        public void onLoaderReset(androidx.loader.content.Loader<Cursor> cursorLoader)
        {
        }

    }

    // Text entered into the filter box causes the loader to be restarted.
    private class FilterWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String newFilterText = s.toString();
            // Only a real change reloads. The position is zeroed so that the new results open at
            // the top, and the search goes through loadAllRecords, which also drops any stored
            // query.
            if (!filterText.equals(newFilterText))
            {
                filterText = newFilterText;

                resetScrollState(false);

                loadAllRecords();
            }
        }
    }


    /**
     * Passing true also freezes the zeroed position against saveScrollPosition until the next load
     * finishes.
     */
    protected void resetScrollState(boolean resetScroll)
    {
        savedPosition = 0;
        savedOffset = 0;
        forceRefresh = resetScroll;
    }

    protected Cursor getCursor()
    {
        Cursor cr = null;
        // The adapter is always one built by createAdapter, and it is null before the first load.
        androidx.cursoradapter.widget.CursorAdapter adapter = (androidx.cursoradapter.widget.SimpleCursorAdapter) listView.getAdapter();
        if (adapter != null)
            cr = adapter.getCursor();

        return cr;
    }

    protected long getRecordId(Cursor cursor)
    {
        // The cursor must contain an "_id" column.
        return cursor.getLong(cursor.getColumnIndex("_id"));
    }

    /**
     * Called in the background for each row that DeleteTask deleted, with the cursor still on it.
     */
    protected void onRecordDeleted(Cursor cursor)
    {
    }

    /**
     * Reached from onLoadFinished with a new cursor and from reloadCursor with the current one.
     */
    protected void onCursorLoaded(Cursor cursor)
    {
        AppUtils.logDashSeparator();

        // Re-enable multiple choice if it was active before the state was restored.
        if (restoringSelection && multipleChoice)
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The adapter is rebuilt on every call so that its selection display follows the current
        // choice mode.
        androidx.cursoradapter.widget.SimpleCursorAdapter adapter = createAdapter(cursor, isMultipleChoice());
        listFragment.setListAdapter(adapter);

        // Restore the checked items if recovering from a screen rotation.
        if (restoringSelection)
        {
            for (int i = 0; i < checkedPositions.size(); ++i)
            {
                int position = checkedPositions.get(i);
                // Saved positions past the end of the new list are skipped. For example, position
                // 9 is dropped when the list has 8 rows.
                if (position < listView.getCount())
                    listView.setItemChecked(position, true);
            }
        }

        restoringSelection = false;
        pendingLoad = false;

        // Restore the saved scroll position.
        if (savedPosition > 0 && savedPosition < listView.getCount())
        {
            listView.setSelectionFromTop(savedPosition, savedOffset);
        }

        forceRefresh = false;

        updateViews();

        AppUtils.logEqualsSeparator();
    }

    /**
     * Shows the message that the list has no data.
     **/
    protected void showNoData()
    {
        emptyView.setText(getString(com.android.cts.zenrilin.recorder.R.string.list_no_data));
        emptyView.setVisibility(View.VISIBLE);

    }

    protected void showLoading()
    {
        // The list stays shown while the empty view displays the placeholder text until
        // onCursorLoaded replaces it.
        listFragment.setListShown(true);
        emptyView.setText("......");
        emptyView.setVisibility(View.VISIBLE);

    }

    protected void confirmDelete()
    {
        // Refreshes the checked positions from the list before the dialog copies them.
        collectCheckedPositions();
        showDeleteConfirm(checkedPositions);
    }

    protected void showDeleteConfirm(final ArrayList<Integer> positions)
    {
        int count = positions.size();
        // With nothing checked, only a toast is shown and no dialog opens.
        if (count == 0)
        {
            Toast.makeText(this, viewIds.noDataTextId, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Confirm deletion with the user.
            MessageDialogFragment.MessageDialogButtonListener listener = new MessageDialogFragment.MessageDialogButtonListener()
            {
                @Override
                public void onButtonClicked(int which)
                {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        // Only one delete runs at a time. Confirming while a task is still running
                        // does nothing.
                        if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED)
                        {
                            // The positions are copied so that later refills of the shared
                            // checkedPositions list do not change the running task.
                            pendingDeleteIds = new ArrayList<Integer>(positions);
                            deleteTask = new DeleteTask();
                            deleteTask.execute();
                        }
                    }
                }
            };

            String message;
            if (count == 1)
            {
                message = getString(viewIds.deleteOneTextId);

                // Deleting one row keeps the scroll position. Deleting several zeroes it, because
                // many rows disappear.
                saveScrollPosition();
            }
            else
            {
                message = String.format(getString(viewIds.deleteManyTextId), count);
                resetScrollState(false);
            }

            MessageDialogFragment dialog = new MessageDialogFragment().setTwoButtons(true).setMessage(message).setButtonListener(listener);
            dialog.show(getSupportFragmentManager(), "dlg");
        }
    }



    /**
     * Deletes the rows at pendingDeleteIds positions by moving the adapter's current cursor to
     * each position on a background thread.
     */
    private class DeleteTask extends AsyncTask<String, Integer, Integer>
    {
        private boolean cancelled;

        @Override
        protected Integer doInBackground(String... args)
        {
            int countDeleted = 0;
            Cursor cr = getCursor();

            for (int i = 0; i < pendingDeleteIds.size(); i++)
            {
                // Cancelling is checked once per position, so a deletion that has already started
                // still finishes.
                if (cancelled)
                    break;

                updateProgress(pendingDeleteIds.size(), i);

                // Stops the loop when the cursor has been closed while the task was running.
                if (cr.isClosed())
                    break;

                // Out-of-range positions make moveToPosition return false and are skipped. Rows
                // with an id of 0 or less are skipped too.
                if (cr.moveToPosition(pendingDeleteIds.get(i)))
                {
                    long itemId = getRecordId(cr);

                    if (itemId > 0)
                    {
                        int recordCountDeleted = recordStore.deleteById(itemId);
                        if (recordCountDeleted > 0)
                        {
                            // The result sums what deleteById reports, not the number of positions
                            // handled.
                            countDeleted = countDeleted + recordCountDeleted;
                            onRecordDeleted(cr);
                        }
                    }
                }
            }

            return Integer.valueOf(countDeleted);
        }

        @Override
        protected void onProgressUpdate(Integer... percentComplete) {
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Show done message.
            CheckBox selectAllBox = (CheckBox) findViewById(viewIds.selectAllBoxId);
            if (selectAllBox != null)
                selectAllBox.setChecked(false);
            // Re-enables the store that onPreExecute disabled.
            recordStore.setEnabled(true);
            recordStore.reset();

            dismissProgressDialog();
            unlockOrientation(progressDialogId);

            // A result of exactly 1 uses the singular text. Every other count, including 0 after
            // an early cancel, goes through the format string.
            if (result == 1)
                Toast.makeText(BBApplication.getContext(), viewIds.deleteDoneTextId, Toast.LENGTH_LONG).show();
            else
            {
                String message = String.format(getString(viewIds.deleteDoneManyTextId), result);
                Toast.makeText(BBApplication.getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            DialogInterface.OnCancelListener listen = new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    cancelled = true;
                }
            };

            // The cancel listener on the progress dialog sets the flag. It is reset here because a
            // retained task instance could be looked at again.
            cancelled = false;
            // Orientation stays locked until onPostExecute unlocks it with the same id.
            lockOrientation(progressDialogId);
            showProgressDialog(false, null, false, listen);
            recordStore.setEnabled(false);
        }
    }

    /**
     * Copies the select-all box's current state to every row. Nothing happens outside
     * multiple-choice mode.
     */
    protected void toggleAllChecked()
    {
        if (isMultipleChoice())
        {
            CheckBox selectAllBox = (CheckBox) findViewById(viewIds.selectAllBoxId);
            if (selectAllBox != null)
            {
                boolean checked = selectAllBox.isChecked();
                for (int i = 0; i < listView.getCount(); ++i)
                    listView.setItemChecked(i, checked);
            }
        }
    }

    protected void reloadCursor()
    {

        // Reuses the adapter's cursor without querying again. Before the first load only the bars
        // are redrawn.
        androidx.cursoradapter.widget.CursorAdapter adapter = (androidx.cursoradapter.widget.SimpleCursorAdapter) listView.getAdapter();
        if (adapter != null)
        {
            onCursorLoaded(adapter.getCursor());
        }
        else
            updateViews();
    }

    protected boolean isMultipleChoice()
    {
        // Returns false before onFragmentReady has set the list view.
        return listView != null && listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
    }

    protected void updateViews()
    {
        AppUtils.logDashSeparator();

        // Show a message if the list is empty.
        if (listView.getCount() == 0)
            showNoData();
        else
        {
            hideEmptyView();
        }

        // Hide the filter box; it is shown again below while filtering.
        if (filterEdit != null)
            filterEdit.setVisibility(View.INVISIBLE);

        TextView countText = null;
        // Compares the store's total with the rows actually listed. For example, 120 stored
        // records against 30 rows gives "120 / 30".
        int totalCount = recordStore.count();
        int selectedCount = listView.getCount();
        String countLabel = buildCountText(filterActive, isMultipleChoice(), totalCount, selectedCount);

        if (filterActive)
        {
            hideView(viewIds.filterBarId);
            hideView(viewIds.selectionBarId);
            // The search bar is inflated from its stub on first use, which is why filterEdit is
            // looked up only after that.
            showView(viewIds.searchBarId, viewIds.searchStubId);

            countText = (TextView) findViewById(viewIds.filterCountTextId);

            // The watcher is attached once. Later passes reuse the same box and listener.
            if (filterEdit == null) {
                filterEdit = (EditText) findViewById(viewIds.searchEditId);
                filterEdit.addTextChangedListener(new FilterWatcher());
            }

            filterEdit.setVisibility(View.VISIBLE);
            filterEdit.requestFocus();
        }
        else if (isMultipleChoice())
        {
            hideView(viewIds.filterBarId);
            hideView(viewIds.searchBarId);
            showView(viewIds.selectionBarId, viewIds.selectionStubId);

            countText = (TextView) findViewById(viewIds.selectCountTextId);
        }
        else
        {
            hideView(viewIds.searchBarId);
            hideView(viewIds.selectionBarId);
            // Stub id 0 means the plain bar is never inflated and must already exist in the
            // layout.
            showView(viewIds.filterBarId, 0);

            countText = (TextView) findViewById(viewIds.countTextId);
        }

        if (countText != null)
            countText.setText(countLabel);

        AppUtils.logEqualsSeparator();
    }

    // Builds the record count text.
    protected String buildCountText(boolean isFilterActive, boolean isMultipleChoice, int totalCount, int selectedCount)
    {
        StringBuilder sb = new StringBuilder(50);
        // A filter, or a total that differs from the row count, gives "total / rows". Otherwise
        // the text is the label and the total, for example "<label>: 120".
        if (isFilterActive || totalCount != selectedCount)
        {
            sb.append(totalCount);
            sb.append(" / ");
            sb.append(selectedCount);
        }
        else
        {

            sb.append(getResources().getString(viewIds.countLabelId));
            sb.append(": ");
            sb.append(totalCount);
        }

        return sb.toString();
    }

    protected ListView getListView()
    {
        return listView;
    }

    protected void hideEmptyView()
    {
        emptyView.setVisibility(View.GONE);
    }
    protected void hideView(int resIdView)
    {
        View v = findViewById(resIdView);
        if (v != null && v.getVisibility() != View.GONE)
            v.setVisibility(View.GONE);
    }

    /**
     * Returns the view, inflating its stub if the view is absent, or null when neither is found.
     */
    protected View findOrInflateView(int resIdView, int resIdStub)
    {
        View v = findViewById(resIdView);
        if (v == null && resIdStub != 0)
        {
            ViewStub stub = (ViewStub) findViewById(resIdStub);
            if (stub != null)
                v = stub.inflate();
        }
        return v;
    }

    protected void showView(int resIdView, int resIdStub)
    {
        View v = findViewById(resIdView);
        if (v == null && resIdStub != 0)
        {
            ViewStub stub = (ViewStub) findViewById(resIdStub);
            if (stub != null)
                v = stub.inflate();
        }
        // Visibility is only set when it differs from the current value.
        if (v != null && v.getVisibility() != View.VISIBLE)
            v.setVisibility(View.VISIBLE);
    }

    protected ArrayList<Integer> getCheckedPositions()
    {
        // Refills the shared list before returning it, so the caller sees the checks as they are
        // now.
        collectCheckedPositions();
        return checkedPositions;
    }

    protected RecordStore getRecordStore()
    {
        return recordStore;
    }
}
