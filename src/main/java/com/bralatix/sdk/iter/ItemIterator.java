/*
 * Iterator over Item values that adds nextItem and getNumItemsDisplayed to the general iterator
 * contract, and supplies EMPTY_ITEM_ITERATOR, a shared instance with no elements.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Item;

import java.util.NoSuchElementException;

/**
 * Iterator allowing for easy access to Item instances
 * @see Item
 * @see TractionIterator
 */
public interface ItemIterator extends TractionIterator<Item> {

    /**
     * Holds no state, so copy returns the same instance and reset does nothing; next throws
     * NoSuchElementException and remove is unsupported.
     */
    public static final ItemIterator EMPTY_ITEM_ITERATOR = new ItemIterator() {
        
        public final int getNumItemsDisplayed() { return 0; }
        public final void reset() { /* no-op */ }
        public final boolean hasNext() { return false; }
        public final Item next() { throw new NoSuchElementException(); }
        public final int size() { return 0; }
        public final boolean isEmpty() { return true; }
        public final void remove() { throw new UnsupportedOperationException(); } 
        public final Item nextItem() { return next(); }
        @Override public final ItemIterator copy() { return this; }
    };
    
	/**
	 * By default every item counts as displayed, so the value equals size(); the empty instance
	 * returns 0.
	 */
	default int getNumItemsDisplayed() {
		return size();
	}
	@Override
	int size();
	default Item nextItem() {
	    return next();
	}
	@Override
	ItemIterator copy();
}
