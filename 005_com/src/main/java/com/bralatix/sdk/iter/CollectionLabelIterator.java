package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;

/**
 * A basic implementation of {@link LabelIterator} that
 * iterates over a collection of labels.
 */
public class CollectionLabelIterator
extends TractionCollectionIterator<Label>
implements LabelIterator {

	/**
	 * The Iterable is kept so that copy() can start a new pass over the same labels.
	 */
	public CollectionLabelIterator(Iterable<? extends Label> labels) {
		super(labels);
	}

	@Override
	public final Label nextLabel() {
		return next();
	}

	@Override
	public final LabelIterator copy() {
		return new CollectionLabelIterator(iterable);
	}

}
