/*
 * Base for reference iterators that stores a main reference type and routes next() through
 * nextReference().
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;

/**
 * Abstract base class for {@link ReferenceIterator} implementations.
 */
public abstract class AbstractReferenceIterator extends GenericTractionIterator<Reference> implements ReferenceIterator {

	/**
	 * Stays null until setMainType is called, and getMainType returns it as stored.
	 */
	private ReferenceType mainType = null;
	
	public void setMainType(ReferenceType type) {
		mainType = type;
	}
	
	@Override
	public ReferenceType getMainType() {
		return mainType;
	}

	@Override
	public Reference next() {
		return nextReference();
	}

}
