package com.bralatix.sdk.search;

import java.util.Iterator;

/**
 * <p>Describes a facet over a result set.</p>
 * 
 * @see FacetBucket
 */
public interface FacetResult<Q, R>
{

  /**
   * <p>Gets the query parameters which yielded this result.</p>
   * 
   * @return The query which yielded this QueryResults.
   */
  QueryResult<Q, R> getQueryResult();

  /**
   * <p>Gets the facet for this result.</p>
   * 
   * @return The facet of this result.
   */
  Facet getFacet();

  /**
   * <p>Gets the total number of hits or matches of a query against this facet.</p>
   * 
   * @return The total number of hits.
   */
  long getHitCount();

  /**
   * <p>Gets the minimum of any summary value of these hits.</p>
   * 
   * @return The minimum.
   */
  int getMinScore();

  /**
   * <p>Gets the maximum of any summary value of these hits.</p>
   * 
   * @return The maximum.
   */
  int getMaxScore();

  /**
   * <p>Gets the mean average of any summary value over these hits.</p>
   * 
   * @return The mean.
   */
  double getMeanScore();

  /**
   * <p>Gets an iterator over the {@link FacetBucket}s for this result.</p>
   * 
   * @return An iterator of {@link FacetBucket}s.
   */
  Iterator<? extends FacetBucket> getBuckets();
}
