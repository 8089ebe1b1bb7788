/*
 * Shows a bottom-anchored list of actions for one clicked row and returns the chosen action code
 * to the caller. onCreate reads the click mode, row number, row position and protected flag from
 * the intent extras, titles the window with the row number, and attaches the item listener. It
 * then calls buildOptions, which fills three parallel lists of titles, action codes and icon
 * resource ids. The adapter draws each title with the icon at the same index, and a click maps its
 * position to the action code. The result carries that code in EXTRA_RESULT and the caller's row
 * position in EXTRA_POSITION.
 */
package com.zenrilin.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class OperationActivity extends BaseListActivity {
  /**
   * Action codes that can be sent back in EXTRA_RESULT. buildOptions never adds ACTION_NONE to the
   * menu.
   */
  public static final int ACTION_NONE = 0;
  public static final int ACTION_PLAYBACK = 1;
  public static final int ACTION_DELETE = 2;
  public static final int ACTION_RENAME = 3;
  public static final int ACTION_NOTE = 4;
  public static final int ACTION_DETAILS = 5;
  public static final int ACTION_MAKE_CALL = 6;
  public static final int ACTION_SHARE = 7;
  public static final int ACTION_PROTECT = 8;
  public static final int ACTION_UNPROTECT = 9;
  public static final int ACTION_MULTIPLE_CHOICE = 10;

  public static final String EXTRA_RESULT = "result"; // int
  public static final String EXTRA_ROW_NUMBER = "rn";
  public static final String EXTRA_POSITION = "po"; // int
  public static final String EXTRA_CLICK_MODE = "ct"; // int, 0 adds the rename and make call options
  public static final String EXTRA_PROTECTED = "pr"; // boolean

  private ArrayAdapter<String> adapter;

  /**
   * With no extras, or without the key, the mode stays 1, so the rename and make-call entries are
   * left out.
   */
  private int clickMode = 1;
  /**
   * Used only in the window title. It shows -1 when the caller did not supply it.
   */
  private int rowNumber = -1;
  /**
   * Not used to build the menu. It is copied unchanged into the result so the caller can tell
   * which row the chosen action targets.
   */
  private int rowPosition = -1;
  private boolean protectedRow = false;

  /**
   * These three lists are parallel: index i in each describes the same menu entry. Every entry
   * must be added to all three in the same order, because the adapter reads icons and the click
   * listener reads actions by the title's list position.
   */
  private List<String> optionTitles = new ArrayList<String>();
  private List<Integer> optionActions = new ArrayList<Integer>();
  private List<Integer> optionIcons = new ArrayList<Integer>();

  /**
   * Example: with clickMode 0 and an unprotected row there are 9 entries (playback, delete,
   * rename, note, details, make call, share, protect, multiple choice). With clickMode 1 and a
   * protected row there are 7 (playback, delete, note, details, share, unprotect, multiple
   * choice).
   */
  private void buildOptions() {
    optionTitles.add(getString(R.string.operation_playback));
    optionActions.add(ACTION_PLAYBACK);
    optionIcons.add(AppUtils.resolveThemeAttrResourceId(this,
        R.attr.img_operation_playback));
    optionTitles.add(getString(R.string.general_delete));
    optionActions.add(ACTION_DELETE);
    optionIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_operation_delete));
    if (this.clickMode == 0) {
      optionTitles.add(getString(R.string.operation_rename));
      optionActions.add(ACTION_RENAME);
      optionIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_operation_rename));
    }
    optionTitles.add(getString(R.string.operation_note));
    optionActions.add(ACTION_NOTE);
    optionIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_operation_addnote));
    optionTitles.add(getString(R.string.operation_details));
    optionActions.add(ACTION_DETAILS);
    optionIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_operation_details));
    if (this.clickMode == 0) {
      optionTitles.add(getString(R.string.operation_makecall));
      optionActions.add(ACTION_MAKE_CALL);
      optionIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_operation_makecall));
    }
    optionTitles.add(getString(R.string.operation_share));
    optionActions.add(ACTION_SHARE);
    optionIcons.add(AppUtils.resolveThemeAttrResourceId(this, R.attr.img_operation_share));
    // protect or unprotect
    if (this.protectedRow == true) {
      this.optionTitles.add(this.getString(R.string.operation_unprotect));
      this.optionActions.add(ACTION_UNPROTECT);
      this.optionIcons.add(AppUtils.resolveThemeAttrResourceId(this,
          R.attr.img_operation_unprotect));
    } else {
      this.optionTitles.add(this.getString(R.string.operation_protect));
      this.optionActions.add(ACTION_PROTECT);
      this.optionIcons.add(AppUtils.resolveThemeAttrResourceId(this,
          R.attr.img_operation_protect));
    }
    // multiple selection mode
    this.optionTitles.add(this.getString(R.string.operation_multiplemode));
    this.optionActions.add(ACTION_MULTIPLE_CHOICE);
    this.optionIcons.add(AppUtils.resolveThemeAttrResourceId(this ,
        R.attr.img_operation_multiplechoice));

    // Built only after all three lists are filled. The adapter is given optionTitles as its data,
    // so the titles list sets the row count.
    this.adapter = new ActionAdapter(this,
        R.layout.layout_operation_row, this.optionTitles);
    this.setListAdapter(this.adapter);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Window features must be requested before setContentView. The left icon drawable can only be
    // set after that.
    this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
    this.setContentView(R.layout.layout_operation_activity);
    this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
        AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
    // Anchors the menu window to the bottom of the screen.
    this.getWindow().setGravity(Gravity.BOTTOM);

    Bundle bundle = this.getIntent().getExtras();
    if (bundle != null) {
      // Each missing key keeps the same default as the field initializers, so a missing bundle and
      // missing keys behave alike.
      this.clickMode = bundle.getInt(EXTRA_CLICK_MODE, 1);
      this.rowNumber = bundle.getInt(EXTRA_ROW_NUMBER, -1);
      this.rowPosition = bundle.getInt(EXTRA_POSITION, -1);
      this.protectedRow = bundle.getBoolean(EXTRA_PROTECTED, false);
    }

    String titleString = this.getString(R.string.operation_title_clickedrow);
    this.setTitle(titleString + ": " + this.rowNumber);

    AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        // A position outside the list finishes the activity without calling setResult. The caller
        // then receives the default RESULT_CANCELED and no action.
        if (position >= 0 && position < optionActions.size()) {
          int action = optionActions.get(position);
          Intent intent = new Intent();
          intent.putExtra(EXTRA_RESULT, action);
          intent.putExtra(EXTRA_POSITION, rowPosition);
          OperationActivity.this.setResult(RESULT_OK, intent);
        }
        OperationActivity.this.finish();
      }
    };

    ListView lstView = this.getListView();
    lstView.setVerticalScrollBarEnabled(false);
    lstView.setOnItemClickListener(itemListener);
    lstView.setTextFilterEnabled(false);

    // Runs after the extras are read, because the entries depend on clickMode and protectedRow.
    this.buildOptions();
  }

  /**
   * Adds each entry's icon, taken from optionIcons at the same position, to the left of the row's
   * text.
   */
  private class ActionAdapter extends ArrayAdapter<String> {
    public ActionAdapter(Context context, int rowId, List<String> list) {
      super(context, rowId, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      // The icon is added only when the inflated row is a TextView. Otherwise the row shows its
      // text alone. The padding of 30 is in pixels.
      if (view instanceof TextView) {
        int imageId = optionIcons.get(position);
        TextView textView = (TextView) view;
        textView.setCompoundDrawablesWithIntrinsicBounds(imageId, 0, 0, 0);
        textView.setCompoundDrawablePadding(30);
      }

      return view;
    }
  }
}
