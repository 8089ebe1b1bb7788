package com.zenrilin.recorder;

import bbrecserver.BBRecServer;
import com.zenrilin.recorder.stub.NativeLibraryStub;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.TimeZone;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * The recording service. RecordReceiver hands it command intents (processRecordIntent); it records
 * calls and memos with RecordingSession into the clip folder, saves each clip through
 * ConfirmSaveClipActivity, keeps the standby or recording notification in the foreground and
 * broadcasts its state. All members are static over the one live instance, as in CloudService.
 * The app's native library is absent: its members hand on to the stand-in NativeLibraryStub
 * (stubs/) or answer "not available", and MP3 is encoded in Java (jump3r).
 */
public class RecordService extends BaseService {
	private static final String EXTRA_PREFIX = "com.zenrilin.recorder.";
	private static final String EXTRA_CONTROL = EXTRA_PREFIX + "recordservice_rcdc";
	private static final String EXTRA_TRIGGER = EXTRA_PREFIX + "recordservice_sttr";
	private static final String EXTRA_STOP_REASON = EXTRA_PREFIX + "recordservice_stpr";
	private static final String EXTRA_CLIP_TYPE = EXTRA_PREFIX + "recordservice_clpt";
	private static final String EXTRA_NUMBER = EXTRA_PREFIX + "recordservice_tlnm";
	private static final String EXTRA_DIRECTION = EXTRA_PREFIX + "recordservice_dire";
	private static final String EXTRA_RESTART_CLIP = EXTRA_PREFIX + "recordservice_clpp";
	private static final String MSG_DELAY_EXTRA = EXTRA_PREFIX + "bbintentservice_msg_delay";
	private static final String ACTION_STATE = EXTRA_PREFIX + "STATE";
	private static final String PREF_CHECK_TIMES = "pref_item_reg_check_times";
	private static final String PREF_TRANSFER_PENDING = "pref_item_license_transfer_pending";
	private static final String PREF_MONITOR_MODE = "pref_item_monitor_mode";
	private static final String PREF_DISTRIBUTE_TYPE3 = "pref_item_distribute_type3";
	private static final int CONTROL_START = 1;
	private static final int CONTROL_STOP = 2;
	private static final int CONTROL_IN_CALL_MODE = 6;
	private static final int TRIGGER_CALL_CONNECTED = 1;
	private static final int TRIGGER_RESTART = 4;
	private static final int TRIGGER_ANSWERED_RESTART = 5;
	private static final int CMD_FINISHED = 1;
	private static final int CMD_RESTART = 2;
	private static final int NOTIFICATION_ID = 1;

	// Device and fix state that the native library reports; without it these keep their defaults.
	public static String alsaDriver = "";
	public static String platformName = "";
	public static String phoneDescA = "";
	public static String phoneDescB = "";
	public static int platformType = 0;
	public static int hookState = 0;
	public static boolean rootedBypassAf = false;
	public static int rootedFormat = 0;
	public static boolean samsungReady = false;

	private static final Object LOCK = new Object();
	private static RecordService instance = null;
	private static volatile int startCount = 0;
	private static volatile boolean recordStarted = false;
	private static volatile int currentRecordType = 0;
	private static volatile boolean pcmRecording = false;
	private static volatile boolean recordingBlocked = false;
	private static final Mp3FileEncoder serviceFileEncoder = new Mp3FileEncoder();
	private static volatile Thread logcatThread = null;
	private static final HashMap<Long, ShellHandle> shells = new HashMap<>();
	private static long nextShellHandle = 1;

	private ClipFile currentClip = null;
	private volatile boolean destroying = false;
	private StateServerThread stateServer = null;

	static {
		AudioClipRecorder.setMp3Encoder(new Mp3FileEncoder());
	}

	/**
	 * The hotkey service. Its class name starts with RecordService's, so the accessibility checks
	 * that look for RecordService.class find it once the user turns it on.
	 */
	public static class HotkeyService extends AccessibilityService {
		@Override
		public void onAccessibilityEvent(AccessibilityEvent event) {
		}

		@Override
		public void onInterrupt() {
		}

		/**
		 * With the hotkey item on, the camera key, which a call never needs, toggles the recording
		 * during a call as the in-call button does. Its release sends the toggle; both halves of
		 * the press are consumed, and any other key passes on.
		 */
		@Override
		protected boolean onKeyEvent(KeyEvent event) {
			if (event.getKeyCode() != KeyEvent.KEYCODE_CAMERA || !RecordReceiver.isInCall()
					|| !BBApplication.getPreferences().getBoolean(SettingsActivity.PREF_RECORD_CALLS_HOTKEY, false))
				return false;
			if (event.getAction() == KeyEvent.ACTION_UP)
				RecordButton.sendManualControl();
			return true;
		}
	}

