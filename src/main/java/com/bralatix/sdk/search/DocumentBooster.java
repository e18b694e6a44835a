package com.bralatix.sdk.search;

/**
 * An interface that indicates whether or not a document should be boosted
 * when performing a search.
 */
public interface DocumentBooster {

    /**
     * Returns the boost value to use for the provided document.
     * 
     * @param document the document
     * 
     * @return The boost value to use, or 0 if no boost.
     */
    public int getBoostValue(Document document);
    
    /**
     * A constant maximum boost factor, e.g. for query result normalization,
     * relating to the maximum value that {@link #getBoostValue(Document)}
     * will ever return.
     * 
     * @return a maximum boost factor
     */
    public double getMaximumBoostValue();
    
}
