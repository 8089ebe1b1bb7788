package com.zenrilin.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

public class RecordReceiver extends BroadcastReceiver
{
    public static final String INTENT_CALL_CONNECTED = "com.zenrilin.recorder.CALL_CONNECTED";
    public static final String INTENT_CALL_IDLE = "com.zenrilin.recorder.CALL_IDLE";
    public static final String INTENT_MANUALLY_CONTROL = "com.zenrilin.recorder.MANUALLY_CONTROL";
    public static final String INTENT_RESTART_RECORDING = "com.zenrilin.recorder.RESTART_RECORDING";

    public static final int SOURCE_RECEIVER = -1;

    public static final int SOURCE_CALL_IDLING = 0;
    public static final int SOURCE_CALL_RINGING = 1;
    public static final int SOURCE_CALL_OFFHOOK = 2;
    public static final int SOURCE_CONNECT_DELAY = 3;
    public static final int SOURCE_OUTCALL_NUMBER = 4;
    public static final int SOURCE_OUTCALL_RINGING = 5;
    public static final int SOURCE_OUTCALL_OFFHOOK = 6;
    public static final int SOURCE_IDLE_DELAY = 7;
    public static final int SOURCE_SCREEN_OFF = 8;

    public static final String INTENT_EXTRA_IDLE_SOURCE = "idlsrc";

    public static final int EVENT_TIME_REPORT_CONNECTED = 1;
    public static final int EVENT_TIME_REPORT_IDLE = 2;

    private static final String INTENT_EXTRA_CALL_CONNECTED = "connto";

    private static final String CUSTOM_STATE = "com.zenrilin.recorder.STATE";

    /**
     * This key differs from the one RecordStatePrefs uses under the same constant name. It backs
     * get/setLastRecordingTime, not getLastEventTime.
     */
    private static final String KEY_LAST_EVENT_TIME = "pref_item_last_recording_time";
    private static final String KEY_LAST_MANUAL_RECORDING_TIME = "pref_item_last_manualrec_time";

    /**
     * Per-call state, cached in static fields and written through to shared preferences on every
     * set. The preference copy lets a new process pick the call up where the old one left off.
     */
    private static class RecordStatePrefs
    {
        /**
         * This key backs getLastEventTime and is cleared by reset(). The outer class's key with
         * the same constant name is a separate value.
         */
        private static final String KEY_LAST_EVENT_TIME = "pref_item_skeleton_rr_lt";
        private static final String KEY_CALL_TIME = "pref_item_skeleton_rr_ct";
        private static final String KEY_CALL_DIRECTION = "pref_item_skeleton_rr_cd";
        private static final String KEY_PHONE_NUMBER = "pref_item_skeleton_rr_pn";
        private static final String KEY_ANSWERED_NUMBERS = "pref_item_skeleton_rr_an";
        private static final String KEY_CALL_ANSWERED = "pref_item_skeleton_rr_ca";
        private static final String KEY_CALL_OUTGOING = "pref_item_skeleton_rr_co";
        private static final String KEY_CALL_CONNECTED = "pref_item_skeleton_rr_cc";
        private static final String KEY_REPORTED_CONNECTED = "pref_item_skeleton_rr_rc";
        private static final String KEY_RESTART_REQUIRED = "pref_item_skeleton_rr_rr";
        private static final String KEY_LAST_CALL_DIRECTION = "pref_item_skeleton_rr_lc";
        private static final String KEY_LAST_PHONE_NUMBER = "pref_item_skeleton_rr_lp";
        private static final String KEY_LAST_ANSWERED_NUMBERS = "pref_item_skeleton_rr_la";
        private static final String KEY_PROMPT_ENABLED = "pref_item_skeleton_rr_pr";

        private static final String SEPARATOR = "||";

        private static volatile boolean stateLoaded;
        private static volatile long lastEventTime;
        private static volatile long callTime;
        private static volatile int callDirection;
        private static volatile String phoneNumber;
        private static volatile String answeredNumbers;
        private static volatile boolean callAnswered;
        private static volatile boolean callOutgoing;
        private static volatile boolean callConnected;
        private static volatile boolean reportedConnected;
        private static volatile boolean restartRequired;
        private static volatile int lastCallDirection;
        private static volatile String lastPhoneNumber;
        private static volatile String lastAnsweredNumbers;
        private static volatile boolean promptEnabled;

        /**
         * Numbers are kept in one "||"-joined string without duplicates. For example, "A", then
         * "B", then "A" again stores "A||B".
         */
        public static void addAnsweredNumber(String phoneNumber)
        {
            load();
            // The first number replaces a null or empty list rather than being appended with a
            // separator.
            if (RecordStatePrefs.answeredNumbers == null || RecordStatePrefs.answeredNumbers.length() == 0)
                RecordStatePrefs.answeredNumbers = phoneNumber;
            else
            {
                boolean doAdd = true;
                for (String tmpNumber : AppUtils.splitString(RecordStatePrefs.answeredNumbers, SEPARATOR))
                {
                    if (tmpNumber.equals(phoneNumber))
                    {
                        doAdd = false;
                        break;
                    }
                }
                if (doAdd)
                    RecordStatePrefs.answeredNumbers += SEPARATOR + phoneNumber;
            }
            BBApplication.getPreferences().edit().putString(KEY_ANSWERED_NUMBERS, RecordStatePrefs.answeredNumbers).apply();
        }

        public static String[] getAnsweredNumbers()
        {
            load();
            return AppUtils.splitString(RecordStatePrefs.answeredNumbers, SEPARATOR);
        }

        public static int getCallDirection()
        {
            load();
            return RecordStatePrefs.callDirection;
        }

        public static long getCallTime()
        {
            load();
            return RecordStatePrefs.callTime;
        }

        /**
         * Copies the current call into the last* fields. It must run before reset(), which clears
         * the current fields but not these.
         */
        public static void saveLastCall()
        {
            load();
            RecordStatePrefs.lastCallDirection = RecordStatePrefs.callDirection;
            RecordStatePrefs.lastPhoneNumber = RecordStatePrefs.phoneNumber;
            RecordStatePrefs.lastAnsweredNumbers = RecordStatePrefs.answeredNumbers;
            BBApplication.getPreferences().edit().putInt(KEY_LAST_CALL_DIRECTION, RecordStatePrefs.lastCallDirection).apply();
            BBApplication.getPreferences().edit().putString(KEY_LAST_PHONE_NUMBER, RecordStatePrefs.lastPhoneNumber).apply();
            BBApplication.getPreferences().edit().putString(KEY_LAST_ANSWERED_NUMBERS, RecordStatePrefs.lastAnsweredNumbers).apply();
        }

