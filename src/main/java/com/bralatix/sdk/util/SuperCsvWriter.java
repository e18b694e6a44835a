/*
 * Base for CSV writers built on Super CSV: a subclass supplies the wrapped writer and column
 * headings and turns a batch of values into output, and closing closes the wrapped writer.
 */
package com.bralatix.sdk.util;

import java.io.Closeable;
import java.io.IOException;

import org.supercsv.io.ICsvWriter;

/**
 * A utility base class for simple CSV writers using Super CSV.
 */
public abstract class SuperCsvWriter<W extends ICsvWriter, T>
        implements Closeable {

    protected final W writer;

    protected final String[] columnHeadings;

    protected SuperCsvWriter(final W writer, final String[] columnHeadings)
            throws IOException {

        this.columnHeadings = columnHeadings;
        this.writer = writer;
    }

    @Override
    public final void close() throws IOException {
        writer.close();
    }

    /**
     * Subclasses decide how values become rows; close is final, so they cannot add cleanup of
     * their own.
     */
    public abstract void write(final Iterable<? extends T> values)
        throws IOException;
}
