/*
 * Gathers constants and helpers for the app's diagnostic log, which uses the tag "BBSL". It holds
 * short numeric code strings, pairs of a logcat tag and a message fragment for call-state lines, a
 * cached banner line, and a one-line summary of the call-recording preferences. The log helpers
 * write to the Android log when running in the main process and otherwise pass the text to
 * RecordService.writeLog. LogcatCollector builds its logcat filter from logTag and the first
 * element of several label pairs.
 */
package com.zenrilin.recorder;

import android.os.Build;
import android.util.Log;

public class MarkerLog
{
	public static final String startMarker = "#bbslstart#";

	/**
	 * Matches the "BBSL:*" part of the filter built by LogcatCollector.
	 */
	public static final String logTag = "BBSL";
	public static final String codeOne = "1";
	public static final String codeTwo = "2";
	public static final String codeThree = "3";
	public static final String codeFour = "4";
	public static final String codeFive = "5";
	public static final String codeEleven = "11";
	public static final String codeTwelve = "12";
	public static final String codeThirteen = "13";
	public static final String codeTwentyOne = "21";
	public static final String codeTwentyTwo = "22";
	public static final String codeTwentyThree = "23";
	public static final String codeTwentyFour = "24";
	public static final String codeTwentyFive = "25";
	public static final String codeTwentySix = "26";
	public static final String codeTwentySeven = "27";
	public static final String codeTwentyEight = "28";
	public static final String codeTwentyNine = "29";
	public static final String codeThirty = "30";
	public static final String codeThirtyOne = "31";
	public static final String codeThirtyTwo = "32";
	public static final String codeThirtyThree = "33";
	public static final String codeThirtyFour = "34";
	public static final String codeThirtyFive = "35";
	public static final String codeThirtySix = "36";
	public static final String codeSixtyOne = "61";
	public static final String codeSixtyTwo = "62";
	public static final String codeSixtyThree = "63";
	public static final String codeSixtyFour = "64";
	public static final String codeSixtyFive = "65";
	public static final String codeSeventyOne = "71";
	public static final String codeSeventyTwo = "72";

	/**
	 * In each pair, element 0 is a logcat tag and element 1 is a fragment of that tag's message
	 * text.
	 */
	private static final String[] telecomActiveLabels = {"Telecom"," -> ACTIVE, call: "};
	private static final String[] telecomExplicitLabels = {"Telecom",", active set explicitly: "};
	private static final String[] dialerInCallLabels = {"DialerInCallPresenter"," -> INCALL"};
	private static final String[] dialerLabels = {"Dialer"," -> INCALL"};
	private static final String[] inCallLabels = {"InCall"," -> INCALL"};

	/**
	 * Starts at 0 with no banner, so asking for type 0 before any other type returns null.
	 */
	private static int lastBannerType = 0;
	private static String cachedBanner = null;

	// Builds the banner line once per type and caches it.
	public static String getBanner(int debugMatchType)
	{
		// The banner is rebuilt only when the type differs from the previous call. For example,
		// type 2 with version "x" gives "----- Zenrilin Recorder Vx -----".
		if (debugMatchType != MarkerLog.lastBannerType)
		{
			MarkerLog.lastBannerType = debugMatchType;
			String markerTag;
			if (debugMatchType == 1)
				markerTag = ".....";
			else if (debugMatchType == 2)
				markerTag = "-----";
			else if (debugMatchType == 3)
				markerTag = "=====";
			else if (debugMatchType == 4)
				markerTag = "_____";
			else
				markerTag = "     ";

			cachedBanner = markerTag +" Zenrilin Recorder";
			String versionName = AppUtils.getVersionName();
			// The version part is left out when the name is null or empty.
			if (versionName != null && versionName.length() > 0)
				cachedBanner += " V" +versionName;
			cachedBanner += " " +markerTag;
		}

		return cachedBanner;
	}

	public static String[] getTelecomActiveLabels()
	{
		return MarkerLog.telecomActiveLabels;
	}

	public static String[] getTelecomExplicitLabels()
	{
		return MarkerLog.telecomExplicitLabels;
	}

	public static String[] getDialerInCallLabels()
	{
		return MarkerLog.dialerInCallLabels;
	}

	public static String[] getDialerLabels()
	{
		return MarkerLog.dialerLabels;
	}

	public static String[] getInCallLabels()
	{
		return MarkerLog.inCallLabels;
	}

