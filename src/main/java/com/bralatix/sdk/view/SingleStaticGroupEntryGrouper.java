/*
 * Gives every entry one fixed group, built once in the constructor, and also returns that group as
 * the no-entry group, so all entries share one name and heading. The scope hook does nothing.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.sdl.Scope;

/**
 * A simple entry grouper that always assigns the group with the specified name
 * and display name to all entries.
 */
public final class SingleStaticGroupEntryGrouper extends AbstractEntryGrouper {

    public static final EntryGrouper anonymousSingleGroupEntryGrouper() {
        // Passes empty strings, which SimpleEntryGroup accepts because it rejects only null.
        return new SingleStaticGroupEntryGrouper("", "");
    }

    private final EntryGroup singleEntryGroup;
    
    public SingleStaticGroupEntryGrouper(String singleGroupName, String singleGroupDisplayName) {
        this.singleEntryGroup = new SimpleEntryGroup(singleGroupName, singleGroupDisplayName);
    }
        
    @Override
    public final EntryGroup getEntryGroup(Entry entry, GroupedEntryIterator iter) {
        return singleEntryGroup;
    }
    
    @Override
    public final EntryGroup getNoEntryGroup() {
        return singleEntryGroup;
    }
    
    @Override
    public final void modifyScopeForCurrentIteration(Scope scope, GroupedEntry groupedEntry) {
    }
}
