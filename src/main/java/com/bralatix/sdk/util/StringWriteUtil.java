package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.function.Consumer;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

/** Helpers that run write operations against in-memory writers and return what they printed. */
public class StringWriteUtil {

    /** Returns what the operation prints to a PrintWriter. */
    public static final String getPrintedString(final Consumer<PrintWriter> operation) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        operation.accept(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Returns what the operation prints; an exception of the given type that the operation passed on wrapped
     * (e.g. an IOException in an UncheckedIOException) is unwrapped and thrown as it is.
     */
    public static final <E extends Exception> String getPrintedString(final Consumer<PrintWriter> operation, final Class<E> exceptionClass)
        throws E {
        try {
            return getPrintedString(operation);
        } catch (final RuntimeException e) {
            final Throwable cause = e instanceof UncheckedIOException ? e.getCause() : e.getCause();
            if (cause != null && exceptionClass.isInstance(cause)) throw exceptionClass.cast(cause);
            throw e;
        }
    }

    /** Returns what the operation prints; if it fails, the failure is logged to log and the output so far is returned. */
    public static final String getFullOrPartialPrintedString(final Consumer<PrintWriter> operation, final NamedLogWriter log) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        try {
            operation.accept(pw);
        } catch (final RuntimeException e) {
            Debug.logError(log, e, "Output incomplete: the operation failed after printing " + sw.getBuffer().length() + " characters");
        }
        pw.flush();
        return sw.toString();
    }

    /** Runs the operation once, writing its output to out and returning it as well. */
    public static final String getPrintedResultAndTee(final Consumer<PrintWriter> operation, final PrintWriter out) {
        final String result = getPrintedString(operation);
        out.print(result);
        return result;
    }

    /** Prints the text without leading and trailing white space (nothing for null). */
    public static final void printTrimmed(final PrintWriter out, final String text) {
        if (text != null) out.print(text.strip());
    }

    /** Appends codePoints[start..end) to the builder. */
    public static final void appendCodePoints(final StringBuilder buff, final int[] codePoints, final int start, final int end) {
        for (int i = start; i < end; i++) buff.appendCodePoint(codePoints[i]);
    }

    /** Appends to an Appendable that is not expected to fail (e.g. a StringBuilder); a failure is rethrown unchecked. */
    public static final void safeAppend(final Appendable out, final CharSequence text) {
        try {
            out.append(text);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final void safeAppend(final Appendable out, final char c) {
        try {
            out.append(c);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
