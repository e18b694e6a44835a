/*
 * Writes the name of the Principal found under "current.Principal" to the output writer, turning
 * lookup failures into logged warnings.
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
public final class Principal_Name extends Tag
{
   // From com.bralatix.sdk.admin.Principal.getName()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // If getVariable yields null, the getName call throws the NullPointerException that is
         // handled below as a missing-object warning.
         write_if_not_null(out, ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).getName());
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
