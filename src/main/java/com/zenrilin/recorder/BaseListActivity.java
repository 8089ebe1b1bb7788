/*
 * Base ListActivity that wraps its context with the saved language, switches to a light theme when
 * the app is not in dark theme, and gives subclasses shared helpers. These helpers are
 * token-counted orientation locking, one modal ProgressDialog, a full-screen spinner overlay and a
 * frame ticker. The orientation tokens are shared state: lockOrientation pins the current
 * orientation, and unlockOrientation releases it only once no token remains. On API 24 and later,
 * onResume attaches a 1x1 view that is redrawn every animation frame for a time window measured
 * from the last resume.
 */
package com.zenrilin.recorder;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.cts.zenrilin.recorder.R;

import java.util.ArrayList;

public abstract class BaseListActivity extends ListActivity {
    /**
     * Token that subclasses may pass to lockOrientation and unlockOrientation when they need no
     * key of their own.
     */
    protected static final int DEFAULT_TOKEN = 0;
    /**
     * Tokens currently holding the orientation lock. Each token is stored at most once.
     */
    private ArrayList<Integer> orientationLocks = new ArrayList<>();
    /**
     * The dialog showProgress last created; it is replaced only when it is not showing.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Overlay created lazily by showLoading and reused afterwards; hideLoading only hides it and
     * never removes it.
     */
    private View loadingLayout = null;
    /**
     * Last resource id passed to setTheme, or 0 until setTheme is called.
     */
    private int themeResId = 0;

    @Override
    protected void attachBaseContext(final Context base) {
        // The application gets the plain base context, while the activity is attached to a context
        // localized with the saved language.
        BBApplication.refreshContext(base);
        super.attachBaseContext(LocaleWrapper.wrapContext(base, LanguageManager.getSavedLanguage()));
    }

    protected void lockOrientation(int token) {
        // Duplicate tokens are ignored, so lockOrientation(21) twice and one unlockOrientation(21)
        // leave the list empty and release the lock.
        if (orientationLocks.indexOf(token) < 0) {
            orientationLocks.add(token);
        }

        try {
            // Pins landscape or portrait as the current configuration reports; any other reported
            // value falls to portrait. Exceptions are swallowed.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
        }
    }

    protected void unlockOrientation(int token) {
        int index = orientationLocks.indexOf(token);
        // Unknown tokens are ignored. The int index makes remove work by position, not by an
        // Integer value.
        if (index >= 0) {
            orientationLocks.remove(index);
        }

        // The lock is released only for the last holder. With tokens [0, 21], unlocking 21 keeps
        // the orientation fixed until 0 is unlocked too.
        if (orientationLocks.size() == 0) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } catch (Exception e) {
            }
        }
    }

    protected void resetOrientation() {
        // Drops every token at once, however many holders remain.
        orientationLocks.clear();
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } catch (Exception e) {
        }
    }

    /**
     * Subclasses may return false here to skip the frame ticker that onResume starts.
     */
    protected boolean isAnimationEnabled() {
        return true;
    }

    private Runnable animationTask = new AnimationTicker();
    private long lastAnimationTime = 0;
    private View animationView = null;

    /**
     * The ticker redraws the 1x1 view and reposts itself while now minus lastAnimationTime is at
     * most AppUtils.getBufferSize(). With a value of 5000 and a resume at t=1000, a frame at
     * t=6000 still reposts, but one at t=6001 stops.
     */
    private class AnimationTicker implements Runnable {
        @Override
        public void run() {
            long nowTime = System.currentTimeMillis();

            long inactivityTime = AppUtils.getBufferSize();
            if (nowTime - lastAnimationTime <= inactivityTime) {
                animationView.invalidate();
                animationView.postOnAnimation(animationTask);
            }
        }
    }

    protected View getAnimationView() {
        return animationView;
    }

    public int getThemeId() {
        return themeResId;
    }

    /**
     * A null or hidden dialog is left alone, and errors from dismiss are swallowed.
     */
    protected void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    protected void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    protected void updateProgress(int maxNum, int currentNum) {
        // Does nothing unless a dialog is showing; max and progress are both set on every call.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setMax(maxNum);
            progressDialog.setProgress(currentNum);
        }
    }

    protected void showProgress(boolean indeterminate, String message, boolean titleOnly,
            final DialogInterface.OnCancelListener cancelListener) {
        // A new dialog is built only when none is showing, so a call made while one is visible
        // changes nothing, not even its message.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));

            if (!indeterminate) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            } else {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(true);
            }

            // With titleOnly the message becomes the title, or the app name if the message is
            // empty; otherwise the app name is the title and the message goes in the body.
            if (titleOnly) {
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

            // With no listener, back cannot cancel the dialog, so the caller must call
            // dismissProgress.
            if (cancelListener == null) {
                progressDialog.setCancelable(false);
                progressDialog.setOnCancelListener(null);
            } else {
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(cancelListener);
            }

            // Touches outside never cancel, even on a cancelable dialog.
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.show();
        }
    }

    protected void showLoading() {
        // Built once: a large indeterminate spinner centred in a RelativeLayout that fills the
        // content view.
        if (loadingLayout == null) {
            ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            progressBar.setIndeterminate(true);

            RelativeLayout frameLayout = new RelativeLayout(this);

            frameLayout.setGravity(Gravity.CENTER);
            frameLayout.addView(progressBar);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);

            // Falls back to the window root when there is no content frame.
            if (contentView == null) {
                contentView = (ViewGroup) getWindow().getDecorView().getRootView();
            }

            contentView.addView(frameLayout, layoutParams);

            loadingLayout = frameLayout;
        }

        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate so the theme takes effect. In dark theme the current theme is
        // kept. Otherwise the dark app theme maps to the light app theme, and any other value,
        // including 0 when setTheme was never called, maps to the light dialog theme.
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume restarts the ticker's time window. The view is added to the window root only
        // once, and only that first time starts the ticker.
        if (isAnimationEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            lastAnimationTime = System.currentTimeMillis();

            if (animationView == null) {
                animationView = new View(this);

                ViewGroup decorView = (ViewGroup) getWindow().getDecorView().getRootView();
                decorView.addView(animationView, 1, 1);
                animationView.postOnAnimation(animationTask);
            }
        }
    }

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
        themeResId = resId;
    }
}
