/*
 * Boolean tag that is true when the current item reports having comments.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class Item_Comments extends com.bralatix.sdk.sdl.BooleanTag  {

  public final boolean isTrue( final com.bralatix.sdk.sdl.Scope scope) {
    try {
      return scope.getCurrentItem().hasComments();
    } catch (java.lang.NullPointerException e) {
      logMissingObjectWarning(scope,e);
    } catch (java.lang.RuntimeException e) {
      logWarning(scope,e,"Unexpected SDL tag evaluation error");
    }
    // Fallback after either caught failure, so a missing item or an error reads as false.
    return false;
  }  
}
