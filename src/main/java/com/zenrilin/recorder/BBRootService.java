package com.zenrilin.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.topjohnwu.superuser.Shell;
import com.topjohnwu.superuser.ipc.RootService;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The root service that RootServiceBridge binds for the fix-recording option. It answers about
 * its own process and runs AudioClipRecorder there. The native command exchange of the root side
 * is not known from the app, so exchange, writeData, sendWithDescriptor, exchangeWithDescriptor,
 * openDescriptor and getVersion report failure (-1 or null) and set the last error.
 */
public class BBRootService extends RootService {

	private volatile int lastError = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return new RecorderRootService.Stub() {

			@Override
			public int getSampleCount() {
				try {
					return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (Exception e) {
					return -1;
				}
			}

			@Override
			public int getLastError() {
				return lastError;
			}

			@Override
			public int exchange(byte[] command, byte[] response) {
				return unsupported();
			}

			@Override
			public int getVersion() {
				return unsupported();
			}

			@Override
			public int getStatus() {
				return android.os.Process.myPid();
			}

			@Override
			public int getUidForPid(int pid) {
				String[] uids = readStatusField(pid, "Uid:");
				return uids != null && uids.length > 0 ? Integer.parseInt(uids[0]) : -1;
			}

			@Override
			public int getRecorderState() {
				return android.os.Process.myUid();
			}

			@Override
			public boolean isRooted() {
				return Shell.rootAccess();
			}

			@Override
			public boolean isReady() {
				return AudioClipRecorder.isRecording();
			}

			@Override
			public void writeData(byte[] data) {
				unsupported();
			}

			@Override
			public void sendWithDescriptor(byte[] data, ParcelFileDescriptor pfd) {
				unsupported();
			}

			@Override
			public int exchangeWithDescriptor(byte[] command, byte[] response, ParcelFileDescriptor pfd) {
				return unsupported();
			}

			@Override
			public ParcelFileDescriptor openDescriptor(byte[] command, byte[] response) {
				unsupported();
				return null;
			}

			/**
			 * Takes the MP3 library names. No such library ships with the app, so nothing is
			 * loaded from them.
			 */
			@Override
			public int configure(Bundle bundle) {
				return 0;
			}

			@Override
			public boolean isProcessInGroup(int pid, int group) {
				String[] groups = readStatusField(pid, "Groups:");
				if (groups != null) {
					for (String g : groups) {
						if (g.equals(String.valueOf(group))) return true;
					}
				}
				return false;
			}

			@Override
			public int startRecording(int clipFormat, int audioSource, int channelMask, int channelCount, int sampleRate, int audioEncoder, String fileName, ParcelFileDescriptor pfd) {
				lastError = 0;
				AudioClipRecorder.start(new AudioClipRecorder.RecordingListener() {
					public void onPrepared() {}
					public void onStarted() {}
					public void onFinished(long requestTime, long startTime, long endTime, int errorCode, String name) {
						if (errorCode != 0) lastError = errorCode;
					}
					public void onDiscarded() {}
					public void onFailed(int errorCode, String msg) {
						lastError = errorCode;
					}
				}, clipFormat, audioSource, channelMask, channelCount, sampleRate, audioEncoder, fileName, pfd);
				return 0;
			}
		};
	}

	private int unsupported() {
		lastError = -1;
		return -1;
	}

	/** The values of one line of /proc/<pid>/status, e.g. "Uid:" or "Groups:". */
	private static String[] readStatusField(int pid, String field) {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith(field)) {
					String rest = line.substring(field.length()).trim();
					return rest.length() > 0 ? rest.split("\\s+") : new String[0];
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
