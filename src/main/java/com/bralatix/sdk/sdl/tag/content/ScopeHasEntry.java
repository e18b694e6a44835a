package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/**
 * Tag for conditionals that check whether a current entry exists in the current scope
 * Calls to this class should look like this in Java code: {@code <scopeHasEntry>
 * <hasEntryTrueAction></hasEntryTrueAction> </scopeHasEntry> or this in .sdl code:
 * {@code <scopeHasGeneric type="entry"> <true> <!-- The current scope has an entry, so
 * do stuff here.  --> </true> </scopeHasGeneric>}
 */
public final class ScopeHasEntry extends ScopeHasCurrent<Entry> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasEntry(final Configuration configuration) {
        // The branching is done by ScopeHasCurrent; this class only supplies the current entry.
        super(configuration);
    }

    /**
     * Get the current entry from scope
     *
     * @param scope The {@link Scope} being evaluated.
     * @return entry referenced by system variable in scope or null, if there is none
     */
    @Override
    protected final Entry getCurrent(final Scope scope) {

        // A null result is treated as "no entry" and selects the false branch.
        return scope.getCurrentEntry();
    }
}
