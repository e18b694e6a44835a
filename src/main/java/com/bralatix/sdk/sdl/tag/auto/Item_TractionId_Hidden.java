/*
 * Answers a boolean SDL tag by asking the current item's TractionId whether it is hidden in the
 * scope's context. Any runtime exception is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Item_TractionId_Hidden extends com.bralatix.sdk.sdl.BooleanTag  {
  public Item_TractionId_Hidden(com.bralatix.sdk.Configuration configuration) {
      super(configuration);
  }


  public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentItem().getTractionId().isHidden(scope.getContext());
    } catch (java.lang.NullPointerException e) {
      // Missing item or TractionId is reported as a missing object, not as an unexpected error.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }  
}
