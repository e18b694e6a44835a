/*
 * Evaluates, as a boolean tag condition, to whether the ProjectPermissions object under
 * "current.ProjectPermissions" allows administering.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_Administer extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canAdminister()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canAdminister();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // Any logged failure, including an absent permissions variable, falls through to false, so
      // an error yields the same result as a denied permission.
      return false;
   }
}
