/*
 * Resolves which user a single login attempt on one request stands for, and caches the outcome so
 * later getResult calls return the same user or rethrow the same exception. getResult runs
 * computeResult once. getLoggedInUser picks a base user (owner, visitor or special key, or a
 * password check with an email-address fallback), enforces the webdav-port rule, finishes email
 * and one-time-password logins, and lets the provider adjust the result. It then either validates
 * an existing user or remaps or creates one for a login with no valid user. The provider, request
 * and original login are fixed at construction and read by every step, and status checks report
 * failure by throwing typed exceptions that reach the caller through getResult.
 */
package tsi.auth;

import com.google.common.collect.ImmutableList;
import com.bralatix.ajax.AjaxRPC;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.AbstractLogin;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserPrincipalCollisionException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.admin.AbstractProfilePictureManager;
import core.traction.journal.atom.User_;
import core.traction.sdk.util.InvitationUtil;
import core.traction.sdk.util.OTPUtil;
import core.traction.sdk.util.UserLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.admin.security.ServerPort;
import tsi.auth.pluggable.SecureAuthBypass;
import tsi.http.TsiServletRequest;
import tsi.sdk.admin.JournalAuthenticator_;
import tsi.util.ThreadUtil;

/**
 * This class provides support of retrieving LoggedInUser for a specific Login.
 */
final class UserLoginAttempt {
    
    /**
     * Verifiers tried in list order for Visitor logins. The first one whose verification yields a
     * non-null user wins, so an invitation match takes priority over an OTP match.
     */
    private static final List<SpecialKeyBasedLoginMethod>   SPECIAL_KEY_BASED_LOGIN_METHODS =
            ImmutableList.of(
                    InvitationUtil::verifyInvitation,
                    OTPUtil::verifyOTP);
    
    /**
     * Each call builds a fresh attempt with no cached result, so nothing computed for one request
     * carries over to another.
     */
    public static final UserLoginAttempt createInstance(AuthProvider authProvider, TsiServletRequest req, Login<?> originalLogin)
    {
        return new UserLoginAttempt(authProvider, req, originalLogin);
    }

    private final AuthProvider  authProvider;
    private final TsiServletRequest req;
    private final Login<?> originalLogin;
    
    private UserLoginAttempt(AuthProvider authProvider, TsiServletRequest req, Login<?> originalLogin)
    {
        this.authProvider = authProvider;
        this.req = req;
        this.originalLogin = originalLogin;
    }
    
    /**
     * Null until the first getResult call, then holds either the user or the captured exception. A
     * failing attempt therefore throws the same exception object on every later call instead of
     * re-running the login checks.
     */
    private Result  result;
    
    public final LoggedInUser getResult() throws AuthException
    {
        if(result==null) {
            result = computeResult();
        }
        return result.get();
    }
    
    /**
     * Only AuthException and RuntimeException are captured into a Result; an Error propagates and
     * leaves result null, so a later getResult call computes again.
     */
    private final Result computeResult()
    {
        try {
            LoggedInUser loggedIn = getLoggedInUser();
            return new SuccessfulResult(loggedIn);
        } catch(AuthException e) {
            return new AuthExceptionResult(e);
        } catch(RuntimeException e) {           
            return new OtherExceptionResult(e);
        }
    }
    
    /**
     * The webdav-port check runs before the type-specific steps, so a non-bypass login on that
     * port fails before an OTP is consumed or a stored login is rewritten.
     */
    private final LoggedInUser getLoggedInUser() throws AuthException
    {
        LoggedInUser loggedIn = getBasicUser();
        
        // requests on the webdav port must use the secure bypass login, else not found
        checkWebdavPortSecureAuthBypassOnlyX(loggedIn);

        switch(loggedIn.getType()) {
        // An email-address login is stored again under the account's own login with its existing
        // duration, then retyped NORMAL so this runs only once. If storing fails, the error is
        // logged and the type stays NORMAL_WITH_EMAIL_ADDRESS.
        case NORMAL_WITH_EMAIL_ADDRESS: //update login (so we will only do this once!)
            try {
                Login<?> login = loggedIn.getLogin();
                authProvider.setOrRemoveLogin(req, req.getResponse(), login, login.getDuration()); //set with same duration
                loggedIn = loggedIn.withNewType(LoginType.NORMAL);
            } catch (IOException e) {
                Debug.logError(e, "Failed to update login (logged in with email address) "+ObjectsUtil.safeToString(originalLogin));
            }
            break;
        case ONE_TIME_PASSWORD:
            try {
                // The OTP is consumed before the login proceeds; if that fails the attempt aborts
                // with a runtime exception instead of accepting the OTP login.
                OTPUtil.consumeOTP(loggedIn.getUser());
            } catch (IOException | SettingsChangeException e) {
                Debug.logError(e, "Failed to consume OTP for "+loggedIn.getUser());
                throw new TractionRuntimeException();
            }
            JournalAuthenticator_.setToken(loggedIn.getLogin());
            break;
        default:
            break;
        }

        // Provider adjustments run before the validity branch, so the checks below see the
        // adjusted user and login.
        loggedIn = onLoggedInUser(loggedIn);

        Debug.auth.println("getUser: user=", loggedIn.getUser(), " for ",
          originalLogin.getUsername());

        if(loggedIn.hasValidUser()) {
            checkValidUserX(loggedIn);
        } else {
            loggedIn = modifyInvalidUser(loggedIn);
        }
        return loggedIn;
    }

