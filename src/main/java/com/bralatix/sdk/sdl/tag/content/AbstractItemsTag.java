/*
 * Loop tag over items that fetches them only when iteration starts. getValues wraps the outer
 * scope in an ItemIteratorProvider, and its iterator() calls the subclass's getItemIterator.
 * modifyScope then makes each item the scope's current item on its pass.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

/**
 * Abstract class for iterating over items.
 */
public abstract class AbstractItemsTag
  extends IteratorLoopTag<Item, AbstractItemsTag.ItemIteratorProvider> {

  /**
   * Inner non-static class, so iterator() can reach the enclosing tag's getItemIterator; every
   * iterator() call invokes it again with the captured scope.
   */
  public final class ItemIteratorProvider
    implements Iterable<Item> {

    private final Scope scope;

    private ItemIteratorProvider(Scope scope) {
      this.scope = scope;
    }

    @Override
    public final ItemIterator iterator() {
      return getItemIterator(scope);
    }
  }

  public AbstractItemsTag(Configuration config) {
    super(config);
  }

  @Override
  protected final ItemIteratorProvider getValues(Scope scope, Scope localScope) {
    // The outer scope is captured, not localScope, so the items are looked up in the calling
    // context.
    return new ItemIteratorProvider(scope);
  }

  @Override
  protected void modifyScope(Scope scope, ItemIteratorProvider values, Item item,
      int loopCounter) {
    scope.setCurrentItem(item);
  }

  /**
   * template method for getting the items needing to be iterated over
   */
  protected abstract ItemIterator getItemIterator(Scope scope);
}
