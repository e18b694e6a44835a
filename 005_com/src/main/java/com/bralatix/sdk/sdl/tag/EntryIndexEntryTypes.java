package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * A tag which iterates over all {@link IndexEntryType index entry types} claiming the entry in scope.
 */
public final class EntryIndexEntryTypes extends EntryTypeFilters {
    public EntryIndexEntryTypes(Configuration config) {
        super(config);
    }

    @Override
    protected final List<IndexEntryType> getIndexEntryTypes(
            final Scope scope) {
        final Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        // Copies the claiming types into an immutable list, so the loop is not affected by later
        // changes to the entry.
        return ImmutableList.copyOf(entry.getClaimingIndexEntryTypes());
    }

}
