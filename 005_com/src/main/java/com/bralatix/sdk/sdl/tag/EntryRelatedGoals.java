package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

/**
 * A tag that provides useful functionality for getting
 * related entries from the context of another entry.
 * 
 */

public class EntryRelatedGoals extends Entries
{
    public EntryRelatedGoals(Configuration config)
    {
        super(config);
    }


    /**
     * The "relatedgoals" type lists goals related to the focus entry.
     */
    @Override
    public String getType(Scope scope)
    {
        return "relatedgoals";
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
