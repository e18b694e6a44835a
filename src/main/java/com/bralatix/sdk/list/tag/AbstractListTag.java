package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
    Makes a single list the current list for the tag's contents.  The tag is
    false when no list can be determined.
 */

public abstract class AbstractListTag extends BooleanScopeTag {

    public AbstractListTag(Configuration config) {
        super(config);
    }

    /**
     * Final so every subclass keeps the same rule: a null list makes the tag false, so the current
     * list is never set to null for the contents.
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        // Subclasses only choose the list, and returning null is how they make the tag false.
        ListContext list = getListContext(scope);
        if (list == null) {
            return false;
        }

        // set the current list in scope for our contents
        scope.setCurrent(ListContext.class, list);

        return true;
    }

    /**
     * @return the list to make current, or null if there is none
     */
    protected abstract ListContext getListContext(final Scope scope);
}
