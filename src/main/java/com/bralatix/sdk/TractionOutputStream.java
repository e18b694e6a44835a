package com.bralatix.sdk;

import com.bralatix.sdk.util.IOUtil;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An OutputStream that can also be handed out as a PrintWriter.
 */
public abstract class TractionOutputStream extends OutputStream implements TractionWriter {

    /** Returns a PrintWriter over this stream; unless closing is allowed,
     * closing the writer only flushes it. */
    @SuppressWarnings("resource")
    @Override
    public final PrintWriter asPrintWriter(boolean addClose) {
        // Only when closing is allowed does closing the writer also close this stream; otherwise
        // close just flushes, leaving the stream open for its owner.
        if (addClose) {
            return new PrintWriter(this);
        }
        else {
            return IOUtil.getFlushInsteadOfClosePrintWriter(this);
        }
    }
}
