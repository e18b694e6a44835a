package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;

/**
 * The context for indexer methods.
 * @param <B> the type of the batch
 */
public interface IndexingContext<B extends Batch> {

    /**
     * Returns the currently active search engine.
     *
     * @return the current search engine
     */
    SearchEngine<?, ?> getEngine();
    
    /**
     * Returns the current context for the batch.
     *
     * @return the current context
     */
    Context getContext();

    /**
     * Returns the batch this document is being indexed as part of.
     *
     * @return the current batch
     */
    B getBatch();

    /**
     * Returns true if the data in the document's "content" field should
     * be included when indexing the document.
     *
     * @return true if the data in the document content should be indexed; false otherwise
     */
    boolean includeData();

}
