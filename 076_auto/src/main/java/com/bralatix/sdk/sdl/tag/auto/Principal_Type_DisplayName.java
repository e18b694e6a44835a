/*
 * Writes the display name of the type of the Principal held in "current.Principal", logging
 * instead of throwing on runtime failures.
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
public final class Principal_Type_DisplayName extends Tag
{
   // From com.bralatix.sdk.admin.Principal.getType()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // Both the principal and the object returned by getType are dereferenced here, so a null
         // at either step is logged as a missing object and nothing is written.
         write_if_not_null(out, ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).getType().getDisplayName());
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
