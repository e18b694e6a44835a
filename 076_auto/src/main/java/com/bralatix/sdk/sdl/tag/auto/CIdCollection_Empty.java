/*
 * Boolean SDL tag that looks up the scope variable current.CIdCollection and is true when that
 * collection is empty.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Automatically generated
public final class CIdCollection_Empty extends BooleanTag {
  public final boolean isTrue(final Scope scope) {
    try {
      // A variable of another type fails the cast with ClassCastException, which the second catch
      // logs as unexpected.
      return ((CIdCollection) scope.getVariable("current.CIdCollection", CIdCollection.class)).isEmpty();
    } catch (NullPointerException exc) {
      logMissingObjectWarning(scope, exc);
    } catch (RuntimeException exc) {
      logWarning(scope, exc, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
