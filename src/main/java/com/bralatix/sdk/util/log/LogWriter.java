package com.bralatix.sdk.util.log;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Provides write operations for the file whose name is returned by {@link LogOptions#getFile()}.  The file is opened
 * and closed each time the log is written to.  A <code>Writer</code> implementation is also provided.
 * <p/>
 * The flush and close methods of the <code>Writer</code> implementation do nothing because they are not applicable;
 * the underlying implementation is not a buffered stream.
 * <p/>
 * Methods of this class are thread-safe.
 */
public final class LogWriter extends Writer { // -- Thread-safe
    public static final String NO_STREAM_NAME = "---";

    /**
     * Path and file are updated together under one lock so that a reader never sees a file paired
     * with the path of another.
     */
    private static final class LogFileInfo {
        private File file;
        private String absolutePath;
        
        @Override
        public final String toString() {
            if (this.file == null) { return "(NONE)"; }
            return this.file+" ("+this.absolutePath+")";
        }
        
        public final synchronized void set(File newFile) {
            if (newFile == null) { set(null, null); } else { set(newFile, newFile.getAbsolutePath()); }
        }
        
        public final synchronized File getFile() { return this.file; }
        
        public final synchronized String getAbsolutePath() { return this.absolutePath; }
        
        private final synchronized void set(File newFile, String newAbsolutePath) {
            this.file = newFile;
            this.absolutePath = newAbsolutePath;
        }
    }
    
    private final AtomicBoolean currentlyRotating = new AtomicBoolean(false);
    private final AtomicLong nextRotationDateTime = new AtomicLong(-1);
    private volatile LogOptions currentOptions = null;
    private final DateFormat sdf;
    private final LogFileInfo logFile = new LogFileInfo();
    
    public LogWriter() {
        super();
        this.sdf = DateFormats.getLogFileDateFormat();
    }
    
    public LogWriter(LogOptions options) {
        this( );
        updateOptions(options);
    }
    
    @Override
    public final String toString() {
        return "LogWriter {"+this.logFile+"}";
    }
    
    /** Ignored; the underlying implementation is not a buffered stream. */
    @Override
    public final void flush() throws IOException { }
    
    /** Ignored; the underlying implementation is not a buffered stream. */
    @Override
    public final void close() throws IOException { }
    
    /** Sets a new logging options. */
    public final void updateOptions(LogOptions options) {
        this.currentOptions = options.copy();
        this.logFile.set(this.currentOptions.getFile());
        Date next = this.currentOptions.getNextRotation(new Date());
        this.nextRotationDateTime.set(next != null ? next.getTime() : -1);
    }
    
    /** Gets the log file or null if there is none. */
    public final File getLogFile() { return this.logFile.getFile(); }
    
    /** Returns true if the log file exists or false if it does not. */
    public final boolean logFileExists() {
        File f = getLogFile();
        if (f == null) { return false; }
        return f.exists();
    }
    
    @Override
    public final void write(char[] cbuf, int off, int len) throws IOException {
        print(new String(cbuf, off, len));
    }
    
    public final void write(String streamName, char[] cbuf, int off, int len) throws IOException {
        print(streamName, new String(cbuf, off, len));
    }
    
    /** @see #print(String, String). */
    public final void print(String str) { print(NO_STREAM_NAME, str); }
    
    private final void archive(Date now) {
        // Only one thread archives at a time; others return at once and keep writing to the
        // current path.
        if (!this.currentlyRotating.compareAndSet(false, true)) { return; }
        try {
            File f = getLogFile();
            this.currentOptions.getType().rotate(f, now);
            // Cleanup is scheduled again after each rotation so that newly archived files get zipped
            // or deleted.
            ServerConfiguration.getInstance().getServer().setupLogCleanup();
        } finally {
            // The flag is reset even if rotate or the cleanup call throws, so rotation is never
            // blocked for good.
            this.currentlyRotating.set(false);
        }
    }
    
    /**
     * Archives the current log file if the given date exceeds {@link #nextRotationDateTime} and this is a date rotated
     * log.  Note that the move occurs in the same thread of the caller.
     * 
     * @param now the time of the message being written
     */
    private final void rotateIfTime(Date now) {
        // Only do a detailed check if the time value exceeds the previous next time value
        if (this.currentlyRotating.get() || !this.currentOptions.getAutoDate()) { return; }
        long now_ = now.getTime();
        // With -1 stored when date rotation is off, every positive time passes this check, so the
        // autoDate test above is what prevents rotation in that case.
        if (now_ > this.nextRotationDateTime.get()) {
            try {
                archive(now);
            } finally {
                // Now that the move has been performed (or has failed), determine the next rotation
                // time, so a failed rotation is not retried for every message
                Date next = this.currentOptions.getNextRotation(now);
                this.nextRotationDateTime.set(next != null ? next.getTime() : -1);
            }
        }
    }
    
    private final BufferedRandomAccessFile getBufferedRandomAccessFile(String f, int nextLogLineLength, Date now)
            throws IOException {
        BufferedRandomAccessFile ra = getBufferedRandomAccessFile(f);
        try {
            // To ensure a record doesn't span the max size boundary, use lengths
            if (this.currentlyRotating.get() || !this.currentOptions.getAutoSize()) { return ra; }
            // The check adds the length of the next line, so a record is not split across two
            // files; a single line longer than the cap still goes to an empty file.
            if (ra.length()+nextLogLineLength <= this.currentOptions.getMaxSizeBytes()) {
                return ra;
            }
            // The handle is closed before the rename so that the file can be moved, and a new file
            // is then opened at the same path.
            IOUtil.close(ra);
            archive(now);
            return getBufferedRandomAccessFile(f);
        } catch (IOException | RuntimeException ex) {
            IOUtil.close(ra);
            throw ex;
        }
    }
    
    private static final BufferedRandomAccessFile getBufferedRandomAccessFile(final String logFileAbsolutePath)
            throws IOException {
        // The file is created if it does not yet exist
        BufferedRandomAccessFile ra = new BufferedRandomAccessFile(logFileAbsolutePath, "rw");
        return ra;
    }
    
    private static final byte[] getWriteStringBytes(String str) {
        return str.getBytes(Encoding.getInternalEncodingCharset());
    }
    
    /** Returns the length of the string byte value, ignoring all trailing newline characters. */
    private static final int getLengthToWrite(byte[] data) {
        int len = data.length;
        // Example: "abc\r\n" is 5 bytes and gives 3; a string made only of newlines gives 0 and is
        // not written.
        while (len > 0 && (data[len-1] == '\r' || data[len-1] == '\n')) {
            len--;
        }
        return len;
    }
    
    /** Writes the given message, archiving the log first if it is time to rotate. */
    public final void print(String streamName, String str) { print(streamName, str, true); }
    
    /** @see #print(String, String). */
    private final void print(String streamName, String str, boolean considerRotate) {
        if (str == null) { return; }
        // Only query the log file once, so the whole write operates on the same path.
        String logFileAbsolutePath = this.logFile.getAbsolutePath();
        if (logFileAbsolutePath == null) { return; }
        // Remove any trailing newlines to ensure there's only one per line
        byte[] strBytes = getWriteStringBytes(str);
        int writeLogLineBytes = getLengthToWrite(strBytes);
        if (writeLogLineBytes == 0) { return; }
        // Capture the time once so the rotation check and the time stamp agree
        Date now = new Date();
        // Exceptions cannot go uncaught; a logging failure must never halt the system.
        try {
            // Rotation is checked before the write, so the message that crosses the boundary goes to
            // the new file.
            if (considerRotate) { rotateIfTime(now); considerRotate = false; }
            printLogMessage(logFileAbsolutePath, streamName, now, strBytes, writeLogLineBytes, considerRotate);
        } catch (IOException | RuntimeException ex) {
            // Just print a message to the server console; do NOT attempt to log this message
            System.err.println("Error writing to the log file "+logFileAbsolutePath+":");
            // The console message shows the original string, including any newlines that were
            // trimmed for the file.
            System.err.println("    Attempted to write: [" + streamName + " " + now.toString() + "] "+str);
            System.err.println("    The exception was "+ex);
        }
    }
    
    private final void printLogMessage( String logFileAbsolutePath
                                      , String streamName
                                      , Date now
                                      , byte[] data
                                      , int writeLogLineBytes
                                      , boolean considerRotate)
            throws IOException {
        BufferedRandomAccessFile ra = null;
        try {
            ra = getBufferedRandomAccessFile(logFileAbsolutePath, writeLogLineBytes, now);
            printLogMessage(ra, streamName, now, data, writeLogLineBytes);
        } finally {
            IOUtil.close(ra);
        }
    }
    
    private final String formatDate(Date now) {
        String ret;
        // DateFormat is not thread-safe, so the shared instance is used under its own lock.
        synchronized (this.sdf) {
            ret = this.sdf.format(now);
        }
        return ret;
    }
    
    private final void printLogMessage(BufferedRandomAccessFile ra, String streamName, Date now, byte[] data, int writeLogLineBytes)
            throws IOException {
        // Each write seeks to the current end because the file is reopened every time and other
        // writers may have added to it.
        ra.seek(ra.length()); // Append at the current end of the file
        if (this.currentOptions.printPrefix()) {
            ra.writeBytes("[");
            ra.writeBytes(streamName);
            ra.writeBytes(" ");
            ra.writeBytes(formatDate(now));
            ra.writeBytes(" ");
            ra.writeBytes(Thread.currentThread().getName());
            ra.writeBytes(" ");
            ra.writeBytes(ThreadLocalData.getUserName());
            ra.writeBytes("] ");
        }
        ra.writeBytes(data, 0, writeLogLineBytes);
        // Exactly one newline ends each record because trailing newlines were trimmed before the
        // write.
        ra.writeBytes("\n");
        ra.close(); // Immediately close the file
    }
}
