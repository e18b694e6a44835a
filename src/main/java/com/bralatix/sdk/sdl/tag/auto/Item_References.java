/*
 * Answers a boolean SDL tag with whether the scope's current item has references; a runtime
 * exception is logged and the answer falls back to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Item_References extends com.bralatix.sdk.sdl.BooleanTag  {
  public Item_References(com.bralatix.sdk.Configuration configuration) {
      super(configuration);
  }


  public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentItem().hasReferences();
    } catch (java.lang.NullPointerException e) {
      // A null current item, or any NullPointerException thrown inside the call, is logged as a
      // missing object.
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    return false;
  }  
}
