/*
 * Tag that lists the label name buckets of the current entry's entry class, optionally narrowed by
 * a predicate passed in by the parent LabelNameBuckets. When there is no current entry it returns
 * an empty iterator instead of null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Predicate;

public final class EntryLabelNameBuckets extends LabelNameBuckets {

    public EntryLabelNameBuckets(Configuration config) {
        super(config);
    }
    
    protected final Iterator<? extends LabelNameBucket> getLabelNameBuckets(Scope scope, 
            Predicate<LabelNameBucket> filter)
    {
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null)
            return Collections.emptyIterator();
        
        Iterator<? extends LabelNameBucket> iter = currentEntry.getEntryClass().getLabelNameBuckets(
        		scope.getContext()).iterator();
        // A null filter lets every bucket pass, so the class's iterator is returned without a
        // wrapper.
        if (filter == null)
            return iter;
        return CollectionsUtil.filteredIterator(iter, filter);
    }

}
