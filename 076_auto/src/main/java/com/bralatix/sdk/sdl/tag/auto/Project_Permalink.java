/*
 * Writes the current project's permalink, built with the scope's current URL generator.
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
public final class Project_Permalink extends Tag
{
   // From com.bralatix.sdk.Project.getPermalink()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // Both the project and the URL generator are taken from the same scope. A
         // NullPointerException from anywhere inside getPermalink is reported as a missing object,
         // not only one caused by a null project.
         write_if_not_null(out, scope.getCurrentProject().getPermalink(scope.getCurrentUrlGenerator()));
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
