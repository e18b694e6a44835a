/*
 * Loop base for lists that sets each iterated list as the scope's current ListContext, where
 * nested tags look it up.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;

public abstract class ListsTag extends SimpleIteratorLoopTag<ListContext> {

    @Override
    protected void modifyScope(Scope scope, Iterable<? extends ListContext> container, ListContext value,
            int loopCount) {
        scope.setCurrent(ListContext.class, value);
    }

}
