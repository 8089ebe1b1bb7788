/*
 * Dialog-style screen that, when OK is tapped, runs installFix on a background AsyncTask and then
 * reports the outcome in a MessageDialogFragment before finishing. installFix refuses to run while
 * recording is active and binds the root service. It then probes capture with an AudioRecord,
 * falling back to a MediaRecorder on a temporary working file. Finally it installs a Magisk module
 * and writes a set of preference flags. The static installInProgress flag is shared with onKeyDown
 * so that Back is swallowed during the install. A check posted for 40 seconds later offers a
 * cancel that kills the process.
 */
package com.zenrilin.recorder;

import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

public class FixRecordIssueActivity extends BaseFragmentActivity {

	public final static String BBRECSERVER_NAME = "bbrecserver";
	public static final String PREF_BBRECSERVER_ENABLED = "pref_item_bbrecserver_enabled";
	public final static String MS_JET_FILE = "zenrilin_pt_ms.jet";
	public final static String MS_PLG_FILE = "zenrilin_pt_ms.plg";
    public static final int ONE_SECOND_MS = 1000;

	/**
	 * Written on the AsyncTask worker thread inside installFix and read on the UI thread in
	 * onKeyDown, hence volatile.
	 */
	public volatile static boolean installInProgress;
	private RootInstallTask installTask = null;
	private TextView messageText = null;
	private CheckBox selinuxCheckBox = null;

	/**
	 * Defaults to false until installFix stores true.
	 */
	public static boolean isBbrecserverEnabled() {
		SharedPreferences settings = BBApplication.getPreferences();
		return settings.getBoolean(PREF_BBRECSERVER_ENABLED, false);
	}

	/**
	 * The patch flag counts only while bbrecserver is enabled. installFix writes it false, so
	 * right after an install this returns false.
	 */
	public static boolean isFixPatchMsEnabled() {
		boolean enabled = isBbrecserverEnabled();
		if (enabled) {
			SharedPreferences settings = BBApplication.getPreferences();
			enabled = settings.getBoolean("pref_item_fix_patch_ms", false);
		}
		return enabled;
	}

