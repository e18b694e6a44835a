package com.bralatix.sdk;

import com.bralatix.sdk.iter.ReferenceIterator;

/**
 * Represents a collection of references from this item.
 */
public interface ItemReferenceSet {
    
    /**
     * Easy way to check for references connected to this item.  Use
     * {@link #getAllReferences()} to fetch the actual references.
     *
     * @return true if the item has references, false otherwise
     */
    public boolean hasReferences();
    
    /**
     * Returns a list of reference types included in this reference
     * set.
     *
     * @return types
     */
    public ReferenceType[] getTypes();
    
    /**
     * Returns the comment references associated with this item.
     *
     * @param direction the Reference direction bits to match
     */
    public ReferenceIterator getCommentReferences(int direction);
    
    /**
     * Returns the references whose type has the given verb.
     *
     * @param verb the verb of the reference types to return
     * @param direction the Reference direction bits to match
     */
    public ReferenceIterator getReferences(String verb, int direction);
    
    /**
     * Returns references associated with the item bound to the set.
     *
     * @param referenceTypeMask the ReferenceType bits to match
     * @param direction the Reference direction bits to match
     */
    public ReferenceIterator getReferences(int referenceTypeMask, int direction);
    
    /**
     * Returns all of the references associated with the
     * item bound to the set.
     */
    public ReferenceIterator getAllReferences();
    
}
