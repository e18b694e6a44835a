/*
 * A PrintWriter over a TeeLogWriter whose write, print, println, flush and close overrides do
 * nothing unless a volatile enabled flag is set, so a disabled log costs one field read per call.
 * Multi-argument print and println overloads concatenate their arguments only after the flag
 * check, which avoids building strings for disabled logs. Timing helpers pair timerStart or
 * timedStart with timedEnd: they read the clock and print a formatted duration only while enabled,
 * and return 0 otherwise. getTimer wraps the same pair in a Timer that asks a message provider for
 * its start and end text. Further helpers print hex, render arrays and expose this writer as a
 * buffered PrintWriter or a UTF-8 PrintStream.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.Timer;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Function;

import org.apache.commons.io.output.WriterOutputStream;
import org.apache.commons.lang3.StringUtils;

/**
 * A named log writer that writes to a TeeLogWriter. All output is dropped unless the writer is
 * enabled.
 *
 * It offers timing helpers (#getTimer, #timedStart, #timedEnd) with formatted duration output.
 *
 * For debugging there are convenience methods for printing hex and an array to a string.
 */
public abstract class NamedLogWriter extends PrintWriter {
    /** name of the log */
    private final String name;
    /** a description of the log */
    private final String description;
    /** tee log writer */
    private final TeeLogWriter tee;
    /** enabled state */
    private volatile boolean enabled = false;

    /**
     * constructor
     *
     * @param tee         the tee writer instance
     * @param name        the name of the log
     * @param description the log description
     */
    public NamedLogWriter(final TeeLogWriter tee, final String name, final String description) {
        // The tee becomes PrintWriter's underlying writer, and it is also kept in a field of its
        // own concrete type for getTeeWriter.
        super(tee);
        this.tee = tee;
        this.name = name;
        this.description = description;
    }

    @Override
    public String toString() {
        // Builds e.g. "pkg.SqlLog:{sql: statements (enabled)}"; with a blank description the ":
        // ..." part is omitted, giving "pkg.SqlLog:{sql (disabled)}".
        final StringBuilder ret = new StringBuilder();
        ret.append(getClass().getName());
        ret.append(":{");
        ret.append(name);
        if (StringUtils.isNotBlank(description)) {
            ret.append(": ").append(description);
        }
        ret.append(enabled() ? " (enabled)" : " (disabled)");
        ret.append("}");
        return ret.toString();
    }

    public void setEnabled(boolean enabled) {
        // Volatile write; other threads see the new state on their next enabled() check without
        // locking, and a call already past its check finishes normally.
        this.enabled = enabled;
    }

    public final String getName() {
        return name;
    }

    public String getDescription() {
        // Overridable view of the description; the final getDesc always returns the stored
        // constructor value.
        return getDesc();
    }

    /**
     * @return the description of the log
     */
    public final String getDesc() {
        return description;
    }

    public final long timerStart() {
        // Returns 0 when disabled so that the matching timerEnd or timedEnd, which also return 0
        // when disabled, costs no clock reads; a start taken while disabled should not be paired
        // with an end taken after enabling.
        if (enabled()) {
            return System.currentTimeMillis();
        }
        return 0;
    }

    public final long timerEnd(final long start) {
        // Example: start 1000 and a clock reading of 1250 give 250 ms; disabled gives 0.
        return enabled() ? System.currentTimeMillis() - start : 0;
    }

    /**
     * @param messageProvider provides the start and end messages
     *
     * @return a new instance of #Timer based on this instance
     */
    public final Timer getTimer(final Function<Boolean, String> messageProvider) {
        // The enabled check happens only when the timer is created; a disabled writer hands out
        // the shared no-op timer.
        if (enabled()) {
            return new NamedLogWriterTimer(messageProvider);
        }
        return Timer.NO_OP;
    }

    /**
     * The message is printed before the timer starts so that writing it is not part of the timing.
     *
     * @param message the initial message to write before the timer starts
     *
     * @return the start time
     */
    public final long timedStart(final String message) {
        // The message goes through the gated println, so it is dropped when disabled; null skips
        // the message and only starts the timer.
        if (message != null) {
            println(message);
        }
        return timerStart();
    }

    public final long timedEnd(final long start) {
        // Uses "done." as the message printed ahead of the formatted duration.
        return timedEnd(start, "done.");
    }

