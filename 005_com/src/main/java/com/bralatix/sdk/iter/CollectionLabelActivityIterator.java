/*
 * Label activity iterator over an Iterable; nextLabelActivity just returns next(), and copy()
 * wraps the same iterable in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelActivity;

public final class CollectionLabelActivityIterator
extends TractionCollectionIterator<LabelActivity>
implements LabelActivityIterator {

	public CollectionLabelActivityIterator(Iterable<? extends LabelActivity> results) {
		super(results);
	}

	@Override
	public final LabelActivity nextLabelActivity() {
		return next();
	}

	@Override
	public final LabelActivityIterator copy() {
		return new CollectionLabelActivityIterator(iterable);
	}
	
}
