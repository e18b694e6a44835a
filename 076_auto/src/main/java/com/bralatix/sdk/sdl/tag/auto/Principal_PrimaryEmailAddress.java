/*
 * Writes the primary email address of the "current.Principal" variable, resolved with the scope's
 * context object. It logs runtime failures instead of throwing them.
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
public final class Principal_PrimaryEmailAddress extends Tag
{
   // From com.bralatix.sdk.admin.Principal.getPrimaryEmailAddress()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // The context from scope.getContext() is passed through as is. Any NullPointerException
         // raised inside getPrimaryEmailAddress is also reported as a missing object, not only one
         // caused by a missing principal.
         write_if_not_null(out, ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).getPrimaryEmailAddress(scope.getContext()));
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
