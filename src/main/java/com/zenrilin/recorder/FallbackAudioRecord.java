package com.zenrilin.recorder;

import android.media.AudioRecord;

/**
 * AudioRecord for channel masks the platform does not take directly. Re-targeting a record to
 * another source and mask needs hidden platform API that a public build cannot reach, so the
 * record stays the mono 16-bit one it was built as, and the bracket and setup calls change
 * nothing.
 */
public class FallbackAudioRecord extends AudioRecord {

	public FallbackAudioRecord(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes) {
		super(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
	}

	public static void prepareFallback() {
	}

	public static void finishFallback() {
	}

	public void setup(int audioSource, int sampleRate, int channelMask, int audioFormat, int bufferSize) {
	}
}
