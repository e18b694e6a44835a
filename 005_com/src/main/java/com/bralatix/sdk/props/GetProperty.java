package com.bralatix.sdk.props;

public interface GetProperty {

  public String getProperty(String key);

  /**
   * A property set to null counts as absent; there is no separate stored-null state.
   */
  default boolean hasProperty(String propName) {
    if (getProperty(propName) == null) {
      return false;
    } else {
      return true;
    }
  }

}
