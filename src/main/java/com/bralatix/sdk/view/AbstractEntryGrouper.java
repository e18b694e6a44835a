/*
 * Gives EntryGrouper implementations do-nothing defaults: onInit ignores the iterator, and
 * no-entry group is null.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.iter.GroupedEntryIterator;

/**
 * A supporting base class for implementing {@link EntryGrouper} instances.
 */
public abstract class AbstractEntryGrouper implements EntryGrouper {

    @Override
    public void onInit(GroupedEntryIterator iter) {
    }

    @Override
    public EntryGroup getInitialLastUsedEntryGroup() {
        // Delegating means overriding getNoEntryGroup also changes the initial group.
        return getNoEntryGroup();
    }

    @Override
    public EntryGroup getNoEntryGroup() {
        return null;
    }
}
