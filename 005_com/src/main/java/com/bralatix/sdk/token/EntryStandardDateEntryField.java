/*
 * Exposes one named entry date as a single-valued field, either a system-intrinsic date or a
 * custom date of the required entry class. setConfiguration stores the date name, and value
 * lookup, difference support and difference text all key on that name. getValues wraps
 * getUTCDisplayDate, which resolves the name to a date type through Entry.getDateType before
 * reading the entry's date, and getSupportedDifferences compares the value sets of both entries.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.tag.content.EntryDiffsStandardDate;
import com.bralatix.sdk.util.Difference;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;

import java.io.PrintWriter;
import java.util.function.Function;

/**
 * Entry field provider that provides system-provided or custom standard entry dates.
 */
public final class EntryStandardDateEntryField extends EntryField {

    static final String PROP_NAME_STANDARD_DATE_NAME = "date_name";

    private volatile String dateName;

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {
        // Passes through the result of requireNonEmptyProperty, so true marks a missing or empty
        // date_name as a configuration problem.
        if (this.requireNonEmptyProperty(PROP_NAME_STANDARD_DATE_NAME, testConfig, errorStream)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Reads through getConfiguration(), so it relies on super.setConfiguration having stored
        // config first; an absent name becomes the empty string.
        dateName = SimpleProperties.loadString(getConfiguration(), PROP_NAME_STANDARD_DATE_NAME, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean supportsMultipleValues() {
        return false;
    }

    @Override
    protected boolean supportsDifference() {
        // When the parent already supports differences, that answer wins and the date type is
        // never consulted.
        boolean supports = super.supportsDifference();
        if (supports) {
            return true;
        }
        // A custom date of the required class is checked first, so it decides the answer even when
        // an intrinsic date has the same name.
        EntryClass required = getRequiredEntryClass();
        if (required != null) {
            DateType dateType = required.getCustomDateType(dateName);
            if (dateType != null) {
                return dateType.canBeAuthored();
            }
        }
        // Reached when there is no required class or no matching custom date; an unknown name
        // yields null here and the method answers false.
        DateType dateType = Entry.StandardIntrinsicDateType.fromString(dateName, null);
        if (dateType != null) {
            return dateType.canBeAuthored();
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ValueSet<UTCDisplayDate> getValues(Entry entry) {
        return this.createDefaultValueSetForUTCDisplayDate(this.getUTCDisplayDate(entry));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueDifferences<UTCDisplayDate> getSupportedDifferences(Entry current, Entry previous) {
        return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
        // Could be a literal date
        long rawDateValue = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
        // Long.MIN_VALUE marks a failed parse. Text such as "abc" becomes a plain string search
        // value, while "12345" becomes a date value built from the raw number 12345.
        if (rawDateValue == Long.MIN_VALUE) {
            return this.createSimpleStringSearchValue(filterSearchTermValueText);
        } else {
            return new EntryField.UTCDisplayDateValue(SimplestUTCDisplayDate.createDefaultInstance(rawDateValue));
        }
    }

    public final String getStandardDateName() {
        return dateName;
    }

    /**
     * Retrieves the date provided by this provider.
     *
     * @param entry
     *            the entry
     * @return the date, or {@code null} if no date is available
     */

    public final UTCDisplayDate getUTCDisplayDate(Entry entry) {
        return entry.getStandardDate(Entry.getDateType(entry, getStandardDateName()));
    }

    @Override
    protected final Difference getSupportedDifference(Entry current, Entry previous, Function<UTCDisplayDate, String> dateFormatter, GetProperty props) {
        // Difference text comes from EntryDiffsStandardDate, keyed by the configured date name
        // rather than by the value sets that getSupportedDifferences compares.
        return EntryDiffsStandardDate.getStandardDateDifference(current, previous, dateFormatter, dateName);
    }
}
