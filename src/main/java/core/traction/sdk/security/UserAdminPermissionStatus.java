/*
 * Lists the outcomes of a user administration check and turns each one into a boolean or an
 * exception. UserAdminPermission selects a value, then calls isAllowed or throwException.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

public enum UserAdminPermissionStatus
{
   ALLOWED,
   NO_OWN_USER_SETUP_PERMISSION,
   NO_OTHER_USER_SETUP_PERMISSION,
   NO_USER_SETUP_PERMISSIONS,
   NO_USER_SETUP_FOR_BUILT_IN_USER,
   NO_SUCH_TARGET_USER;
   
   public final boolean 
      isAllowed()
   {
      // ALLOWED is the only value that grants access.
      switch( this )
      {
         case ALLOWED:
            return true;
         default:
            return false;
      }
   }
   
   public final void
      throwException( User user,
                      User target )
         throws AuthenticationException, MessageException
   {
      // ALLOWED reaches the default branch and returns without throwing. Each denial maps to its
      // own SecurityExceptionUtil factory, called with the requesting user, the target, both, or
      // neither.
      switch( this )
      {
         case NO_OWN_USER_SETUP_PERMISSION:
            throw
               SecurityExceptionUtil.userAdminOwnNotPermittedException( user );
         case NO_OTHER_USER_SETUP_PERMISSION:
            throw
               SecurityExceptionUtil.userAdminOtherNotPermittedException( user, 
                                                                          target );
         case NO_USER_SETUP_PERMISSIONS:
            throw
               SecurityExceptionUtil.userAdminAnyNotPermittedException( user );
         case NO_USER_SETUP_FOR_BUILT_IN_USER:
            throw
               SecurityExceptionUtil.ineligibleUserAdminException( target );
         case NO_SUCH_TARGET_USER:
            throw
               SecurityExceptionUtil.noSuchUserException();
         default:
            return;
      }
   }
}
