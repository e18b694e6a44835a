package com.bralatix.sdk.sdl.tag;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.util.Collections;

/**
 * Filter that sets the current Entry to the single Entry referenced by the current Entry's
 * Entry TAG.  The current Entry must match all "required..." rules, and the Entry TAG
 * subtype can be set with the "required_entry_tag_subtype" property.
 * If no such Entry exists, nothing is iterated.
 *
 */

@Beta
public class SingleEntryTagEntry extends SimpleCustomEntryRelatedEntries {    
    
    /** Property name for the required Entry TAG subtype. */
    public static final String PROP_NAME_REQUIRED_ENTRY_TAG_SUBTYPE_CLASS = "required_entry_tag_subtype";

    /**
     * Volatile so that a value set by setConfiguration becomes visible to threads that evaluate
     * the tag later.
     */
    private volatile String requiredEntryTagSubType = null;
    public SingleEntryTagEntry() {
       
    }

    @Override
    public void setConfiguration(Configuration config) {
        // The parent configuration is applied before the subtype is read, so both come from the
        // same config.
        super.setConfiguration(config);
        this.requiredEntryTagSubType = SimpleProperties.loadString(config, PROP_NAME_REQUIRED_ENTRY_TAG_SUBTYPE_CLASS); 
    }

    /** 
     * No Iterating through related Entries, return the Related Entry for this specific case. 
     * @see com.bralatix.sdk.sdl.tag.SimpleCustomEntryRelatedEntries#getRelatedEntryIterator(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.Entry, com.bralatix.sdk.CJournalRequest)
     */
    @Override
    protected EntryIterator getRelatedEntryIterator(final Scope scope, final Entry current, final CJournalRequest localjreq) {
        // Uses a clean journal request, not localjreq, so the tag's own search conditions do not
        // filter out the tagged Entry.
        Entry relatedEntry = current.getExpectedSingleEntryFromEntryTag(scope.getContext().createCleanJournalRequest(), getRequiredEntryTagSubType());
        // If there is no tagged Entry, the result is an empty iteration.
        if(relatedEntry == null)
            return EntryIterator.EMPTY_ENTRY_ITERATOR;
        else
            return new CollectionEntryIterator(Collections.singleton(relatedEntry), 0);
    }

    /** Return the required sub type label from config, or null if not set. */
    protected String getRequiredEntryTagSubType() {
        return requiredEntryTagSubType;
    }
}
