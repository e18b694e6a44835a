package com.bralatix.sdk.util;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Base of PrintWriters that handle the writes themselves: it keeps track of whether the writer was closed, and
 * checkOpenQ reports that (recording an error for checkError(), as PrintWriter does, when it is closed).
 */
public abstract class AbstractCustomPrintWriter extends PrintWriter {

    private volatile boolean closed;

    protected AbstractCustomPrintWriter(final Writer out, final boolean autoFlush) {
        super(out, autoFlush);
    }

    protected AbstractCustomPrintWriter(final OutputStream out, final boolean autoFlush) {
        super(out, autoFlush);
    }

    /** Whether the writer is still open; if it is closed, an error is recorded. */
    protected final boolean checkOpenQ() {
        if (closed) {
            setError();
            return false;
        }
        return true;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        super.close();
    }
}