        /**
         * Preferences are read only once per process. After that the static fields are the source
         * of truth, and every setter updates both the field and the preference.
         */
        public static void load()
        {
            if (!stateLoaded)
            {
                stateLoaded = true;
                RecordStatePrefs.lastEventTime = BBApplication.getPreferences().getLong(KEY_LAST_EVENT_TIME, 0L);
                RecordStatePrefs.callTime = BBApplication.getPreferences().getLong(KEY_CALL_TIME, 0L);
                RecordStatePrefs.callDirection = BBApplication.getPreferences().getInt(KEY_CALL_DIRECTION, 2);
                RecordStatePrefs.phoneNumber = BBApplication.getPreferences().getString(KEY_PHONE_NUMBER, null);
                RecordStatePrefs.answeredNumbers = BBApplication.getPreferences().getString(KEY_ANSWERED_NUMBERS, null);
                RecordStatePrefs.callAnswered = BBApplication.getPreferences().getBoolean(KEY_CALL_ANSWERED, false);
                RecordStatePrefs.callOutgoing = BBApplication.getPreferences().getBoolean(KEY_CALL_OUTGOING, false);
                RecordStatePrefs.callConnected = BBApplication.getPreferences().getBoolean(KEY_CALL_CONNECTED, false);
                RecordStatePrefs.reportedConnected = BBApplication.getPreferences().getBoolean(KEY_REPORTED_CONNECTED, false);
                RecordStatePrefs.restartRequired = BBApplication.getPreferences().getBoolean(KEY_RESTART_REQUIRED, false);
                RecordStatePrefs.lastCallDirection = BBApplication.getPreferences().getInt(KEY_LAST_CALL_DIRECTION, 2);
                RecordStatePrefs.lastPhoneNumber = BBApplication.getPreferences().getString(KEY_LAST_PHONE_NUMBER, null);
                RecordStatePrefs.lastAnsweredNumbers = BBApplication.getPreferences().getString(KEY_LAST_ANSWERED_NUMBERS, null);
                RecordStatePrefs.promptEnabled = BBApplication.getPreferences().getBoolean(KEY_PROMPT_ENABLED, false);
            }
        }

        public static boolean isCallAnswered()
        {
            load();
            return RecordStatePrefs.callAnswered;
        }

        public static boolean isCallConnected()
        {
            load();
            return RecordStatePrefs.callConnected;
        }

        public static boolean isCallOutgoing()
        {
            load();
            return RecordStatePrefs.callOutgoing;
        }

        public static boolean isReportedConnected()
        {
            load();
            return RecordStatePrefs.reportedConnected;
        }

        public static boolean isPromptEnabled()
        {
            load();
            return RecordStatePrefs.promptEnabled;
        }

        public static boolean isRestartRequired()
        {
            load();
            return RecordStatePrefs.restartRequired;
        }

        public static String[] getLastAnsweredNumbers()
        {
            load();
            return AppUtils.splitString(RecordStatePrefs.lastAnsweredNumbers, SEPARATOR);
        }

        public static int getLastCallDirection()
        {
            load();
            return RecordStatePrefs.lastCallDirection;
        }

        public static String getLastPhoneNumber()
        {
            load();
            return RecordStatePrefs.lastPhoneNumber;
        }

        public static long getLastEventTime()
        {
            load();
            return RecordStatePrefs.lastEventTime;
        }

        public static String getPhoneNumber()
        {
            load();
            return RecordStatePrefs.phoneNumber;
        }

        /**
         * The last* fields and their keys are left untouched, so details stored by saveLastCall()
         * survive the reset. callDirection goes back to 2, the same default load() uses.
         */
        public static void reset()
        {
            load();
            RecordStatePrefs.lastEventTime = 0L;
            RecordStatePrefs.callTime = 0L;
            RecordStatePrefs.callDirection = 2;
            RecordStatePrefs.phoneNumber = null;
            RecordStatePrefs.answeredNumbers = null;
            RecordStatePrefs.callAnswered = false;
            RecordStatePrefs.callOutgoing = false;
            RecordStatePrefs.callConnected = false;
            RecordStatePrefs.reportedConnected = false;
            RecordStatePrefs.restartRequired = false;
            RecordStatePrefs.promptEnabled = false;
            BBApplication.getPreferences().edit().remove(KEY_LAST_EVENT_TIME).apply();
            BBApplication.getPreferences().edit().remove(KEY_CALL_TIME).apply();
            BBApplication.getPreferences().edit().remove(KEY_CALL_DIRECTION).apply();
            BBApplication.getPreferences().edit().remove(KEY_PHONE_NUMBER).apply();
            BBApplication.getPreferences().edit().remove(KEY_ANSWERED_NUMBERS).apply();
            BBApplication.getPreferences().edit().remove(KEY_CALL_ANSWERED).apply();
            BBApplication.getPreferences().edit().remove(KEY_CALL_OUTGOING).apply();
            BBApplication.getPreferences().edit().remove(KEY_CALL_CONNECTED).apply();
            BBApplication.getPreferences().edit().remove(KEY_REPORTED_CONNECTED).apply();
            BBApplication.getPreferences().edit().remove(KEY_RESTART_REQUIRED).apply();
            BBApplication.getPreferences().edit().remove(KEY_PROMPT_ENABLED).apply();
        }

        public static void setCallDirection(int callDirection)
        {
            load();
            RecordStatePrefs.callDirection = callDirection;
            BBApplication.getPreferences().edit().putInt(KEY_CALL_DIRECTION, RecordStatePrefs.callDirection).apply();
        }

        public static void setCallTime(long callTime)
        {
            load();
            RecordStatePrefs.callTime = callTime;
            BBApplication.getPreferences().edit().putLong(KEY_CALL_TIME, RecordStatePrefs.callTime).apply();
        }

        public static void setCallAnswered(boolean callAnswered)
        {
            load();
            RecordStatePrefs.callAnswered = callAnswered;
            BBApplication.getPreferences().edit().putBoolean(KEY_CALL_ANSWERED, RecordStatePrefs.callAnswered).apply();
        }

        public static void setCallConnected(boolean callConnected)
        {
            load();
            RecordStatePrefs.callConnected = callConnected;
            BBApplication.getPreferences().edit().putBoolean(KEY_CALL_CONNECTED, RecordStatePrefs.callConnected).apply();
        }

        public static void setCallOutgoing(boolean callOutgoing)
        {
            load();
            RecordStatePrefs.callOutgoing = callOutgoing;
            BBApplication.getPreferences().edit().putBoolean(KEY_CALL_OUTGOING, RecordStatePrefs.callOutgoing).apply();
        }

        public static void setReportedConnected(boolean reportedConnected)
        {
            load();
            RecordStatePrefs.reportedConnected = reportedConnected;
            BBApplication.getPreferences().edit().putBoolean(KEY_REPORTED_CONNECTED, RecordStatePrefs.reportedConnected).apply();
        }

