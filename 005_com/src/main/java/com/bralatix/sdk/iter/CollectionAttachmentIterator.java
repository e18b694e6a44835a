/*
 * Attachment iterator backed by an Iterable through TractionCollectionIterator; copy() wraps the
 * same iterable in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Attachment;

public final class CollectionAttachmentIterator extends TractionCollectionIterator<Attachment> implements AttachmentIterator {

	public CollectionAttachmentIterator(Iterable<? extends Attachment> attachments) {
		super(attachments);
	}
	
	@Override
	public Attachment nextAttachment() {
		return next();
	}
	
	@Override
	public final AttachmentIterator copy() {
		return new CollectionAttachmentIterator(iterable);
	}

}
