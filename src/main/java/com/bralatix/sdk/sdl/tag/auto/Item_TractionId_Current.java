/*
 * Answers a boolean SDL tag by asking the current item's TractionId whether it is current, passing
 * the scope's context. Any runtime exception is logged and gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Item_TractionId_Current extends com.bralatix.sdk.sdl.BooleanTag  {
  public Item_TractionId_Current(com.bralatix.sdk.Configuration configuration) {
      super(configuration);
  }


  public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentItem().getTractionId().isCurrent(scope.getContext());
    } catch (java.lang.NullPointerException e) {
      // A null item or TractionId anywhere in the chain ends up here.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }  
}
