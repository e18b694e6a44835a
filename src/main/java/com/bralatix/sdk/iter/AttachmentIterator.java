package com.bralatix.sdk.iter;

import com.bralatix.sdk.Attachment;

/**
 * An iterator over {@link Attachment} instances.
 */
public interface AttachmentIterator extends TractionIterator<Attachment> {

	/**
	 * Equivalent to the {@code next()} method, but does not require casting to {@link Attachment}.
	 * @return the next attachment in iteration
	 */
	public default Attachment nextAttachment() {
	    return next();
	}
	
	/**
	 * Constructs and returns a copy of this iterator.
	 * 
	 * @return a copy of this iterator
	 */
	public AttachmentIterator copy();
	
}
