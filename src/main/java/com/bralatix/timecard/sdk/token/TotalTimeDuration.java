/*
 * Entry field whose one value is the total timecard time in milliseconds. getValues wraps
 * TimecardUtil's total in a TimecardDurationValue, and change detection compares those
 * single-value sets for two entries. Filter text is read as a plain millisecond count. A value
 * gives the raw number for storage, the default duration format for display, and a work-time
 * formatted string to templates.
 */
package com.bralatix.timecard.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.DurationFormats;
import com.bralatix.timecard.TimecardUtil;

/**
 * A duration field (time) for an Entry.  Supports conversion to simple strings on Entry save, and display conversion on Entry loads.
 */
public final class TotalTimeDuration extends EntryField {

    @Override
    public final boolean supportsMultipleValues() {
        return false;
    }

    @Override
    public final ValueSet<Long> getValues(final Entry entry) {
        return createSingletonValueSet(getTimecardDurationValue(entry));
    }

    @Override
    protected ValueDifferences<Long> getSupportedDifferences(final Entry entry, final Entry referenceEntry) {
        return getDefaultSupportedDifferences(getValues(entry), getValues(referenceEntry));
    }

    private final TimecardDurationValue getTimecardDurationValue(final Entry entry) {
        // Entries of other types give a null value inside the singleton set rather than a zero
        // duration.
        if (!matchesRequiredType(entry)) {
            return null;
        }
        return new TimecardDurationValue(TimecardUtil.getTotalTimeMs(entry));
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(final Context context, final String filterSearchTermValueText) {
        // Long.MIN_VALUE marks text that is not a number. That sentinel and any negative number
        // fall back to a plain string search, so "3600000" matches one hour while "2h" or "-5" is
        // searched as text.
        final long durationMs = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
        if (durationMs < 0) {
            // No time parsing supports yet. TODO: Add simple parser supporting similar syntax to DurationFormats with units
            return createSimpleStringSearchValue(filterSearchTermValueText);
        }
        return new TimecardDurationValue(durationMs);
    }

    private final class TimecardDurationValue extends SimpleStaticValue<Long> {
        private TimecardDurationValue(final long durationMs) {
            super(durationMs);
        }

        @Override
        public final String getRawValue() {
            // The raw form is just the millisecond digits, for example "7200000" for two hours.
            return NativeTypeConversion.longToString(value);
        }
        @Override
        public final String getDisplayValue(final Context context, final GetProperty props) {
            // Display uses the context's default duration format, which can differ from the
            // work-time units that modifyScope exposes.
            return DurationFormats.getDefaultFormattedDurationForMillis(context, props, value);
        }
        @Override
        public final void modifyScope(final Scope scope) {
            // Provide the formatted value
            scope.setVariable("formatted", TimecardUtil.getTotalTimeFormatted(value));
        }
    }

    public TotalTimeDuration(final Configuration config) {
        super(config);
    }

}
