/*
 * Plain stand-in for the app's native recorder library (a .so that cannot be had here), written
 * from what RecordService's native members are asked by RecorderStatus and SettingsActivity. It
 * answers from this device's state: it loads on first use, which succeeds once it can start, and
 * then stays ready; it can start when the app may record and a microphone AudioRecord opens,
 * otherwise startup gives the RecorderStatus error that applies. The call fix is supported when a
 * root shell can be had (the libsu Shell stand-in's root check) and available when the helper
 * server is installed (its config file is there) or answers (the BBRecServer stand-in runs).
 */
package com.zenrilin.recorder.stub;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.topjohnwu.superuser.Shell;
import com.zenrilin.recorder.RecorderConstants;
import com.zenrilin.recorder.RecorderStatus;

import java.io.File;

import bbrecserver.BBRecServer;

public final class NativeLibraryStub {

	private static boolean loaded = false;

	private NativeLibraryStub() {
	}

	public static synchronized boolean isLoaded(Context context) {
		return loaded || startup(context) == 0;
	}

	/** 0 when the library can start (it is loaded from then on), else a RecorderStatus error. */
	public static synchronized int startup(Context context) {
		if (context == null || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			return RecorderStatus.ERROR_NO_PERMISSION;
		int size = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (size <= 0)
			return RecorderStatus.ERROR_AUDIO_UNAVAILABLE;
		AudioRecord record = null;
		try {
			record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
			if (record.getState() != AudioRecord.STATE_INITIALIZED)
				return RecorderStatus.ERROR_AUDIO_INIT;
		} catch (RuntimeException e) {
			return RecorderStatus.ERROR_AUDIO_INIT;
		} finally {
			if (record != null)
				record.release();
		}
		loaded = true;
		return 0;
	}

	public static boolean isCallFixSupported() {
		return Shell.rootAccess();
	}

	public static boolean isCallFixAvailable() {
		return new File(RecorderConstants.SERVER_CONFIG_PATH).exists() || BBRecServer.isRunning();
	}
}
