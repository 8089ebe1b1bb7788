/*
 * Examines each logcat line of one watcher run and decides when to stop reading. Lines are ignored
 * until the run's start marker appears. After that, a tag and text match on any of five MarkerLog
 * label pairs calls RecordReceiver and stops the stream. A stop request or an elapsed duration
 * also stops it.
 */
package com.zenrilin.recorder;

class LogLineListener implements ShellUtils.LineProcessor {
	final LogWatcherRunnable runnable;
	final String startFlag;
	
	LogLineListener(final LogWatcherRunnable runnable, final String startFlag) {
		this.runnable = runnable;
		this.startFlag = startFlag;
	}

	@Override
	public void onLine(String input, ShellUtils.StopNotifier stopNotifier) {
		try {
			
			boolean stopNow = false;
			
			if (!runnable.watcher.startFlagSeen) {
				runnable.watcher.startFlagSeen = input.contains(startFlag);
			}
			if (runnable.watcher.startFlagSeen) {
				// Characters 20 up to 64, or up to the line end, form the window in which the
				// first label of each pair must appear. For example, a 100-character line gives
				// characters 20 to 63. A line shorter than 20 characters throws here, and the
				// catch below drops that line.
				String at = input.substring(20, input.length() > 64 ? 64 : input.length());
				if ((at.contains(MarkerLog.getTelecomActiveLabels()[0]) && input.contains(MarkerLog.getTelecomActiveLabels()[1]))
					|| (at.contains(MarkerLog.getTelecomExplicitLabels()[0]) && input.contains(MarkerLog.getTelecomExplicitLabels()[1]))
					|| (at.contains(MarkerLog.getDialerInCallLabels()[0]) && input.endsWith(MarkerLog.getDialerInCallLabels()[1]))
					|| (at.contains(MarkerLog.getDialerLabels()[0]) && input.endsWith(MarkerLog.getDialerLabels()[1]))
					|| (at.contains(MarkerLog.getInCallLabels()[0]) && input.endsWith(MarkerLog.getInCallLabels()[1])
					)) {
					stopNow = true;
					RecordReceiver.reportConnected(false);
					if (stopNotifier != null) {
						stopNotifier.signal(true);
					}
				}
			}
			if (!stopNow) {
				// This is checked only when a line arrives, so a stop request or timeout takes
				// effect on the next logged line.
				if (runnable.watcher.stopRequested || 
					(System.currentTimeMillis() - runnable.startTimeMillis) >= runnable.durationMillis) {
					stopNow = true;
				}
			}
			
			if (stopNow) {
				if (stopNotifier != null) {
					stopNotifier.signal(true);
				}
			}
		}
		catch (Exception e){}
	}
}
