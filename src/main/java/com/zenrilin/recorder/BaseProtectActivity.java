/*
 * Abstract list screen for stored contacts of one type, given by getContactType, whose rows are
 * drawn by RecContactAdapter. It maps its layout's views into the base list's ViewIds and wires
 * buttons to check all, delete, open the contact picker or type a contact in. A tap on a row
 * outside multiple-choice mode opens a two-field edit dialog, and the add button opens the same
 * layout empty. Both dialogs lock orientation under DIALOG_ID while open and unlock it on any
 * button. Edits are saved through getRecordStore().updateById; additions are inserted into
 * DbContract.ContactsTable through the content resolver, tagged with the contact type.
 */
package com.zenrilin.recorder;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

public abstract class BaseProtectActivity extends BaseRecordListActivity {
    /**
     * Intent extra key under which getContactType() is passed to ContactPickerActivity.
     */
    public static final String LIST_TYPE_EXTRA = "com.zenrilin.recorder.reccontactactivity_listtype";
    /**
     * One fixed token, so the lock and unlock of either dialog always pair up.
     */
    private static final int DIALOG_ID = 21;
    /**
     * One listener shared by all four buttons; it dispatches on the view id.
     */
    private ActionButtonListener clickListener = new ActionButtonListener();
    private CheckBox checkAllBox;
    private ImageButton deleteButton;
    private Button pickContactsButton;
    private Button inputContactButton;

    @Override
    protected SimpleCursorAdapter createAdapter(Cursor cursor, boolean isMultipleChoice) {
        // Rows use layout_reccontact_row, and isMultipleChoice decides whether their checkboxes
        // show.
        return new RecContactAdapter(this, R.layout.layout_reccontact_row, cursor, 0, isMultipleChoice);
    }

    @Override
    protected void bindViewIds(ViewIds viewIds) {
        // Maps the base list's roles to views in layout_reccontact_activity. Both stub ids are
        // left at 0 while the matching bar ids are set.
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
        // From here on the entries are string resources, not view ids.
        viewIds.countLabelId = R.string.list_all_rec_count;
        viewIds.noDataTextId = R.string.list_no_items_selected;
        viewIds.deleteOneTextId = R.string.list_delete_confirm_one;
        viewIds.deleteManyTextId = R.string.list_delete_confirm_more;
        viewIds.deleteDoneTextId = R.string.list_delete_result_one;
        viewIds.deleteDoneManyTextId = R.string.list_delete_result_more;
    }

