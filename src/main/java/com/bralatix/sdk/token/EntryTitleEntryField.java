/*
 * Exposes an entry's title text as a single value that links to the entry and makes the title item
 * current in a scope. getValues wraps the value from createEntryTitleValue in a singleton set, and
 * getSupportedDifferences compares the sets built for the current and previous entries. An entry
 * that does not match the required type gets a null value instead of a title.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;

/**
 * EntryField for an entry, which represents the title of an entry.
 *
 */
public final class EntryTitleEntryField extends EntryField
{
    public EntryTitleEntryField(Configuration configuration)
    {
        super(configuration);
    }


    // abstract methods defined in concrete fields

    @Override
    public final boolean supportsMultipleValues()
    {
        // getValues builds a singleton set.
        return false;
    }


    // ***** values *****


    @Override
    public final ValueSet<String> getValues(Entry entry)
    {
        // For an entry that does not match the required type, null is passed here, and
        // createSingletonValueSet decides what the set then holds.
        return createSingletonValueSet(createEntryTitleValue(entry));
    }


    @Override
    protected ValueDifferences<String> getSupportedDifferences(
        Entry currentEntry,
        Entry previousEntry)
    {
        return getDefaultSupportedDifferences(getValues(currentEntry), getValues(previousEntry));
    }


    private final Value<String> createEntryTitleValue(Entry entry)
    {
        Value<String> rval;
        if (!matchesRequiredType(entry)) {
            rval = null;

        } else {
            // The title item is captured here so that the anonymous value's URL and scope
            // overrides can still reach it after this method returns.
            Item titleItem = entry.getTitleItem();
            rval = new SimpleStaticValue<String>(entry.getTitleText())
            {
                @Override
                public final String getNormalUrl(TractionUrlGenerator urlgen)
                {
                    return urlgen.singleEntry(titleItem.getEntry().getTractionId());
                }


                // The filter flag is ignored, so both the plain and the filter URL point at the
                // single entry the title belongs to.
                @Override
                public final String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested)
                {
                    return getNormalUrl(urlgen);
                }


                @Override
                public final void modifyScope(Scope scope)
                {
                    scope.setCurrentItem(titleItem);
                }
            };
        }
        return rval;
    }
}
