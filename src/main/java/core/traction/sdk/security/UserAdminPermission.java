/*
 * Decides whether the current user may administer a target user and reports the decision either as
 * a boolean (checkQ) or as an exception (checkX). Each call builds a short-lived instance that
 * holds the security manager and the target user. getUserAdminPermissionStatus works out a
 * UserAdminPermissionStatus from the manager's permission checks, and that status then answers the
 * question or throws the matching exception.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;

import tsi.sdk.TractionSecurityManager_;

/**
   Generates information and/or enforces permission to administer a given user account.
*/
public final class UserAdminPermission {

   //**** STATIC METHODS ****//

   public static final boolean
      checkQ( TractionSecurityManager_ security,
              User user )
   {
      // Returns false for every status except ALLOWED and never throws for a denial.
      return
         getInstance( security, user ).isAllowed();
   }

   public static final void
      checkX( TractionSecurityManager_ security,
              User user )
         throws AuthenticationException, MessageException
   {
      // Returns normally only when access is ALLOWED. Every other status is turned into an
      // exception by UserAdminPermissionStatus.throwException.
      getInstance( security, user ).enforce();
   }

   //**** PRIVATE STATIC METHODS ****//

   private static final UserAdminPermission
      getInstance( TractionSecurityManager_ security,
                   User user )
   {
      return
         new UserAdminPermission( security,
                                  user );
   }

   //**** PRIVATE FIELDS ****//

   private final TractionSecurityManager_ security;
   private final User user;

   //**** PRIVATE CONSTRUCTORS ****//

   private UserAdminPermission( TractionSecurityManager_ security,
                                User user )
   {
      this.security = security;
      this.user = user;
   }

   //**** PRIVATE METHODS ****//

   /**
      Determines whether the current user has permission to administer the
      requested user.
   */

   private final boolean
      isAllowed()
   {
      return
         getUserAdminPermissionStatus().isAllowed();
   }

   /**
    * The requesting user from the security manager and the target user are passed along, so the
    * exception can name whichever of the two the status concerns.
    */
   private final void
      enforce()
         throws AuthenticationException, MessageException
   {
      getUserAdminPermissionStatus().throwException( security.getUser(),
                                                     user );
   }

   private final UserAdminPermissionStatus
      getUserAdminPermissionStatus()
   {
      // A null target means user setup in general, which USER_SETUP permission or server admin
      // rights both allow.
      if( user == null )
      {
         if( security.checkPermissionQ( Permission.USER_SETUP ) || security.checkServerAdminQ() )
         {
            return UserAdminPermissionStatus.ALLOWED;
         }
         else
         {
            return UserAdminPermissionStatus.NO_USER_SETUP_PERMISSIONS;
         }
      }
      else if( user.isValid() )
      {
         if( user.isNamedAccount() )
         {
            // On their own named account a user needs USER_SETUP, and server admin rights do not
            // stand in for it. For example, a server admin without USER_SETUP editing their own
            // account gets NO_OWN_USER_SETUP_PERMISSION.
            if( security.getUser().equals( user ) )
            {
               if( security.checkPermissionQ( Permission.USER_SETUP ) )
               {
                  return UserAdminPermissionStatus.ALLOWED;
               }
               else
               {
                  return UserAdminPermissionStatus.NO_OWN_USER_SETUP_PERMISSION;
               }
            }
            else
            {
               // Another named account can be administered only with server admin rights;
               // USER_SETUP alone is not enough.
               if( security.checkServerAdminQ() )
               {
                  return UserAdminPermissionStatus.ALLOWED;
               }
               else
               {
                  return UserAdminPermissionStatus.NO_OTHER_USER_SETUP_PERMISSION;
               }
            }
         }
         else
         {
            // Built-in accounts cannot be administered at all. Only server admins are told that
            // the account is built in, and everyone else gets the ordinary denial.
            if( security.checkServerAdminQ() )
            {
               return UserAdminPermissionStatus.NO_USER_SETUP_FOR_BUILT_IN_USER;
            }
            else
            {
               return UserAdminPermissionStatus.NO_OTHER_USER_SETUP_PERMISSION;
            }
         }
      }
      else
      {
         // An invalid target is reported as missing only to callers with server admin or address
         // book access. Anyone else sees the same denial as for any other user.
         if( security.checkServerAdminQ() || security.checkAccessAddressBookQ())
         {
            return UserAdminPermissionStatus.NO_SUCH_TARGET_USER;
         }
         else
         {
            return UserAdminPermissionStatus.NO_OTHER_USER_SETUP_PERMISSION;
         }
      }
   }
}
