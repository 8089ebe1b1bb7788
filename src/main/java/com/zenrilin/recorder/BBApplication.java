/*
 * Holds process-wide static state: a language-wrapped context, default preferences, a main-thread
 * handler, locales, screen size and cached system services. It also shares one partial wake lock
 * among three lock ids. attachBaseContext and refreshContext fill the cached objects through
 * updateContext. On API 24 and later, a receiver tracks screen and charger state, drops the wake
 * lock when the screen turns on or power is connected, takes it back when they go off, and starts
 * a throttled background cloud sync. On targets of 26 and later it also forwards phone-state
 * broadcasts to RecordReceiver.
 */
package com.zenrilin.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.cts.zenrilin.recorder.R;

import java.util.Locale;

public class BBApplication extends MultiDexApplication {

	/**
	 * Each *ForMainProcess flag records whether its cached object was built in the main process,
	 * so updateContext can rebuild it when called from another process.
	 */
	private static Context context;
	private static SharedPreferences preferences;
	private static Handler handler;
	private static Locale currentLocale = Locale.getDefault();
	private static Locale systemLocale = Locale.getDefault();
	private static boolean contextForMainProcess;
	private static boolean handlerForMainProcess;
	private static boolean prefsForMainProcess;
	private static AudioManager audioManager;
	/**
	 * Stays -1 until recordMainPid runs, so isMainProcess returns false before then.
	 */
	private static int mainPid = -1;
	private static int screenHeight;
	private static int screenWidth;
	private static boolean isLandscape;
	private static PowerManager.WakeLock wakeLock;
	private static PowerManager powerManager;
	private static long lastCloudSyncTime;
	private static Thread cloudThread;
	private static boolean darkTheme = true;
	private static volatile boolean screenOn;
	private static volatile boolean powerConnected;

    public static final int LOCK_RECORDING = 0;
    public static final int LOCK_PLAYBACK = 1;
    public static final int LOCK_CLOUD = 2;
    private static final int LOCK_COUNT = 3;
    /**
     * One flag per lock id; the single wakeLock is kept while at least one flag is set.
     */
    private static boolean[] lockHeld = new boolean[LOCK_COUNT];

    public static boolean isPowerConnected() {
        return powerConnected;
    }

    public static boolean isAndroidNougatOrLater() {
        return (Build.VERSION.SDK_INT >= 24);
    }

    public static boolean isOreoOrLater() {
        // Both the device API level and the app's target SDK must be 26 or higher.
        return ((Build.VERSION.SDK_INT >= 26) && (AppUtils.getTargetSdkVersion() >= 26));
    }

