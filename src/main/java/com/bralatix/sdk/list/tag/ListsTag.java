/*
 * Base for loops over list contexts. Subclasses supply the values, and before each pass
 * modifyScope makes the current element the scope's current ListContext, so nested list tags work
 * on it.
 */
package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * a loop over lists that makes each list the current list in turn
 */
public abstract class ListsTag extends SimpleIteratorLoopTag<ListContext> {

    public ListsTag(Configuration config) {
        super(config);
    }

    @Override
    protected void modifyScope(final Scope scope,
                               final Iterable<? extends ListContext> lists,
                               final ListContext list,
                               final int loopCounter) {
        // This overwrites whatever list was current; nothing here restores the previous one after
        // the loop.
        scope.setCurrent(ListContext.class, list);
    }
}
