/*
 * Writes the id of the scope's current project to the output writer as text.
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
public final class Project_Id extends Tag
{
   // From com.bralatix.sdk.Project.getId()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // String.valueOf converts the id to a string before it is written. An id of 42, for
         // example, is passed on as "42".
         write_if_not_null(out, String.valueOf(scope.getCurrentProject().getId()));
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
