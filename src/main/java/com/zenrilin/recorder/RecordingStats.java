package com.zenrilin.recorder;

import android.media.MediaPlayer;

/**
 * The clip that is playing now, so a starting call can pause it. The player that plays a clip
 * registers itself with setActiveInstance and clears it when it stops.
 */
public class RecordingStats {
	private static RecordingStats activeInstance = null;
	private final MediaPlayer player;

	public RecordingStats(MediaPlayer player) {
		this.player = player;
	}

	public static synchronized RecordingStats getActiveInstance() {
		return activeInstance;
	}

	public static synchronized void setActiveInstance(RecordingStats stats) {
		activeInstance = stats;
	}

	public void pausePlayback() {
		try {
			if (player.isPlaying()) {
				player.pause();
			}
		} catch (IllegalStateException e) {
		}
	}
}
