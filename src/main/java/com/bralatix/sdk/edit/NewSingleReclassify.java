package com.bralatix.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;

import java.util.SequencedSet;

/**
 * Interface for reclassifying one entry with added and removed labels. 
 *
 */
public interface NewSingleReclassify
   extends NewRecord {
    
    /**
     * The id of the entry being reclassified.
     */
    public TractionId /* @Nonnull */ getEntryId();
     
    /**
     * Add a label at the given position.
     */
    public void add(int position, LabelName label) throws AuthenticationException;

    /**
     * Remove an existing label.
     */
    public void remove(int position, LabelName label) throws AuthenticationException;

    /**
     * Replace an existing label with another.
     */
    public void change(int position, LabelName oldLabel, LabelName replacementLabel) throws AuthenticationException;

    /** 
     * Any labels added at this position. 
     */
    public SequencedSet<? extends LabelName> getAddedLabels(int position);
    
    /** 
     * Any labels removed at this position. 
     */
    public SequencedSet<? extends LabelName> getRemovedLabels(int position);
    
    /**
     * Whether or not there are any changes to be made at all,
     * in which case submitting it would be a pointless wasted edit.
     */
    public boolean hasChangesToPerform();
    
}
