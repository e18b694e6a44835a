/*
 * Evaluates to whether the ProjectPermissions in "current.ProjectPermissions" allow creating new
 * labels, as a boolean tag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_CreateNewLabels extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canCreateNewLabels()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canCreateNewLabels();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // Reached only after a catch has logged a failure. A lookup or cast error therefore reads
      // the same as not being allowed to create labels.
      return false;
   }
}
