package com.bralatix.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

import java.util.SequencedSet;
import java.util.Set;

/**
 * Outgoing mail entry interface. 
 *
 */
public interface NewMailOutEntry
    extends NewMailEntry {
    
    
    /**
     * All entries that this new entry will be outgoing mail for.
     */
    public SequencedSet<? extends TractionId> getEntriesToSend();
     
    /**
     * Return those entries to exclude from the Related Content included in the email.
     */
    public Set<TractionId> getEntriesToExcludeFromRelatedContent();
        
    /**
     * Return true if a user supplied message will be logged.
     */
    public boolean willLogUserSuppliedMessage();
    
    /**
     * Whether to include the label list.
     */
    public boolean getIncludeLabels();
    
    /**
     * Whether to include the label list.
     */
    public void setIncludeLabels(boolean includeLabels);
    
    /**
     * Whether to include the related content list.
     * @see #setIncludeRelated
     */
    public boolean getIncludeRelated();
     
    /**
     * Whether to include the related content list.
     * @see #getIncludeRelated
     */
    public void setIncludeRelated(boolean includeRelated);
    
    /**
     * The metadata header volume to include.
     */
    public Entry.MetadataDisplayVolume getIncludeMetadataHeaderVolume();
    
    /**
     * Set the metadata header volume to include.
     */
    public void setIncludeMetadataHeaderVolume(Entry.MetadataDisplayVolume imvol);
    
    /** 
     * A preview of the email content.
     */
    public String getEmailContentPreview();
      
}
