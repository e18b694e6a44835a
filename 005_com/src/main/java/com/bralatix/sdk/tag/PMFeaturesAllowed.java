/*
 * True exactly when the context's security manager permits the project management features.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class PMFeaturesAllowed
        extends
        BooleanTag {

  @Override
  public final boolean isTrue(final Scope scope) {
    return scope
        .getContext()
        .getSecurityManager()
        .checkUseProjectManagementFeaturesQ();
  }
}
