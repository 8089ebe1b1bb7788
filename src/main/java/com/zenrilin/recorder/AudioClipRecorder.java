package com.zenrilin.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

/**
 * Records audio clips into a file descriptor.
 * <p>
 * WAV and MP3 output are recorded through {@link AudioRecord}; any other output format
 * is passed to {@link MediaRecorder}.
 * <p>
 * <strong>Listener callbacks:</strong><br>
 * <ul>
 *   <li>{@link RecordingListener#onPrepared()} – Called right before recording is started.</li>
 *   <li>{@link RecordingListener#onStarted()} – Called when recording has successfully started.</li>
 *   <li>{@link RecordingListener#onDiscarded()} – Called when a started recording is being stopped.</li>
 *   <li>{@link RecordingListener#onFailed(int, String)} – Called when the recorder reports an error.</li>
 *   <li>{@link RecordingListener#onFinished(long, long, long, int, String)} – Called after the session ended
 *       and all resources were released, on success or failure.</li>
 * </ul>
 */
public class AudioClipRecorder implements MediaRecorder.OnErrorListener
{
    /** WAV output via AudioRecord */
    public static final int FORMAT_DEFAULT = 0;
    /** Error: no MP3 encoder has been set */
    public static final int ERROR_MP3_MISSING = 1;
    /** Flag for Recording-start error */
    public static final int ERROR_START = 11;
    /** Flag for output-writing error */
    public static final int ERROR_WRITE = 12;
    /** Flag for recording-stall error */
    public static final int ERROR_STALL = 13;
    /** Flag for MediaRecorder error while recording */
    public static final int ERROR_RECORD = 14;
    /** Flag for AudioRecord initialization error */
    public static final int ERROR_AUDIO_INIT = 21;
    /** Flag for AudioRecord start error */
    public static final int ERROR_AUDIO_START = 22;
    /** Flag for AudioRecord read error */
    public static final int ERROR_AUDIO_READ = 23;
    /** Flag for MP3 encoding via AudioRecord */
    public static final int FORMAT_MP3 = 31;
    
    private static final String LOG_TAG = "RECORDER";
    
    /** Time interval of data sent to the buffer in audioRecord mode */
    private static final int BUFFER_MILLIS = 150;
    private static final int STALL_TIMEOUT_MILLIS = 8000;
    
    /** MP3 encoder instance */
    private static Mp3Encoder mp3Encoder;
    
    /**
     * Guards currentInstance, which start, stopCurrent and isRecording reach from different
     * threads.
     */
    private static final Object lock = new Object();
    private static AudioClipRecorder currentInstance;
    
    private byte[] buffer;
    private volatile AudioRecord audioRecord = null;
    private volatile MediaRecorder mediaRecorder = null;
    private PfdRandomAccess outputStream = null;
    
    private volatile int bytesWritten;
    private volatile int bytesAtLastFlush;
    
    private volatile long requestTime;
    private volatile long startTime;
    private volatile long stopTime;
    
    private final RecordingListener listener;
    
    private final int outputFormat;
    private final int audioSource;
    private final int channelMask;
    private final int channelCount;
    private final int sampleRate;
    private final int audioEncoder;
    private final String fileName;
    private final ParcelFileDescriptor descriptor;
    
    private final boolean useAudioRecord;
    private final boolean isMp3;
    private final int encoding;
    private final short bytesPerSample;
    private final int frameSize;
    
    private int notificationPeriod;
    private int bufferSize;
    private final int halfBufferSize;
    
    private volatile boolean running;
    /** Flag indicating that recording is being stopped to prevent handling of stop-related errors */
    private volatile boolean stopping;
    private volatile int errorCode;
    
    private final Handler handler;
    private final Thread thread;
    
    public interface RecordingListener
    {
        void onPrepared();
        
        void onStarted();
        
        /**
         * Called when the recording session has ended and its resources were released.
         *
         * @param requestTime Time when recording start was requested
         * @param startTime   Time when recording started
         * @param endTime     Time when recording ended
         * @param errorCode   Error code, if any
         * @param fileName    File name passed to start
         */
        void onFinished(long requestTime, long startTime, long endTime, int errorCode, String fileName);
        
