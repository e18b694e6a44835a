/*
 * Reads CSV rows as maps from column name to cell value and wraps each one in a MapPropertyStore
 * labelled with its row, so callers look values up by column name. The reader is itself the
 * iterator: each findNext call produces one row and returns null at the end of input.
 * asGetPropertyList adapts the reader to a GetPropertyList whose close also shuts this reader.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPropertyList;
import com.bralatix.sdk.props.MapPropertyStore;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;

import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Reads rows from a CSV file, exposing each as a {@link GetProperty}.
 */
public class ColumnMapCsvReader extends LookAheadSuperCsvReader<ICsvMapReader, GetProperty> {
    public static final ColumnMapCsvReader createInstance(final Reader reader) throws IOException {
        return createInstance(reader, CsvPreference.STANDARD_PREFERENCE);
    }

    public static final ColumnMapCsvReader createInstance(final Reader reader, final CsvPreference prefs)
        throws IOException {
        return new ColumnMapCsvReader(reader, prefs);
    }

    protected ColumnMapCsvReader(final Reader reader, final CsvPreference prefs) throws IOException {
        super(new CsvMapReader(reader, prefs));
    }

    @Override
    protected final GetProperty findNext() {
        try {
            // Cells are keyed by the column names held by the base class, and a null map means no
            // rows remain.
            final Map<String, String> map = reader.read(columnNames);

            if (map == null) {
                return null;
            }

            // The label names the source row, so a reader on row 5 gives "CSV row 5" for use in
            // messages about that row.
            return new MapPropertyStore("CSV row " + reader.getRowNumber(), map);
        } catch (final SuperCsvException e) {
            throw new MessageException(e);
        } catch (final IOException e) {
            throw new TractionRuntimeException(e);
        }
    }

    /**
     * @return a {@link GetPropertyList} view over the rows of this reader; closing it closes this reader
     */
    public final GetPropertyList<GetProperty> asGetPropertyList() {
        return new GetPropertyList<GetProperty>() {
            @Override
            public final Iterator<GetProperty> iterator() {
                // Every call returns this same reader, so a second iteration carries on from where
                // the first stopped instead of starting over.
                return ColumnMapCsvReader.this;
            }

            @Override
            public final void close() throws IOException {
                ColumnMapCsvReader.this.close();
            }
        };
    }
}
