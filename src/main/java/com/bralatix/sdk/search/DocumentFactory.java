package com.bralatix.sdk.search;

/**
 * A lookup factory that (re)loads documents that live in the index.
 */
public interface DocumentFactory {

    /**
     * Create or load a Document for the supplied ID.
     * 
     * @param documentId the document ID to lookup
     * @return a Document
     */
    public Document getDocument(String documentId);
    
}
