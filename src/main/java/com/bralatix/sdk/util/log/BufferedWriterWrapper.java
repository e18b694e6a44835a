package com.bralatix.sdk.util.log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A simple wrapper around {@link PrintWriter}, which forwards the output only when
 * the {@link #flush()} method is called
 *
 */
public final class BufferedWriterWrapper extends Writer {

    /**
     * Nothing reaches this writer until flush; close neither flushes nor closes it, so unflushed
     * text is lost.
     */
    private final PrintWriter writer;
    private StringBuilder buffer;

    private static final StringBuilder newBuffer() {
        return new StringBuilder(1024);
    }

    public BufferedWriterWrapper(PrintWriter writer) {
        this.writer = writer;
        initBuffer();
    }

    private final void initBuffer() {
        this.buffer = newBuffer();
    }

    @Override
    public final void close() throws IOException {
    }

    @Override
    public final void flush() throws IOException {
        // An empty buffer skips the println, so an idle flush writes no blank line.
        if (buffer.length() == 0) {
            // nothing buffered, skip it
            return;
        }
        // The whole buffer goes out as a single line with a line separator appended, then a fresh
        // buffer replaces it.
        writer.println(buffer.toString());
        writer.flush();
        initBuffer();
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        buffer.append(cbuf, off, len);
    }

}
