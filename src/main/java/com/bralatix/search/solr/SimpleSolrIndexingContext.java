/*
 * Joins the context, batch and includeData flag, held by the base class, with a shared content
 * stream provider, and reports SolrEngine.get as its engine.
 */
package com.bralatix.search.solr;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.Batch;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SimpleAbstractIndexingContext;

public class SimpleSolrIndexingContext<B extends Batch>
extends SimpleAbstractIndexingContext<B>
implements SolrIndexingContext<B> {
  /**
   * Supplied by the caller; this class never closes it.
   */
  private final FileInfoContentStreamProvider streams;

  public SimpleSolrIndexingContext(Context context, B batch,
      boolean includeData, FileInfoContentStreamProvider streams) {
    super(context, batch, includeData);
    this.streams = streams;
  }

  public final SearchEngine getEngine() {
    return SolrEngine.get();
  }

  @Override
  public final FileInfoContentStreamProvider getStreamProvider() {
    return streams;
  }
}
