package com.bralatix.sdk.search;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;

/**
 * <p>Describes a result set title and its hit count.</p>
 * 
 * @see FacetResult
 */
public interface FacetBucket
{

  /**
   * <p>Gets the real name of this bucket which you can use for computation.</p>
   * 
   * @return The name which can be used for computation.
   */
  String getName();

  /**
   * <p>Gets the display name of this bucket which you can use for display.</p>
   * 
   * @return The name which can be used for display.
   */
  String getDisplayName();

  /**
   * <p>Gets the number of hits, or matching objects, of this bucket.</p>
   * 
   * @return The relative hit count.
   */
  long getHitCount();

  /**
   * <p>Gets this raw filter query which you can use for filtering queries.</p>
   * 
   * @return The filter query.
   */
  String getRawFilter();

  /**
   * <p>Gets the CTractionUrl to filter more based on this bucket.</p>
   * 
   * @param urlGenerator
   *          The TractionUrlGenerator used to build the URL.
   * @return CTractionUrl you can append as a link.
   */
  CTractionUrl getUrlForFilteredSearch(TractionUrlGenerator urlGenerator);

}
