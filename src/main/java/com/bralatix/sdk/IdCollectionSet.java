package com.bralatix.sdk;

import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.sdl.SDL;

/**
 * A set of {@link CIdCollection}s.
 */
@SDL(tag = "collections")
public interface IdCollectionSet extends Iterable<CIdCollection> {
    
    /**
     * Creates a new "current" collection.
     * 
     * @return the collection
     * @see #setCurrent(CIdCollection)
     * @see #getCurrent()
     */
    @SDL(ignore = true)
    CIdCollection newCurrent();
    
    /**
     * Gets the "current" collection.
     * 
     * @return the current collection
     * @see #newCurrent()
     * @see #setCurrent(CIdCollection)
     */
    CIdCollection getCurrent();
    
    /**
     * Iterating the set walks the same iterator as getIdCollections, so for-each and that call see
     * the same collections.
     */
    @Override
    @SDL(ignore = true)
    default CIdCollectionIterator iterator() {
        return getIdCollections();
    }
    
    /**
     * Sets the "current" collection.
     * 
     * @param collection the new value
     */
    @SDL(ignore = true)
    void setCurrent(CIdCollection collection);
    
    /**
     * Gets all of the collections in this set.
     */
    @SDL(ignore = true)
    CIdCollectionIterator getIdCollections();
    
    /**
     * Gets the collection with the given name
     * 
     * @return the collection or null
     */
    CIdCollection getCollection(@SDL(argumentFormula = "attribute:title") String name);
    
    /**
     * Saves the given collection.
     * 
     * @param newCollection collection to save.
     */
    @SDL(ignore = true)
    void saveCollection(IdCollection newCollection);
    
    /**
     * Sets the provided titled collection in this collection set.
     * 
     * @param collection collection to add to set
     */
    @SDL(ignore = true)
    void setTitledCollection(IdCollection collection);
    
    /**
     * Removes the collection with the given name.
     * 
     * @param name name of collection to remove.
     * @return the removed collection
     */
    @SDL(ignore = true)
    CIdCollection removeCollection(String name);
    
    /**
     * Replaces {@code oldCollection} with {@code newCollection} in this set.
     */
    @SDL(ignore = true)
    void replaceCollection(CIdCollection oldCollection, IdCollection newCollection);
    
    /**
     * Saves this collection set.
     */
    @SDL(ignore = true)
    public void save();
    
}