        void onDiscarded();
        
        void onFailed(int errorCode, String msg);
    }
    
    public interface Mp3Encoder
    {
        void init(int mediaFileDescriptor, boolean useWav64, int channels, int sampleRate, int bufferSize);
        
        void encode(byte[] bytes, int count);
        
        /**
         * Stops the encoder.
         */
        void stop();
    }
    
    private AudioClipRecorder(RecordingListener listener,
                              int outputFormat,
                              int audioSource,
                              int channelMask,
                              int channelCount,
                              int sampleRate,
                              int audioEncoder,
                              String fileName,
                              ParcelFileDescriptor descriptor)
    {
        this.listener = listener;
        this.outputFormat = outputFormat;
        this.audioSource = audioSource;
        this.channelMask = channelMask;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.audioEncoder = audioEncoder;
        this.fileName = fileName;
        this.descriptor = descriptor;
        
        this.useAudioRecord = outputFormat == FORMAT_DEFAULT || outputFormat == FORMAT_MP3;
        this.isMp3 = outputFormat == FORMAT_MP3;
        this.encoding = AudioFormat.ENCODING_PCM_16BIT;
        this.bytesPerSample = 2;
        this.frameSize = bytesPerSample * channelCount;
        
        // Frames per 150 ms period, e.g. 44100 Hz gives 6615 frames.
        notificationPeriod = sampleRate * BUFFER_MILLIS / 1000;
        
        // Two periods in bytes: 6615 frames × 2 bytes mono gives 26460. The platform minimum is
        // doubled for the same headroom.
        bufferSize = notificationPeriod * frameSize * 2;
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding) * 2;
        
        if(bufferSize < minBufferSize)
        {
            // Rounds the minimum down to whole frames and adds one frame, then keeps the period at
            // half the buffer in frames. Example: 30000 bytes mono gives 30002 bytes and 7500
            // frames.
            bufferSize = minBufferSize / frameSize * frameSize + frameSize;
            notificationPeriod = bufferSize / bytesPerSample / frameSize;
        }
        
        // One period of bytes; each read fills at most this much.
        halfBufferSize = bufferSize / 2;
        
        running = false;
        stopping = false;
        errorCode = 0;
        
        // The starter task runs on this thread. Quitting its looper in releaseResources ends it.
        HandlerThread handlerThread = new HandlerThread("BBComRecThread", 2);
        handlerThread.start();
        
        handler = new Handler(handlerThread.getLooper());
        
