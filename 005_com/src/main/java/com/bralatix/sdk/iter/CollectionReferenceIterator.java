/*
 * Reference iterator over an Iterable with an optional main reference type fixed at construction;
 * the one-argument constructor leaves that type null, and copy() keeps the same iterable and type.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;

public final class CollectionReferenceIterator
extends TractionCollectionIterator<Reference>
implements ReferenceIterator {

	private final ReferenceType mainType;
	
	public CollectionReferenceIterator(Iterable<? extends Reference> iterable) {
		this(iterable,null);
	}
	
	public CollectionReferenceIterator(Iterable<? extends Reference> iterable, ReferenceType mainType) {
		super(iterable);
		this.mainType = mainType;
	}
	
	@Override
	public final Reference nextReference() {
		return next();
	}

	@Override
	public final ReferenceIterator copy() {
		return new CollectionReferenceIterator(iterable,mainType);
	}

	@Override
	public final ReferenceType getMainType() {
		return mainType;
	}

}