	public static String describeSettings(int type)
	{
		int maxTime;
		boolean autoDetect;
		// Type 1 reads the outgoing preferences and any other value reads the incoming ones. The
		// auto-detect flag decides which delay is reported as maxTime.
		if (type == 1)
		{
			autoDetect = BBApplication.getPreferences().getBoolean("pref_item_outgoing_auto_detect", true);
			if (autoDetect)
				maxTime = SettingsActivity.getOutgoingAutoDetectMaxTime(false);
			else
				maxTime = SettingsActivity.getOutgoingAnsweredStateDelay(false);
		}
		else
		{
			autoDetect = BBApplication.getPreferences().getBoolean("pref_item_incoming_auto_detect", true);
			if (autoDetect)
				maxTime = SettingsActivity.getIncomingAutoDetectMaxTime(false);
			else
				maxTime = SettingsActivity.getIncomingAnsweredStateDelay(false);
		}

		boolean restartUponAnswered;
		if (type == 1)
			restartUponAnswered = BBApplication.getPreferences().getBoolean("pref_item_outgoing_restart_upon_answered", true);
		else
			restartUponAnswered = BBApplication.getPreferences().getBoolean("pref_item_incoming_restart_upon_answered", true);

		// This flag is always read from the outgoing key, whatever the type.
		boolean commBeginUponOffhook = BBApplication.getPreferences().getBoolean("pref_item_outgoing_begin_upon_offhook", false);

		boolean fixTuneSamsung1 = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung1", false);
		boolean fixTuneSamsung2 = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_samsung2", false);
		// When unset, this defaults to "1" on devices whose manufacturer contains "samsung" and to
		// "0" elsewhere. A stored value that is not an integer makes parseInt throw.
		int fixTuneSamsung3 = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_samsung3", String.valueOf(Build.MANUFACTURER.toLowerCase().contains("samsung")?1:0)));

		boolean fixNsec = BBApplication.getPreferences().getBoolean("pref_item_fix_nsec", false);
		
		boolean fixTuneEffect = BBApplication.getPreferences().getBoolean("pref_item_fix_tune_effect", false);
		int fixTuneRoute = Integer.parseInt(BBApplication.getPreferences().getString("pref_item_fix_tune_route", String.valueOf(3)));

		boolean fixChangeAlsa = BBApplication.getPreferences().getBoolean("pref_item_fix_change_alsa", false);
		boolean fixStartInput = BBApplication.getPreferences().getBoolean("pref_item_fix_start_input", false);

		// Groups are separated by " - " and values within a group by commas: SDK level, build
		// fingerprint, call settings, then the fix options.
		String description = Build.VERSION.SDK_INT +" - " +Build.FINGERPRINT +" - " +type +',' +autoDetect +',' +maxTime +',' +restartUponAnswered +',' +commBeginUponOffhook
		+ " - "
		+fixNsec +',' +fixTuneEffect+',' +fixTuneRoute
		+ " - "
		+fixTuneSamsung1 +',' +fixTuneSamsung2+',' +fixTuneSamsung3
		+ " - "
		+fixChangeAlsa +',' +fixStartInput;

		return description;
	}

	public static void logDebug(String detail)
	{
		// Outside the main process the text is sent to RecordService.writeLog instead of the
		// Android log.
		if (BBApplication.isMainProcess())
			Log.i(MarkerLog.logTag, detail);
		else
			RecordService.writeLog(detail, true, true);
	}

	public static void logModule(String moduleName)
	{
		// The suffix "*" marks a module line and "#" marks a module marker line, so the two can be
		// told apart in the log.
		if (BBApplication.isMainProcess())
			Log.i(MarkerLog.logTag, moduleName +"*");
		else
			RecordService.writeLog(moduleName +"*", true, true);
	}
	
	public static void logModuleMarker(String moduleName)
	{
		if (BBApplication.isMainProcess())
			Log.i(MarkerLog.logTag, moduleName +"#");
		else
			RecordService.writeLog(moduleName +"#", true, true);
	}

	// Call direction as RecordReceiver stores it: 0 incoming, 1 outgoing, 2 undetermined.
	public static String directionName(int direction)
	{
		if (direction == 0)
			return "incoming";
		else if (direction == 1)
			return "outgoing";
		else if (direction == 2)
			return "undetermined";
		// Any other value is returned as its number, for example 5 gives "direction 5".
		return "direction " +direction;
	}
}
