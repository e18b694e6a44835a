package com.bralatix.sdk.props;

/**
 * Sometimes we need a list, sometimes we don't and sometimes a value might
 * be a list of one depending on context ... so we throw this into the mix.
 * 
 */

public interface GetPropertyAt {
  
  /**
   * A single value may be read as index zero of a list of one.
   */
  public Object getPropertyAt(int index);

  /** A view reading element i under the name "i". */
  default GetProperty asGetProperty() {
    return PropertyAdapters.fromGetPropertyAt(this);
  }

}
