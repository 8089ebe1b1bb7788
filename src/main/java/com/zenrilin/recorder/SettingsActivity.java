/*
 * Runs a multi-page settings screen: the launching intent's action picks one preference XML page
 * and pageMode records which page it is. Items on that page are then shown, hidden or disabled
 * according to stored values, the Android version and device state. onCreate repairs the stored
 * storage-drive values, takes a snapshot of the save drive, folder and SAF URI, and binds click
 * listeners. onResume, and every stored-preference change while the screen is visible, run all the
 * update methods; each one returns unless its own page is shown. Folder pickers report back
 * through onActivityResult. onDestroy compares the stored values with the snapshot to offer a
 * restart or a move of old recordings. Static helpers at the end turn a record source, format and
 * encoder into the values actually used and decide which record modes are restricted.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.android.cts.zenrilin.recorder.R;

/**
 * Receives two kinds of callbacks. onSharedPreferenceChanged fires for stored-value edits while
 * the screen is resumed. onSummaryPreferenceClick and onPreferenceClick fire for the custom
 * click-monitoring preferences that onCreate binds to this activity.
 */
public class SettingsActivity extends BasePreferenceActivity 
        implements SharedPreferences.OnSharedPreferenceChangeListener, 
             BBEditTextPreferenceClickMonSum.ClickMonSumListener, BBEditTextPreferenceClickMon.ClickMonListener {

    // thresholds of the SAF drive speed test, in milliseconds
    public static final int SAF_SLOW_MILLIS = 1000;
    /**
     * At or above this, the SAF test rejects the tree URI and stores an empty URI instead. Between
     * SAF_SLOW_MILLIS and this value, the URI is kept and only a warning is shown. For example,
     * 1500 ms keeps the folder and warns it is slow, while 2500 ms clears it and reports it
     * unusable.
     */
    public static final int SAF_UNUSABLE_MILLIS = 2000;
    
    /**
     * Read in onCreate. onResume reads it again only when PREF_JUST_INS_UNINS_AL has been set, so
     * the fix-issues page follows an install or uninstall done elsewhere without a full restart.
     */
    private volatile boolean fixIssuesInstalled = false;
    /**
     * Theme value captured in onCreate, on the app page only. onDestroy compares it with the
     * stored value to decide whether to offer a restart.
     */
    private volatile boolean useDarkTheme = true;
    /**
     * One of the PAGE_ constants, set once in onCreate. Each update method acts only when this
     * matches its page, because the preference fields of other pages stay null.
     */
    private int pageMode;
    /**
     * Saved language at the moment the header page opened. On the header page, onDestroy offers a
     * restart when the saved language differs from this.
     */
    private volatile String initialLocale = "";
    
    /**
     * Snapshot of the save drive taken at the end of onCreate's repairs. The background move task
     * started in onDestroy reads it, which is why the field is volatile.
     */
    private volatile int clipSaveDrive = 0;
    /**
     * Folder path snapshot. isClipSaveSettingChanged compares it only when the drive is 0.
     */
    private volatile String clipSaveFolder = null;
    /**
     * SAF tree URI snapshot, empty when none is stored. isClipSaveSettingChanged compares it only
     * when the drive is 2.
     */
    private volatile String clipSaveSafUri = null;

    /**
     * Page identifiers only need to be distinct. The values from 21 up mark sub-pages reached from
     * the top-level pages.
     */
    private static final int PAGE_HEADER = 0;
    private static final int PAGE_NONE = 1;
    private static final int PAGE_APP = 2;
    private static final int PAGE_CALL = 3;
    private static final int PAGE_MEMO = 4;
    private static final int PAGE_APP_CLOUD = 21;
    
    private static final int PAGE_CALL_MANU_REC = 31;
    private static final int PAGE_CALL_AUTO_REC = 32;
    private static final int PAGE_CALL_INCOMING = 33;
    private static final int PAGE_CALL_OUTGOING = 34;
    private static final int PAGE_CALL_FIX_ISSUES = 35;
    private static final int PAGE_MEMO_RECORD_BUTTON = 41;
    
    /**
     * onSummaryPreferenceClick and onActivityResult use the literals 1 and 2 rather than these
     * constants, so the values must stay equal to those literals.
     */
    private static final int REQUEST_PICK_FOLDER = 1;
    private static final int REQUEST_PICK_SAF_FOLDER = 2;
    
    /**
     * Used when starting the cloud folder picker, while onActivityResult tests the literal 11.
     * SAF_CHECK_TASK_ID shares the value but serves a separate purpose: it is the id passed to
     * lockOrientation and unlockOrientation.
     */
    private static final int REQUEST_PICK_CLOUD_FOLDER = 11;
    private static final int SAF_CHECK_TASK_ID = 11;

    // preference keys
    public static final String PREF_CLIP_SAVE_DRIVE = "pref_item_clip_save_drive";
    /**
     * Local folder path used when the drive is 0. The folder picker writes it, and onCreate resets
     * it to the default path when storage falls back.
     */
    public static final String PREF_CLIP_SAVE_FOLDER = "pref_item_clip_save_folder";
    /**
     * Shown as read-only text for drives 3 and 1. onCreate copies the current storage folder path
     * into it, and updateClipSavePrefs overwrites the shown text.
     */
    public static final String PREF_CLIP_SAVE_FOLDER2_APP = "pref_item_clip_save_folder2_app";
    public static final String PREF_CLIP_SAVE_FOLDER2_SAF = "pref_item_clip_save_folder2_saf";
    /**
     * Written only after the SAF speed test finishes under SAF_UNUSABLE_MILLIS. Otherwise it is
     * set to an empty string.
     */
    public static final String PREF_CLIP_SAVE_FOLDER2_SAF_URI = "pref_item_clip_save_folder2_saf_uri";
    public static final String PREF_NOTIFICATION_SETTINGS = "pref_item_notification_settings";
    public static final String PREF_STANDBY_INDICATOR = "pref_item_standby_indicator";
    public static final String PREF_STANDBY_INDICATOR_ICON = "pref_item_standby_indicator_icon";
    public static final String PREF_RECORDING_INDICATOR = "pref_item_recording_indicator";
    public static final String PREF_RECORDING_INDICATOR_ICON = "pref_item_recording_indicator_icon";
    public static final String PREF_INDICATOR_TEXT = "pref_item_indicator_text";
    public static final String PREF_INDICATOR_TEXT_LINE1 = "pref_item_indicator_text_line1";
    public static final String PREF_INDICATOR_TEXT_LINE2 = "pref_item_indicator_text_line2";
    public static final String PREF_USE_DARK_THEME = "pref_item_use_dark_theme";
    public static final String PREF_PASSWORD = "pref_item_password";
    public static final String PREF_PRIVACY_POLICY = "pref_item_privacy_policy";
    public static final String PREF_CAT_BACKUP_CLOUD = "pref_cat_backup_cloud";
    public static final String PREF_BACKUP_CLOUD_DRIVE = "pref_item_backup_cloud_drive";
    public static final String PREF_BACKUP_CLOUD_ACCOUNT = "pref_item_backup_cloud_account";
    public static final String PREF_BACKUP_CLOUD_FOLDER = "pref_item_backup_cloud_folder";
    public static final String PREF_BACKUP_USING_WIFI_ONLY = "pref_item_backup_using_wifi_only";
    public static final String PREF_BACKUP_AUTO_DELETE = "pref_item_backup_auto_delete";
    public static final String PREF_BACKUP_INITIAL_SYNC = "pref_item_backup_initial_sync";
    /**
     * Cloud keys come in two parallel sets for cloud drive types 1 and 2. The folder picker result
     * writes the folder path and id into the set that matches the stored cloud type.
     */
    public static final String PREF_GOOGLE_AUTHORIZED = "pref_item_google_authorized";
    public static final String PREF_GOOGLE_ACCOUNT_ID = "pref_item_google_account_id";
    public static final String PREF_GOOGLE_ACCOUNT_NAME = "pref_item_google_account_name";
    public static final String PREF_GOOGLE_FOLDER_ID = "pref_item_google_folder_id";
    public static final String PREF_GOOGLE_FOLDER_PATH = "pref_item_google_folder_path";
    public static final String PREF_DROPBOX_AUTHORIZED = "pref_item_dropbox_authorized";
    public static final String PREF_DROPBOX_ACCOUNT_ID = "pref_item_dropbox_account_id";
    public static final String PREF_DROPBOX_ACCOUNT_NAME = "pref_item_dropbox_account_name";
    public static final String PREF_DROPBOX_FOLDER_ID = "pref_item_dropbox_folder_id";
    public static final String PREF_DROPBOX_FOLDER_PATH = "pref_item_dropbox_folder_path";
    public static final String PREF_RECORDINGS_SILENT = "pref_item_recordings_silent";
    public static final String PREF_RECORD_SOURCE_CALL = "pref_item_record_source_call";
    public static final String PREF_RECORD_SOURCE_MEMO = "pref_item_record_source_memo";
    public static final String PREF_RECORD_FORMAT_CALL = "pref_item_record_format_call";
    public static final String PREF_RECORD_FORMAT_MEMO = "pref_item_record_format_memo";
    public static final String PREF_RECORD_ENCODER_CALL = "pref_item_record_encoder_call";
    public static final String PREF_RECORD_ENCODER_MEMO = "pref_item_record_encoder_memo";
    public static final String PREF_RECORD_HARDWARE_DEVICE = "pref_item_record_hardware_device";
    public static final String PREF_RECORD_HARDWARE_BITS = "pref_item_record_hardware_bits";
    public static final String PREF_RECORD_HARDWARE_CHANNELS = "pref_item_record_hardware_channels";
    public static final String PREF_RECORD_HARDWARE_RATE = "pref_item_record_hardware_rate";
    public static final String PREF_RECORD_WAV_RATE_CALL = "pref_item_record_wav_rate_call";
    public static final String PREF_RECORD_WAV_RATE_MEMO = "pref_item_record_wav_rate_memo";
    public static final String PREF_RECORD_WAV_INC_VOL_CALL = "pref_item_record_wav_inc_vol_call";
    public static final String PREF_RECORD_WAV_INC_VOL_MEMO = "pref_item_record_wav_inc_vol_memo";
    /**
     * If the stored value does not parse as an integer, validateNumericPrefs resets it to "3".
     */
    public static final String PREF_ABANDON_SHORT_RECORD = "pref_item_abandon_short_record";
    public static final String PREF_ASK_BEFORE_SAVE_CALL = "pref_item_ask_before_save_call";
    public static final String PREF_ASK_BEFORE_SAVE_MEMO = "pref_item_ask_before_save_memo";
    public static final String PREF_FILE_NAME_FORMAT = "pref_item_file_name_format";
    /**
     * If either space-limit value does not parse as an integer, validateNumericPrefs resets it to
     * "0".
     */
    public static final String PREF_MAX_SPACE_LIMITED_CALL = "pref_item_max_space_limited_call";
    public static final String PREF_MAX_SPACE_LIMITED_MEMO = "pref_item_max_space_limited_memo";
    public static final String PREF_PROTECT_LIST = "pref_item_protect_list";
    public static final String PREF_CAT_MANU_RECORD_CALLS = "pref_cat_manu_record_calls";
    public static final String PREF_RECORD_BUTTON_INCALL_SHOW = "pref_item_record_button_incall_show";
    public static final String PREF_RECORD_BUTTON_INCALL_PRESS = "pref_item_record_button_incall_press";
    public static final String PREF_RECORD_BUTTON_INCALL_MOV = "pref_item_record_button_incall_mov";
    public static final String PREF_RECORD_BUTTON_INCALL_X = "pref_item_record_button_incall_x";
    public static final String PREF_RECORD_BUTTON_INCALL_Y = "pref_item_record_button_incall_y";
    public static final String PREF_RECORD_CALLS_HOTKEY = "pref_item_record_calls_hotkey";
    public static final String PREF_CAT_AUTO_RECORD_CALLS = "pref_cat_auto_record_calls";
    public static final String PREF_AUTO_RECORD_CALLS_ENABLED = "pref_item_auto_record_calls_enabled";
    public static final String PREF_AUTO_RECORD_CALLS = "pref_item_auto_record_calls";
    public static final String PREF_INCLUDE_LIST = "pref_item_include_list";
    public static final String PREF_EXCLUDE_LIST = "pref_item_exclude_list";
    public static final String PREF_CAT_INCOMING = "pref_cat_incoming";
    public static final String PREF_INCOMING_AUTO_DETECT = "pref_item_incoming_auto_detect";
    /**
     * validateNumericPrefs caps both auto-detect maximums at 120 and both answered-state delays at
     * 20.
     */
    public static final String PREF_INCOMING_AUTO_DETECT_MAX_TIME = "pref_item_incoming_auto_detect_max_time";
    public static final String PREF_INCOMING_ANSWERED_STATE_DELAY = "pref_item_incoming_answered_state_delay";
    public static final String PREF_INCOMING_RESTART_UPON_ANSWERED = "pref_item_incoming_restart_upon_answered";
    public static final String PREF_CAT_OUTGOING = "pref_cat_outgoing";
    public static final String PREF_OUTGOING_AUTO_DETECT = "pref_item_outgoing_auto_detect";
    public static final String PREF_OUTGOING_AUTO_DETECT_MAX_TIME = "pref_item_outgoing_auto_detect_max_time";
    public static final String PREF_OUTGOING_ANSWERED_STATE_DELAY = "pref_item_outgoing_answered_state_delay";
    public static final String PREF_OUTGOING_RESTART_UPON_ANSWERED = "pref_item_outgoing_restart_upon_answered";
    public static final String PREF_OUTGOING_BEGIN_UPON_OFFHOOK = "pref_item_outgoing_begin_upon_offhook";
    public static final String PREF_CAT_MEMO_RECORD_BUTTON = "pref_cat_memo_record_button";
    public static final String PREF_RECORD_BUTTON_INAPP_SHOW = "pref_item_record_button_inapp_show";
    public static final String PREF_RECORD_BUTTON_INAPP_PRESS = "pref_item_record_button_inapp_press";
    public static final String PREF_RECORD_BUTTON_WIDGET_ADD = "pref_item_record_button_widget_add";
    public static final String PREF_RECORD_BUTTON_WIDGET_PRESS = "pref_item_record_button_widget_press";
    public static final String PREF_CAT_FIX_REC_ISSUES = "pref_cat_fix_rec_issues";
    public static final String PREF_FIX_SPEAKERON = "pref_item_fix_speakeron";
    public static final String PREF_FIX_NSEC = "pref_item_fix_nsec";
    public static final String PREF_FIX_TUNE_EFFECT = "pref_item_fix_tune_effect";
    public static final String PREF_FIX_TUNE_ROUTE = "pref_item_fix_tune_route";
    public static final String PREF_FIX_TUNE_SAMSUNG1 = "pref_item_fix_tune_samsung1";
    public static final String PREF_FIX_TUNE_SAMSUNG2 = "pref_item_fix_tune_samsung2";
    public static final String PREF_FIX_TUNE_SAMSUNG3 = "pref_item_fix_tune_samsung3";
    public static final String PREF_FIX_TUNE_HTC01 = "pref_item_fix_tune_htc01";
    public static final String PREF_FIX_ROOTED_OPTIONS = "pref_item_fix_rooted_options";
    public static final String PREF_FIX_CALLRECFIX_MODULE = "pref_item_fix_callrecfix_module";
    public static final String PREF_FIX_CHANGE_ALSA = "pref_item_fix_change_alsa";
    public static final String PREF_FIX_PATCH_MS = "pref_item_fix_patch_ms";
    public static final String PREF_FIX_START_INPUT = "pref_item_fix_start_input";
    /**
     * Only one of the install and uninstall items is shown at a time, chosen by fixIssuesInstalled
     * in updateFixIssuesPrefs.
     */
    public static final String PREF_FIX_INSTALL_OPTIONS = "pref_item_fix_install_options";
    public static final String PREF_FIX_UNINSTALL_OPTIONS = "pref_item_fix_uninstall_options";
    public static final String PREF_SET_DEFAULT_SETTINGS = "pref_item_set_default_settings";
    public static final String PREF_GRANT_PERMISSIONS = "pref_item_grant_permissions";
    public static final String PREF_LANGUAGE = "pref_item_language";
    public static final String PREF_TRANSLATION = "pref_item_translation";
    public static final String PREF_TRANSLATORS = "pref_item_translators";
    public static final String PREF_VOIP_RECORDING = "pref_item_voip_recording";
    public static final String PREF_DO_NOT_ASK_AGAIN_NOTIFICATION = "pref_item_do_not_ask_again_notification";
    /**
     * The move task in onDestroy writes the previous drive, folder and SAF URI under these keys
     * just before it starts MoveFileActivity.
     */
    public static final String PREF_CLIP_SAVE_DRIVE_OLD = "pref_item_clip_save_drive_old";
    public static final String PREF_CLIP_SAVE_FOLDER_OLD = "pref_item_clip_save_folder_old";
    public static final String PREF_CLIP_SAVE_FOLDER2_SAF_URI_OLD = "pref_item_clip_save_folder2_saf_uri_old";
    /**
     * A one-shot flag. onResume re-reads fixIssuesInstalled and clears the flag to false.
     */
    public static final String PREF_JUST_INS_UNINS_AL = "pref_just_ins_unins_al";
    
    // preferences
    private Preference manualRecordCategory;
    /**
     * Only the fields looked up for the page loaded in onCreate are non-null. Code that touches a
     * field must run only for that page.
     */
    private Preference clipSaveDrivePreference;
    private Preference clipSaveFolderPreference;
    private Preference clipSaveFolder2AppPreference;
    private Preference clipSaveFolder2SafPreference;

    private Preference backupCloudDrivePreference;
    private Preference backupCloudAccountPreference;
    private Preference backupCloudFolderPreference;
    private Preference backupWifiOnlyPreference;
    private Preference backupAutoDeletePreference;
    private Preference backupInitialSyncPreference;

    private Preference notificationSettingsPreference;
    private Preference standbyIndicatorPreference;
    private Preference standbyIndicatorIconPreference;
    private Preference recordingIndicatorPreference;
    private Preference recordingIndicatorIconPreference;
    private Preference indicatorTextPreference;
    private Preference privacyPolicyPreference;

    private Preference autoRecordCallsPreference;
    private Preference includeListPreference;
    private Preference excludeListPreference;
    private Preference recordingsSilentPreference;
    private Preference recordSourceCallPreference;
    private Preference recordFormatCallPreference;
    private Preference recordEncoderCallPreference;
    private Preference hardwareDevicePreference;
    private Preference hardwareBitsPreference;
    private Preference hardwareChannelsPreference;
    private Preference hardwareRatePreference;
    private Preference wavRateCallPreference;
    private Preference wavIncVolCallPreference;
    private Preference askBeforeSaveCallPreference;
    private Preference fixIssuesCategory;
    private Preference fixSpeakerOnPreference;
    private Preference fixNsecPreference;
    private Preference fixTuneSamsung1Preference;
    private Preference fixTuneSamsung2Preference;
    private Preference fixTuneSamsung3Preference;
    private Preference fixTuneHtc01Preference;
    private Preference fixCallRecFixModulePreference;
    private Preference fixChangeAlsaPreference;
    private Preference fixPatchMsPreference;
    private Preference fixStartInputPreference;
    private Preference fixRootedOptionsPreference;
    private Preference fixInstallOptionsPreference;
    private Preference fixUninstallOptionsPreference;

    private Preference autoDetectMaxTimePreference;
    private Preference answeredStateDelayPreference;

    private Preference setDefaultSettingsPreference;
    private Preference grantPermissionsPreference;
    private Preference languagePreference;
    private Preference translationPreference;
    private Preference translatorsPreference;
    private Preference voipRecordingPreference;
    
    /**
     * Null until onCreate finishes. onPause and onResume register or unregister the change
     * listener only when it is set.
     */
    private PreferenceScreen preferenceScreen = null;

    @Override
    protected int getActionBarIcon() {
        // Resolves the action-bar icon from the current theme's attribute, so dark and light
        // themes can use different drawables.
        return AppUtils.resolveThemeAttrResourceId(this, R.attr.img_action_settings);
    }
    
    /**
     * The first start, and any start that finds no drive stored: every setting gets its default,
     * then the default drive and folder. The app's start runs it before any notice is asked.
     */
    static void setUpDefaults() {
        // A missing drive key is the only trigger. Once any drive value is stored, neither the
        // defaults nor the drive are written again.
        if (!BBApplication.getPreferences().contains(PREF_CLIP_SAVE_DRIVE)) {
            PreferenceDefaults.resetDefaults();
            // On API 30 and later only drive 3 is stored and the folder keeps whatever
            // resetDefaults left. Earlier versions store drive 0 together with the default folder
            // path.
            if (Build.VERSION.SDK_INT >= 30) {
                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_DRIVE, String.valueOf(3)).apply();
            } else {
                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_DRIVE, String.valueOf(0)).apply();
                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_FOLDER, StorageManager.getDefault().folderPath).apply();
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getListView().setVerticalScrollBarEnabled(false);

        // The reset keeps the rule that only the page branch below fills in preference fields, and
        // that pageMode is a real page once onCreate returns.
        pageMode = PAGE_NONE;
        manualRecordCategory = null;
        fixIssuesCategory = null;
        clipSaveDrivePreference = null;
        clipSaveFolderPreference = null;
        clipSaveFolder2AppPreference = null;
        clipSaveFolder2SafPreference = null;
        backupCloudDrivePreference = null;
        backupCloudAccountPreference = null;
        backupCloudFolderPreference = null;
        backupWifiOnlyPreference = null;
        backupAutoDeletePreference = null;
        backupInitialSyncPreference = null;
        notificationSettingsPreference = null;
        standbyIndicatorPreference = null;
        standbyIndicatorIconPreference = null;
        recordingIndicatorPreference = null;
        recordingIndicatorIconPreference = null;
        indicatorTextPreference = null;
        privacyPolicyPreference = null;
        autoRecordCallsPreference = null;
        includeListPreference = null;
        excludeListPreference = null;
        recordingsSilentPreference = null;
        recordSourceCallPreference = null;
        recordFormatCallPreference = null;
        recordEncoderCallPreference = null;
        hardwareDevicePreference = null;
        hardwareBitsPreference = null;
        hardwareChannelsPreference = null;
        hardwareRatePreference = null;
        wavRateCallPreference = null;
        wavIncVolCallPreference = null;
        askBeforeSaveCallPreference = null;
        fixSpeakerOnPreference = null;
        fixNsecPreference = null;
        fixTuneSamsung1Preference = null;
        fixTuneSamsung2Preference = null;
        fixTuneSamsung3Preference = null;
        fixTuneHtc01Preference = null;
        fixCallRecFixModulePreference = null;
        fixChangeAlsaPreference = null;
        fixPatchMsPreference = null;
        fixStartInputPreference = null;
        fixRootedOptionsPreference = null;
        fixInstallOptionsPreference = null;
        fixUninstallOptionsPreference = null;
        autoDetectMaxTimePreference = null;
        answeredStateDelayPreference = null;
        setDefaultSettingsPreference = null;
        grantPermissionsPreference = null;
        languagePreference = null;
        translationPreference = null;
        translatorsPreference = null;
        voipRecordingPreference = null;
        
        // Read before the PREF_FIX_* resets further down, which depend on it.
        fixIssuesInstalled = FixRecordIssueActivity.isBbrecserverEnabled();

        // Example: on API 30 a stored "0" is removed, and setUpDefaults then writes "3". On API 29
        // a stored "3" is removed and replaced by "0" plus the default folder.
        if (BBApplication.getPreferences().contains(PREF_CLIP_SAVE_DRIVE)) {
            // The stored drive must be an integer string, because parseInt throws on anything
            // else.
            int tmpIndex = Integer.parseInt(BBApplication.getPreferences().getString(PREF_CLIP_SAVE_DRIVE, String.valueOf(0)));
            if ((Build.VERSION.SDK_INT >= 30 && tmpIndex == 0) ||
                (Build.VERSION.SDK_INT < 30 && tmpIndex == 3)) {
                // drop a drive setting that does not fit this Android version
                BBApplication.getPreferences().edit().remove(PREF_CLIP_SAVE_DRIVE).apply();
                // Makes StorageManager pick up the removal before the default is chosen below.
                StorageManager.refreshStorage();
            }
        } 
        // Refills the drive key if it was just removed. Otherwise it does nothing.
        setUpDefaults();

        // The default in this read applies only if the key is still absent. The value is read once
        // here to test the fallback, then read again after it.
        clipSaveDrive = Integer.parseInt(BBApplication.getPreferences().getString(PREF_CLIP_SAVE_DRIVE, String.valueOf(StorageManager.getDefault().driveType)));
        String secondaryPath = AppUtils.getSecondaryStoragePath();
        // Drive 1 always needs secondary storage. Drive 2 needs it only up to API 29. Without a
        // secondary path, either drive falls back to the version's default drive and the storage
        // is refreshed.
        if ((secondaryPath == null || secondaryPath.length() == 0) &&
                (clipSaveDrive == 1 || (clipSaveDrive == 2 && Build.VERSION.SDK_INT <= 29))) {
            // no secondary storage: fall back to the default drive
            if (Build.VERSION.SDK_INT >= 30) {
                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_DRIVE, String.valueOf(3)).apply();
            } else {
                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_DRIVE, String.valueOf(0)).apply();
                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_FOLDER, StorageManager.getDefault().folderPath).apply();
            }
            StorageManager.refreshStorage();
        }

        // getInstance reflects the refreshes above. Only drives 3 and 1 store the app folder path,
        // because only they show it.
        int ssIndex = StorageManager.getInstance().driveType;
        // store the app folder of the current storage
        if (ssIndex == 3 || ssIndex == 1) {
            BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_FOLDER2_APP, StorageManager.getInstance().folderPath).apply();
        }
        // Read again after any fallback. These three values form the snapshot that onDestroy and
        // isClipSaveSettingChanged compare against.
        clipSaveDrive = Integer.parseInt(BBApplication.getPreferences().getString(PREF_CLIP_SAVE_DRIVE, String.valueOf(StorageManager.getDefault().driveType)));
        clipSaveFolder = BBApplication.getPreferences().getString(PREF_CLIP_SAVE_FOLDER, StorageManager.getDefault().folderPath);
        clipSaveSafUri = BBApplication.getPreferences().getString(PREF_CLIP_SAVE_FOLDER2_SAF_URI, "");
        
        // The hotkey option is switched off whenever the accessibility service is not enabled, so
        // a stale "on" value is never shown.
        if (!AppUtils.isAccessibilityServiceEnabled(this, RecordService.class)) {
            BBApplication.getPreferences().edit().putBoolean(PREF_RECORD_CALLS_HOTKEY, false).apply();
        }
        
        // These three options depend on the installed fix, so they are turned off whenever it is
        // absent.
        if (!fixIssuesInstalled) {
            BBApplication.getPreferences().edit().putBoolean(PREF_FIX_CHANGE_ALSA, false).apply();
            BBApplication.getPreferences().edit().putBoolean(PREF_FIX_PATCH_MS, false).apply();
            BBApplication.getPreferences().edit().putBoolean(PREF_FIX_START_INPUT, false).apply();
        }
        
        // The intent action picks the page. A null or unrecognised action falls through to the
        // header page.
        String category = this.getIntent().getAction();
        if (category != null && category.equals("CATEGORY_APP")) {
            addPreferencesFromResource(R.xml.settings_app);
            pageMode = PAGE_APP;
            clipSaveDrivePreference = this.findPreference(PREF_CLIP_SAVE_DRIVE);
            clipSaveFolderPreference = this.findPreference(PREF_CLIP_SAVE_FOLDER);
            clipSaveFolder2AppPreference = this.findPreference(PREF_CLIP_SAVE_FOLDER2_APP);
            clipSaveFolder2SafPreference = this.findPreference(PREF_CLIP_SAVE_FOLDER2_SAF);
            notificationSettingsPreference = this.findPreference(PREF_NOTIFICATION_SETTINGS);
            standbyIndicatorPreference = this.findPreference(PREF_STANDBY_INDICATOR);
            standbyIndicatorIconPreference = this.findPreference(PREF_STANDBY_INDICATOR_ICON);
            recordingIndicatorPreference = this.findPreference(PREF_RECORDING_INDICATOR);
            recordingIndicatorIconPreference = this.findPreference(PREF_RECORDING_INDICATOR_ICON);
            indicatorTextPreference = this.findPreference(PREF_INDICATOR_TEXT);
            privacyPolicyPreference = this.findPreference(PREF_PRIVACY_POLICY);
            // Captured only for the app page. useDarkTheme keeps its field value on the other
            // pages.
            useDarkTheme = BBApplication.getPreferences().getBoolean(PREF_USE_DARK_THEME, true);
        } else if (category != null && category.equals("CATEGORY_CALL")) {
            addPreferencesFromResource(R.xml.settings_call);
            pageMode = PAGE_CALL;
            manualRecordCategory = findPreference(PREF_CAT_MANU_RECORD_CALLS);
            fixIssuesCategory = findPreference(PREF_CAT_FIX_REC_ISSUES);
            recordingsSilentPreference = this.findPreference(PREF_RECORDINGS_SILENT);
            recordSourceCallPreference = this.findPreference(PREF_RECORD_SOURCE_CALL);
            recordFormatCallPreference = this.findPreference(PREF_RECORD_FORMAT_CALL);
            recordEncoderCallPreference = this.findPreference(PREF_RECORD_ENCODER_CALL);
            hardwareDevicePreference = this.findPreference(PREF_RECORD_HARDWARE_DEVICE);
            hardwareBitsPreference = this.findPreference(PREF_RECORD_HARDWARE_BITS);
            hardwareChannelsPreference = this.findPreference(PREF_RECORD_HARDWARE_CHANNELS);
            hardwareRatePreference = this.findPreference(PREF_RECORD_HARDWARE_RATE);
            wavRateCallPreference = this.findPreference(PREF_RECORD_WAV_RATE_CALL);
            wavIncVolCallPreference = this.findPreference(PREF_RECORD_WAV_INC_VOL_CALL);
            askBeforeSaveCallPreference = this.findPreference(PREF_ASK_BEFORE_SAVE_CALL);
        } else if (category != null && category.equals("CATEGORY_MEMO")) {
            addPreferencesFromResource(R.xml.settings_memo);
            pageMode = PAGE_MEMO;
            // The memo page reuses the call-named fields but binds them to the memo keys. The memo
            // update method therefore works through the same fields.
            recordFormatCallPreference = this.findPreference(PREF_RECORD_FORMAT_MEMO);
            recordEncoderCallPreference = this.findPreference(PREF_RECORD_ENCODER_MEMO);
            wavRateCallPreference = this.findPreference(PREF_RECORD_WAV_RATE_MEMO);
            wavIncVolCallPreference = this.findPreference(PREF_RECORD_WAV_INC_VOL_MEMO);
            askBeforeSaveCallPreference = this.findPreference(PREF_ASK_BEFORE_SAVE_MEMO);
        } else if (category != null && category.equals("CATEGORY_APP_CLOUD")) {
            addPreferencesFromResource(R.xml.settings_app_cloud);
            pageMode = PAGE_APP_CLOUD;
            backupCloudDrivePreference = this.findPreference(PREF_BACKUP_CLOUD_DRIVE);
            backupCloudAccountPreference = this.findPreference(PREF_BACKUP_CLOUD_ACCOUNT);
            backupCloudFolderPreference = this.findPreference(PREF_BACKUP_CLOUD_FOLDER);
            backupWifiOnlyPreference = this.findPreference(PREF_BACKUP_USING_WIFI_ONLY);
            backupAutoDeletePreference = this.findPreference(PREF_BACKUP_AUTO_DELETE);
            backupInitialSyncPreference = this.findPreference(PREF_BACKUP_INITIAL_SYNC);
        } else if (category != null && category.equals("CATEGORY_CALL_MANU_REC")) {
            addPreferencesFromResource(R.xml.settings_call_manu_rec);
            pageMode = PAGE_CALL_MANU_REC;
        } else if (category != null && category.equals("CATEGORY_CALL_AUTO_REC")) {
            addPreferencesFromResource(R.xml.settings_call_auto_rec);
            pageMode = PAGE_CALL_AUTO_REC;
            autoRecordCallsPreference = this.findPreference(PREF_AUTO_RECORD_CALLS);
            includeListPreference = this.findPreference(PREF_INCLUDE_LIST);
            excludeListPreference = this.findPreference(PREF_EXCLUDE_LIST);
        } else if (category != null && category.equals("CATEGORY_CALL_INCOMING")) {
            addPreferencesFromResource(R.xml.settings_call_incoming);
            pageMode = PAGE_CALL_INCOMING;
            autoDetectMaxTimePreference = this.findPreference(PREF_INCOMING_AUTO_DETECT_MAX_TIME);
            answeredStateDelayPreference = this.findPreference(PREF_INCOMING_ANSWERED_STATE_DELAY);
        } else if (category != null && category.equals("CATEGORY_CALL_OUTGOING")) {
            addPreferencesFromResource(R.xml.settings_call_outgoing);
            pageMode = PAGE_CALL_OUTGOING;
            autoDetectMaxTimePreference = this.findPreference(PREF_OUTGOING_AUTO_DETECT_MAX_TIME);
            answeredStateDelayPreference = this.findPreference(PREF_OUTGOING_ANSWERED_STATE_DELAY);
        } else if (category != null && category.equals("CATEGORY_CALL_FIX_ISSUES")) {
            addPreferencesFromResource(R.xml.settings_call_fix_issues);
            pageMode = PAGE_CALL_FIX_ISSUES;
            fixSpeakerOnPreference = this.findPreference(PREF_FIX_SPEAKERON);
            fixNsecPreference = this.findPreference(PREF_FIX_NSEC);
            fixTuneSamsung1Preference = this.findPreference(PREF_FIX_TUNE_SAMSUNG1);
            fixTuneSamsung2Preference = this.findPreference(PREF_FIX_TUNE_SAMSUNG2);
            fixTuneSamsung3Preference = this.findPreference(PREF_FIX_TUNE_SAMSUNG3);
            fixTuneHtc01Preference = this.findPreference(PREF_FIX_TUNE_HTC01);
            fixCallRecFixModulePreference = this.findPreference(PREF_FIX_CALLRECFIX_MODULE);
            fixChangeAlsaPreference = this.findPreference(PREF_FIX_CHANGE_ALSA);
            fixPatchMsPreference = this.findPreference(PREF_FIX_PATCH_MS);
            fixStartInputPreference = this.findPreference(PREF_FIX_START_INPUT);
            fixRootedOptionsPreference = this.findPreference(PREF_FIX_ROOTED_OPTIONS);
            fixInstallOptionsPreference = this.findPreference(PREF_FIX_INSTALL_OPTIONS);
            fixUninstallOptionsPreference = this.findPreference(PREF_FIX_UNINSTALL_OPTIONS);
        } else if (category != null && category.equals("CATEGORY_MEMO_RECORD_BUTTON")) {
            addPreferencesFromResource(R.xml.settings_memo_record_button);
            pageMode = PAGE_MEMO_RECORD_BUTTON;
        } else {
            addPreferencesFromResource(R.xml.settings_header);
            pageMode = PAGE_HEADER;
            setDefaultSettingsPreference = this.findPreference(PREF_SET_DEFAULT_SETTINGS);
            grantPermissionsPreference = this.findPreference(PREF_GRANT_PERMISSIONS);
            languagePreference = this.findPreference(PREF_LANGUAGE);
            translationPreference = this.findPreference(PREF_TRANSLATION);
            translatorsPreference = this.findPreference(PREF_TRANSLATORS);
            voipRecordingPreference = this.findPreference(PREF_VOIP_RECORDING);
            // Taken only for the header page, for the language comparison in onDestroy.
            initialLocale = LanguageManager.getSavedLanguage();
        }

        // The screen must exist before the update methods run, because each of them calls
        // addPreference or removePreference on it.
        preferenceScreen = this.getPreferenceScreen();
        // The casts require the XML to declare these preferences with the matching class. The
        // ClickMonSum ones here are the ones handled in onSummaryPreferenceClick; the ClickMon ones are
        // handled in onPreferenceClick.
        if (clipSaveFolderPreference != null) {
            ((BBEditTextPreferenceClickMonSum)clipSaveFolderPreference).setListener(this);
        }
        if (clipSaveFolder2AppPreference != null) {
            ((BBEditTextPreferenceClickMonSum)clipSaveFolder2AppPreference).setListener(this);
        }
        if (clipSaveFolder2SafPreference != null) {
            ((BBEditTextPreferenceClickMonSum)clipSaveFolder2SafPreference).setListener(this);
        }
        if (backupCloudAccountPreference != null) {
            ((BBEditTextPreferenceClickMonSum)backupCloudAccountPreference).setListener(this);
        }
        if (backupCloudFolderPreference != null) {
            ((BBEditTextPreferenceClickMonSum)backupCloudFolderPreference).setListener(this);
        }
        if (recordingsSilentPreference != null) {
            ((BBEditTextPreferenceClickMon)recordingsSilentPreference).setListener(this);
        }
        if (notificationSettingsPreference != null) {
            ((BBEditTextPreferenceClickMon)notificationSettingsPreference).setListener(this);
        }
        if (fixCallRecFixModulePreference != null) {
            ((BBEditTextPreferenceClickMon)fixCallRecFixModulePreference).setListener(this);
        }
        if (privacyPolicyPreference != null) {
            ((BBEditTextPreferenceClickMon)privacyPolicyPreference).setListener(this);
        }
        if (setDefaultSettingsPreference != null) {
            ((BBEditTextPreferenceClickMon)setDefaultSettingsPreference).setListener(this);
        }
        if (translationPreference != null) {
            ((BBEditTextPreferenceClickMon)translationPreference).setListener(this);
        }
        if (translatorsPreference != null) {
            ((BBEditTextPreferenceClickMon)translatorsPreference).setListener(this);
        }
        if (voipRecordingPreference != null) {
            ((BBEditTextPreferenceClickMon)voipRecordingPreference).setListener(this);
        }
    }

    @Override
    public void onDestroy() {
        // For the header page, a language change queues a dialog. Its OK button ends the process,
        // but only when the receiver is idle and no recording is active; otherwise it does
        // nothing.
        if (pageMode == PAGE_HEADER) {
            if (!LanguageManager.getSavedLanguage().equals(initialLocale)) {
                View.OnClickListener restartClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (RecordReceiver.isIdle() && !RecordService.isRecordingActive()) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                };
                String restartLabel = getString(R.string.general_ok);
                ConfirmSaveClipActivity.addDialog(false, 9, getString(R.string.app_name), getString(R.string.msg_language_changed), false, false, restartLabel, null, restartClick, null);
            }
        } else if (pageMode == PAGE_APP) {
            // Both the app and call pages request a record restart on close so changed settings
            // are picked up.
            RecordService.requestStartRecord(true);
            // If the theme has changed, we need to restart the application
            // to apply it.
            if (BBApplication.getPreferences().getBoolean(PREF_USE_DARK_THEME, true) != useDarkTheme) {
                View.OnClickListener restartClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (RecordReceiver.isIdle() && !RecordService.isRecordingActive()) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                };
                String restartLabel = getString(R.string.general_ok);
                ConfirmSaveClipActivity.addDialog(false, 9, getString(R.string.app_name), getString(R.string.msg_theme_changed), false, false, restartLabel, null, restartClick, null);
            } else if (isClipSaveSettingChanged()) {
                // Refreshing first makes getInstance return the storage built from the new stored
                // values, while the old storage is rebuilt from the snapshot.
                StorageManager.refreshStorage();
                Runnable moveTask = new Runnable() {
                    @Override
                    public void run() {
                        // This runs on its own thread because counting files on the old storage
                        // can be slow.
                        AppUtils.setHighPriority();
                    
                        StorageManager newStorage = StorageManager.getInstance();
                        StorageManager oldStorage = new StorageManager(clipSaveDrive, clipSaveFolder, clipSaveSafUri);
                        oldStorage.setBatchMode(true);
                        // Nothing is offered when the old storage is not mounted or points at the
                        // same folder as the new one.
                        if (oldStorage.getMountInfo() != null && !oldStorage.isSameFolder(newStorage)) {
                            int[] cntInfo = oldStorage.getFileCounts();
                            // The two counts are added together; for example {4, 1} gives 5 files,
                            // and the message says 5.
                            int numberOfFiles = cntInfo[0] + cntInfo[1];
                            if (numberOfFiles > 0) { 
                                // The old location is stored before MoveFileActivity starts, and
                                // the activity also receives the old storage in serialized form.
                                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_DRIVE_OLD, String.valueOf(clipSaveDrive)).apply();
                                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_FOLDER_OLD, clipSaveFolder).apply();
                                BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_FOLDER2_SAF_URI_OLD, clipSaveSafUri).apply();
                                String msgBody = getString(R.string.movefile_msg_changedfolder);
                                // The message's %s is replaced with the quoted folder label and %d
                                // with the file count.
                                msgBody = msgBody.replace("%s", "\"" + getString(R.string.pref_item_clip_save_folder) + "\"");
                                msgBody = msgBody.replace("%d", "" + numberOfFiles);
                                Intent moveFileIntent = new Intent(SettingsActivity.this, MoveFileActivity.class);
                                moveFileIntent.putExtra("mdt", msgBody);
                                moveFileIntent.putExtra("iff", oldStorage.serialize());
                                moveFileIntent.putExtra("acf", false);
                                // A failure to start the move screen is ignored, so the files
                                // simply stay where they are.
                                try {
                                    startActivity(moveFileIntent);
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Batch mode is turned off on every path, including when no files were
                        // found.
                        oldStorage.setBatchMode(false);
                    }
                };
                new Thread(moveTask).start();
            }
        } else if (pageMode == PAGE_CALL) {
            RecordService.requestStartRecord(true);
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        // The listener is removed before validation, so the corrections written by
        // validateNumericPrefs do not trigger the update methods.
        super.onPause();
        if (preferenceScreen != null) {
            BBApplication.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
        validateNumericPrefs();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The flag is cleared once it has been read, so later resumes keep the cached value.
        if (BBApplication.getPreferences().getBoolean(PREF_JUST_INS_UNINS_AL, false)) {
            fixIssuesInstalled = FixRecordIssueActivity.isBbrecserverEnabled();            
            BBApplication.getPreferences().edit().putBoolean(PREF_JUST_INS_UNINS_AL, false).apply();
        }

        BBApplication.getPreferences().getString(PREF_RECORD_SOURCE_CALL, String.valueOf(1));
        // The cast requires the call page's XML to declare this item as a
        // BBListPreferenceRecordMode.
        if (recordSourceCallPreference != null) {
            ((BBListPreferenceRecordMode) recordSourceCallPreference).syncWithPreference();
        }

        // A null key means a full refresh. Every method returns at once except the one for the
        // current page.
        updateHeaderPrefs(null);
        updateClipSavePrefs(null);
        updateCallPrefs(null);
        updateMemoPrefs(null);
        updateCloudPrefs(null);
        updateManualRecordPrefs(null);
        updateAutoRecordPrefs(null);
        updateFixIssuesPrefs(null);
        updateIncomingAutoDetectPrefs(null);
        updateOutgoingAutoDetectPrefs(null);

        // Registered only after the full refresh, so the refresh's own edits do not re-enter the
        // update methods.
        if (preferenceScreen != null) {
            BBApplication.getPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    /**
     * Reads the stored values and compares them with the onCreate snapshot. Examples: drive 0 with
     * a new folder returns true; drive 3 with a new folder value returns false, because the folder
     * is compared only for drive 0; any change of drive returns true.
     */
    public boolean isClipSaveSettingChanged() {
        int newClipSaveDrive = Integer.parseInt(BBApplication.getPreferences().getString(PREF_CLIP_SAVE_DRIVE, String.valueOf(StorageManager.getDefault().driveType)));
        String newClipSaveFolder = BBApplication.getPreferences().getString(PREF_CLIP_SAVE_FOLDER, StorageManager.getDefault().folderPath);
        String newClipSaveSafUri = BBApplication.getPreferences().getString(PREF_CLIP_SAVE_FOLDER2_SAF_URI, "");
        return (newClipSaveDrive != clipSaveDrive) ||
                (newClipSaveDrive == 0 && newClipSaveFolder != null && !newClipSaveFolder.equals(clipSaveFolder)) ||
                (newClipSaveDrive == 2 && newClipSaveSafUri != null && !newClipSaveSafUri.equals(clipSaveSafUri));
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every update method is called, and each returns unless its page is shown, so one change
        // refreshes only the page on screen.
        updateHeaderPrefs(key);
        updateClipSavePrefs(key);
        updateCallPrefs(key);
        updateMemoPrefs(key);
        updateCloudPrefs(key);
        updateManualRecordPrefs(key);
        updateAutoRecordPrefs(key);
        updateFixIssuesPrefs(key);
        updateIncomingAutoDetectPrefs(key);
        updateOutgoingAutoDetectPrefs(key);
    }
    
    private void updateHeaderPrefs(String key) {
        if (pageMode != PAGE_HEADER) {
            return;
        }
        
        // show or hide preference items
        if (Build.VERSION.SDK_INT >= 23 && !AppUtils.hasAllRequiredPermissions(false)) {
            preferenceScreen.addPreference(grantPermissionsPreference);
        } else {
            preferenceScreen.removePreference(grantPermissionsPreference);
        }
        // The language, translation and translators items follow three separate LanguageManager
        // checks, and each is re-added when its check passes.
        if (!LanguageManager.isAppLanguageSupported()) {
            preferenceScreen.removePreference(languagePreference);
        } else {
            preferenceScreen.addPreference(languagePreference);
        }
        if (!LanguageManager.isFallbackLanguageUsed()) {
            preferenceScreen.removePreference(translationPreference);
        } else {
            preferenceScreen.addPreference(translationPreference);
        }
        if (!LanguageManager.isCurrentLocaleTranslated()) {
            preferenceScreen.removePreference(translatorsPreference);
        } else {
            preferenceScreen.addPreference(translatorsPreference);
        }
    }
    
    private void updateClipSavePrefs(String key) {
        if (pageMode != PAGE_APP) {
            return;
        }
        
        String secondaryPath = AppUtils.getSecondaryStoragePath();
        boolean noSecondaryStorage = true;
        boolean lowerThanQ = false;
        if (Build.VERSION.SDK_INT <= 29) {
            lowerThanQ = true;
        }
        if (secondaryPath != null && secondaryPath.length() > 0) {
            noSecondaryStorage = false;
        }
        
        // show or hide preference categories and items
        int ssIndex = Integer.parseInt(BBApplication.getPreferences().getString(PREF_CLIP_SAVE_DRIVE, String.valueOf(StorageManager.getDefault().driveType)));
        // Up to API 29 with no secondary storage there is no drive choice: only the local folder
        // picker is shown.
        if (lowerThanQ && noSecondaryStorage) {
            // hide clipSaveDrivePreference
            preferenceScreen.removePreference(clipSaveDrivePreference);
            // use internal storage instead
            preferenceScreen.addPreference(clipSaveFolderPreference);
            preferenceScreen.removePreference(clipSaveFolder2AppPreference);
            preferenceScreen.removePreference(clipSaveFolder2SafPreference);
        } else {
            // show clipSaveDrivePreference
            preferenceScreen.addPreference(clipSaveDrivePreference);

            // Drive 0 shows the folder picker. Drives 3 and 1 show the app folder as information
            // only. Drive 2 shows the SAF picker. Any other value leaves the items as they are.
            if (ssIndex == 0) {
                preferenceScreen.addPreference(clipSaveFolderPreference);
                preferenceScreen.removePreference(clipSaveFolder2AppPreference);
                preferenceScreen.removePreference(clipSaveFolder2SafPreference);
            } else if (ssIndex == 3 || ssIndex == 1) {
                preferenceScreen.removePreference(clipSaveFolderPreference);
                preferenceScreen.addPreference(clipSaveFolder2AppPreference);
                preferenceScreen.removePreference(clipSaveFolder2SafPreference);
            } else if (ssIndex == 2) {
                preferenceScreen.removePreference(clipSaveFolderPreference);
                preferenceScreen.removePreference(clipSaveFolder2AppPreference);
                preferenceScreen.addPreference(clipSaveFolder2SafPreference);
            }
        }

        // The app-folder text comes from the external files path for drive 3 and from the
        // secondary storage path for drive 1.
        if (ssIndex == 3) {
            ((BBEditTextPreferenceClickMonSum)clipSaveFolder2AppPreference).setText(AppUtils.getExternalFilesPath());
        }
        if (ssIndex == 1) {
            ((BBEditTextPreferenceClickMonSum)clipSaveFolder2AppPreference).setText(AppUtils.getSecondaryStoragePath());
        }

        // Removed before API levels that lack per-app notification settings, and never added back
        // on this page.
        if (!NotificationActivity.isLollipopOrLater()) {
            preferenceScreen.removePreference(notificationSettingsPreference);
        }
        
        boolean standbyChannelEnabled = NotificationActivity.isStandbyChannelEnabled();
        boolean recordingChannelEnabled = NotificationActivity.isRecordingChannelEnabled();
        boolean standbyIndicatorEnabled = SettingsActivity.isStandbyIndicatorEnabled();
        // isFeatureAvailable always returns true, so the recording indicator counts as enabled in
        // the indicator-text check below.
        boolean recordingIndicatorEnabled = SettingsActivity.isFeatureAvailable();

        if (standbyChannelEnabled) {
            preferenceScreen.addPreference(standbyIndicatorPreference);
            preferenceScreen.addPreference(standbyIndicatorIconPreference);
        } else {
            preferenceScreen.removePreference(standbyIndicatorPreference);
            preferenceScreen.removePreference(standbyIndicatorIconPreference);
        }

        if (recordingChannelEnabled) {
            preferenceScreen.addPreference(recordingIndicatorPreference);
            preferenceScreen.addPreference(recordingIndicatorIconPreference);
        } else {
            preferenceScreen.removePreference(recordingIndicatorPreference);
            preferenceScreen.removePreference(recordingIndicatorIconPreference);
        }

        // The standby icon item is removed when the standby indicator is off, even though its
        // channel is on.
        if (!standbyIndicatorEnabled) {
            preferenceScreen.removePreference(standbyIndicatorIconPreference);
        }

        // The recording indicator is shown but cannot be changed.
        recordingIndicatorPreference.setEnabled(false);
        recordingIndicatorPreference.setSelectable(false);

        // The indicator-text item appears only before Nougat, with at least one channel enabled.
        // Since recordingIndicatorEnabled is always true, the last clause always holds.
        if ((standbyChannelEnabled || recordingChannelEnabled) && !NotificationActivity.isNougatOrLater() && (standbyIndicatorEnabled || recordingIndicatorEnabled)) {
            preferenceScreen.addPreference(indicatorTextPreference);
        } else {
            preferenceScreen.removePreference(indicatorTextPreference);
        }
        
        // These version checks run last, so they override whatever the channel checks above added.
        if (Build.VERSION.SDK_INT < 23) {
            preferenceScreen.removePreference(standbyIndicatorPreference);
            preferenceScreen.removePreference(standbyIndicatorIconPreference);
        }
    
        // On Oreo and later both indicator toggles are removed, while the icon items still follow
        // their channel.
        if (BBApplication.isOreoOrLater()) {
            preferenceScreen.removePreference(standbyIndicatorPreference);
            preferenceScreen.removePreference(recordingIndicatorPreference);
        }

        // Refreshing on each change makes StorageManager follow edits while the page is still open;
        // onDestroy compares against the onCreate snapshot, not against this.
        if (isClipSaveSettingChanged()) {
            StorageManager.refreshStorage();
        }
    }
    
    private void updateCloudPrefs(String key) {
        if (pageMode != PAGE_APP_CLOUD) {
            return;
        }

        // Switching the cloud drive clears pending cloud tasks, since those belong to the previous
        // drive.
        if (key != null && key.equals(PREF_BACKUP_CLOUD_DRIVE)) {
            CloudSyncManager.clearTasks();
        }

        if (Build.VERSION.SDK_INT < 9) {
            preferenceScreen.removePreference(backupCloudDrivePreference);
        } else {
            preferenceScreen.addPreference(backupCloudDrivePreference);
        }

        // Cloud type 0 hides every backup item below the drive choice.
        int cloudDriveType = Integer.parseInt(BBApplication.getPreferences().getString(PREF_BACKUP_CLOUD_DRIVE, String.valueOf(0)));
        if (cloudDriveType == 0) {
            preferenceScreen.removePreference(backupCloudAccountPreference);
            preferenceScreen.removePreference(backupCloudFolderPreference);
            preferenceScreen.removePreference(backupWifiOnlyPreference);
            preferenceScreen.removePreference(backupAutoDeletePreference);
            preferenceScreen.removePreference(backupInitialSyncPreference);
        } else {
            preferenceScreen.addPreference(backupCloudAccountPreference);
            preferenceScreen.addPreference(backupCloudFolderPreference);
            preferenceScreen.addPreference(backupWifiOnlyPreference);
            preferenceScreen.addPreference(backupAutoDeletePreference);
            preferenceScreen.addPreference(backupInitialSyncPreference);

            // The account text shows a placeholder when getAccessToken gives nothing. Otherwise it
            // shows getRefreshToken, falling back to the getAccessToken value when that is empty.
            String accountName = null;
            if (CloudSyncManager.getInstance() != null) {
                accountName = CloudSyncManager.getInstance().getAccessToken();
            }
            if (accountName == null || accountName.length() == 0) {
                ((BBEditTextPreferenceClickMonSum)backupCloudAccountPreference).setText(getString(R.string.choose_cloud_account));
            } else {
                String verboseName = CloudSyncManager.getInstance().getRefreshToken();
                if (verboseName == null || verboseName.length() == 0) {
                    verboseName = accountName;
                } 
                ((BBEditTextPreferenceClickMonSum)backupCloudAccountPreference).setText(verboseName);
            }
            
            String folderPath = null;
            // The folder, Wi-Fi-only and auto-delete items are enabled only when the account value
            // is non-empty and the manager reports being logged in. Otherwise folderPath stays
            // null and the placeholder is shown.
            if (accountName != null && accountName.length() > 0 && CloudSyncManager.getInstance().isLoggedIn()) {
                folderPath = CloudSyncManager.getInstance().getFolderId();
                backupCloudFolderPreference.setEnabled(true);
                backupWifiOnlyPreference.setEnabled(true);
                backupAutoDeletePreference.setEnabled(true);
            } else {
                backupCloudFolderPreference.setEnabled(false);
                backupWifiOnlyPreference.setEnabled(false);
                backupAutoDeletePreference.setEnabled(false);
            }
        
            if (folderPath == null || folderPath.length() == 0) {
                ((BBEditTextPreferenceClickMonSum)backupCloudFolderPreference).setText(getString(R.string.choose_cloud_folder));
            } else {
                // getRootId is preferred and the folder id is the fallback. Either one is passed
                // through toLocalPath before it is shown.
                String localPath = CloudSyncManager.getInstance().getRootId(); 
                if (localPath == null || localPath.length() == 0) {
                    localPath = folderPath;
                }
                localPath = CloudSyncManager.toLocalPath(localPath);
                ((BBEditTextPreferenceClickMonSum)backupCloudFolderPreference).setText(localPath);
            }

            // Initial sync is enabled only when isCloudReady reports true, whatever the login
            // state above.
            if (CloudSyncManager.isCloudReady()) {
                backupInitialSyncPreference.setEnabled(true);
            } else {
                backupInitialSyncPreference.setEnabled(false);
            }
        }
    }

    private void updateCallPrefs(String key) {
        if (pageMode != PAGE_CALL) {
            return;
        }
        
        // Clip type 0 is used for calls here, matching the clipType == 0 branches in
        // resolveRecordFormat.
        int clipType = 0;
            
        // show or hide preference categories and items
        int recordSource = Integer.parseInt(BBApplication.getPreferences().getString(PREF_RECORD_SOURCE_CALL, String.valueOf(1)));
        int clipFormat = Integer.parseInt(BBApplication.getPreferences().getString(PREF_RECORD_FORMAT_CALL, String.valueOf(31)));
        int audioEncoder = Integer.parseInt(BBApplication.getPreferences().getString(PREF_RECORD_ENCODER_CALL, String.valueOf(1)));

        // The effective format and encoder, not the stored ones, decide which items are visible
        // below. For example, a stored format 2 with record source 50 resolves to 31, which hides
        // the encoder item.
        clipFormat = resolveRecordFormat(clipType, recordSource, clipFormat);
        audioEncoder = resolveEncoder(recordSource, clipFormat, audioEncoder);
        
        if (isRecordModeUnsupported(recordSource)) {
            preferenceScreen.removePreference(recordFormatCallPreference);
        } else {
            preferenceScreen.addPreference(recordFormatCallPreference);
        }

        ((FormatListPreference)recordFormatCallPreference).initEntries(recordSource);
        
        if (isEncoderSelectable(clipFormat)) {
            preferenceScreen.addPreference(recordEncoderCallPreference);
        } else {
            preferenceScreen.removePreference(recordEncoderCallPreference); 
        }

        // The WAV rate item is hidden for format 3, and for formats 1 or 2 with encoder 1.
        if (isEncoderOverridden(clipFormat, audioEncoder)) {
            preferenceScreen.removePreference(wavRateCallPreference);
        } else {
            preferenceScreen.addPreference(wavRateCallPreference);
        }

        // The WAV volume item is always removed on this page, whatever the format.
        preferenceScreen.removePreference(wavIncVolCallPreference);
        
        if (Build.VERSION.SDK_INT >= 30) {
            preferenceScreen.removePreference(askBeforeSaveCallPreference);
        } else {
            preferenceScreen.addPreference(askBeforeSaveCallPreference);
        }
        
        // Record source 50 is the only one that shows the four hardware items.
        if (recordSource == 50) {
            preferenceScreen.addPreference(hardwareDevicePreference);
            preferenceScreen.addPreference(hardwareBitsPreference);
            preferenceScreen.addPreference(hardwareChannelsPreference);
            preferenceScreen.addPreference(hardwareRatePreference);
        } else {
            preferenceScreen.removePreference(hardwareDevicePreference);
            preferenceScreen.removePreference(hardwareBitsPreference);
            preferenceScreen.removePreference(hardwareChannelsPreference);
            preferenceScreen.removePreference(hardwareRatePreference);
        }
        
        if (Build.VERSION.SDK_INT < 29) {
            preferenceScreen.removePreference(recordingsSilentPreference);
        } else {
            preferenceScreen.addPreference(recordingsSilentPreference);
        }
        
        // The manual-record category is removed on low-RAM devices and is not re-added on this
        // page.
        if (AppUtils.isLowRamDevice()) {
            preferenceScreen.removePreference(manualRecordCategory);
        }
        
        // The fix-issues category is removed only when neither isCallFixAvailable nor
        // isCallFixSupported is true.
        if (!RecordService.isCallFixAvailable() && !RecordService.isCallFixSupported()) { 
            preferenceScreen.removePreference(fixIssuesCategory);
        }
    }
    
    private void updateMemoPrefs(String key) {
        if (pageMode != PAGE_MEMO) {
            return;
        }
        
        // Clip type 1 for memos. The stored format is used as it is, without passing through
        // resolveRecordFormat.
        int clipType = 1;
            
        // show or hide preference categories and items
        int clipFormat = Integer.parseInt(BBApplication.getPreferences().getString(PREF_RECORD_FORMAT_MEMO, String.valueOf(31)));
        int audioEncoder = Integer.parseInt(BBApplication.getPreferences().getString(PREF_RECORD_ENCODER_MEMO, String.valueOf(1)));
        audioEncoder = resolveEncoder(clipType, clipFormat, audioEncoder);
        if (isEncoderSelectable(clipFormat)) {
            preferenceScreen.addPreference(recordEncoderCallPreference);
        } else {
            preferenceScreen.removePreference(recordEncoderCallPreference); 
        }

        if (isEncoderOverridden(clipFormat, audioEncoder)) {
            preferenceScreen.removePreference(wavRateCallPreference);
        } else {
            preferenceScreen.addPreference(wavRateCallPreference);
        }

        preferenceScreen.removePreference(wavIncVolCallPreference);

        if (Build.VERSION.SDK_INT >= 30) {
            preferenceScreen.removePreference(askBeforeSaveCallPreference);
        } else {
            preferenceScreen.addPreference(askBeforeSaveCallPreference);
        }
    }

    /**
     * This page currently has no items that change, so the method ends after the page check.
     */
    private void updateManualRecordPrefs(String key) {
        if (pageMode != PAGE_CALL_MANU_REC) {
            return;
        }
    }

    private void updateAutoRecordPrefs(String key) {
        if (pageMode != PAGE_CALL_AUTO_REC) {
            return;
        }

        // With the master switch off, the mode item is disabled and both number lists are hidden.
        if (!BBApplication.getPreferences().getBoolean(PREF_AUTO_RECORD_CALLS_ENABLED, false)) {
            autoRecordCallsPreference.setEnabled(false);
            autoRecordCallsPreference.setSelectable(false);
            preferenceScreen.removePreference(includeListPreference);
            preferenceScreen.removePreference(excludeListPreference);
        } else {
            autoRecordCallsPreference.setEnabled(true);
            autoRecordCallsPreference.setSelectable(true);
            int autoRecordMode = Integer.parseInt(BBApplication.getPreferences().getString(PREF_AUTO_RECORD_CALLS, String.valueOf(0)));
            // Mode 1 shows the include list, mode 2 the exclude list, and any other mode hides
            // both.
            switch (autoRecordMode) {
                case 2:
                    preferenceScreen.addPreference(excludeListPreference);
                    preferenceScreen.removePreference(includeListPreference);
                    break;
                case 1:
                    preferenceScreen.addPreference(includeListPreference);
                    preferenceScreen.removePreference(excludeListPreference);
                    break;
                default:
                    preferenceScreen.removePreference(includeListPreference);
                    preferenceScreen.removePreference(excludeListPreference);
            }
        }
    }
    
    private void updateFixIssuesPrefs(String key) {
        if (pageMode != PAGE_CALL_FIX_ISSUES) {
            return;
        }
        
        // The speaker-on item is offered only below API 29. The nsec item is offered from API 14
        // on.
        if (Build.VERSION.SDK_INT < 29) {
            preferenceScreen.addPreference(fixSpeakerOnPreference);
        } else {
            preferenceScreen.removePreference(fixSpeakerOnPreference);
        }

        if (Build.VERSION.SDK_INT >= 14) {
            preferenceScreen.addPreference(fixNsecPreference);
        } else {
            preferenceScreen.removePreference(fixNsecPreference);
        }

        // The manufacturer string check removes the three tune items on non-matching devices. On
        // matching devices the third item is enabled only when hasS3enFeature reports true.
        if (!Build.MANUFACTURER.toLowerCase().contains("samsung")) {
            preferenceScreen.removePreference(fixTuneSamsung1Preference);
            preferenceScreen.removePreference(fixTuneSamsung2Preference);
            preferenceScreen.removePreference(fixTuneSamsung3Preference);
        } else {
            if (RecordService.hasS3enFeature()) {
                fixTuneSamsung3Preference.setEnabled(true);
            } else {
                fixTuneSamsung3Preference.setEnabled(false);
            }
        }
        
        // The route value defaults to "3". The tune item is hidden when the route is 0 or the
        // route fix is unsupported.
        if (Integer.parseInt(BBApplication.getPreferences().getString(PREF_FIX_TUNE_ROUTE, String.valueOf(3))) == 0 ||
                !RecordService.isRouteFixSupported()) {
            preferenceScreen.removePreference(fixTuneHtc01Preference);
        } else {
            preferenceScreen.addPreference(fixTuneHtc01Preference);
        }

        // Without the fix installed, only the install item shows. With it installed, the change,
        // module and uninstall items show, and start-input shows only when hookState is 1001.
        if (!fixIssuesInstalled) {
            preferenceScreen.addPreference(fixInstallOptionsPreference);
            preferenceScreen.removePreference(fixCallRecFixModulePreference);
            preferenceScreen.removePreference(fixChangeAlsaPreference);
            preferenceScreen.removePreference(fixPatchMsPreference);
            preferenceScreen.removePreference(fixStartInputPreference);
            preferenceScreen.removePreference(fixUninstallOptionsPreference);
        } else {
            preferenceScreen.addPreference(fixChangeAlsaPreference);
            preferenceScreen.addPreference(fixCallRecFixModulePreference);
            // The patch item is removed in both branches, so it never appears on this page.
            preferenceScreen.removePreference(fixPatchMsPreference); 

            if (RecordService.hookState == 1001) {
                preferenceScreen.addPreference(fixStartInputPreference);
            } else {
                preferenceScreen.removePreference(fixStartInputPreference);
            }
            preferenceScreen.addPreference(fixUninstallOptionsPreference);
            preferenceScreen.removePreference(fixInstallOptionsPreference);
        }
   }

    private void updateIncomingAutoDetectPrefs(String key) {
        if (pageMode != PAGE_CALL_INCOMING) {
            return;
        }

        // Auto-detect on shows its maximum time; off shows the answered-state delay instead. The
        // stored default is on.
        if (BBApplication.getPreferences().getBoolean(PREF_INCOMING_AUTO_DETECT, true)) {
            preferenceScreen.addPreference(autoDetectMaxTimePreference);
            preferenceScreen.removePreference(answeredStateDelayPreference);
        } else {
            preferenceScreen.addPreference(answeredStateDelayPreference);
            preferenceScreen.removePreference(autoDetectMaxTimePreference);
        }
    }

    private void updateOutgoingAutoDetectPrefs(String key) {
        if (pageMode != PAGE_CALL_OUTGOING) {
            return;
        }

        // Same rule as the incoming page, using the outgoing keys.
        if (BBApplication.getPreferences().getBoolean(PREF_OUTGOING_AUTO_DETECT, true)) {
            preferenceScreen.addPreference(autoDetectMaxTimePreference);
            preferenceScreen.removePreference(answeredStateDelayPreference);
        } else {
            preferenceScreen.addPreference(answeredStateDelayPreference);
            preferenceScreen.removePreference(autoDetectMaxTimePreference);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the folder picker started in onSummaryPreferenceClick for drive 0.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras(); 
                if (extras != null) {
                    String path = extras.getString("result");
                    if (path != null && path.length() > 0) {
                        StorageManager newSS = new StorageManager(path);
                        
                        // A picked path is accepted only when it is mounted and writable.
                        // Otherwise it is dropped without a message and the previous folder
                        // stays.
                        if (newSS.getMountInfo() == null ||
                                !newSS.getMountInfo().isWritable()) {
                            newSS = null;
                        }
                        
                        if (newSS != null) {
                            if (clipSaveFolderPreference != null) {
                                ((BBEditTextPreferenceClickMonSum)clipSaveFolderPreference).setText(newSS.folderPath);
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 2) {
            // Request 2 is the SAF tree picker. A cancelled pick leaves the stored URI unchanged.
            if (resultCode == RESULT_OK) {
                final Uri treeUri = data.getData();
                TaskItem tempDoc = TaskItem.fromTreeUri(SettingsActivity.this, treeUri);
                final String safName = tempDoc.getDisplayName();
                // The tree must be a writable directory. Otherwise an error dialog quotes its
                // display name and nothing is stored.
                if (tempDoc.isDirectory() && tempDoc.canWrite()) {
                    // The orientation lock and progress dialog are set up here and released by the
                    // worker thread once the test is done.
                    lockOrientation(SAF_CHECK_TASK_ID);
                    showProgressDialog(false, getString(R.string.clip_save_drive_checking), true, null);
                    final Runnable saveTask = new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.setHighPriority();
                        
                            // A temporary drive-2 storage is built from the display name and URI.
                            // The preference is written only after the timing result is known.
                            StorageManager newSS = new StorageManager(2, safName, treeUri.toString());
                            newSS.setBatchMode(true);
                            newSS.resetState();
                            // The current time in the name keeps the test file from clashing with
                            // an existing one.
                            String testFileName = "bb" + System.currentTimeMillis() + ".wav";
                            
                            // time a write/read/write/delete cycle on the chosen drive
                            long t0 = System.currentTimeMillis();
                            // Five progress updates report 0 to 4 against a maximum of 4, one
                            // before each step and one after the last.
                            int progress = 0;
                            updateProgress(4, progress++);
                            newSS.writeTestFile(testFileName);
                            updateProgress(4, progress++);
                            newSS.readTestFile(testFileName);
                            updateProgress(4, progress++);
                            newSS.writeTestFile(testFileName);
                            updateProgress(4, progress++);
                            newSS.deleteTestFile(testFileName);
                            updateProgress(4, progress++);
                            long t1 = System.currentTimeMillis();
                            newSS.setBatchMode(false);
                            
                            // The elapsed time covers write, read, write and delete. It is logged
                            // with the name and URI before being compared with the thresholds.
                            final long diff = t1 - t0;
                            HardwareLogFile.writeLine("saf=" + safName + " uri=" + treeUri.toString() + " diff=" + diff, true);
                            
                            dismissProgressDialog();
                            unlockOrientation(SAF_CHECK_TASK_ID);
                            
                            // The result is posted to the application handler after 10 ms, so
                            // permissions, prefs, preference text and dialogs are handled there
                            // rather than on the test thread.
                            Runnable saveTask = new Runnable() {
                                @Override
                                public void run() {
                                    // Only a passing test takes persistable read and write
                                    // permission on the tree and stores its URI.
                                    if (diff < SAF_UNUSABLE_MILLIS) {
                                        getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_FOLDER2_SAF_URI, treeUri.toString()).apply();
                                        if (clipSaveFolder2SafPreference != null) {
                                            ((BBEditTextPreferenceClickMonSum)clipSaveFolder2SafPreference).setText(safName);
                                        }
                                    } else {
                                        BBApplication.getPreferences().edit().putString(PREF_CLIP_SAVE_FOLDER2_SAF_URI, "").apply();
                                        if (clipSaveFolder2SafPreference != null) {
                                            ((BBEditTextPreferenceClickMonSum)clipSaveFolder2SafPreference).setText("");
                                        }
                                    }
                                    // At SAF_SLOW_MILLIS or more a warning appears. At
                                    // SAF_UNUSABLE_MILLIS or more the message switches to
                                    // "unusable".
                                    if (diff >= SAF_SLOW_MILLIS) {
                                        String saveMsg = getString(R.string.clip_save_drive_slow);
                                        if (diff >= SAF_UNUSABLE_MILLIS) {
                                            saveMsg = getString(R.string.clip_save_drive_unusable);
                                        }
                                        AlertDialog.Builder errorDialog = new AlertDialog.Builder(SettingsActivity.this);
                                        errorDialog.setTitle(R.string.app_name);
                                        errorDialog.setIcon(AppUtils.resolveThemeAttrResourceId(SettingsActivity.this, R.attr.icon_dialog_error));
                                        errorDialog.setPositiveButton(R.string.general_ok, null);
                                        errorDialog.setMessage(saveMsg);
                                        errorDialog.show();
                                    }
                                }
                            };
                            // A failure to post the result is ignored, which leaves the stored URI
                            // unchanged.
                            try {
                                BBApplication.getHandler().postDelayed(saveTask, 10);
                            } catch (Exception e) {
                            }
                        }
                    };
                    new Thread(saveTask).start();
                } else {
                    String errorMsg = getString(R.string.directorychooser_badfolder_error);
                    errorMsg = errorMsg.replace("%s", "\"" + safName + "\"");
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(SettingsActivity.this);
                    errorDialog.setTitle(R.string.app_name);
                    errorDialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error));
                    errorDialog.setPositiveButton(R.string.general_ok, null);
                    errorDialog.setMessage(errorMsg);
                    errorDialog.show();
                }
            }
        } else if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras(); 
                if (extras != null) {
                    String folderPath = extras.getString("result_path");
                    String folderID = extras.getString("result_id");
                    if (folderPath == null) {
                        folderPath = "";
                    }
                    if (folderID == null) {
                        folderID = "";
                    }
                    if (backupCloudFolderPreference != null) {
                        ((BBEditTextPreferenceClickMonSum)backupCloudFolderPreference).setText(folderPath);

                        int cloudDriveType = Integer.parseInt(BBApplication.getPreferences().getString(PREF_BACKUP_CLOUD_DRIVE, String.valueOf(0)));
                        // A new folder id for cloud type 1 or 2 clears pending tasks before the
                        // path and id are stored under that type's keys. Other types only update
                        // the shown text.
                        if (cloudDriveType == 1) {
                            if (!folderID.equals(BBApplication.getPreferences().getString(PREF_GOOGLE_FOLDER_ID, ""))) {
                                CloudSyncManager.clearTasks();
                            }
                            BBApplication.getPreferences().edit().putString(PREF_GOOGLE_FOLDER_PATH, folderPath).apply();
                            BBApplication.getPreferences().edit().putString(PREF_GOOGLE_FOLDER_ID, folderID).apply();
                        } else if (cloudDriveType == 2) {
                            if (!folderID.equals(BBApplication.getPreferences().getString(PREF_DROPBOX_FOLDER_ID, ""))) {
                                CloudSyncManager.clearTasks();
                            }
                            BBApplication.getPreferences().edit().putString(PREF_DROPBOX_FOLDER_PATH, folderPath).apply();
                            BBApplication.getPreferences().edit().putString(PREF_DROPBOX_FOLDER_ID, folderID).apply();
                        }
                    }
                }
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onSummaryPreferenceClick(Preference preference) {
        if (preference == clipSaveFolderPreference) {
            // The picker starts at the primary storage folder and receives the default folder
            // path. It returns its choice in the "result" extra, handled in onActivityResult under
            // request 1.
            String startFolderPath = StorageManager.getPrimary().folderPath;
            String defaultFolderPath = StorageManager.getDefault().folderPath;
            Intent intent = new Intent(this, FolderPickerActivity.class);
            intent.putExtra("sbd", true);
            intent.putExtra("sbn", true);
            intent.putExtra("dhf", true);
            intent.putExtra("dfa", true);
            intent.putExtra("mus", true);
            intent.putExtra("top", "/");
            intent.putExtra("sta", startFolderPath);
            intent.putExtra("def", defaultFolderPath);
            startActivityForResult(intent, 1);
        } else if (preference == clipSaveFolder2AppPreference) {
            // The app folder cannot be picked, so a click only shows an information dialog.
            AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
            infoDialog.setTitle(R.string.app_name);
            infoDialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
            infoDialog.setPositiveButton(R.string.general_ok, null);
            infoDialog.setMessage(R.string.clip_save_drive_app_alert);
            infoDialog.show();
        } else if (preference == clipSaveFolder2SafPreference) {
            // If no activity handles the tree picker, the exception is ignored and nothing
            // happens.
            final Intent saveIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            try {
                startActivityForResult(saveIntent, 2);
            } catch (Exception e) {
            }    
        } else if (preference == backupCloudAccountPreference) {
            // Nothing happens without a manager instance. Without a network an error dialog is
            // shown. Otherwise any running sync is stopped and the account screen for cloud type 1
            // or 2 opens.
            if (CloudSyncManager.getInstance() != null) {
                if (!AppUtils.isNetworkConnected(-1)) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setTitle(R.string.app_name);
                    errorDialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error));
                    errorDialog.setPositiveButton(R.string.general_ok, null);
                    errorDialog.setMessage(getString(R.string.msg_network_error));
                    errorDialog.show();
                } else {
                    if (CloudService.hasActiveTask()) {
                        CloudService.stopSync();
                    }
                    if (CloudSyncManager.getInstance().getCloudDriveType() == 1) {
                        Intent intent = new Intent(this, CloudAccountGoogleActivity.class);
                        startActivity(intent);
                    }
                    if (CloudSyncManager.getInstance().getCloudDriveType() == 2) {
                        Intent intent = new Intent(this, CloudAccountDropboxActivity.class);
                        startActivity(intent);
                    }
                }
            }
        } else if (preference == backupCloudFolderPreference) {
            // Ignored while the manager is busy. The manager is disconnected and set up again, and
            // the cloud folder picker opens only when that authentication succeeds; the overlay is
            // hidden in either case.
            if (CloudSyncManager.getInstance() != null && !CloudSyncManager.getInstance().isBusy()) {
                if (!AppUtils.isNetworkConnected(-1)) {
                    AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                    errorDialog.setTitle(R.string.app_name);
                    errorDialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_error));
                    errorDialog.setPositiveButton(R.string.general_ok, null);
                    errorDialog.setMessage(getString(R.string.msg_network_error));
                    errorDialog.show();
                } else {
                    showProgressOverlay();
                    if (CloudService.hasActiveTask()) {
                        CloudService.stopSync();
                    }

                    CloudSyncManager.AuthCallback listener = new CloudSyncManager.AuthCallback() {
                        @Override
                        public void onAuth(boolean authenticated, int result, String accessToken) {
                            hideProgressOverlay();
                            
                            if (authenticated) {
                                Intent intent = new Intent(SettingsActivity.this, FolderPickerCloudActivity.class);
                                startActivityForResult(intent, REQUEST_PICK_CLOUD_FOLDER);
                            }
                        }
                    };
                    CloudSyncManager.getInstance().disconnect();
                    CloudSyncManager.getInstance().init(listener);
                }
            }
        }
     }

    @Override
    public void onPreferenceClick(Preference preference) {
        // Confirming the dialog opens the troubleshooting page in the browser. A locale starting
        // with "zh" selects the other page, and an anchor is appended.
        if (preference == recordingsSilentPreference) {
            DialogInterface.OnClickListener li = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = "https://www.app-vendor.example/android/call_recorder_troubleshooting.html";
                    if (AppUtils.getLocaleString().startsWith("zh")) {
                        url = "https://www.app-vendor.example/android/call_recorder_troubleshooting_cn.html";
                    }
                    url = url + "#id009";
                    AppUtils.openUrlInBrowser(SettingsActivity.this, url);
                }
            };

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.app_name);
            dialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
            dialog.setMessage(R.string.pref_item_recordings_silent_sum);
            dialog.setPositiveButton(R.string.general_ok, li);
            dialog.setNegativeButton(R.string.general_cancel, null);
            dialog.show();
        } else if (preference == notificationSettingsPreference) {
            NotificationActivity.openNotificationSettings(this);
        } else if (preference == fixCallRecFixModulePreference) {
            // The module install runs on a worker thread and only when the native side is ready.
            // The dialog below is shown at once from RecorderStatus, without waiting for the
            // install.
            final MagiskModuleInstaller installer = new MagiskModuleInstaller();
            final Runnable installModuleTask = new Runnable() {
                @Override
                public void run() {
                    AppUtils.setHighPriority();
                    if (RecordService.isNativeReady()) {
                        installer.installModule(SettingsActivity.this);
                    }
                }
            };
            new Thread(installModuleTask).start();
            RecorderStatus.initialize();
            
            // The description is the default. Ready, audio-unavailable and not-initialized states
            // replace it with their own messages, the last two with an error icon.
            int stringRsrcId = R.string.callrecfix_module_desc;
            int iconRsrcId = R.attr.icon_dialog_normal;
            if (RecorderStatus.isReady()) {
                stringRsrcId = R.string.callrecfix_module_ok;
                iconRsrcId = R.attr.icon_dialog_normal;
            } else if (RecorderStatus.isAudioUnavailable()) {
                stringRsrcId = R.string.callrecfix_module_client_too_old;
                iconRsrcId = R.attr.icon_dialog_error;
            } else if (RecorderStatus.isNotInitialized()) {
                stringRsrcId = R.string.callrecfix_module_server_too_old;
                iconRsrcId = R.attr.icon_dialog_error;
            }
            String moduleDesc = getString(stringRsrcId);
            // The message's %s becomes the quoted path of the fix folder.
            moduleDesc = moduleDesc.replace("%s", "\"" + AppUtils.getCallRecordingFixFolder(false) + "\"");

            AlertDialog.Builder moduleDialog = new AlertDialog.Builder(SettingsActivity.this);
            moduleDialog.setTitle(R.string.app_name);
            moduleDialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, iconRsrcId));
            moduleDialog.setPositiveButton(R.string.general_ok, null);
            moduleDialog.setMessage(moduleDesc);
            moduleDialog.show();
        } else if (preference == privacyPolicyPreference) {
            DialogInterface.OnClickListener li = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // A failure to start the viewer is ignored.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-vendor.example/privacy_policy.html"));
                        SettingsActivity.this.startActivity(intent);
                    } catch (Exception e) {
                    }
                }
            };

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.app_name);
            dialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
            dialog.setMessage(R.string.pref_item_privacy_policy_sum);
            dialog.setPositiveButton(R.string.general_ok, li);
            dialog.setNegativeButton(R.string.general_cancel, null);
            dialog.show();
        } else if (preference == setDefaultSettingsPreference) {
            DialogInterface.OnClickListener li = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming resets all stored values, the record service and the
                    // low-importance channels. Recording is requested again 2000 ms later.
                    PreferenceDefaults.resetDefaults();
                    RecordService.resetRecordService();
                    NotificationActivity.deleteLowImportanceChannels();
                    
                    AlertDialog.Builder finishedDialog = new AlertDialog.Builder(SettingsActivity.this);
                    finishedDialog.setTitle(R.string.app_name);
                    finishedDialog.setIcon(AppUtils.resolveThemeAttrResourceId(SettingsActivity.this, R.attr.icon_dialog_normal));
                    finishedDialog.setPositiveButton(R.string.general_ok, null);
                    finishedDialog.setMessage(R.string.msg_set_default_settings_ok);
                    finishedDialog.show();
                    
                    final Runnable startRecordingTask = new Runnable() {
                        @Override
                        public void run() {
                            RecordService.requestStartRecord(true);
                        }
                    };
                    try {
                        BBApplication.getHandler().postDelayed(startRecordingTask, 2000L);
                    } catch (Exception e) {
                    }
                }
            };
            
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(SettingsActivity.this);
            confirmDialog.setTitle(R.string.app_name);
            confirmDialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
            confirmDialog.setMessage(R.string.msg_set_default_settings);
            confirmDialog.setPositiveButton(R.string.general_ok, li);
            confirmDialog.setNegativeButton(R.string.general_cancel, null);
            confirmDialog.show();
        } else if (preference == translationPreference) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.pref_item_translation);
            dialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
            dialog.setMessage(R.string.translation_message);
            dialog.setPositiveButton(R.string.general_ok, null);
            dialog.show();
        } else if (preference == translatorsPreference) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.pref_item_translators);
            dialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
            // The credits text is built at click time, so it follows the current locale.
            dialog.setMessage(LanguageManager.buildTranslatorCredits());
            dialog.setPositiveButton(R.string.general_ok, null);
            dialog.show();
        } else if (preference == voipRecordingPreference) {
            DialogInterface.OnClickListener li = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppUtils.openUrlInBrowser(SettingsActivity.this, "https://www.app-vendor.example/android/voip_call_recorder.html");
                }
            };

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.app_name);
            dialog.setIcon(AppUtils.resolveThemeAttrResourceId(this, R.attr.icon_dialog_normal));
            dialog.setMessage(R.string.msg_prod_voip_recorder);
            dialog.setPositiveButton(R.string.general_ok, li);
            dialog.setNegativeButton(R.string.general_cancel, null);
            dialog.show();
        }
    }

    /**
     * Maps a stored format to the one actually used. Examples: clipType 0, source 50, format 2
     * gives 31. Format 6 without an AAC encoder gives 31. Source 31 gives 3, because
     * isRecordModeSpecial is true for sources 31 to 34.
     */
    public static int resolveRecordFormat(int clipType, int recordSource, int recordFormat) {
        int newRecordFormat = recordFormat;
        if (recordFormat == 1 ||
             recordFormat == 2 ||
             recordFormat == 3 ||
             recordFormat == 6) {
            // some call recording setups fall back to format 31
            if (clipType == 0) {
                // Only formats 1, 2, 3 and 6 for calls can fall back, and each of the three source
                // or version conditions sends them to 31.
                if ((recordSource == 7 || recordSource == 60) && Build.VERSION.SDK_INT < 21) {
                    newRecordFormat = 31;
                } else if (recordSource == 50 || recordSource == 51) {
                    newRecordFormat = 31;
                } else if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 27 && !FixRecordIssueActivity.isBbrecserverEnabled()) {
                    newRecordFormat = 31;
                }
            }
        }
        if (newRecordFormat == 6) {
            if (!EncoderTable.hasAacEncoder()) {
                newRecordFormat = 31;
            }
        }
        // The source checks come last, so they override every earlier result, including the 31
        // fallbacks.
        if (isSpecialRecordModeActive(recordSource)) {
            newRecordFormat = 0;
        } else if (isRecordModeSpecial(recordSource)) {
            newRecordFormat = 3;
        }
        return newRecordFormat;
    }
    
    /**
     * Examples: format 0 or 31 gives -1. Format 6 gives 3. Format 3, which is not selectable,
     * gives 1. Format 1 on an emulator also gives 1, since isEncoderSelectable is false there.
     */
    public static int resolveEncoder(int recordSource, int recordFormat, int audioEncoder) {
        int newAudioEncoder = audioEncoder;
        if (recordFormat == 0 || recordFormat == 31) {
            newAudioEncoder = -1;
        } else if (recordFormat == 6) {
            newAudioEncoder = 3;
        } else if (!isEncoderSelectable(recordFormat)) {
            newAudioEncoder = 1;
        }
        // Record sources that isRecordModeUnsupported matches give -1 whatever the format.
        if (isRecordModeUnsupported(recordSource)) {
            newAudioEncoder = -1;
        }
        return newAudioEncoder;
    }

    /**
     * Below API 23 the result is false. On Oreo and later, or with the standby channel off, it is
     * true. Otherwise the stored value applies, defaulting to true when the app is not exempt from
     * battery optimizations.
     */
    @SuppressWarnings("deprecation")
    public static boolean isStandbyIndicatorEnabled() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!BBApplication.isOreoOrLater() && NotificationActivity.isStandbyChannelEnabled()) {
                boolean pref = !AppUtils.isIgnoringBatteryOptimizations();
                result = BBApplication.getPreferences().getBoolean(PREF_STANDBY_INDICATOR, pref);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Passing true returns the built-in default of 3 without reading storage. Otherwise the stored
     * string is parsed, and it must be an integer.
     */
    public static int getIncomingAnsweredStateDelay(boolean getDefaultValue) {
        int result = 3;
        if (!getDefaultValue) {
            result = Integer.parseInt(BBApplication.getPreferences().getString(PREF_INCOMING_ANSWERED_STATE_DELAY, String.valueOf(result)));
        }
        return result;
    }

    /**
     * The default of 100 lies under the cap of 120 that validateNumericPrefs enforces.
     */
    public static int getIncomingAutoDetectMaxTime(boolean getDefaultValue) {
        int result = 100;
        if (!getDefaultValue) {
            result = Integer.parseInt(BBApplication.getPreferences().getString(PREF_INCOMING_AUTO_DETECT_MAX_TIME, String.valueOf(result)));
        }
        return result;
    }

    public static int getOutgoingAnsweredStateDelay(boolean getDefaultValue) {
        int result = 3;
        if (!getDefaultValue) {
            result = Integer.parseInt(BBApplication.getPreferences().getString(PREF_OUTGOING_ANSWERED_STATE_DELAY, String.valueOf(result)));
        }
        return result;
    }

    public static int getOutgoingAutoDetectMaxTime(boolean getDefaultValue) {
        int result = 100;
        // The outgoing default drops to 3 on API 16 and later when the fix server is not enabled.
        // It stays 100 otherwise.
        if (Build.VERSION.SDK_INT >= 16 && !FixRecordIssueActivity.isBbrecserverEnabled()) {
            result = 3;
        }
        if (!getDefaultValue) {
            result = Integer.parseInt(BBApplication.getPreferences().getString(PREF_OUTGOING_AUTO_DETECT_MAX_TIME, String.valueOf(result)));
        }
        return result;
    }

    /**
     * Any value that does not parse as an integer is replaced: "0" for the space and volume keys,
     * "3" for the short-record key. Time and delay values that parse are also capped.
     */
    private void validateNumericPrefs() {
        try {
            Integer.valueOf(BBApplication.getPreferences().getString(PREF_MAX_SPACE_LIMITED_CALL, ""));
        } catch (Exception e) {
            BBApplication.getPreferences().edit().putString(PREF_MAX_SPACE_LIMITED_CALL, "0").apply();
        }
        try {
            Integer.valueOf(BBApplication.getPreferences().getString(PREF_MAX_SPACE_LIMITED_MEMO, ""));
        } catch (Exception e) {
            BBApplication.getPreferences().edit().putString(PREF_MAX_SPACE_LIMITED_MEMO, "0").apply();
        }
        try {
            Integer.valueOf(BBApplication.getPreferences().getString(PREF_RECORD_WAV_INC_VOL_CALL, ""));
        } catch (Exception e) {
            BBApplication.getPreferences().edit().putString(PREF_RECORD_WAV_INC_VOL_CALL, "0").apply();
        }
        try {
            Integer.valueOf(BBApplication.getPreferences().getString(PREF_RECORD_WAV_INC_VOL_MEMO, ""));
        } catch (Exception e) {
            BBApplication.getPreferences().edit().putString(PREF_RECORD_WAV_INC_VOL_MEMO, "0").apply();
        }
        try {
            Integer.valueOf(BBApplication.getPreferences().getString(PREF_ABANDON_SHORT_RECORD, ""));
        } catch (Exception e) {
            BBApplication.getPreferences().edit().putString(PREF_ABANDON_SHORT_RECORD, String.valueOf(3)).apply();
        }
        boolean isInvalid = false;
        try {
            // A missing key reads as "", which fails to parse, so it is set to 120 like "150" or
            // "abc". Values of 120 or less are kept.
            int val = Integer.valueOf(BBApplication.getPreferences().getString(PREF_INCOMING_AUTO_DETECT_MAX_TIME, ""));
            if (val > 120) {
                isInvalid = true;
            }
        } catch (Exception e) {
            isInvalid = true;
        }
        if (isInvalid) {
            BBApplication.getPreferences().edit().putString(PREF_INCOMING_AUTO_DETECT_MAX_TIME, String.valueOf(120)).apply();
        }
        isInvalid = false;
        try {
            // Same rule with a cap of 20: "25" and "" both become "20".
            int val = Integer.valueOf(BBApplication.getPreferences().getString(PREF_INCOMING_ANSWERED_STATE_DELAY, ""));
            if (val > 20) {
                isInvalid = true;
            }
        } catch (Exception e) {
            isInvalid = true;
        }
        if (isInvalid) {
            BBApplication.getPreferences().edit().putString(PREF_INCOMING_ANSWERED_STATE_DELAY, String.valueOf(20)).apply();
        }
        isInvalid = false;
        try {
            int val = Integer.valueOf(BBApplication.getPreferences().getString(PREF_OUTGOING_AUTO_DETECT_MAX_TIME, ""));
            if (val > 120) {
                isInvalid = true;
            }
        } catch (Exception e) {
            isInvalid = true;
        }
        if (isInvalid) {
            BBApplication.getPreferences().edit().putString(PREF_OUTGOING_AUTO_DETECT_MAX_TIME, String.valueOf(120)).apply();
        }
        isInvalid = false;
        try {
            int val = Integer.valueOf(BBApplication.getPreferences().getString(PREF_OUTGOING_ANSWERED_STATE_DELAY, ""));
            if (val > 20) {
                isInvalid = true;
            }
        } catch (Exception e) {
            isInvalid = true;
        }
        if (isInvalid) {
            BBApplication.getPreferences().edit().putString(PREF_OUTGOING_ANSWERED_STATE_DELAY, String.valueOf(20)).apply();
        }
    }

    public static boolean isFeatureAvailable() {
        // Constant result. Callers such as updateClipSavePrefs therefore always treat the
        // recording indicator as enabled.
        return true;
    }
    
    public static boolean isStartInputFixEnabled() {
        // The route defaults to "3", so with default values this returns true even while the
        // start-input fix is off.
        boolean fixEnabled = BBApplication.getPreferences().getBoolean(PREF_FIX_START_INPUT, false);
        int tunedRecord = Integer.parseInt(BBApplication.getPreferences().getString(PREF_FIX_TUNE_ROUTE, String.valueOf(3)));
        return (fixEnabled && RecordService.hookState == 1001) || (tunedRecord != 0);
    }
    
    public static boolean isStartInputFixForClipType(int clipType) {
        boolean fixEnabled = BBApplication.getPreferences().getBoolean(PREF_FIX_START_INPUT, false);
        // Applies only to calls (clip type 0), and only with the fix on and hookState at 1001.
        return (fixEnabled && clipType == 0 && RecordService.hookState == 1001);
    }

    public static boolean isEncoderSelectable(int clipFormat) {
        // Only formats 1 and 2 let the user pick an encoder, and never on an emulator.
        return !AppUtils.isEmulator() && (clipFormat == 1 || clipFormat == 2);
    }

    public static boolean isEncoderOverridden(int clipFormat, int encoder) {
        // Example: format 2 with encoder 1 returns true. Format 2 with encoder 3 returns false.
        // Format 3 returns true for any encoder.
        boolean overridden = false;
        if (clipFormat == 3) {
            overridden = true;
        }
        if ((clipFormat == 1 || clipFormat == 2) && encoder == 1) {
            overridden = true;
        }
        return overridden;
    }

    /**
     * Modes 21 to 34 and 61 are always restricted. Mode 60 is restricted while RecordService's
     * readiness flag for it is false. Mode 50 is restricted without the server. Mode 51 is
     * restricted without the server or below API 28.
     */
    public static boolean isRecordModeRestricted(int recordMode, boolean isBBRecServerEnabled) {
        boolean restricted = false;
        if (recordMode >= 21 && recordMode <= 34) {
            restricted = true;
        } else if (recordMode == 61) {
            restricted = true;
        } else if (recordMode == 60 && !RecordService.samsungReady) {
            restricted = true;
        } else if (recordMode == 50 && !isBBRecServerEnabled) {
            restricted = true;
        } else if (recordMode == 51 && (!isBBRecServerEnabled || Build.VERSION.SDK_INT < 28)) {
            restricted = true;
        }
        return restricted;
    }

    public static boolean isRecordModeSpecial(int recordMode) {
        boolean special = false;
        // Modes 31 to 34 fall inside the restricted range 21 to 34 checked by
        // isRecordModeRestricted.
        if (recordMode >= 31 && recordMode <= 34) {
            special = true;
        }
        // Mode 61 counts as special only with the bypass flag set and rootedFormat equal to one of
        // the two listed values, which lie outside the 1 to 5 range tested by
        // isSpecialRecordModeActive.
        if (recordMode == 61 &&
                RecordService.rootedBypassAf && 
                (RecordService.rootedFormat == 33554432 || RecordService.rootedFormat == 50331648)) {
            special = true;
        }
        return special;
    }

    public static boolean isRecordModeRestrictedForDevice(int recordMode, boolean isBBRecServerEnabled) {
        boolean restricted = isRecordModeRestricted(recordMode, isBBRecServerEnabled);
        // Example: mode 50 with the server disabled is restricted by the base rule but not for the
        // device. Mode 51 is freed only on API 28 and later.
        if (recordMode == 50 || (recordMode == 51 && Build.VERSION.SDK_INT >= 28)) {
            restricted = false;
        }
        return restricted;
    }

    public static boolean isOverlayEnabled() {
        // Never shown on devices that isLowRamDevice() reports, whatever the stored value.
        return BBApplication.getPreferences().getBoolean(PREF_RECORD_BUTTON_INCALL_SHOW, true) && !AppUtils.isLowRamDevice();
    }

    public static boolean isFormatFixedForClipType(int clipType, int clipFormat) {
        boolean fixed = false;
        // The format is fixed only for calls on API 21 and later with formats 1, 2, 3 or 6, and
        // only when the nenc feature is present.
        if (RecordService.hasNencFeature() && clipType == 0 && Build.VERSION.SDK_INT >= 21 &&
                (clipFormat == 1 ||
                 clipFormat == 2 ||
                 clipFormat == 3 ||
                 clipFormat == 6)) {
            fixed = true;
        }
        return fixed;
    }
    
    public static boolean isFormatUnrestricted(int clipType, int clipFormat) {
        // Formats 0 and 31 are never restricted. The others are unrestricted only when
        // isFormatFixedForClipType holds.
        return clipFormat == 0 || 
                clipFormat == 31 || 
                isFormatFixedForClipType(clipType, clipFormat);
    }

    public static boolean isRecordModeUnsupported(int recordMode) {
        // True for modes 31 to 34, and for mode 61 when either rooted-format test matches.
        // resolveEncoder then forces -1 and updateCallPrefs hides the format item.
        return (isSpecialRecordModeActive(recordMode) || isRecordModeSpecial(recordMode));
    }

    public static boolean isSpecialRecordModeActive(int recordMode) {
        boolean special = false;
        // Mode 61 with the bypass flag and rootedFormat from 1 to 5. resolveRecordFormat tests
        // this before isRecordModeSpecial, so it yields format 0.
        if (recordMode == 61 && RecordService.rootedBypassAf && 
                (RecordService.rootedFormat >= 1 && RecordService.rootedFormat <= 5)) {
            special = true;
        }
        return special;
    }
    
}
