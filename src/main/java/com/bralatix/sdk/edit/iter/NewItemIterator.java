package com.bralatix.sdk.edit.iter;

import com.bralatix.sdk.edit.NewItem;
import com.bralatix.sdk.iter.TractionIterator;

/**
 * A <code>NewItemIterator</code> iterates over <code>NewItem</code>s.
 */
public interface NewItemIterator extends TractionIterator<NewItem> {

    /**
     * Returns the next <code>NewItem</code>.
     * 
     * @return The next <code>NewItem</code>.
     */
    public NewItem nextNewItem();
}
