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
        for (String name : new String[] {"preferences", "context", "handler"}) {
            Field f = BBApplication.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Method update = BBApplication.class.getDeclaredMethod("updateContext", android.content.Context.class, boolean.class);
        update.setAccessible(true);
        update.invoke(null, app, true);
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
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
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
}
