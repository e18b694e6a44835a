/*
 * Writes the name of the type of the "current.Principal" variable to the output writer, with
 * lookup failures logged as warnings.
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
public final class Principal_Type_Name extends Tag
{
   // From com.bralatix.sdk.admin.Principal.getType()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // A null principal or a null type throws NullPointerException in this chain. It is caught
         // below, and eval returns without writing.
         write_if_not_null(out, ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).getType().getName());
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
