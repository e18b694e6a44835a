package com.bralatix.sdk.search;

/**
 * Interface used by {@link IndexingModifier} objects.
 *
 * @param <D> the object type for the document
 */
public interface IndexingDocument<D extends Document> {
    
    /**
     * Return the source document.
     *
     * @return the source document
     */
    D getSourceDocument();
    
    /**
     * Return the context for the indexing.
     * @return the context for the batch
     */
    IndexingContext<?> getIndexingContext();
    
    /**
     * Sets a boost on the document.  This is a factor you can use to
     * increase or decrease the value for scoring.
     * 
     * @param newBoost new boost
     */
    void setBoost(double newBoost);
    
    /**
     * Updates the value of the specified field in this document.
     *
     * @param name         Name of the field to update
     * @param value        New value of the field
     * @throws IndexingModifierException
     */
    void setField(String name, Object value) throws IndexingModifierException;

    /**
     * Adds the listed values to a field.
     * 
     * @param name         Name of the field that to which the values are added
     * @param values       Values to be added to the field
     * @throws IndexingModifierException
     */
    void addToField(String name, Object ... values) throws IndexingModifierException;
    
    /**
     * Add content for the current document to be indexed.
     *
     * @throws IndexingModifierException
     */
    void addContent() throws IndexingModifierException;

}
