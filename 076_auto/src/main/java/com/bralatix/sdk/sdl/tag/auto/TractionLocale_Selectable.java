/*
 * Boolean tag that reports isSelectable for the TractionLocale under "current.Locale", treating
 * any caught runtime failure as false after logging it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated tag implementation.
 */
public final class TractionLocale_Selectable  extends BooleanTag {

  public final boolean isTrue(Scope scope){
    try  {
      // A null locale throws here before isSelectable runs, sending control to the missing-object
      // branch.
      return ((TractionLocale)scope.getVariable("current.Locale", TractionLocale.class)).isSelectable();
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
    return false;
  }
}