        // A watchdog that releases the recorder if start has not finished within
        // STALL_TIMEOUT_MILLIS.
        thread = new Thread(() -> stopIfStalled());
        thread.start();
    }
    
    /**
     * Sets the MP3 encoder implementation used when {@link #FORMAT_MP3} is selected.
     * <p>
     * This must be called before the first MP3 recording, otherwise the recording
     * will fail with an error.
     */
    public static void setMp3Encoder(Mp3Encoder encoder)
    {
        mp3Encoder = encoder;
    }
    
    private static void setInstance(AudioClipRecorder recorder)
    {
        synchronized(lock)
        {
            currentInstance = recorder;
        }
    }
    
    private static AudioClipRecorder getInstance()
    {
        synchronized(lock)
        {
            return currentInstance;
        }
    }
    
    private static void clearInstance()
    {
        setInstance(null);
    }
    
    /**
     * Starts a new audio recording session.
     * <p>
     * If a recording is already in progress, it will be stopped first by calling {@link #stopCurrent()}.
     * </p>
     *
     * @param listener          Callback for recording events (see {@link RecordingListener})
     * @param outputFormat      Output format, e.g., {@link #FORMAT_DEFAULT} or {@link #FORMAT_MP3}
     * @param audioSource       Audio source used by {@link AudioRecord} or {@link MediaRecorder}
     * @param channelMask       Channel configuration (e.g., {@link android.media.AudioFormat#CHANNEL_IN_MONO})
     * @param channelCount      Number of audio channels
     * @param sampleRate        Sample rate in Hz
     * @param audioEncoder      Encoder format, used only with {@link MediaRecorder}
     * @param fileName          Output file name, passed back in onFinished
     * @param descriptor        {@link ParcelFileDescriptor} used as output
     */
    public static void start(RecordingListener listener,
                             int outputFormat,
                             int audioSource,
                             int channelMask,
                             int channelCount,
                             int sampleRate,
                             int audioEncoder,
                             String fileName,
                             ParcelFileDescriptor descriptor)
    {
        // Only one session exists at a time. The previous session gets onFinished before the new
        // one is created.
        stopCurrent();
        
        AudioClipRecorder recorder = new AudioClipRecorder(listener,
            outputFormat,
            audioSource,
            channelMask,
            channelCount,
            sampleRate,
            audioEncoder,
            fileName,
            descriptor);
        
        // Set before beginRecording so stopCurrent can reach the new session while its start is
        // still pending.
        setInstance(recorder);
        
        recorder.beginRecording();
    }
    
    private void beginRecording()
    {
        // running is cleared only on failure or stop, so a repeated call on the same instance does
        // nothing.
        if(running)
            return;
        
        running = true;
        
        requestTime = System.currentTimeMillis();
        // startTime equals requestTime until start succeeds. isStalled and stopRecording use this
        // to tell a started session from a pending one.
        startTime = requestTime;
        
        Runnable starter = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(useAudioRecord)
                    {
                        buffer = new byte[halfBufferSize];
                        bytesWritten = 0;
                        bytesAtLastFlush = 0;
                        
                        if(isMp3)
                        {
                            if(mp3Encoder == null)
                            {
                                // Each step keeps the first error code set. Later failures,
                                // including ERROR_START in the catch, do not overwrite it.
                                if(errorCode == 0) errorCode = ERROR_MP3_MISSING;
                                throw new Exception("ERR0");
                            }
                            // The encoder writes to the descriptor itself, so MP3 gets no
                            // outputStream and no WAV header.
                            mp3Encoder.init(descriptor.getFd(), false, channelCount, sampleRate, halfBufferSize);
                        }
                        else
                        {
                            outputStream = new PfdRandomAccess(descriptor);
                            
                            final int byteRate = bytesPerSample * sampleRate * channelCount;
                            final int blockAlign = bytesPerSample * channelCount;
                            final int bits = bytesPerSample * 8;
                            
                            // A 44-byte PCM header. The sizes at offsets 4 and 40 are written as 0
                            // here and patched by finalizeWav.
                            outputStream.writeBytes("RIFF");
                            outputStream.writeInt(0);
                            outputStream.writeBytes("WAVE");
                            outputStream.writeBytes("fmt ");
                            // WAV stores numbers little-endian, hence reverseBytes. 16 is the fmt
                            // chunk length and 1 marks PCM.
                            outputStream.writeInt(Integer.reverseBytes(16));
                            outputStream.writeShort(Short.reverseBytes((short)1));
                            outputStream.writeShort(Short.reverseBytes((short)channelCount));
                            outputStream.writeInt(Integer.reverseBytes(sampleRate));
                            // Bytes per second, e.g. 2 × 44100 × 1 = 88200 for 16-bit mono.
                            outputStream.writeInt(Integer.reverseBytes(byteRate));
                            outputStream.writeShort(Short.reverseBytes((short)blockAlign));
                            outputStream.writeShort(Short.reverseBytes((short)bits));
                            outputStream.writeBytes("data");
                            outputStream.writeInt(0);
                        }
                        
                        audioRecord = new AudioRecord(audioSource, sampleRate, channelMask, encoding, bufferSize);
                        if(audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                        {
                            if(errorCode == 0) errorCode = ERROR_AUDIO_INIT;
                            throw new Exception("ERR1");
                        }
                        
                        audioRecord.setRecordPositionUpdateListener(positionListener);
                        audioRecord.setPositionNotificationPeriod(notificationPeriod);
                        
                        listener.onPrepared();
                        
                        audioRecord.startRecording();
                        
                        if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
                        {
                            if(errorCode == 0) errorCode = ERROR_AUDIO_START;
                            throw new Exception("ERR2");
                        }
                        
                        // This read only confirms that data arrives; its samples are neither
                        // written nor encoded.
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if(read <= 0)
                        {
                            if(errorCode == 0) errorCode = ERROR_AUDIO_READ;
                            throw new Exception("ERR3");
                        }
                    }
                    else
                    {
                        mediaRecorder = new MediaRecorder();
                        mediaRecorder.setOnErrorListener(AudioClipRecorder.this);
                        // MediaRecorder needs this order: source, output format, encoder, output
                        // file, prepare, start.
                        mediaRecorder.setAudioSource(audioSource);
                        mediaRecorder.setOutputFormat(outputFormat);
                        mediaRecorder.setAudioChannels(channelCount);
                        mediaRecorder.setAudioSamplingRate(sampleRate);
                        
                        // A negative value leaves the encoder unset.
                        if(audioEncoder >= 0)
                            mediaRecorder.setAudioEncoder(audioEncoder);
                        
                        mediaRecorder.setOutputFile(descriptor.getFileDescriptor());
                        mediaRecorder.prepare();
                        
                        listener.onPrepared();
                        mediaRecorder.start();
                    }
                    
                    // The watchdog may already have released the recorder, so a start this late
                    // counts as a failure.
                    if(isStalled())
                        throw new Exception("ERR4");
                    
                    if(thread.isAlive())
                        thread.interrupt();
                    
                    // Set only after a successful start. The 5 ms posting delay normally keeps it
                    // later than requestTime.
                    startTime = System.currentTimeMillis();
                    
                    listener.onStarted();
                }
                catch(Exception ex)
                {
                    synchronized(AudioClipRecorder.this)
                    {
                        // A stop that already ran has released and reported this session.
                        if(!running)
                            return;
                        
                        // Mirrors stopRecording, but reports onFailed first and never calls
                        // onDiscarded.
                        if(errorCode == 0) errorCode = ERROR_START;
                        
                        String msg = "-- " + ex.getMessage() + " --";
                        Log.d(LOG_TAG, msg);
                        
                        listener.onFailed(errorCode, msg);
                        releaseResources();
                        running = false;
                        
                        stopTime = System.currentTimeMillis();
                        listener.onFinished(requestTime, startTime, stopTime, errorCode, fileName);
                        synchronized(lock)
                        {
                            if(currentInstance == AudioClipRecorder.this)
                                currentInstance = null;
                        }
                    }
                }
            }
        };
        
        // Start runs on the handler thread, at least 5 ms after the request.
        handler.postDelayed(starter, 5);
    }
    
    /**
     * Stops the current recording session, if any.
     * <p>
     * If a recording is active, calls {@link #stopRecording()} to properly close
     * and finalize resources (audio recorder, MP3 encoder, output streams, etc.).
     * </p>
     */
    public static void stopCurrent()
    {
        AudioClipRecorder recorder = getInstance();
        if(recorder != null)
            recorder.stopRecording();
    }
    
    /**
     * Returns {@code true} if recording was requested but has not started within
     * the stall timeout.
     */
    private boolean isStalled()
    {
        return running && requestTime == startTime && System.currentTimeMillis() - requestTime >= STALL_TIMEOUT_MILLIS;
    }
    
    /**
     * Waits for the stall timeout and then releases the recorder if recording has not started.
     * <p>
     * A dedicated thread runs this method; it is interrupted once recording has started.
     */
    private void stopIfStalled()
    {
        try
        {
            // An interrupt ends the sleep early, and the stall check then runs at once.
            Thread.sleep(STALL_TIMEOUT_MILLIS);
        }
        catch(Exception ignore)
        {
        }
        
        if(isStalled())
        {
            // Only the recorders are released here. running, the listener and the instance are
            // left to stopRecording.
            if(errorCode == 0) errorCode = ERROR_STALL;
            
            AudioRecord a = audioRecord;
            if(a != null)
            {
                // stopping suppresses onError for errors raised by stop and release.
                stopping = true;
                try
                {
                    a.stop();
                }
                catch(Exception ignore)
                {
                }
                try
                {
                    a.release();
                }
                catch(Exception ignore)
                {
                }
                stopping = false;
            }
            
            MediaRecorder m = mediaRecorder;
            if(m != null)
            {
                stopping = true;
                try
                {
                    m.stop();
                }
                catch(Exception ignore)
                {
                }
                try
                {
                    m.release();
                }
                catch(Exception ignore)
                {
                }
                stopping = false;
            }
        }
    }
    
    /**
     * Releases all audio and I/O resources used by this instance.
     * <p>
     * This does <b>not</b> notify the listener.
     */
    private void releaseResources()
    {
        // Order is encoder, stream, descriptor, then recorders. Each step ignores its own failure
        // so the rest still run.
        if(isMp3 && mp3Encoder != null)
        {
            mp3Encoder.stop();
        }
        
        if(outputStream != null)
        {
            try
            {
                outputStream.close();
            }
            catch(Exception ignore)
            {
            }
        }
        
        if(descriptor != null)
        {
            try
            {
                descriptor.close();
            }
            catch(Exception ignore)
            {
            }
        }
        
        AudioRecord a = audioRecord;
        if(a != null)
        {
            stopping = true;
            try
            {
                a.stop();
            }
            catch(Exception ignore)
            {
            }
            try
            {
                a.release();
            }
            catch(Exception ignore)
            {
            }
            stopping = false;
        }
        audioRecord = null;
        
        MediaRecorder m = mediaRecorder;
        if(m != null)
        {
            stopping = true;
            try
            {
                m.stop();
            }
            catch(Exception ignore)
            {
            }
            try
            {
                m.release();
            }
            catch(Exception ignore)
            {
            }
            stopping = false;
        }
        mediaRecorder = null;
        
        if(thread.isAlive())
            thread.interrupt();
        
        // Quitting the looper discards tasks still queued on the handler.
        handler.getLooper().quit();
    }
    
    /**
     * Stops the current recording safely.
     * <p>
     * If recording is active, this method:
     * <ul>
     *   <li>Calls {@link RecordingListener#onDiscarded()} if recording had started.</li>
     *   <li>Updates the WAV header if audio data was written.</li>
     *   <li>Releases all audio resources ({@link AudioRecord} or {@link MediaRecorder}, MP3 encoder, streams).</li>
     *   <li>Sets {@link #running} to {@code false}.</li>
     *   <li>Records {@link #stopTime} for timestamping the end of recording.</li>
     *   <li>Calls {@link RecordingListener#onFinished(long, long, long, int, String)}.</li>
     * </ul>
     * </p>
     * <p>
     * If recording is already stopped, this method only clears
     * the current instance reference without invoking listener callbacks.
     * </p>
     * <p>This method is synchronized to prevent concurrent stop attempts.</p>
     *
     * @see #releaseResources()
     * @see RecordingListener#onFinished(long, long, long, int, String)
     * @see #onError(android.media.MediaRecorder, int, int)
     * @see #stopCurrent()
     */
    private synchronized void stopRecording()
    {
        if(running)
        {
            // requestTime < startTime holds only after a successful start, so a session that never
            // started gets no onDiscarded.
            if(requestTime < startTime)
                listener.onDiscarded();
            
            if(useAudioRecord)
            {
                // Header sizes are written before releaseResources closes the stream.
                if(bytesWritten > 0)
                    finalizeWav();
            }
            
            releaseResources();
            running = false;
            
            stopTime = System.currentTimeMillis();
            listener.onFinished(requestTime, startTime, stopTime, errorCode, fileName);
        }
        
        // Also runs when the session is not running, so a failed or finished instance is dropped.
        clearInstance();
    }
    
    /**
     * Updates the WAV file header.
     * <p>
     * This method updates the RIFF and data chunk sizes to match the actual number of bytes written,
     * then restores the write position.
     * <p>
     * If the output format is not WAV or {@link #outputStream} is null, the method safely does nothing.
     */
    private void finalizeWav()
    {
        if(isMp3)
            return;
        
        if(outputStream == null)
            return;
        
        try
        {
            long pos = outputStream.getPointer();
            outputStream.seek(4);
            
            // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus data.
            // Example: 1,000,000 data bytes gives 1,000,036.
            int riffSize = bytesWritten + 36;
            
            outputStream.writeInt(Integer.reverseBytes(riffSize));
            // Offset 40 holds the data chunk size.
            outputStream.seek(40);
            outputStream.writeInt(Integer.reverseBytes(bytesWritten));
            
            // Restores the position so later writes append after the data.
            outputStream.seek(pos);
        }
        catch(Exception ignore)
        {
        }
    }
    
    /**
     * Listens for position updates from the {@link AudioRecord} instance and processes recorded audio.
     * <p>
     * This callback is triggered periodically based on {@link #notificationPeriod} and can handle:
     * <ul>
     *   <li>Passing PCM data to {@link #mp3Encoder} when {@link #isMp3} is true.</li>
     *   <li>Writing PCM data to {@link #outputStream} for WAV format.</li>
     *   <li>Updating the WAV header each time more than 5 MB were written.</li>
     * </ul>
     * If an {@link IOException} occurs during writing, the recording is stopped and the error is reported via the listener.
     */
    private final AudioRecord.OnRecordPositionUpdateListener positionListener = new AudioRecord.OnRecordPositionUpdateListener()
    {
        @Override
        public void onPeriodicNotification(AudioRecord recorder)
        {
            // Reads one buffer per notification. An empty or failed read skips this period.
            int read = recorder.read(buffer, 0, buffer.length);
            if(read <= 0)
                return;
            
            if(isMp3)
            {
                mp3Encoder.encode(buffer, read);
            }
            else
            {
                if(outputStream == null)
                    return;
                
                try
                {
                    outputStream.write(buffer, 0, read);
                    bytesWritten += read;
                    
                    // Rewrites the header sizes after more than 5 MB (5,242,880 bytes) of new
                    // data, so the sizes in the file lag the data by at most that much.
                    if((bytesWritten - bytesAtLastFlush) > 5 * 1024 * 1024)
                    {
                        bytesAtLastFlush = bytesWritten;
                        finalizeWav();
                    }
                }
                catch(IOException ex)
                {
                    if(errorCode == 0) errorCode = ERROR_WRITE;
                    listener.onFailed(errorCode, "ERR6 (" + ex.getMessage() + ")");
                    // stopRecording is synchronized, so this waits if another stop is already
                    // running.
                    stopRecording();
                }
            }
        }
        
        @Override
        public void onMarkerReached(AudioRecord recorder)
        {
        }
    };
    
    @Override
    /**
     * Called when a {@link MediaRecorder} error occurs.
     * <p>
     * If the error occurs during normal operation, it calls the {@link RecordingListener#onFailed(int, String)}
     * and stops the recording. Errors during {@link #stopping} are ignored.
     *
     * @param mr     The MediaRecorder instance where the error occurred.
     * @param what   The type of error that occurred.
     * @param extra  Extra code providing more detail about the error.
     */
    public void onError(MediaRecorder mr, int what, int extra)
    {
        // Errors reported while stop or release runs are ignored.
        if(!stopping)
        {
            if(errorCode == 0) errorCode = ERROR_RECORD;
            listener.onFailed(errorCode, "ERR5 (" + what + ", " + extra + ")");
            stopRecording();
        }
    }
    
    /**
     * Returns {@code true} if the recorder is currently recording.
     * <p>
     * This method only checks the state of the current instance obtained via {@link #getInstance()}.
     * Returns {@code false} if no instance exists.
     *
     * @see #getInstance()
     * @see #start(RecordingListener, int, int, int, int, int, int, String, ParcelFileDescriptor)
     * @see #stopCurrent()
     */
    public static boolean isRecording()
    {
        AudioClipRecorder r = getInstance();
        return r != null ? r.running : false;
    }
}
