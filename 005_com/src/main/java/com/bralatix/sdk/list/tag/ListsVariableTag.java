/*
 * Loop tag whose lists come from the tag's variable value, accepted as any Iterable or as a
 * ListContext array.
 */
package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Arrays;

/**
 * iterate over the lists held in a variable
 * 
 */
public final class ListsVariableTag extends ListsTag {

  @Override
  protected final Iterable<? extends ListContext> getValues(Scope scope,
      Scope localScope) {
    Object lists = VariableTag.getVariableValue(this, scope);
    if (lists instanceof Iterable) {
      // The cast is unchecked, so a non-ListContext element fails only when it is used; any other
      // value type returns null.
      @SuppressWarnings("unchecked")
      Iterable<? extends ListContext> coll = (Iterable<? extends ListContext>) lists;
      return coll;
    }

    if (lists instanceof ListContext[]) {
      ListContext[] arr = (ListContext[]) lists;
      return Arrays.asList(arr);
    }

    return null;
  }

}
