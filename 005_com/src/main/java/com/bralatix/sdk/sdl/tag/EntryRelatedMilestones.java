package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;

/**
 * A tag that provides useful functionality for getting
 * related entries from the context of another entry.
 * 
 */

public class EntryRelatedMilestones extends Entries
{
    public EntryRelatedMilestones(Configuration config)
    {
        super(config);
    }


    /**
     * The "relatedmilestones" type lists milestones related to the focus entry.
     */
    @Override
    public String getType(Scope scope)
    {
        return "relatedmilestones";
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
