/*
 * A dialog-styled screen that switches the auto-record-calls preference on or off. When
 * RecordService.isFullVersion() is true it offers Enable and Disable. Otherwise it offers Upgrade,
 * which opens AboutActivity, and Start and Stop test buttons that write the same preference. In
 * each mode the button for the current state is disabled and only the opposite one gets the
 * listener, and every click the listener handles ends with finish().
 */
package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

public class EnableAutoRecordCallsActivity extends BaseFragmentActivity {

	private AutoRecordClickListener buttonListener = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // setFinishOnTouchOutside exists from API level 11, hence the check; touches outside then
        // don't close the dialog.
        if (Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_enable_autorecordcalls_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

		int screenW = this.getWindowManager().getDefaultDisplay().getWidth();
		int screenH = this.getWindowManager().getDefaultDisplay().getHeight();
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Portrait width is 95% of the screen; landscape is 70%, capped at 1.5 times the height.
		// Example: 800x480 gives 560, under the 720 cap.
		if (screenW < screenH) {
			layoutParams.width = screenW * 95 / 100;
		} else {
			layoutParams.width = screenW * 70 / 100;
			if (layoutParams.width > screenH * 3 / 2) {
				layoutParams.width = screenH * 3 / 2;
			}
		}
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setAttributes(layoutParams);

		buttonListener = new AutoRecordClickListener();

        // Reads false when the preference has never been set.
        boolean isAutoRecord = BBApplication.getPreferences().getBoolean("pref_item_auto_record_calls_enabled", false);
		if (RecordService.isFullVersion()) {
			((TextView)findViewById(R.id.textFeature)).setVisibility(View.GONE);
			((Button)findViewById(R.id.buttonUpgrade)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.textTest)).setVisibility(View.GONE);
			((Button)findViewById(R.id.buttonStartTest)).setVisibility(View.GONE);
			((Button)findViewById(R.id.buttonStopTest)).setVisibility(View.GONE);

			// A disabled button gets no listener, so only the opposite action can be taken.
			if (isAutoRecord) {
				((Button)findViewById(R.id.buttonEnable)).setEnabled(false);
				((Button)findViewById(R.id.buttonDisable)).setOnClickListener(buttonListener);
			} else {
				((Button)findViewById(R.id.buttonDisable)).setEnabled(false);
				((Button)findViewById(R.id.buttonEnable)).setOnClickListener(buttonListener);
			}
		} else {
			((Button)findViewById(R.id.buttonUpgrade)).setOnClickListener(buttonListener);

			if (isAutoRecord) {
				((Button)findViewById(R.id.buttonStartTest)).setEnabled(false);
				((Button)findViewById(R.id.buttonStopTest)).setOnClickListener(buttonListener);
			} else {
				((Button)findViewById(R.id.buttonStopTest)).setEnabled(false);
				((Button)findViewById(R.id.buttonStartTest)).setOnClickListener(buttonListener);
			}
			((Button)findViewById(R.id.buttonEnable)).setVisibility(View.GONE);
			((Button)findViewById(R.id.buttonDisable)).setVisibility(View.GONE);
		}
	}

	private class AutoRecordClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.buttonEnable:
		        // apply() updates the in-memory preferences at once and writes to storage in the
		        // background, so finish() below doesn't wait for it.
		        BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", true).apply();
				break;

			case R.id.buttonUpgrade:
				Intent intent = new Intent(EnableAutoRecordCallsActivity.this, AboutActivity.class);
				startActivity(intent);
				break;

			case R.id.buttonDisable:
		        BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", false).apply();
				break;
			// The test buttons write the same key as Enable and Disable.
			case R.id.buttonStartTest:
				BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", true).apply();
				break;
			case R.id.buttonStopTest:
				BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", false).apply();
				break;
			}
			// Every handled click closes the dialog, Upgrade included, so returning from
			// AboutActivity doesn't show it again.
			finish();
		}
	}
}
