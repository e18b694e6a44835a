/*
 * Boolean tag that is true when the security manager allows project management features; it reads
 * no attributes and looks at nothing in the scope but the context.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * True if PM features are allowed.
 * 
 */
public final class PMFeaturesAllowed extends BooleanTag {

  public PMFeaturesAllowed(Configuration config) {
    super(config);
  }

  @Override
  final public boolean isTrue(Scope scope) {
    return scope.getContext().getSecurityManager().checkUseProjectManagementFeaturesQ();
  }

}
