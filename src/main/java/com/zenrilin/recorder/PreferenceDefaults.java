/*
 * Restores the recorder's SharedPreferences to fixed defaults and then tunes the call-recording
 * options to the device the app runs on. resetDefaults writes a default for each key, choosing
 * some of them by SDK level, manufacturer or helper state, and then calls applyDeviceSettings.
 * That method reads several of those keys back into locals, lets manufacturer, model, platform and
 * SDK checks override them, and writes them again. Because apply() updates the in-memory
 * preferences at once, the read-back sees the values resetDefaults just stored. When
 * applyDeviceSettings is called on its own, it starts from whatever is currently saved.
 */
package com.zenrilin.recorder;

import android.os.Build;

public class PreferenceDefaults {
    /**
     * Compile-time constant, so any class that reads it gets the value 3 copied in when it is
     * compiled and must be recompiled if the value changes.
     */
    public static final int settingsVersion = 3;

    public PreferenceDefaults() {
    }

    /**
     * Each key goes through its own editor and apply(), so the writes do not form one atomic
     * batch. Environment-derived values are captured first. Order matters wherever a later put
     * replaces an earlier one, as in the Samsung case.
     */
    public static void resetDefaults() {
        // Read before any write, so the auto-record switch keeps the state RecordService reports
        // instead of being reset to a fixed value.
        boolean autoRecordCallsEnabled = RecordService.isAutoRecordCallsEnabled();
        boolean isBbrecserverEnabled = FixRecordIssueActivity.isBbrecserverEnabled();
        int sdkInt = Build.VERSION.SDK_INT;
        // True only with bbrecserver enabled below SDK 26. For example, SDK 25 gives true and SDK
        // 26 gives false; with bbrecserver off it is false on every SDK.
        boolean useHiddenApi = isBbrecserverEnabled && sdkInt < 26;
        boolean changeAlsa = isBbrecserverEnabled;
        BBApplication.getPreferences().edit().putBoolean("pref_item_backup_using_wifi_only", true).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_backup_auto_delete", false).apply();
        // False only when battery optimizations are ignored on a pre-Oreo device. On Oreo or later
        // it is true whether or not optimizations are ignored.
        BBApplication.getPreferences().edit().putBoolean("pref_item_standby_indicator", !AppUtils.isIgnoringBatteryOptimizations() || BBApplication.isOreoOrLater()).apply();
        BBApplication.getPreferences().edit().putString("pref_item_standby_indicator_icon", String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_recording_indicator", true).apply();
        BBApplication.getPreferences().edit().putString("pref_item_recording_indicator_icon", String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_indicator_text_line1", "").apply();
        BBApplication.getPreferences().edit().putString("pref_item_indicator_text_line2", "").apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_record_button_incall_show", !AppUtils.isLowRamDevice()).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_button_incall_press", String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_record_button_incall_mov", true).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_record_button_inapp_show", true).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_button_inapp_press", String.valueOf(2)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_button_widget_press", String.valueOf(2)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_speakeron", false).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_nsec", false).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_tune_effect", false).apply();
        // SDK 28 or lower stores "3", and SDK 29 and up stores "1". List values are kept as
        // strings and later parsed with Integer.parseInt.
        BBApplication.getPreferences().edit().putString("pref_item_fix_tune_route", String.valueOf(sdkInt <= 28 ? 3 : 1)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_tune_samsung1", false).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_tune_samsung2", false).apply();
        BBApplication.getPreferences().edit().putString("pref_item_fix_tune_samsung3", String.valueOf(0)).apply();
        // Runs after the three Samsung keys were written as false. On SAMSUNG devices with SDK 28
        // or higher, the first two end up true while samsung3 stays "0".
        if (Build.MANUFACTURER.toUpperCase().contains("SAMSUNG") && sdkInt >= 28) {
            BBApplication.getPreferences().edit().putBoolean("pref_item_fix_tune_samsung1", true).apply();
            BBApplication.getPreferences().edit().putBoolean("pref_item_fix_tune_samsung2", true).apply();
        }
        BBApplication.getPreferences().edit().putString("pref_item_fix_tune_htc01", String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_change_alsa", changeAlsa).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_patch_ms", false).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_start_input", useHiddenApi).apply();
        // SDK 27 stores "1" and SDK 28 and up store "5". applyDeviceSettings reads this value back
        // and may replace it.
        BBApplication.getPreferences().edit().putString("pref_item_record_source_call", String.valueOf(sdkInt < 28 ? 1 : 5)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_source_memo", String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_format_call", String.valueOf(31)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_format_memo", String.valueOf(31)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_encoder_call", String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_encoder_memo", String.valueOf(1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_hardware_device", String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_hardware_bits", String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_hardware_channels", String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_hardware_rate", String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_wav_rate_call", String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_wav_rate_memo", String.valueOf(-1)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_wav_inc_vol_call", String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_wav_inc_vol_memo", String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_auto_record_calls_enabled", autoRecordCallsEnabled).apply();
        BBApplication.getPreferences().edit().putString("pref_item_auto_record_calls", String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_abandon_short_record", String.valueOf(3)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_ask_before_save_call", false).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_ask_before_save_memo", false).apply();
        BBApplication.getPreferences().edit().putString("pref_item_file_name_format", String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_max_space_limited_call", String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_max_space_limited_memo", String.valueOf(0)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_outgoing_begin_upon_offhook", false).apply();
        // Removed rather than written, so later reads of this key fall back to whatever default
        // the reader passes.
        BBApplication.getPreferences().edit().remove("pref_item_language").apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_do_not_ask_again_notification", false).apply();
        // Must follow the puts above, because applyDeviceSettings reads the source, format and fix
        // keys back and rewrites them. The values written here are therefore only the starting
        // point for the device overrides.
        applyDeviceSettings();
        // The remaining resets are delegated to their owners' static methods and run only after
        // all preference defaults are in place.
        PromptUtils.resetDoNotAskAgainPrefs();
        ClipListActivity.resetPlaybackPrefs();
        TouchSequenceTracker.resetState();
        RecorderStatus.reset();
        RecordService.clearPrefs();
    }

    /**
     * Reads the affected keys into locals, lets the checks below override them in order so that
     * later checks win, and then writes every local back. Some device tweaks are written straight
     * to preferences instead, and no later step revisits them.
     */
    public static void applyDeviceSettings() {
        boolean isBbrecserverEnabled = FixRecordIssueActivity.isBbrecserverEnabled();
        boolean isFixPatchMsEnabled = FixRecordIssueActivity.isFixPatchMsEnabled();
        RecordService.setMonitorMode(1);
        String alsaDriver = RecordService.alsaDriver.toUpperCase();
        String platformName = RecordService.platformName.toUpperCase();
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();
        Build.BOARD.toUpperCase();
        String fingerprint = Build.FINGERPRINT.toUpperCase();
        RecordService.phoneDescA.toUpperCase();
        String phoneDescB = RecordService.phoneDescB.toUpperCase();
        // Integer.parseInt throws NumberFormatException if a stored value is not a decimal
        // integer. The string fallbacks apply only when the key is absent.
        int recordSourceCall = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_source_call", String.valueOf(1)));
        int recordFormatCall = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_record_format_call", String.valueOf(31)));
        boolean fixNsec = BBApplication.getPreferences().getBoolean("pref_item_fix_nsec", false);
        // The fallback "3" matters only when the key is missing, for example when this method runs
        // on preferences that resetDefaults never filled.
        int tuneRoute = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_route", String.valueOf(3)));
        boolean tuneSamsung1 = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung1", false);
        boolean tuneSamsung2 = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung2", false);
        int tuneSamsung3 = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_samsung3", String.valueOf(0)));
        boolean changeAlsa = BBApplication.getPreferences().getBoolean("pref_item_fix_change_alsa", false);
        boolean patchMs = BBApplication.getPreferences().getBoolean("pref_item_fix_patch_ms", false);
        boolean startInput = BBApplication.getPreferences().getBoolean("pref_item_fix_start_input", false);
        int incomingAutoDetectMaxTime = SettingsActivity.getIncomingAutoDetectMaxTime(true);
        int incomingAnsweredStateDelay = SettingsActivity.getIncomingAnsweredStateDelay(true);
        int outgoingAutoDetectMaxTime = SettingsActivity.getOutgoingAutoDetectMaxTime(true);
        int outgoingAnsweredStateDelay = SettingsActivity.getOutgoingAnsweredStateDelay(true);
        // Written directly rather than through a local, so no later branch changes it.
        if (manufacturer.contains("HTC") && fingerprint.contains("M8_GOOGLE")) {
            BBApplication.getPreferences().edit().putString("pref_item_fix_tune_htc01", String.valueOf(2)).apply();
        }
        if (manufacturer.contains("MOTOROLA") && alsaDriver.contains("MSM8226")) {
            BBApplication.getPreferences().edit().putBoolean("pref_item_outgoing_begin_upon_offhook", true).apply();
        }
        // Survives only below SDK 28 when bbrecserver is on, because there the server block copies
        // the local through. A Nexus 5X on SDK 27 ends with 50, while on SDK 29 the block replaces
        // it with 51.
        if (manufacturer.contains("LGE") && model.contains("NEXUS 5X") && isBbrecserverEnabled) {
            recordSourceCall = 50;
        }
        // The model branches below are exclusive and are tested in order. The encoder and
        // detection-timing overrides after them apply to every HUAWEI device, whichever model
        // matched.
        if (manufacturer.contains("HUAWEI")) {
            // This needs SDK below 21, so the server block further down falls into its below-28
            // branch and keeps 23 unchanged.
            if (platformName.equals("HI3635") && isBbrecserverEnabled && isFixPatchMsEnabled && Build.VERSION.SDK_INT < 21) {
                recordSourceCall = 23;
            }
            if (model.contains("MHA-")) {
                tuneRoute = 1;
            } else if (model.contains("FRD-")) {
                recordSourceCall = 11;
            } else if (model.contains("NEXUS 6P") && isBbrecserverEnabled) {
                // The phoneDescB check that follows can clear this again. For example, SDK 25
                // gives true here, but it becomes false if phoneDescB is non-empty, since 25 > 22.
                startInput = Build.VERSION.SDK_INT < 26;
                BBApplication.getPreferences().edit().putString("pref_item_record_hardware_channels", String.valueOf(2)).apply();
                recordSourceCall = 50;
                patchMs = false;
                changeAlsa = true;
            }
            BBApplication.getPreferences().edit().putString("pref_item_record_encoder_call", String.valueOf(3)).apply();
            BBApplication.getPreferences().edit().putString("pref_item_record_encoder_memo", String.valueOf(3)).apply();
            // All four detection timings become 4 on HUAWEI, replacing the values from
            // SettingsActivity. They are written back as strings at the end.
            outgoingAutoDetectMaxTime = 4;
            incomingAutoDetectMaxTime = 4;
            outgoingAnsweredStateDelay = 4;
            incomingAnsweredStateDelay = 4;
        }
        // Runs after the HUAWEI branch, so it overrides the startInput set there. On SDK 22 or
        // lower it leaves startInput untouched.
        if (phoneDescB != null && phoneDescB.length() > 0 && Build.VERSION.SDK_INT > 22) {
            startInput = false;
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // The value 12 survives only when bbrecserver is off, because with it on the block below
        // forces SDK 29 and up to 51.
        if (sdkInt >= 29 && AppUtils.isAccessibilityServiceEnabled(BBApplication.getContext(), RecordService.class)) {
            recordSourceCall = 12;
        }
        // With bbrecserver enabled the call source, route and format are chosen by Android version
        if (isBbrecserverEnabled) {
            tuneSamsung3 = 0;
            BBApplication.getPreferences().edit().putBoolean("pref_item_fix_tune_effect", false).apply();
            int serverRecordSource = 50;
            // Trace for SDK 28: source 5 and route 1 when RecorderStatus.isReady() is true,
            // otherwise the preset 50 with the route left as read. Below 28, the source chosen by
            // the earlier checks is kept.
            if (sdkInt >= 29) {
                serverRecordSource = 51;
                tuneRoute = 1;
            } else if (sdkInt < 28) {
                serverRecordSource = recordSourceCall;
            } else if (RecorderStatus.isReady()) {
                serverRecordSource = 5;
                tuneRoute = 1;
            }
            // Applies only when platformType equals 1001 on SDK 26 to 28. It changes the format
            // independently of the source chosen above.
            if (sdkInt >= 26 && sdkInt <= 28 && RecordService.platformType == 1001) {
                recordFormatCall = 3;
            }
            recordSourceCall = serverRecordSource;
        }
        // Every local read at the top is written back, including ones no branch changed. A parsed
        // value is re-serialised, so a stored "03" comes back as "3".
        BBApplication.getPreferences().edit().putString("pref_item_record_source_call", String.valueOf(recordSourceCall)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_record_format_call", String.valueOf(recordFormatCall)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_nsec", fixNsec).apply();
        BBApplication.getPreferences().edit().putString("pref_item_fix_tune_route", String.valueOf(tuneRoute)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_tune_samsung1", tuneSamsung1).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_tune_samsung2", tuneSamsung2).apply();
        BBApplication.getPreferences().edit().putString("pref_item_fix_tune_samsung3", String.valueOf(tuneSamsung3)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_change_alsa", changeAlsa).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_patch_ms", patchMs).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_fix_start_input", startInput).apply();
        // Auto-detect and restart-upon-answered are set to true for both directions on every run,
        // replacing whatever was stored.
        BBApplication.getPreferences().edit().putBoolean("pref_item_incoming_auto_detect", true).apply();
        BBApplication.getPreferences().edit().putString("pref_item_incoming_auto_detect_max_time", String.valueOf(incomingAutoDetectMaxTime)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_incoming_answered_state_delay", String.valueOf(incomingAnsweredStateDelay)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_incoming_restart_upon_answered", true).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_outgoing_auto_detect", true).apply();
        BBApplication.getPreferences().edit().putString("pref_item_outgoing_auto_detect_max_time", String.valueOf(outgoingAutoDetectMaxTime)).apply();
        BBApplication.getPreferences().edit().putString("pref_item_outgoing_answered_state_delay", String.valueOf(outgoingAnsweredStateDelay)).apply();
        BBApplication.getPreferences().edit().putBoolean("pref_item_outgoing_restart_upon_answered", true).apply();
    }
}
