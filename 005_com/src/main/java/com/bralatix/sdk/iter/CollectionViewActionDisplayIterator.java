/*
 * View action display iterator over an Iterable; nextViewActionDisplay returns next(), and copy()
 * wraps the same iterable in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.view.ViewActionDisplay;

public class CollectionViewActionDisplayIterator extends TractionCollectionIterator<ViewActionDisplay> implements ViewActionDisplayIterator {

	public CollectionViewActionDisplayIterator(Iterable<? extends ViewActionDisplay> viewActions) {
		super(viewActions);
	}

	@Override
	public final ViewActionDisplay nextViewActionDisplay() {
		return next();
	}
	
	@Override
	public final ViewActionDisplayIterator copy() {
		return new CollectionViewActionDisplayIterator(iterable);
	}

}
