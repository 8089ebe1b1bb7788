/*
 * Shows a plain message in an AlertDialog set up by chained setters, with either one button or a
 * positive and negative pair. onCreateDialog uses singlePositiveRes for the one-button form, and
 * positiveRes with negativeRes for the pair. Every button reports its id to the button listener,
 * and any dismissal calls the dismiss listener. The show overrides swallow IllegalStateException,
 * so a show attempted after state is saved does nothing.
 */
package com.zenrilin.recorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.cts.zenrilin.recorder.R;

public class MessageDialogFragment extends DialogFragment {

  private int titleRes           = R.string.app_name;
  private int iconRes            = AppUtils.resolveThemeAttrResourceId(getContext(), R.attr.icon_dialog_normal);
  /**
   * Label for the lone button. positiveRes applies only when twoButtons is true, and both default
   * to the same string.
   */
  private int singlePositiveRes  = R.string.general_ok;
  private int positiveRes        = R.string.general_ok;
  private int negativeRes        = R.string.general_cancel;
  /**
   * One button is the default, and unlike CustomViewDialogFragment the default leaves the dialog
   * cancelable.
   */
  private boolean twoButtons     = false;
  /**
   * A null message is handed to the builder unchanged.
   */
  private CharSequence message   = null;

  public static final int BUTTON_POSITIVE = DialogInterface.BUTTON_POSITIVE;
  public static final int BUTTON_NEGATIVE = DialogInterface.BUTTON_NEGATIVE;

  private MessageDialogButtonListener buttonListener = null;
  private MessageDialogDismissListener dismissListener  = null;

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    // Retaining the instance keeps the message, labels and listeners across configuration changes.
    this.setRetainInstance(true);

    final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
    builder.setTitle(titleRes);
    builder.setIcon(iconRes);
    builder.setMessage(message);
    if (twoButtons) {
      builder.setPositiveButton(positiveRes, clickListener);
      builder.setNegativeButton(negativeRes, clickListener);
    } else {
      builder.setPositiveButton(singlePositiveRes, clickListener);
    }
    return builder.create();
  }

  @Override
  public int show(FragmentTransaction transaction, String tag) {
    // -1 is what the caller gets when the commit is refused; otherwise it is the id from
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
   * which is BUTTON_POSITIVE or BUTTON_NEGATIVE, and no other data is passed, so callers can tell
   * actions apart only by button.
   */
  private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (buttonListener != null) {
        buttonListener.onButtonClicked(which);
      }
    }
  };

  public interface MessageDialogButtonListener {
    public void  onButtonClicked(int which);
  }

  public interface MessageDialogDismissListener {
    public void  onDismissed();
  }

  public MessageDialogFragment setButtonListener(MessageDialogButtonListener listener) {
    buttonListener = listener;
    return this;
  }

  public MessageDialogFragment setDismissListener(MessageDialogDismissListener listener) {
    dismissListener = listener;
    return this;
  }

  public MessageDialogFragment setIcon(int iconRes) {
    this.iconRes = iconRes;
    return this;
  }

  public MessageDialogFragment setMessage(CharSequence message) {
    this.message = message;
    return this;
  }

  public MessageDialogFragment setNegativeButton(int negativeRes) {
    this.negativeRes = negativeRes;
    return this;
  }

  /**
   * This is the one-button label, kept apart from setPositiveButton, which labels the positive
   * button of the pair.
   */
  public MessageDialogFragment setSinglePositiveButton(int positiveRes) {
    this.singlePositiveRes = positiveRes;
    return this;
  }

  public MessageDialogFragment setTitle(int titleRes) {
    this.titleRes = titleRes;
    return this;
  }

  public MessageDialogFragment setTwoButtons(boolean twoButtons) {
    this.twoButtons = twoButtons;
    // Only the two-button form calls setCancelable(false). Setting false later does not reverse that call.
    if (twoButtons) this.setCancelable(false);
    return this;
  }

  public MessageDialogFragment setPositiveButton(int positiveRes) {
    this.positiveRes = positiveRes;
    return this;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // Runs on every dismissal, whether from a button press or from cancelling.
    if (dismissListener != null) dismissListener.onDismissed();
    super.onDismiss(dialog);
  }
}
