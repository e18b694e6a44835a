package com.bralatix.sdk.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * A PrintWriter for use by one thread only: the character writes go straight to the underlying writer, without the
 * locking of java.io.PrintWriter. As with PrintWriter, I/O errors are recorded for checkError() instead of thrown.
 */
public final class SingleThreadPrintWriter extends PrintWriter {

    private SingleThreadPrintWriter(final Writer out, final boolean autoFlush) {
        super(out, autoFlush);
    }

    public static final PrintWriter createInstance(final Writer out) {
        return new SingleThreadPrintWriter(out, false);
    }

    public static final PrintWriter createInstance(final Writer out, final boolean autoFlush) {
        return new SingleThreadPrintWriter(out, autoFlush);
    }

    /** A writer of UTF-8 to the stream (buffered). */
    public static final PrintWriter createUtf8Instance(final OutputStream out) {
        return new SingleThreadPrintWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)), false);
    }

    public static final PrintWriter createUtf8Instance(final File file) throws FileNotFoundException {
        return new SingleThreadPrintWriter(JavaFileUtil.getBufferedUtf8Writer(file), false);
    }

    private final void failed(final IOException e) {
        if (e instanceof InterruptedIOException) Thread.currentThread().interrupt();
        setError();
    }

    @Override
    public void write(final int c) {
        try {
            out.write(c);
        } catch (final IOException e) {
            failed(e);
        }
    }

    @Override
    public void write(final char[] buf, final int off, final int len) {
        try {
            out.write(buf, off, len);
        } catch (final IOException e) {
            failed(e);
        }
    }

    @Override
    public void write(final String s, final int off, final int len) {
        try {
            out.write(s, off, len);
        } catch (final IOException e) {
            failed(e);
        }
    }
}
