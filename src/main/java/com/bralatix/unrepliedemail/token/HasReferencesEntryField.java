package com.bralatix.unrepliedemail.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryRelatedEntryCountEntryField;

/**
 * An example of aggregating data from related entries. In order to roll up the number of related entries there is a built in entry token {@link
 * EntryRelatedEntryCountEntryField} which counts the number of related entries for a parent entry. Thus this example shows how to use this, to have a
 * boolean yes/no field if there are any related entries.
 */
public final class HasReferencesEntryField extends EntryField {

    /**
     * One count field is built per instance and reused for every entry this field evaluates.
     */
    private final EntryRelatedEntryCountEntryField countField;

    public HasReferencesEntryField(final Configuration configuration) {
        super(configuration);
        countField = new EntryRelatedEntryCountEntryField(configuration);
    }

    @Override
    public final boolean supportsMultipleValues() {
        // This field is a boolean field so need to enforce a single value.
        return false;
    }

    @Override
    public final ValueSet<Boolean> getValues(final Entry entry) {
        // Get the related entries count then create a boolean as to whether it has related entries.
        for (final Value<? extends Integer> value : countField.getValues(entry).get()) {
            // Only the first value from the count field is used; the method returns inside the
            // loop, so a count of 0 gives false and any positive count, e.g. 3, gives true.
            return createDefaultValueSetForBoolean(value.getValue() > 0);
        }
        // Reached only when the count field yields no values, so the result is empty rather than
        // false.
        return emptyValues();
    }

    @Override
    protected ValueDifferences<Boolean> getSupportedDifferences(final Entry currentEntry, final Entry previousEntry) {
        // Use the built in difference logic between current/previous for the given value types
        return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(final Context context, final String searchTermValue) {
        // The search term value is passed in as text, so convert it to a boolean (defaulting to false).
        final Boolean value = NativeTypeConversion.stringToBoolean(searchTermValue, false);
        // An unparseable search term falls back to false, so it filters for entries without
        // related entries.
        return new BooleanValue(value);
    }
}
