/*
 * Base activity that gives subclasses a counted orientation lock, a modal progress dialog and a
 * full-screen spinner overlay, and also applies the saved language and a light or dark theme at
 * creation. lockOrientation records a token and pins the current orientation, and the pin is
 * released only when unlockOrientation removes the last token or clearOrientationLocks empties the
 * list. showProgressDialog builds a dialog that updateProgress and dismissProgressDialog then act
 * on while it is showing. On Android N and later, onResume attaches a 1x1 view, and
 * AnimationTicker invalidates it on every frame until more milliseconds have passed since the
 * latest resume than AppUtils.getBufferSize returns.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
abstract public class ActionBarFragmentActivity extends FragmentActivity {

	protected final static int defaultToken = 0;

	/**
	 * Tokens that currently hold the orientation lock. Each token is stored at most once, so
	 * locking twice with the same token needs only one unlock.
	 */
	private ArrayList<Integer> orientationLocks = new ArrayList<Integer>();

	/**
	 * Pins whatever orientation is current at the time of the call: landscape stays landscape and
	 * anything else becomes portrait. The request is re-applied even when the token is already
	 * held.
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
	 * An unknown token changes nothing in the list, but the request is still reset whenever the
	 * list is empty. For example, lock(1), lock(2), unlock(1) keeps the pin, and a later unlock(2)
	 * frees it.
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
	 * Drops every token at once, whoever took it, and frees the orientation.
	 */
	protected void clearOrientationLocks() {
		orientationLocks.clear();
		try {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} catch (Exception ex) {
			// nop
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// BBApplication receives the raw base context before it is wrapped with the saved
		// language.
		BBApplication.refreshContext(base);

		super.attachBaseContext(LocaleWrapper
				.wrapContext(base, LanguageManager.getSavedLanguage()));
	}

	/**
	 * Last theme id passed to setTheme, or 0 until one is set. onCreate compares it with the dark
	 * app theme.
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
	 * Does nothing unless a dialog exists and is showing. Exceptions thrown by dismiss are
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
	 * Ignored unless the dialog is showing. Max and progress only show in the horizontal style,
	 * which is used when the dialog is not indeterminate.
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

		// While a dialog is showing, a second call returns here, so the new message and cancel
		// listener are not applied.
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
		// With messageAsTitle the message replaces the title and no body text is set. A null or
		// empty message falls back to the app name in either mode.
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

		// The back key cancels the dialog only when a listener is supplied. Touching outside never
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
	 * The overlay is built on the first call and kept, so later calls only make it visible again.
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

			// The content frame is preferred so that the overlay covers the layout. When it is
			// missing, the decor root view is used instead.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// In light mode the dark app theme becomes the light app theme, and every other value,
		// including 0 when no theme has been set, becomes the light dialog theme. In dark mode the
		// current theme is kept. This choice is made before super.onCreate runs.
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
		// A subclass returns a positive drawable id from getActionBarIcon to replace the action
		// bar icon. The default of 0 leaves the icon as it is.
		int iconId = getActionBarIcon();
		if (iconId > 0) {
			ActionBar actionBar = getActionBar();
			actionBar.setIcon(iconId);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// Exceptions thrown by the framework during destroy are swallowed.
		try {
			super.onDestroy();
		} catch (Exception ex) {
			// nop
		}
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

		// Every resume resets resumeTime, which restarts the ticker's time window. The view is
		// added and the task posted only when the view is first created, so later resumes only
		// move resumeTime.
		if (shouldAnimate()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				resumeTime = System.currentTimeMillis();

				if (animationView == null) {
					animationView = new View(this);
					ViewGroup contentView = (ViewGroup) getWindow()
							.getDecorView().getRootView();

					// The two numeric arguments are width and height, so the ticker view is 1x1
					// pixel.
					contentView.addView(animationView, 1, 1);
					animationView.postOnAnimation(animationTask);
				}
			}
		}
	}

	/**
	 * Records the id so that getThemeId reports the theme that was last applied.
	 */
	@Override
	public void setTheme(int resid) {
		super.setTheme(resid);
		themeId = resid;
	}

	// Keeps invalidating a 1x1 view on every animation frame for a while after resume
	private class AnimationTicker implements Runnable {

		@Override
		public void run() {
			// Measures the milliseconds since the latest resume. While that stays at or under
			// getBufferSize, the ticker reposts itself for the next frame; once it is over, it
			// stops. For example, with a limit of 500 the view is redrawn for about half a second.
			long time = System.currentTimeMillis() - resumeTime;
			if (time <= AppUtils.getBufferSize()) {
				animationView.invalidate();
				animationView.postOnAnimation(animationTask);
			}
		}
	}

	/**
	 * Subclasses override this to give onCreateOptionsMenu an action bar icon.
	 */
	protected int getActionBarIcon() {
		return 0;
	}

}
