package com.bralatix.sdk.iter;

import com.bralatix.sdk.Reclassification;

/**
 * A ReferenceIterator whose elements are all Reclassifications.
 */
public interface ReclassificationIterator extends ReferenceIterator {

	/**
	 * Narrows the return type; implementations must only yield Reclassifications.
	 */
	@Override
	public Reclassification next();
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public ReclassificationIterator copy();	
		
}
