/*
 * Label usage iterator over an Iterable; nextLabelUsage just returns next(), and copy() wraps the
 * same iterable in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelUsage;

public final class CollectionLabelUsageIterator
extends TractionCollectionIterator<LabelUsage>
implements LabelUsageIterator {

	public CollectionLabelUsageIterator(Iterable<? extends LabelUsage> results) {
		super(results);
	}

	@Override
	public final LabelUsage nextLabelUsage() {
		return next();
	}

	@Override
	public final LabelUsageIterator copy() {
		return new CollectionLabelUsageIterator(iterable);
	}
	
}
