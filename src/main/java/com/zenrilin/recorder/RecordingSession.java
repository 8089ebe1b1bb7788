/*
 * Runs at most one audio recording at a time, held in a static instance that is guarded by sLock.
 * startRecording stops any active session, builds a new instance, derives channel counts, rates
 * and buffer sizes in configure, then starts capture in beginCapture. Capture goes one of two
 * ways. In the PCM path an AudioRecord raises periodic notifications whose handler reads a half
 * buffer, converts it, and either appends it to a WAV file or feeds it to RecordService. In the
 * other path a MediaRecorder writes straight to a file descriptor. endCapture stops the source,
 * closes files, reports onFinished and clears the instance; the static open/close helpers probe
 * recorders outside any session.
 */
package com.zenrilin.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.DataOutput;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

@SuppressLint("InlinedApi")
public class RecordingSession implements MediaRecorder.OnErrorListener {

	/**
	 * Converted to notifyPeriodFrames in configure; at 44100 Hz, 150 ms gives 6615 frames per
	 * notification.
	 */
	private static final int PERIOD_MS = 150; // Period, in ms
	
	/**
	 * The current session, or null; it is read and written only through getInstance and
	 * setInstance under sLock.
	 */
	private static RecordingSession sInstance = null;
	private static final Object sLock = new Object();
	
	/**
	 * Set to null just before onFinished, in both the stop path and the failed-start path, so
	 * later code in this session makes no more callbacks.
	 */
	private volatile RecordingListener listener = null;
	
	private volatile MediaRecorder mediaRecorder = null;
	private volatile AudioRecord audioRecord = null;
	/**
	 * rafFile is used below Lollipop and pfdWriter otherwise; both are nulled once a RecordService
	 * sink or file takes over the descriptor.
	 */
	private volatile RandomAccessFile rafFile = null;
	private volatile PfdRandomAccess pfdWriter = null;
	
	/**
	 * running spans from beginCapture until stop or failure; starting stays true until start
	 * succeeds or fails.
	 */
	private volatile boolean running = false;
	private volatile boolean starting = false;
	/**
	 * Set while endCapture runs, so onError ignores recorder errors raised by the stop itself.
	 */
	private volatile boolean stopping = false;
	private volatile boolean failed = false;
	/**
	 * busy is true during start; blocked, set through setBlocked, ends the start retry loop early
	 * and forces busy to true in onFinished.
	 */
	private volatile boolean busy = false;
	private volatile boolean blocked = false;
	
	/**
	 * startTime is taken when capture begins, timeStamp when start completes, and endTime at
	 * finish; all three go to onFinished.
	 */
	private volatile long startTime;
	private volatile long timeStamp;
	private volatile long endTime;
	/**
	 * Count of converted PCM bytes appended after the 44-byte WAV header; updateWavHeader writes
	 * it into the size fields.
	 */
	private volatile int bytesWritten;
	private volatile int bytesAtLastHeader;
	private volatile int clipType;
	private volatile String fileName;
	/**
	 * Descriptor for the MediaRecorder path, kept open until endCapture or releaseResources closes
	 * it.
	 */
	private volatile ParcelFileDescriptor pfd = null;
	
	// Parameters needed to start recording
	private int fileFormat;
	private int audioSource;
	private int audioFormat;
	private int channelMask;
	/**
	 * A second channel mask; when it is nonzero and differs from channelMask, it can raise the
	 * minimum buffer size in configure.
	 */
	private int midChannelMask;
	private int channelCount;
	/**
	 * configure always sets this to 1, so the WAV file path always writes mono.
	 */
	private int wavChannels;
	private int sampleRate;
	private int audioEncoder;
	private boolean useInputSampleRate;
	/**
	 * Never above inSampleRate; configure clamps it twice.
	 */
	private int outSampleRate;
	
	// Parameters calculated locally
	private boolean usePcmRecorder;
	private boolean useServiceSink; // Sink contained in service
	private boolean useServiceFile; // Self contained file sink in service
	private int inChannelCount;
	/**
	 * 2 bytes for 16-bit PCM and 1 byte for any other format.
	 */
	private short sampleSize;
	private int frameSize;
	private int outChannelCount;
	/**
	 * sampleRate after correctSampleRate, which can differ from the rate actually passed to
	 * AudioRecord.
	 */
	private int inSampleRate;
	/**
	 * Percentage added to each sample by boostSamples; 0 means samples are copied unchanged.
	 */
	private int outVolumeBoost;
	
	// Additional working parameters
	private int bufferSize;
	private int halfBufferSize;
	private int notifyPeriodFrames;
	
	/**
	 * inBuffer holds one read of halfBufferSize bytes; outBuffer is scaled by the rate and channel
	 * ratios and given 1024 bytes of slack for convertFrames output.
	 */
	private byte[] inBuffer;
	private byte[] outBuffer;
	
	/**
	 * Static, so the last value survives after the session ends; beginCapture resets it to 0 and
	 * refreshSessionId updates it.
	 */
	private static int audioSessionId;
	
	// Prevent instantiation
	private RecordingSession(){
	}
	