        public static void setPromptEnabled(boolean promptEnabled)
        {
            load();
            RecordStatePrefs.promptEnabled = promptEnabled;
            BBApplication.getPreferences().edit().putBoolean(KEY_PROMPT_ENABLED, RecordStatePrefs.promptEnabled).apply();
        }

        public static void setRestartRequired(boolean restartRequired)
        {
            load();
            RecordStatePrefs.restartRequired = restartRequired;
            BBApplication.getPreferences().edit().putBoolean(KEY_RESTART_REQUIRED, RecordStatePrefs.restartRequired).apply();
        }

        public static void setLastEventTime(long time)
        {
            load();
            RecordStatePrefs.lastEventTime = time;
            BBApplication.getPreferences().edit().putLong(KEY_LAST_EVENT_TIME, RecordStatePrefs.lastEventTime).apply();
        }

        public static void setPhoneNumber(String phoneNumber)
        {
            load();
            RecordStatePrefs.phoneNumber = phoneNumber;
            BBApplication.getPreferences().edit().putString(KEY_PHONE_NUMBER, RecordStatePrefs.phoneNumber).apply();
        }
    }

    private static volatile boolean delayStarted = false;
    private static volatile boolean logStarted = false;
    private static volatile Thread threadDelay;
    private static volatile long lastDetectedTime; //-- Time of the last handled intent (ms since Jan 1, 1970)
    private static volatile boolean isEventPreparing = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        BBApplication.refreshContext(context);
        // When the app is not ready, the event is only reported in the status log and is not
        // queued for later.
        if (AppUtils.hasAllRequiredPermissions(false))
            handleIntent(intent);
        else
            HardwareLogFile.writeAsync(AppUtils.getPermissionNamesSummary(true, true), true);
    }

    private static class DelayedIntentTask implements Runnable
    {
        private Intent intent;

        public DelayedIntentTask(Intent intent)
        {
            this.intent = intent;
        }

        @Override
        public void run()
        {
            // Readiness is checked again when the delayed task runs, because it may have changed
            // since the intent was posted.
            if (AppUtils.hasAllRequiredPermissions(false))
                handleIntent(this.intent);
            else
                HardwareLogFile.writeAsync(AppUtils.getPermissionNamesSummary(true, true), true);
        }
    }

    /**
     * Runs the intent later on the application handler. The ready check is repeated then, and the
     * intent is dropped if posting throws.
     */
    public static void dispatchDelayed(Intent intent, long delay)
    {
        Runnable task = new DelayedIntentTask(intent);
        try
        {
            BBApplication.getHandler().postDelayed(task, delay);
        }
        catch (Exception e) {}
    }

    private static void handleIntent(Intent intent)
    {
        String event = null;
        Bundle extras = null;
        if (intent != null)
        {
            event = intent.getAction();
            extras = intent.getExtras();
        }
        // Every action except BOOT_COMPLETED must carry extras, or it is ignored.
        if (event == null || event.length() == 0 || (extras == null && !event.equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")))
            return;

        // While pref_item_disclaimer holds 2, which is also its default when unset, no event is
        // handled.
        if (BBApplication.getPreferences().getInt("pref_item_disclaimer", 2) == 2)
            return;

        // One timestamp is taken per event and reused for call time and event times, so every
        // value written for this event matches.
        lastDetectedTime = System.currentTimeMillis();
        StartLogWatcher.logStartMarker(lastDetectedTime);

        RecordStatePrefs.load();

        // The state-check event is not traced. The same condition at the end keeps the begin and
        // end calls paired.
        if (!event.equalsIgnoreCase(CUSTOM_STATE))
        {
            AppUtils.logDashSeparator();
            MarkerLog.logModule("1");
            String states = RecordStatePrefs.isCallAnswered() + ", " + RecordStatePrefs.isCallOutgoing() + ", " + RecordStatePrefs.isCallConnected();
            AppUtils.logMessage(event);
            AppUtils.logMessage(states);
            MarkerLog.logDebug(event);
            MarkerLog.logDebug(states);
        }

        RecordService.isSpecialRecordMode();

        String incomingNumber;
        if (event.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                || event.equalsIgnoreCase("android.intent.action.PHONE_STATE2")
                || event.equalsIgnoreCase("android.intent.action.PHONE_STATE_2")
                || event.equalsIgnoreCase("android.intent.action.PHONE_STATE_EXT"))
        {
            String state = extras.getString(TelephonyManager.EXTRA_STATE);
            AppUtils.logMessage(state);
            MarkerLog.logDebug(state);
            if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING))
            {
                //-- RINGING is received upon incoming call
                incomingNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // RINGING while callOutgoing is already set comes from a call arriving during an
                // active call. A new number joins the answered list, and a repeat of the current
                // number marks the call as direction 0.
                if (RecordStatePrefs.isCallOutgoing())
                {
                    boolean numberChanged = false;
                    if (incomingNumber != null && incomingNumber.length() > 0)
                    {
                        // "00000000" is the value stored when a call starts without a number.
                        // Every branch treats it the same as no number, so the first real number
                        // replaces it.
                        if (RecordStatePrefs.getPhoneNumber() == null || RecordStatePrefs.getPhoneNumber().length() == 0 || RecordStatePrefs.getPhoneNumber().equals("00000000"))
                            RecordStatePrefs.setPhoneNumber(incomingNumber);
                        else
                        {
                            if (!RecordStatePrefs.getPhoneNumber().equals(incomingNumber))
                            {
                                numberChanged = true;
                                RecordStatePrefs.addAnsweredNumber(incomingNumber);
                            }
                            else
                                RecordStatePrefs.setCallDirection(0);
                        }
                    }
                    if (RecordStatePrefs.getCallDirection() == 2 && !numberChanged)
                        RecordStatePrefs.setCallDirection(0);
                } 
                else
                {
                    RecordingStats currentStats = RecordingStats.getActiveInstance();
                    if (currentStats != null)
                        currentStats.pausePlayback();
                    RecordStatePrefs.setCallAnswered(true);
                    RecordStatePrefs.setLastEventTime(lastDetectedTime);
                    RecordStatePrefs.setCallTime(lastDetectedTime);
                    RecordStatePrefs.setCallDirection(0);
                    if (incomingNumber != null && incomingNumber.length() > 0)
                        RecordStatePrefs.setPhoneNumber(incomingNumber);
                    if (RecordStatePrefs.getPhoneNumber() == null || RecordStatePrefs.getPhoneNumber().length() == 0)
                        RecordStatePrefs.setPhoneNumber("00000000");
                    RecordService.requestRecordRestart();

                    startConnectDetection();
                }
                //-- Log only the length and the last digit of the number
                if (RecordStatePrefs.getPhoneNumber() == null || RecordStatePrefs.getPhoneNumber().length() == 0 || RecordStatePrefs.getPhoneNumber().equals("00000000"))
                    MarkerLog.logDebug("- empty -");
                else
                    MarkerLog.logDebug("- " + RecordStatePrefs.getPhoneNumber().length() + "-" + RecordStatePrefs.getPhoneNumber().charAt(RecordStatePrefs.getPhoneNumber().length() - 1) + " -");
                scheduleCallNotice();
                startInCallWatch();
            }
            else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {
                //-- Offhook is received (Incoming when answered, outgoing when dialed)
                if (!RecordStatePrefs.isCallAnswered())
                {
                    // With pref_item_outgoing_begin_upon_offhook on, NEW_OUTGOING_CALL already
                    // stored time, number and direction 1 but left callAnswered false. This
                    // OFFHOOK completes that call instead of resetting it.
                    if (BBApplication.getPreferences().getBoolean("pref_item_outgoing_begin_upon_offhook", false) && RecordStatePrefs.getCallDirection() == 1)
                        RecordStatePrefs.setCallAnswered(true);
                    else
                    {
                        // Any other OFFHOOK on an unanswered call starts a new call: time is now,
                        // direction is undetermined (2), and the number is a placeholder.
                        RecordStatePrefs.reset();

                        RecordStatePrefs.setCallAnswered(true);
                        RecordStatePrefs.setLastEventTime(lastDetectedTime);
                        RecordStatePrefs.setCallTime(lastDetectedTime);
                        RecordStatePrefs.setCallDirection(2);
                        RecordStatePrefs.setPhoneNumber("00000000");
                    }
                }

                //-- Get incoming or outgoing number
                incomingNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                String dialedNumber = extras.getString(Intent.EXTRA_PHONE_NUMBER);
                int direction;
                // Direction comes from which extras are present. Only an incoming number gives 0.
                // Only a dialed number gives 1, and that number is used. Both or neither give 2,
                // and with neither there is no number to store.
                if ((incomingNumber == null || incomingNumber.length() <= 0) && (dialedNumber == null || dialedNumber.length() <= 0))
                {
                    direction = 2;
                    incomingNumber = null;
                }
                else if ((incomingNumber != null && incomingNumber.length() > 0) && (dialedNumber != null && dialedNumber.length() > 0))
                    direction = 2;
                else if (incomingNumber != null && incomingNumber.length() > 0)
                    direction = 0;
                else
                {
                    incomingNumber = dialedNumber;
                    direction = 1;
                }

                if (incomingNumber != null && incomingNumber.length() > 0)
                {
                    boolean numberChanged = false;
                    if (RecordStatePrefs.getPhoneNumber() == null || RecordStatePrefs.getPhoneNumber().length() == 0 || RecordStatePrefs.getPhoneNumber().equals("00000000"))
                    {
                        RecordStatePrefs.setPhoneNumber(incomingNumber);
                        MarkerLog.logDebug("- " + RecordStatePrefs.getPhoneNumber().length() + "-" + RecordStatePrefs.getPhoneNumber().charAt(RecordStatePrefs.getPhoneNumber().length() - 1) + " -");
                    }
                    else
                    {
                        if (!RecordStatePrefs.getPhoneNumber().equals(incomingNumber))
                        {
                            numberChanged = true;
                            RecordStatePrefs.addAnsweredNumber(incomingNumber);
                        }
                    }

                    // Direction is filled in only while it is still 2, and not when this event
                    // carried a different number. That number was added to the answered list
                    // instead.
                    if (RecordStatePrefs.getCallDirection() == 2 && !numberChanged)
                        RecordStatePrefs.setCallDirection(direction);
                }

                if (RecordStatePrefs.getCallDirection() == 0)
                    restartUponAnswered(false);

                // callOutgoing is set on the first OFFHOOK of a call (or by CALL_CONNECTED), so
                // later OFFHOOKs of the same call skip this start-up block.
                if (!RecordStatePrefs.isCallOutgoing())
                {
                    RecordStatePrefs.setCallOutgoing(true);
                    if (RecordStatePrefs.getCallDirection() == 1 || RecordStatePrefs.getCallDirection() == 2)
                    {
                        RecordStatePrefs.setCallConnected(false);
                        RecordService.requestRecordRestart();
                        startConnectDetection();
                    }
                    else
                    {
                        if (BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true))
                        {
                            // With incoming auto detect on, an answered incoming call counts as
                            // connected at once. Recording starts now, both the timer and the
                            // detectors are stopped, and restartRequired blocks
                            // restartUponAnswered for the rest of the call.
                            RecordStatePrefs.setCallConnected(true);
                            RecordStatePrefs.setRestartRequired(true);
                            startCallRecording();
                            stopConnectDetection(true, true);
                        }
                        else
                        {
                            RecordStatePrefs.setCallConnected(false);
                            RecordService.requestRecordRestart();
                            startConnectDetection();
                        }
                    }
                }
                scheduleCallNotice();
                startInCallWatch();
            }
            else if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE))
            {
                RecordStatePrefs.setLastEventTime(lastDetectedTime);

                if (RecordStatePrefs.isCallAnswered() || RecordStatePrefs.isCallOutgoing() || RecordStatePrefs.isCallConnected())
                {
                    //-- Get incoming or outgoing number
                    incomingNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    String dialedNumber = extras.getString(Intent.EXTRA_PHONE_NUMBER);
                    int direction;
                    if ((incomingNumber == null || incomingNumber.length() <= 0) && (dialedNumber == null || dialedNumber.length() <= 0))
                    {
                        direction = 2;
                        incomingNumber = null;
                    }
                    else if ((incomingNumber != null && incomingNumber.length() > 0) && (dialedNumber != null && dialedNumber.length() > 0))
                        direction = 2;
                    else if (incomingNumber != null && incomingNumber.length() > 0)
                        direction = 0;
                    else
                    {
                        incomingNumber = dialedNumber;
                        direction = 1;
                    }

                    if (incomingNumber != null && incomingNumber.length() > 0)
                    {
                        boolean numberChanged = false;
                        if (RecordStatePrefs.getPhoneNumber() == null || RecordStatePrefs.getPhoneNumber().length() == 0 || RecordStatePrefs.getPhoneNumber().equals("00000000"))
                        {
                            RecordStatePrefs.setPhoneNumber(incomingNumber);
                            MarkerLog.logDebug("- " + RecordStatePrefs.getPhoneNumber().length() + "-" + RecordStatePrefs.getPhoneNumber().charAt(RecordStatePrefs.getPhoneNumber().length() - 1) + " -");
                        }
                        else
                        {
                            if (!RecordStatePrefs.getPhoneNumber().equals(incomingNumber))
                            {
                                numberChanged = true;
                                RecordStatePrefs.addAnsweredNumber(incomingNumber);
                            }
                        }

                        if (RecordStatePrefs.getCallDirection() == 2 && !numberChanged)
                            RecordStatePrefs.setCallDirection(direction);
                    }
                }

                Intent idleIntent = new Intent();
                idleIntent.setAction(INTENT_CALL_IDLE);
                idleIntent.putExtra(INTENT_EXTRA_IDLE_SOURCE, 1);
                // IDLE is not handled inline. It is re-posted as INTENT_CALL_IDLE on the
                // application handler, so the teardown runs after this event's handling returns.
                dispatchDelayed(idleIntent, 0);
            }
        }
        else if (event.equalsIgnoreCase(INTENT_CALL_IDLE))
        {
            CallNotifier.onCallIdle();
            // A call still undetermined at idle is stored as direction 1.
            if (RecordStatePrefs.getCallDirection() == 2)
                RecordStatePrefs.setCallDirection(1);
            MarkerLog.logDebug(MarkerLog.directionName(RecordStatePrefs.getCallDirection()));
            if (RecordStatePrefs.isCallAnswered() || RecordStatePrefs.isCallOutgoing() || RecordStatePrefs.isCallConnected())
            {
                //-- Keep the finished call's details, then clear the current call state
                RecordStatePrefs.saveLastCall();
                // saveLastCall() must run before reset(), or the finished call's number, direction
                // and answered numbers would be lost. setLastEventTime comes after reset() because
                // reset() clears it.
                RecordStatePrefs.reset();
                stopConnectDetection(true, true);
                if (!RecordService.isRecordStarted())
                    RecordStatePrefs.setLastEventTime(lastDetectedTime);
                RecordService.requestRecordRestart();
                stopCallRecording();
            }
            // Cleared here, at the end of the call, so startInCallWatch() can start a polling
            // chain for the next call.
            isEventPreparing = false;
        }
        else if (event.equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL"))
        {
            String number = extras.getString(Intent.EXTRA_PHONE_NUMBER);
            // Service codes are ignored completely. No call state is stored and no in-call watch
            // starts.
            if (!isServiceCode(number))
            {
                boolean numberChanged = false;
                if (RecordStatePrefs.isCallOutgoing())
                {
                    if (number != null && number.length() > 0)
                    {
                        if (RecordStatePrefs.getPhoneNumber() == null || RecordStatePrefs.getPhoneNumber().length() == 0 || RecordStatePrefs.getPhoneNumber().equals("00000000"))
                            RecordStatePrefs.setPhoneNumber(number);
                        else
                        {
                            if (!RecordStatePrefs.getPhoneNumber().equals(number))
                            {
                                numberChanged = true;
                                RecordStatePrefs.addAnsweredNumber(number);
                            }
                            else
                                RecordStatePrefs.setCallDirection(1);
                        }
                    }
                    if (RecordStatePrefs.getCallDirection() == 2 && !numberChanged)
                        RecordStatePrefs.setCallDirection(1);
                }
                else
                {
                    RecordingStats currentStats = RecordingStats.getActiveInstance();
                    if (currentStats != null)
                        currentStats.pausePlayback();

                    // With this pref on, callAnswered stays false and connect detection is not
                    // started here. The later OFFHOOK marks the call answered.
                    boolean defer = BBApplication.getPreferences().getBoolean("pref_item_outgoing_begin_upon_offhook", false);
                    if (defer == false)
                        RecordStatePrefs.setCallAnswered(true);

                    RecordStatePrefs.setLastEventTime(lastDetectedTime);
                    RecordStatePrefs.setCallTime(lastDetectedTime);
                    RecordStatePrefs.setCallDirection(1);
    
                    if (number != null && number.length() > 0)
                        RecordStatePrefs.setPhoneNumber(number);
                    if (RecordStatePrefs.getPhoneNumber() == null || RecordStatePrefs.getPhoneNumber().length() == 0)
                        RecordStatePrefs.setPhoneNumber("00000000");
    
                    if (defer == false)
                    {
                        RecordService.requestRecordRestart();
                        startConnectDetection();
                    }
                }
                if (RecordStatePrefs.getPhoneNumber() == null || RecordStatePrefs.getPhoneNumber().length() == 0 || RecordStatePrefs.getPhoneNumber().equals("00000000"))
                    MarkerLog.logDebug("- empty -");
                else
                    MarkerLog.logDebug("- " + RecordStatePrefs.getPhoneNumber().length() + "-" + RecordStatePrefs.getPhoneNumber().charAt(RecordStatePrefs.getPhoneNumber().length() - 1) + " -");
                startInCallWatch();
            }
        }
        else if (event.equalsIgnoreCase(INTENT_CALL_CONNECTED))
        {
            //-- Detect call connected
            boolean connectedTo = extras.getBoolean(INTENT_EXTRA_CALL_CONNECTED);
            boolean isAutoDetectOn = false;
            if (RecordStatePrefs.getCallDirection() == 1 || RecordStatePrefs.getCallDirection() == 2)
                isAutoDetectOn = BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true);
            else
                isAutoDetectOn = BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true);
            // The two flags depend on whether auto detect is on for this direction and on where
            // the report came from. With auto detect on, a detector report stops both the timer
            // and the detectors, while a timeout report stops only the timer and leaves the
            // detectors running. With auto detect off, a timeout stops both, while a detector
            // report stops only the detectors and the timer keeps running.
            stopConnectDetection(isAutoDetectOn || connectedTo, !isAutoDetectOn || !connectedTo);
            if (RecordStatePrefs.isCallAnswered())
            {
                restartUponAnswered(connectedTo);
                if (!RecordStatePrefs.isCallConnected())
                {
                    if (!RecordStatePrefs.isCallOutgoing())
                    {
                        RecordStatePrefs.setCallOutgoing(true);
                        scheduleCallNotice();
                        startInCallWatch();
                    }
                    RecordStatePrefs.setCallConnected(true);
                    if (!RecordService.isRecordStarted())
                        RecordStatePrefs.setLastEventTime(lastDetectedTime);
    
                    RecordService.requestRecordRestart();
                    startCallRecording();
                }
            }
        }
        else if (event.equalsIgnoreCase(CUSTOM_STATE))
        {
            CallNotifier.onStateCheck();
        }
        else if (event.equalsIgnoreCase(INTENT_MANUALLY_CONTROL) && RecordControl.isManualControlAllowed())
        {
            int code = extras.getInt("com.zenrilin.recorder.recordservice_rcdc");

            Intent serviceIntent = new Intent(BBApplication.getContext(), RecordService.class);
            serviceIntent.putExtra("com.zenrilin.recorder.recordservice_rcdc", code);
            // Code 1 starts a recording, and any other code is sent as a stop.
            if (code == 1)
            {
                RecordService.requestRecordRestart();
                serviceIntent.putExtra("com.zenrilin.recorder.recordservice_sttr", 3);

                // Outside a call, the recording is started without call details. During a call,
                // the manual start time, number and direction are passed as well.
                if (!RecordStatePrefs.isCallAnswered())
                {
                    RecordStatePrefs.setLastEventTime(lastDetectedTime);

                    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 1);
                }
                else
                {
                    //-- Manual start during a call
                    setLastManualRecordingTime(lastDetectedTime);
                    if (!RecordService.isRecordStarted())
                        RecordStatePrefs.setLastEventTime(lastDetectedTime);

                    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 0);
                    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_tlnm", RecordStatePrefs.getPhoneNumber());
                    serviceIntent.putExtra("com.zenrilin.recorder.recordservice_dire", RecordStatePrefs.getCallDirection());

                    RecordControl.startControlRecording();
                }
            }
            else
            {
                RecordStatePrefs.setLastEventTime(lastDetectedTime);
                serviceIntent.putExtra("com.zenrilin.recorder.recordservice_stpr", 3);
            }
            sendToService(serviceIntent);
        }
        else if (event.equalsIgnoreCase(INTENT_RESTART_RECORDING) && RecordControl.isRestartAllowed())
        {
            int autoControl = extras.getInt("com.zenrilin.recorder.recordservice_clpp");
            boolean allow = false;

            Intent serviceIntent = new Intent(BBApplication.getContext(), RecordService.class);
            serviceIntent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 50);
            serviceIntent.putExtra("com.zenrilin.recorder.recordservice_rcdc", 1);
            serviceIntent.putExtra("com.zenrilin.recorder.recordservice_sttr", 4);

            // A restart goes through only when autoControl matches the call state: 1 outside a
            // call, 0 during one. Any other combination sends nothing.
            if (!RecordStatePrefs.isCallAnswered() && autoControl == 1)
            {
                allow = true;
                serviceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 1);
            }
            else if (RecordStatePrefs.isCallAnswered() && autoControl == 0)
            {
                allow = true;

                serviceIntent.putExtra("com.zenrilin.recorder.recordservice_clpt", 0);
                serviceIntent.putExtra("com.zenrilin.recorder.recordservice_tlnm", RecordStatePrefs.getPhoneNumber());
                serviceIntent.putExtra("com.zenrilin.recorder.recordservice_dire", RecordStatePrefs.getCallDirection());

                RecordControl.stopControlRecording();
            }
            if (allow)
            {
                if (!RecordService.isRecordStarted())
                    RecordStatePrefs.setLastEventTime(lastDetectedTime);

                RecordService.requestRecordRestart();
                sendToService(serviceIntent);
            }
        }
        else if (event.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED))
        {
            RecordService.requestStartRecord(false);
            // Sync scheduling is requested only on API 21 and above.
            if (Build.VERSION.SDK_INT >= 21)
                CloudJobService.scheduleSync(true);
        }
        else if (event.equalsIgnoreCase(Intent.ACTION_MY_PACKAGE_REPLACED))
        {
            // After an app update, the prompt flag is raised and the receiver state is released
            // before recording is requested again.
            RecordStatePrefs.setPromptEnabled(true);
            RecordService.releaseRecordReceiverState();
            RecordService.requestStartRecord(false);
        }
        // Must mirror the condition that opened the trace and debug log, or the begin and end
        // calls would not pair.
        if (!event.equalsIgnoreCase(CUSTOM_STATE))
        {
            MarkerLog.logModuleMarker("1");
            AppUtils.logEqualsSeparator();
        }
    }

    private static int getConnectTimeout(int callDirection)
    {
        int delay = 1;
        if (callDirection == 1 || callDirection == 2)
        {
            if (BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true))
                delay = SettingsActivity.getOutgoingAutoDetectMaxTime(false);
            else
                delay = SettingsActivity.getOutgoingAnsweredStateDelay(false);
        }
        else
        {
            if (BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true))
                delay = SettingsActivity.getIncomingAutoDetectMaxTime(false);
            else
                delay = SettingsActivity.getIncomingAnsweredStateDelay(false);
        }
        // The result is in seconds and never below 1, even when a setting is 0 or negative.
        return (delay < 1) ? 1 : delay;
    }

    private static void sendToService(Intent intent)
    {
        AppUtils.logDashSeparator();
        MarkerLog.logModule("4");

        //-- Wait up to 3s while the service is running or a fix / unfix is in progress
        for (int i = 0; i < 60; i++)
        {
            // Waits at most 60 × 50 ms = 3 s for the service to stop and for any fix or unfix to
            // finish. It blocks the calling thread, which may be the application handler.
            if (!RecordService.isServiceRunning() && !FixRecordIssueActivity.installInProgress && !UnfixRecordIssueActivity.isUnfixing)
                break;
            try { Thread.sleep(50); } catch (Exception e) {}
        }
        // A service still running after the wait is stopped before the new command is processed.
        if (RecordService.isServiceRunning())
        {
            Intent intentService = new Intent(BBApplication.getContext(), RecordService.class);
            BBApplication.getContext().stopService(intentService);
        }

        int recordControl = intent.getIntExtra("com.zenrilin.recorder.recordservice_rcdc", 0);
        HardwareLogFile.appendToBuffer("S" + recordControl + " ", false);
        RecordService.processRecordIntent(intent);
        // Only stop commands (code 2) flush the status log, 2 s later.
        if (recordControl == 2)
        {
            Runnable resetTask = new Runnable()
            {
                public void run()
                {
                    HardwareLogFile.appendToBuffer(null, true);
                    HardwareLogFile.flushBuffer();
                }
            };
            try
            {
                BBApplication.getHandler().postDelayed(resetTask, 2000);
            }
            catch (Exception e) {}
        }
        AppUtils.logMessage("---");
        MarkerLog.logDebug("---");

        MarkerLog.logModuleMarker("4");
        AppUtils.logEqualsSeparator();
    }

    private static void setLastManualRecordingTime(long value)
    {
        BBApplication.getPreferences().edit().putLong(KEY_LAST_MANUAL_RECORDING_TIME, value).apply();
    }

    public static void setLastRecordingTime(long value)
    {
        BBApplication.getPreferences().edit().putLong(KEY_LAST_EVENT_TIME, value).apply();
    }

    public static void setPromptEnabled(boolean value)
    {
        RecordStatePrefs.setPromptEnabled(value);
    }

    private static void scheduleCallNotice()
    {
        Runnable delayTask = new Runnable()
        {
            public void run()
            {
                // Checked again after the 1 s delay, so a call that reset within that second gets
                // no answered notice.
                if (RecordStatePrefs.isCallAnswered())
                    CallNotifier.onCallAnswered();
            }
        };
        try
        {
            //-- 1s delay
            BBApplication.getHandler().postDelayed(delayTask, 1000);
        }
        catch (Exception e) {}
    }

    private static void startCallRecording()
    {
        boolean defaultSpeakerPhoneOn = false;
        if (Build.VERSION.SDK_INT < 29)
            defaultSpeakerPhoneOn = BBApplication.getPreferences().getBoolean("pref_item_fix_speakeron", false);
        boolean isSpeakerPhoneOn = BBApplication.getAudioManager().isSpeakerphoneOn();
        // The speaker is forced on only below API 29, with pref_item_fix_speakeron set, and only
        // when it is not already on.
        if (defaultSpeakerPhoneOn == true && !isSpeakerPhoneOn)
        {
            //-- Wait up to 300ms for the in-call audio mode before turning the speaker on
            int retryCount = 3;
            // Waits up to 3 × 100 ms for the in-call audio mode. If it is not reached, the speaker
            // is switched on anyway.
            for (int i = 0; i < retryCount; i++)
            {
                int audioMode = BBApplication.getAudioManager().getMode();
                if (audioMode == AudioManager.MODE_IN_CALL || (Build.MANUFACTURER.toLowerCase().contains("samsung") && audioMode == AudioManager.MODE_CALL_SCREENING))
                    break;
                try { Thread.sleep(100); } catch (Exception e) {}
            }
            BBApplication.getAudioManager().setSpeakerphoneOn(defaultSpeakerPhoneOn);
        }

        Intent intent = new Intent(BBApplication.getContext(), RecordService.class);
        // The special record mode gets a 200 ms message delay instead of 100 ms.
        if (RecordService.isSpecialRecordMode())
            intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 200);
        else
            intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 100);

        intent.putExtra("com.zenrilin.recorder.recordservice_rcdc", 1);
        intent.putExtra("com.zenrilin.recorder.recordservice_sttr", 1);
        intent.putExtra("com.zenrilin.recorder.recordservice_clpt", 0);
        intent.putExtra("com.zenrilin.recorder.recordservice_tlnm", RecordStatePrefs.getPhoneNumber());
        intent.putExtra("com.zenrilin.recorder.recordservice_dire", RecordStatePrefs.getCallDirection());
        sendToService(intent);
    }

    /**
     * Starts at most one connect detection per call. While the timer or the detectors are still
     * running, a second call to this method returns immediately.
     */
    private static void startConnectDetection()
    {
        //-- Run when incoming / outgoing events detected
        if (delayStarted || logStarted)
            return;

        AppUtils.logDashSeparator();
        MarkerLog.logModule("2");
        if (FixRecordIssueActivity.isBbrecserverEnabled())
        {
            if ((RecordStatePrefs.getCallDirection() != 1 && RecordStatePrefs.getCallDirection() != 2 && BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true))
                    || ((RecordStatePrefs.getCallDirection() == 1 || RecordStatePrefs.getCallDirection() == 2) && BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true)))
            {
                // The detectors run on their own thread with a 120000 ms (120 s) limit, counted
                // from the stored call time.
                logStarted = true;
                Runnable callLogTask = new Runnable()
                {
                    public void run()
                    {
                        if (RecordService.useSecondaryConnectDetector())
                            LogcatCollector.collectLogcat(RecordStatePrefs.getCallTime(), 120000);
                        else
                            StartLogWatcher.start(RecordStatePrefs.getCallTime(), 120000);
                    }
                };
                Thread threadCallLog = new Thread(callLogTask);
                threadCallLog.start();
            }
        }

        // Set on this thread before the delay thread starts, so a startConnectDetection() arriving
        // right after this one sees the guard.
        delayStarted = true;
        Runnable delayTask = new Runnable()
        {
            public void run()
            {
                // getConnectTimeout returns seconds. For example, 15 gives a 15000 ms wait.
                long timeoutPeriod = getConnectTimeout(RecordStatePrefs.getCallDirection()) * 1000;
                boolean interrupted = false;
                try
                {
                    //-- Wait the timeout period in case there is no connection event
                    Thread.sleep(timeoutPeriod);
                }
                catch (InterruptedException e) { interrupted = true; }
                catch (Exception e) {}
                // An interrupt comes from stopConnectDetection and means connection was already
                // decided, so no timeout report is sent.
                if (!interrupted)
                {
                    //-- Timed out > report the call as connected
                    reportConnected(true);
                }
                threadDelay = null;
                delayStarted = false;
            }
        };
        threadDelay = new Thread(delayTask);
        threadDelay.start();
        MarkerLog.logModuleMarker("2");
        AppUtils.logEqualsSeparator();
    }

    private static void stopCallRecording()
    {
        Intent intent = new Intent(BBApplication.getContext(), RecordService.class);
        intent.putExtra("com.zenrilin.recorder.recordservice_rcdc", 2);
        intent.putExtra("com.zenrilin.recorder.recordservice_stpr", 2);

        sendToService(intent);
    }

    private static void stopConnectDetection(boolean stopDelay, boolean stopLog)
    {
        //-- Run when connected and idle events detected
        AppUtils.logDashSeparator();
        MarkerLog.logModule("3");
        // Interrupting the delay thread suppresses its timeout report. The flags are also cleared
        // here so a new detection can start without waiting for that thread to exit.
        if (stopDelay)
        {
            //-- Stop delay
            Thread delayThread = threadDelay;
            if (delayThread != null && delayThread.isAlive())
                delayThread.interrupt();
            threadDelay = null;
            delayStarted = false;
        }
        if (stopLog)
        {
            //-- Stop both connection detectors
            Runnable stopTask = new Runnable()
            {
                public void run()
                {
                    StartLogWatcher.stop();
                    LogcatCollector.stopLogcat();
                    logStarted = false;
                }
            };
            // Both detectors are stopped, whichever one was started. logStarted is cleared only
            // after both have stopped, so startConnectDetection() returns early until then.
            Thread threadStop = new Thread(stopTask);
            threadStop.start();
        }

        MarkerLog.logModuleMarker("3");
        AppUtils.logEqualsSeparator();
    }

    private static void startInCallWatch()
    {
        // isEventPreparing allows only one polling chain at a time. CALL_IDLE clears it.
        if (!isEventPreparing)
        {
            isEventPreparing = true;
            postInCallCheck();
        }
    }

    private static void postInCallCheck()
    {
        Runnable callTask = new Runnable()
        {
            public void run()
            {
                // The chain re-posts itself every 400 ms while the call stays answered, sends code
                // 6 once in-call mode is reached, and simply ends if the call is no longer
                // answered.
                if (RecordStatePrefs.isCallAnswered())
                {
                    //-- Check again until the in-call mode is reached
                    if (!RecordService.isInCallMode(false))
                        postInCallCheck();
                    else
                    {
                        Intent intent = new Intent(BBApplication.getContext(), RecordService.class);
                        intent.putExtra("com.zenrilin.recorder.recordservice_rcdc", 6);
                        intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 5);
                        sendToService(intent);
                    }
                }
            }
        };
        try
        {
            BBApplication.getHandler().postDelayed(callTask, 400);
        }
        catch (Exception e) {}
    }

    public static String[] getAnsweredNumbers()
    {
        return RecordStatePrefs.getAnsweredNumbers();
    }

    public static int getCallDirection()
    {
        return RecordStatePrefs.getCallDirection();
    }

    public static String[] getLastAnsweredNumbers()
    {
        return RecordStatePrefs.getLastAnsweredNumbers();
    }

    public static int getLastCallDirection()
    {
        return RecordStatePrefs.getLastCallDirection();
    }

    public static long getLastManualRecordingTime()
    {
        return BBApplication.getPreferences().getLong(KEY_LAST_MANUAL_RECORDING_TIME, 0L);
    }

    public static String getLastPhoneNumber()
    {
        return RecordStatePrefs.getLastPhoneNumber();
    }

    public static long getLastRecordingTime()
    {
        return BBApplication.getPreferences().getLong(KEY_LAST_EVENT_TIME, 0L);
    }

    public static long getLastEventTime()
    {
        return RecordStatePrefs.getLastEventTime();
    }

    public static String getPhoneNumber()
    {
        return RecordStatePrefs.getPhoneNumber();
    }

    public static boolean isPromptEnabled()
    {
        return RecordStatePrefs.isPromptEnabled();
    }

    public static boolean isIdle()
    {
        return (!RecordStatePrefs.isCallAnswered());
    }

    public static boolean isInCall()
    {
        return RecordStatePrefs.isCallAnswered();
    }

    /**
     * Only the first and last characters are checked. "*21#" and a lone "#" count as service
     * codes, while "*123" and "21#" do not.
     */
    public static boolean isServiceCode(String number)
    {
        //-- Numbers starting and ending with '*' or '#' are service codes
        if (number != null && number.length() > 0)
        {
            char first = number.charAt(0);
            char last = number.charAt(number.length() - 1);
            if ((first == '*' || first == '#') && (last == '*' || last == '#'))
                return true;
        }
        return false;
    }

    public static boolean reportConnected(boolean byDelay)
            // Returns true if the call was not marked connected yet
    {
        boolean success = false;
        if (RecordStatePrefs.isCallAnswered() && !RecordStatePrefs.isReportedConnected())
        {
            // A timeout report does not set reportedConnected, so a detector report can still
            // arrive later and post its own CALL_CONNECTED. A detector report blocks every later
            // report for the call.
            if (!byDelay)
                RecordStatePrefs.setReportedConnected(true);
            // The intent is posted whether or not the call is already connected. Only the return
            // value reflects whether this report was the first to find it unconnected.
            if (!RecordStatePrefs.isCallConnected())
            {
                if (byDelay)
                    MarkerLog.logDebug("-!-");
                success = true;
            }
            Intent intent = new Intent();
            intent.setAction(INTENT_CALL_CONNECTED);
            intent.putExtra(INTENT_EXTRA_CALL_CONNECTED, byDelay);
            dispatchDelayed(intent, 0);
        }
        return success;
    }

    private static void restartUponAnswered(boolean byDelay)
    {
        boolean isAutoDetectOn = false;
        if (RecordStatePrefs.getCallDirection() == 1 || RecordStatePrefs.getCallDirection() == 2)
            isAutoDetectOn = BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true);
        else
            isAutoDetectOn = BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true);

        if (!RecordStatePrefs.isRestartRequired())
        {
            // The restart is armed only by the report that decides the connection: a detector
            // report when auto detect is on, or a timeout when it is off. restartRequired makes
            // this happen at most once per call until reset() clears it.
            if ((isAutoDetectOn && !byDelay) || (!isAutoDetectOn && byDelay))
            {
                RecordStatePrefs.setRestartRequired(true);
                boolean restartOnAnswered = false;
                if (RecordStatePrefs.getCallDirection() == 0)
                    restartOnAnswered = BBApplication.getPreferences().getBoolean("pref_item_incoming_restart_upon_answered", true);
                else
                    restartOnAnswered = BBApplication.getPreferences().getBoolean("pref_item_outgoing_restart_upon_answered", true);
                if (restartOnAnswered)
                {
                    // Restarting applies only to an active recording of type 0, and only when no
                    // extra numbers joined the call.
                    if (RecordService.isRecordingActive() && RecordService.getCurrentRecordType() == 0)
                    {
                        String[] phones = RecordStatePrefs.getAnsweredNumbers();
                        if (phones == null || phones.length == 0)
                        {
                            //-- Stop the current recording, then start a new one once it has stopped
                            Intent intent = new Intent(BBApplication.getContext(), RecordService.class);
                            intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 5);
                            intent.putExtra("com.zenrilin.recorder.recordservice_rcdc", 2);
                            intent.putExtra("com.zenrilin.recorder.recordservice_stpr", 7);
                            sendToService(intent);

                            Runnable startTask = new Runnable()
                            {
                                public void run()
                                {
                                    AppUtils.setHighPriority();

                                    // Waits at most 20 × 200 ms = 4 s for the stop to finish, on a
                                    // separate thread, so this handler is not blocked.
                                    for (int i = 0; i < 20; i++)
                                    {
                                        if (!RecordService.isRecordingActive())
                                            break;
                                        try { Thread.sleep(200); } catch (Exception e) {}
                                    }

                                    // A new recording starts only if the call is still answered
                                    // and the old recording has really stopped. Otherwise nothing
                                    // is started.
                                    if (RecordStatePrefs.isCallAnswered() && !RecordService.isRecordingActive())
                                    {
                                        Intent intent = new Intent(BBApplication.getContext(), RecordService.class);
                                        intent.putExtra("com.zenrilin.recorder.bbintentservice_msg_delay", 5);
                                        intent.putExtra("com.zenrilin.recorder.recordservice_rcdc", 1);
                                        intent.putExtra("com.zenrilin.recorder.recordservice_sttr", 5);
                                        intent.putExtra("com.zenrilin.recorder.recordservice_clpt", 0);
                                        intent.putExtra("com.zenrilin.recorder.recordservice_tlnm", RecordStatePrefs.getPhoneNumber());
                                        intent.putExtra("com.zenrilin.recorder.recordservice_dire", RecordStatePrefs.getCallDirection());
                                        RecordControl.stopControlRecording();
                                        sendToService(intent);
                                    }
                                }
                            };
                            Thread threadStart = new Thread(startTask);
                            threadStart.start();
                        }
                    }
                }
            }
        }
    }
}
