package com.bralatix.sdk.util.report;

import com.bralatix.sdk.props.GetProperty;

/**
 * May represent a single row of data in a {@link TabularReport} provided
 * to support programmatic access to its raw data.
 * <p>
 * Implementations are responsible for generating the sequence numbers.
 *
 * @param <T> the target type of the row
 */
public interface TabularReportRow<T> extends GetProperty {
    /**
     * The sequence number comes from the implementation rather than from the row's position in the
     * iteration.
     */
    public int getSequenceNumber();
    public T getResult();
} //endinterface
