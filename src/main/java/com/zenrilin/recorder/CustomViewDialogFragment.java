/*
 * Builds an AlertDialog around a caller-supplied layout, set up through chained setters before it
 * is shown. onCreateDialog inflates layoutRes and passes the view and the shared data list to the
 * callback's onViewCreated. It then adds a positive button, plus a negative one when twoButtons is
 * set. Both buttons go through one click listener, which passes the button id and the same list to
 * onButtonClicked, and onDismiss passes that list to the dismiss listener. The show overrides
 * swallow IllegalStateException, so a show attempted after state is saved is dropped without
 * notice.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

public class CustomViewDialogFragment extends DialogFragment {

  private int titleRes           = R.string.app_name;
  private int iconRes            = AppUtils.resolveThemeAttrResourceId(getContext(), R.attr.icon_dialog_normal);
  private int positiveRes        = R.string.general_ok;
  private int negativeRes        = R.string.general_cancel;
  /**
   * Zero means no layout has been chosen, so setLayout must supply a real layout before the dialog
   * is created, because onCreateDialog inflates this id as it is.
   */
  private int layoutRes          = 0;
  /**
   * Two buttons is the default here, but only setTwoButtons(true) calls setCancelable(false). The default
   * alone does not.
   */
  private boolean twoButtons     = true;

  public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
  public static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

  private CustomDialogCallback buttonListener = null;
  private CustomDialogDismissListener dismissListener = null;
  /**
   * One mutable list is handed to every callback, so values stored during onViewCreated can be
   * read back on a click or on dismissal. No method here replaces it.
   */
  private ArrayList<Object> data = new ArrayList<Object>();

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Retaining the instance keeps this fragment, with its listeners and data list, across
    // configuration changes instead of rebuilding it empty.
    this.setRetainInstance(true);

    final LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View customView = inflater.inflate(layoutRes, null);
    // The callback gets the view before it is placed in the dialog, so it can fill fields or keep
    // references in data.
    if (buttonListener != null) buttonListener.onViewCreated(customView, data);

    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
    builder.setTitle(titleRes);
    builder.setIcon(iconRes);
    builder.setView(customView);
    builder.setPositiveButton(positiveRes, clickListener);
    // Without twoButtons only the positive button exists, and negativeRes is then unused.
    if (twoButtons) builder.setNegativeButton(negativeRes, clickListener);

    return builder.create();
  }

  @Override
  public int show(FragmentTransaction transaction, String tag) {
    // -1 is what the caller gets when the commit is refused; otherwise it is the id returned by
    // super.show.
    int rtn = -1;
    try {
      rtn = super.show(transaction, tag);
    } catch (IllegalStateException e) {
      // Can not perform this action inside of onSaveInstanceState
    }
    return rtn;
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    try {
      super.show(manager, tag);
    } catch (IllegalStateException e) {
      // Can not perform this action inside of onSaveInstanceState
    }
  }

  /**
   * One listener serves both buttons, and which tells them apart as BUTTON_POSITIVE or
   * BUTTON_NEGATIVE. The dialog's own dismissal after a button press then reaches onDismiss.
   */
  private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (buttonListener != null) {
        buttonListener.onButtonClicked(which, data);
      }
    }
  };

  public interface CustomDialogCallback {
    public void onViewCreated(final View customView, final ArrayList<Object> data);
    public void onButtonClicked(int which, final ArrayList<Object> data);
  }

  public interface CustomDialogDismissListener {
    public void onDismissed(final ArrayList<Object> data);
  }

  public CustomViewDialogFragment setNegativeButton(int negativeRes) {
    this.negativeRes = negativeRes;
    return this;
  }

  public CustomViewDialogFragment setButtonListener(CustomDialogCallback listener) {
    buttonListener = listener;
    return this;
  }

  public CustomViewDialogFragment setDismissListener(CustomDialogDismissListener listener) {
    dismissListener = listener;
    return this;
  }

  public CustomViewDialogFragment setIcon(int iconRes) {
    this.iconRes = iconRes;
    return this;
  }

  public CustomViewDialogFragment setLayout(int layoutRes) {
    this.layoutRes = layoutRes;
    return this;
  }

  public CustomViewDialogFragment setPositiveButton(int positiveRes) {
    this.positiveRes = positiveRes;
    return this;
  }

  public CustomViewDialogFragment setTitle(int titleRes) {
    this.titleRes = titleRes;
    return this;
  }

  public CustomViewDialogFragment setTwoButtons(boolean twoButtons) {
    this.twoButtons = twoButtons;
    if (twoButtons) this.setCancelable(false);
    return this;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The dismiss listener runs before the fragment's own dismiss handling and sees whatever the
    // callbacks stored in data.
    if (dismissListener != null) dismissListener.onDismissed(data);
    super.onDismiss(dialog);
  }
}
