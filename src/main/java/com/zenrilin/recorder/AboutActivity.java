package com.zenrilin.recorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.cts.zenrilin.recorder.R;

import java.net.URLEncoder;

/**
 * Shows the app version and the registration state, with the way to upgrade and to restore a
 * purchase. Its static members keep the registration that the licence server returned and build
 * the registration parameters of the version check.
 */
public class AboutActivity extends ActionBarFragmentActivity {

	/**
	 * Java system property holding a base address such as "http://localhost:8080". When set, it
	 * replaces the scheme and host of the version and licence server addresses; unset, the
	 * addresses stay as written.
	 */
	public static final String SERVER_PROPERTY = "zenrilin.server";

	/**
	 * The stored registration. Only storeRegistration writes it, from a licence server's reply;
	 * an empty PREF_REG_ID means not registered.
	 */
	public static final String PREF_REG_KIND = "pref_item_reg_kind";
	public static final String PREF_REG_ID = "pref_item_reg_id";
	public static final String PREF_REG_SUMMARY = "pref_item_reg_summary";
	public static final String PREF_REG_DETAIL = "pref_item_reg_detail";

	/**
	 * The device identifier used by the last version check.
	 */
	public static final String PREF_REG_IMEI = "pref_item_reg_imei";

	private static volatile boolean needRefresh = false;

	private ButtonClickListener clickListener = new ButtonClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_about_activity);
		((Button)findViewById(R.id.buttonUpgrade)).setOnClickListener(clickListener);
		((Button)findViewById(R.id.buttonRestore)).setOnClickListener(clickListener);

		needRefresh = false;
		showState();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A restored licence is shown when the screen comes back.
		if (needRefresh) {
			needRefresh = false;
			showState();
		}
	}

	private void showState() {
		((TextView)findViewById(R.id.textVersion)).setText(
				getString(R.string.about_version).replace("%s", AppUtils.getVersionName()));

		String regId = BBApplication.getPreferences().getString(PREF_REG_ID, "");
		boolean registered = (regId.length() > 0);
		TextView regView = (TextView)findViewById(R.id.textRegistration);
		if (registered) {
			regView.setText(getString(R.string.about_registered) + " " + loadRegisterInfo(regId)[0]);
		} else {
			regView.setText(R.string.about_not_registered);
		}
		int visibility = (registered ? View.GONE : View.VISIBLE);
		findViewById(R.id.buttonUpgrade).setVisibility(visibility);
		findViewById(R.id.buttonRestore).setVisibility(visibility);
	}

	private class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.buttonRestore) {
				startActivity(new Intent(AboutActivity.this, RestoreLicenseActivity.class));

			} else if (view.getId() == R.id.buttonUpgrade) {
				// The same pages as the update notice of ConfirmSaveClipActivity
				String uri;
				if (AppUtils.isGooglePlayBuild() && AppUtils.isPlayStoreInstalled()) {
					uri = "market://details?id=com.example.recorder";
				} else {
					uri = AppUtils.getLocaleString().startsWith("zh")
							? "https://www.vendor.example/android/call_recorder_cn.html"
							: "https://www.vendor.example/android/call_recorder.html";
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Points a server address at SERVER_PROPERTY when it is set, keeping the path:
	 * "https://www.vendor.example/android/ppmob/ver.php" with "http://localhost:8080" gives
	 * "http://localhost:8080/android/ppmob/ver.php".
	 */
	public static String serverUrl(String link) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.length() == 0) {
			return link;
		}
		return server + link.substring(link.indexOf('/', link.indexOf("://") + 3));
	}

	/**
	 * Keeps the device identifier used by the last version check.
	 */
	public static void saveImei(String deviceId) {
		BBApplication.getPreferences().edit().putString(PREF_REG_IMEI, (deviceId == null ? "" : deviceId)).apply();
	}

	/**
	 * Stores a licence that the licence server restored: the machine id that the restore request
	 * sent (ImeiHelper.getSlot(0)) becomes the registration id, with the server's summary and
	 * detail.
	 */
	public static void storeRegistration(int kind, String summary, String detail) {
		BBApplication.getPreferences().edit()
			.putInt(PREF_REG_KIND, kind)
			.putString(PREF_REG_ID, ImeiHelper.getSlot(0))
			.putString(PREF_REG_SUMMARY, (summary == null ? "" : summary))
			.putString(PREF_REG_DETAIL, (detail == null ? "" : detail))
			.apply();
	}

	/**
	 * Returns {summary, detail} stored for the registration id, where the detail is the server
	 * token that the version check sends back; {"", ""} for any other id. Never null.
	 */
	public static String[] loadRegisterInfo(String deviceId) {
		SharedPreferences prefs = BBApplication.getPreferences();
		String regId = prefs.getString(PREF_REG_ID, "");
		if (deviceId == null || regId.length() == 0 || !deviceId.equals(regId)) {
			return new String[] {"", ""};
		}
		return new String[] {prefs.getString(PREF_REG_SUMMARY, ""), prefs.getString(PREF_REG_DETAIL, "")};
	}

	/**
	 * Marks that the registration state is to be shown again when the About screen resumes.
	 */
	public static void setNeedRefresh() {
		needRefresh = true;
	}

	/**
	 * The form-encoded body of the version check: the device id, the server token, the version
	 * code and the request nonce.
	 */
	public static String buildRegisterParams(String imei, String serverToken, int appVersion, int progress) {
		StringBuilder builder = new StringBuilder(128);
		try {
			builder.append("imei=" + URLEncoder.encode((imei == null ? "" : imei), "UTF-8"));
			builder.append("&");
			builder.append("server_token=" + URLEncoder.encode((serverToken == null ? "" : serverToken), "UTF-8"));
			builder.append("&");
			builder.append("app_vercode=" + appVersion);
			builder.append("&");
			builder.append("nonce=" + progress);
		} catch (Exception e) {}
		return builder.toString();
	}

	/**
	 * The certificate trusted for the fallback version server on API 23 and lower. None ships with
	 * the app, so that request fails there (SecurePostSender.createTrustedConnection returns null).
	 */
	public static String loadCertificate() {
		return null;
	}

	/**
	 * MD5 hex of the install time; hex, so it is sent without URL encoding.
	 */
	public static String installTimeDigest(long installTime) {
		return AppUtils.md5Hex(String.valueOf(installTime));
	}

	/**
	 * MD5 hex of the machine id.
	 */
	public static String imeiDigest(String machineId) {
		return AppUtils.md5Hex(machineId);
	}
}
