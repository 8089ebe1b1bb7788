package com.zenrilin.recorder;

/**
 * Who controls the current recording. A manual control intent is accepted only after the record
 * button prepared it, and a restart request only after RecordService asked for one; each token is
 * used once. While a call recording was started by hand, RecordService does not restart it on its
 * own.
 */
public class RecordControl {
	private static volatile boolean manualRequested = false;
	private static volatile boolean restartRequested = false;
	private static volatile boolean manualControl = false;

	public static synchronized void prepareManualControl() {
		manualRequested = true;
	}

	public static synchronized boolean isManualControlAllowed() {
		boolean allowed = manualRequested;
		manualRequested = false;
		return allowed;
	}

	public static void startControlRecording() {
		manualControl = true;
	}

	public static void stopControlRecording() {
		manualControl = false;
	}

	public static boolean isManualControl() {
		return manualControl;
	}

	public static synchronized void prepareRestart() {
		restartRequested = true;
	}

	public static synchronized boolean isRestartAllowed() {
		boolean allowed = restartRequested;
		restartRequested = false;
		return allowed;
	}
}
