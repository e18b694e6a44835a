package tsi.sdk.admin;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import tsi.util.Crypt;

//---------------------------------------------------------------------------

/**
 * Authenticates journal users, either by password or by a token derived
 * from the user's stored password hash.
 */
public class JournalAuthenticator_ extends AbstractAuthenticator
{
   //========================================================================

   public static final boolean setToken(Login<?> login)
   {
      // Only SimpleLogin can carry a token; for any other login type, false is returned and
      // nothing is set.
      if(login instanceof SimpleLogin)
      {
         final SimpleLogin simpleLogin = (SimpleLogin)login;
         // The token may be null, for example for accounts that are not named accounts, which
         // clears any earlier token.
         final String useToken = getToken(login.getPrincipal());
         simpleLogin.setToken(useToken);

         return true;
      }

      return false;
   }

   //========================================================================

   private static final String getToken(Principal principal)
   {
      if(principal==null) { return null; }

      final User user = principal.getTractionUser();
      return user!=null ? getAuthenticationToken((User_)user) : null;
   }

   /**
    * Returns {@code null} for accounts that aren't named accounts.
    */
   private static final String getAuthenticationToken(User_ user)
   {
      if(!user.isNamedAccount()) { return null; }

      try(Resource runningTimer = Meter.passwordGetAuthenticationToken.getTimer().start())
      {
         // The token is derived from the stored password hash, so changing the password
         // invalidates every token issued before.
         return Crypt.journal_encrypt(user.getPasswordField().hash);
      }
   }

   //========================================================================

   public JournalAuthenticator_(UserDirectory userDirectory, String name)
   {
      super(userDirectory,name);
   }

   //========================================================================

   /**
    * Verify that the login passed in is valid.
    *
    * @param req    Incoming request
    * @param login  Login to verify
    *
    * @throws UserDirectoryException
    *                if the login verification fails
    */
   @Override
   public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login) throws UserDirectoryException
   {
      if(login==null)
      {
         Debug.auth.println("JournalAuthenticator.verifyLogin: login == null");
         throw new UserDirectoryException(null,this,SecurityViolationType.Welcome.getMessage());
      }

      final String userName = login.getUsername();

      if(userName==null)
      {
         Debug.auth.println("JournalAuthenticator.verifyLogin: login username == null");
         throw new UserDirectoryException(null,this,SecurityViolationType.Welcome.getMessage());
      }

      // Unknown names give an invalid user rather than null.
      final User_ user = Engine.atoms.getUser(userName);
      if(!user.isValid())
      {
         onVerifyLoginFailed(req,login); // don't reveal whether the user exists
         // The method returns right after the failure handler, so an invalid user never reaches
         // the token or password checks.
         return;
      }

      final String token = login.getToken();
      // A token present skips the password check and the authentication-enabled check entirely.
      if(token!=null)
      {
         /*
          * Authentication token case
          *
          * Compare the token against a freshly generated one to detect whether the
          * user's password has changed since the token was issued.
          */
         if(token.equals(getAuthenticationToken(user)))
         {
            Debug.auth.println("JournalAuthenticator allowed ", user, " via encrypted password token.");
         }
         else
         {
            /*
             * Different token generated for this user (i.e. password has changed
             * since this token was issued), reject login attempt
             */
            onVerifyLoginFailed(req,login);
         }
      }
      else
      {
         /*
          * Simple password auth case
          */
         user.checkAuthenticationEnabledX(req,login,this); // The user decides whether user name/password authentication is enabled.

         final String pw = login.getPasswordAsString();
         if(user.testPassword(pw))
         {
            Debug.auth.println("JournalAuthenticator allowed ", user, " via password test.");
            recordSuccessfulAuthenticationAttempt(req,login);

            // Password good, set up an authentication token for quick access
            setToken(login);
         }
         else
         {
            onVerifyLoginFailed(req,login);
         }
      }

      // This is reached after the failure handler too; the message does not prove success when
      // onVerifyLoginFailed returns without throwing.
      Debug.auth.println("JournalAuthenticator.verifyLogin: login ok for user ", login.getUsername());
   }

   //========================================================================
}
