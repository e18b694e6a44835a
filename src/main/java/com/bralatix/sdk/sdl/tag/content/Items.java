package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * Loop through the items in the current entry and assign them 
 * to a local ${current.Item} variable during each iteration.
 */
public class Items extends SimpleIteratorLoopTag<Item> {
    public Items(Configuration config) {
        super(config);
    }

    
    @Override
    protected final Iterable<Item> getValues(Scope scope, Scope localScope) {
        final Entry curentry = scope.getCurrentEntry();
        if (curentry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        
        // The iterator is created lazily, giving a fresh iterator each time it is iterated.
        return () -> getEntryItems(scope, curentry);
    }
    
    @Override
    protected void modifyScope(Scope scope, Iterable<? extends Item> values, Item item, int loopCounter) {
        // Add the current item to the scope so calls to EL for "${current.Item}"
        // evaluate to the correct value.
        scope.setCurrentItem(item);
    }
    
    /**
     * Gets the items of the given entry.
     * @param curentry The entry whose items are returned.
     * @return The items of the entry.
     */
    protected ItemIterator getEntryItems(Scope scope, Entry curentry) {
      return curentry.getItems();
    }

}
