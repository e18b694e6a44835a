package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

/**
 * Lists the Lists that the current Entry is a member of.
 *
 * @see ListContext
 * @see Entry
 */
public final class EntryMemberOfLists extends EntryListsTag
{
    /**
     * Lists the Lists that contain the Entry, as opposed to the Lists it owns.
     */
    @Override
    protected final Iterable<? extends ListContext> getEntryLists(
            @SuppressWarnings("unused") final Scope scope,
            final Entry entry)
    {
        return entry.getMemberOfLists();
    }
}
