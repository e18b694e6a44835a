package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.NativeTypeConversion;

/**
 * EntryField exposing an entry's TractionId, either for display or as a search filter.
 */
public final class EntryTractionIdEntryField extends EntryField
{
    public EntryTractionIdEntryField(Configuration configuration)
    {
        super(configuration);
    }


    // abstract methods defined in concrete fields

    @Override
    public final boolean supportsMultipleValues()
    {
        return false;
    }


    // ***** values *****


    @Override
    public final ValueSet<TractionId> getValues(Entry entry)
    {
        // The false flag is also passed when building search values, keeping the two consistent.
        return createDefaultValueSetForTractionId(getTractionId(entry), false);
    }


    @Override
    protected ValueDifferences<TractionId> getSupportedDifferences(
        Entry currentEntry,
        Entry previousEntry)
    {
        return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
    }


    public final TractionId getTractionId(Entry entry)
    {
        TractionId rval;
        if (matchesRequiredType(entry)) {
            rval = entry.getTractionId();
        } else {
            rval = null;
        }
        return rval;
    }


    // ***** searching *****


    @Override
    public final SearchValue<?> getFilterSearchTermValue(
        Context context,
        String filterSearchTermValueText)
    {
        SearchValue<?> searchValue;

        // Text that resolves to no entry falls back to a plain string search.
        TractionId id = getEntryId(context, filterSearchTermValueText);
        if (id == null) {
            // the text does not identify an entry
            searchValue = createSimpleStringSearchValue(filterSearchTermValueText);

        } else {
            // the text identifies an entry
            searchValue = new TractionIdValue(id, false);
        }

        return searchValue;
    }


    // ***** difference *****


    @Override
    protected final boolean supportsDifference()
    {
        // Differences are never reported for the id, since it stays fixed for an entry.
        return false;
    }


    // ***** helpers *****


    /**
     * Gets the TractionId for an fqid or an entry name.
     *
     * @param context context
     * @param filterSearchTermValueText fqid, entry name, or search string
     * @return TractionId, or null if invalid
     */
    private final TractionId getEntryId(Context context, String filterSearchTermValueText)
    {
        TractionId id;
        long fqid = NativeTypeConversion.stringToLong(filterSearchTermValueText, Long.MIN_VALUE);
        // Non-numeric text parses to Long.MIN_VALUE and so, like any negative number, takes the
        // name branch.
        if (fqid >= 0) {
            // the number is positive
            id = TractionId.invalidToNull(context.getSdkFactory().createTractionId(fqid));

        } else {
            // the number is invalid (fqid can't be negative), assume the text is a entry name
            id = TractionId.invalidToNull(
                context.getRapidSelector().parseTractionId(filterSearchTermValueText));
        }

        return id;
    }
}