	private static RecordService getInstance() {
		synchronized (LOCK) {
			return instance;
		}
	}

	private static void setInstance(RecordService service) {
		synchronized (LOCK) {
			instance = service;
		}
	}

	// ---- Command channel and recording state

	/**
	 * A live service gets the intent as a type 1 worker message after its delay; otherwise the
	 * service is started with it.
	 */
	public static void processRecordIntent(Intent intent) {
		RecordService service = getInstance();
		if (service != null && !service.isStopping()) {
			service.postWorkerMessage(1, 0, intent, intent.getIntExtra(MSG_DELAY_EXTRA, 0));
		} else {
			AppUtils.startServiceSafely(intent);
		}
	}

	/**
	 * True while the service is handling a command or has one queued, as an IntentService runs.
	 */
	public static boolean isServiceRunning() {
		RecordService service = getInstance();
		return service != null && service.isWorkerBusy();
	}

	public static boolean isRecordingActive() {
		return RecordingSession.isRunning();
	}

	public static boolean isRecordStarted() {
		return recordStarted;
	}

	public static boolean isPcmRecording() {
		return pcmRecording && recordStarted;
	}

	public static boolean isServiceRecording() {
		RecordService service = getInstance();
		return service != null && service.isForeground();
	}

	public static int getCurrentRecordType() {
		return currentRecordType;
	}

	/**
	 * Makes sure the service is up before the command that follows.
	 */
	public static void requestRecordRestart() {
		if (getInstance() == null) {
			requestStartRecord(false);
		}
	}

	/**
	 * Starts the service in standby, or refreshes its notification when it runs.
	 */
	public static void requestStartRecord(boolean byUser) {
		Intent intent = new Intent(BBApplication.getContext(), RecordService.class);
		processRecordIntent(intent);
	}

	/**
	 * After an update, a recording the old process left behind counts as stopped.
	 */
	public static void releaseRecordReceiverState() {
		recordStarted = false;
		RecordControl.stopControlRecording();
	}

	public static boolean isInCallMode(boolean unused) {
		int mode = BBApplication.getAudioManager().getMode();
		return mode == AudioManager.MODE_IN_CALL
				|| (Build.MANUFACTURER.toLowerCase().contains("samsung") && mode == AudioManager.MODE_CALL_SCREENING);
	}

	public static boolean isSpecialRecordMode() {
		int source = getIntPref("pref_item_record_source_call", 1);
		return SettingsActivity.isRecordModeSpecial(source) || SettingsActivity.isSpecialRecordModeActive(source);
	}

	/**
	 * The helper server here runs no logcat, so the su logcat watcher is used.
	 */
	public static boolean useSecondaryConnectDetector() {
		return false;
	}

	public static boolean isServiceEnabled() {
		return getInstance() != null;
	}

	public static void handleLaunchRequest() {
		requestStartRecord(true);
	}

	public static int restartCount() {
		return startCount > 0 ? startCount - 1 : 0;
	}

	public static void resetRecordService() {
		recordingBlocked = false;
		RecordControl.stopControlRecording();
		TouchSequenceTracker.resetState();
	}

	public static void clearPrefs() {
		BBApplication.getPreferences().edit().remove(PREF_CHECK_TIMES).remove(PREF_MONITOR_MODE).apply();
	}

	public static void setMonitorMode(int mode) {
		BBApplication.getPreferences().edit().putInt(PREF_MONITOR_MODE, mode).apply();
	}

	public static boolean acceptButtonTouch(MotionEvent e, int touchCount) {
		return TouchSequenceTracker.accept(e.getEventTime(), touchCount);
	}

	// ---- Foreground notification

	public static void startForegroundWithNotification(Notification n) {
		RecordService service = getInstance();
		if (service != null && n != null) {
			service.startForegroundNotification(NOTIFICATION_ID, n);
		}
	}

	/**
	 * The recording notification is shown while the recording indicator setting is on; from
	 * Oreo a foreground service must show one anyway.
	 */
	public static boolean isRecordingAllowed(boolean forNotification) {
		return BBApplication.isOreoOrLater()
				|| BBApplication.getPreferences().getBoolean("pref_item_recording_indicator", true);
	}

	// ---- Worker

