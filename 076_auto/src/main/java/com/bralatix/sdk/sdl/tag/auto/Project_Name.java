/*
 * Writes the name of the project returned by scope.getCurrentProject to the output writer.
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
public final class Project_Name extends Tag
{
   // From com.bralatix.sdk.Project.getName()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         write_if_not_null(out, scope.getCurrentProject().getName());
      }
      catch (NullPointerException e)
      {
         // This catch must stay before the RuntimeException catch, since NullPointerException is a
         // subclass. A missing project is logged here, and eval returns without writing.
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
   }
}
