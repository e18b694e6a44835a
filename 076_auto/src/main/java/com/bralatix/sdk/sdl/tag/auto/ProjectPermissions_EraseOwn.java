/*
 * Evaluates, as a boolean tag condition, to whether the permissions in
 * "current.ProjectPermissions" allow erasing one's own items.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_EraseOwn extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canEraseOwn()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         // A null from getVariable makes canEraseOwn throw NullPointerException, which the next
         // catch logs as a missing object.
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canEraseOwn();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      return false;
   }
}