	/**
	 * Returns false when there is no session; isRunning below follows the same rule.
	 */
	public static boolean isStarting(){
		RecordingSession instance = getInstance();
		return instance != null ? instance.starting : false;
	}

	public static boolean isRunning(){
		RecordingSession instance = getInstance();
		return instance != null ? instance.running : false;
	}

	// Implementation
	
	private static RecordingSession getInstance(){
		// Locking makes a value published by setInstance on one thread visible to getInstance on
		// another.
		synchronized (sLock) {
			return sInstance;		
		}
	}
	
	private static void setInstance(RecordingSession instance){
		synchronized (sLock) {
			sInstance = instance;		
		}
	}
	
	private static void clearInstance(){
		setInstance(null);		
	}
	
	/**
	 * During a start beginCapture calls onBegin, then onPrepared, then onStartRetry on each
	 * attempt (PCM path only), then onRecording and onStarted. A failure calls onFailure and then
	 * onFinished once.
	 */
	public interface RecordingListener {
		public abstract void onPrepared(boolean heavy);
		public abstract void onStopping(boolean heavy);
		public abstract void onBegin();
		public abstract void onStartRetry(boolean heavy);
		public abstract void onStarted(boolean heavy);
		public abstract void onRecording(boolean heavy);
		public abstract void onFailure(String errorMessage, boolean canRecord);
		public abstract void onFinished(boolean heavy, long startTime, long timeStamp, long endTime, boolean failed, boolean busy, String fileName);
	}

	/**
	 * Copies the start parameters and derives the output format and buffer geometry. It must run
	 * before beginCapture, which reads these fields. It also reserves the file name with
	 * StorageManager.
	 */
	private void configure( //
			RecordingListener inListener, //
			int inClipType, //
			int inFileFormat, //
			int inAudioSource, //
			int inAudioFormat, //
			int inChannelMask, //
			int inMidChannelMask, //
			int inChannelCount, //
			int inSampleRate, //
			int inAudioEncoder, //
			int outSampleRateOrEncoder, //
			int inVolumeBoost, //
			String inFileName) {
		
		AppUtils.logDashSeparator();	
		
		// Format 31 (the service file sink) caps output at one channel; otherwise the encoder
		// table gives the limit.
		int maxEncoderChannels = inFileFormat == 31 ? 1 : EncoderTable.getMaxChannelCount(inAudioEncoder);

		listener = inListener;
		clipType = inClipType;
		fileFormat = inFileFormat;
		audioSource = inAudioSource;
		audioFormat = inAudioFormat;
		channelMask = inChannelMask;
		midChannelMask = inMidChannelMask;
		channelCount = inChannelCount;
		wavChannels = 1;
		// When the input has more channels than the encoder allows, the output drops to mono,
		// never to an intermediate count.
		outChannelCount = (inChannelCount > maxEncoderChannels) ? 1 : inChannelCount;
		sampleRate = inSampleRate;
		audioEncoder = inAudioEncoder;
		// -1 means keep the input rate. A requested rate above the input rate is ignored: input
		// 48000 with request 16000 gives 16000, and request 96000 gives 48000.
		useInputSampleRate = outSampleRateOrEncoder == -1;
		outSampleRate =
				(outSampleRateOrEncoder != -1) && (outSampleRateOrEncoder <= inSampleRate) ? 
				outSampleRateOrEncoder : inSampleRate;
		outVolumeBoost = inVolumeBoost;
		pfd = null;
		fileName = inFileName;
		// These three flags choose the capture path: usePcmRecorder picks AudioRecord over
		// MediaRecorder, and the two service flags decide where the PCM goes.
		useServiceSink = SettingsActivity.isFormatFixedForClipType(clipType, fileFormat);
		useServiceFile = inFileFormat == 31;
		usePcmRecorder = SettingsActivity.isFormatUnrestricted(clipType, fileFormat);
		
		this.inChannelCount = inputChannels(clipType, channelCount);
		this.inSampleRate = correctSampleRate(clipType, sampleRate);
		// correctSampleRate may lower the input rate, so the output rate is clamped again.
		if (outSampleRate > this.inSampleRate) {
			outSampleRate = this.inSampleRate;
		}
		
		if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
			sampleSize = 2;
		} else {
			sampleSize = 1;
		}
		// Bytes per frame, for example 2 × 2 = 4 for 16-bit stereo.
		frameSize = sampleSize * channelCount;
		
		// For 44100 Hz 16-bit stereo this gives notifyPeriodFrames 6615 and bufferSize 6615 × 4 ×
		// 2 = 52920 bytes.
		notifyPeriodFrames = (sampleRate * PERIOD_MS) / 1000;
		bufferSize = notifyPeriodFrames * frameSize * 2;
		
		// The floor is twice the platform minimum, taking the larger result when the mid mask is
		// also checked.
		int minBufferSize = 2 * minBufferBytes(sampleRate, channelMask, audioFormat);
		if (midChannelMask != 0 && midChannelMask != channelMask) {
			int mid = 2 * minBufferBytes(sampleRate, midChannelMask, audioFormat);
			if (minBufferSize < mid) {
				minBufferSize = mid;
			}
		}
		
