/*
 * Boolean scope tag that is true only when the subclass supplies a reference type, which it then
 * stores in the scope as the current ReferenceType.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

/**
 * Presents the current reference type while the tag body is evaluated.
 */

public abstract class AbstractReferenceTypeTag
  extends BooleanScopeTag {

  public AbstractReferenceTypeTag(Configuration config) {
    super(config);
  }

  @Override
  public final boolean isTrue(Scope scope) {
    ReferenceType type = getReferenceType(scope);
    // A null type leaves the scope untouched and makes the tag false.
    if (type == null) {
      return false;
    } else {
      scope.setCurrent(ReferenceType.class, type);
      return true;
    }
  }

  protected abstract ReferenceType getReferenceType(Scope scope);

}
