package com.bralatix.sdk.iter;

import com.bralatix.sdk.PageName;

/**
 * Iterator allowing for easy access to PageName instances
 * @see PageName
 * @see TractionIterator
 */
public interface PageNameIterator extends TractionIterator<PageName> {
    /**
     * Unlike the other iterator types, this one has no shared empty instance.
     */
    default PageName nextPageName() {
        return next();
    }
    @Override
    PageNameIterator copy();
}