    /**
     * Handy for adding timings to find where performance issues were added into
     * the code. example of use
     *
     * <pre>{@code
     * long timer = writer.timerStart();
     * doSomethingVeryImportant();
     * writer.timedEnd(timer, "output message");
     * }
     * </pre>
     *
     * @param start   when this operation started
     * @param message extra message to post to the log before
     *                adding the duration. If null then the duration will be the
     *                only thing shown (formatted).
     *
     * @return the elapsed time in milliseconds, or 0 if disabled
     */
    public final long timedEnd(final long start,
                               final String message) {
        if (enabled()) {
            // Example: start 1000 and end 3500 give durationMs 2500, printed as the message, a
            // space and the formatted duration, and 2500 is returned.
            final long end = System.currentTimeMillis();
            final long durationMs = end - start;
            final String durationFormatted = DurationFormats.getFormattedDuration(durationMs);
            if (message != null) {
                println(message + " " + durationFormatted);
            }
            else {
                println(durationFormatted);
            }
            return durationMs;
        }
        return 0;
    }

    public final void printStackTrace() {
        if (enabled()) {
            // A fresh Throwable captures the caller's current stack so it can be printed without
            // an exception.
            printStackTrace(new Throwable());
        }
    }

    public final void printStackTrace(Throwable t) {
        if (enabled()) {
            // Prints to this writer, so each frame line passes through the gated overrides; t must
            // be non-null when enabled.
            t.printStackTrace(this);
        }
    }

    public boolean enabled() {
        return this.enabled;
    }

    protected final TeeLogWriter getTeeWriter() {
        return tee;
    }

    public final void print(Object s1,
                            Object s2) {
        if (enabled()) {
            // Object + Object is not legal Java, so String.valueOf(s2) turns the + into string
            // concatenation; nulls render as "null", e.g. ("a", null) gives "anull". Concatenating
            // after the enabled check keeps disabled logs cheap, and each call flushes.
            super.print(s1 + String.valueOf(s2));
            flush();
        }
    }

    public final void print(Object s1,
                            Object s2,
                            Object s3) {
        if (enabled()) {
            super.print(s1 + String.valueOf(s2) + s3);
            flush();
        }
    }

    public final void print(Object s1,
                            Object s2,
                            Object s3,
                            Object s4) {
        if (enabled()) {
            super.print(s1 + String.valueOf(s2) + s3 + s4);
            flush();
        }
    }

    public final void print(Object s1,
                            Object s2,
                            Object s3,
                            Object s4,
                            Object s5) {
        if (enabled()) {
            super.print(s1 + String.valueOf(s2) + s3 + s4 + s5);
            flush();
        }
    }

    public final void print(Object s1,
                            Object s2,
                            Object s3,
                            Object s4,
                            Object s5,
                            Object s6) {
        if (enabled()) {
            super.print(s1 + String.valueOf(s2) + s3 + s4 + s5 + s6);
            flush();
        }
    }

    public final void print(Object s1,
                            Object s2,
                            Object s3,
                            Object s4,
                            Object s5,
                            Object s6,
                            Object s7) {
        if (enabled()) {
            super.print(s1 + String.valueOf(s2) + s3 + s4 + s5 + s6 + s7);
            flush();
        }
    }

    public final void print(Object s1,
                            Object s2,
                            Object s3,
                            Object s4,
                            Object s5,
                            Object s6,
                            Object s7,
                            Object s8) {
        if (enabled()) {
            super.print(s1 + String.valueOf(s2) + s3 + s4 + s5 + s6 + s7 + s8);
            flush();
        }
    }

    public final void print(Object s1,
                            Object s2,
                            Object s3,
                            Object s4,
                            Object s5,
                            Object s6,
                            Object s7,
                            Object s8,
                            Object s9) {
        if (enabled()) {
            super.print(s1 + String.valueOf(s2) + s3 + s4 + s5 + s6 + s7 + s8 + s9);
            flush();
        }
    }

    public final void print(Object... arguments) {
        // Chosen for zero arguments or ten and more, since one argument binds to print(Object) and
        // two to nine to the fixed overloads; unlike those it does not flush, and
        // StringBuilder.append renders null elements as "null".
        if (enabled()) {
            final StringBuilder s = new StringBuilder();
            for (final Object o : arguments) {
                s.append(o);
            }
            super.print(s);
        }
    }

    public final void println(Object s1,
                              Object s2) {
        if (enabled()) {
            // Same concatenation as the print overloads, followed by a line separator and a flush.
            super.println(s1 + String.valueOf(s2));
            flush();
        }
    }

