/*
 * A contact list with multiple selection, run on the base list activity, which supplies the
 * cursor, the checked positions and the record store. Pressing Add saves every phone number of
 * each checked contact as a row in the phone number table, tagged with the list type from the
 * launching intent. ContactSaveTask drives the save: startSave collects the checked positions,
 * saveNextContact moves the contact cursor and restarts a loader for that contact's numbers, and
 * onLoadFinished inserts them and goes on to the next position. The activity finishes when the
 * save ends or when Cancel is pressed.
 */
package com.zenrilin.recorder;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

public class ContactPickerActivity extends BaseRecordListActivity {

	/**
	 * Used only as the loader id in restartLoader, so each contact's load replaces the previous
	 * one under the same id.
	 */
	private static final int STATE_READY = 1;
	/**
	 * Read from the launching intent, defaulting to 0 when the extra is absent; every inserted
	 * number row stores it in RecContactType.
	 */
	private int listType;
	private Button addButton;
	private Button cancelButton;
	private CheckBox checkAllBox;
	private ButtonClickListener buttonClickListener = new ButtonClickListener();
	/**
	 * One task object serves the whole activity, and startSave resets its cursor, positions and
	 * index on each run.
	 */
	private ContactSaveTask saveTask = new ContactSaveTask();

	/**
	 * The same key is passed to lockOrientation and unlockOrientation for the duration of a save.
	 */
	private static final int PROGRESS_DIALOG_ID = 21;

	@Override
	protected void updateViews() {
		super.updateViews();
	}

