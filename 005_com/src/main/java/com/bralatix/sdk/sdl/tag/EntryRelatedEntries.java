package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

/**
 * A tag that provides useful functionality for getting
 * related entries from the context of another entry.
 * 
 */

public class EntryRelatedEntries extends Entries
{
    public EntryRelatedEntries(Configuration config)
    {
        super(config);
    }


    /**
     * The "related" type lists entries related to the focus entry returned below.
     */
    @Override
    public String getType(Scope scope)
    {
        return "related";
    }

    /**
     * The current entry is the focus; it may be null.
     */
    @Override
    public Entry getRelatedFocusEntry(Scope scope)
    {
        return scope.getCurrentEntry();
    }

}
