package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Reads the phone slots' device identifiers, the input of the registration requests.
 */
public class ImeiHelper {

	/**
	 * Fifteen zeros mean that the device is not identified; VersionCheck then skips its check.
	 */
	private static final String NO_DEVICE_ID = "000000000000000";

	/**
	 * Number of phone slots; 1 where the platform cannot tell.
	 */
	public static int getSlotCount() {
		int count = 1;
		if (Build.VERSION.SDK_INT >= 23) {
			try {
				count = getTelephonyManager().getPhoneCount();
			} catch (Exception e) {
			}
		}
		return count;
	}

	/**
	 * The device identifier of a slot: its IMEI/MEID where the app may read it, else the Android
	 * ID from AppUtils.getDeviceId, else fifteen zeros. Never null.
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public static String getSlot(int slot) {
		String id = null;
		try {
			TelephonyManager tm = getTelephonyManager();
			if (Build.VERSION.SDK_INT >= 26) {
				id = tm.getImei(slot);
			} else if (Build.VERSION.SDK_INT >= 23) {
				id = tm.getDeviceId(slot);
			} else if (slot == 0) {
				id = tm.getDeviceId();
			}
		} catch (Exception e) {
		}
		if (id == null || id.length() == 0) {
			id = AppUtils.getDeviceId();
		}
		return (id == null || id.length() == 0) ? NO_DEVICE_ID : id;
	}

	private static TelephonyManager getTelephonyManager() {
		return (TelephonyManager) BBApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}
}