    /**
     * Branches on the user name, ignoring case. "Owner" takes the owner path only when the
     * provider allows owner login for this request, otherwise it falls through to the password
     * check. "Visitor" first tries the special key verifiers, then becomes the visitor user, typed
     * SECURE_BYPASS when the bypass check allows it and NORMAL otherwise.
     */
    private final LoggedInUser getBasicUser() throws AuthException
    {        
        String userName = originalLogin.getUsername();
        String pw = AbstractLogin.getPasswordAsString(originalLogin);

        if (authProvider.allowOwner(req) && userName.equalsIgnoreCase("Owner")) {
            Debug.auth.println("getUser: owner login");
            UserAdmin.checkOwnerPasswordX(originalLogin, pw);
            return LoggedInUser.forUser(
                    Engine.atoms.getOwnerUser(),
                    originalLogin,
                    LoginType.OWNER);
        } else if (userName.equalsIgnoreCase("Visitor")) {
            
            LoggedInUser    special = getSpecialLoggedInUser();
            if(special!=null) {
                return special;
            }

            return LoggedInUser.forUser(
                    Engine.atoms.getVisitorUser(),
                    originalLogin,
                    SecureAuthBypass.check(originalLogin, req).isAllowed()?
                            LoginType.SECURE_BYPASS :
                            LoginType.NORMAL);
        } else {
            Debug.auth.println("getUser: checkPassword for ", originalLogin);

            try {
                // The provider decides the login type, and the user is then looked up by the
                // login's user name.
                LoginType   tp = authProvider.checkLogin(originalLogin, req);
                return  LoggedInUser.forUser(
                        Engine.atoms.getUser(originalLogin.getUsername()),
                        originalLogin,
                        tp); 
            } catch(AuthException ae) {                        
                // The email fallback applies only when '@' appears after the first character (a
                // name starting with '@' gives index 0 and fails the test) and the current user
                // directory allows email logins; otherwise the original exception is rethrown.
                if (userName.indexOf('@') > 0 && AuthProvider.getCurrentUserDirectory().allowLoginByEmailAddress()) { //probably email login
                    User_ user = getUserFromPossibleEmailAddress(userName);
                    long originalDuration = originalLogin.getDuration();
                    // The login is rebuilt for the user found by email, and the original duration
                    // is set on it explicitly before the password is checked again.
                    Login<?> login = originalLogin.toSimpleAsUser(user);
                    login.setDuration(originalDuration);
                    
                    LoginType   tp = authProvider.checkLogin(login, req);
                    // Only NORMAL is retyped; other types from the second check are kept. If this
                    // second checkLogin throws, its exception propagates instead of the first one.
                    if(tp==LoginType.NORMAL) { //convert to login with email address so that we will reset to simple login later
                        tp = LoginType.NORMAL_WITH_EMAIL_ADDRESS;
                    }
                    return LoggedInUser.forUser(user, login, tp);
                }
                
                throw ae;
            }
        }
    }
    
    /**
     * When auth debugging is on, a thread dump is written before the warning. The request fails as
     * not found instead of with an auth error.
     */
    private final void checkWebdavPortSecureAuthBypassOnlyX(LoggedInUser loggedIn)
    {
        // all requests on the webdav port must be secure bypass
        if(loggedIn.getType()!=LoginType.SECURE_BYPASS
                && ServerPort.isWebdavPort(req.getPort())) {
            if(Debug.auth.enabled()) {
                ThreadUtil.dumpThreads(Debug.auth);
            }
            Debug.logWarning("Request made on port "+req.getPort().getPort()+" but not using SecureAuthBypass for user="+loggedIn.getUser()+" (SecureAuthBypass.isKey="+SecureAuthBypass.isKey(loggedIn.getLogin().getPasswordAsString())+")");
            throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
        }
    }
    
