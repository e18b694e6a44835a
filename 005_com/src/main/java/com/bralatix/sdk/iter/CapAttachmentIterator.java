/*
 * Wraps an attachment iterator in CapIterator, which holds the wrapped iterator, the maximum and
 * the journal request, and identifies each attachment by its result id.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;

import core.traction.sdk.iter.CapIterator;

/**
 * Caps an {@link AttachmentIterator} to enforce a maximum
 * number of iterations.
 * 
 * @see CJournalRequest
 */
public final class CapAttachmentIterator
extends CapIterator<AttachmentIterator,Attachment>
implements AttachmentIterator {

	public CapAttachmentIterator(
			AttachmentIterator wrap,
			int max,
			CJournalRequest jreq) {
		super(wrap, max, jreq);
	}
	
	@Override
	public final Attachment nextAttachment() {
		return next();
	}

	/**
	 * The copy is built from a copy of the wrapped iterator, with the same maximum and journal
	 * request.
	 */
	@Override
	public final AttachmentIterator copy() {
		return new CapAttachmentIterator(wrap_.copy(),max_,jreq_);
	}

	@Override
	protected final String getResultId(Attachment nextResult) {
		return nextResult.getResultId();
	}

}
