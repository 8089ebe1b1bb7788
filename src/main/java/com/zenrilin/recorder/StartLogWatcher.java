/*
 * Manages the single active log watch. start replaces any previous LogWatcher with a new one whose
 * thread runs LogWatcherRunnable. logStartMarker writes the BBSL line that lets that watcher begin
 * matching.
 */
package com.zenrilin.recorder;

import android.util.Log;

public class StartLogWatcher {

	static String buildStartFlag(long startTimeMillisecond) {
		return "#bbslstart#" + startTimeMillisecond;
	}
		
	private static LogWatcher currentWatcher;
	
	public static synchronized void start(long startTimeMillis, int maxDurationMillis) {
		if (currentWatcher != null) {
			currentWatcher.stopWatching();
		}
		currentWatcher = new LogWatcher();
		currentWatcher.startWatching(startTimeMillis, maxDurationMillis);
	}
	
	public static synchronized void stop() {
		if (currentWatcher != null) {
			currentWatcher.stopWatching();
		}
		currentWatcher = null;
	}
			
	public static void logStartMarker(long startTime) {
		if (FixRecordIssueActivity.isBbrecserverEnabled()) {
			Log.i("BBSL", buildStartFlag(startTime));
		}
	}
	
	static class LogWatcher {
		private volatile Thread thread;
		volatile boolean stopRequested;
		volatile boolean startFlagSeen;
		
		private LogWatcher() {
			thread = null;
			stopRequested = false;
			startFlagSeen = false;
		}
		
		public void startWatching(final long startTimeMillisecond, final int maxDurationMillisecond) {
			stopRequested = false;
			startFlagSeen = false;
			Runnable runnable = new LogWatcherRunnable(this, startTimeMillisecond, maxDurationMillisecond);
			thread = new Thread(runnable);
			thread.start();
		}
		
		/**
		 * stopRequested is read only when a log line arrives, so a BBSL banner line is logged to
		 * wake the listener, which then signals its reader to stop.
		 */
		public void stopWatching() {
			if (thread != null && thread.isAlive()) {
				stopRequested = true;
				Log.i("BBSL", MarkerLog.getBanner(1));
			}
			thread = null;
		}
	}
	
}