    /**
     * During webdav migration the user is returned untouched. A bypass login marks the request and
     * routes its logging to the webdav channel. Every other login goes through the provider's
     * adjustment.
     */
    private final LoggedInUser onLoggedInUser(LoggedInUser loggedIn) throws AuthException
    {
        if(authProvider.isWebdavMigration()) {
            return loggedIn;
        } else if(loggedIn.getType()==LoginType.SECURE_BYPASS) {
            //tell request to ignore checks if type is secure bypass
            req.wasSecureAuthBypass = true;
            req.setLogWriter(Debug.webdav);

            return loggedIn;
        } else {
            return authProvider.adjustLoggedInUser(req, loggedIn);
        }
    }
    
    /**
     * Returns null when no verifier yields a user, which sends the Visitor branch on to the plain
     * visitor user.
     */
    private final LoggedInUser  getSpecialLoggedInUser() throws AuthException
    {
        for(SpecialKeyBasedLoginMethod method: SPECIAL_KEY_BASED_LOGIN_METHODS) {
            LoggedInUser    loggedInUser = method.verify(authProvider, req, originalLogin).getLoggedInUser();
            if(loggedInUser!=null) {
                return loggedInUser;
            }
        }
        return null;
    }
    
    /**
     * The checks run in this order and the first failure throws, so an inactive account is
     * reported before any principal, invitation or password-change problem.
     */
    private final void  checkValidUserX(LoggedInUser loggedIn) throws AuthException
    {
        checkUserActiveX(loggedIn);
        checkUserAndLoginPrincipalMatchX(loggedIn);
        checkInvitationStatusX(loggedIn);
        
        checkPasswordChangeRequiredStatusX(loggedIn);
    }
    
    /**
     * First tries to map the login's principal to an existing user. On success the stored login is
     * rewritten for that user with the IGNORE duration and the result is typed NORMAL; if storing
     * fails, the error is logged and the second stage runs. The second stage rejects the login
     * when an existing account is required, and otherwise creates a user from the principal. With
     * no principal, the login is returned unchanged.
     */
    private final LoggedInUser  modifyInvalidUser(LoggedInUser loggedIn) throws AuthException
    {
        /*
         * check if this login should be updated to use a different user
         */
        Principal principal = loggedIn.getLogin().getPrincipal();
        if(principal!=null) { //see if we can find an associated user
            User_ matchingUser = (User_) principal.getTractionUser();
            if (matchingUser!=null) { //perform shallow copy of login but associate with the new user
                Login<?> login = loggedIn.getLogin();
                Debug.auth.println("Updating login via user name "+login.getUsername()+" with principal "+principal+" with associated user account name "+matchingUser.getName()+".");
                Login<?> updatedLogin = login.toSimpleAsUser(matchingUser);
                updatedLogin.setPrincipal(principal); //also make sure to set the principal.
                try {
                    authProvider.setOrRemoveLogin(req, req.getResponse(), updatedLogin, LoginDuration.IGNORE.value);  //leave login as is!
                    return LoggedInUser.forUser(matchingUser, login, LoginType.NORMAL);
                } catch (IOException io) {
                    Debug.logInfo(Debug.auth, io, "Failed to set updated Login " + ObjectsUtil.safeToString(updatedLogin));
                }
            }
        }
        
        /*
         * check if this login should map to a new user
         */
        if(!loggedIn.hasValidUser()) {
            Login<?> login = loggedIn.getLogin();
            // The required-account setting takes precedence, so no account is created even when a
            // principal is present.
            if (authProvider.getRequireExistingAccount()) {
                throw LoginExceptionUtil.badCredentialsException(login);
            } else if(principal!=null) {

                Debug.auth.println("Attempting to create a new user account for login user name ", login.getUsername(), " with principal ", principal, "."); 

                String userName = principal.getDefaultAccountName();

                try {
                    User_ newUser = authProvider.createNewUser(userName, null/* no password*/, principal, req);
                
                    Login<?> useLogin = login; 
                    // The stored login is rewritten only when the new account's name differs from
                    // the login name, ignoring case, and it keeps the original duration. If the
                    // write fails, the original login is kept and the error is logged.
                    if(!newUser.getName().equalsIgnoreCase(useLogin.getUsername())) {
                        Login<?> updatedLogin = useLogin.toSimpleAsUser(newUser);
                        updatedLogin.setDuration(useLogin.getDuration()); // preserve login duration from the original login
                        try {
                            authProvider.setOrRemoveLogin(req, req.getResponse(), updatedLogin, updatedLogin.getDuration());
                            useLogin = updatedLogin;
                        } catch ( IOException io ) {
                            Debug.logInfo(Debug.auth, io, "Failed to set the Login " + ObjectsUtil.safeToString(login));
                        }
                    }

                    return LoggedInUser.forUser(newUser, useLogin, LoginType.NORMAL);
                } catch (UserPrincipalCollisionException e) {
                    // Another thread created the account for this principal first, so this attempt
                    // ends with the welcome exception instead of a second account.
                    Debug.logWarning(Debug.auth, e, "A user "+userName+" was going to be automatically created for the principal " + principal + " but was automatically created in another thread.");
                    throw LoginExceptionUtil.welcomeException();
                } catch (UserCreationException e) {
                    // Any other creation failure becomes an unchecked exception, which
                    // computeResult caches as OtherExceptionResult.
                    throw new TractionRuntimeException(e);
                }
            }
        }
        
        return loggedIn;
    }
      
