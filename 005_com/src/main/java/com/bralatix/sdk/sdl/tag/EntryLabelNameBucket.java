/*
 * Tag that supplies a label name bucket from the current entry's entry class, chosen by the tag's
 * name attribute.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.data.tag.LabelNameBucketTag;

public final class EntryLabelNameBucket extends LabelNameBucketTag {

    public EntryLabelNameBucket(Configuration config) {
        super(config);
    }
    
    protected final LabelNameBucket getLabelNameBucket(Scope scope) {
        Entry currentEntry = scope.getCurrentEntry();
        if (currentEntry == null)
            return null;
        
        String name = getAttributeValue("name", scope, null);
        // Without a name attribute no lookup is made and the method returns null, as it does when
        // there is no current entry.
        if (name == null)
            return null;

        return currentEntry.getEntryClass().getLabelNameBucket(
        		scope.getContext(), name);
    }

}
