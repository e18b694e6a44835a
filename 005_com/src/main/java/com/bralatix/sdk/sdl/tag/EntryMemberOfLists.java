package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

/**
 * Iterates over all {@link ListContext lists} the {@link Entry} in scope is a member of.
 *
 * <b>Requirements:</b>
 * <ul>
 * <li>An object of type {@link Entry} in scope</li>
 * </ul>
 */
public final class EntryMemberOfLists extends EntryListsTag {

    @Override
    protected final Iterable<? extends ListContext> getEntryLists(
            final Scope scope, final Entry entry) {
        // The returned iterable is passed straight to the list loop.
        return entry.getMemberOfLists();
    }

}
