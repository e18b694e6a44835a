package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;

import java.io.PrintWriter;

/**
 * Entry field provider that returns the Traction ID of an entry.
 */
public final class EntryTractionIdEntryField extends EntryField {

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // Not used
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean supportsMultipleValues() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final ValueSet<TractionId> getValues(Entry entry) {
        return this.createDefaultValueSetForTractionId(getTractionId(entry), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueDifferences<TractionId> getSupportedDifferences(Entry current, Entry previous) {
        return this.getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    /**
     * Retrieves the Traction ID of the entry.
     *
     * @param entry
     *            the entry
     * @return the traction ID, or {@code null} if no ID is available
     */
    public final TractionId getTractionId(Entry entry) {
        if (!this.matchesRequiredType(entry)) {
            return null;
        }
        return entry.getTractionId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
        TractionId id = getEntryId(context, filterSearchTermValueText);
        if (id == null) {
            return this.createSimpleStringSearchValue(filterSearchTermValueText);
        } else {
            return new EntryField.TractionIdValue(id, false);
        }
    }

    /**
     * Difference tracking is switched off for IDs, since an entry's ID is not expected to differ
     * between versions.
     */
    @Override
    protected final boolean supportsDifference() {
        return false;
    }

    /**
     * Only non-negative numbers are treated as numeric IDs; negatives, including the parse-failure
     * sentinel, fall through to rapid selector parsing.
     */
    private final TractionId getEntryId(Context context, String filterSearchTermValueText) {
        // Numeric IDs first, otherwise parse as a rapid selector ID
        long fqid = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
        if (fqid >= 0) {
            // Invalid IDs become null, so the caller falls back to a plain text search.
            return TractionId.invalidToNull(context.getSdkFactory().createTractionId(context, fqid));
        }
        return TractionId.invalidToNull(context.getRapidSelector().parseTractionId(filterSearchTermValueText));
    }
}
