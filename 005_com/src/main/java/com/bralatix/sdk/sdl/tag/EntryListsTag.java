package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

/**
 * Abstract tag that iterates over the {@link ListContext lists} that subclasses provide for the
 * {@link Entry} in scope.
 *
 * <b>Requirements:</b>
 * <ul>
 * <li>An object of type {@link Entry} in scope</li>
 * </ul>
 */
public abstract class EntryListsTag extends ListsTag {
    /**
     * Called only with a non-null entry; getValues handles the missing case.
     */
    @SuppressWarnings("javadoc")
    protected abstract Iterable<? extends ListContext> getEntryLists(
            final Scope scope,
            final Entry entry);

    @Override
    protected final Iterable<? extends ListContext> getValues(
            final Scope scope) {
        final Entry entry = scope.getCurrentEntry();

        // Subclasses never see a null entry; the base loop gets null and iterates nothing.
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            return null;
        }

        return getEntryLists(scope, entry);
    }

}