    /**
     * An inactive user is rejected except during webdav migration or for a bypass login; in those
     * cases the login goes on with the inactive account.
     */
    private final void  checkUserActiveX(LoggedInUser loggedIn) throws LoginException {
        User_ user = loggedIn.getUser();
        if(user.isActive()) {
            return;
        }
        
        Debug.auth.println("getUser: inactive account ", user);

        if (!authProvider.isWebdavMigration() && loggedIn.getType()!=LoginType.SECURE_BYPASS) {
            throw LoginExceptionUtil.inactiveUserException(loggedIn.getLogin(), user);
        }
    }
    
    private final void  checkUserAndLoginPrincipalMatchX(LoggedInUser loggedIn) throws LoginException {
        Principal userPrincipal = loggedIn.getUser().getPrincipalImpl();
        Principal loginPrincipal = loggedIn.getLogin().getPrincipal();
        // check for a colliding user name but if the principals do not match.
        if (!principalsMatch(userPrincipal, loginPrincipal)) {
            // A home account with the same account name, but doesn't have
            // the same principal.
            Debug.logWarning("Attempt to login with name collision!");
            // Both principals are non-null here, because principalsMatch returns false only when
            // both are set and unequal.
            Debug.logWarning("TeamPage user " + loggedIn.getUser()
                    .getName() + " is assigned principal " + userPrincipal.getEncoding());
            Debug.logWarning("Login with same name has principal " + loginPrincipal.getEncoding());
            throw LoginExceptionUtil.ambiguousPrincipalException(loggedIn.getLogin());
        }
    }
        
    private final void  checkInvitationStatusX(LoggedInUser loggedIn) throws AuthException {
        // For an invitation login, a user who already finished the welcome is turned away.
        // Otherwise the request must be one of those allowed before the invitation is completed.
        if(loggedIn.getType()==LoginType.INVITATION && !authProvider.isWebdavMigration()) {
            User_ user = loggedIn.getUser();
            if(user.getUserDataInterpreter().invitationWelcomeCompleted()) {
                throw LoginExceptionUtil.welcomeException(loggedIn.getLogin());
            } else if(requireCompleteInvitation(user, req)) {
                throw new CompleteInvitationException(user);
            }
        }
    }
        
    private final void  checkPasswordChangeRequiredStatusX(LoggedInUser loggedIn) throws AuthException {
        User_ user = loggedIn.getUser();
        // Most users lack this flag, so the request inspection below is skipped for them.
        if (!user.getUserDataInterpreter().passwordChangeRequiredAtNextInteractiveLogin()) { //short circuit stuff below
            return;
        }
        
        // A required password change blocks the login, except during webdav migration, for
        // bypass logins, and for the requests listed in
        // isAllowedWhenPasswordChangeIsRequired.
        if (authProvider.isWebdavMigration() || (
                loggedIn.getType()==LoginType.SECURE_BYPASS ||
                isAllowedWhenPasswordChangeIsRequired())) {
            return;
        }

        throw new PasswordChangeRequiredException(user);
    }

    /**
     * A missing principal on either side counts as a match. Only two non-null principals that are
     * not equal fail.
     */
    private final boolean principalsMatch(Principal userPrincipal, Principal loginPrincipal)
    {
        if (userPrincipal != null && loginPrincipal != null) {
            return userPrincipal.equals(loginPrincipal);
        } else {
            return true;
        }
    }

