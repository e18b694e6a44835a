/*
 * Evaluates, for a boolean tag, to whether the ProjectPermissions stored in
 * "current.ProjectPermissions" allow authoring.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_Author extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canAuthor()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canAuthor();
      }
      catch (NullPointerException e)
      {
         // If the permissions variable is missing, the canAuthor call throws NullPointerException.
         // That is logged as a missing object before the false fallback is returned.
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      return false;
   }
}