		// Enlarges the buffer past the floor: a floor of 60000 with frameSize 4 gives 15000
		// frames, so bufferSize is 60004 and notifyPeriodFrames is 60004 / 2 / 4 = 7500. The added
		// frame keeps the buffer strictly above the floor.
		if (bufferSize < minBufferSize) {
			int frames = minBufferSize / frameSize;
			bufferSize = frames * frameSize + frameSize;
			notifyPeriodFrames = bufferSize / 2 / frameSize;
		}
		
		halfBufferSize = bufferSize / 2;
		
		StorageManager.getInstance().reserveFile(fileName);
		
		// Reset here so beginCapture's !running guard lets the new session start.
		running = false;
		failed = false;
		
		AppUtils.logEqualsSeparator();
	}
	
	/**
	 * Does nothing when no session exists.
	 */
	public static void setBlocked(boolean blocked){
		
		RecordingSession instance = getInstance();
		if(instance != null){
			instance.blocked = blocked;
		}
	}
	
	/**
	 * Runs the whole start synchronously and returns after success or after a failure has been
	 * reported through the listener.
	 */
	public static void startRecording( //
			RecordingListener inListener, //
			int inClipType, //
			int inFileFormat, //
			int inAudioSource, //
			int inAudioFormat, //
			int inChannelMask, //
			int inMidChannelMask, //
			int inChannelCount, //
			int inSampleRate, //
			int inAudioEncoder, //
			int outSampleRateOrEncoder, //
			int inVolumeBoost, //
			String inFileName) {
		stopActive(); // Always stop previous recording, if there is one
		RecordingSession instance = new RecordingSession();
		// The instance is published before configure and beginCapture, so isStarting, setBlocked
		// and stopActive can reach it while the start is in progress.
		setInstance(instance);
		instance.configure( //
				inListener, //
				inClipType, //
				inFileFormat, //
				inAudioSource, //
				inAudioFormat, //
				inChannelMask, //
				inMidChannelMask, //
				inChannelCount, //
				inSampleRate, //
				inAudioEncoder, //
				outSampleRateOrEncoder, //
				inVolumeBoost, //
				inFileName//
		);
		instance.beginCapture();
	}
	
	private void beginCapture() {
		AppUtils.logDashSeparator();	
		
		MarkerLog.logModule("62");
		
		// Guards against starting the same instance twice.
		if (!running) {
			
			running = true;
			startTime = System.currentTimeMillis();
			timeStamp = startTime;
			
			audioSessionId = 0;

			starting = true;
			stopping = false;
			// busy stays true until start completes; it is cleared early only for the initial read
			// failure below.
			busy = true;
			
			try {
				
				if(listener != null){
					listener.onBegin();
				}

				if(usePcmRecorder)
				{
					// channelFactor is 1 because inputChannels returns channelCount.
					// sampleRateFactor grows when the rate was corrected: 96000 corrected to 48000
					// gives 2, so a halfBufferSize of 57600 yields an outBuffer of 115200 + 1024
					// bytes.
					float channelFactor = (float) channelCount / (float) inChannelCount;
					float sampleRateFactor = (float) sampleRate / (float) inSampleRate;
					int sessionBufferSize = (int) (halfBufferSize * channelFactor * sampleRateFactor);
					inBuffer = new byte[halfBufferSize];
					outBuffer = new byte[sessionBufferSize + 1024];
					
					bytesWritten = 0;
					bytesAtLastHeader = 0;
					
					rafFile = null;
					pfdWriter = null;
					// Below Lollipop the file is opened by path under the storage folder;
					// otherwise a descriptor from StorageManager is wrapped for random-access
					// writes.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						rafFile =
								new RandomAccessFile(
										StorageManager.getInstance().folderPath + File.separator + fileName, "rw");
					} else {
						ParcelFileDescriptor pfd = StorageManager.getInstance().openFileDescriptor(fileName, false, true);
						pfdWriter = new PfdRandomAccess(pfd);
					}
						
					// The native descriptor is handed to RecordService, then the local writers are
					// closed and nulled, so later writes and header updates here skip file I/O.
					if(useServiceSink){
						int nativeFd =
								(rafFile != null) ? AppUtils.getFdInt(rafFile.getFD()) :
									pfdWriter.getNativeFd();
						RecordService.startServiceSink(nativeFd, fileFormat, audioEncoder, halfBufferSize, outChannelCount,
								outSampleRate, EncoderTable.getBitRate(audioEncoder));
						if(rafFile != null){
							rafFile.close();
						}
						if(pfdWriter != null) {
							pfdWriter.close();
						}
						rafFile = null;
						pfdWriter = null;
					} else if(useServiceFile){
						int nativeFd =
								(rafFile != null) ? AppUtils.getFdInt(rafFile.getFD()) :
									pfdWriter.getNativeFd();
						RecordService.startServiceFile(nativeFd, false, outChannelCount, outSampleRate, halfBufferSize);
						if(rafFile != null){
							rafFile.close();
						}
						if(pfdWriter != null) {
							pfdWriter.close();
						}
						rafFile = null;
						pfdWriter = null;
					} else {
						// Write header to file
						int bitsPerSample = 8 * sampleSize;
						// The 44-byte WAV header follows. DataOutput writes big-endian, so
						// reverseBytes gives the little-endian fields WAV needs. The RIFF size and
						// data size start as 0 and are patched later at offsets 4 and 40.
						int blockAlign = wavChannels * sampleSize;
						// For mono 16-bit at 44100 Hz, blockAlign is 2 and byteRate is 88200.
						int byteRate = wavChannels * sampleSize * outSampleRate;
						
						(rafFile != null ? rafFile : pfdWriter).writeBytes("RIFF");
						(rafFile != null ? rafFile : pfdWriter).writeInt(0);
						(rafFile != null ? rafFile : pfdWriter).writeBytes("WAVE");
						(rafFile != null ? rafFile : pfdWriter).writeBytes("fmt ");
						(rafFile != null ? rafFile : pfdWriter).writeInt(Integer.reverseBytes(16));
						(rafFile != null ? rafFile : pfdWriter).writeShort(Short.reverseBytes((short) 1));
						(rafFile != null ? rafFile : pfdWriter).writeShort(Short.reverseBytes((short) wavChannels));
						(rafFile != null ? rafFile : pfdWriter).writeInt(Integer.reverseBytes(outSampleRate));
						(rafFile != null ? rafFile : pfdWriter).writeInt(Integer.reverseBytes(byteRate));
						(rafFile != null ? rafFile : pfdWriter).writeShort(Short.reverseBytes((short) blockAlign));
						(rafFile != null ? rafFile : pfdWriter).writeShort(Short.reverseBytes((short) bitsPerSample));
						(rafFile != null ? rafFile : pfdWriter).writeBytes("data");
						(rafFile != null ? rafFile : pfdWriter).writeInt(0);
					}
	
					// Set up recording
					if (!needsChannelMaskFallback(channelMask)) {
						// Used when the platform takes this channel mask directly (see
						// needsChannelMaskFallback).
						audioRecord =
								new AudioRecord( //
										audioSource, //
										sampleRate, //
										channelMask, //
										audioFormat, //
										bufferSize);
					} else {
						// The fallback record is first built with fixed mono 16-bit MIC settings
						// between prepareFallback and finishFallback, then given the real
						// parameters through setup.
						FallbackAudioRecord.prepareFallback();
						audioRecord =
								new FallbackAudioRecord( //
										MediaRecorder.AudioSource.MIC, //
										AppUtils.isEmulator() ? 8000 : 44100, //
										AudioFormat.CHANNEL_IN_MONO, //
										AudioFormat.ENCODING_PCM_16BIT, //
										64);
						FallbackAudioRecord.finishFallback();
						((FallbackAudioRecord) audioRecord).setup( //
								audioSource, //
								sampleRate, //
								channelMask, //
								audioFormat, //
								bufferSize);
					}
	
					// ERR codes thrown here reach the catch below, which reports the failure and
					// releases everything.
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
						throw new Exception("ERR1");
					
					// Each notification every notifyPeriodFrames runs positionListener, which does
					// all later reads and writes.
					audioRecord.setRecordPositionUpdateListener(positionListener);
					audioRecord.setPositionNotificationPeriod(notifyPeriodFrames);
					
					if(listener != null){
						listener.onPrepared(true);
					}
					
					// Up to three start attempts, 250 ms apart. blocked ends the loop at once, and
					// then the state check below fails unless recording began.
					for (int i = 0; i < 3; i++) {
						if(listener != null){
							listener.onStartRetry(false);
						}
						audioRecord.startRecording();
						if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING || blocked) {
							break;
						}
						try { // Wait 250msec before retry
							Thread.sleep(250);
						} catch (Exception e) {}
					}
	
					if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
						throw new Exception("ERR2");
					
					if(listener != null){
						listener.onRecording(false);
					}
					
					// One test read confirms that data flows; the bytes read here are never
					// written out.
					if (audioRecord.read(inBuffer, 0, inBuffer.length) <= 0) {
						busy = false;
						throw new Exception("ERR3");
					}
				}
				else
				{
					// MediaRecorder path: the recorder writes to the descriptor kept in pfd, and
					// errors arrive through onError below.
					pfd = StorageManager.getInstance().openFileDescriptor(fileName, false, true);
					
					mediaRecorder = new MediaRecorder();
					mediaRecorder.setOnErrorListener(this);
					mediaRecorder.setAudioSource(audioSource);
					mediaRecorder.setOutputFormat(fileFormat);
					
					mediaRecorder.setAudioChannels(outChannelCount);
					// Without an explicit output rate the recorder's default rate is used.
					if (!useInputSampleRate) {
						mediaRecorder.setAudioSamplingRate(outSampleRate);
					}
					// A negative encoder skips setAudioEncoder.
					if (audioEncoder >= 0) {
						mediaRecorder.setAudioEncoder(audioEncoder);
					}
					mediaRecorder.setOutputFile(pfd.getFileDescriptor());
					
					mediaRecorder.prepare();
					
					if (listener != null) {
						listener.onPrepared(false);
					}

					mediaRecorder.start();

					if(listener != null){
						listener.onRecording(true);
					}
				}
				
				busy = false;
				starting = false;
				timeStamp = System.currentTimeMillis();
				if(listener != null){
					listener.onStarted(false);
				}
			} catch (Exception e) {
				// On any failure the listener gets an ErrorInfo message, resources are released,
				// and onFinished reports failed as true. busy is forced true when blocked. The
				// instance is then cleared.
				String m = "-- " + e.getMessage() + " --";
				AppUtils.logMessage(m);
				MarkerLog.logDebug(m);
				ErrorInfo errorInfo = new ErrorInfo(clipType, audioSource, fileFormat, audioEncoder);
				if(listener != null){
					listener.onFailure(errorInfo.errorMessage, errorInfo.canRecord);
				}
				
				releaseResources();
				
				running = false;
				failed = true;
				starting = false;

				endTime = System.currentTimeMillis();
				if (listener != null) {
					RecordingListener temp = listener;
					listener = null;
					if(blocked){
						busy = true;
					}
					temp.onFinished(false, startTime, timeStamp, endTime, failed, busy, fileName);
				}
				clearInstance(); // On failure, we do call clearInstance
			}
		}
		
		MarkerLog.logModuleMarker("62");
		
		AppUtils.logEqualsSeparator();
	}

	/**
	 * Stops any service sink or file, closes the file handles, and releases the recorders. Two
	 * separate try blocks keep a close failure from skipping the release.
	 */
	private void releaseResources(){

		AppUtils.logDashSeparator();	

		MarkerLog.logModule("64");
		
		if(useServiceSink) {
			RecordService.stopServiceSink();
		}
		if(useServiceFile) {
			RecordService.stopServiceFile();
		}

		try {
			if(rafFile != null){
				rafFile.close();
				rafFile = null;
			}
			if(pfdWriter != null){
				pfdWriter.close();
				pfdWriter = null;
			}
			if(pfd != null) {
				pfd.close();
				pfd = null;
			}
		} catch (Exception ee) {
			String m = "- ERR1 -";
			AppUtils.logMessage(m);
			MarkerLog.logDebug(m);
		}
		
		try {
			if(audioRecord != null){
				audioRecord.release();
			}
			if(mediaRecorder != null){
				mediaRecorder.release();
			}
		} catch (Exception ee) {
			String m = "- ERR2 -";
			AppUtils.logMessage(m);
			MarkerLog.logDebug(m);
		}
		// Nulled even if release threw, so no later code touches a released recorder.
		audioRecord = null;
		mediaRecorder = null;

		MarkerLog.logModuleMarker("64");
		
		AppUtils.logEqualsSeparator();	
	}
	
	/**
	 * Does nothing without a session; endCapture clears the instance itself.
	 */
	public static void stopActive() {
		
		RecordingSession instance = getInstance();
		if(instance != null){
			instance.endCapture();
		}
	}
	
	/**
	 * Synchronized so that a stop from stopActive, from onError or from a write failure in
	 * positionListener does not run twice at once. When running is false only the flags and the
	 * instance are reset.
	 */
	private synchronized void endCapture() {
		AppUtils.logDashSeparator();	
		
		MarkerLog.logModule("63");
		
		stopping = true;
		
		if (running) {
			
			// onStopping is skipped when the stop arrives during start.
			if(!starting && listener != null){
				listener.onStopping(false);
			}

			try {
				if(usePcmRecorder)
				{
					// The header is patched before the recorder stops; with no bytes written, its
					// size fields stay 0.
					if (bytesWritten > 0) {
						updateWavHeader();
					}
					// finally releases the recorder even when stop throws; the exception is only
					// logged.
					try {
						audioRecord.stop();
					} finally {
						audioRecord.release();
					}
				}
				else
				{
					try {
						mediaRecorder.stop();
					} finally {
						mediaRecorder.release();
					}
				}
			} catch (Exception e) {
				String m = "-- " + e.getMessage() + " --";
				AppUtils.logMessage(m);
				MarkerLog.logDebug(m);
			}

			if(useServiceSink) {
				RecordService.stopServiceSink();
			}
			if(useServiceFile) {
				RecordService.stopServiceFile();
			}
			
			// When a stop arrives during start while blocked, it waits 300 ms before closing the
			// files.
			if (starting && blocked) {
				try { // Wait 300ms
					Thread.sleep(300);
				} catch (Exception e) {}
			}
			
			try {
				if (rafFile != null) {
					rafFile.close();
					rafFile = null;
				}
				if(pfdWriter != null){
					pfdWriter.close();
					pfdWriter = null;
				}
				if(pfd != null) {
					pfd.close();
					pfd = null;
				}
			} catch (Exception ee) {}
			audioRecord = null;
			mediaRecorder = null;
			
			running = false;
			endTime = System.currentTimeMillis();
			// The listener is taken and nulled first, so onFinished runs once; blocked forces busy
			// to true in the report.
			if(listener != null){
				RecordingListener temp = listener;
				listener = null;
				if(blocked){
					busy = true;
				}
				temp.onFinished(false, startTime, timeStamp, endTime, failed, busy, fileName);
			}
		}

		stopping = false;
		
		clearInstance();
		
		MarkerLog.logModuleMarker("63");
		
		AppUtils.logEqualsSeparator();	
	}

	/**
	 * Writes the current sizes into the WAV header. It does nothing for service paths or when no
	 * file is open. For 88200 data bytes it writes 88236 at offset 4 and 88200 at offset 40.
	 */
	private void updateWavHeader() {
		
		if(useServiceSink || useServiceFile){
			return;
		}
		
		if(rafFile == null && pfdWriter == null){
			return;
		}

		try {
			if(rafFile != null){
				// The write position is saved and restored so later appends continue at the end of
				// the data.
				long oldPos = rafFile.getFilePointer();
				rafFile.seek(4); // RIFF/WAVE header
				rafFile.writeInt(Integer.reverseBytes(36 + bytesWritten));
				rafFile.seek(40); // data size
				rafFile.writeInt(Integer.reverseBytes(bytesWritten));
				rafFile.seek(oldPos);
			} else {
				long oldPos = pfdWriter.getPointer();
				pfdWriter.seek(4); // RIFF/WAVE header
				pfdWriter.writeInt(Integer.reverseBytes(36 + bytesWritten));
				pfdWriter.seek(40); // data size
				pfdWriter.writeInt(Integer.reverseBytes(bytesWritten));
				pfdWriter.seek(oldPos);
			}
		} catch (IOException e) {}
	}
	
	/**
	 * Returns the rate unchanged for every case except clip type 0 on matching builds. Those get
	 * half the rate snapped to the nearest table entry: 48000 becomes 24000, whose nearest entry
	 * is 22050 (gap 1950).
	 */
	private static int correctSampleRate(int inClipType, int inSampleRate) {

		final int GOOD_SAMPLE_RATES[] = new int[] { 4000, 8000, 11025, 16000, //
				22050, 32000, 37800, 44056, 44100, 47250, 48000, 50000, //
				50400, 88200, 96000, 176400, 192000, 352800 };

		// Older exynos990 builds: halve the rate and snap it to the nearest standard rate
		if (inClipType == 0) {
			String board = Build.BOARD;
			if (board != null && board.toLowerCase().equals("exynos990") && Build.TIME < 1583800000000L) {
				int halfRate = inSampleRate / 2;
				// minGap starts at the largest table entry; since only a strictly smaller gap
				// wins, ties keep the earlier, lower rate.
				int minGap = GOOD_SAMPLE_RATES[17];
				for (int i = 0; i < 18; i++) {
					int gap = Math.abs(GOOD_SAMPLE_RATES[i] - halfRate);
					if (gap < minGap) {
						inSampleRate = GOOD_SAMPLE_RATES[i];
						minGap = gap;
					}
				}
			}
		}

		return inSampleRate;
	}

	/**
	 * The clip type is ignored.
	 */
	private static int inputChannels(int inClipType, int taskChannels) {
		return taskChannels; // At present, input channels are always taskChannels
	}
	
	/**
	 * Returns the platform minimum in bytes. When that is zero or negative, it falls back to twice
	 * the service's value, passing 1 for format 1 or 2 and 2 otherwise.
	 */
	private int minBufferBytes(int inSampleRate, int inChannelConfig, int inAudioFormat) {
		int result =
			AudioRecord.getMinBufferSize( //
					inSampleRate, //
					inChannelConfig, //
					inAudioFormat);
		if (result <= 0) { // When AudioRecord.getMinBufferSize fails, ask the service instead
			result = 2 * RecordService.fallbackMinBufferSize(inSampleRate,
					(inAudioFormat != 1 && inAudioFormat != 2) ? 2 : 1, inChannelConfig);
		}
		return result;
	}
	
	/**
	 * Reduces channels and rate by picking whole input frames, without filtering, and returns the
	 * output byte count. For 16-bit stereo at 44100 Hz to mono 22050 Hz, 26460 input bytes give
	 * 6615 input frames, 3307 output frames and 6614 output bytes.
	 */
	private int convertFrames( //
			int inSampleSize, //
			int inChannelCount, //
			int inSampleRate, //
			byte[] inBuffer, //
			int inLength, //
			int outChannelCount, //
			int outSampleRate, //
			int outVolumeBoost, //
			byte[] outBuffer //
			) {
		
		// Output never has more channels than input, and the rate is never raised: when
		// outSampleRate is not below inSampleRate, the frame count stays the same.
		if (outChannelCount > inChannelCount) {
			outChannelCount = inChannelCount;
		}

		int inBytesPerFrame = inSampleSize * inChannelCount;
		int inSamplesPerChannel = inLength / inBytesPerFrame;
		
		int outSamplesPerChannel =
				inSampleRate > outSampleRate ? //
					(int) (inSamplesPerChannel * ((float) outSampleRate / (float) inSampleRate)) :
					inSamplesPerChannel;

		int rIndex = 0;
		int wIndex = 0;
		int useChannel = 0;

		for (int index = 0; index < outSamplesPerChannel; index++) {
			
			// The first outChannelCount contiguous samples are copied, starting at channel
			// useChannel, which is always 0 unless the output is mono.
			int remapR = rIndex + inSampleSize * useChannel;
			int wBytes = inSampleSize * outChannelCount;

			if(outVolumeBoost == 0){
				for (int counter = 0; counter < wBytes; counter++) {
					outBuffer[wIndex] = inBuffer[remapR];
					wIndex++;
					remapR++;
				}
			} else {
				wIndex += boostSamples(inSampleSize, outChannelCount, inBuffer, remapR, outBuffer, wIndex, outVolumeBoost);
			}

			// For mono output, stereo input gives left from frame 0, right from frame 1, and so
			// on.
			if (outChannelCount == 1) { // Take each output frame from the next input channel in turn
				useChannel++;
				if (useChannel == inChannelCount) {
					useChannel = 0;
				}
			}

			// Next input frame, scaled to the output rate
			rIndex = (index + 1) * inSamplesPerChannel / outSamplesPerChannel * inBytesPerFrame;
		}
		
		return wIndex;
	}

	/**
	 * Ignored while stopping. Otherwise it reports the failure, sets failed and busy, and stops
	 * the session.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		AppUtils.logDashSeparator();	

		MarkerLog.logModule("65");
		
		String m = "- " + what + ", " + extra + " -";
		MarkerLog.logDebug(m);
		
		if (!stopping) {
			ErrorInfo errorInfo = new ErrorInfo(clipType, audioSource, fileFormat, audioEncoder);
			if(listener != null){
				listener.onFailure(errorInfo.errorMessage, errorInfo.canRecord);
			}
			failed = true;
			busy = true;
			endCapture();
		}
		
		MarkerLog.logModuleMarker("65");
		
		AppUtils.logEqualsSeparator();	
	}

	/**
	 * Below Ice Cream Sandwich every mask uses the fallback. Below Jelly Bean MR2 only mono and
	 * stereo are direct, and later versions also accept mask value 48.
	 */
	public static boolean needsChannelMaskFallback(int inChannelMask) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return !(inChannelMask == AudioFormat.CHANNEL_IN_MONO || //
					inChannelMask == AudioFormat.CHANNEL_IN_STEREO);
		} else {
			return !(inChannelMask == AudioFormat.CHANNEL_IN_MONO || //
					inChannelMask == AudioFormat.CHANNEL_IN_STEREO || //
					inChannelMask == 48);
		}
	}
	
	/**
	 * Scales each sample by (100 + boost) / 100 and stores the low 8 or 16 bits of the result;
	 * with boost 50, a sample of 1000 becomes 1500. It returns the bytes written, and 0 for
	 * unsupported sample sizes.
	 */
	private int boostSamples( //
			int inSampleSize, //
			int inChannels, //
			byte[] inBuffer, //
			int rIndex, //
			byte[] outBuffer, //
			int wIndex, //
			int boost) {
		int wBytes = 0;
		if (inSampleSize != 1 && inSampleSize != 2) {
			return 0;
		}
		for(int counter = 0; counter < inChannels; counter++) {
			int value = inSampleSize == 1 ?
					(int) inBuffer[rIndex + counter] :
					(int)(inBuffer[rIndex + (2 * counter) + 1] << 8) + (inBuffer[rIndex + (2 * counter)] & 0xFF);
			value = value * (100 + boost) / 100; // Boost
			if(inSampleSize == 1) {
				outBuffer[wIndex + wBytes] = (byte) (value);
				++wBytes;
			} else /* if(inSampleSize == 2) */ {
				outBuffer[wIndex + wBytes + 1] = (byte) (value >> 8);
				outBuffer[wIndex + wBytes] = (byte) (value);
				wBytes += 2;
			}
		}
		return wBytes;
	}

	/**
	 * Refreshes the id from the live AudioRecord when one exists, otherwise returns the stored
	 * value, which is 0 after a start reset it.
	 */
	public static int getAudioSessionId(){
		
		RecordingSession instance = getInstance();
		if(instance != null){
			instance.refreshSessionId();
		}
		return audioSessionId;
	}
	
	private void refreshSessionId(){
		
		if (audioRecord != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			audioSessionId =
					audioRecord.getAudioSessionId();
		} // Else do not change session id
	}

	public static Object getAudioRecord(){
		
		RecordingSession instance = getInstance();
		return instance != null ? instance.audioRecord : null;
	}
	
	/**
	 * Opens a probe recorder outside any session. Zero arguments are replaced by defaults, and the
	 * buffer is twice the platform minimum. It returns the record only if it initialized and, when
	 * asked, started and produced data; otherwise it returns null after stopping and releasing.
	 */
	public static AudioRecord openAudioRecord(int inputSource, int audioFormat, int channelMask, int sampleRate,
			boolean startAction, boolean readAction) {
		AppUtils.logDashSeparator();
		
		int source = inputSource == 0 ? MediaRecorder.AudioSource.MIC : inputSource;
		if (audioFormat == 0) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		}
		if (channelMask == 0) {
			channelMask = AudioFormat.CHANNEL_IN_MONO;
		}
		if (sampleRate == 0) {
			sampleRate = AppUtils.isEmulator() ? 8000 : 44100;
		}
		
		int recordBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, audioFormat) * 2;
		AudioRecord result = null;
		if (recordBufferSize > 0) {
			int readSize = recordBufferSize / 2;
			byte[] readBuffer = new byte[readSize];
			boolean ok = false;
			AudioRecord record = null;
			try {
				record = new AudioRecord(source, sampleRate, channelMask, audioFormat, recordBufferSize);
				if (record.getState() == AudioRecord.STATE_INITIALIZED) {
					if (startAction) {
						record.startRecording();
						if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
							throw new Exception();
						}
						if (readAction && record.read(readBuffer, 0, readSize) <= 0) {
							throw new Exception();
						}
					}
					ok = true;
				}
			} catch (Exception e) {}
			
			if (!ok && record != null) {
				if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					try {
						record.stop();
					} catch (Exception e) {}
				}
				try {
					record.release();
				} catch (Exception e) {}
			} else {
				result = record;
			}
		}
		
		AppUtils.logEqualsSeparator();
		return result;
	}
	
	/**
	 * Stops only a recording instance; release is always attempted and every error is swallowed.
	 */
	public static void closeAudioRecord(AudioRecord recorder) {
		AppUtils.logDashSeparator();
		
		if (recorder != null) {
			if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				try {
					recorder.stop();
				} catch (Exception e) {}
			}
			try {
				recorder.release();
			} catch (Exception e) {}
		}
		
		AppUtils.logEqualsSeparator();
	}
	
	/**
	 * Opens and starts a probe MediaRecorder on the given descriptor and returns it, or null after
	 * stop and release on any failure. An invalid encoder or format replaces both with format 3
	 * and encoder 1.
	 */
	public static MediaRecorder openMediaRecorder(FileDescriptor fd, int inputSource, int encoder, int format) {
		AppUtils.logDashSeparator();
		
		boolean ok = true;
		if (inputSource == 0) {
			inputSource = MediaRecorder.AudioSource.MIC;
		}
		if (encoder <= 0 || format < 0) {
			format = 3;
			encoder = 1;
		}
		
		MediaRecorder result = null;
		MediaRecorder recorder = null;
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(inputSource);
			recorder.setOutputFormat(format);
			recorder.setAudioEncoder(encoder);
			recorder.setOutputFile(fd);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			ok = false;
		}
		
		if (!ok && recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {}
			try {
				recorder.release();
			} catch (Exception e) {}
		} else {
			result = recorder;
		}
		
		AppUtils.logEqualsSeparator();
		return result;
	}
	
	/**
	 * Stop and release each run in their own try block, so release still runs when stop fails.
	 */
	public static void closeMediaRecorder(MediaRecorder recorder) {
		AppUtils.logDashSeparator();
		
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {}
			try {
				recorder.release();
			} catch (Exception e) {}
		}
		
		AppUtils.logEqualsSeparator();
	}
	
	/**
	 * Receives the notifications set up in beginCapture; each one reads up to halfBufferSize bytes
	 * and routes them by the service flags.
	 */
	private AudioRecord.OnRecordPositionUpdateListener positionListener = new AudioRecord.OnRecordPositionUpdateListener() {
		@Override
		public void onMarkerReached(AudioRecord inRecorder) {}
		@Override
		public void onPeriodicNotification(AudioRecord inRecorder) {
			
			int inLength = inRecorder.read(inBuffer, 0, inBuffer.length);
			if (inLength > 0) {
				// File path: converts to wavChannels at outSampleRate with volume boost, appends
				// the result, and counts the bytes for the header.
				if(!useServiceSink && !useServiceFile){
					DataOutput dataOutput = (rafFile == null) ? pfdWriter : rafFile;
					if(dataOutput != null){
						try {
							int outLength =
									convertFrames( //
											sampleSize, //
											inChannelCount, //
											inSampleRate, //
											inBuffer, //
											inLength, //
											wavChannels, //
											outSampleRate, //
											outVolumeBoost, //
											outBuffer//
									);
				
							dataOutput.write(outBuffer, 0, outLength);
							bytesWritten += outLength;

							// Patches the header once more than 5 × 1024 × 1024 = 5242880 bytes
							// have been written since the last patch.
							if (bytesWritten - bytesAtLastHeader > 5 * 1024 * 1024) {
								bytesAtLastHeader = bytesWritten;
								updateWavHeader();
							}
						} catch (IOException e) {

							// A write failure reports an error that still allows recording, then
							// stops the session with failed set and busy cleared.
							if (listener != null) {
								listener.onFailure(BBApplication.getContext().getString(com.android.cts.zenrilin.recorder.R.string.msg_write_file_error) + "[" + e.getMessage() + "]", true);
							}
							failed = true;
							busy = false;
							endCapture();
						}
					}
				} else {
					byte[] buffer;
					int length;
					// The service paths pass the input through unchanged when the channels and
					// rate already match; otherwise they convert without volume boost.
					if(outChannelCount == inChannelCount && outSampleRate == inSampleRate){
						buffer = inBuffer;
						length = inLength;
					} else {
						buffer = outBuffer;
						length =
								convertFrames( //
										sampleSize, //
										inChannelCount, //
										inSampleRate, //
										inBuffer, //
										inLength, //
										outChannelCount, //
										outSampleRate, //
										0, //
										outBuffer//
								);
					}
					if(useServiceSink) {
						RecordService.feedServiceSink(buffer, length, 0);
					} else {
						RecordService.feedServiceFile(buffer, length);
					}
				}
			}
		}
	};
}
