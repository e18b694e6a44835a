package com.bralatix.sdk.props;

/**
 * Interface providing just the put side of property access semantics.
 *
 */
public interface PutProperty {
  /**
   * A null value is passed through as is; what it means is up to the implementation.
   */
  public void putProperty(String name, String value);
}
