/*
 * Exposes an entry's status display name as a single string value. getEntryStatusDisplayName
 * returns null for an entry that is not of the required type. getValues builds the default string
 * set from that name, and getSupportedDifferences compares the sets built for the current and
 * previous entries.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;

/**
 * EntryField for an entry, which represents the moderation status of an entry.
 *
 */
public final class ModerationStatusEntryField extends EntryField
{
    public ModerationStatusEntryField(Configuration configuration)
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
    public final ValueSet<String> getValues(Entry entry)
    {
        return createDefaultValueSetForString(getEntryStatusDisplayName(entry));
    }


    @Override
    protected ValueDifferences<String> getSupportedDifferences(
        Entry currentEntry,
        Entry previousEntry)
    {
        return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
    }


    public final String getEntryStatusDisplayName(Entry entry)
    {
        String rval;
        // Returning null here stops other entry types from contributing a status;
        // createDefaultValueSetForString decides how a null name is represented in the set.
        if (!matchesRequiredType(entry)) {
            rval = null;

        } else {
            rval = entry.getStatusDisplayName();
        }
        return rval;
    }
}
