package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * The RsAmbiguousEscaped tag searches the current scope for an AmbiguousExpression object.
 * If the object is present the wasEscaped() method is called to see if a backslash appeared
 * in the String ahead of a reserved character.  The isTrue return value is the result
 * of the wasEscaped() call; without the object it is false.
 */
public class RsAmbiguousEscaped extends BooleanTag {
    public RsAmbiguousEscaped(Configuration config) {
        super(config);
    }


  @Override
  public boolean isTrue(Scope scope) {
    AmbiguousExpression exp = RsAmbiguous.getCurrentAmbiguousExpression(scope);
    if (exp == null) {
      return false;
    }
    return exp.wasEscaped();
  }
}
