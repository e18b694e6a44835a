/*
 * CIdCollection iterator over an Iterable; nextIdCollection returns next(), and copy() wraps the
 * same iterable in a new instance whose return type is this concrete class.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.CIdCollection;

public final class CollectionCIdCollectionIterator
extends TractionCollectionIterator<CIdCollection>
implements CIdCollectionIterator {

	public CollectionCIdCollectionIterator(Iterable<? extends CIdCollection> coll) {
		super(coll);
	}

	@Override
	public final CIdCollection nextIdCollection() {
		return next();
	}

	@Override
	public final CollectionCIdCollectionIterator copy() {
		return new CollectionCIdCollectionIterator(iterable);
	}

}
