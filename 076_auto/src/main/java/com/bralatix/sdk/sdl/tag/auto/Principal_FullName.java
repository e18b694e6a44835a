/*
 * Writes the full name of the Principal stored in the "current.Principal" scope variable to the
 * output writer. Runtime failures during the lookup are logged rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.admin.Principal.
 *
 */
public final class Principal_FullName extends Tag
{
   // From com.bralatix.sdk.admin.Principal.getFullName()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         write_if_not_null(out, ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).getFullName());
      }
      catch (NullPointerException e)
      {
         // A missing principal surfaces here as a NullPointerException. This catch must stay ahead
         // of the RuntimeException catch, which would otherwise make it unreachable and fail to
         // compile.
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
   }
}
