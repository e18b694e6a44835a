package com.bralatix.sdk.search;

/**
 * <p>Describes a facet over a result set.</p>
 * 
 * @see FacetResult
 */
public interface Facet
{

  /**
   * <p>Gets the underlying field name of this facet.</p>
   * 
   * @return The field name.
   */
  String getFieldName();

  /**
   * <p>Gets the name of this facet, perhaps translated to another locale.</p>
   * 
   * @return The display name.
   */
  String getDisplayName();

}
