/*
 * Dialog-styled screen where the user types a new password twice and stores it. onCreate sizes the
 * window, binds the two fields, and gives OK and Cancel one shared listener. On OK the trimmed
 * entries are compared. A mismatch shows an error dialog and leaves the screen open. A match
 * stores AppUtils.md5Hex of the value in the application preferences under "pref_item_password".
 * It then shows a confirmation dialog whose button finishes the activity. Typed text survives
 * recreation through the "pswd1" and "pswd2" instance-state keys.
 */
package com.zenrilin.recorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.android.cts.zenrilin.recorder.R;

public class PasswordChangeActivity extends BaseDialogActivity {

  // change password dialog fields
  private Button okButton;
  private Button cancelButton;
  private EditText password1Field;
  private EditText password2Field;
  // click listener
  private PasswordChangeClickListener clickListener = new PasswordChangeClickListener();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The feature request has to come before setContentView for the left icon to be applied.
    this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
    this.setContentView(R.layout.layout_password_change_activity);
    this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
        AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

    Display display = this.getWindowManager().getDefaultDisplay();
    int screenWidth = display.getWidth();
    int screenHeight = display.getHeight();

    LayoutParams param = this.getWindow().getAttributes();
    // Width is 9/10 of the shorter screen side, using integer math. For 1080x1920 in either
    // orientation: 1080 * 9 / 10 = 972, so the dialog keeps the same width when the screen
    // rotates.
    param.width = (screenWidth < screenHeight) ? (screenWidth * 9 / 10) : (screenHeight * 9 / 10);
    param.height = LayoutParams.WRAP_CONTENT;
    this.getWindow().setAttributes(param);

    this.okButton = (Button) this.findViewById(R.id.buttonOk);
    this.cancelButton = (Button) this.findViewById(R.id.buttonCancel);
    this.password1Field = (EditText) this.findViewById(R.id.editPassword1);
    this.password2Field = (EditText) this.findViewById(R.id.editPassword2);
    // request focus
    this.password1Field.requestFocus();
    // set click listener
    this.okButton.setOnClickListener(this.clickListener);
    this.cancelButton.setOnClickListener(this.clickListener);

    // The fields start blank. onRestoreInstanceState runs after onCreate, so any saved text
    // replaces these blanks on recreation.
    this.password1Field.setText("");
    this.password2Field.setText("");
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Keys must match those written in onSaveInstanceState.
    this.password1Field.setText(savedInstanceState.getString("pswd1"));
    this.password2Field.setText(savedInstanceState.getString("pswd2"));
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Values are saved trimmed, so leading and trailing spaces are not restored.
    outState.putString("pswd1", this.password1Field.getText().toString().trim());
    outState.putString("pswd2", this.password2Field.getText().toString().trim());
  }

  // click listener for dialog buttons
  private class PasswordChangeClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      // Every view other than the cancel button is treated as OK.
      if (v.getId() == R.id.buttonCancel) {
        PasswordChangeActivity.this.finish();
      } else {
        // get values
        String pswd1 = PasswordChangeActivity.this.password1Field.getText().toString().trim();
        String pswd2 = PasswordChangeActivity.this.password2Field.getText().toString().trim();
        // Both values are trimmed before comparing, so two blank fields count as a match and go on
        // to be hashed and stored.
        if (pswd1.equals(pswd2) == false) {
          // passwords do not match
          new MessageDialogFragment().setTwoButtons(false)
              .setIcon(AppUtils.resolveThemeAttrResourceId(PasswordChangeActivity.this, R.attr.icon_dialog_error)).setMessage(PasswordChangeActivity.this.getString(R.string.msg_password_change_error))
              .show(PasswordChangeActivity.this.getDialogFragmentManager(), "dlg");
        } else {
          // set new password
          String newPassword = AppUtils.md5Hex(pswd1);
          // set preference
          SharedPreferences pref = BBApplication.getPreferences();
          // apply() commits the edit to memory at once and writes it to disk in the background.
          pref.edit().putString("pref_item_password", newPassword).apply();
          // Only the success dialog gets a button listener, so the activity closes after the user
          // acknowledges it. The error dialog has none and leaves the fields in place for another
          // try.
          MessageDialogFragment.MessageDialogButtonListener clickListener = new MessageDialogFragment.MessageDialogButtonListener() {
            @Override
            public void onButtonClicked(int buttonId) {
              PasswordChangeActivity.this.finish();
            }
          };
          new MessageDialogFragment().setTwoButtons(false)
              .setMessage(PasswordChangeActivity.this.getString(R.string.msg_password_change_ok)).setButtonListener(clickListener)
              .show(PasswordChangeActivity.this.getDialogFragmentManager(), "dlg");
        }
      }
    }
  }
}
