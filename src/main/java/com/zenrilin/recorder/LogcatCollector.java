package com.zenrilin.recorder;

/**
 * Collects logcat output limited to the app's own tag and the call related tags.
 */
public class LogcatCollector
{
	// Start and duration are handed over in seconds, the start one second earlier.
	public static synchronized void collectLogcat(long startTimeMillisecond, int durationMillisecond)
	{
		// Passes the app tag at every level and each label tag at info only, silencing the rest;
		// e.g. start 10,500 ms gives 9 s, duration 2,999 ms gives 2 s.
		RecordService.startLogcat("logcat -vtime BBSL:* " + MarkerLog.getTelecomActiveLabels()[0] + ":I " + MarkerLog.getDialerInCallLabels()[0] + ":I " + MarkerLog.getDialerLabels()[0] + ":I " + MarkerLog.getInCallLabels()[0]
				+ ":I *:S", startTimeMillisecond / 1000L - 1L, durationMillisecond / 1000);
	}

	public static synchronized void stopLogcat()
	{
		RecordService.stopLogcat();
	}
}
