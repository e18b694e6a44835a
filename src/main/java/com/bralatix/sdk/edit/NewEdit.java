package com.bralatix.sdk.edit;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;

import java.util.Map;

/**
 * Model a new Edit, ready to be submitted to the journal.
 *  
 *
 */
public interface NewEdit
   extends NewNormalContentEntry {

    /** 
     * The id of the Edit.
     */
    public TractionId /* @Nonnull */ getTractionId();

    /**
     * Whether the edit is exact.
     */
    public boolean isExact();
    
    /**
     * Get the underlying target of which this is an edit.
     */
    public Entry getTarget();
    
    /**
     * Get the edit's content in the specified format.
     */
    public String /* @Nonnull */ getContent(ContentFormat contentFormat);
    
    /**
     * The description is a user supplied reason for doing the edit.
     */
    public String /* @Nonnull */ getDescription();

    /**
     * Replace the description.
     */
    public void setDescription( /* @Nonnull */ String description);
    
    /**
     * Indicates whether the NewEdit is based on the current head version of the target.
     **/
    public boolean isCurrent();
    
    /**
     * Returns true if the target is the current published edit with
     * later invisible drafts.
     */
    public boolean isCurrentPublishedWithLaterInvisibleDrafts();
    
    /**
     * You can't change the class of an edit.
     * @throws UnsupportedOperationException if you try.
     */
    @Override // from NewContentEntry
    public void setEntryClass(EntryClass cls) throws UnsupportedOperationException;

    /**
     * Return true if the edit has content not equal to the target.
     */
    public boolean hasAlteredContent();
    
    /**
     * The items, keyed by number.
     */
    public Map<Integer,String> getItems();
}
