/*
 * An entry field that never yields a value. getValues returns an empty set for every entry, and
 * differences are computed between two empty sets, so there is never a change to report.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

/**
 * Null EntryField implementation which never has any value.
 *
 */
public final class NullEntryField extends EntryField
{
    public NullEntryField(Configuration configuration)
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
    public final ValueSet<?> getValues(Entry entry)
    {
        return emptyValues();
    }


    @Override
    protected ValueDifferences<Object> getSupportedDifferences(
        Entry currentEntry,
        Entry previousEntry)
    {
        // One empty set serves as both the current side and the previous side.
        ValueSet<Object> empty = emptyValues();
        return getDefaultSupportedDifferences(empty, empty);
    }
}
