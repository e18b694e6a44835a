package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;

/**
 * Tag for conditionals that check whether a Item exists in the current
 * Scope.
 * <p>
 * Calls to this class should look like this in Java code: {@code <scopeHasItem>
 * <hasItemTrueAction></hasItemTrueAction> </scopeHasItem>} or this in .sdl code:
 * {@code <scopeHasGeneric type="item"> <true> <!-- The current scope has an Item, so
 * do stuff here. --> </true> </scopeHasGeneric>}
 */
public final class ScopeHasItem extends ScopeHasCurrent<Item> {

    /**
     * Constructor. Sets the configuration for this object.
     *
     * @param configuration The configuration this tag should use.
     */
    public ScopeHasItem(final Configuration configuration) {
        // The branching is done by ScopeHasCurrent; this class only supplies the current item.
        super(configuration);
    }

    /**
     * Get the current {@link Item} from Scope.
     *
     * @param scope The {@link Scope} being evaluated.
     * @return {@link Item} referenced by system variable in {@link Scope} or null,
     *         if there is none.
     */
    @Override
    protected final Item getCurrent(final Scope scope) {
        // A null result is treated as "no item" and selects the false branch.
        return scope.getCurrentItem();
    }
}
