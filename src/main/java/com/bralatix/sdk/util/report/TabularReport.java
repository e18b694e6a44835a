package com.bralatix.sdk.util.report;

import java.util.SequencedSet;

/**
 * Describes the TRACTION data that is output by a report in a tabular format,
 * with a combination of columns and rows.
 *
 * @param <C> the type of metadata retained for each column
 * @param <T> the target type of each row
 * @param <R> the retained data for each row
 */
public interface TabularReport<T, C extends TabularReportColumnType, R extends TabularReportRow<T>> extends Iterable<R> {
    /**
     * Columns form an ordered set, so column order is significant and the same column cannot
     * appear twice.
     */
    public SequencedSet<C> getColumns();
    public String getFormat();
} //endinterface