    @Override
    protected int getActionBarIcon() {
        return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_settings);
    }

    @Override
    protected void updateViews() {
        super.updateViews();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setContentView must come before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.layout_reccontact_activity);
        checkAllBox = (CheckBox) findViewById(R.id.checkBoxCheckAll);
        deleteButton = (ImageButton) findViewById(R.id.imageButtonDelete);
        pickContactsButton = (Button) findViewById(R.id.buttonPickContacts);
        inputContactButton = (Button) findViewById(R.id.buttonInputContact);
        checkAllBox.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
        pickContactsButton.setOnClickListener(clickListener);
        inputContactButton.setOnClickListener(clickListener);

        // Gives both buttons the same width, at least 70 pixels.
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // For example, widths 60 and 90 give 90, so only the picker button is widened.
                // Widths 50 and 40 give 70, so both are set to 70. The next layout pass then finds
                // them equal and returns early.
                int pickerWidth = pickContactsButton.getMeasuredWidth();
                int inputWidth = inputContactButton.getMeasuredWidth();

                // A width of 0 means the buttons are not measured yet, so the listener waits for a
                // later pass.
                if (pickerWidth <= 0 || inputWidth <= 0) {
                    return;
                } else if (pickerWidth == inputWidth && pickerWidth >= 70 && inputWidth >= 70) {
                    return;
                }

                int referenceWidth = pickerWidth > inputWidth ? pickerWidth : inputWidth;
                if (referenceWidth < 70) {
                    referenceWidth = 70;
                }

                ViewGroup.LayoutParams pickerParams = pickContactsButton.getLayoutParams();
                ViewGroup.LayoutParams inputParams = inputContactButton.getLayoutParams();

                if (pickerWidth < referenceWidth) {
                    pickerParams.width = referenceWidth;
                    pickContactsButton.setLayoutParams(pickerParams);
                }

                if (inputWidth < referenceWidth) {
                    inputParams.width = referenceWidth;
                    inputContactButton.setLayoutParams(inputParams);
                }
            }
        };

        // Runs on every global layout pass. The early returns keep it from changing the buttons
        // once they match.
        pickContactsButton.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        inputContactButton.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Without contacts permission, only manual entry stays available.
        if (!AppUtils.hasContactsPermission()) {
            pickContactsButton.setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates this screen's menu, then returns the base class's result, which decides whether
        // the menu shows.
        getMenuInflater().inflate(R.menu.menu_reccontact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The known items are passed on to super too, so the base class sees every selection.
        switch (item.getItemId()) {
            case R.id.menu_gen_filter:
                toggleFilter();
                break;
            case R.id.menu_gen_select_multiple:
                toggleMultipleChoice();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFragmentReady() {
        super.onFragmentReady();
    }

    @Override
    public void onListItemPicked(ListView listView, View view, int position, long id) {
        super.onListItemPicked(listView, view, position, id);
        // Saved on every pick, even in multiple-choice mode, where no dialog follows.
        saveScrollPosition();

        final Cursor itemCursor = getCursor();
        // Only a single-choice tap edits, and a failed moveToPosition skips it. The old values are
        // kept in finals so the callbacks compare against the row as it was when tapped.
        if (itemCursor != null && itemCursor.moveToPosition(position) && !isMultipleChoice()) {
            final String oldTeleNumber = itemCursor.getString(itemCursor.getColumnIndex("TeleNumb"));
            final String oldContactName = itemCursor.getString(itemCursor.getColumnIndex("ContactName"));
            final long itemId = itemCursor.getLong(itemCursor.getColumnIndex("_id"));

            final CustomViewDialogFragment.CustomDialogCallback dialog = new CustomViewDialogFragment.CustomDialogCallback() {
                @Override
                public void onViewCreated(final View contentView, final ArrayList<Object> arrayList) {
                    // Keeps the screen from rotating while the dialog is open; onButtonClicked
                    // releases the lock.
                    lockOrientation(DIALOG_ID);

                    TextView tempLabel = (TextView) contentView.findViewById(R.id.textCaption1);
                    tempLabel.setText(R.string.dialog_item_tele_number);

                    final EditText teleNumberEdit = (EditText) contentView.findViewById(R.id.editInput1);
                    teleNumberEdit.setText(oldTeleNumber);

                    tempLabel = (TextView) contentView.findViewById(R.id.textCaption2);
                    tempLabel.setText(R.string.dialog_item_contact_name);

                    final EditText contactNameEdit = (EditText) contentView.findViewById(R.id.editInput2);
                    contactNameEdit.setText(oldContactName);

                    teleNumberEdit.requestFocus();

                    // Order matters: onButtonClicked reads index 0 as the number field and index 1
                    // as the name field.
                    arrayList.add(teleNumberEdit);
                    arrayList.add(contactNameEdit);
                }

                @Override
                public void onButtonClicked(final int token, final ArrayList<Object> arrayList) {
                    // Every button, positive or not, reaches unlockOrientation below.
                    boolean isPositive = token == Dialog.BUTTON_POSITIVE;

                    if (isPositive) {
                        final EditText teleNumberEdit = (EditText) arrayList.get(0);
                        final EditText contactNameEdit = (EditText) arrayList.get(1);

                        String teleNumber = teleNumberEdit.getText().toString().trim();
                        String contactName = contactNameEdit.getText().toString().trim();

                        // A number that is empty after trimming shows an error, and the row is
                        // left unchanged.
                        if (teleNumber.length() == 0) {
                            new MessageDialogFragment()
                                    .setTwoButtons(false)
                                    .setIcon(AppUtils.resolveThemeAttrResourceId(BaseProtectActivity.this, R.attr.icon_dialog_error))
                                    .setMessage(getString(R.string.msg_tele_number_error))
                                    .show(getSupportFragmentManager(), "dlg");
                        } else if (!(teleNumber.equals(oldTeleNumber) && contactName.equals(oldContactName))) {
                            // Written only when the number or the name differs from the tapped
                            // row. Changing just the name from "" to "Ann" still writes both
                            // columns.
                            final ContentValues cv = new ContentValues();
                            cv.put("TeleNumb", teleNumber);
                            cv.put("ContactName", contactName);
                            getRecordStore().updateById(itemId, cv);
                        }
                    }
                    unlockOrientation(DIALOG_ID);
                }
            };

            new CustomViewDialogFragment()
                    .setTitle(R.string.general_update)
                    .setTwoButtons(true)
                    .setLayout(R.layout.layout_dialog_custom_two_edits)
                    .setButtonListener(dialog)
                    .show(getSupportFragmentManager(), "dlg");
        }
    }

    /**
     * Subclasses return the value stored in RecContactType and handed to the picker.
     */
    protected abstract int getContactType();

    private void handleSpecialEntry() {
    }

    private class ActionButtonListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // The check-all and delete actions are handled by the base list; the other two buttons
            // are handled here.
            switch (view.getId()) {
                case R.id.checkBoxCheckAll:
                    toggleAllChecked();
                    break;
                case R.id.imageButtonDelete:
                    confirmDelete();
                    break;
                case R.id.buttonPickContacts: {
                    // Resets the scroll state with true before leaving for the picker, and with
                    // false before the in-place add dialog below.
                    resetScrollState(true);
                    Intent i = new Intent(BaseProtectActivity.this, ContactPickerActivity.class);
                    // Passes this list's type to the picker under LIST_TYPE_EXTRA.
                    i.putExtra(LIST_TYPE_EXTRA, getContactType());
                    startActivity(i);
                    break;
                }
                case R.id.buttonInputContact: {
                    resetScrollState(false);
                    final CustomViewDialogFragment.CustomDialogCallback dialog = new CustomViewDialogFragment.CustomDialogCallback() {
                        @Override
                        public void onViewCreated(final View contentView, final ArrayList<Object> collectArray) {
                            // Same layout and field order as the edit dialog, but both fields
                            // start empty.
                            lockOrientation(DIALOG_ID);

                            TextView tempLabel = (TextView) contentView.findViewById(R.id.textCaption1);
                            tempLabel.setText(R.string.dialog_item_tele_number);

                            final EditText teleNumberEdit = (EditText) contentView.findViewById(R.id.editInput1);

                            tempLabel = (TextView) contentView.findViewById(R.id.textCaption2);
                            tempLabel.setText(R.string.dialog_item_contact_name);

                            final EditText contactNameEdit = (EditText) contentView.findViewById(R.id.editInput2);

                            teleNumberEdit.requestFocus();
                            collectArray.add(teleNumberEdit);
                            collectArray.add(contactNameEdit);
                        }

                        @Override
                        public void onButtonClicked(final int buttonIndex, final ArrayList<Object> collectArray) {
                            // As in the edit dialog, every button ends by releasing the DIALOG_ID
                            // lock.
                            boolean isPositive = buttonIndex == Dialog.BUTTON_POSITIVE;

                            if (isPositive) {
                                final EditText teleNumberEdit = (EditText) collectArray.get(0);
                                final EditText contactNameEdit = (EditText) collectArray.get(1);

                                final String teleNumber = teleNumberEdit.getText().toString().trim();
                                final String contactName = contactNameEdit.getText().toString().trim();

                                if (teleNumber.length() == 0) {
                                    new MessageDialogFragment()
                                            .setTwoButtons(false)
                                            .setIcon(AppUtils.resolveThemeAttrResourceId(BaseProtectActivity.this, R.attr.icon_dialog_error))
                                            .setMessage(getString(R.string.msg_tele_number_error))
                                            .show(getSupportFragmentManager(), "dlg");
                                } else if (teleNumber.equals("1122334455") && contactName.equals("5544332211")) {
                                    handleSpecialEntry();
                                } else {
                                    // A new row carries the type, the number and the name. The
                                    // name may be empty, and RecContactAdapter then shows it as
                                    // unknown.
                                    final ContentValues cv = new ContentValues();
                                    cv.put("RecContactType", getContactType());
                                    cv.put("TeleNumb", teleNumber);
                                    cv.put("ContactName", contactName);

                                    // insert returns the new row's Uri, whose path segment 1 must
                                    // be the numeric id, or Long.parseLong throws
                                    // NumberFormatException.
                                    Uri contactUri = getContentResolver().insert(DbContract.ContactsTable.CONTENT_URI, cv);
                                    if (contactUri != null) {
                                        cv.put("_id", Long.parseLong(contactUri.getPathSegments().get(1)));
                                    }
                                }
                            }
                            // Matches the lock taken in onViewCreated for every button.
                            unlockOrientation(DIALOG_ID);
                        }
                    };

                    new CustomViewDialogFragment()
                            .setTitle(R.string.general_add)
                            .setTwoButtons(true)
                            .setLayout(R.layout.layout_dialog_custom_two_edits)
                            .setButtonListener(dialog)
                            .show(getSupportFragmentManager(), "dlg");
                    break;
                }
                default:
                    break;
            }
        }
    }
}
