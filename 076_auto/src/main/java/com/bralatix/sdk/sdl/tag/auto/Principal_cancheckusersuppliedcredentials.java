/*
 * Evaluates, as a boolean tag condition, to whether the Principal stored in "current.Principal"
 * can check user-supplied credentials.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.admin.Principal.
 *
 */
public final class Principal_cancheckusersuppliedcredentials extends BooleanTag
{
   // From com.bralatix.sdk.admin.Principal.canCheckUserSuppliedCredentials()
   public final boolean isTrue(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).canCheckUserSuppliedCredentials();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // False is the fallback once either catch has logged. Any lookup or cast failure therefore
      // reads the same as a principal that cannot check credentials.
      return false;
   }
}
