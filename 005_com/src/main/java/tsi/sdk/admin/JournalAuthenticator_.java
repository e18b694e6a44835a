package tsi.sdk.admin;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import tsi.util.Crypt;

/**
 * Authenticates against journal users, accepting either a password or a token produced by setToken
 * for a named account.
 */
public class JournalAuthenticator_ extends AbstractAuthenticator {
    
    /**
     * Puts the Traction Journal authentication token on a SimpleLogin.
     * Returns false for other kinds of login.
     */
    public static final boolean setToken(Login<?> credentials) {
        // Only SimpleLogin can carry a token; the token may be set to null when the principal has
        // no Traction user or is not a named account.
        if (credentials instanceof SimpleLogin) {
            SimpleLogin sl = (SimpleLogin) credentials;
            String useToken = JournalAuthenticator_.getToken( credentials.getPrincipal() );
            sl.setToken(useToken);
            return true;
        }
        
        return false;
    }
    
    private static final String getToken(Principal principal) {
        if (principal == null) {
            return null;
        }
        
        User u = principal.getTractionUser(); 
        if (u != null) {
            // The cast assumes every Traction user reached here is a User_; any other User type
            // throws ClassCastException.
            return JournalAuthenticator_.getAuthenticationToken( (User_) u );
        }
        
        // null is ok, meaning login will want to do something else
        return null;
    }

    /**
     * Returns the encrypted password hash of a named account, or null for any other user.
     */
    private static final String getAuthenticationToken(User_ user) {
        // Only named accounts get a token, so other users never match a presented token and must
        // sign in with a password.
        if (! user.isNamedAccount() ) {
            return null;
        }
        // The meter is ended in finally so a failure in hashing or encryption still closes the
        // measurement.
        long mtr = Meter.passwordGetAuthenticationToken.start();
        try {
            return Crypt.journal_encrypt( user.getPasswordField().hash );
        } finally {
            Meter.passwordGetAuthenticationToken.end(mtr);
        }
    }
    
    @Override
    public void init(UserDirectory manager, GetProperty configurableProperties) {
        super.init(manager, configurableProperties);
        // Registers the "traction" principal type with the directory after the base class has
        // taken the manager and properties.
        manager.registerPrincipalType("traction");
    }
    
    @Override
    public void verifyLogin(TractionRequest tReq, TractionResponse tRes, Login<?> credentials, boolean useSecure) 
        throws UserDirectoryException 
    {
        if (credentials == null) {
            Debug.auth
                .println("JournalAuthenticator.verifyLogin: login == null");
            // A missing login and a missing username both get the same Welcome message, so the
            // caller cannot tell which was absent.
            throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage() );
        }
        
        String userName = credentials.getUsername();
        if (userName == null) {
            Debug.auth
                .println("JournalAuthenticator.verifyLogin: login username == null");
            throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage() );
        }
        
        // The result is used without a null check, so getUser is expected to return an invalid
        // user rather than null for unknown names.
        User_ user = Engine.atoms.getUser(userName);

        if (user.isValid() == false) {    
            onVerifyLoginFailed(tReq, credentials);
            // Returns here so the token and password checks below never run for an invalid user.
            return;
        }
        
        /*
        Verify login.
        If an existing password token is present, use it. Otherwise, test the password.
        */
    
        String token = credentials.getToken();
        // A presented token is compared as is; the enabled check and success recording in the
        // password branch are not repeated for it.
        if (token != null) {
            String comparator = JournalAuthenticator_.getAuthenticationToken( user );
            // equals on the presented token handles a null comparator, which is what non-named
            // accounts produce, by failing the match.
            if (token.equals( comparator )) {
                Debug.auth
                    .println("JournalAuthenticator allowed ",user," via encrypted password token.");
            } else {
                // The method does not return after a failed check, so the final "login ok" line is
                // logged even then unless onVerifyLoginFailed throws.
                onVerifyLoginFailed(tReq, credentials);
            }
        } else {
            // Runs before the password test, so a disabled account is refused even with the right
            // password.
            user.checkAuthenticationEnabledX(tReq, credentials, this);

            String pw = NativeTypeConversion.chars2string(credentials.getPassword());
            if ( user.testPassword(pw) ) {
                Debug.auth
                    .println( "JournalAuthenticator allowed ", user, " via password test." );
                
                recordSuccessfulAuthenticationAttempt(tReq, credentials);
                
                // When signing in with password, put a token on the login
                JournalAuthenticator_.setToken(credentials);
            } else {
                onVerifyLoginFailed(tReq, credentials);
            }
        }
            
        Debug.auth
            .println("JournalAuthenticator.verifyLogin: login ok for user ", 
                 credentials.getUsername());
    }
}