	@Override
	protected int getActionBarIcon() {
        return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_settings);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context choices go to the base class's options handling, not to this class's override,
		// so the filter toggle below is not reached from a context menu.
		return super.onOptionsItemSelected(item);
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_contact_picker_activity);
		listType = getIntent().getIntExtra("com.zenrilin.recorder.reccontactactivity_listtype", 0);
		checkAllBox = (CheckBox)findViewById(R.id.checkBoxCheckAll);
		addButton = (Button)findViewById(R.id.buttonAdd);
		cancelButton = (Button)findViewById(R.id.buttonCancel);

		checkAllBox.setOnClickListener(buttonClickListener);
		addButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);

		// Give both buttons the same width, at least the minimum width
		ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Measured widths are pixels, so this floor of 70 is in pixels too.
				int minW = 70;
				int addW = addButton.getMeasuredWidth();
				int cancelW = cancelButton.getMeasuredWidth();

				// Both widths stay 0 until the first measure pass, so nothing is resized before
				// both buttons have been measured.
				if (addW > 0 && cancelW > 0) {
					if ((addW != cancelW) || (addW < minW) || (cancelW < minW)) {
						// Example: add 120 and cancel 90 give maxW 120, and only cancel is
						// widened; both at 50 give maxW 70, and both are set to 70. Once the
						// widths are equal and at least 70, the check above fails, so later layout
						// passes change nothing.
						int maxW = addW > cancelW ? addW : cancelW;
						if (maxW < minW) {
							maxW = minW;
						}

						android.view.ViewGroup.LayoutParams addParams = addButton.getLayoutParams();
						android.view.ViewGroup.LayoutParams cancelParams = cancelButton.getLayoutParams();

						if (addW < maxW) {
							addParams.width = maxW;
							addButton.setLayoutParams(addParams);
						}

						if (cancelW < maxW) {
							cancelParams.width = maxW;
							cancelButton.setLayoutParams(cancelParams);
						}
					}
				}
			}
	    };

		// The listener is never removed, so it runs on every global layout; the width check keeps
		// it idle once the widths match.
		addButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
		cancelButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

		// onFragmentReady later calls toggleMultipleChoice, once the list view exists.
		setSelectionEnabled(false);
}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_contact_picker, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The filter item toggles the filter and is still passed to the base class.
		if (item.getItemId() == R.id.menu_gen_filter) {
			toggleFilter();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onFragmentReady() {
		super.onFragmentReady();
		// The context menu is registered here because the list view is available only once the
		// fragment is ready.
		registerForContextMenu(getListView());
		toggleMultipleChoice();
	}

	@Override
	public void onListItemPicked(ListView l, View v, int position, long id) {
		super.onListItemPicked(l, v, position, id);
	}

	@Override
	protected androidx.cursoradapter.widget.SimpleCursorAdapter createAdapter(Cursor c, boolean multiSelect) {
	       // The multiSelect flag is not used; every list gets the same row layout and adapter
	       // flags 0.
	       return new ContactCursorAdapter(this,
			       R.layout.layout_contact_picker_row,
			c,
			0);
	}

	@Override
	protected RecordStore createRecordStore() {
		return new ContactListSource();
	}

	@Override
	protected void bindViewIds(ViewIds items) {
		items.fragmentContainerId = R.id.fragmentMaintenance;
		items.placeholderId = R.id.layoutStatusBar_Transparent;

		items.filterBarId = R.id.layoutStatusBar_NoneChoice;
		items.selectionBarId = R.id.layoutStatusBar_MultipleChoice;
		// The two stub ids are 0, while every other view role maps to an id in this layout.
		items.selectionStubId = 0;
		items.searchBarId = R.id.layoutStatusBar_Filter;
		items.searchStubId = 0;

		items.emptyViewId = R.id.textDataInfo;
		items.countTextId = R.id.textStatusInfoNoneChoice;
		items.selectCountTextId = R.id.textStatusInfoMultipleChoice;
		items.filterCountTextId = R.id.textStatusInfoFilter;
		items.selectAllBoxId = R.id.checkBoxCheckAll;
		items.searchEditId = R.id.editStatusFilter;

		items.countLabelId = R.string.list_all_rec_count;
		items.noDataTextId = R.string.list_no_items_selected;
		items.deleteOneTextId = R.string.list_delete_confirm_one;
		items.deleteManyTextId = R.string.list_delete_confirm_more;
		items.deleteDoneTextId = R.string.list_delete_result_one;
		items.deleteDoneManyTextId = R.string.list_delete_result_more;
	}

	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The check box toggles all rows, Add starts the save, and Cancel closes the picker
			// without saving.
			switch (v.getId()) {
			case R.id.checkBoxCheckAll:
				toggleAllChecked();
				break;
 			case R.id.buttonAdd:
 				saveTask.startSave();
				break;
			case R.id.buttonCancel:
				finish();
				break;
			}
		}
	}

	/**
	 * Saves the checked contacts one at a time. onLoadFinished() advances currentPos and calls saveNextContact
	 * again, so each contact's numbers are written before the next contact is looked up.
	 */
	private class ContactSaveTask implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
		private Cursor cursor;
		private RecordStore dataSource;
		private ArrayList<Integer> selectedPositions;
		/**
		 * id and name describe the contact being loaded: onCreateLoader reads id and
		 * onLoadFinished writes name into each row, so they change only between loads.
		 */
		private long id;
		private String name;
		/**
		 * Indexes selectedPositions, not the cursor.
		 */
		private int currentPos;

		/**
		 * Reused for every insert and cleared before each row.
		 */
		private ContentValues values = new ContentValues();

		public ContactSaveTask() {
		}

		public void startSave() {
			dataSource = getRecordStore();
			cursor = getCursor();
			selectedPositions = getCheckedPositions();

			// With nothing checked, a toast shows and the picker stays open, with no dialog and no
			// lock.
			if (selectedPositions.size() == 0) {
				Toast.makeText(ContactPickerActivity.this, 
						R.string.list_no_items_selected,
						Toast.LENGTH_SHORT).show();
			} else {
				// The lock and the dialog are released in onLoadFinished() after the last selected
				// position, or in saveNextContact() when no later position can be reached.
				lockOrientation(PROGRESS_DIALOG_ID);
				showProgressDialog(true, getString(R.string.general_wait), false, null);
				currentPos = 0;
				saveNextContact();
			}
		}

		public void saveNextContact() {
			// A null cursor goes straight to the close-down below, and nothing is saved.
			if (cursor != null) {
				// Skips positions the cursor can no longer reach. Stops after the first reachable
				// one, whose phone numbers are then loaded; with none left, the picker closes.
				while (currentPos < selectedPositions.size()) {
					if (cursor.moveToPosition(selectedPositions.get(currentPos))) {
						// Columns 0 and 1 of the contact cursor are read as the contact id and its
						// name.
						id = cursor.getLong(0);
						name = cursor.getString(1);
	
						// Load the phone numbers of this contact
						getSupportLoaderManager().restartLoader(STATE_READY, null, this);
						// Returning leaves a single load in flight; onLoadFinished resumes the
						// sequence.
						return;
					}
					// Example: positions [2, 5, 40] with a 10-row cursor load 2, then 5, then 40
					// fails moveToPosition, the loop ends and the picker closes.
					currentPos ++;
				}
			}
			dismissProgressDialog();
			unlockOrientation(PROGRESS_DIALOG_ID);
			finish();
		}


		@Override
		public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		    // The cast holds because createRecordStore returns a ContactListSource. this.id is the
		    // contact id field, which the loader id parameter shadows.
		    return ((ContactListSource)dataSource).getPhoneCursor(this.id);
		}

		@Override
		public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
			// For an empty cursor isBeforeFirst() reports true, so a contact without numbers adds
			// no rows and the save moves on.
			data.moveToFirst();
			while (!data.isBeforeFirst() && !data.isAfterLast()) {
				values.clear();
				// Each number becomes its own row; a contact with two numbers gives two rows with
				// the same name and type.
				values.put("RecContactType", listType);
				values.put("TeleNumb", data.getString(0));
				values.put("ContactName", name);
				ContactPickerActivity.this.getContentResolver().insert(DbContract.TeleNumbEntry.CONTENT_URI, values);
				data.moveToNext();
			}

			// The index advances only after all of this contact's numbers are inserted.
			currentPos ++;
			if (currentPos < selectedPositions.size()) {
				saveNextContact();
			} else {
				dismissProgressDialog();
				unlockOrientation(PROGRESS_DIALOG_ID);
				finish();
			}
		}

		/**
		 * onLoadFinished keeps no reference to the cursor, so there is nothing to drop here.
		 */
		@Override
		public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
		}
	}
}
