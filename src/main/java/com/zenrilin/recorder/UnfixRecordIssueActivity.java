/*
 * Shows a dialog-style screen that, when its button is pressed, reverts the app's root-based
 * recording setup in a background task and then reports the result in a dialog that finishes the
 * activity. performUnfix returns -1 while a recording is active. Otherwise it stops the root
 * service bridge, deletes the server config file, clears the fix preferences and re-applies device
 * defaults. The static isUnfixing flag is set during that work so onKeyDown can swallow the back
 * key until it finishes.
 */
package com.zenrilin.recorder;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.io.File;

public class UnfixRecordIssueActivity extends BaseFragmentActivity
{
	private UninstallTask uninstallTask = null;
	private CheckBox selinuxCheckBox = null;
	/**
	 * Static and volatile because the background task writes it while the UI thread reads it in
	 * onKeyDown.
	 */
	static public volatile boolean isUnfixing;
	
	private class UninstallTask extends AsyncTask<String, Integer, Integer>
	{
		protected Integer doInBackground(String... params) 
		{
			// The checkbox state arrives as the string "1" or "0" and is turned back into a
			// boolean here.
			boolean b = params[0].equals("1");
			return performUnfix(b);
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(Integer result) {
			MessageDialogFragment.MessageDialogButtonListener listener = new MessageDialogFragment.MessageDialogButtonListener() {
				@Override
				public void onButtonClicked(int buttonId) {
					// Orientation locked in onPreExecute is released only when the user dismisses
					// the result dialog, just before the activity finishes.
					unlockOrientation(0);
					finish();
				}
			};
			MessageDialogFragment alt = new MessageDialogFragment();
			alt.setTwoButtons(false).setButtonListener(listener);
			alt.setCancelable(false);

			// 0 means success and -1 means a recording was active. Any other code is shown as the
			// su failure message.
			int res = result;
			if (res==0)
				alt.setMessage(getString(R.string.uninstall_rooted_options_ok));
			else if (res==-1)
				alt.setMessage(getString(R.string.uninstall_rooted_options_failed_incall)).setIcon(AppUtils.resolveThemeAttrResourceId(UnfixRecordIssueActivity.this, R.attr.icon_dialog_error));
			else
				alt.setMessage(getString(R.string.uninstall_rooted_options_failed_su)).setIcon(AppUtils.resolveThemeAttrResourceId(UnfixRecordIssueActivity.this, R.attr.icon_dialog_error));

			alt.show(getSupportFragmentManager(), "dlg");
		}

		/**
		 * Runs on the UI thread before the background work. Hiding the checkbox, text and button
		 * keeps the user from starting another run while the progress bar shows.
		 */
		protected void onPreExecute() {
			lockOrientation(0);
			
			UnfixRecordIssueActivity.this.selinuxCheckBox.setVisibility(View.GONE);
			
			TextView textView = (TextView) findViewById(R.id.textMsg);
			textView.setVisibility(View.GONE);
			
			Button button = (Button) findViewById(R.id.buttonOk);
			button.setVisibility(View.GONE);

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public int performUnfix(boolean disableSELinux)
	{
		int rc = 0;
		boolean active = RecordService.isRecordingActive();
		if (active)
			rc=-1;
		else
		{
			// Set before any change is made and cleared only after all preferences are written, so
			// the back key stays blocked for the whole sequence.
			UnfixRecordIssueActivity.isUnfixing = true;

			RootServiceBridge.stopService(this);
			{
				File file = new File(RecorderConstants.SERVER_CONFIG_PATH);
				if (file.exists())
					file.delete();
			}

			BBApplication.getPreferences().edit().putBoolean("pref_item_bbrecserver_enabled", false).apply();
			BBApplication.getPreferences().edit().putBoolean("pref_item_fix_change_alsa", false).apply();
			BBApplication.getPreferences().edit().putBoolean("pref_item_fix_patch_ms", false).apply();
			BBApplication.getPreferences().edit().putBoolean("pref_item_fix_start_input", false).apply();
			// Runs after the four fix flags have been cleared, so the defaults are applied with
			// those fixes turned off.
			PreferenceDefaults.applyDeviceSettings(); 
			
			BBApplication.getPreferences().edit().putBoolean("pref_just_ins_unins_al", true).apply();

			UnfixRecordIssueActivity.isUnfixing = false;
		}

		return rc;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            this.setFinishOnTouchOutside(false);

		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.layout_unfixrecordissue_activity);
		
		Window win = this.getWindow();

		win.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, 
				AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
		
		// Portrait takes 90% of the width: 1080x1920 gives 972. Landscape takes 70%, capped at 1.5
		// times the height: 1920x1080 gives 1344 (under the 1620 cap), while 2560x1080 gives 1792,
		// which is cut to 1620.
		int dw = this.getWindowManager().getDefaultDisplay().getWidth();
		int dh = this.getWindowManager().getDefaultDisplay().getHeight();
		WindowManager.LayoutParams params = win.getAttributes();
		if (dw<dh)
			params.width = params.width = 9*dw/10;
		else
		{
			params.width = 7*dw/10;
			if (params.width>3*dh/2)
				params.width=3*dh/2;
		}
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes((android.view.WindowManager.LayoutParams) params);
		
		TextView textView = (TextView) findViewById(R.id.textMsg);
		
		textView.setText(R.string.uninstall_rooted_options_message);
		
		this.selinuxCheckBox = (CheckBox) findViewById(R.id.chkSelinux);
		this.selinuxCheckBox.setChecked(false);
		this.selinuxCheckBox.setVisibility(View.GONE);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task starts only when none exists or the last one has finished, so
				// repeated taps never run two unfixes at once.
				if (uninstallTask == null
					|| uninstallTask.getStatus() == AsyncTask.Status.FINISHED) 
				{
					String[] params = { UnfixRecordIssueActivity.this.selinuxCheckBox.isChecked()? "1" : "0" };
					uninstallTask = new UninstallTask();
					uninstallTask.execute(params);
				}
			}
		};
		
		Button button = (Button) findViewById(R.id.buttonOk);
		button.setOnClickListener(onClickListener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    boolean used = false;
	    // Back is consumed only while an unfix is running; otherwise the key goes to default
	    // handling and closes the screen as usual.
	    if (event.getAction()==KeyEvent.ACTION_DOWN && keyCode==KeyEvent.KEYCODE_BACK)
	    {
	    	if (UnfixRecordIssueActivity.isUnfixing)
	    	{
	    		used = true;
	    	}
	    }
		
		return used? true : super.onKeyDown(keyCode, event);
	}
}
