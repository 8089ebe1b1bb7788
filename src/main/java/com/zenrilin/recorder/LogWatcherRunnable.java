/*
 * Runs the blocking logcat pass for one LogWatcher. It builds the start marker for its start time,
 * hands it to a LogLineListener, and reads logcat through a root shell until that listener signals
 * a stop.
 */
package com.zenrilin.recorder;

class LogWatcherRunnable implements Runnable {
	final StartLogWatcher.LogWatcher watcher;
	final long startTimeMillis;
	final int durationMillis;
	
	LogWatcherRunnable(
			final StartLogWatcher.LogWatcher watcher, 
			final long startTimeMillis, 
			final int durationMillis) {
		this.watcher = watcher;
		this.startTimeMillis = startTimeMillis;
		this.durationMillis = durationMillis;
	}
	
	@Override
	public void run() {
		String startFlag = StartLogWatcher.buildStartFlag(startTimeMillis);
		LogLineListener listener = new LogLineListener(this, startFlag);
		// -vtime adds timestamps. BBSL lines at any level and the four label tags at Info pass,
		// and all other tags are silenced.
		String cmdLogcat = "logcat"
			+ " -vtime"
			+ " BBSL:*"
			+ " " + MarkerLog.getTelecomActiveLabels()[0] + ":I"
			+ " " + MarkerLog.getDialerInCallLabels()[0] + ":I"
			+ " " + MarkerLog.getDialerLabels()[0] + ":I"
			+ " " + MarkerLog.getInCallLabels()[0] + ":I"
			+ " *:S";

		ShellUtils.execCommands(true, new String[] {
			cmdLogcat
			}, listener, null);
	}
}
