/*
 * Tracks native recorder startup and exposes the result through static status checks. initialize
 * probes the microphone with a short-lived AudioRecord, then calls RecordService's native startup
 * and stores the returned code in lastResult. The is* helpers compare that code with the error
 * constants. Startup runs again whenever it has not run yet or the native side reports that it is
 * not ready.
 */
package com.zenrilin.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class RecorderStatus {

  /**
   * STATE_STOPPED and STATE_IDLE share the value 0, so the two cannot be told apart by value.
   */
  public static final int STATE_STOPPED = 0;
  public static final int STATE_IDLE    = 0;
  public static final int STATE_ACTIVE  = 1;
  public static final int STATE_PAUSED  = 2;

  /**
   * Error codes are negative. A lastResult of 0 is what isReady treats as success.
   */
  public static final int ERROR_UNKNOWN  = -214;
  public static final int ERROR_NOT_INITIALIZED = -100;
  public static final int ERROR_NO_PERMISSION = -101;
  public static final int ERROR_DEVICE_BUSY   = -102;
  public static final int ERROR_INVALID_PARAM = -103;
  public static final int ERROR_IO            = -104;
  public static final int ERROR_TIMEOUT       = -121;
  public static final int ERROR_AUDIO_UNAVAILABLE = -200;
  public static final int ERROR_AUDIO_INIT = -201;
  public static final int ERROR_STORAGE_FULL =  -202;
  public static final int ERROR_FILE_OPEN = -203;
  public static final int ERROR_ENCODER = -204;
  public static final int ERROR_FORMAT = -205;
  public static final int ERROR_BUFFER = -206;
  public static final int ERROR_RECORD_START = -207;
  public static final int ERROR_RECORD_STOP = -208;
  public static final int ERROR_PAUSE = -209;
  public static final int ERROR_RESUME = -210;
  public static final int ERROR_CONFIG = -211;
  public static final int ERROR_SOURCE = -212;
  public static final int ERROR_CHANNEL = -213;

  private static boolean initialized = false;

  private static final int INIT_KEY_1 = 1490;
  private static final int INIT_KEY_2 = 2007;

  private static int lastResult;

  /**
   * Synchronized so that concurrent callers cannot run startup twice at once. initialized becomes
   * true even when startup returns an error. A later call retries only while
   * RecordService.isNativeReady() is false; once it is true, the call only sets lastResult to 0.
   */
  public static synchronized int initialize() {
    if (!initialized || !RecordService.isNativeReady()) {
      probeAudioRecord();
      lastResult = RecordService.getNativeStartup(INIT_KEY_1, INIT_KEY_2);
      initialized = true;
    } else {
      lastResult = 0;
    }
    return lastResult;
  }

  public static boolean isOreoOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static boolean isAudioUnavailable() {
    return lastResult == ERROR_AUDIO_UNAVAILABLE;
  }

  public static boolean isAudioInitFailed() {
    return lastResult == ERROR_AUDIO_INIT;
  }

  public static boolean isNotInitialized() {
    return lastResult == ERROR_NOT_INITIALIZED;
  }

  /**
   * True only when initialize has run and its most recent call left 0.
   */
  public static boolean isReady() {
    return initialized && lastResult == 0;
  }

  // Creates and releases a short-lived AudioRecord before native startup
  private static void probeAudioRecord() {
    // Emulators use 8000 Hz and devices 44100 Hz, and the probe asks for twice the minimum buffer.
    int sampleRate = AppUtils.isEmulator() ? 8000 : 44100;
    int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    // getMinBufferSize returns a negative error code for unsupported parameters, and in that case
    // no probe is made.
    if (minBufSize > 0) {
      AudioRecord probe = null;
      try {
        probe = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, minBufSize * 2);
      } catch (Exception e) {
      } finally {
        // The probe is released at once, and failures in construction or release are ignored, so
        // the probe never throws.
        if (probe != null) try { probe.release(); } catch (Exception ignore) { }
      }
    }
  }

  /**
   * Does nothing: initialized and lastResult keep their values.
   */
  public static void reset() {
  }

}
