package com.zenrilin.recorder;

/**
 * Touches on the floating record button: a new down event counts as a tap only when it follows
 * the previous one by at least MIN_GAP_MS, so a bounce does not start and stop at once.
 */
public class TouchSequenceTracker {
	private static final long MIN_GAP_MS = 300;
	private static long lastDownTime = 0;
	private static int lastTouchCount = 0;

	public static synchronized void resetState() {
		lastDownTime = 0;
		lastTouchCount = 0;
	}

	static synchronized boolean accept(long downTime, int touchCount) {
		// A lower count means the button was attached again and counts from the start.
		boolean accepted = touchCount <= lastTouchCount || lastDownTime == 0 || downTime - lastDownTime >= MIN_GAP_MS;
		lastDownTime = downTime;
		lastTouchCount = touchCount;
		return accepted;
	}
}