	@Override
	public void onCreate() {
		MarkerLog.logModule("61");
		super.onCreate();
		startCount++;
		setInstance(this);
		if (isServerRunning()) {
			stateServer = new StateServerThread(new StateServerThread.StateListener() {
				@Override
				public void onStateReceived(StateServerThread.StateMessage sm) {
					MarkerLog.logDebug("- state " + sm.command + " -");
					sendStateBroadcast();
				}
			});
			stateServer.start();
		}
		MarkerLog.logModuleMarker("61");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int res = super.onStartCommand(intent, flags, startId);
		if (!isForeground()) {
			NotificationActivity.showNotificationForType(NotificationActivity.TYPE_STANDBY);
		}
		return res;
	}

	@Override
	public void onDestroy() {
		// The worker ends with this service, so a clip finished here is saved at once.
		destroying = true;
		if (RecordingSession.isRunning()) {
			RecordingSession.stopActive();
		}
		if (stateServer != null) {
			stateServer.requestStop();
		}
		BBApplication.releaseWakeLock(getWakeLockId());
		super.onDestroy();
		setInstance(null);
		sendStateBroadcast();
	}

	@Override
	protected boolean hasPendingWork() {
		return RecordingSession.isRunning();
	}

	@Override
	protected void onMainMessage(int msgType, int command, Object object) {
	}

	@Override
	protected void onWorkerMessage(int msgType, int command, Object object) {
		if (msgType == 1) {
			Intent intent = (Intent) object;
			int control = intent == null ? 0 : intent.getIntExtra(EXTRA_CONTROL, 0);
			if (control == CONTROL_START) {
				startRecord(intent);
			} else if (control == CONTROL_STOP) {
				stopRecord();
			} else if (control == CONTROL_IN_CALL_MODE) {
				sendStateBroadcast();
			}
			updateNotification();
		} else if (command == CMD_FINISHED) {
			finishClip((FinishedClip) object);
			updateNotification();
		} else if (command == CMD_RESTART) {
			requestRestart();
		}
	}

	private void updateNotification() {
		if (RecordingSession.isRunning()) {
			NotificationActivity.showNotificationForType(NotificationActivity.TYPE_RECORDING);
		} else if (SettingsActivity.isStandbyIndicatorEnabled()) {
			NotificationActivity.showNotificationForType(NotificationActivity.TYPE_STANDBY);
		} else {
			stopForegroundNotification();
		}
	}

	private void startRecord(Intent intent) {
		int clipType = intent.getIntExtra(EXTRA_CLIP_TYPE, 0);
		int trigger = intent.getIntExtra(EXTRA_TRIGGER, 0);
		String number = intent.getStringExtra(EXTRA_NUMBER);
		if (number == null || number.equals("00000000")) {
			number = "";
		}
		if (RecordingSession.isRunning()) {
			if (trigger != TRIGGER_RESTART) {
				return;
			}
			stopRecord();
		}
		if (clipType == 0 && (trigger == TRIGGER_CALL_CONNECTED || trigger == TRIGGER_ANSWERED_RESTART)
				&& !isCallToRecord(number)) {
			return;
		}

		String suffix = clipType == 0 ? "_call" : "_memo";
		int source = getIntPref("pref_item_record_source" + suffix, 1);
		int format = SettingsActivity.resolveRecordFormat(clipType, source, getIntPref("pref_item_record_format" + suffix, 31));
		int encoder = SettingsActivity.resolveEncoder(source, format, getIntPref("pref_item_record_encoder" + suffix, 1));
		int bits = getIntPref("pref_item_record_hardware_bits", -1);
		int channels = getIntPref("pref_item_record_hardware_channels", -1) == 2 ? 2 : 1;
		int rate = getIntPref("pref_item_record_hardware_rate", -1);
		if (rate <= 0) {
			rate = AppUtils.isEmulator() ? 8000 : 44100;
		}

		long now = System.currentTimeMillis();
		ClipFile clip = new ClipFile();
		clip.clipType = clipType;
		clip.clipFormat = format;
		clip.startTime = now;
		clip.timeZoneOffset = TimeZone.getDefault().getOffset(now) / 60000;
		if (clipType == 0) {
			clip.teleNumber = number;
			clip.direction = intent.getIntExtra(EXTRA_DIRECTION, 2);
			String name = number.length() > 0 ? AppUtils.getContactNameByNumber(number, getContentResolver()) : null;
			clip.contactName = name == null ? "" : name;
			if (number.length() > 0 && isNumberListed("ProChecker", number)) {
				clip.protectType = 1;
			}
		}
		clip.buildFileName();

		currentClip = clip;
		currentRecordType = clipType;
		recordStarted = true;
		pcmRecording = SettingsActivity.isFormatUnrestricted(clipType, format);
		BBApplication.holdWakeLock(getWakeLockId());
		RecordingSession.startRecording(new SessionListener(), clipType, format, toAudioSource(source),
				bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT,
				channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, 0, channels, rate, encoder,
				getIntPref("pref_item_record_wav_rate" + suffix, -1), getIntPref("pref_item_record_wav_inc_vol" + suffix, 0),
				clip.clipFileName);
		sendStateBroadcast();
	}

