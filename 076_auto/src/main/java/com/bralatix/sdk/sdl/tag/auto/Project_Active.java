/*
 * Evaluates to whether the scope's current project is active. The project comes from
 * scope.getCurrentProject rather than from a named variable.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.Project.
 *
 */
public final class Project_Active extends BooleanTag
{
   // From com.bralatix.sdk.Project.isActive()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return scope.getCurrentProject().isActive();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // If getCurrentProject returns null, isActive throws NullPointerException, which is logged,
      // and the tag then evaluates as false.
      return false;
   }
}
