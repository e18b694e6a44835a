package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionId;

import java.util.List;

/**
 * Model a new Erasure, ready to be submitted to the journal.
 *  
 *
 */
public interface NewErasure
   extends NewContentEntry {

    /**
     * Erase a specific already-existing edit (or entry).
     */
    public void eraseExactVersion(TractionId edit) throws AuthenticationException;

    /**
     * Erase the whole entry (and all its versions).
     */
    public void eraseAllVersions(TractionId entry) throws AuthenticationException;
        
    /**
     * Those entries wholly targetted for erasure.
     */
    public List<TractionId> getTargetEntries();
    
    /**
     * Those versions targetted for erasure, for one, specific entry.
     */
    public List<TractionId> getTargetVersions(TractionId entry);
    
}
