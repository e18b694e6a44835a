/*
 * Iterates CIdCollection items: nextIdCollection just returns next(), and copy() is narrowed to
 * this interface.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.CIdCollection;

public interface CIdCollectionIterator extends TractionIterator<CIdCollection> {

	public default CIdCollection nextIdCollection() {

	    return next();

	}
	
	@Override
	public CIdCollectionIterator copy();
	
}
