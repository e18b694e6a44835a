package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.list.tag.ListsTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Holds & hides the logic for dealing with the default Entry for Lists
 * iteration.
 *
 * @see EntryOwnedLists
 * @see EntryMemberOfLists
 */
public abstract class EntryListsTag extends ListsTag
{
    /**
     * Shared lookup of the current Entry. Subclasses only see a non-null Entry, and a missing
     * Entry yields null after a warning. varScope is ignored.
     */
    @Override
    protected final Iterable<? extends ListContext> getValues(
            final Scope scope,
            @SuppressWarnings("unused") final Scope varScope)
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }
        return getEntryLists(scope, entry);
    }
    
    /**
     * @param scope The current scope (not used, but provided for
     *         convenience)
     * @param entry The Entry.
     * @return A list of the Lists associated with the specified
     *         Entry.
     */
    protected abstract Iterable<? extends ListContext> getEntryLists(
            Scope scope, Entry entry);
}
