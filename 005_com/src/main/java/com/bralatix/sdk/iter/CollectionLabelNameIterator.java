package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelName;

/**
 * A basic implementation of {@link LabelNameIterator} that
 * iterates over a collection of label names.
 */
public class CollectionLabelNameIterator
extends TractionCollectionIterator<LabelName>
implements LabelNameIterator {

	/**
	 * The Iterable is kept so that copy() can start a new pass; nextLabelName is not final, so a
	 * subclass may override it.
	 */
	public CollectionLabelNameIterator(Iterable<? extends LabelName> labelNames) {
		super(labelNames);
	}

	@Override
	public LabelName nextLabelName() {
		return next();
	}
	
	@Override
	public final LabelNameIterator copy() {
		return new CollectionLabelNameIterator(iterable);
	}
	
}
