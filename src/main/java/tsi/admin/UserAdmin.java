/*
 * Validates user names and checks logins for user administration. getUserNameError trims a name
 * and returns the first failing rule as a typed error, whose message comes from core i18n
 * resources. checkPassword tries the owner login against the license before falling back to the
 * current auth provider. Owner checks compare the journal's owner key with the license's owner
 * keys, and the account-limit helpers compare the license's limit with the active user count.
 */
package tsi.admin;

import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.http.ResponseWriteFailureMessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.admin.UserManager;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthException;
import tsi.auth.AuthProviderSet;
import tsi.auth.LoginException;
import tsi.auth.LoginExceptionUtil;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class UserAdmin {

    /**
     * Each type names a core message resource that receives the user name as its only argument;
     * NONE has no resource, so its message is null.
     */
    public enum UserNameErrorType {
        EMPTY("setting_user_username_error_message_empty"),
        INVALID_CHARACTERS("setting_user_username_error_message_invalid_characters"),
        RESERVED("setting_user_username_error_message_reserved"),
        COLLISION("setting_user_username_error_message_collision"),
        NONE(null);

        private final String coreMsgResourceName;

        UserNameErrorType(String coreMsgResourceName) {
            this.coreMsgResourceName = coreMsgResourceName;
        }

        public String getError(String userName) {
            if (coreMsgResourceName == null) {
                return null;
            } else {
                return i18n.core(coreMsgResourceName, new String[] {userName});
            }
        }
    }

    /**
     * Pairs an error type with the trimmed name; in this class, only getUserNameError creates one.
     */
    public final static class UserNameError {

        private final UserNameErrorType type;
        private final String userName;

        private UserNameError(UserNameErrorType type, String userName) {
            this.type = type;
            this.userName = userName;
        }

        public final UserNameErrorType getType() {
            return type;
        }

        public final String getMessage() {
            return type.getError(userName);
        }
    }

    public static UserNameError getUserNameError(String userName, int changeUserId) {
        // changeUserId > 0: the user being renamed, whose own name is not a collision
        userName = StringUtils.trimToNull(userName);

        if (userName == null) {
            return new UserNameError(UserNameErrorType.EMPTY, null);
        } else if (UserManager.ILLEGAL_USERNAME_CHARS.matcher(userName).find()) {
            return new UserNameError(UserNameErrorType.INVALID_CHARACTERS, userName);
        } else if (userName.equalsIgnoreCase("Owner")
                || userName.equalsIgnoreCase("(super)")
                || userName.equalsIgnoreCase("Visitor")) {
            return new UserNameError(UserNameErrorType.RESERVED, userName);
        }

        final User_ test = Engine.atoms.getUser(userName);
        // An existing valid user collides unless changeUserId is positive and equals that user's
        // id. For example, renaming user 7 to its own current name passes, but any other id, or 0,
        // gives a collision.
        if (test.isValid()) {
            if (changeUserId <= 0 || test.getId() != changeUserId) {
                return new UserNameError(UserNameErrorType.COLLISION, userName);
            }
        }
        // A name with no error still gets an object, of type NONE with a null message.
        return new UserNameError(UserNameErrorType.NONE, null);
    }

    public static boolean checkPassword(String user, String password, TsiServletRequest req) {
        // The owner password is tried first, so a successful Owner login never reaches the auth
        // provider; otherwise any AuthException from the provider means false.
        if (checkOwnerLoginQ(user, password)) {
            return true;
        }
        try {
            AuthProviderSet.getCurrentProvider().checkLogin(new SimpleLogin(user, password, req.getClientCertificate()), req);
            return true;
        } catch (AuthException ae) {
            return false;
        }
    }

    public static void denyAccessForceLogin(TsiServletRequest req, TsiServletResponse res, User_ user) {
        try {
            // Redirects into the access-denied login flow for the given user's name, with no
            // password; a write failure becomes ResponseWriteFailureMessageException.
            LoginExceptionUtil.accessDeniedException(new SimpleLogin(user.getName(), null)).sendRedirect(req, res);
        } catch (IOException e) {
            throw new ResponseWriteFailureMessageException(e);
        }
    }

    //==============================================================================
    // owner password verification methods
    //==============================================================================

    private static enum OwnerPasswordTestResult {OK, NO_OWNER_LICENSE_KEYS, JOURNAL_OWNER_KEY_NOT_IN_LICENSE_OWNER_KEYS, WRONG_PASSWORD;}

    private final static OwnerPasswordTestResult checkOwnerPassword (String pw) {
		final JournalInfo<?> ji = ServerAdmin.getDbList().getCurrent();
        final CLicenseInfo li = ServerAdmin.getLicenseInfo();

		final String ownerKey = ji.getCreationDetails().getOwnerKey();    
		final List<String> ownerKeys = li.getOwnerKeys();

		// The checks run in order: missing license owner keys, then a journal owner key absent
		// from those keys, then the password itself. A journal with no owner key skips the second
		// check.
		if (ownerKeys == null) {
		    return (OwnerPasswordTestResult.NO_OWNER_LICENSE_KEYS);
		} else if (ownerKey != null && !ownerKeys.contains(ownerKey)) {
            return (OwnerPasswordTestResult.JOURNAL_OWNER_KEY_NOT_IN_LICENSE_OWNER_KEYS);    
    	} else if (li.checkOwnerPassword(pw)) {
            return (OwnerPasswordTestResult.OK);
    	} else {
            return (OwnerPasswordTestResult.WRONG_PASSWORD);
    	}
	}

    public final static boolean checkOwnerLoginQ(String name, String pw) {
      	// Only the name Owner, in any case, goes on to the password check; name must not be null.
      	if ( ! name.equalsIgnoreCase("Owner")) {
            return(false);
        }
        return (checkOwnerPasswordQ(pw));
    }
    
    public final static boolean checkOwnerPasswordQ (Login<?> login) {
        return(checkOwnerPasswordQ(AbstractLogin.getPasswordAsString(login)));
    }        

    public final static boolean checkOwnerPasswordQ (String pw) {
		// Reduces the four outcomes to a boolean, so callers cannot tell which check failed.
		switch (checkOwnerPassword(pw)) {
            case OK: return(true); 
            default: return(false); 
        }            
	}

	public final static void checkOwnerPasswordX (Login<?> login, String pw) throws LoginException {
		// Every failure throws the same bad-owner-password exception; only the logged warning
		// tells the causes apart.
		switch (checkOwnerPassword(pw)) {
            case OK: 
                break; 
            case NO_OWNER_LICENSE_KEYS: {
                Debug.logWarning("Owner login failed: the license does not contain any owner license keys.");
                throw (LoginExceptionUtil.badOwnerPasswordException(login));
            }
            case JOURNAL_OWNER_KEY_NOT_IN_LICENSE_OWNER_KEYS: {
                Debug.logWarning("Owner login failed: the journal owner key is not in the license owner keys.");
                throw (LoginExceptionUtil.badOwnerPasswordException(login));
            }
            case WRONG_PASSWORD: {
                Debug.logWarning("Owner login failed: the wrong password was supplied.");
                throw (LoginExceptionUtil.badOwnerPasswordException(login));
            }
        }                                
	}

    //==============================================================================
    // user counting (license) methods
    //==============================================================================

     /** 
	 * Returns true if the current license allows more active accounts.
	 */
    public final static boolean licenseAllowsMoreActiveAccounts() {
        final CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
        // Without an account limit the answer is always true. With a limit of 10 accounts and 10
        // active users, no more are allowed.
        if (licenseInfo.hasAccountLimit()) {  
            if (Engine.admin.getUserManager().getUserCount().getActive() >= licenseInfo.getNumAccounts()) {
                return false; // not allowed
            }
        }
        return true; // allowed
    }

    public final static int getAdditionalAllowedActiveAccounts(){
        final CLicenseInfo li = ServerAdmin.getLicenseInfo();
        if (li.hasAccountLimit()) {
            // Example: a limit of 25 with 20 active users gives 5; the result drops below zero if
            // the active count exceeds the limit.
            return li.getNumAccounts() - Engine.admin.getUserManager().getUserCount().getActive();
        } else { 
            return Integer.MAX_VALUE; // effectively unlimited
        }
    }
}
