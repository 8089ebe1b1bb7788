package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app caches its context, handler and preferences in statics that outlive a test's
        // application; each test starts its own, as a new process would.
        AppProcess.end();
        Method update = BBApplication.class.getDeclaredMethod("updateContext", android.content.Context.class, boolean.class);
        update.setAccessible(true);
        update.invoke(null, app, true);
        for (Class<?> c : new Class<?>[] {ConfirmSaveClipActivity.class, DoNotShowAgainActivity.class}) {
            Field f = c.getDeclaredField(c == ConfirmSaveClipActivity.class ? "isResumed" : "resumed");
            f.setAccessible(true);
            f.set(null, false);
        }
        AppUtils.loadPermissionState(true);
        prefs = BBApplication.getPreferences();
        prefs.edit().clear().putInt("pref_item_disclaimer", 1).commit();
        StorageManager.refreshStorage();
        ConfirmSaveClipActivity.removeDialogs(9);
    }

    private ActivityController<SettingsActivity> open(String action) {
        Intent intent = new Intent(app, SettingsActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static boolean shown(PreferenceActivity a, String key) {
        return a.getPreferenceScreen().findPreference(key) != null;
    }

    /** Clicks the item as the user does: through the page's list. */
    private static void click(PreferenceActivity a, Preference pref) {
        idle();
        ListView lv = a.getListView();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) == pref) {
                lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
                idle();
                return;
            }
        }
        fail("not on the page: " + pref.getKey());
    }

    private static void click(PreferenceActivity a, String key) {
        Preference pref = a.getPreferenceScreen().findPreference(key);
        assertNotNull(key, pref);
        click(a, pref);
    }

    /** Opens a list item's dialog and picks the entry with the given value. */
    private static void pick(PreferenceActivity a, String key, String value) {
        click(a, key);
        ListPreference lp = (ListPreference) a.getPreferenceScreen().findPreference(key);
        int index = Arrays.asList(lp.getEntryValues()).indexOf(value);
        assertTrue(key + " offers " + value, index >= 0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = d.getListView();
        lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
        idle();
    }

    private static List<CharSequence> offered(PreferenceActivity a, String key) {
        click(a, key);
        ListPreference lp = (ListPreference) a.getPreferenceScreen().findPreference(key);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        return Arrays.asList(lp.getEntryValues());
    }

    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            idle();
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent nextStarted(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i != null ? i : nextStarted();
    }

    @Test
    public void settingsButtonOpensEachPageWithItsItems() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.buttonSettings).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity header = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        for (String key : new String[] {"pref_item_language", "pref_item_voip_recording", "pref_item_set_default_settings"}) {
            assertTrue(key, shown(header, key));
        }
        // The header's items open the other pages by action.
        PreferenceScreen screen = header.getPreferenceScreen();
        assertEquals("CATEGORY_APP", screen.getPreference(0).getIntent().getAction());

        String[][] pages = {
            {"CATEGORY_APP", "pref_item_clip_save_drive", "pref_item_clip_save_folder2_app", "pref_item_standby_indicator_icon",
                "pref_item_recording_indicator_icon", "pref_item_use_dark_theme", "pref_item_privacy_policy", "pref_cat_backup_cloud"},
            {"CATEGORY_CALL", "pref_item_record_source_call", "pref_item_record_format_call", "pref_item_recordings_silent",
                "pref_cat_manu_record_calls", "pref_cat_auto_record_calls", "pref_cat_incoming", "pref_cat_outgoing"},
            {"CATEGORY_MEMO", "pref_item_record_format_memo", "pref_item_max_space_limited_memo", "pref_cat_memo_record_button"},
            {"CATEGORY_APP_CLOUD", "pref_item_backup_cloud_drive"},
            {"CATEGORY_CALL_MANU_REC", "pref_item_record_button_incall_show", "pref_item_record_button_incall_press", "pref_item_record_calls_hotkey"},
            {"CATEGORY_CALL_AUTO_REC", "pref_item_auto_record_calls"},
            {"CATEGORY_CALL_INCOMING", "pref_item_incoming_auto_detect", "pref_item_incoming_auto_detect_max_time"},
            {"CATEGORY_CALL_OUTGOING", "pref_item_outgoing_auto_detect", "pref_item_outgoing_auto_detect_max_time", "pref_item_outgoing_begin_upon_offhook"},
            {"CATEGORY_CALL_FIX_ISSUES", "pref_item_fix_nsec", "pref_item_fix_install_options"},
            {"CATEGORY_MEMO_RECORD_BUTTON", "pref_item_record_button_inapp_show", "pref_item_record_button_inapp_press", "pref_item_record_button_widget_press"},
        };
        for (String[] page : pages) {
            SettingsActivity a = open(page[0]).get();
            for (int i = 1; i < page.length; i++) {
                assertTrue(page[0] + " " + page[i], shown(a, page[i]));
            }
        }
        // The answered-state delay replaces the detection time when auto detect is turned off, and
        // the value it stores is the one the call handling reads.
        SettingsActivity incoming = open("CATEGORY_CALL_INCOMING").get();
        click(incoming, "pref_item_incoming_auto_detect");
        assertFalse(prefs.getBoolean("pref_item_incoming_auto_detect", true));
        assertTrue(shown(incoming, "pref_item_incoming_answered_state_delay"));
        assertFalse(shown(incoming, "pref_item_incoming_auto_detect_max_time"));
        ((android.preference.EditTextPreference) incoming.getPreferenceScreen()
                .findPreference("pref_item_incoming_answered_state_delay")).setText("7");
        assertEquals(7, SettingsActivity.getIncomingAnsweredStateDelay(false));
    }

    @Test
    public void autoRecordUnregisteredOffersTestModeAndUpgrade() {
        SettingsActivity page = open("CATEGORY_CALL_AUTO_REC").get();
        Preference mode = page.getPreferenceScreen().findPreference("pref_item_auto_record_calls");
        assertFalse(mode.isEnabled());
        assertFalse(shown(page, "pref_item_include_list"));

        Preference enable = page.getPreferenceScreen().getPreference(0);
        assertEquals(EnableAutoRecordCallsActivity.class.getName(), enable.getIntent().getComponent().getClassName());
        EnableAutoRecordCallsActivity dialog = Robolectric.buildActivity(EnableAutoRecordCallsActivity.class, enable.getIntent()).setup().get();
        assertEquals(View.GONE, dialog.findViewById(R.id.buttonEnable).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.buttonUpgrade).getVisibility());
        assertFalse(dialog.findViewById(R.id.buttonStopTest).isEnabled());
        dialog.findViewById(R.id.buttonStartTest).performClick();
        assertTrue(prefs.getBoolean("pref_item_auto_record_calls_enabled", false));
        assertTrue(RecordService.isAutoRecordCallsEnabled());
        assertTrue(dialog.isFinishing());

        EnableAutoRecordCallsActivity again = Robolectric.buildActivity(EnableAutoRecordCallsActivity.class, enable.getIntent()).setup().get();
        assertFalse(again.findViewById(R.id.buttonStartTest).isEnabled());
        again.findViewById(R.id.buttonUpgrade).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The upgrade leaves the setting as it was.
        assertTrue(prefs.getBoolean("pref_item_auto_record_calls_enabled", false));

        // Back on the page the mode can be chosen; include shows the include list, exclude the other.
        page = open("CATEGORY_CALL_AUTO_REC").get();
        assertTrue(page.getPreferenceScreen().findPreference("pref_item_auto_record_calls").isEnabled());
        pick(page, "pref_item_auto_record_calls", "1");
        assertEquals("1", prefs.getString("pref_item_auto_record_calls", ""));
        assertTrue(shown(page, "pref_item_include_list"));
        assertFalse(shown(page, "pref_item_exclude_list"));
        pick(page, "pref_item_auto_record_calls", "2");
        assertTrue(shown(page, "pref_item_exclude_list"));
        assertFalse(shown(page, "pref_item_include_list"));
    }

    @Test
    public void resetRestoresDefaultsAndKeepsAutoRecord() throws Exception {
        SettingsActivity header = open(null).get();
        prefs.edit().putString("pref_item_record_format_call", "0").putString("pref_item_record_encoder_memo", "2")
                .putString("pref_item_auto_record_calls", "2").putBoolean("pref_item_auto_record_calls_enabled", true)
                .putString("pref_item_language", "de").putString("pref_item_abandon_short_record", "9").apply();
        click(header, "pref_item_set_default_settings");
        positive();
        assertEquals("31", prefs.getString("pref_item_record_format_call", ""));
        assertEquals("1", prefs.getString("pref_item_record_encoder_memo", ""));
        assertEquals("0", prefs.getString("pref_item_auto_record_calls", ""));
        assertEquals("3", prefs.getString("pref_item_abandon_short_record", ""));
        assertFalse(prefs.contains("pref_item_language"));
        assertTrue(prefs.getBoolean("pref_item_auto_record_calls_enabled", false));
        // The reset is confirmed with a second dialog.
        assertEquals(app.getString(R.string.msg_set_default_settings_ok),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void hotkeyNeedsTheAccessibilityService() {
        prefs.edit().putBoolean("pref_item_record_calls_hotkey", true).apply();
        SettingsActivity page = open("CATEGORY_CALL_MANU_REC").get();
        // Forced off while the service is off.
        assertFalse(prefs.getBoolean("pref_item_record_calls_hotkey", true));
        click(page, "pref_item_record_calls_hotkey");
        assertFalse(prefs.getBoolean("pref_item_record_calls_hotkey", true));
        positive();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted(page).getAction());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + RecordService.HotkeyService.class.getName());
        click(page, "pref_item_record_calls_hotkey");
        assertTrue(prefs.getBoolean("pref_item_record_calls_hotkey", false));
    }

    @Test
    public void helpAndPolicyLinksOpenTheBrowser() {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE);
        AppUtils.loadPermissionState(true);
        SettingsActivity appPage = open("CATEGORY_APP").get();
        click(appPage, "pref_item_privacy_policy");
        positive();
        Intent view = nextStarted(appPage);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.app-vendor.example/privacy_policy.html", view.getDataString());

        SettingsActivity header = open(null).get();
        click(header, "pref_item_voip_recording");
        positive();
        view = nextStarted(header);
        assertEquals("https://www.app-vendor.example/android/voip_call_recorder.html", view.getDataString());

        SettingsActivity call = open("CATEGORY_CALL").get();
        click(call, "pref_item_recordings_silent");
        positive();
        view = nextStarted(call);
        assertEquals("https://www.app-vendor.example/android/call_recorder_troubleshooting.html#id009", view.getDataString());
    }

    @Test
    public void recordSourceAndFormatListsOfferWhatTheDeviceHasAndRecordingUsesTheChoice() {
        SettingsActivity call = open("CATEGORY_CALL").get();
        // Restricted modes (23, and 60 without the Samsung engine) are left out.
        assertEquals(Arrays.asList("1", "5", "7", "11", "12", "50", "51"), offered(call, "pref_item_record_source_call"));
        pick(call, "pref_item_record_source_call", "7");
        assertEquals("7", prefs.getString("pref_item_record_source_call", ""));
        pick(call, "pref_item_record_format_call", "0");
        assertEquals("0", prefs.getString("pref_item_record_format_call", ""));
        // What RecordService resolves for the next call recording is the choice.
        assertEquals(0, SettingsActivity.resolveRecordFormat(0, 7, Integer.parseInt(prefs.getString("pref_item_record_format_call", ""))));
        assertFalse(shown(call, "pref_item_record_hardware_rate"));
        // Modes 50/51 record through the fix component: only WAV and MP3 remain, and the hardware
        // items appear.
        pick(call, "pref_item_record_source_call", "50");
        assertEquals(Arrays.asList("0", "31"), offered(call, "pref_item_record_format_call"));
        assertTrue(shown(call, "pref_item_record_hardware_rate"));

        SettingsActivity memo = open("CATEGORY_MEMO").get();
        List<CharSequence> memoFormats = offered(memo, "pref_item_record_format_memo");
        assertTrue(memoFormats.containsAll(Arrays.asList("0", "1", "2", "3", "31")));
        pick(memo, "pref_item_record_format_memo", "3");
        assertEquals("3", prefs.getString("pref_item_record_format_memo", ""));
        int source = Integer.parseInt(prefs.getString("pref_item_record_source_memo", "1"));
        assertEquals(3, SettingsActivity.resolveRecordFormat(1, source, 3));
        // AMR has no encoder choice and no WAV rate.
        assertFalse(shown(memo, "pref_item_record_encoder_memo"));
        assertFalse(shown(memo, "pref_item_record_wav_rate_memo"));
    }

    @Test
    public void folderPickerGoesUpIntoAndCreatesFoldersAndTheChoiceIsStored() throws Exception {
        SettingsActivity page = open("CATEGORY_APP").get();
        java.io.File primary = new java.io.File(StorageManager.getPrimary().folderPath);
        java.io.File music = new java.io.File(primary, "Music");
        assertTrue(new java.io.File(music, "Calls").mkdirs());
        // Drive 0 is not offered from Android 11; its folder item is still the page's.
        Field item = SettingsActivity.class.getDeclaredField("clipSaveFolderPreference");
        item.setAccessible(true);
        page.onSummaryPreferenceClick((Preference) item.get(page));
        Intent pickIntent = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(FolderPickerActivity.class.getName(), pickIntent.getComponent().getClassName());

        final FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, pickIntent).setup().get();
        final TextView selected = picker.findViewById(R.id.textSelectedFolder);
        waitFor(() -> primary.getPath().equals(selected.getText().toString()) && picker.getListView().getAdapter() != null);
        pickRow(picker, "Music");
        waitFor(() -> music.getPath().equals(selected.getText().toString()) && picker.getListView().getAdapter() != null);
        pickRow(picker, "Calls");
        waitFor(() -> selected.getText().toString().endsWith("Calls") && picker.getListView().getAdapter() != null);
        pickRow(picker, app.getString(R.string.directorychooser_uplevel));
        waitFor(() -> music.getPath().equals(selected.getText().toString()) && picker.getListView().getAdapter() != null);
        picker.findViewById(R.id.buttonNewFolder).performClick();
        positive();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(nameDialog).getView()).setText("Rec");
        positive();
        assertTrue(new java.io.File(music, "Rec").isDirectory());
        waitFor(() -> picker.getListView().getAdapter() != null && picker.getListView().getAdapter().getCount() == 3);
        picker.findViewById(R.id.buttonRight).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("0|" + music.getPath() + "|", result.getStringExtra("result"));

        // The settings page stores the picked folder where the storage reads it, also on the
        // phone's own storage.
        shadowOf(page).receiveResult(pickIntent, Activity.RESULT_OK, result);
        assertEquals(music.getPath(), prefs.getString("pref_item_clip_save_folder", ""));
        prefs.edit().putString("pref_item_clip_save_drive", "0").apply();
        StorageManager.refreshStorage();
        assertEquals(music.getPath(), StorageManager.getInstance().folderPath);
    }

    private static void pickRow(FolderPickerActivity picker, String name) {
        ListView lv = picker.getListView();
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (name.equals(ad.getItem(i))) {
                lv.performItemClick(ad.getView(i, null, lv), i, i);
                return;
            }
        }
        fail("no row " + name);
    }

    @Test
    public void leavingTheAppPageWithANewPlaceOffersToMoveTheRecordings() throws Exception {
        ActivityController<SettingsActivity> controller = open("CATEGORY_APP");
        assertEquals("3", prefs.getString("pref_item_clip_save_drive", ""));
        java.io.File old = new java.io.File(AppUtils.getExternalFilesPath());
        assertTrue(old.isDirectory() || old.mkdirs());
        assertTrue(new java.io.File(old, "call1.mp3").createNewFile());
        assertTrue(new java.io.File(old, "call2.wav").createNewFile());
        prefs.edit().putString("pref_item_clip_save_drive", "2")
                .putString("pref_item_clip_save_folder2_saf_uri", "content://com.example.docs/tree/rec").apply();
        controller.pause().stop().destroy();
        Intent[] move = new Intent[1];
        waitFor(() -> (move[0] = nextStarted(controller.get())) != null);
        assertEquals(MoveFileActivity.class.getName(), move[0].getComponent().getClassName());
        assertEquals("3|" + old.getPath() + "|", move[0].getStringExtra("iff"));
        assertTrue(move[0].getStringExtra("mdt").contains("2"));
        assertFalse(move[0].getBooleanExtra("acf", true));
        MoveFileActivity mover = Robolectric.buildActivity(MoveFileActivity.class, move[0]).setup().get();
        assertEquals(move[0].getStringExtra("mdt"), ((TextView) mover.findViewById(R.id.textMessage)).getText().toString());
    }

    @Test
    public void themeAndLanguageChangesAskToRestartAndTranslatorsAreCredited() throws Exception {
        ActivityController<SettingsActivity> appPage = open("CATEGORY_APP");
        click(appPage.get(), "pref_item_use_dark_theme");
        assertFalse(prefs.getBoolean("pref_item_use_dark_theme", true));
        appPage.pause().stop().destroy();
        assertEquals(app.getString(R.string.msg_theme_changed), queuedMessage());

        ActivityController<SettingsActivity> header = open(null);
        assertEquals(Arrays.asList(LanguageManager.getLanguageCodes()), offered(header.get(), "pref_item_language"));
        String other = LanguageManager.getLanguageCodes()[1];
        pick(header.get(), "pref_item_language", other);
        assertEquals(other, LanguageManager.getSavedLanguage());
        click(header.get(), "pref_item_translators");
        assertEquals(LanguageManager.buildTranslatorCredits().toString(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        header.pause().stop().destroy();
        assertEquals(app.getString(R.string.msg_language_changed), queuedMessage());
    }

    /** Shows the head of the dialog queue and returns its text. */
    private String queuedMessage() {
        ActivityController<ConfirmSaveClipActivity> shown = Robolectric.buildActivity(ConfirmSaveClipActivity.class).setup();
        String text = ((TextView) shown.get().findViewById(R.id.textMsg)).getText().toString();
        // Its one button shows and answers it.
        View ok = shown.get().findViewById(R.id.buttonOk);
        assertTrue(ok.isShown());
        ok.performClick();
        assertTrue(shown.get().isFinishing());
        ConfirmSaveClipActivity.removeDialogs(9);
        shown.pause().stop().destroy();
        return text;
    }

    @Test
    public void notificationIndicatorsFollowTheirChannelsAndTextIsKept() {
        NotificationActivity.setupChannels();
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        android.app.NotificationChannel standby = nm.getNotificationChannel(NotificationActivity.getStandbyChannelId());
        assertTrue(standby.getId().startsWith("BBChnStandby"));
        assertEquals(android.app.NotificationManager.IMPORTANCE_LOW, standby.getImportance());
        assertTrue(NotificationActivity.getRecordingChannelId().startsWith("BBChnRecording"));

        SettingsActivity page = open("CATEGORY_APP").get();
        assertTrue(shown(page, "pref_item_standby_indicator_icon"));
        assertTrue(shown(page, "pref_item_recording_indicator_icon"));
        // From Oreo the channels replace the on/off items, and from Nougat the custom text.
        assertFalse(shown(page, "pref_item_standby_indicator"));
        assertFalse(shown(page, "pref_item_indicator_text"));
        pick(page, "pref_item_recording_indicator_icon", "2");
        assertEquals("2", prefs.getString("pref_item_recording_indicator_icon", ""));
        click(page, "pref_item_notification_settings");
        Intent settings = nextStarted(page);
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));

        // A standby channel the user silenced hides its icon item.
        standby.setImportance(android.app.NotificationManager.IMPORTANCE_NONE);
        nm.createNotificationChannel(standby);
        assertFalse(shown(open("CATEGORY_APP").get(), "pref_item_standby_indicator_icon"));

        IndicatorTextChangeActivity text = Robolectric.buildActivity(IndicatorTextChangeActivity.class).setup().get();
        ((TextView) text.findViewById(R.id.editLine1)).setText("  Recorder ready ");
        ((TextView) text.findViewById(R.id.editLine2)).setText("Private");
        text.findViewById(R.id.buttonOk).performClick();
        assertEquals("Recorder ready", prefs.getString("pref_item_indicator_text_line1", ""));
        IndicatorTextChangeActivity again = Robolectric.buildActivity(IndicatorTextChangeActivity.class).setup().get();
        assertEquals("Private", ((TextView) again.findViewById(R.id.editLine2)).getText().toString());
        ((TextView) again.findViewById(R.id.editLine2)).setText("changed");
        again.findViewById(R.id.buttonCancel).performClick();
        assertEquals("Private", prefs.getString("pref_item_indicator_text_line2", ""));
    }

    @Test
    public void recordButtonAndWidgetPressModesAndHelpScreens() {
        SettingsActivity manual = open("CATEGORY_CALL_MANU_REC").get();
        Intent help = manual.getPreferenceScreen().getPreference(0).getIntent();
        assertEquals(HowToManuRecordCallsActivity.class.getName(), help.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(HowToManuRecordCallsActivity.class, help).setup().get().isFinishing());
        pick(manual, "pref_item_record_button_incall_press", "2");
        assertEquals("2", prefs.getString("pref_item_record_button_incall_press", ""));

        SettingsActivity button = open("CATEGORY_MEMO_RECORD_BUTTON").get();
        Intent widget = button.getPreferenceScreen().findPreference("pref_item_record_button_widget_add").getIntent();
        AddWidgetActivity add = Robolectric.buildActivity(AddWidgetActivity.class, widget).setup().get();
        assertNotNull(((android.widget.ImageView) add.findViewById(R.id.imageRecordButtonHomeScreen)).getDrawable());
        pick(button, "pref_item_record_button_widget_press", "1");
        assertEquals("1", prefs.getString("pref_item_record_button_widget_press", ""));
        click(button, "pref_item_record_button_inapp_show");
        assertFalse(prefs.getBoolean(SettingsActivity.PREF_RECORD_BUTTON_INAPP_SHOW, true));
    }

    @Test
    public void queuedDialogsShowOnceAndDoNotShowAgainIsKept() throws Exception {
        // Without a network the link queues one error dialog, however often it is tapped.
        SettingsActivity header = open(null).get();
        for (int i = 0; i < 2; i++) {
            click(header, "pref_item_voip_recording");
            positive();
        }
        ActivityController<ConfirmSaveClipActivity> shown = Robolectric.buildActivity(ConfirmSaveClipActivity.class).setup();
        assertEquals(app.getString(R.string.msg_network_error), ((TextView) shown.get().findViewById(R.id.textMsg)).getText().toString());
        shown.get().findViewById(R.id.buttonOk).performClick();
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        // Shown once: nothing of it is left in the queue.
        ConfirmSaveClipActivity next = Robolectric.buildActivity(ConfirmSaveClipActivity.class).setup().get();
        assertTrue(next.isFinishing() || !app.getString(R.string.msg_network_error).equals(
                ((TextView) next.findViewById(R.id.textMsg)).getText().toString()));

        final Boolean[] kept = new Boolean[1];
        View.OnClickListener no = v -> kept[0] = (Boolean) v.getTag();
        DoNotShowAgainActivity.enqueue(header, false, null, "Notice", false, false, true, "Yes", "No", null, no);
        DoNotShowAgainActivity.enqueue(header, false, null, "Notice", false, false, true, "Yes", "No", null, no);
        Intent notice = nextStarted(header);
        assertEquals(DoNotShowAgainActivity.class.getName(), notice.getComponent().getClassName());
        ActivityController<DoNotShowAgainActivity> dialogController = Robolectric.buildActivity(DoNotShowAgainActivity.class, notice).setup();
        DoNotShowAgainActivity dialog = dialogController.get();
        assertEquals("Notice", ((TextView) dialog.findViewById(R.id.textMsg)).getText().toString());
        ((android.widget.CheckBox) dialog.findViewById(R.id.chkDoNotShowAgain)).setChecked(true);
        dialog.findViewById(R.id.buttonLeft).performClick();
        assertEquals(Boolean.TRUE, kept[0]);
        dialogController.pause().stop().destroy();
        assertTrue(Robolectric.buildActivity(DoNotShowAgainActivity.class, notice).setup().get().isFinishing());
    }
}
