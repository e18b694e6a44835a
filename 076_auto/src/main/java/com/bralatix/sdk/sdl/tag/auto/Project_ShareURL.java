/*
 * Writes the current project's share URL, which the project builds with the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.Project.
 *
 */
public final class Project_ShareURL extends Tag
{
   // From com.bralatix.sdk.Project.getShareURL()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // The URL generator comes from scope.getCurrentUrlGenerator. A null project, or a
         // NullPointerException raised within getShareURL, is logged below as a missing object,
         // and nothing is written.
         write_if_not_null(out, scope.getCurrentProject().getShareURL(scope.getCurrentUrlGenerator()));
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
   }
}
