/*
 * Evaluates, as a boolean tag condition, to whether the "current.ProjectPermissions" variable
 * grants edit permission.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_Edit extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canEdit()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canEdit();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         // A ClassCastException, raised when the variable holds a different type, is logged here
         // with a generic message, and the method then returns false.
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      return false;
   }
}