    /**
     * Clears this id's flag and releases the shared lock only when no other id is set. For
     * example, with RECORDING and CLOUD held, releasing CLOUD stops the scan at index 0 and the
     * lock stays. Ids outside 0..2 are ignored.
     */
    public static synchronized void releaseWakeLock(int lockId) {
        if ((lockId >= 0) && (lockId < LOCK_COUNT)) {
            lockHeld[lockId] = false;
            if (wakeLock != null) {
                int i;
                for (i = 0; i < LOCK_COUNT; ++i) {
                    if (lockHeld[i])
                        break;
                }
                if (i == LOCK_COUNT) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }
    }

    /**
     * Called on screen-off or power-disconnect to take the lock again for any id still flagged;
     * the tag uses the first flagged index.
     */
    private static synchronized void acquireWakeLock() {
        if ((wakeLock == null) && isAndroidNougatOrLater() && !isScreenOn() && !isPowerConnected()) {
            int i;
            for (i = 0; i < LOCK_COUNT; ++i) {
                if (lockHeld[i])
                    break;
            }
            if (i < LOCK_COUNT) {
                wakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ZENRILIN" + i);
                // Not reference counted, so one release() frees the lock however many times it was
                // acquired.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
    }

	@Override
	protected void attachBaseContext(Context base) {

		// Must run before the next lines, which read preferences and wrap the theme onto the new
		// context.
		updateContext(base, true);

        darkTheme = preferences.getBoolean("pref_item_use_dark_theme", true);
        context.setTheme(darkTheme ? R.style.Zenrilin_AppThemeDark : R.style.Zenrilin_AppThemeLight);

		super.attachBaseContext(context);

		MultiDex.install(this);
	}

	private static void updateContext(Context c, boolean newContext) {

		boolean main = isMainProcess();

		// A Handler created with no arguments binds to the calling thread's looper, so it is only
		// created on the main thread.
		if (AppUtils.isMainThread()) {
			if ((handler == null) || (handlerForMainProcess && !main)) {
				handler = new Handler();
				handlerForMainProcess = main;
			}
		}

		if ((preferences == null) || (prefsForMainProcess && !main)) {
			preferences = PreferenceManager.getDefaultSharedPreferences(c);
			prefsForMainProcess = main;
		}

		// Replaced when missing, when it was built in the main process but this call is from
		// another, or, for a new base context, when the process kind differs.
		if ((context == null) || (contextForMainProcess && !main) || (newContext && (contextForMainProcess != main))) {
			context = LocaleWrapper.wrapContext(c, LanguageManager.getSavedLanguage());
			contextForMainProcess = main;
			// The locale is read right after wrapping, so it follows whatever the wrapped context
			// set up.
			currentLocale = Locale.getDefault();
		}
	}

	public static Context getContext() {
		return context;
	}

	public static SharedPreferences getPreferences() {
		return preferences;
	}

	public static Locale getCurrentLocale() {
		return currentLocale;
	}

	public static Locale getSystemLocale() {
		return systemLocale;
	}

	public static void recordMainPid() {
		mainPid = Process.myPid();
	}

	public static boolean isMainProcess() {
		return (Process.myPid() == mainPid);
	}

	public static void refreshContext(final Context context) {
		if (context != null)
			updateContext(context.getApplicationContext(), false);
	}

	public static void setScreenOn(boolean onOff) {
        screenOn = onOff;
    }

	private static void syncCloud() {
	    // Syncs only while the record service is enabled on API 24+, with no active cloud task and
	    // no live sync thread, and at most once per 10 seconds. A call 8000 ms after the last sync
	    // is skipped.
	    if (RecordService.isServiceEnabled() && isAndroidNougatOrLater() && !CloudService.hasActiveTask() && ((cloudThread == null) || !cloudThread.isAlive())) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastCloudSyncTime) > 10000) {
                lastCloudSyncTime = currentTime;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.setHighPriority();
                        CloudService.startSync(false);
                        // Stamped again at the end, so the 10-second gap counts from when the sync
                        // finishes.
                        lastCloudSyncTime = System.currentTimeMillis();
                        cloudThread = null;
                    }
                };
                cloudThread = new Thread(task);
                cloudThread.start();
            }
        }
    }

	public static Handler getHandler() {
		return handler;
	}

	public static PowerManager getPowerManager() {
		if (powerManager == null)
			powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		return powerManager;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static boolean isDarkTheme() {
	    return darkTheme;
    }

    private static synchronized void releaseWakeLockIfNotNeeded() {
	    // Only on API 24+, once the screen is on or power is connected.
	    if (wakeLock != null && isAndroidNougatOrLater() && (isScreenOn() || isPowerConnected())) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    static void syncCloudIfNeeded() {
		syncCloud();
	}

	public static synchronized void holdWakeLock(int lockId) {
        if ((lockId >= 0) && (lockId < LOCK_COUNT)) {
            lockHeld[lockId] = true;
            // Below API 24 the lock is always taken. From API 24 it is taken during PCM recording
            // or while the screen is off and the device is unplugged.
            if ((wakeLock == null) &&
                    (!isAndroidNougatOrLater() || RecordService.isPcmRecording() || (!isScreenOn() && !isPowerConnected()))) {

                wakeLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ZENRILIN" + lockId);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        }
	}

	public static synchronized boolean isWakeLockHeld() {
	    return (wakeLock != null && wakeLock.isHeld());
    }

	private static void updateScreenInfo() {
		int[] screenInfo = AppUtils.getScreenSize(true);

		// Index 3 holds the rotation in degrees: 0 or 180 is portrait, other values are landscape.
		// Indexes 0 and 1 hold width and height.
		if (screenInfo[3] == 0 || screenInfo[3] == 180)
			isLandscape = false;
		else
			isLandscape = true;

		screenWidth = screenInfo[0];
		screenHeight = screenInfo[1];
	}

	public static boolean isScreenOn() {
		return screenOn;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		systemLocale = newConfig.locale;

		super.onConfigurationChanged(newConfig);
		// Re-wrapped so the saved language survives the configuration change.
		context = LocaleWrapper.wrapContext(context, LanguageManager.getSavedLanguage());

		updateScreenInfo();
	}

    @Override
    public void onCreate() {
        super.onCreate();

        BroadcastReceiver receiver = null;

        for (int i = 0; i < LOCK_COUNT; ++i)
            lockHeld[i] = false;

        // Below API 24 no receiver is registered, so screenOn and powerConnected keep their
        // default false.
        if (isAndroidNougatOrLater()) {
            receiver = new ScreenReceiver();
            registerReceiver(receiver,new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(receiver,new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registerReceiver(receiver,new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            registerReceiver(receiver,new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }

        if (isOreoOrLater()) {
            if (receiver == null)
                receiver = new ScreenReceiver();
            // Reuses the API 24 receiver when there is one, so a single instance handles every
            // action.
            registerReceiver(receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }

        if (!AppUtils.hasNetworkStatePermissions())
            Process.killProcess(Process.myPid());

        updateScreenInfo();
    }

    private class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = (intent == null) ? null : intent.getAction();
            if (intentAction == null)
                return;
            if (intentAction.equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
                // While PCM recording, the lock is kept even with the screen on, matching
                // holdWakeLock's PCM condition.
                if (!RecordService.isPcmRecording())
                    releaseWakeLockIfNotNeeded();
                syncCloudIfNeeded();
            }
            else if (intentAction.equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                acquireWakeLock();
            }
            else if (intentAction.equals(Intent.ACTION_POWER_CONNECTED)) {
                powerConnected = true;
                releaseWakeLockIfNotNeeded();
                syncCloudIfNeeded();
            }
            else if (intentAction.equals(Intent.ACTION_POWER_DISCONNECTED)) {
                powerConnected = false;
                acquireWakeLock();
            }
            else if (intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                if (RecordService.isServiceEnabled()) {
                    RecordReceiver.dispatchDelayed(intent,5);
                }
            }
        }
    }

	/**
	 * Posted through the handler with a 10 ms delay so the toast runs on the main thread; handler
	 * must already be set by updateContext.
	 */
	public static void showToast(final int stringId, final int duration) {

		Runnable runnable = new Runnable() {
			public void run() {
				Toast.makeText(context, stringId, duration).show();
			}
		};

		handler.postDelayed(runnable, 10);
	}

	public static void showToast(final String text, final int duration) {

		Runnable runnable = new Runnable() {
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		};

		handler.postDelayed(runnable, 10);
	}

	/**
	 * Created lazily from context, so context must be set first.
	 */
	public static AudioManager getAudioManager() {
		if (audioManager == null)
			audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		return audioManager;
	}

}
