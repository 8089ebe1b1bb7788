/*
 * Dialog-styled prompt that collects one password and returns the trimmed text to the calling
 * activity. onCreate sizes the window like the change-password dialog and, on API 11 and later,
 * stops outside touches from closing it. OK returns RESULT_OK with the text in EXTRA_PASSWORD.
 * Cancel and the Back key return RESULT_CANCELED, and each of these paths finishes the activity. A
 * public static flag is set in onResume and cleared in onPause.
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.android.cts.zenrilin.recorder.R;

public class PasswordInputActivity extends BaseDialogActivity {
  // true while this activity is resumed
  public static boolean isForeground = false;

  public static final String EXTRA_PASSWORD = "rs"; // password input

  // password dialog fields
  private Button okButton;
  private Button cancelButton;
  private EditText passwordField;
  // click listener
  private PasswordInputClickListener clickListener = new PasswordInputClickListener();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setFinishOnTouchOutside exists only from API 11, so older versions skip the call.
    if (Build.VERSION.SDK_INT >= 11) {
      this.setFinishOnTouchOutside(false);
    }

    this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
    this.setContentView(R.layout.layout_password_input_activity);
    this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
        AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

    Display display = this.getWindowManager().getDefaultDisplay();
    int screenWidth = display.getWidth();
    int screenHeight = display.getHeight();
    LayoutParams param = this.getWindow().getAttributes();
    // Example: a 1920x1080 landscape screen gives 1080 * 9 / 10 = 972 pixels, the same as in
    // portrait.
    param.width = (screenWidth < screenHeight) ? (screenWidth * 9 / 10) : (screenHeight * 9 / 10);
    param.height = LayoutParams.WRAP_CONTENT;
    this.getWindow().setAttributes(param);

    this.okButton = (Button) this.findViewById(R.id.buttonOk);
    this.cancelButton = (Button) this.findViewById(R.id.buttonCancel);
    this.passwordField = (EditText) this.findViewById(R.id.editPassword);
    // request focus
    this.passwordField.requestFocus();
    // set click listener
    this.okButton.setOnClickListener(this.clickListener);
    this.cancelButton.setOnClickListener(this.clickListener);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean handled = false;
    int action = event.getAction();
    // Only the down event of the Back key is consumed here. All other keys and actions go to the
    // superclass.
    if (action == KeyEvent.ACTION_DOWN) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        // back key
        this.setResult(RESULT_CANCELED, null);
        this.finish();
        handled = true;
      }
    }
    if (handled)
      return true;
    else
      return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    super.onPause();
    isForeground = false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    this.passwordField.setText(savedInstanceState.getString("pswd"));
  }

  @Override
  protected void onResume() {
    super.onResume();
    isForeground = true;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored trimmed under "pswd", the key onRestoreInstanceState reads back.
    outState.putString("pswd", this.passwordField.getText().toString().trim());
  }

  // click listener for dialog buttons
  private class PasswordInputClickListener implements OnClickListener {
    @Override
    public void onClick(View v) {
      // Any non-cancel view counts as OK. An empty field is still returned with RESULT_OK as an
      // empty string.
      if (v.getId() == R.id.buttonCancel) {
        PasswordInputActivity.this.setResult(RESULT_CANCELED, null);
      } else {
        // get value
        String pswd = PasswordInputActivity.this.passwordField.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra(PasswordInputActivity.EXTRA_PASSWORD, pswd);
        PasswordInputActivity.this.setResult(RESULT_OK, intent);
      }
      PasswordInputActivity.this.finish();
    }
  }
}
