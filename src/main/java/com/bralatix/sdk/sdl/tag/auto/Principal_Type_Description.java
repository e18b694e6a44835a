/*
 * Writes the type description of the principal held in the scope as "current.Principal" to the
 * output when this SDL tag is evaluated, and logs runtime failures rather than throwing them.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.admin.Principal.
 *
 */
public final class Principal_Type_Description extends Tag
{
   public Principal_Type_Description(Configuration configuration) {
       super(configuration);
   }

   // From com.bralatix.sdk.admin.Principal.getType()
   public final void eval(Scope scope, PrintWriter out) throws IOException
   {
      try
      {
         // A null principal or null type makes this chain throw NullPointerException, which is
         // handled below; a null description is simply not written.
         write_if_not_null(out, scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class).getType().getDescription());
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         // Any other runtime error is logged and swallowed, so eval only throws IOException.
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
   }
}
