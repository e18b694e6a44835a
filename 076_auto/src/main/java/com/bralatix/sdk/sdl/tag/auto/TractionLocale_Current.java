/*
 * Boolean tag that is true when the TractionLocale stored under "current.Locale" reports
 * isCurrent, and false whenever that lookup or call throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generated tag implementation.
 */
public final class TractionLocale_Current  extends BooleanTag {

  public final boolean isTrue(Scope scope){
    try  {
      return ((TractionLocale)scope.getVariable("current.Locale", TractionLocale.class)).isCurrent();
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
    // Fallback after either catch; without an exception the try block returns the getter's own
    // result.
    return false;
  }
}
