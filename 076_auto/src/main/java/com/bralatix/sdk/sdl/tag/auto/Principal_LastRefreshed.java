/*
 * Hands the last-refreshed Date of the "current.Principal" variable to the DateTag base class
 * through getDate, logging any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/**
 * This class substitutes the partial get methods of com.bralatix.sdk.admin.Principal.
 *
 */
public final class Principal_LastRefreshed extends DateTag
{
   // From com.bralatix.sdk.admin.Principal.getLastRefreshed()
   protected final Date getDate(Scope scope)
   {
      try
      {
         return ((com.bralatix.sdk.admin.Principal)scope.getVariable("current.Principal", com.bralatix.sdk.admin.Principal.class)).getLastRefreshed();
      }
      catch (NullPointerException e)
      {
         logMissingObjectWarning(scope, e);
      }
      catch (RuntimeException e)
      {
         logWarning(scope, e, "Unexpected SDL tag evaluation error");
      }
      // Null is returned after a logged failure, so callers of getDate must handle a missing date.
      // A null from getLastRefreshed itself also passes straight through.
      return null;
   }
}
