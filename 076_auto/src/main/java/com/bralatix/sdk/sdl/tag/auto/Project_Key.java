/*
 * Writes the key of the scope's current project to the output writer. If the project is absent or
 * the lookup fails, it logs instead of throwing.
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
public final class Project_Key extends Tag
{
   // From com.bralatix.sdk.Project.getKey()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         write_if_not_null(out, scope.getCurrentProject().getKey());
      }
      catch (NullPointerException e)
      {
         // A null current project turns into a NullPointerException at getKey and is reported here
         // as a missing object.
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
   }
}
