/*
 * Writes the short display name of the type of the Principal found under "current.Principal",
 * logging rather than propagating runtime errors.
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
public final class Principal_Type_ShortDisplayName extends Tag
{
   // From com.bralatix.sdk.admin.Principal.getType()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // Going through getType adds a second dereference, so a principal without a type is
         // reported by the same missing-object warning as an absent principal.
         write_if_not_null(out, ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).getType().getShortDisplayName());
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
