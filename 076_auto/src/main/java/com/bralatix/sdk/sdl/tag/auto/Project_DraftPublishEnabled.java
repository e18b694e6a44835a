/*
 * Evaluates to whether draft publishing is enabled on the project returned by
 * scope.getCurrentProject.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.Project.
 *
 */
public final class Project_DraftPublishEnabled extends BooleanTag
{
   // From com.bralatix.sdk.Project.isDraftPublishEnabled()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return scope.getCurrentProject().isDraftPublishEnabled();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // Reached only after a failure has been logged, so an error reads the same as draft
      // publishing being disabled.
      return false;
   }
}
