package com.bralatix.gwt.traction.client.props;

/**
 * Accessor supports getting a name for the set of properties (in addition to key/value and names of
 * all properties).
 */
public interface NamedGetProperty2 extends GetProperty2 {
  /**
   * A label for the whole property set, separate from the keys.
   */
  String getName();
}
