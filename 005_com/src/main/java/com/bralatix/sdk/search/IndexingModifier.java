package com.bralatix.sdk.search;

import com.bralatix.sdk.ConfiguredElement;

/**
 * Base class for modifiers that change a document before it is indexed.
 */
public abstract class IndexingModifier extends ConfiguredElement {
    
    /**
     * To be implemented by subclasses. Updates the document before it is indexed.
     *
     * @param doc  The document to be indexed with this method's modifications
     * @throws IndexingModifierException
     */
    public abstract void apply(IndexingDocument<?> doc) throws IndexingModifierException;

}
