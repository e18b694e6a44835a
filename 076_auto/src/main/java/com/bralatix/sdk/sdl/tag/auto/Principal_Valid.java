/*
 * Evaluates, as the condition of a boolean tag, to whether the Principal in the
 * "current.Principal" scope variable is valid.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.admin.Principal.
 *
 */
public final class Principal_Valid extends BooleanTag
{
   // From com.bralatix.sdk.admin.Principal.isValid()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).isValid();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // After a logged failure the tag evaluates as false, so the caller cannot tell an absent
      // principal from an invalid one.
      return false;
   }
}
