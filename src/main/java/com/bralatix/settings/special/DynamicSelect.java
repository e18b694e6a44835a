package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.settings.Select;

/**
 * A Select whose configuration is taken from the given properties under a new name.
 */
public class DynamicSelect
  extends Select
{
  // ---------------------------------------------------------------------------
  // CONFIGURATION
  // ---------------------------------------------------------------------------
  public static final DynamicSelect createInstance(String propName, GetProperty configProps) {
    // The given properties are reused as the configuration of a select with the new name.
    return new DynamicSelect(configProps.asConfiguration().withNewName(propName));
  }
  
  protected DynamicSelect(com.bralatix.sdk.Configuration config) {
    super(config);
  }
}
