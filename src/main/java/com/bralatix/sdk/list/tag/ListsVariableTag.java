/*
 * Loops over lists held in a template variable, accepting either an Iterable or a ListContext
 * array.
 */
package com.bralatix.sdk.list.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Arrays;

public final class ListsVariableTag extends ListsTag {
  public ListsVariableTag(final Configuration config) {
    super(config);
  }

  @Override
  protected final Iterable<? extends ListContext> getValues(final Scope scope, final Scope localScope) {
    final Object lists = VariableTag.getVariableValue(this, scope);

    if (lists instanceof Iterable<?> collection) {
      // The elements are cast without checking that each one is a ListContext.
      return (Iterable<? extends ListContext>) collection;
    }
    if (lists instanceof ListContext[] array) {
      // Arrays.asList gives a fixed-size list view backed by the array, without copying it.
      return Arrays.asList(array);
    }
    // Any other value, including a missing variable, gives null.
    return null;
  }
}
