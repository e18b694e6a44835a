/*
 * Provides a named, switchable log channel on top of a shared TeeLogWriter: every output, flush
 * and close call is passed on to PrintWriter only while enabled() is true, so a disabled channel
 * does nothing and builds no strings. Timing helpers read the clock and print the elapsed time,
 * and NamedLogWriterTimer ties those helpers to the Timer start/stop hooks through one start
 * timestamp. The fixed-arity print/println overloads concatenate their arguments only after the
 * enabled check. Adapters wrap the same gated writer as a buffered PrintWriter or as a UTF-8
 * PrintStream.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.sdk.util.Timer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.Function;

import org.apache.commons.io.output.WriterOutputStream;
import org.apache.commons.lang3.StringUtils;

public abstract class NamedLogWriter extends PrintWriter {
   /**
    * Timer bound to the enclosing writer; start holds the timestamp from timedStart, with -1
    * meaning not running.
    */
   private final class NamedLogWriterTimer extends Timer {
      /**
       * Called with TRUE for the start message and FALSE for the end message; a null result prints
       * only the formatted duration at the end.
       */
      private final Function<Boolean, String> messageProvider;
      private long start;

      private NamedLogWriterTimer(final Function<Boolean, String> messageProvider) {
         this.messageProvider = messageProvider;
         this.start = -1;
      }

      @Override
      protected final void startImpl() {
         // timedStart prints the start message before reading the clock, so printing it is not
         // part of the measured time.
         start = timedStart(messageProvider.apply(Boolean.TRUE));
      }

      @Override
      public final void stopImpl() {
         timedEnd(start, messageProvider.apply(Boolean.FALSE));
         // Resetting to -1 makes isRunning() report false after a stop.
         start = -1;
      }

      @Override
      protected final Duration stopAndGetDurationImpl() {
         // timedEnd returns 0 when the writer has been disabled in the meantime, giving a zero
         // Duration.
         long durationMs = timedEnd(start, messageProvider.apply(Boolean.FALSE));
         start = -1;

         return Duration.ofMillis(durationMs);
      }

      @Override
      protected final boolean isRunning() {
         if (start == -1) { return false; }
         return true;
      }
   }

   /**
    * Null writers sort before all others; non-null writers are ordered by the natural String order
    * of their names.
    */
   public static final Comparator<NamedLogWriter> NAME_ORDER = Comparator
      .nullsFirst(Comparator.comparing(NamedLogWriter::getName));

   /**
    * Volatile so that a channel switched on or off by one thread is seen by threads already
    * logging through it; writers start disabled.
    */
   private volatile boolean enabled = false;
   private final TeeLogWriter tee;
   private final String name, description;

   public NamedLogWriter(TeeLogWriter tee, String name, String description) {
      // PrintWriter(Writer) does not autoflush, which is why the multi-argument print/println
      // overloads call flush() themselves.
      super(tee);

      this.tee = tee;
      this.name = name;
      this.description = description;
   }

   @Override
   public String toString() {
      // Builds e.g. "pkg.MyWriter:{net: traffic (enabled)}"; a blank description leaves out the ":
      // " part.
      StringBuilder ret = new StringBuilder();
      ret.append(this.getClass().getName());
      ret.append(":{");

      ret.append(name);

      if (StringUtils.isNotBlank(description)) {
         ret.append(": ");
         ret.append(description);
      }

      ret.append(enabled() ? " (enabled)" : " (disabled)");

      ret.append("}");

      return ret.toString();
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final String getName() {
      return name;
   }

   public String getDescription() {
      // Subclasses may override this, while the final getDesc always returns the constructor
      // value.
      return getDesc();
   }

   public final String getDesc() {
      return description;
   }

   /**
    * Returns 0 when disabled; timerEnd then also returns 0, so a disabled pair never yields a
    * timestamp minus 0.
    */
   public final long timerStart() {
      if (enabled()) {
         return System.currentTimeMillis();
      }
      return 0;
   }

   /**
    * Example: start 1000, clock now 1250, enabled gives 250.
    */
   public final long timerEnd(final long start) {
      return enabled() ? System.currentTimeMillis() - start : 0;
   }

   /**
    * A disabled writer hands out Timer.NO_OP, so no message provider is called and nothing is
    * printed.
    */
   public final Timer getTimer(final Function<Boolean, String> messageProvider) {
      if (enabled()) {
         return new NamedLogWriterTimer(messageProvider);
      }
      return Timer.NO_OP;
   }

   public final long timedStart(final String message) {
      if (null != message) {
         println(message);
      }

      return timerStart();
   }

   public final long timedEnd(final long start) {
      return timedEnd(start, "done.");
   }

   /**
    * Example: start 1000, clock 3500, message "loaded" prints "loaded " followed by the
    * DurationFormats text for 2500 and returns 2500; disabled returns 0 and prints nothing.
    */
   public final long timedEnd(final long start, final String message) {
      if (enabled()) {
         long end = System.currentTimeMillis();
         long durationMs = end - start;
         String durationFormatted = DurationFormats.getFormattedDuration(durationMs);

         if (null != message) {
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
         // A new Throwable records the caller's current stack, so this prints where it was called
         // from.
         printStackTrace(new Throwable());
      }
   }

   public final void printStackTrace(Throwable t) {
      if (enabled()) {
         // Passing this routes the trace through the gated print methods to the tee.
         t.printStackTrace(this);
      }
   }

   /**
    * Is this category writer enabled?
    *
    * @return true if enabled.
    */
   public boolean enabled() {
      return enabled;
   }

   protected final TeeLogWriter getTeeWriter() {
      return tee;
   }

   // Arguments are only concatenated when enabled
   public final void print(Object s1, Object s2) {
      if (enabled()) {
         super.print("" + s1 + s2);
         // This is the gated flush() below, pushing the line through to the tee at once.
         flush();
      }
   }

   public final void print(Object s1, Object s2, Object s3) {
      if (enabled()) {
         super.print("" + s1 + s2 + s3);
         flush();
      }
   }

   public final void print(Object s1, Object s2, Object s3, Object s4) {
      if (enabled()) {
         super.print("" + s1 + s2 + s3 + s4);
         flush();
      }
   }

   public final void print(Object s1, Object s2, Object s3, Object s4, Object s5) {
      if (enabled()) {
         super.print("" + s1 + s2 + s3 + s4 + s5);
         flush();
      }
   }

   public final void print(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6) {
      if (enabled()) {
         super.print("" + s1 + s2 + s3 + s4 + s5 + s6);
         flush();
      }
   }

   public final void print(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6, Object s7) {
      if (enabled()) {
         super.print("" + s1 + s2 + s3 + s4 + s5 + s6 + s7);
         flush();
      }
   }

   public final void print(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6, Object s7, Object s8) {
      if (enabled()) {
         super.print("" + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8);
         flush();
      }
   }

   public final void print(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6, Object s7, Object s8,
                           Object s9) {
      if (enabled()) {
         super.print("" + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9);
         flush();
      }
   }

   public final void print(Object... arguments) {
      if (enabled()) {
         StringBuilder s = new StringBuilder();
         // Unlike the fixed-arity overloads this one does not call flush(); a null element appends
         // "null".
         for (Object o : arguments) { s.append(o); }
         super.print(s);
      }
   }

   public final void println(Object s1, Object s2) {
      if (enabled()) {
         super.println("" + s1 + s2);
         flush();
      }
   }

   public final void println(Object s1, Object s2, Object s3) {
      if (enabled()) {
         super.println("" + s1 + s2 + s3);
         flush();
      }
   }

   public final void println(Object s1, Object s2, Object s3, Object s4) {
      if (enabled()) {
         super.println("" + s1 + s2 + s3 + s4);
         flush();
      }
   }

   public final void println(Object s1, Object s2, Object s3, Object s4, Object s5) {
      if (enabled()) {
         super.println("" + s1 + s2 + s3 + s4 + s5);
         flush();
      }
   }

   public final void println(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6) {
      if (enabled()) {
         super.println("" + s1 + s2 + s3 + s4 + s5 + s6);
         flush();
      }
   }

   public final void println(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6, Object s7) {
      if (enabled()) {
         super.println("" + s1 + s2 + s3 + s4 + s5 + s6 + s7);
         flush();
      }
   }

   public final void println(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6, Object s7, Object s8) {
      if (enabled()) {
         super.println("" + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8);
         flush();
      }
   }

   public final void println(Object s1, Object s2, Object s3, Object s4, Object s5, Object s6, Object s7, Object s8,
                             Object s9) {
      if (enabled()) {
         super.println("" + s1 + s2 + s3 + s4 + s5 + s6 + s7 + s8 + s9);
         flush();
      }
   }

   public final void println(Object... arguments) {
      if (enabled()) {
         StringBuilder s = new StringBuilder();
         for (Object o : arguments) { s.append(o); }
         super.println(s);
      }
   }

   // Blocked methods (only if not enabled)
   @Override
   public final void close() {
      if (enabled()) {
         super.close();
      }
   }

   @Override
   public final void flush() {
      if (enabled()) {
         super.flush();
      }
   }

   @Override
   public final void write(int c) {
      if (enabled()) {
         super.write(c);
      }
   }

   @Override
   public final void write(char[] buf, int off, int len) {
      if (enabled()) {
         super.write(buf, off, len);
      }
   }

   @Override
   public final void write(char[] buf) {
      if (enabled()) {
         super.write(buf);
      }
   }

   @Override
   public final void write(String s, int off, int len) {
      if (enabled()) {
         super.write(s, off, len);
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

   ////////////////////////////////////////////
   // Convenience methods (disabled if off)

   public final void printHex(String prompt, byte[] b) {
      if (enabled()) {
         Debug.printHex(this, prompt, b);
      }
   }

   public final void printHex(String prompt, String s, Charset encoding) {
      if (enabled()) {
         Debug.printHex(this, prompt, s, encoding);
      }
   }

   /**
    * Returns Object so a caller can hand the result to print without cost: when disabled or the
    * array is null the same array reference comes back unformatted. Example: enabled with {1, "a",
    * null} gives "[1, a, null]"; an empty array gives "[]".
    */
   public final Object array2string(Object[] array) {
      if (enabled() && array != null) {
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

      return array;
   }

   public final PrintWriter getBufferedPrintWriter() {
      // The second argument turns on autoflush, so println, printf and format flush the wrapper.
      return new PrintWriter(new BufferedWriterWrapper(this), true);
   }

   public final PrintStream asUtf8WriterPrintStream() {
      // Bytes written to the stream are decoded as UTF-8 by WriterOutputStream, matching the UTF-8
      // the PrintStream encodes with, and then go through this gated writer; each call returns a
      // new stream.
      return new PrintStream(asOutputStream(), true, StandardCharsets.UTF_8);
   }

   private final OutputStream asOutputStream() {
      return new WriterOutputStream(this, StandardCharsets.UTF_8);
   }
}
