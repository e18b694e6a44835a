package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.sdl.Scope;

/**
 * Prints the labels for the current item with a fixed format.
 */
public final class ItemLabels extends AbstractItemLabels {
  
  @Override
  protected final Item getItem(Scope scope) {
    Item item = scope.getCurrentItem();
    // A warning is logged but null is still returned, and the superclass handles it.
    if (item == null) {
      logMissingObjectWarning(scope, Item.class);
    }
    return item;
  }
}
