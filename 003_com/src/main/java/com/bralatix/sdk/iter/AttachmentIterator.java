package com.bralatix.sdk.iter;

import com.bralatix.sdk.Attachment;

/**
 * Interface for iterating over Attachments
 */
public interface AttachmentIterator extends TractionIterator<Attachment> {


    /**
     * Narrows the return type so copies stay attachment iterators.
     */
    @Override
    AttachmentIterator copy();
    
    
}
