/*
 * Iterates page names from any Iterable through TractionCollectionIterator; copy wraps the same
 * results in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.PageName;

public class CollectionPageNameIterator extends
        TractionCollectionIterator<PageName> implements PageNameIterator {


    public CollectionPageNameIterator(
            final Iterable<? extends PageName> names) {
        super(names);
    }


    @Override
    public final PageNameIterator copy() {
        return new CollectionPageNameIterator(results);
    }

}
