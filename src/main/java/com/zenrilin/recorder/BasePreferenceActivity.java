/*
 * Base preference activity that provides a counted orientation lock, a modal progress dialog, a
 * full-screen spinner overlay and an optional action bar icon, and applies the saved language and
 * a light or dark theme at creation. lockOrientation pins the current orientation under a token,
 * and only unlockOrientation on the last token or clearOrientationLocks frees it.
 * showProgressDialog builds the dialog that updateProgress and dismissProgressDialog act on while
 * it is showing. On Android N and later, onResume attaches a 1x1 view, and AnimationTicker
 * invalidates it on each frame until more milliseconds have passed since the latest resume than
 * AppUtils.getBufferSize returns.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
abstract public class BasePreferenceActivity extends PreferenceActivity {

	protected final static int defaultToken = 0;

	/**
	 * Tokens currently holding the orientation lock. Duplicates are not stored, so one unlock per
	 * token is enough.
	 */
	private ArrayList<Integer> orientationLocks = new ArrayList<Integer>();

	@Override
	protected void attachBaseContext(Context base) {
		// BBApplication gets the unwrapped base context before the saved language is applied to
		// it.
		BBApplication.refreshContext(base);

		super.attachBaseContext(LocaleWrapper
				.wrapContext(base, LanguageManager.getSavedLanguage()));
	}

	/**
	 * Pins the orientation that is current at the call: landscape stays landscape and anything
	 * else becomes portrait. The request is repeated even for a token that is already held.
	 */
	protected void lockOrientation(int token) {
		if (orientationLocks.indexOf(Integer.valueOf(token)) < 0) {
			orientationLocks.add(Integer.valueOf(token));
		}

		try {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} catch (Exception ex) {
			// nop
		}
	}

	/**
	 * An unknown token leaves the list unchanged, but an empty list still resets the request. For
	 * example, lock(1), lock(2), unlock(2) stays pinned until unlock(1).
	 */
	protected void unlockOrientation(int token) {
		int index = orientationLocks.indexOf(Integer.valueOf(token));
		if (index >= 0) {
			orientationLocks.remove(index);
		}

		if (orientationLocks.size() == 0) {
			try {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			} catch (Exception ex) {
				// nop
			}
		}
	}

	/**
	 * Releases all tokens at once and frees the orientation.
	 */
	protected void clearOrientationLocks() {
		orientationLocks.clear();
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} catch (Exception ex) {
			// nop
		}
	}

	/**
	 * Theme id last passed to setTheme, or 0 before any call. It is compared against the dark app
	 * theme in onCreate.
	 */
	private int themeId = 0;

	private ProgressDialog progressDialog = null;
	private View progressOverlay = null;

	private long resumeTime = 0;
	private Runnable animationTask = new AnimationTicker();

	private View animationView = null;

	protected View getAnimationView() {
		return animationView;
	}

	public int getThemeId() {
		return themeId;
	}

	/**
	 * Only a dialog that exists and is showing is dismissed. Exceptions thrown by dismiss are
	 * swallowed.
	 */
	protected void dismissProgressDialog() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			return;
		}

		try {
			progressDialog.dismiss();
		} catch (Exception ex) {
			// nop
		}
	}

	protected void hideProgressOverlay() {
		if (progressOverlay != null) {
			progressOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored unless the dialog is showing. The values only display in the horizontal style.
	 */
	protected void updateProgress(int max, int progress) {
		if (progressDialog == null || !progressDialog.isShowing()) {
			return;
		}

		progressDialog.setMax(max);
		progressDialog.setProgress(progress);
	}

	protected void showProgressDialog(boolean indeterminate, String message,
			boolean messageAsTitle, DialogInterface.OnCancelListener cancelListener) {

		// While a dialog is showing, this returns early, so the new message and cancel listener
		// are dropped.
		if (progressDialog != null && progressDialog.isShowing()) {
			return;
		}

		progressDialog = new ProgressDialog(this);

		progressDialog.setIcon(AppUtils.resolveThemeAttrResourceId(this,
				R.attr.icon_dialog_normal));
		if (!indeterminate) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		} else {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
		}
		// With messageAsTitle the message replaces the title and no body is set. A null or empty
		// message falls back to the app name.
		if (messageAsTitle) {
			if (message != null && message.length() > 0) {
				progressDialog.setTitle(message);
			} else {
				progressDialog.setTitle(getString(R.string.app_name));
			}
		} else {
			progressDialog.setTitle(getString(R.string.app_name));
			if (message != null && message.length() > 0) {
				progressDialog.setMessage(message);
			}
		}

		// The back key cancels the dialog only if a listener is supplied. Touching outside never
		// cancels it.
		if (cancelListener == null) {
			progressDialog.setCancelable(false);
			progressDialog.setOnCancelListener(null);
		} else {
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(cancelListener);
		}
		progressDialog.setCanceledOnTouchOutside(false);

		progressDialog.show();
	}

	/**
	 * Creates the overlay on the first call, and afterwards only makes it visible again.
	 */
	protected void showProgressOverlay() {
		if (progressOverlay == null) {
			ProgressBar bar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			bar.setIndeterminate(true);

			RelativeLayout layout = new RelativeLayout(this);
			layout.setGravity(Gravity.CENTER);
			layout.addView(bar);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			// The content frame is used when present so that the overlay covers the layout.
			// Otherwise the decor root view is used.
			ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
			if (contentView == null) {
				contentView = (ViewGroup) getWindow().getDecorView()
						.getRootView();
			}

			contentView.addView(layout, params);

			progressOverlay = layout;
		}
		if (progressOverlay != null) {
			progressOverlay.setVisibility(View.VISIBLE);
		}
	}

	protected boolean shouldAnimate() {
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// In light mode the dark app theme maps to the light app theme, and any other id,
		// including 0, maps to the light dialog theme. This runs before super.onCreate.
		if (!BBApplication.isDarkTheme()) {
			if (getThemeId() == R.style.Zenrilin_AppThemeDark) {
				setTheme(R.style.Zenrilin_AppThemeLight);
			} else {
				setTheme(R.style.Zenrilin_DialogThemeLight);
			}
		}

		super.onCreate(savedInstanceState);

		AppUtils.setActivityTitleFromManifest(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A positive id from getActionBarIcon replaces the action bar icon. The default of 0
		// leaves it unchanged.
		int iconId = getActionBarIcon();
		if (iconId > 0) {
			ActionBar actionBar = getActionBar();
			actionBar.setIcon(iconId);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume moves resumeTime and so restarts the ticker window. The view is added and
		// the task posted only the first time, when the view is created.
		if (shouldAnimate()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				resumeTime = System.currentTimeMillis();

				if (animationView == null) {
					animationView = new View(this);
					ViewGroup contentView = (ViewGroup) getWindow()
							.getDecorView().getRootView();

					// The ticker view is added 1 pixel wide and 1 pixel high.
					contentView.addView(animationView, 1, 1);
					animationView.postOnAnimation(animationTask);
				}
			}
		}
	}

	@Override
	public void setTheme(int resid) {
		// Keeps the id so that getThemeId reports the theme last applied.
		super.setTheme(resid);
		themeId = resid;
	}

	// Keeps invalidating a 1x1 view on every animation frame for a while after resume
	private class AnimationTicker implements Runnable {

		@Override
		public void run() {
			// Elapsed milliseconds since the latest resume. While that is within getBufferSize,
			// the ticker redraws the view and posts itself for the next frame. For example, with a
			// limit of 1000 it stops after about one second.
			long time = System.currentTimeMillis() - resumeTime;
			if (time <= AppUtils.getBufferSize()) {
				animationView.invalidate();
				animationView.postOnAnimation(animationTask);
			}
		}
	}

	/**
	 * Subclasses return a drawable id here to set the action bar icon.
	 */
	protected int getActionBarIcon() {
		return 0;
	}

}
