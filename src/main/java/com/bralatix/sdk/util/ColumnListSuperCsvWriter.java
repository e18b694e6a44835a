/*
 * Writes rows of column strings as CSV to a sink, with the column headings first. Only the first
 * write call emits the header and later calls skip it, so several batches can go into one file
 * under a single header. The writer is flushed after each batch, even when writing a row throws.
 */
package com.bralatix.sdk.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;

import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public final class ColumnListSuperCsvWriter extends SuperCsvWriter<CsvListWriter, List<String>> {
    public static final ColumnListSuperCsvWriter createInstance(final Writer sink,
            final String[] columnHeadings) throws IOException {

        return createInstance(sink, columnHeadings, CsvPreference.STANDARD_PREFERENCE);
    }

    public static final ColumnListSuperCsvWriter createInstance(final Writer sink,
            final String[] columnHeadings, final CsvPreference prefs) throws IOException {

        return new ColumnListSuperCsvWriter(new CsvListWriter(sink, prefs), columnHeadings);
    }

    /**
     * Set once the header has been written, and stays true for the life of this writer.
     */
    private boolean wroteHeader = false;

    private ColumnListSuperCsvWriter(final CsvListWriter writer, final String[] columnHeadings) throws IOException {
        super(writer, columnHeadings);
    }

    @Override
    public final void write(final Iterable<? extends List<String>> records) throws IOException {
        try {
            writeHeader();

            final Iterator<? extends List<String>> it = records.iterator();
            while (it.hasNext()) {
                writer.write(it.next());
            }
        } finally {
            // Flushing in finally still pushes out the rows already written when a later row
            // fails.
            IOUtil.flush(writer);
        }
    }

    private final void writeHeader() throws IOException {
        if (!wroteHeader) {
            writer.writeHeader(columnHeadings);
            wroteHeader = true;
        }
    }
}
