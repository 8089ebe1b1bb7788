package com.zenrilin.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;
import com.zenrilin.recorder.stub.VendorServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * About, the version check, the licence restore, the licence notices and the Pro / full-version
 * gates, all for an unregistered install against VendorServerStandIn, which always refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

	private Application app;
	private SharedPreferences prefs;
	private VendorServerStandIn server;
	private final List<ActivityController<? extends Activity>> controllers = new ArrayList<ActivityController<? extends Activity>>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		String[] perms = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(perms);
		// Read again: the app read the grants when it started, before the host granted them.
		AppUtils.loadPermissionState(true);
		// The device's Android ID, which identifies it where the IMEI cannot be read.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6789");
		// BBApplication keeps one preferences object for the whole run.
		prefs = BBApplication.getPreferences();
		prefs.edit().clear().commit();
		server = new VendorServerStandIn();
		server.start(0);
		System.setProperty(AboutActivity.SERVER_PROPERTY, server.url());
	}

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> c : controllers) {
			try {
				c.pause().stop().destroy();
			} catch (Exception e) {
			}
		}
		System.clearProperty(AboutActivity.SERVER_PROPERTY);
		server.stop();
	}

	private <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void assertUnregistered() {
		assertEquals("", prefs.getString("pref_item_reg_id", ""));
		assertFalse(RecordService.isRegistered());
		assertFalse(RecordService.isFullVersion());
		assertFalse(RecordService.isProVersion());
		assertTrue(RecordService.isTrialExpired());
	}

	private void sendNetworkChange() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---- About

	@Test
	public void aboutShowsVersionAndNotRegisteredAndOpensUpgradeAndRestore() {
		AboutActivity about = launch(AboutActivity.class, new Intent(app, AboutActivity.class));
		String version = ((TextView) about.findViewById(R.id.textVersion)).getText().toString();
		assertTrue(version, version.contains(AppUtils.getVersionName()));
		assertEquals(about.getString(R.string.about_not_registered),
				((TextView) about.findViewById(R.id.textRegistration)).getText().toString());

		about.findViewById(R.id.buttonRestore).performClick();
		Intent next = shadowOf(about).getNextStartedActivity();
		assertEquals(RestoreLicenseActivity.class.getName(), next.getComponent().getClassName());

		about.findViewById(R.id.buttonUpgrade).performClick();
		next = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, next.getAction());
		assertTrue(next.getDataString(), next.getDataString().contains("call_recorder"));
	}

	// ---- Version check

	@Test
	public void networkChangeSendsOneVersionCheckAndLeavesTheInstallUnregistered() throws Exception {
		sendNetworkChange();
		waitFor(() -> !prefs.getString("pref_item_reg_check_times", "0,0").equals("0,0"));

		List<VendorServerStandIn.Request> sent = server.requests();
		assertEquals(1, sent.size());
		assertTrue(sent.get(0).path.endsWith("/android/ppmob/ver.php"));
		assertEquals("111111111111111", sent.get(0).params.get("imei"));
		assertEquals(String.valueOf(AppUtils.getVersionCode()), sent.get(0).params.get("app_vercode"));
		assertNotNull(sent.get(0).params.get("nonce"));
		assertEquals(AppUtils.getVersionCode(), prefs.getInt("pref_item_server_latest_version", -1));
		assertTrue(prefs.getBoolean("pref_item_chkregstate_urpr_v" + AppUtils.getVersionCode(), false));
		assertUnregistered();

		// A second change inside the two-day window sends nothing.
		sendNetworkChange();
		settle();
		assertEquals(1, server.requests().size());
		assertUnregistered();
	}

	@Test
	public void versionCheckOfAStoredRegistrationAndOfAnUnreachableServer() throws Exception {
		// A registration stored for this device goes out with its id and server token; the
		// reply confirms nothing, so only the retry time advances.
		String device = ImeiHelper.getSlot(0);
		prefs.edit().putString("pref_item_reg_id", device).putString("pref_item_reg_detail", "token-1").apply();
		sendNetworkChange();
		waitFor(() -> !prefs.getString("pref_item_reg_check_times", "0,0").equals("0,0"));
		assertEquals(1, server.requests().size());
		assertEquals(device, server.requests().get(0).params.get("imei"));
		assertEquals("token-1", server.requests().get(0).params.get("server_token"));
		assertTrue(prefs.getString("pref_item_reg_check_times", "").startsWith("0,"));

		// A registration stored for another device sends no request at all.
		prefs.edit().putString("pref_item_reg_id", "another-device").putString("pref_item_reg_check_times", "0,0").apply();
		sendNetworkChange();
		waitFor(() -> "another-device".equals(prefs.getString(AboutActivity.PREF_REG_IMEI, "")));
		settle();
		assertEquals(1, server.requests().size());
		assertFalse(RecordService.isFullVersion());

		// With no server answering, the fallback address is tried too and the check is due again
		// after the two-hour retry window, not after two days.
		prefs.edit().putString("pref_item_reg_id", "").putString("pref_item_reg_check_times", "0,0").apply();
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		System.setProperty(AboutActivity.SERVER_PROPERTY, "http://localhost:" + closedPort);
		sendNetworkChange();
		waitFor(() -> !prefs.getString("pref_item_reg_check_times", "0,0").equals("0,0"));
		assertTrue(prefs.getString("pref_item_reg_check_times", "").startsWith("0,"));
		assertFalse(prefs.getBoolean("pref_item_chkregstate_urpr_v" + AppUtils.getVersionCode(), false));
		assertUnregistered();
	}

	// ---- Licence restore

	@Test
	public void restoreWithAnOrderNumberShowsTheRefusalAndRegistersNothing() throws Exception {
		RestoreLicenseActivity restore = launch(RestoreLicenseActivity.class, new Intent(app, RestoreLicenseActivity.class));
		((RadioButton) restore.findViewById(R.id.radioGoogle)).setChecked(true);
		restore.findViewById(R.id.buttonOk).performClick();

		// An empty order number is refused before sending.
		restore.findViewById(R.id.buttonOk).performClick();
		settle();
		assertEquals(0, server.requests().size());

		((EditText) restore.findViewById(R.id.editIdentity)).setText("GPA.1234-5678");
		restore.findViewById(R.id.buttonOk).performClick();
		waitFor(() -> restore.findViewById(R.id.textRestoreResult) != null
				&& restore.findViewById(R.id.textRestoreResult).isShown());

		VendorServerStandIn.Request sent = server.requests().get(0);
		assertTrue(sent.path.endsWith("/android/ppmob/restore2.php"));
		assertEquals("1", sent.params.get("purchase_channel"));
		assertEquals("GPA.1234-5678", sent.params.get("order_number"));
		assertEquals(ImeiHelper.getSlot(0), sent.params.get("machineid"));
		assertEquals(AboutActivity.imeiDigest(ImeiHelper.getSlot(0)), sent.params.get("machineid_digest"));
		String result = ((TextView) restore.findViewById(R.id.textRestoreResult)).getText().toString();
		assertTrue(result, result.startsWith(restore.getString(R.string.restore_err_restore)));
		assertTrue(result, result.contains("No licence can be restored"));
		assertUnregistered();
	}

	@Test
	public void restoreChannelsCheckTheirInput() throws Exception {
		// {radio, channel number, refused entry, accepted entry, field sent}
		Object[][] channels = {
				{R.id.radioTaobao, "3", " ", "TB-42", "order_number"},
				{R.id.radioPayPal, "2", "a@b", "buyer@mail.example", "email"},
				{R.id.radioAvangate, "4", "buyer.mail.example", "buyer@mail.example", "email"},
				{R.id.radioOther, "5", "", "buyer@mail.example", "email"},
		};
		for (Object[] channel : channels) {
			RestoreLicenseActivity restore = launch(RestoreLicenseActivity.class, new Intent(app, RestoreLicenseActivity.class));
			((RadioButton) restore.findViewById((Integer) channel[0])).setChecked(true);
			restore.findViewById(R.id.buttonOk).performClick();
			int before = server.requests().size();

			((EditText) restore.findViewById(R.id.editIdentity)).setText((String) channel[2]);
			restore.findViewById(R.id.buttonOk).performClick();
			settle();
			assertEquals("refused " + channel[1], before, server.requests().size());

			((EditText) restore.findViewById(R.id.editIdentity)).setText((String) channel[3]);
			restore.findViewById(R.id.buttonOk).performClick();
			waitFor(() -> server.requests().size() > before);
			VendorServerStandIn.Request sent = server.requests().get(before);
			assertEquals(channel[1], sent.params.get("purchase_channel"));
			assertEquals(channel[3], sent.params.get((String) channel[4]));
			waitFor(() -> restore.findViewById(R.id.textRestoreResult) != null);
		}
		assertUnregistered();
	}

	// ---- Licence notices after a save

	@Test
	public void licenceNoticesShowAsTheStoredStateSays() throws Exception {
		// Unregistered and never asked: the update notice; either answer stores the version.
		ConfirmSaveClipActivity.showIfNeeded(null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		ConfirmSaveClipActivity notice = launch(ConfirmSaveClipActivity.class, intent);
		assertEquals(notice.getString(R.string.confirm_update_to_new_version),
				((TextView) notice.findViewById(R.id.textMsg)).getText().toString());
		// On API 11 and later OK is the view with id buttonRight; it opens the download page.
		notice.findViewById(R.id.buttonRight).performClick();
		assertTrue(notice.isFinishing());
		assertEquals(AppUtils.getVersionCode(), prefs.getInt(ConfirmSaveClipActivity.PREF_LUAT_KEY, 0));
		assertEquals(Intent.ACTION_VIEW, shadowOf(notice).getNextStartedActivity().getAction());
		controllers.remove(controllers.size() - 1).pause().stop().destroy();
		settle();

		// Answered for this version: nothing to show.
		shadowOf(app).clearNextStartedActivities();
		ConfirmSaveClipActivity.showIfNeeded(null);
		assertNull(shadowOf(app).getNextStartedActivity());

		// A newer version that the version check reported: asked again.
		prefs.edit().putInt("pref_item_server_latest_version", AppUtils.getVersionCode() + 1).apply();
		ConfirmSaveClipActivity.showIfNeeded(null);
		assertNotNull(shadowOf(app).getNextStartedActivity());
		shadowOf(app).clearNextStartedActivities();

		// A registration stored for another device: the transfer notice.
		prefs.edit().putString("pref_item_reg_id", "another-device").apply();
		ConfirmSaveClipActivity.showIfNeeded(null);
		intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		notice = launch(ConfirmSaveClipActivity.class, intent);
		assertEquals(notice.getString(R.string.msg_tips_license_can_be_transferred),
				((TextView) notice.findViewById(R.id.textMsg)).getText().toString());
		notice.findViewById(R.id.buttonOk).performClick();
		assertTrue(prefs.getBoolean("pref_item_license_transfer_pending", false));
		assertFalse(RecordService.isFullVersion());
	}

	// ---- Gates

	@Test
	public void proAndFullVersionGatesStayClosedWhenUnregistered() {
		AdvancedSearchActivity search = launch(AdvancedSearchActivity.class, new Intent(app, AdvancedSearchActivity.class));
		assertEquals(View.VISIBLE, search.findViewById(R.id.textProVersionOnly).getVisibility());
		search.findViewById(R.id.buttonRight).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(search.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(search.getString(R.string.pro_version_only_long1), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AboutActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		EnableAutoRecordCallsActivity auto = launch(EnableAutoRecordCallsActivity.class, new Intent(app, EnableAutoRecordCallsActivity.class));
		assertEquals(View.GONE, auto.findViewById(R.id.buttonEnable).getVisibility());
		assertEquals(View.VISIBLE, auto.findViewById(R.id.buttonUpgrade).getVisibility());
		auto.findViewById(R.id.buttonUpgrade).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(auto).getNextStartedActivity().getComponent().getClassName());
	}
}
