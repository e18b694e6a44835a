package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Allows the tag to check if the property license allows the use of this component.
 */
public class LicenseAllows extends BooleanTag {
  public static final String ATTR_COMPONENT_NAME = "component";

  public LicenseAllows(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    // A null component name is passed to the server unchanged when the attribute is absent.
    boolean rval = scope.getContext().getServer().componentLicensed(getComponentName(scope));
    return rval;
  }

  protected final String getComponentName(Scope scope) {
    return getAttributeValue(ATTR_COMPONENT_NAME, scope, null);
  }
}
