package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

/**
 * Lists the current Entry's owned Lists.
 *
 * @see ListContext
 * @see Entry
 */
public final class EntryOwnedLists extends EntryListsTag
{
    /**
     * Lists the Lists the Entry owns, not the Lists it is a member of.
     */
    @Override
    protected final Iterable<? extends ListContext> getEntryLists(
            @SuppressWarnings("unused") final Scope scope,
            final Entry entry)
    {
        return entry.getLists();
    }
}
