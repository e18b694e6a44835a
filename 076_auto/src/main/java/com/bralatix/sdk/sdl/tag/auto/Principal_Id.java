/*
 * Writes the id of the Principal held in the "current.Principal" scope variable. An IOException
 * from writing is not caught and leaves eval to the caller.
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
public final class Principal_Id extends Tag
{
   // From com.bralatix.sdk.admin.Principal.getId()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         write_if_not_null(out, ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).getId());
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         // Other runtime errors, such as a ClassCastException when the variable holds something
         // other than a Principal, are logged with a generic message, and eval then returns
         // normally.
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
   }
}
