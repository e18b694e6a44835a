/*
 * Supplies EntryTypeFilters with the index entry types claimed by the current entry. When no entry
 * is in scope, it logs a warning and returns null.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

public final class EntryIndexEntryTypes extends EntryTypeFilters
{
    @Override
    protected final List<IndexEntryType> getIndexEntryTypes(Scope scope)
    {
        final Entry entry = scope.getCurrentEntry();

        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        // Guava's ImmutableList.copyOf copies the list, so later changes to the entry's list do
        // not reach the filter, and it throws on null elements.
        return ImmutableList.copyOf(entry.getClaimingIndexEntryTypes());
    }
}
