/*
 * Checks whether the requester may ask for an email address on a target account to be verified.
 * The check has three parts: the requester must be the account holder or able to administer it,
 * the account must be active, and the address must still be unverified. checkRequestVerifyQ
 * reports the result as a boolean, and checkRequestVerifyX is the form that can throw
 * AuthenticationException.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;

import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.sdk.UserContext;

/**
   Generates information and/or enforces permission to verify a given email address for a given user account.
*/
public final class VerifyEmailPermission
   extends AbstractUserAdminPermission
{
   /**
    * The address being verified, stored once and used by both the boolean check and the throwing
    * check.
    */
   private final String emailAddress;

   public VerifyEmailPermission( UserContext requestingUserContext,
                                 UserDataInterpreter targetUserData,
                                 String emailAddress )
   {
      super( requestingUserContext,
             targetUserData );

      this.emailAddress = emailAddress;
   }

   public final boolean
      checkRequestVerifyQ()
   {
      // Short-circuits: once a check fails, the later ones are skipped.
      return ( checkIsOrCanAdminQ()
               && checkActiveQ()
               && checkUnverifiedEmailAddressQ( emailAddress ));
   }

   public final void
      checkRequestVerifyX()
         throws AuthenticationException
   {
       // Runs the same three checks as checkRequestVerifyQ, in the same order.
       checkIsOrCanAdminX();
       checkActiveX();
       checkUnverifiedEmailAddressX( emailAddress );
   }
}
