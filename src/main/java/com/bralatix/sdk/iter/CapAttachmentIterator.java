/*
 * Limits an attachment iterator to a maximum count by extending CapIterator, which holds the
 * wrapped iterator, the cap and the journal request. copy builds a new cap over a copy of the
 * wrapped iterator with the same limit and request, and getResultId gives the base class each
 * attachment's result id.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.CJournalRequest;

import core.traction.sdk.iter.CapIterator;

/**
 * {@link AttachmentIterator} that caps the number of received Attachments
 * according to a CJournalRequest.
 */
public final class CapAttachmentIterator extends 
        CapIterator<AttachmentIterator, Attachment> implements
        AttachmentIterator {
    

    public CapAttachmentIterator(final AttachmentIterator wrap, final int max,
            final CJournalRequest jreq) {
        super(wrap, max, jreq);
    }
    

    @Override
    public final AttachmentIterator copy() {
        return new CapAttachmentIterator(wrap_.copy(), max_, jreq_);
    }


    @Override
    protected final String getResultId(final Attachment nextResult) {
        return nextResult.getResultId();
    }
    
    
}
