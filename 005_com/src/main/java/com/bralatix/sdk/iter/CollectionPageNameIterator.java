/*
 * Page name iterator over an Iterable; nextPageName returns next(), and copy() wraps the same
 * iterable in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.PageName;

public class CollectionPageNameIterator
extends TractionCollectionIterator<PageName>
implements PageNameIterator {

	public CollectionPageNameIterator(Iterable<? extends PageName> names) {
		super(names);
	}

	@Override
	public PageName nextPageName() {
		return next();
	}

	@Override
	public final PageNameIterator copy() {
		return new CollectionPageNameIterator(iterable);
	}
	
}
