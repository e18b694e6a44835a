/*
 * Evaluates, as a boolean tag condition, to whether the "current.ProjectPermissions" variable
 * allows reading one's own items.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.ProjectPermissions.
 *
 */
public final class ProjectPermissions_ReadOwn extends BooleanTag
{
   // From com.bralatix.sdk.ProjectPermissions.canReadOwn()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         // The cast to ProjectPermissions throws ClassCastException if the variable holds another
         // type. That exception falls to the generic RuntimeException catch, not the
         // missing-object one.
         return ((com.bralatix.sdk.ProjectPermissions)scope.getVariable("current.ProjectPermissions", com.bralatix.sdk.ProjectPermissions.class)).canReadOwn();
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
