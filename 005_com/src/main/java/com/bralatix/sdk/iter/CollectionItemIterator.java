package com.bralatix.sdk.iter;

import com.bralatix.sdk.Item;

/**
 * A basic implementation of {@link ItemIterator} that
 * iterates over a collection of items.
 */
public class CollectionItemIterator extends TractionCollectionIterator<Item> implements ItemIterator {

	public CollectionItemIterator(Iterable<? extends Item> items) {
		super(items);
	}
	
	@Override
	public final Item nextItem() {
		return next();
	}
	
	/**
	 * Reports the size of the underlying collection, whatever the current iteration position is.
	 */
	@Override
	public final int getNumItemsDisplayed() {
		return size();
	}

	@Override
	public final ItemIterator copy() {
		return new CollectionItemIterator(iterable);
	}

}
