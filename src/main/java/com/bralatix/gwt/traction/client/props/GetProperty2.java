package com.bralatix.gwt.traction.client.props;

/**
 * Basic accessors for a class supporting keys and properties, and the ability to loop through
 * all properties.
 */
public interface GetProperty2 extends GetProperty {
  /**
   * Names returned here are the keys accepted by getProperty.
   */
  String[] getPropertyNames();
}
