/*
 * Writes the current project's description, resolved with the scope's context object, to the
 * output writer.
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
public final class Project_Description extends Tag
{
   // From com.bralatix.sdk.Project.getDescription()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // If getCurrentProject returns null, the NullPointerException from getDescription is
         // logged as a missing object, and nothing is thrown to the caller.
         write_if_not_null(out, scope.getCurrentProject().getDescription(scope.getContext()));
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
