/*
 * Supplies the start and end dates that the inherited date-difference field works from, each
 * looked up by a configured date name. setConfiguration must run first to load both names. Each
 * getter resolves its name through Entry.getDateType and reads the entry's standard date, as
 * EntryStandardDateEntryField does for a single date.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

/**
 * Entry field provider that determines the difference between two system-wide or required standard dates.
 */
public final class EntryStandardDatesDifferenceEntryField extends EntryDatesDifferenceEntryField {

    private static final String PROP_NAME_START_STANDARD_DATE_NAME = "start_date_name";
    private static final String PROP_NAME_END_STANDARD_DATE_NAME = "end_date_name";
    private volatile String startDateName;
    private volatile String endDateName;

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {
        // Because || short-circuits, a missing start name is the only problem reported; the end
        // name is checked only when the start name passes.
        if (this.requireNonEmptyProperty(PROP_NAME_START_STANDARD_DATE_NAME, testConfig, errorStream)
                || this.requireNonEmptyProperty(PROP_NAME_END_STANDARD_DATE_NAME, testConfig, errorStream)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        startDateName = SimpleProperties.loadString(config, PROP_NAME_START_STANDARD_DATE_NAME);
        endDateName = SimpleProperties.loadString(config, PROP_NAME_END_STANDARD_DATE_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final UTCDisplayDate getStartDate(Entry entry) {
        return entry.getStandardDate(Entry.getDateType(entry, startDateName));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final UTCDisplayDate getEndDate(Entry entry) {
        // Resolved the same way as the start date, so either name can refer to a custom or an
        // intrinsic date independently of the other.
        return entry.getStandardDate(Entry.getDateType(entry, endDateName));
    }
}
