/*
 * Checks the server for the latest app version and verifies a registered device. startCheck runs
 * performCheck on a new thread. performCheck reloads its static state from preferences and
 * RecordService, returns early unless enough time has passed since the stored check and retry
 * times, and then starts an asynchronous post. The post's callback updates those times.
 * checkInProgress is set just before the post; it is cleared after the times are saved, or by the
 * runnable that scheduleCheck posts once no recording is active. When a post to the first server
 * fails, a second check is started against the other address.
 */
package com.zenrilin.recorder;

import app.net.http.SecurePostSender;

/**
 * Checks for available updates and verifies the device registration with the server.
 * <p>
 * This class sends a post request to the server with the application version and the device
 * identifier. The check only runs when enough time has passed since the previous one.
 */
public class VersionCheck
{
    private static int appVersion;
    private static String regStatePrefKey;
    private static final String REG_STATE_PREF_PREFIX = "pref_item_chkregstate_urpr";
    
    /**
     * Holds either the slot 0 identifier or the registration id, depending on registered; the
     * response callback and the scheduleCheck runnable read it later.
     */
    private static volatile String deviceId = "";
    private static volatile String serverToken = "";
    
    /**
     * All time fields count whole minutes since the epoch, truncated to int and compared by
     * subtraction.
     */
    private static volatile int nowMinutes;
    private static volatile int lastCheckMinutes;
    private static volatile boolean registered;
    private static volatile boolean regStateSaved;
    private static volatile int lastRetryMinutes;
    
    private static volatile boolean checkInProgress;
    
    public static final int MILLIS_PER_MINUTE = 1000 * 60;
    private static final int MINUTES_PER_HOUR = 60;
    private static final int MINUTES_PER_DAY = 60 * 24;
    private static final int MINUTES_IN_TWO_HOURS = MINUTES_PER_HOUR * 2;
    private static final int MINUTES_IN_TWO_DAYS = MINUTES_PER_DAY * 2;
    private static final int MINUTES_IN_FIVE_DAYS = MINUTES_PER_DAY * 5;
    
    private static final int RESULT_NONE = 0;
    private static final int RESULT_FIRST = 1;
    private static final int RESULT_SECOND = 2;
    
