/*
 * Runs a dialog-style activity that works through two static queues: recorded clips waiting for
 * the user to keep or discard, and message dialogs queued by other code. showIfNeeded and
 * addDialog fill these queues and launch the activity when no call is active and no instance is
 * resumed. onCreate shows the head clip first, otherwise the head dialog, otherwise a
 * license-transfer or upgrade prompt. Each button consumes at most one entry and finishes;
 * onDestroy then schedules a delayed recheck so a fresh instance shows the next entry. saveClip
 * stores a kept clip through the content provider, may start one background space-cleaning thread
 * and triggers cloud sync, and all static state is guarded by the class lock.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

public class ConfirmSaveClipActivity extends BaseDialogActivity {

	public static final int STATE_ONE = 0x01;
	public static final int STATE_NINE = 0x09;
    public static final String PREF_LUAT_KEY = "pref_item_luat";
	public static Spannable yesCaption = null, noCaption = null;
	/**
	 * Set in onResume and cleared in onPause and onDestroy; showIfNeeded reads it to avoid
	 * launching a second instance over a visible one.
	 */
	private static volatile boolean isResumed = false;
	/**
	 * FIFO of clips awaiting a decision; index 0 is the one onCreate shows, and onSaveDialogResult
	 * removes it.
	 */
	private static ArrayList<ClipFile> pendingClips = new ArrayList<ClipFile>();
	/**
	 * Index 0 is the dialog shown; addDialog with topMost inserts at the front instead of
	 * appending.
	 */
	private static ArrayList<PendingDialog> pendingDialogs = new ArrayList<PendingDialog>();
	/**
	 * Loaded lazily by the first onCreate that shows a clip and reused afterwards.
	 */
	private static Bitmap callIcon = null, memoIcon = null;
	/**
	 * Non-null while a space-cleaning thread may be running; the thread resets it to null under
	 * the class lock when it finishes.
	 */
	private static volatile Thread cleanupThread = null;
	/**
	 * Head of pendingClips captured in onCreate; the save and discard handlers act on this clip.
	 */
	private ClipFile currentClip = null;

	/**
	 * Mutable record so addDialog can overwrite an already queued entry in place when the same
	 * type and message arrive again.
	 */
	private static class PendingDialog {
		public int type;
		public String title;
		public String message;
		public boolean useErrorIcon;
		public boolean hasTwoButtons;
		public String yesCaption;
		public String noCaption;
		public OnClickListener yesListener;
		public OnClickListener noListener;

		public PendingDialog(int type, String title, String msg,
		                     boolean useErrorIcon, boolean hasTwoButtons,
		                     String yesCaption, String noCaption,
		                     OnClickListener yesListener, OnClickListener noListener) {
			this.type = type;
			this.title = title;
			this.message = msg;
			this.useErrorIcon = useErrorIcon;
			this.hasTwoButtons = hasTwoButtons;
			this.yesCaption = yesCaption;
			this.noCaption = noCaption;
			this.yesListener = yesListener;
			this.noListener = noListener;
		}
	}

	@SuppressLint("InlinedApi")
	public static synchronized void showIfNeeded(ClipFile clip) {
		Context ctx = BBApplication.getContext();
		if(ctx == null) return;

		if(clip != null) pendingClips.add(clip);

		if(RecordReceiver.isInCall()) return;   // Make sure that it is not in a call
		if(isResumed) return;   // The activity is still shown

		// Launches even with empty queues when the license is inactive or needs an upgrade,
		// because onCreate has prompts for those cases.
		if(pendingClips.isEmpty() && pendingDialogs.isEmpty()
				&& !isLicenseInactive() && !needsLicenseUpgrade()) return;    // Nothing to show

		try {
			Intent intent = new Intent(ctx, ConfirmSaveClipActivity.class);
			// Required because the start comes from the application context rather than an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(intent);
		} catch(Exception ex) { }
	}

	/**
	 * Walks backwards so removing by index does not shift entries not yet visited. Example: types
	 * [3, 3, 5] with dialogType 3: i=2 keeps, i=1 removes, i=0 removes, leaving [5].
	 */
	public static synchronized void removeDialogs(int dialogType) {
		for(int i = pendingDialogs.size() - 1; i >= 0; i--) {
			PendingDialog dialog = pendingDialogs.get(i);
			if(dialog.type == dialogType) pendingDialogs.remove(i);
		}
	}

	/**
	 * When reached through onSaveDialogResult, the head clip has already been removed, so the
	 * pendingClips check below sees only clips still waiting.
	 */
	public static synchronized void saveClip(ClipFile clip) {
		ClipFile.uploadIfCloudReady(clip.clipFileName);
		if(clip.clipNote != null && clip.clipNote.length() > 0) ClipFile.saveNote(clip.clipFileName, clip.clipNote);
		final boolean returnMediaId = false;
		final ContentValues values = clip.toContentValues(returnMediaId);
		ContentResolver resolver = BBApplication.getContext().getContentResolver();
		Uri uri = resolver.insert(DbContract.ClipContract.Media.CONTENT_URI, values);
		// The second path segment of the returned URI is parsed as the row id; a path with
		// segments [x, 42] gives 42, and a non-numeric segment throws NumberFormatException.
		if(uri != null) values.put("_id", Long.parseLong(uri.getPathSegments().get(1)));
		if(uri != null) AppUtils.logLine(uri.toString());

		// Update the stored app version if it has changed
		final String appVersion = AppUtils.getVersionName();
		final ContentQuery.SettingsQuery storedValue = new ContentQuery.SettingsQuery();
		String prevAppVersion = storedValue.getAppVersion();
		// Writes only when the stored version is missing or differs from the running one.
		if(prevAppVersion == null || !prevAppVersion.equals(appVersion)) {
			storedValue.setAppVersion(appVersion);
		}

		// Cleaning is skipped while other clips wait or a recording is active; a later saveClip
		// with an empty queue gets another chance.
		if(pendingClips.isEmpty() && !RecordService.isRecordingActive()) {    // Space cleaning only when no clip is pending
			boolean limitCall = false, limitMemo = false;
			// Type 0 is treated as a call and any other value as a memo; only this clip's category
			// can be cleaned.
			if(clip.clipType == 0) {
				// The limit is stored as a string; the default "0" disables cleaning, and a
				// non-numeric value throws NumberFormatException.
				int max = Integer.valueOf(BBApplication.getPreferences().getString("pref_item_max_space_limited_call", "0"));
				if(max > 0) limitCall = true;
			}
			else {
				int max = Integer.valueOf(BBApplication.getPreferences().getString("pref_item_max_space_limited_memo", "0"));
				if(max > 0) limitMemo = true;
			}

			// A new thread starts only if no previous one is alive, so this method never runs two
			// cleanups at once.
			if((limitCall || limitMemo) && (cleanupThread == null || !cleanupThread.isAlive())) {    // Start space cleaning
				final boolean cleanCall = limitCall;
				final boolean cleanMemo = limitMemo;
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						AppUtils.setHighPriority();
						if(cleanCall) SpaceCleaner.clean(0);
						if(cleanMemo) SpaceCleaner.clean(1);
						// Reset under the class lock so isCleanupRunning and the check above see a
						// consistent value.
						synchronized(ConfirmSaveClipActivity.class) {
							cleanupThread = null;
						}
					}
				};
				cleanupThread = new Thread(runnable);
				cleanupThread.start();
			}
		}

		// Sync starts on every save; the job is additionally scheduled on API 21 and later.
		CloudService.startSync(false);

		// Cloud sync job
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CloudJobService.scheduleSync(true);
		}
	}

	public static synchronized boolean isActivityResumed() {
		return isResumed;
	}

	public static synchronized boolean isCleanupRunning() {
		return (cleanupThread != null && cleanupThread.isAlive());
	}

	/**
	 * True only when recording is not blocked and the trial has expired, and either no code is
	 * stored or getLuatState returns a value outside 0..0xFF. Example: a stored 0 leaves luat at
	 * -1, so the result is true.
	 */
	private static synchronized boolean needsLicenseUpgrade() {
		if(!RecordService.isRecordingBlocked() && RecordService.isTrialExpired()) {
			int luat = -1;
			int savedLuat = BBApplication.getPreferences().getInt(PREF_LUAT_KEY, 0);
			if (savedLuat != 0) {
				luat = RecordService.getLuatState(savedLuat);
			}

			if (luat < 0 || luat >= 0x100) return true;
		}

		return false;
	}

	private static synchronized boolean isLicenseInactive() {
		return !RecordService.isLicenseActive();
	}

	/**
	 * Removes index 0 whichever clip it is, which matches currentClip because onCreate took
	 * currentClip from index 0. Declining deletes the recorded file.
	 */
	private void onSaveDialogResult(boolean result) {
		synchronized(ConfirmSaveClipActivity.class) { if(!pendingClips.isEmpty()) pendingClips.remove(0); }
		if(result) saveClip(currentClip);
		else {
			StorageManager.getInstance().deleteFile(currentClip.clipFileName);
		}
	}

	@SuppressLint("InlinedApi")
	private void transferLicense() {
		RecordService.setTransferPending(true);
	}

	private void onUpdateDialogResult(boolean result) {
		final SharedPreferences pref = BBApplication.getPreferences();
		// Either answer stores the current code, which needsLicenseUpgrade later reads back
		// through getLuatState.
		pref.edit().putInt(PREF_LUAT_KEY, RecordService.getLuatCode()).apply();
		if(result) {
			final boolean isGooglePlayBuild = AppUtils.isGooglePlayBuild();
			// The store link is used only for a Play build with the store app installed; otherwise
			// a web page is chosen by whether the locale string starts with "zh".
			final boolean goToGooglePlay = isGooglePlayBuild && AppUtils.isPlayStoreInstalled();

			String uri;
			if(goToGooglePlay) uri = "market://details?id=com.example.recorder";
			else {  // Check locale to open a different page
				final boolean isCN = AppUtils.getLocaleString().startsWith("zh");
				uri = (isCN) ? "https://www.vendor.example/android/call_recorder_cn.html"
						: "https://www.vendor.example/android/call_recorder.html";
			}
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			// Failure to start the viewer, for example when no app handles the URI, is ignored.
			try { startActivity(marketIntent); } catch(Exception eex) { }
		}
	}

	/**
	 * A null or empty message queues nothing, but showIfNeeded still runs. A matching type and
	 * message updates the existing entry and keeps its queue position even when topMost is set;
	 * the length comparison is a quick test before equals.
	 */
	public static synchronized void addDialog(boolean topMost, final int msgType, String title, String msg,
	                                          boolean useErrorIcon, boolean hasTwoButtons,
	                                          String yesCaption, String noCaption,
	                                          OnClickListener yesListener, OnClickListener noListener) {
		if(msg != null && msg.length() > 0) {
			boolean oldVersionDetected = false;
			for(int i = 0; i < pendingDialogs.size(); i++) {
				PendingDialog dialog = pendingDialogs.get(i);
				if(dialog.type == msgType && dialog.message.length() == msg.length() &&
						dialog.message.equals(msg)) {
					dialog.title = title;
					dialog.useErrorIcon = useErrorIcon;
					dialog.hasTwoButtons = hasTwoButtons;
					dialog.yesCaption = yesCaption;
					dialog.noCaption = noCaption;
					dialog.yesListener = yesListener;
					dialog.noListener = noListener;
					oldVersionDetected = true;
					break;
				}
			}

			if(!oldVersionDetected) {
				PendingDialog dialog = new PendingDialog(msgType, title, msg, useErrorIcon, hasTwoButtons,
						yesCaption, noCaption, yesListener, noListener);
				if(topMost) pendingDialogs.add(0, dialog);
				else pendingDialogs.add(dialog);
			}
		}
		showIfNeeded(null);
	}

	/**
	 * Posted with a 500 ms delay on the application handler; called from onDestroy after isResumed
	 * is cleared, so the delayed showIfNeeded can launch a new instance for the next entry.
	 */
	public static void scheduleRecheck() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ConfirmSaveClipActivity.showIfNeeded(null);
			}
		};
		try { BBApplication.getHandler().postDelayed(runnable, 500); }
		catch(Exception ex) { }
	}

	@Override
	protected synchronized void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built once per process; the image span covers index 0 to 1, the first of the three
		// leading spaces, so the icon sits before the text.
		if(yesCaption == null) {
			Spannable sp = new SpannableString("   " + getString(R.string.general_yes));
			sp.setSpan(new ImageSpan(BBApplication.getContext(),
					AppUtils.resolveThemeAttrData(this, R.attr.img_save_yes), ImageSpan.ALIGN_BOTTOM),
					0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			yesCaption = sp;
		}

		if(noCaption == null) {
			Spannable sp = new SpannableString("   " + getString(R.string.general_no));
			sp.setSpan(new ImageSpan(BBApplication.getContext(),
					AppUtils.resolveThemeAttrData(this, R.attr.img_save_no), ImageSpan.ALIGN_BOTTOM),
					0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			noCaption = sp;
		}

		Intent intent = getIntent();
		// When reopened from the recent-tasks list, the main activity is opened instead of
		// replaying this dialog.
		boolean launchedFromHistory = ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
		if(launchedFromHistory) {
			MainActivity.start(this);
			this.finish();
		}
		else {
			// Checked again because the queues may have emptied between the launch and creation.
			if(pendingClips.isEmpty() && pendingDialogs.isEmpty()
					&& !isLicenseInactive() && !needsLicenseUpgrade()) {
				finish();   // Nothing to do
				return;
			}

			if(Build.VERSION.SDK_INT >= 11) setFinishOnTouchOutside(false);
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			setContentView(R.layout.layout_confirm_save_clip_activity);
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

			// Portrait uses 90% of the width; landscape uses 70% capped at 1.5 times the height.
			// Example: 2400x1000 gives 1680, capped to 1500; 1920x1080 gives 1344, below the 1620
			// cap.
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();
			WindowManager.LayoutParams params = getWindow().getAttributes();
			if(w < h) params.width = (w * 9) / 10;
			else {
				params.width = (w * 7) / 10;
				if(params.width > (h * 3) / 2) params.width = (h * 3) / 2;
			}
			// -2 is WindowManager.LayoutParams.WRAP_CONTENT, so the height follows the content.
			params.height = -2;
			getWindow().setAttributes(params);

			TextView textMsg = (TextView)findViewById(R.id.textMsg);
			ImageView recordTypeImage = (ImageView)findViewById(R.id.imageRecordType);
			Button buttonLeft = null, buttonRight;
			// From API 11 the two views are swapped so the positive action lands in the
			// buttonRight view.
			if(Build.VERSION.SDK_INT < 11) {
				buttonLeft = (Button)findViewById(R.id.buttonLeft);
				buttonRight = (Button)findViewById(R.id.buttonRight);
			}
			else {  // Put positive button at right
				buttonRight = (Button)findViewById(R.id.buttonLeft);
				buttonLeft = (Button)findViewById(R.id.buttonRight);
			}
			Button buttonOK = (Button)findViewById(R.id.buttonOk);

			// Precedence is clips, then queued dialogs, then the license prompts.
			if(pendingClips.isEmpty()) {
				setTitle(R.string.app_name);
				recordTypeImage.setVisibility(View.GONE);
				if(pendingDialogs.isEmpty()) {
					// The transfer notice wins; the update prompt below is reached only when the
					// license is active, so onCreate got here through needsLicenseUpgrade.
					if(isLicenseInactive()) {
						int resId = R.string.msg_tips_license_can_be_transferred;
						final CharSequence msg = getText(resId);
						textMsg.setText(msg);

						OnClickListener buttonOKListener = new OnClickListener() {
							public void onClick(View v) {
								transferLicense();
								finish();
							}
						};

						buttonLeft.setVisibility(View.GONE);
						buttonRight.setVisibility(View.GONE);
						buttonOK.setText(getString(R.string.general_know));
						buttonOK.setOnClickListener(buttonOKListener);
						buttonOK.setVisibility(View.VISIBLE);
					}
					else {
						textMsg.setText(getText(R.string.confirm_update_to_new_version));

						OnClickListener buttonUpdateListener = new OnClickListener() {
							public void onClick(View v) {
								onUpdateDialogResult(true);
								finish();
							}
						};

						OnClickListener buttonCancelListener = new OnClickListener() {
							public void onClick(View v) {
								onUpdateDialogResult(false);
								finish();
							}
						};

						buttonLeft.setText(getString(R.string.general_ok));
						buttonLeft.setOnClickListener(buttonUpdateListener);

						buttonRight.setText(getString(R.string.general_cancel));
						buttonRight.setOnClickListener(buttonCancelListener);

						buttonOK.setVisibility(View.GONE);
					}
				}
				else {
					// Shown but not removed; removal happens only when a button is pressed.
					final PendingDialog pending = pendingDialogs.get(0);

					if(pending.useErrorIcon)
						getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
								AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error));

					if(pending.title != null && pending.title.length() > 0) setTitle(pending.title);
					textMsg.setText(pending.message);

					OnClickListener buttonYesListener = new OnClickListener() {
						public void onClick(View v) {
							if(pending.yesListener != null) pending.yesListener.onClick(v);
							// Removed by reference rather than index, since a topMost addDialog
							// may have inserted a new entry ahead of it meanwhile.
							synchronized(ConfirmSaveClipActivity.class) { if(!pendingDialogs.isEmpty()) pendingDialogs.remove(pending); }
							finish();
						}
					};

					OnClickListener buttonNoListener = new OnClickListener() {
						public void onClick(View v) {
							// The caller's listener runs before the entry is removed and the
							// activity finishes.
							if(pending.noListener != null) pending.noListener.onClick(v);
							synchronized(ConfirmSaveClipActivity.class) { if(!pendingDialogs.isEmpty()) pendingDialogs.remove(pending); }
							finish();
						}
					};

					if(pending.hasTwoButtons) {
						buttonLeft.setText(pending.yesCaption);
						buttonLeft.setOnClickListener(buttonYesListener);

						buttonRight.setText(pending.noCaption);
						buttonRight.setOnClickListener(buttonNoListener);

						buttonOK.setVisibility(View.GONE);
					}
					else {
						// Single-button mode shows yesCaption on the OK button with the yes
						// handler; noListener is not invoked on this path.
						buttonLeft.setVisibility(View.GONE);
						buttonRight.setVisibility(View.GONE);

						buttonOK.setText(pending.yesCaption);
						buttonOK.setOnClickListener(buttonYesListener);
						buttonOK.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				// Not removed here; onSaveDialogResult removes index 0 when a button is pressed.
				currentClip = pendingClips.get(0);
				if(callIcon == null) callIcon = AppUtils.loadBitmap(R.drawable.img_call);
				if(memoIcon == null) memoIcon = AppUtils.loadBitmap(R.drawable.img_memo);
				CharSequence msg = currentClip.toHtmlDescription(false);
				textMsg.setText(msg);
				recordTypeImage.setAdjustViewBounds(true);
				if (currentClip.clipType == 0) {
					setTitle(R.string.confirm_save_call);
					recordTypeImage.setImageBitmap(callIcon);
				} else {
					setTitle(R.string.confirm_save_memo);
					recordTypeImage.setImageBitmap(memoIcon);
				}

				OnClickListener buttonYesListener = new OnClickListener() {
					public void onClick(View v) {
						onSaveDialogResult(true);
						finish();
					}
				};

				OnClickListener buttonNoListener = new OnClickListener() {
					public void onClick(View v) {
						onSaveDialogResult(false);
						finish();
					}
				};

				buttonLeft.setText(yesCaption);
				buttonLeft.setTextColor(AppUtils.resolveThemeAttrData(this, R.attr.BBGreenColor));
				buttonLeft.setOnClickListener(buttonYesListener);

				buttonRight.setText(noCaption);
				buttonRight.setTextColor(AppUtils.resolveThemeAttrData(this, R.attr.BBRedColor));
				buttonRight.setOnClickListener(buttonNoListener);

				buttonOK.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
		isResumed = false;
		// Starts the next round: the delayed showIfNeeded relaunches if any entry or license
		// prompt remains.
		scheduleRecheck();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back is swallowed on key down so the dialog can only be closed through its buttons.
			if(keyCode == KeyEvent.KEYCODE_BACK) return true;   // Disable back button
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected synchronized void onPause() {
		// Cleared before super.onPause so showIfNeeded may launch again as soon as this instance
		// leaves the front.
		isResumed = false;
		super.onPause();
	}

	@Override
	protected synchronized void onResume() {
		super.onResume();
		// Set after super.onResume; while true, showIfNeeded only queues and does not launch.
		isResumed = true;
	}
}
