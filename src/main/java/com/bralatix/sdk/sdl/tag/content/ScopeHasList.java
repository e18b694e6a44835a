package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/**
 * Tag for conditionals that check whether a current list exists in the current Scope.
 * <p>
 * Calls to this class should look like this in Java code: {@code <scopeHasList>
 * <hasListTrueAction></hasListTrueAction> </scopeHasList> or this in .sdl code:
 * {@code <scopeHasGeneric type="list"> <true> <!-- The current scope has a List, so
 * do stuff here. --> </true> </scopeHasGeneric>}
 */
public final class ScopeHasList extends ScopeHasCurrent<ListContext> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasList(final Configuration configuration) {
        // The branching is done by ScopeHasCurrent; this class only supplies the current list
        // context.
        super(configuration);
    }

    /**
     * Get the current list from scope
     *
     * @param scope The {@link Scope} being evaluated.
     * @return list referenced by system variable in scope or null, if there is none
     */
    @Override
    protected ListContext getCurrent(final Scope scope) {
        // Looked up by class; this method is not final, unlike the sibling tags, so subclasses may
        // change the lookup.
        return scope.getCurrent(ListContext.class);
    }
}
