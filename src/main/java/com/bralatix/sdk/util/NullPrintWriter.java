package com.bralatix.sdk.util;

import com.google.common.annotations.Beta;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Locale;
import java.util.Objects;

/**
 * A {@link NullPrintWriter} is a special kind of {@link AbstractCustomPrintWriter} which discards
 * everything written to it. Each operation only checks whether the writer is still open.
 * 
 * <p><b>This class is experimental and still subject to API alterations!</b></p>
 * 
 * @see AbstractCustomPrintWriter
 */
@Beta
public final class NullPrintWriter extends AbstractCustomPrintWriter {
    
    /**
     * Return a {@link NullPrintWriter} based on {@link Writer#nullWriter()}.
     * 
     * @return The new instance, never {@code null}.
     */
    public static final NullPrintWriter createDefaultInstance() {
        // Writer.nullWriter() discards its output; after close() it throws, but the overrides here
        // check the open state themselves first.
        return new NullPrintWriter(Writer.nullWriter());
    }
    
    /**
     * Return a {@link NullPrintWriter} for the supplied {@link Writer}, to which nothing is written.
     * 
     * @param noWriteOut The underlying {@link Writer}. Must not be {@code null}.
     * @return The new instance, never {@code null}.
     */
    public static final NullPrintWriter createInstance(Writer noWriteOut) {
        return new NullPrintWriter(Objects.requireNonNull(noWriteOut, "Writer"));
    }
    
    /**
     * Return a {@link NullPrintWriter} for the supplied {@link OutputStream}, to which nothing is written.
     * 
     * @param noWriteOut The underlying {@link OutputStream}. Must not be {@code null}.
     * @return The new instance, never {@code null}.
     */
    public static final NullPrintWriter createInstance(OutputStream noWriteOut) {
        return new NullPrintWriter(Objects.requireNonNull(noWriteOut, "OutputStream"));
    }
    
    private NullPrintWriter(Writer noWriteOut) {
        // The false flag is passed the same way by both constructors; it is handled by
        // AbstractCustomPrintWriter.
        super(noWriteOut, false);
    }

    private NullPrintWriter(OutputStream noWriteOut) {
        super(noWriteOut, false);
    }

    /**
     * Every override only calls checkOpenQ(), so writing after close() keeps following the
     * parent's open check even though nothing is written.
     */
    @Override
    public final void flush() {
        checkOpenQ();
    }
    @Override
    public final void write(int c) {
        checkOpenQ();
    }

    @Override
    public final void write(char[] buf, int off, int len) {
        checkOpenQ();
    }

    @Override
    public final void write(String s, int off, int len) {
        checkOpenQ();
    }

    @Override
    public final void println() {
        checkOpenQ();
    }

    @Override
    public final void println(boolean x) {
        checkOpenQ();
    }

    @Override
    public final void println(char x) {
        checkOpenQ();
    }

    @Override
    public final void println(int x) {
        checkOpenQ();
    }

    @Override
    public final void println(long x) {
        checkOpenQ();
    }

    @Override
    public final void println(float x) {
        checkOpenQ();
    }

    @Override
    public final void println(double x) {
        checkOpenQ();
    }

    @Override
    public final void println(char x[]) {
        checkOpenQ();
    }

    @Override
    public final void println(String x) {
        checkOpenQ();
    }

    @Override
    public final void println(Object x) {
        checkOpenQ();
    }

    /**
     * Format arguments are never evaluated or formatted, so a format string that does not match
     * its arguments raises no error here.
     */
    @Override
    public final NullPrintWriter format(String format, Object... args) {
        checkOpenQ();
        return this;
    }

    @Override
    public final NullPrintWriter format(Locale l, String format, Object... args) {
        checkOpenQ();
        return this;
    }

    @Override
    public final NullPrintWriter append(CharSequence csq) {
        checkOpenQ();
        return this;
    }

    @Override
    public final NullPrintWriter append(CharSequence csq, int start, int end) {
        checkOpenQ();
        return this;
    }
    
    @Override
    public final NullPrintWriter append(char c) {
        checkOpenQ();
        return this;
    }
    
}
