/*
 * Iterates attachments from any Iterable through TractionCollectionIterator; copy wraps the same
 * results in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Attachment;

/**
 * {@link AttachmentIterator} that consumes a Collection of {@link Attachment}s.
 */
public final class CollectionAttachmentIterator extends
        TractionCollectionIterator<Attachment> implements AttachmentIterator {
    

    public CollectionAttachmentIterator(
            final Iterable<? extends Attachment> attachments) {
        super(attachments);
    }
    
    
    @Override
    public final AttachmentIterator copy() {
        return new CollectionAttachmentIterator(results);
    }
    
    
}
