/*
 * Reads a CSV stream row by row with the standard CSV preference, giving each row as a list of
 * cell strings. Each findNext call reads one row. Malformed CSV is rethrown as a MessageException
 * and I/O failures as a TractionRuntimeException.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

public class ColumnListCsvReader extends LookAheadSuperCsvReader<ICsvListReader, List<String>> {
    public static final ColumnListCsvReader createInstance(final Reader reader) throws IOException {
        return new ColumnListCsvReader(reader);
    }

    private ColumnListCsvReader(final Reader reader) throws IOException {
        super(new CsvListReader(reader, CsvPreference.STANDARD_PREFERENCE));
    }


    @Override
    protected final List<String> findNext() {
        try {
            // Returns null once the input has no more rows, which marks the end of the sequence.
            return reader.read();
        } catch (final SuperCsvException e) {
            throw new MessageException(e);
        } catch (final IOException e) {
            throw new TractionRuntimeException(e);
        }
    }
}
