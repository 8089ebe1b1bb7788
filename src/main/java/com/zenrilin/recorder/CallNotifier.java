package com.zenrilin.recorder;

/**
 * Call events for the floating in-call record button: shown when a call is answered, refreshed
 * on each state broadcast and removed when the call ends.
 */
public class CallNotifier {

	public static void onCallAnswered() {
		RecordButtonOverlay.initialize();
	}

	public static void onCallIdle() {
		RecordButtonOverlay.releaseInstance();
	}

	public static void onStateCheck() {
		RecordButtonOverlay.refreshButtonImage();
	}
}
