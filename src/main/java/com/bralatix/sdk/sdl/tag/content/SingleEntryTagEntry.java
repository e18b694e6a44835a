/*
 * Returns at most one entry: the entry that owns the current entry, after the base class has
 * checked the current entry. The subtype passed to getOwningEntry is read from
 * required_entry_tag_subtype once, in the constructor, and is reused on every call.
 */
package com.bralatix.sdk.sdl.tag.content;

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
 * Entry tag that returns the single owning entry of the current entry, if there is one.
 */
@Beta
public class SingleEntryTagEntry extends SimpleCustomEntryRelatedEntries {

    public static final String PROP_NAME_REQUIRED_ENTRY_TAG_SUBTYPE_CLASS = "required_entry_tag_subtype";

    private final String requiredEntryTagSubType;

    public SingleEntryTagEntry(Configuration config) {
        super(config);
        // Read once here; later changes to the configuration are not seen, unless a subclass
        // overrides getRequiredEntryTagSubType.
        this.requiredEntryTagSubType = SimpleProperties.loadString(config, PROP_NAME_REQUIRED_ENTRY_TAG_SUBTYPE_CLASS);
    }

    @Override
    protected EntryIterator getRelatedEntryIterator(Scope scope, Entry currentEntry, CJournalRequest localjreq) {
        Entry entry = currentEntry.getOwningEntry(localjreq, getRequiredEntryTagSubType());
        if (entry == null) {
            // The empty result still carries the request's sort order, so both branches report the
            // same sort order.
            return EntryIterator.EmptyEntryIterator.withSortOrder(localjreq.getSortOrder());
        }
        // Wraps the single owning entry, keeping the request's sort order.
        return new CollectionEntryIterator(Collections.singleton(entry), localjreq.getSortOrder());
    }

    protected String getRequiredEntryTagSubType() {
        return this.requiredEntryTagSubType;
    }
}
