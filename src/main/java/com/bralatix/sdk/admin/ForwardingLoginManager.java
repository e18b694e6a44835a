/*
 * Passes each LoginManager method it overrides to the object returned by delegate(), so a subclass
 * can change single steps of login handling. getName and getUserDirectory forward through
 * ForwardingUserDirectoryComponent. The interface's other default methods are not overridden here:
 * getRevalidatedLogin, requiresKeepAlive, getSupportsManualSignInAndOut,
 * allowsJournalAuthenticationForExternallyManagedAccounts and canHandleLogin. A wrapper therefore
 * answers those from LoginManager's defaults, not from the delegate.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

/**
* This wraps {@link LoginManager} and forwards all its methods to the
*    wrapped instance.
*/
public abstract class ForwardingLoginManager
extends ForwardingUserDirectoryComponent
implements LoginManager
{
   // implements ForwardingObject
   @Override
   protected abstract LoginManager delegate ();

   //
   // implements LoginManager
   //

   @Override
   public Login<?> createLogin
   (final TractionRequest req,
    final String user,
    final char[] password,
    final ClientCertificate certificate)
   {
      // The password array reference is handed on as is, so the delegate works on the caller's
      // array.
      return delegate().createLogin(req, user, password, certificate);
   }
   @Override
   public boolean keepLogin
   (final TractionRequest req,
    final TractionResponse res,
    final User user)
   {
      return delegate().keepLogin(req, res, user);
   }
   @Override
   public Login<?> findLogin
   (final TractionRequest req, final TractionResponse res)
   throws UserDirectoryException,
          ViewCompleteException,
          MessageException
   {
      return delegate().findLogin(req, res);
   }
   @Override
   public void promptLogin
   (final TractionRequest req,
    final TractionResponse res,
    final Login<?> login,
    final FormattedMessage loginMessage,
    final String afterLoginURL)
   throws UserDirectoryException,
          IOException
   {
      delegate().promptLogin(req, res, login, loginMessage, afterLoginURL);
   }
   @Override
   public void setLogin
   (final TractionRequest req,
    final TractionResponse res,
    final Login<?> login,
    final long duration)
   throws UserDirectoryException,
          IOException,
          UnsupportedOperationException
   {
      // The duration is passed unchanged, including the negative sentinel values defined in
      // LoginManager.
      delegate().setLogin(req, res, login, duration);
   }
   @Override
   public void removeLogin
   (final TractionRequest req, final TractionResponse res)
   throws UserDirectoryException,
          IOException,
          ViewCompleteException
   {
      delegate().removeLogin(req, res);
   }
}
