/*
 * Evaluates to whether the scope's current project is read-only.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.Project.
 *
 */
public final class Project_ReadOnly extends BooleanTag
{
   // From com.bralatix.sdk.Project.isReadOnly()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return scope.getCurrentProject().isReadOnly();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // After a logged failure the result is false, so a failed check reads the same as a project
      // that is not read-only.
      return false;
   }
}