	private void stopRecord() {
		// The session reports onFinished from inside stopActive, which queues the clip.
		RecordingSession.stopActive();
	}

	/**
	 * Auto-record must be on; with the include list (1) only listed numbers are recorded, with the
	 * exclude list (2) listed numbers are not.
	 */
	private static boolean isCallToRecord(String number) {
		if (!isAutoRecordCallsEnabled()) {
			return false;
		}
		int mode = getIntPref("pref_item_auto_record_calls", 0);
		if (mode == 1) {
			return number.length() > 0 && isNumberListed("IncChecker", number);
		} else if (mode == 2) {
			return number.length() == 0 || !isNumberListed("ExcChecker", number);
		}
		return true;
	}

	private static boolean isNumberListed(String checker, String number) {
		Uri uri = Uri.parse("content://com.zenrilin.recorder.sqlprovider/" + checker + "/" + Uri.encode(number));
		return "1".equals(BBApplication.getContext().getContentResolver().getType(uri));
	}

	/**
	 * Sources up to 10 are MediaRecorder's own. Source 12 is the accessibility capture of
	 * Android 10, which records with VOICE_RECOGNITION; the other app modes need the native
	 * library and fall back to the microphone.
	 */
	private static int toAudioSource(int source) {
		if (source >= 0 && source <= 10) {
			return source;
		}
		return source == 12 ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC;
	}

	private static int getIntPref(String key, int defValue) {
		try {
			return Integer.parseInt(BBApplication.getPreferences().getString(key, String.valueOf(defValue)));
		} catch (Exception e) {
			return defValue;
		}
	}

	private static class FinishedClip {
		ClipFile clip;
		long timeStamp;
		long endTime;
		boolean failed;
	}

	private class SessionListener implements RecordingSession.RecordingListener {
		private final ClipFile clip = currentClip;
		private volatile boolean started = false;

		@Override
		public void onPrepared(boolean heavy) {
		}

		@Override
		public void onStopping(boolean heavy) {
		}

		@Override
		public void onBegin() {
		}

		@Override
		public void onStartRetry(boolean heavy) {
		}

		@Override
		public void onStarted(boolean heavy) {
			started = true;
			recordingBlocked = false;
		}

		@Override
		public void onRecording(boolean heavy) {
		}

		@Override
		public void onFailure(String errorMessage, boolean canRecord) {
			HardwareLogFile.writeAsync(errorMessage, true);
			// A recording that broke after it had started goes on in a new clip, unless it was
			// started by hand during a call.
			if (started && canRecord && !RecordControl.isManualControl()) {
				postWorkerMessage(2, CMD_RESTART, null, 500);
			}
		}

		@Override
		public void onFinished(boolean heavy, long startTime, long timeStamp, long endTime, boolean failed, boolean busy, String fileName) {
			recordStarted = false;
			recordingBlocked = busy;
			FinishedClip finished = new FinishedClip();
			finished.clip = clip;
			finished.timeStamp = timeStamp;
			finished.endTime = endTime;
			finished.failed = failed && !started;
			if (destroying) {
				finishClip(finished);
			} else {
				postWorkerMessage(2, CMD_FINISHED, finished, 0);
			}
		}
	}

	/**
	 * A clip shorter than pref_item_abandon_short_record seconds, or one that never started, is
	 * deleted. Others are saved, after asking when the ask-before-save setting of its type is on.
	 */
	private void finishClip(FinishedClip finished) {
		BBApplication.releaseWakeLock(getWakeLockId());
		ClipFile clip = finished.clip;
		if (clip == null) {
			return;
		}
		clip.durationSeconds = (int) ((finished.endTime - finished.timeStamp) / 1000);
		TaskItem item = StorageManager.getInstance().findFile(clip.clipFileName);
		if (item != null) {
			clip.clipFileSize = item.getSize();
		}
		if (finished.failed || clip.durationSeconds < getIntPref("pref_item_abandon_short_record", 3)) {
			StorageManager.getInstance().deleteFile(clip.clipFileName);
		} else if (BBApplication.getPreferences().getBoolean(clip.clipType == 0 ? "pref_item_ask_before_save_call" : "pref_item_ask_before_save_memo", false)) {
			ConfirmSaveClipActivity.showIfNeeded(clip);
		} else {
			ConfirmSaveClipActivity.saveClip(clip);
		}
		sendStateBroadcast();
	}