    /**
     * The delay is in milliseconds. While RecordService reports an active recording, the runnable
     * re-posts itself every 1000 ms; afterwards it passes deviceId to AboutActivity.saveImei and
     * clears checkInProgress.
     */
    private static void scheduleCheck(int delay)
    {
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                if(RecordService.isRecordingActive())
                {
                    scheduleCheck(1000);
                }
                else
                {
                    AboutActivity.saveImei(deviceId);
                    checkInProgress = false;
                }
            }
        };
        
        BBApplication.getHandler().postDelayed(run, delay);
    }
    
    /**
     * Shares the class lock with the response callback. Only a newReg call is refused while a
     * check is in progress, so the retry started with newReg false still gets through.
     */
    private static synchronized void performCheck(final boolean newReg, boolean byUser)
    {
        if(checkInProgress && newReg)
            return;
        
        appVersion = AppUtils.getVersionCode();
        regStatePrefKey = REG_STATE_PREF_PREFIX + "_v" + appVersion;
        // The key includes the version code, so each app version gets its own flag; version 42
        // gives the prefix followed by "_v42".
        regStateSaved = BBApplication.getPreferences().getBoolean(regStatePrefKey, false);
        
        registered = RecordService.isRegistered();
        
        if(!registered)
        {
            // Device identifier
            deviceId = ImeiHelper.getSlot(0);
        }
        else
        {
            // Server registration information
            deviceId = RecordService.getRegistrationId();
            // loadRegisterInfo must return at least two entries, or the next line throws.
            String[] comps = AboutActivity.loadRegisterInfo(deviceId);
            serverToken = comps[1];
        }
        
        // Current time in minutes
        nowMinutes = (int)(System.currentTimeMillis() / MILLIS_PER_MINUTE);
        
        // Stored as "lastCheck,lastRetry"
        String str = RecordService.loadCheckTimes();
        // The loop finds the first comma, so "1000,1100" gives index 4, lastCheck 1000 and
        // lastRetry 1100. With no comma, index equals the length and both times keep their
        // previous static values, zero on the first run. If only the second parse fails, only
        // lastCheck changes.
        int index = 0;
        while(index < str.length())
        {
            if(str.charAt(index) == ',')
                break;
            index++;
        }
        
        if(index < str.length())
        {
            try
            {
                lastCheckMinutes = Integer.parseInt(str.substring(0, index));
                lastRetryMinutes = Integer.parseInt(str.substring(index + 1));
            }
            catch(Exception ex)
            {
            }
        }
        
        // For a registered device without network permission or an active registration, no post is
        // sent; scheduleCheck(0) still runs the deferred save and clears the flag.
        if(registered && (!AppUtils.hasNetworkPermissionsGranted() || !RecordService.isRegistrationActive()))
        {
            scheduleCheck(0);
            return;
        }
        
        // Skip unless two days passed since the last check and two hours since the last attempt
        if(!(nowMinutes - lastCheckMinutes >= MINUTES_IN_TWO_DAYS || nowMinutes < lastCheckMinutes)
            || !(nowMinutes - lastRetryMinutes >= MINUTES_IN_TWO_HOURS || nowMinutes < lastRetryMinutes))
            return;
        
        // The time test above also passes when now is earlier than a stored time. Example: now
        // 5000, lastCheck 2000 (3000 ≥ 2880) and lastRetry 4800 (200 ≥ 120) lets the check
        // continue.
        if(AppUtils.isGooglePlayBuild())
        {
            // If not registered and this version was already checked successfully
            if(!registered && regStateSaved)
                return;
        }
        
        // If the device is not identified
        if(deviceId.equals("000000000000000"))
            return;
        
        // Skip if a network connection is required but not available
        if(byUser && !AppUtils.isNetworkConnected(-1) && !RecordService.isNetworkReady())
            return;
        
        // The callback sorts each result into one of three cases: full success sets both times,
        // retry-only advances the retry time, and skipped means another check was started.
        SecurePostSender.ResponseCallback cb = new SecurePostSender.ResponseCallback()
        {
            @Override
            public void onResult(int postType, int totalProgress, boolean success, String response, int responseCode)
            {
                boolean skipped = false;
                boolean retryOnly = false;
                boolean scheduleSave = false;
                
                if(success)
                {
                    if(response != null)
                    {
                        // Save server latest version
                        int latestVersion = RecordService.parseLatestVersion(response);
                        BBApplication.getPreferences().edit().putInt("pref_item_server_latest_version", latestVersion).apply();
                    }
                    
                    if(!registered)
                    {
                        // Remember that this version has been checked
                        BBApplication.getPreferences().edit().putBoolean(regStatePrefKey, true).apply();
                    }
                    else
                    {
                        // A result of 0 is kept when the response is null. RESULT_FIRST takes the
                        // scheduleCheck path, RESULT_SECOND counts as full success, and any other
                        // value counts as retry-only.
                        int result = 0;
                        if(deviceId != null && response != null)
                            result = RecordService.verifyRegistration(deviceId, totalProgress, response);
                        
                        switch(result)
                        {
                            case RESULT_FIRST:
                                scheduleSave = true;
                                break;
                            case RESULT_SECOND:
                                break;
                            default:
                                retryOnly = true;
                                break;
                        }
                    }
                }
                else
                {
                    // A failure on the first server starts a newReg=false check; this callback
                    // then leaves the times and checkInProgress to that second check.
                    if(newReg)
                    {
                        // Retry with the other server
                        VersionCheck.startCheck(false, false);
                        skipped = true;
                    }
                    else
                    {
                        retryOnly = true;
                    }
                }
                
                synchronized(VersionCheck.class)
                {
                    if(!skipped)
                    {
                        if(retryOnly)
                        {
                            // Even a retry-only result moves lastCheck forward for a registered
                            // device if the clock went back, or if five days passed and a retry
                            // came after the last check. Example: now 10000, lastCheck 2000,
                            // lastRetry 9000 gives 8000 ≥ 7200, so lastCheck becomes 10000.
                            if(registered && (nowMinutes < lastCheckMinutes
                                || (nowMinutes - lastCheckMinutes >= MINUTES_IN_FIVE_DAYS && lastRetryMinutes > lastCheckMinutes)))
                            {
                                lastCheckMinutes = nowMinutes;
                                scheduleSave = true;
                            }
                            
                            lastRetryMinutes = nowMinutes;
                        }
                        else
                        {
                            lastCheckMinutes = nowMinutes;
                            lastRetryMinutes = nowMinutes;
                        }
                        
                        // Only the else branch calls saveCheckTimes and clears the flag directly;
                        // the scheduleCheck path clears it later.
                        if(scheduleSave)
                        {
                            scheduleCheck(0);
                        }
                        else
                        {
                            RecordService.saveCheckTimes(lastCheckMinutes, lastRetryMinutes);
                            
                            checkInProgress = false;
                        }
                    }
                }
            }
        };
        
        // Set before the post, so a newReg call that later acquires the class lock returns at the
        // first guard.
        checkInProgress = true;
        // A random value from 0 to 9999, used both in the request parameters and as the post's
        // progress argument.
        int progress = (int)(Math.random() * 10000);
        
        String strImei = (registered ? deviceId : "111111111111111");
        
        String params = AboutActivity.buildRegisterParams(strImei, serverToken, appVersion, progress);
        
        // newReg picks the first server address, and the other address is used for retries; the
        // inverted flag is also passed to startSecurePost.
        String link = AboutActivity.serverUrl(newReg ? "https://www.vendor.example/android/ppmob/ver.php" : "https://check.vendor.example/android/ppmob/pver.php");
        
        SecurePostSender.startSecurePost(link, !newReg, AboutActivity.loadCertificate(), params, 0, progress, cb, false);
    }
    
    /**
     * Runs the check on a new thread.
     *
     * @param newReg Query the first server and retry with the second one on failure
     * @param byUser Require an available network connection
     */
    public static void startCheck(final boolean newReg, final boolean byUser)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // performCheck may wait here on the class lock while a response callback holds it.
                AppUtils.setHighPriority();
                performCheck(newReg, byUser);
            }
        };
        
        new Thread(runnable).start();
    }
}
