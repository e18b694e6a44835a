/*
 * Indexing context that also supplies the provider turning FileInfo entries into Solr content
 * streams.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.search.Batch;
import com.bralatix.sdk.search.IndexingContext;

public interface SolrIndexingContext<B extends Batch> extends IndexingContext<B> {

    public FileInfoContentStreamProvider getStreamProvider();

}
