/*
 * Defines how logins are created, found in a request, stored for a given duration, prompted for
 * and removed. Default methods cover optional capabilities and report fixed answers unless an
 * implementation overrides them. The duration constants are the special values passed to setLogin.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.FormattedMessage;

import java.io.IOException;

import javax.servlet.http.HttpSession;

public interface LoginManager
extends UserDirectoryComponent
{
   // constants to define how the login should behave (time etc)
   public static final long DURATION_SESSION = 0;
   /**
    * Zero and the negative sentinels select session-bound, IP-bound, remembered or ignored
    * behavior instead of a real duration.
    */
   public static final long DURATION_SESSION_IP_ADDRESS = -100;
   public static final long DURATION_REMEMBER = -1;
   public static final long DURATION_REMEMBER_IP_ADDRESS = -2;
   public static final long DURATION_IGNORE = -99;
   public static final String REALM_NAME = "Traction";
   /**
    * Expands to the HTTP Basic challenge value Basic realm="Traction", with the realm name in
    * quotes.
    */
   public static final String WWW_AUTHENTICATE_HEADER_VALUE_BASIC =
         "Basic realm=\"" + REALM_NAME + "\"";

   //
   // implements UserDirectoryComponent
   //

   @Override
   public default String getName ()
   {
      return "login_manager";
   }

   //
   // public API
   //

      //
      // creation
      //

   public Login<?> createLogin
   (final TractionRequest req,
    final String user,
    final char[] password,
    final ClientCertificate certificate);

      //
      // queries & derived attributes
      //

   public boolean keepLogin
   (final TractionRequest req, final TractionResponse res, final User user);

      //
      // finds <Login> instances
      //

   public Login<?> findLogin (final TractionRequest req, final TractionResponse response)
   throws UserDirectoryException;

      //
      // moves <Login> instances
      //

   public default Login<?> getRevalidatedLogin
   (final TractionRequest req, final TractionResponse res, final HttpSession session,
    final Login<?> loginFromThisSession)
   throws UserDirectoryException
   {
      // The default returns the session's login unchanged and does not check it again.
      return loginFromThisSession;
   }
   public void promptLogin
   (final TractionRequest req,
    final TractionResponse res,
    final Login<?> invalidLogin,
    final FormattedMessage loginMessage,
    final String afterLoginDestinationUrl)
   throws UserDirectoryException,
          IOException;

      //
      // changes <Login> instances
      //

   public void setLogin
   (final TractionRequest req,
    final TractionResponse res,
    final Login<?> login,
    final long duration)
   throws UserDirectoryException,
          IOException;

   public void removeLogin
   (final TractionRequest req,
    final TractionResponse res)
   throws UserDirectoryException,
          IOException;

   //
   // properties
   //

   public default boolean requiresKeepAlive ()
   {
      return false;
   }
   public default boolean getSupportsManualSignInAndOut ()
   {
      // By default, manual sign-in and sign-out are reported as supported.
      return true;
   }
   public default boolean allowsJournalAuthenticationForExternallyManagedAccounts ()
   {
      return false;
   }

   public default boolean canHandleLogin
   (final TractionRequest req, final Login<?> login)
   {
      // The default accepts every login for every request.
      return true;
   }
}
