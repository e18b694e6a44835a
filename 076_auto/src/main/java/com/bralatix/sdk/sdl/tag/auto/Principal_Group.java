/*
 * Evaluates, as a boolean tag condition, to whether the Principal in the "current.Principal" scope
 * variable is a group.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.admin.Principal.
 *
 */
public final class Principal_Group extends BooleanTag
{
   // From com.bralatix.sdk.admin.Principal.isGroup()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).isGroup();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // Reached only after one of the catches has logged a failure, so a missing or mistyped
      // principal evaluates as false.
      return false;
   }
}