	/**
	 * Returns 0 on success, -1 when a recording is active (nothing is done and installInProgress
	 * is left untouched), or -2 when the root service cannot be bound.
	 */
	public int installFix(boolean needProcSelinux)
	{
		int result = 0;
		if (RecordService.isRecordingActive())
			result = -1;
		else {
		    installInProgress = true;
		    if (!RootServiceBridge.bindService(this, true))
		    	result = -2;
		    else {
		    	RecordService.refreshNativeState(false);
			    RecordService.callMonCmd601();
		    	boolean unprocAvail = false;
		    	// When an AudioRecord opens, the audio patch is created and hardware info is saved
		    	// while it is still open, and only then is it closed.
		    	AudioRecord record = RecordingSession.openAudioRecord(MediaRecorder.AudioSource.MIC, 0, 0, 0, true, true);
		    	if (record != null) {
		    		unprocAvail = true;
		    		RecordService.createAudioPatch();
		    		RecordService.saveHardwareInfoFile("hardware_rm.dat", true, true, 0);
		    		RecordingSession.closeAudioRecord(record);
		    	}
			    // Fallback when no AudioRecord opened: a MediaRecorder on a new working file's
			    // descriptor drives the same patch-and-save step. The descriptor is then closed
			    // and the file deleted, whether or not the recorder opened.
			    if (!unprocAvail) {
		    		String filename = RecordService.nextWorkingFileName();
			    	ParcelFileDescriptor fd = StorageManager.getInstance().openFileDescriptor(filename, false, true);
			    	if (fd != null) {
			    		MediaRecorder mediaRecorder = RecordingSession.openMediaRecorder(fd.getFileDescriptor(), MediaRecorder.AudioSource.MIC, 1, 3);
				    	if (mediaRecorder != null) {
				    		RecordService.createAudioPatch();
				    		RecordService.saveHardwareInfoFile("hardware_rm.dat", true, true, 0);
				    		RecordingSession.closeMediaRecorder(mediaRecorder);
				    	}
				    	try {
				    		fd.close();
				    	} catch (Exception ignored) {}
			    		StorageManager.getInstance().deleteFile(filename);
			    	}
			    }
		    	// Module install and the preference writes run even when neither capture probe
		    	// succeeded.
		    	new MagiskModuleInstaller().installModule(this);
		    	BBApplication.getPreferences().edit().putBoolean(PREF_BBRECSERVER_ENABLED, true).apply();
			    BBApplication.getPreferences().edit().putBoolean("pref_item_fix_change_alsa", true).apply();
				BBApplication.getPreferences().edit().putBoolean("pref_item_fix_patch_ms", false).apply();
				// The start-input fix is switched on only for Android versions before O.
				BBApplication.getPreferences().edit().putBoolean("pref_item_fix_start_input", Build.VERSION.SDK_INT < Build.VERSION_CODES.O).apply();
			    PreferenceDefaults.applyDeviceSettings();
			    BBApplication.getPreferences().edit().putBoolean("pref_just_ins_unins_al", true).apply();
		    }
		    // Reached after both the success path and the bind failure, so Back is handled
		    // normally again.
		    installInProgress = false;
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps a touch outside the dialog from closing it; the call exists only from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			this.setFinishOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		setContentView(R.layout.layout_fixrecordissue_activity);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		int newWidth, newHeight;
		// Portrait uses 90% of the width, e.g. 1080x2340 gives 972. Landscape uses 70% capped at
		// 1.5 times the height, e.g. 2340x1080 gives 1638, which exceeds the 1620 cap, so the
		// width becomes 1620.
		if (displayWidth < displayHeight) {
			newWidth = displayWidth * 9 / 10;
			params.width = newWidth;
		}
		else {
			params.width = displayWidth * 7 / 10;
			newWidth = params.width;
			newHeight = displayHeight * 3 / 2;
			if (newWidth > newHeight)
				params.width = newHeight;
		}
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
	
		messageText = (TextView) findViewById(R.id.textMsg);
		messageText.setText(R.string.install_rooted_options_message);

		selinuxCheckBox = (CheckBox) findViewById(R.id.chkSelinux);
		// The box is unchecked and hidden here, so the task is passed "0" unless something else
		// checks it.
		selinuxCheckBox.setChecked(false);
		selinuxCheckBox.setVisibility(View.GONE);

		View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
			{
				// An AsyncTask can execute only once, so each run creates a new instance; a tap
				// while a task is still running is ignored.
				if (installTask == null || installTask.getStatus() == AsyncTask.Status.FINISHED) {
					String[] params = new String[1];
					params[0] = selinuxCheckBox.isChecked() ? "1" : "0";
					installTask = new RootInstallTask();
					installTask.execute(params);
				}
			}
		};

		Button buttonOK = (Button) findViewById(R.id.buttonOk);
		buttonOK.setOnClickListener(listener);
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean handled = false;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keycode == KeyEvent.KEYCODE_BACK) {
				if (installInProgress)
					handled = true;
			}
		}
		// Returning true consumes Back while the install runs; otherwise the default handling
		// applies.
		return handled != false ? true : super.onKeyDown(keycode, event);
	}

	private class RootInstallTask extends AsyncTask<String, Integer, Integer>{
		@Override
		protected Integer doInBackground(String... params) {
			// "1" maps to true and any other value to false.
			boolean selinuxDisable = params[0].equals("1");
			return installFix(selinuxDisable);
		}

            @Override
            protected void onPostExecute(Integer result) {
                // Whichever button closes the result dialog also unlocks orientation and finishes
                // the activity.
                MessageDialogFragment.MessageDialogButtonListener onButtonClicked = new MessageDialogFragment.MessageDialogButtonListener() {
                    @Override
                    public void onButtonClicked(int buttonCode) {
                        unlockOrientation(0);
                        finish();
                    }
                };
                // The root status description is written to the hardware log for every result,
                // including success.
                String rootError = RootServiceBridge.describe();
                HardwareLogFile.writeAsync(rootError, true);
                MessageDialogFragment dialog = new MessageDialogFragment();
                dialog.setTwoButtons(false).setButtonListener(onButtonClicked);
                dialog.setCancelable(false);
                if (result == 0) {
                    dialog.setMessage(getString(R.string.install_rooted_options_ok));
                }
                else if (result == -1) {
                    dialog.setMessage(getString(R.string.install_rooted_options_failed_incall)).setIcon(AppUtils.resolveThemeAttrResourceId(FixRecordIssueActivity.this, R.attr.icon_dialog_error));
                }
                else {
                    String modelName = android.os.Build.MODEL;
                    String deviceName = (modelName == null || modelName.length() == 0) ? android.os.Build.DEVICE : modelName;
                    deviceName = "\"Root " + deviceName + "\"";
                    String msg = FixRecordIssueActivity.this.getString(R.string.install_rooted_options_failed_root).replace("%s", deviceName);
                    msg = "[" + result + "] " + msg;
                    dialog.setMessage(msg).setIcon(AppUtils.resolveThemeAttrResourceId(FixRecordIssueActivity.this, R.attr.icon_dialog_error));
                }
                // Fragment transactions can throw once the activity state has been saved;
                // finishing directly here keeps the activity from being left with no dialog and no
                // way out.
                try {
                    dialog.show(getSupportFragmentManager(), "dlg");
                } catch (Exception ignored) {
                    unlockOrientation(0);
                    finish();
                }
            }

            @Override
            protected void onPreExecute() {
                final Button okButton = (Button) findViewById(R.id.buttonOk);
                ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);

                // Orientation stays locked for the run so that a rotation does not recreate the
                // activity while the task still refers to its views.
                lockOrientation(0);
                messageText.setVisibility(View.GONE);
                selinuxCheckBox.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                // If the install is still running after the delay, offer to cancel it and kill the process
                Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main handler after the delay and does nothing when the task
                        // has already finished; the explanatory message appears only from API 18.
                        if (installTask != null && installTask.getStatus() != AsyncTask.Status.FINISHED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                messageText.setVisibility(View.VISIBLE);
                                messageText.setText(R.string.install_rooted_options_deadloop);
                            }
                            okButton.setText(R.string.general_cancel);
                            okButton.setVisibility(View.VISIBLE);
                            View.OnClickListener cancelListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Killing the app's own process stops the worker thread
                                    // whether or not installFix reacts to the cancel request.
                                    installTask.cancel(true);
                                    finish();
                                    unlockOrientation(0);
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            };
                            okButton.setOnClickListener(cancelListener);
                        }
                    }
                };
                int DEADLOOP_DETECTION_MIN_SEC = 40;
                // 40 seconds times 1000 gives a 40000 ms delay.
                BBApplication.getHandler().postDelayed(action, DEADLOOP_DETECTION_MIN_SEC * 1000);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {}
        }
}