    public final void println(Object s1,
                              Object s2,
                              Object s3) {
        if (enabled()) {
            super.println(s1 + String.valueOf(s2) + s3);
            flush();
        }
    }

    public final void println(Object s1,
                              Object s2,
                              Object s3,
                              Object s4) {
        if (enabled()) {
            super.println(s1 + String.valueOf(s2) + s3 + s4);
            flush();
        }
    }

    public final void println(Object s1,
                              Object s2,
                              Object s3,
                              Object s4,
                              Object s5) {
        if (enabled()) {
            super.println(s1 + String.valueOf(s2) + s3 + s4 + s5);
            flush();
        }
    }

    public final void println(Object s1,
                              Object s2,
                              Object s3,
                              Object s4,
                              Object s5,
                              Object s6) {
        if (enabled()) {
            super.println(s1 + String.valueOf(s2) + s3 + s4 + s5 + s6);
            flush();
        }
    }

    public final void println(Object s1,
                              Object s2,
                              Object s3,
                              Object s4,
                              Object s5,
                              Object s6,
                              Object s7) {
        if (enabled()) {
            super.println(s1 + String.valueOf(s2) + s3 + s4 + s5 + s6 + s7);
            flush();
        }
    }

    public final void println(Object s1,
                              Object s2,
                              Object s3,
                              Object s4,
                              Object s5,
                              Object s6,
                              Object s7,
                              Object s8) {
        if (enabled()) {
            super.println(s1 + String.valueOf(s2) + s3 + s4 + s5 + s6 + s7 + s8);
            flush();
        }
    }

    public final void println(Object s1,
                              Object s2,
                              Object s3,
                              Object s4,
                              Object s5,
                              Object s6,
                              Object s7,
                              Object s8,
                              Object s9) {
        if (enabled()) {
            super.println(s1 + String.valueOf(s2) + s3 + s4 + s5 + s6 + s7 + s8 + s9);
            flush();
        }
    }

    public final void println(Object... arguments) {
        // Varargs counterpart of the println overloads; it builds the line with StringBuilder and
        // does not flush explicitly.
        if (enabled()) {
            final StringBuilder s = new StringBuilder();
            for (final Object o : arguments) {
                s.append(o);
            }
            super.println(s);
        }
    }

    @Override
    public final void close() {
        // A disabled writer ignores close, leaving the shared tee open.
        if (enabled()) {
            super.close();
        }
    }

    @Override
    public final void flush() {
        // Also called by the multi-argument print and println overloads, so those flush only while
        // enabled.
        if (enabled()) {
            super.flush();
        }
    }

    @Override
    public final void write(int c) {
        // The low-level write overrides repeat the flag check so that output reaching this writer
        // through any entry point, including wrappers built on it, is dropped while disabled.
        if (enabled()) {
            super.write(c);
        }
    }

    @Override
    public final void write(char[] buf,
                            int off,
                            int len) {
        if (enabled()) {
            super.write(buf,
                        off,
                        len);
        }
    }

    @Override
    public final void write(char[] buf) {
        if (enabled()) {
            super.write(buf);
        }
    }

    @Override
    public final void write(String s,
                            int off,
                            int len) {
        if (enabled()) {
            super.write(s,
                        off,
                        len);
        }
    }

    @Override
    public final void write(String s) {
        if (enabled()) {
            super.write(s);
        }
    }

    @Override
    public final void print(boolean b) {
        // Each single-value print and println override only adds the enabled check before
        // deferring to PrintWriter.
        if (enabled()) {
            super.print(b);
        }
    }

    @Override
    public final void print(char c) {
        if (enabled()) {
            super.print(c);
        }
    }

    @Override
    public final void print(int i) {
        if (enabled()) {
            super.print(i);
        }
    }

    @Override
    public final void print(long l) {
        if (enabled()) {
            super.print(l);
        }
    }

    @Override
    public final void print(float f) {
        if (enabled()) {
            super.print(f);
        }
    }

    @Override
    public final void print(double d) {
        if (enabled()) {
            super.print(d);
        }
    }

    @Override
    public final void print(char[] s) {
        if (enabled()) {
            super.print(s);
        }
    }

    @Override
    public final void print(String s) {
        if (enabled()) {
            super.print(s);
        }
    }

