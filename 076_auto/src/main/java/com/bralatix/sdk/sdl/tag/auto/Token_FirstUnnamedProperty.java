/*
 * Boolean tag that answers whether the Token under "current.Token" has a first unnamed property,
 * falling back to false on any caught runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.Token;

/**
 * Generated tag implementation.
 */
public final class Token_FirstUnnamedProperty  extends BooleanTag {

  public final boolean isTrue(Scope scope){
    try  {
      return ((Token)scope.getVariable("current.Token", Token.class)).hasFirstUnnamedProperty();
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
    // Reached only after a caught exception, so a missing token reads as false, not as an error.
    return false;
  }
}
