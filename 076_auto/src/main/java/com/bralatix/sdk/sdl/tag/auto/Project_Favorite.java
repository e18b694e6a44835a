/*
 * Evaluates to whether the current project is a favorite, asking the project with the scope's
 * context object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.Project.
 *
 */
public final class Project_Favorite extends BooleanTag
{
   // From com.bralatix.sdk.Project.isFavorite()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return scope.getCurrentProject().isFavorite(scope.getContext());
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // False after any logged failure, which looks the same to the caller as a project that is
      // not a favorite.
      return false;
   }
}
