/*
 * Shows every item of an entry. Normal display always returns SHOW alone, while search display
 * adds HIGHLIGHT for items that are search hits. Mail headers and entry blocks are never included.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;

import java.util.EnumSet;
import java.util.Set;

/**
 * An entry format that actually shows everything.
 */
public class ShowAllEntryFormat extends EntryFormat {

    @Override
    public Set<? extends Item.DisplayOption> getItemDisplayOptionsNormal(CJournalRequest jrequest, Item item) {
        return EnumSet.of(Item.StandardDisplayOption.SHOW);
    }

    @Override
    public Set<? extends Item.DisplayOption> getItemDisplayOptionsSearch(CJournalRequest jrequest, Item item) {
        if (item.isSearchHit()) {
            return EnumSet.of(Item.StandardDisplayOption.SHOW, Item.StandardDisplayOption.HIGHLIGHT);
        } else {
            return EnumSet.of(Item.StandardDisplayOption.SHOW);
        }
    }
    
    /**
     * Returns false for every request and entry, with no check of volume.
     */
    @Override
    public boolean includeMailHeaders(CJournalRequest jreq, Entry entry) {
        return false;
    }    
    
    @Override
    public boolean includeEntryBlocks(CJournalRequest jreq, Entry entry) {
        return false;
    }
}
