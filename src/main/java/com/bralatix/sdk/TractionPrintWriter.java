/*
 * Wraps an existing PrintWriter so it can serve as a TractionWriter: common print, println,
 * append, format, flush and close calls go straight to the wrapped writer, which is also handed to
 * the superclass as its output, so inherited methods that are not overridden write to the same
 * target.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.util.IOUtil;

import java.io.PrintWriter;
import java.util.Locale;

/**
 * A PrintWriter which delegates its print, append and format methods
 * to the specified PrintWriter.
 *
 */
public final class TractionPrintWriter extends PrintWriter implements TractionWriter {
    /**
     * The wrapped writer that receives every overridden call; set once in the constructor.
     */
    private final PrintWriter pw;

    public TractionPrintWriter(PrintWriter actual) {
        // Passing the same writer to the superclass means non-overridden writes, such as
        // print(char), still reach it through PrintWriter's own code.
        super(actual);
        this.pw = actual;
    }

    @Override
    public final void print(String s) {
        pw.print(s);
    }

    @Override
    public final void print(int i) {
        pw.print(i);
    }

    @Override
    public final void print(long i) {
        pw.print(i);
    }

    @Override
    public final void println() {
        pw.println();
    }

    @Override
    public final void println(String s) {
        pw.println(s);
    }

    @Override
    public final void println(int i) {
        pw.println(i);
    }

    @Override
    public final void println(long i) {
        pw.println(i);
    }

    @Override
    public final void flush() {
        pw.flush();
    }

    @Override
    public final void close() {
        pw.close();
    }

    @Override
    public final PrintWriter asPrintWriter(boolean addClose) {
        // With closing allowed the wrapper itself is returned, so closing it closes the wrapped
        // writer.
        if (addClose) {
            return this;
        }
        else {
            return IOUtil.getFlushInsteadOfClosePrintWriter(this);
        }
    }

    @Override
    public TractionPrintWriter append(CharSequence s) {
        pw.append(s);
        // Returning this rather than the wrapped writer's result keeps chained calls on the
        // wrapper.
        return this;
    }

    @Override
    public TractionPrintWriter append(CharSequence s, int start, int end) {
        pw.append(s, start, end);
        return this;
    }

    @Override
    public TractionPrintWriter append(char c) {
        pw.append(c);
        return this;
    }

    @Override
    public TractionPrintWriter printf(Locale l, String format, Object... args) {
        pw.printf(l, format, args);
        return this;
    }

    @Override
    public TractionPrintWriter format(String format, Object... args) {
        pw.format(format, args);
        return this;
    }

    @Override
    public TractionPrintWriter format(Locale l, String format, Object... args) {
        pw.format(l, format, args);
        return this;
    }
}