    /**
     * The fast-mode resource is closed by try-with-resources, also when an exception is thrown.
     * Zero matches map to the visitor user only when the provider, the server setting and the
     * authenticator all allow it, and are bad credentials otherwise. One match is that user. Two
     * or more raise an ambiguity error listing the candidates.
     */
    private final User_ getUserFromPossibleEmailAddress(String possibleEmailAddress) throws LoginException {
        try (Resource fastMode = ThreadLocalData.startFastMode()) {
            Set<User_> users = UserLookup.getUsersFromDirectoryEmailFind(possibleEmailAddress);
            switch(users.size()) {
            case 0:
                if (authProvider.getUnknownEmailIsVisitor() &&
                        ServerAdmin.getAllowVisitorLogin(authProvider, req) &&
                        AuthProvider.isVisitorAllowedByAuthenticator()) {
                    return Engine.atoms.getVisitorUser();
                }
                throw LoginExceptionUtil.badCredentialsException(originalLogin);
            case 1:
                User_  unique = users.iterator().next();
                Debug.auth.println(possibleEmailAddress, " -> ", unique);
                return unique;
            default:
                throw LoginExceptionUtil.ambiguousEmailException(originalLogin, new ArrayList<>(users), authProvider);
            }
        }
    }  
    
    /**
     * A request with a handler parameter passes only when that handler is "auth". With no handler,
     * the type decides: login and logout pass, ajaxrpc defers to the per-method rule, and any
     * other type, including an empty one, is blocked.
     */
    private final boolean isAllowedWhenPasswordChangeIsRequired(){
        
        String handlerName = SimpleProperties.loadString(req.getDataParser(),"handler", null);
        if( handlerName != null ) {
            if( "auth".equals( handlerName )) {
                return true;
            }
            return false;
        }
        
        switch(SimpleProperties.loadTrimmedOrEmpty(req.getDataParser(), "type")) {
        case "ajaxrpc": //add support for certain methods that need to work
            return AjaxRPC.isMethodOkayToByPassWithPasswordChange(req.getDataParser());
        case "logout":
        case "login": //always support these methods
            return true;
        }
        return false;
    }
    
    /**
     * Returns true when the request must be blocked until the invitation is completed. The welcome
     * and profile picture views pass when no handler is requested, a null URI is blocked, and the
     * API prefix and the picture edit paths pass.
     */
    private final boolean requireCompleteInvitation(User_ verifiedInvitedUser, TsiServletRequest req ) {

        //allow the invitation welcome and profile picture views when no handler is requested
        if(req.getRequestedHandler()==null) {
            String type = req.getRequestedViewType();        
            if("welcome".equals(type) || "profilepictures".equals(type)) {
                return false;
            }
        }

        String reqUri = req.getRequestURI();
        if (reqUri == null) {
            return true;
        }

        //support API

        if ( reqUri.startsWith( "/db/" )) {
            return false;
        }

        //support profile picture

        //support user personal picture
        String pictureEditPath = "/"+AbstractProfilePictureManager.getDisplayTypeURLPath(ProfilePicture.DisplayType.EDIT)+"/";
        // The personal edit path embeds the user's id. For an id of 42 it is
        // "/traction/profile/42" followed by the edit path, while the shared path below uses -1
        // instead of an id.
        String personalPicturesEditPath = "/traction/profile/" + verifiedInvitedUser.getId() + pictureEditPath;
        if ( reqUri.startsWith( personalPicturesEditPath )) {
            return false;
        }

        //support shared picture
        String sharedPicturesEditPath = "/traction/profile/-1"  + pictureEditPath;
        if(reqUri.startsWith(sharedPicturesEditPath)) {
            return false;
        }

        return true;
    }

    /**
     * Captured outcome of the login computation, so that getResult returns the user or rethrows
     * the same exception on each call.
     */
    private static interface   Result
    {
        LoggedInUser	get() throws AuthException;
    }
    
    private static final class	SuccessfulResult implements Result
    {
        private final LoggedInUser	loggedIn;
        
        private SuccessfulResult(LoggedInUser loggedIn)
        {
            this.loggedIn = loggedIn;
        }
        
        @Override
        public final LoggedInUser get()
        {
            return loggedIn;
        }
    }
    
    private static final class	AuthExceptionResult implements Result
    {
        private final AuthException e;
        
        private AuthExceptionResult(AuthException e)
        {
            this.e = e;
        }
        
        @Override
        public final LoggedInUser get() throws AuthException
        {
            // Rethrows the stored exception itself, not a copy, so the stack trace comes from the
            // first computation.
            throw e;
        }
    }
    
    private static final class	OtherExceptionResult implements Result
    {
        private final RuntimeException  e;
        
        private OtherExceptionResult(RuntimeException e)
        {
            this.e = e;
        }
        
        @Override
        public final LoggedInUser get() throws AuthException
        {
            // A RuntimeException needs no declaration, so it is rethrown unchecked through the
            // same get signature.
            throw e;
        }
    }

}