    @Override
    public final void print(Object obj) {
        if (enabled()) {
            super.print(obj);
        }
    }

    @Override
    public final void println() {
        if (enabled()) {
            super.println();
        }
    }

    @Override
    public final void println(boolean x) {
        if (enabled()) {
            super.println(x);
        }
    }

    @Override
    public final void println(char x) {
        if (enabled()) {
            super.println(x);
        }
    }

    @Override
    public final void println(int x) {
        if (enabled()) {
            super.println(x);
        }
    }

    @Override
    public final void println(long x) {
        if (enabled()) {
            super.println(x);
        }
    }

    @Override
    public final void println(float x) {
        if (enabled()) {
            super.println(x);
        }
    }

    @Override
    public final void println(double x) {
        if (enabled()) {
            super.println(x);
        }
    }

    @Override
    public final void println(char[] x) {
        if (enabled()) {
            super.println(x);
        }
    }

    @Override
    public final void println(String x) {
        if (enabled()) {
            super.println(x);
        }
    }

    @Override
    public final void println(Object x) {
        if (enabled()) {
            super.println(x);
        }
    }

    public final void printHex(final String prompt,
                               byte[] b) {
        if (enabled()) {
            // Skips the Debug hex dump entirely when disabled, so no formatting work is done.
            Debug.printHex(this,
                           prompt,
                           b);
        }
    }

    public final void printHex(final String prompt,
                               String s,
                               Charset encoding) {
        if (enabled()) {
            Debug.printHex(this,
                           prompt,
                           s,
                           encoding);
        }
    }

    /**
     * @param array the array to print
     *
     * @return the array as a string if #enabled(), otherwise the array itself
     */
    public final Object array2string(final Object[] array) {
        if (!enabled() || array == null) {
            // Returning the array itself when disabled or null lets callers pass the result to the
            // print overloads without paying for string building; enabled, {"a", 1, null} becomes
            // "[a, 1, null]".
            return array;
        }
        StringBuilder ret = new StringBuilder();
        ret.append('[');
        for (int i = 0; i < array.length; i++) {
            if (i != 0) {
                ret.append(", ");
            }
            ret.append(array[i]);
        }
        ret.append(']');
        return ret.toString();
    }

    /**
     * this is meant for large sets of writes, which are buffered through a #BufferedWriterWrapper
     * on this instance
     *
     * @return a new auto-flushing print writer based on this instance
     */
    public final PrintWriter getBufferedPrintWriter() {
        // The PrintWriter is created with auto-flush on, so println, printf and format flush
        // through the BufferedWriterWrapper around this writer.
        return new PrintWriter(new BufferedWriterWrapper(this), true);
    }

    /**
     * @return wrap this instance in a #WriterOutputStream encoded in UTF-8
     */
    public final PrintStream asUtf8WriterPrintStream() {
        // WriterOutputStream decodes the written bytes as UTF-8 into characters for this writer;
        // the auto-flushing PrintStream flushes on println, on byte-array writes and on newlines.
        return new PrintStream(new WriterOutputStream(this, StandardCharsets.UTF_8), true);
    }

    /**
     * a Timer that logs its start and end messages to this writer
     */
    private final class NamedLogWriterTimer extends Timer {
        private final Function<Boolean, String> messageProvider;
        /**
         * Holds -1 whenever the timer is not running; isRunning relies on this sentinel.
         */
        private long start;

        /**
         * constructor
         *
         * @param messageProvider provides the start and end messages
         */
        private NamedLogWriterTimer(final Function<Boolean, String> messageProvider) {
            this.messageProvider = messageProvider;
            start = -1;
        }

        @Override
        protected final void startImpl() {
            // The provider is asked with true for the start message and with false for the end
            // message; the start value comes from timedStart, which prints before reading the
            // clock.
            start = timedStart(messageProvider.apply(Boolean.TRUE));
        }

        @Override
        public final void stopImpl() {
            timedEnd(start, messageProvider.apply(false));
            // Resets to the sentinel so isRunning reports false after stopping.
            start = -1;
        }

        @Override
        protected final Duration stopAndGetDurationImpl() {
            // timedEnd returns 0 when the writer is disabled, which yields a zero Duration.
            final long durationMs = timedEnd(start, messageProvider.apply(false));
            start = -1;
            return Duration.ofMillis(durationMs);
        }

        @Override
        protected final boolean isRunning() {
            if (start == -1) {
                return false;
            }
            return true;
        }

    }
}
