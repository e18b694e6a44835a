/*
 * Resolves the latest TractionId from the current item's TractionId using the scope's context,
 * then asks that result whether it is current. Runtime exceptions are logged and give false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Item_TractionId_Latest_Current extends com.bralatix.sdk.sdl.BooleanTag  {
  public Item_TractionId_Latest_Current(com.bralatix.sdk.Configuration configuration) {
      super(configuration);
  }


  public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope) {
    try {
      // The same context is passed to both calls. If getLatest returns null, the isCurrent call
      // throws NullPointerException and takes the missing-object branch.
      return scope.getCurrentItem().getTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext());
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }  
}