	/**
	 * Asks RecordReceiver to end the clip and go on in a new one: 1 outside a call, 0 in a call.
	 */
	private void requestRestart() {
		RecordControl.prepareRestart();
		Intent intent = new Intent(RecordReceiver.INTENT_RESTART_RECORDING);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_RESTART_CLIP, RecordReceiver.isInCall() ? 0 : 1);
		sendBroadcast(intent);
	}

	private static void sendStateBroadcast() {
		Intent intent = new Intent(ACTION_STATE);
		intent.setPackage(BBApplication.getContext().getPackageName());
		intent.putExtra(EXTRA_PREFIX + "recordservice_recording", RecordingSession.isRunning());
		BBApplication.getContext().sendBroadcast(intent);
	}

	// ---- Encoder sinks fed by RecordingSession

	/**
	 * Encoding into formats 1, 2, 3 and 6 from PCM needs the native library (see hasNencFeature),
	 * so the sink is never chosen and these do nothing.
	 */
	public static void startServiceSink(int fd, int fileFormat, int audioEncoder, int bufferSize, int channels, int sampleRate, int bitRate) {
	}

	public static void feedServiceSink(byte[] pcm, int length, int flags) {
	}

	public static void stopServiceSink() {
	}

	public static void startServiceFile(int fd, boolean useWav64, int channels, int sampleRate, int bufferSize) {
		serviceFileEncoder.init(fd, useWav64, channels, sampleRate, bufferSize);
	}

	public static void feedServiceFile(byte[] pcm, int length) {
		serviceFileEncoder.encode(pcm, length);
	}

	public static void stopServiceFile() {
		serviceFileEncoder.stop();
	}

	/**
	 * MP3 encoder over jump3r's LAME port, for 16-bit little-endian PCM. The caller closes its own
	 * descriptor right after init, so the file is opened again through /proc/self/fd.
	 */
	public static class Mp3FileEncoder implements AudioClipRecorder.Mp3Encoder {
		private Lame lame;
		private LameGlobalFlags flags;
		private OutputStream out;
		private int channels;
		private byte[] mp3Buffer = new byte[0];

		@Override
		public synchronized void init(int mediaFileDescriptor, boolean useWav64, int channels, int sampleRate, int bufferSize) {
			stop();
			try {
				out = new FileOutputStream("/proc/self/fd/" + mediaFileDescriptor);
			} catch (IOException e) {
				HardwareLogFile.writeAsync("MP3 file: " + e.getMessage(), true);
				return;
			}
			lame = new Lame();
			GainAnalysis ga = new GainAnalysis();
			BitStream bs = new BitStream();
			Presets p = new Presets();
			QuantizePVT qupvt = new QuantizePVT();
			Quantize qu = new Quantize();
			VBRTag vbr = new VBRTag();
			Version ver = new Version();
			ID3Tag id3 = new ID3Tag();
			Reservoir rv = new Reservoir();
			Takehiro tak = new Takehiro();
			MPGLib mpg = new MPGLib();
			Interface intf = new Interface();
			Common common = new Common();
			lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
			bs.setModules(ga, mpg, ver, vbr);
			id3.setModules(bs, ver);
			p.setModules(lame);
			qu.setModules(bs, rv, qupvt, tak);
			qupvt.setModules(tak, rv, lame.enc.psy);
			rv.setModules(bs);
			tak.setModules(qupvt);
			vbr.setModules(lame, bs, ver);
			mpg.setModules(intf, common);
			intf.setModules(vbr, common);
			flags = lame.lame_init();
			this.channels = channels == 2 ? 2 : 1;
			flags.num_channels = this.channels;
			flags.in_samplerate = sampleRate;
			flags.mode = this.channels == 2 ? MPEGMode.JOINT_STEREO : MPEGMode.MONO;
			flags.write_id3tag_automatic = false;
			lame.lame_init_params(flags);
		}

		@Override
		public synchronized void encode(byte[] bytes, int count) {
			if (out == null) {
				return;
			}
			int frames = count / 2 / channels;
			int[] left = new int[frames];
			int[] right = new int[frames];
			for (int i = 0; i < frames; i++) {
				int at = i * 2 * channels;
				left[i] = ((bytes[at + 1] << 8) | (bytes[at] & 0xFF)) << 16;
				right[i] = channels == 2 ? ((bytes[at + 3] << 8) | (bytes[at + 2] & 0xFF)) << 16 : left[i];
			}
			int size = frames * 5 / 4 + 7200;
			if (mp3Buffer.length < size) {
				mp3Buffer = new byte[size];
			}
			write(lame.lame_encode_buffer_int(flags, left, right, frames, mp3Buffer, 0, mp3Buffer.length));
		}

		@Override
		public synchronized void stop() {
			if (out == null) {
				return;
			}
			if (mp3Buffer.length < 7200) {
				mp3Buffer = new byte[7200];
			}
			write(lame.lame_encode_flush(flags, mp3Buffer, 0, mp3Buffer.length));
			lame.lame_close(flags);
			try {
				out.close();
			} catch (IOException e) {
			}
			out = null;
		}

		private void write(int length) {
			try {
				if (length > 0) {
					out.write(mp3Buffer, 0, length);
				}
			} catch (IOException e) {
				HardwareLogFile.writeAsync("MP3 file: " + e.getMessage(), true);
			}
		}
	}

	// ---- Helper server, root and shell command lines

	/**
	 * The helper server is the native daemon that the recording fix installs; here it is the
	 * in-process stand-in BBRecServer (stubs/), which runs while it is switched on.
	 */
	public static boolean isServerInstalled() {
		return BBRecServer.isRunning();
	}

	public static boolean isServerRunning() {
		return BBRecServer.isRunning();
	}

	public static boolean isServerAvailable() {
		return isServerInstalled() && isServerRunning();
	}

	public static int runServerCommand(String cmd) {
		return BBRecServer.execute(cmd);
	}

	public static int runRootCommand(String shellLine) {
		return ShellUtils.execWithOutput(true, shellLine, null, 0);
	}

	public static int runNativeCommand(String shellLine) {
		return ShellUtils.execWithOutput(false, shellLine, null, 0);
	}

	public static int runShellCommand(String shellLine) {
		return ShellUtils.execWithOutput(false, shellLine, null, 0);
	}

	/**
	 * Keeps a copy of the file under path + suffix; an existing copy is kept unless overwrite.
	 */
	public static void backupFile(String path, boolean overwrite, String suffix) {
		File target = new File(path + suffix);
		if (target.exists() && !overwrite) {
			return;
		}
		try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			target.delete();
		}
	}

	// ---- Shell handles for ShellSession

	private static class ShellHandle {
		Process process;
		final StringBuffer output = new StringBuffer();
		int maxReadBytes;
	}

	public static long openShell(String shell, int maxReadBytes) {
		final ShellHandle handle = new ShellHandle();
		handle.maxReadBytes = maxReadBytes;
		try {
			handle.process = new ProcessBuilder(shell).redirectErrorStream(true).start();
		} catch (IOException e) {
			return 0;
		}
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = handle.process.getInputStream()) {
					int c;
					while ((c = in.read()) >= 0) {
						if (handle.maxReadBytes <= 0 || handle.output.length() < handle.maxReadBytes) {
							handle.output.append((char) c);
						}
					}
				} catch (IOException e) {
				}
			}
		});
		reader.start();
		synchronized (shells) {
			long id = nextShellHandle++;
			shells.put(id, handle);
			return id;
		}
	}

	private static ShellHandle getShell(long handle) {
		synchronized (shells) {
			return shells.get(handle);
		}
	}

	/**
	 * Clears the output collected so far, so readShell returns what this text produces.
	 */
	public static int writeShell(long handle, String text, boolean flush) {
		ShellHandle shell = getShell(handle);
		if (shell == null) {
			return -1;
		}
		shell.output.setLength(0);
		try {
			OutputStream out = shell.process.getOutputStream();
			out.write(text.getBytes("UTF-8"));
			if (flush) {
				out.flush();
			}
			return text.length();
		} catch (IOException e) {
			return -1;
		}
	}

	public static String readShell(long handle) {
		ShellHandle shell = getShell(handle);
		return shell == null ? "" : shell.output.toString();
	}

	public static boolean isShellAlive(long handle) {
		ShellHandle shell = getShell(handle);
		if (shell == null) {
			return false;
		}
		try {
			shell.process.exitValue();
			return false;
		} catch (IllegalThreadStateException e) {
			return true;
		}
	}

	public static boolean isShellExited(long handle) {
		return !isShellAlive(handle);
	}

	public static void closeShell(long handle) {
		ShellHandle shell;
		synchronized (shells) {
			shell = shells.remove(handle);
		}
		if (shell != null) {
			shell.process.destroy();
		}
	}

	// ---- Native library and platform information; the library's stand-in is NativeLibraryStub

	public static boolean isNativeReady() {
		return NativeLibraryStub.isLoaded(BBApplication.getContext());
	}

	public static int getNativeStartup(int key1, int key2) {
		return NativeLibraryStub.startup(BBApplication.getContext());
	}

	/**
	 * 20 ms of audio in the given format; formatCode 1 is 16-bit, 2 anything else.
	 */
	public static int fallbackMinBufferSize(int sampleRate, int formatCode, int channelConfig) {
		int channels = Integer.bitCount(channelConfig) > 0 ? Integer.bitCount(channelConfig) : 1;
		return sampleRate / 50 * channels * (formatCode == 1 ? 2 : 4);
	}

	/**
	 * 32 or 64 from the ELF class byte of the file, 0 when it cannot be read.
	 */
	public static int getBinaryBitness(String path) {
		try (InputStream in = new FileInputStream(path)) {
			byte[] header = new byte[5];
			if (in.read(header) == 5 && header[0] == 0x7F && header[1] == 'E') {
				return header[4] == 2 ? 64 : (header[4] == 1 ? 32 : 0);
			}
		} catch (IOException e) {
		}
		return 0;
	}

	public static boolean is32BitProcess() {
		if (Build.VERSION.SDK_INT >= 23) {
			return !android.os.Process.is64Bit();
		}
		return !Build.CPU_ABI.contains("64");
	}

	public static String readSystemProperty(String name) {
		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			return (String) c.getMethod("get", String.class).invoke(null, name);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getStoredPlatformInfo() {
		return platformName;
	}

	// The library's device features (nenc, s3en, route fix, emulator) are absent on this device.
	public static boolean hasNencFeature() {
		return false;
	}

	public static boolean hasS3enFeature() {
		return false;
	}

	public static boolean isRouteFixSupported() {
		return false;
	}

	public static boolean isCallFixAvailable() {
		return NativeLibraryStub.isCallFixAvailable();
	}

	public static boolean isCallFixSupported() {
		return NativeLibraryStub.isCallFixSupported();
	}

	public static boolean isEmulatorSupported() {
		return false;
	}

	// ---- Logcat and log routing

	/**
	 * Runs the logcat command through su and reports a connect line as the su watcher does.
	 */
	public static synchronized void startLogcat(final String logcatCmd, long startSeconds, final int durationSeconds) {
		stopLogcat();
		final long endTime = System.currentTimeMillis() + durationSeconds * 1000L;
		logcatThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Thread self = Thread.currentThread();
				ShellUtils.execCommands(true, new String[] { logcatCmd }, new ShellUtils.LineProcessor() {
					@Override
					public void onLine(String line, ShellUtils.StopNotifier stopNotifier) {
						boolean stop = self.isInterrupted() || logcatThread != self
								|| System.currentTimeMillis() >= endTime;
						if (!stop && (line.contains(MarkerLog.getTelecomActiveLabels()[1])
								|| line.endsWith(MarkerLog.getDialerInCallLabels()[1]))) {
							RecordReceiver.reportConnected(false);
							stop = true;
						}
						if (stop && stopNotifier != null) {
							stopNotifier.signal(true);
						}
					}
				}, null);
			}
		});
		logcatThread.start();
	}

	public static synchronized void stopLogcat() {
		if (logcatThread != null) {
			logcatThread.interrupt();
		}
		logcatThread = null;
	}

	public static void writeLog(String line, boolean a, boolean b) {
		Log.i("BBSL", line);
	}

	// ---- Root fix install and issue report; without the library these only log

	public static void refreshNativeState(boolean arg) {
		MarkerLog.logDebug("- native state -");
	}

	public static void callMonCmd601() {
		MarkerLog.logDebug("- cmd 601 -");
	}

	public static void createAudioPatch() {
		MarkerLog.logDebug("- audio patch -");
	}

	public static void saveHardwareInfoFile(String fileName, boolean a, boolean b, int c) {
		try (OutputStream out = new FileOutputStream(new File(AppUtils.getLogFolder(false), fileName))) {
			out.write(AppUtils.getDeviceInfo().getBytes("UTF-8"));
		} catch (IOException e) {
		}
	}

	public static String nextWorkingFileName() {
		return "working_" + System.currentTimeMillis() + ".amr";
	}

	/**
	 * The versionCode line of the installed call-recording module, "" without one.
	 */
	public static String getModuleVersion() {
		File prop = new File("/data/adb/modules/CallRecordingFix/module.prop");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(prop)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("versionCode=")) {
					return line.substring(12).trim();
				}
			}
		} catch (IOException e) {
		}
		return "";
	}

	public static String getServiceInfo() {
		return "zenrilin.recordservice.info=" + (getInstance() != null) + "," + startCount + "," + isServerInstalled();
	}

	public static String getServiceStatus() {
		return "zenrilin.recordservice.status=" + isRecordingActive() + "," + currentRecordType + "," + isNativeReady();
	}

	public static void setDistributeType3(boolean v) {
		BBApplication.getPreferences().edit().putBoolean(PREF_DISTRIBUTE_TYPE3, v).apply();
	}

	// ---- Licence, registration and trial: read from the registration AboutActivity stores

	/**
	 * The stored registration id, "" when none is stored.
	 */
	public static String getRegistrationId() {
		return BBApplication.getPreferences().getString(AboutActivity.PREF_REG_ID, "");
	}

	public static boolean isRegistered() {
		return getRegistrationId().length() > 0;
	}

	/**
	 * A stored registration is active on the device it was made for.
	 */
	public static boolean isRegistrationActive() {
		return isRegistered() && getRegistrationId().equals(ImeiHelper.getSlot(0));
	}

	public static boolean isFullVersion() {
		return isRegistrationActive();
	}

	public static boolean isProVersion() {
		return isRegistrationActive();
	}

	public static boolean isRecordEnginePro() {
		return isRegistrationActive();
	}

	/**
	 * False only when a registration is stored that belongs to another device, so it can be
	 * transferred here.
	 */
	public static boolean isLicenseActive() {
		return !isRegistered() || isRegistrationActive();
	}

	/**
	 * An install without an active registration runs as the trial (auto-record in test mode).
	 */
	public static boolean isTrialExpired() {
		return !isRegistrationActive();
	}

	/**
	 * The last recording could not start because the microphone was taken.
	 */
	public static boolean isRecordingBlocked() {
		return recordingBlocked;
	}

	/**
	 * The newest version known: the server's latest version code, or this one.
	 */
	public static int getLuatCode() {
		return Math.max(AppUtils.getVersionCode(), BBApplication.getPreferences().getInt("pref_item_server_latest_version", 0));
	}

	/**
	 * 0 while no version newer than the saved code is known, -1 (ask to upgrade) once one is.
	 */
	public static int getLuatState(int savedCode) {
		return getLuatCode() > savedCode ? -1 : 0;
	}

	public static void setTransferPending(boolean v) {
		BBApplication.getPreferences().edit().putBoolean(PREF_TRANSFER_PENDING, v).apply();
	}

	/**
	 * No key to verify the server's answer ships with the app, so an answer never confirms the
	 * registration and the check counts as a retry.
	 */
	public static int verifyRegistration(String deviceId, int progress, String response) {
		return 0;
	}

	/**
	 * The package the system knows under this app's name is installed.
	 */
	public static boolean isInstallationValid() {
		try {
			return BBApplication.getContext().getPackageManager()
					.getPackageInfo(BBApplication.getContext().getPackageName(), 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static String loadCheckTimes() {
		return BBApplication.getPreferences().getString(PREF_CHECK_TIMES, "0,0");
	}

	public static void saveCheckTimes(int lastCheckMinutes, int lastRetryMinutes) {
		BBApplication.getPreferences().edit().putString(PREF_CHECK_TIMES, lastCheckMinutes + "," + lastRetryMinutes).apply();
	}

	/**
	 * The server answers "key=value" lines; latest_version holds the newest version code.
	 */
	public static int parseLatestVersion(String response) {
		for (String line : response.split("[\\r\\n&]+")) {
			String[] pair = line.split("=", 2);
			if (pair.length == 2 && pair[0].trim().equals("latest_version")) {
				try {
					return Integer.parseInt(pair[1].trim());
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	public static boolean isNetworkReady() {
		return AppUtils.isNetworkConnected(-1);
	}

	public static boolean isAutoRecordCallsEnabled() {
		return BBApplication.getPreferences().getBoolean("pref_item_auto_record_calls_enabled", false);
	}
}
