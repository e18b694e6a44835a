package com.bralatix.sdk.edit;

import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;

/**
 * Model a new Entry, ready to be submitted to the journal.
 *  
 *
 */
public interface NewEntry
   extends NewNormalContentEntry {
    
    /**
     * The id of the entry this is a comment of, if any.
     */
    public TractionId /* @Nullable */ getCommentTargetId();
    
    /**
     * Get the entry that this is a comment of.
     */
    public Item /* @Nullable */ getCommentTarget();

    default boolean isComment() {
        // A comment is any entry with a target id; the target entry itself is not loaded.
        if (getCommentTargetId() == null) return false;
        else return true;
    }
}
