package com.zenrilin.recorder;

import android.os.Build;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * Appends timestamped lines to a file in the log folder, opening and closing the file for every
 * write.
 */
public class HardwareLogFile
{
    /**
     * Checked only when opening, so a file can pass the limit by one write; a file over 524,288
     * bytes is deleted at the next open, one exactly at the limit is kept.
     */
    private static final int maxFileSize = 512 * 1024;          // the maximum size of the file (in bytes).
    /**
     * Checked before appending, so one append can push past 65,536 chars; after that all text is
     * dropped until a flush.
     */
    private static final int maxBufferSize = 64 * 1024;         // once the buffer exceeds this limit then stop inserting logs.
    private static final int bufferCapacity = 2048;             // initial capacity of the buffer.
    private static final String logFilePath = AppUtils.getLogFolder(false) +File.separator + "hardware_lg.sta";
    private static RandomAccessFile logStream = null;           // stream for writing to a file.
    private static StringBuilder pendingBuffer = null;
    /**
     * Guards pendingBuffer; flushBuffer takes the class lock first and this one second, so no code
     * should take them in the other order.
     */
    private static final Object bufferLock = new Object();

    // This will close the open stream if there is one.
    private static void closeStream()
    {
        if (logStream != null)
        {
            try
            {
                logStream.close();
            }
            catch (Exception ex)
            {
            }
            // Reset even when close fails, so the next openStream opens the file again.
            logStream = null;
        }
    }

    // Delete the log file if it exists.
    synchronized public static void deleteLogFile()
    {
        // close the open stream.
        closeStream();

        File logFile = new File(logFilePath);
        if (logFile.exists())
            logFile.delete();
    }

    // Open a stream for writing at the end of the log file. If the log file is too large then delete the file before opening a new one.
    private static void openStream()
    {
        // only do this if it is closed.
        if (logStream == null)
        {
            File logFile = new File(logFilePath);
            if (logFile.exists())
            {
                long length = logFile.length();
                if (length > maxFileSize)
                {
                    logFile.delete();
                    logFile = new File(logFilePath);
                }
            }

            try
            {
                logStream = new RandomAccessFile(logFile, "rw");
                // "rw" creates a missing file, and seeking to its length makes every write append.
                // If opening fails, logStream stays null and the write is skipped.
                logStream.seek(logFile.length());   // go to the end.
            }
            catch (Exception ex)
            {
            }
        }
    }

    // Write to log file asynchronously in background.
    public static void writeAsync(final String val, final boolean addNewLine)
    {
        // Each call starts its own thread, so lines from separate calls may land in any order.
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                AppUtils.setHighPriority();
                HardwareLogFile.writeLine(val, addNewLine);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    // Buffer the log text until it is flushed.
    public static void appendToBuffer(String val, boolean addNewLine)
    {
        synchronized (bufferLock)
        {
            if (pendingBuffer == null)
                pendingBuffer = new StringBuilder(bufferCapacity);

            if ( pendingBuffer.length() < maxBufferSize )
            {
                if (val != null && val.length() > 0)
                    pendingBuffer.append(val);
                if (addNewLine)
                    pendingBuffer.append("\n");
            }
        }

    }

    // flush the buffer to disk.
    synchronized public static void flushBuffer()
    {
        synchronized (bufferLock)
        {
            if (pendingBuffer != null && pendingBuffer.length() > 0)
            {
                // One timestamp prefix covers the whole buffer, which carries its own newlines.
                // The buffer is then dropped and the next append starts a new one.
                HardwareLogFile.writeAsync(pendingBuffer.toString(), false);
                pendingBuffer = null;
            }
        }
    }

    synchronized public static void writeLine(String val, boolean addNewLine)
    {
        // Opened and closed under the class lock so deleteLogFile cannot remove the file in the
        // middle of a write.
        openStream();
        writeToFile(val, addNewLine);
        closeStream();
    }

    private static void writeToFile(String val, boolean addNewLine)
    {
        if (logStream != null)
        {
            String text = AppUtils.formatDateTime(System.currentTimeMillis(), 9999, true, true);
            String sdkVersion = Build.VERSION.RELEASE;
            String appVersion = AppUtils.getVersionName();

            // Example: "time 13/2.4  text"; a null val writes only the prefix.
            text += " "+sdkVersion+"/"+appVersion+"  "+((val == null) ? "" : val);
            if (addNewLine)
                text += "\n";
            try
            {
                // getBytes uses the platform default charset.
                logStream.write(text.getBytes());
            }
            catch (Exception ex)
            {
            }
        }
    }
}
