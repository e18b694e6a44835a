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
     * @param limit
     */
    public ReferenceIterator getCommentReferences(int limit);
    
    /**
     * Returns the references of the given type.
     *
     * @param type the type of reference to return
     * @param limit
     */
    public ReferenceIterator getReferences(String type, int limit);
    
    /**
     * Returns references associated with the item bound to the set.
     *
     * @param firstLevels
     * @param secondLevels
     */
    public ReferenceIterator getReferences(int firstLevels, int secondLevels);
    
    /**
     * Returns all of the references associated with the
     * item bound to the set.
     */
    public ReferenceIterator getAllReferences();
    
}
