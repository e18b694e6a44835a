package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleIteratorLoopTag;

/**
 * common base class for the loop tags that iterate over lists
 * 
 */
public abstract class ListsTag extends SimpleIteratorLoopTag<ListContext> {

  @Override
  protected void modifyScope(Scope scope, Iterable<? extends ListContext> col,
      ListContext value, int count) {
    // Each iteration makes the current value the current ListContext, so nested list tags see it.
    scope.setCurrent(ListContext.class, value);
  }

}
