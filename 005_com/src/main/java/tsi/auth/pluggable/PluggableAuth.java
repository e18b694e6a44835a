/*
 * Authenticates requests against a pluggable UserDirectory. It first resolves the request's Login,
 * either from a user:password override or from the directory's LoginManager, falling back to a
 * visitor. It then verifies that Login through the Authenticator and requires the LOGIN
 * permission, demoting a principal to the visitor where that is allowed. LoginManager,
 * Authenticator and PermissionsManager come through the request's PluggableAuthCache, or through a
 * fresh cache when there is no request. The directory flags are read once in the constructor. The
 * WebDAV-migration flag is the only mutable field, and once set it limits checkLogin to secure
 * bypass logins.
 */
package tsi.auth.pluggable;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;
import core.traction.journal.admin.acl.AclProvider;
import core.traction.journal.atom.User_;
import core.traction.sdk.admin.NewUser_;
import core.traction.sdk.util.InvitationUtil;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.auth.LoggedInUser;
import tsi.auth.LoginExceptionUtil;
import tsi.auth.LoginType;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.admin.acl.AclPermissionsManager;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionUser;
import tsi.view.URLgen;
import tsi.view.URLspec;

public class PluggableAuth extends AuthProvider {

    public static final char USER_PW_TOKEN_SEPARATOR_CHAR = ':';

    private static final String TRACTION_GWT_VIEW = "/traction/gwt/view?";

    private final UserDirectory directory;

    private final boolean forceVisitorLogin;

    private final boolean unknownEmailIsVisitor;

    private final boolean requireExistingAccount;

    private final boolean loginPerConnection;

    /**
     * Volatile because configureLoginForWebdavMigration writes it and checkLogin reads it,
     * possibly on different threads. No method here sets it back to false.
     */
    private volatile boolean onlySecureAuthBypass = false;

    /**
     * The directory flags are copied into final fields, so this instance keeps the values read
     * here. The "system" and "traction" principal types are registered before any login is
     * handled.
     */
    public PluggableAuth(UserDirectory directory) {
        this.directory = directory;
        directory.registerPrincipalType("system");
        directory.registerPrincipalType("traction");
        forceVisitorLogin = directory.getForceVisitorLogin();
        unknownEmailIsVisitor = directory.getUnknownEmailIsVisitor();
        requireExistingAccount = directory.getRequireExistingAccount();
        loginPerConnection = directory.getLoginPerConnection();
        Debug.auth.println("Using PluggableAuth: directory=", directory.getName());
    }

    public final UserDirectory userDirectory() {
        return directory;
    }

    /**
     * With no request there is nowhere to keep a cache, so each call builds a new empty
     * PluggableAuthCache. As a result, nothing is shared between calls that pass a null request.
     */
    private static final PluggableAuthCache authCache(TsiServletRequest req) {
        return req == null
                ? PluggableAuthCache.getInstance()
                : req.getPluggableAuthCache();
    }

    private final LoginManager getLoginManager(TsiServletRequest req) {
        return authCache(req).getLoginManager(directory);
    }

    private final Authenticator getAuthenticator(TsiServletRequest req) {
        return authCache(req).getAuthenticator(directory);
    }

    public final PermissionsManager getPermissionsManager(TsiServletRequest req) {
        return authCache(req).getPermissionsManager(directory);
    }

    /**
     * Returns the AclProvider of the underlying AclPermissionsManager, looking
     * through a caching wrapper, or {@code null} if there is none.
     */
    public AclProvider getAclProvider(TsiServletRequest req) {
        // The manager may be a CachingPermissionsManager wrapper, and unwrapping it first lets the
        // AclPermissionsManager beneath it be found. Any other manager type gives null.
        PermissionsManager pm = getPermissionsManager(req);
        if (pm instanceof CachingPermissionsManager)
            pm = ((CachingPermissionsManager) pm).getRealPermissionsManager();
        
        if (pm instanceof AclPermissionsManager)
            return ((AclPermissionsManager) pm).getAclProvider();
        return null;
    }
    
    private final Login<?> getLogin(TsiServletRequest req) throws AuthException {
        // The Login is resolved at most once per request cache, and later calls that use the same
        // request cache reuse it.
        return authCache(req).getOrLoadLogin(req, this::getLoginImpl);
    }

    private final Login<?> getLoginImpl(TsiServletRequest req) throws AuthException {
        // An override token takes precedence, and the LoginManager is consulted only when the
        // request carries none.
        Login<?> fromUserPasswordOverride = getLoginFromUserPasswordOverride(req);
        if (fromUserPasswordOverride != null)
            return fromUserPasswordOverride;

        return getLoginFromLoginManager(req);
    }

    /**
     * If the request carries a "user:password" override token, we expand it
     * into a Login and return that Login, or {@code null} if no such token
     * was passed in.
     */
    private final Login<?> getLoginFromUserPasswordOverride(TsiServletRequest req) {
        String userPasswordOverride = req.getUserPasswordOverride();
        if (userPasswordOverride == null)
            return null;

        String userName;
        String password;

        // The token is split at the first colon only. For example, "bob:a:b" gives user "bob" and
        // password "a:b". Both "bob:" and "bob" give an empty password, and ":x" gives an empty
        // user name with password "x".
        final int colon = userPasswordOverride.indexOf(USER_PW_TOKEN_SEPARATOR_CHAR);
        if (colon == -1) {
            userName = userPasswordOverride;
            password = "";
        } else if (colon == userPasswordOverride.length() - 1) {
            userName = userPasswordOverride.substring(0, colon);
            password = "";
        } else {
            userName = userPasswordOverride.substring(0, colon);
            password = userPasswordOverride.substring(colon + 1);
        }

        LoginManager login = getLoginManager(req);
        // The parsed credentials are passed together with the request's client certificate. The
        // Login is created without being verified here; verification happens in checkLogin through
        // the Authenticator.
        return login.createLogin(req, userName, password.toCharArray(), req.getClientCertificate());
    }

    /**
     * Retrieve the {@link Login} from the LoginManager, falling back to a
     * visitor login when no user name is present.
     */
    private final Login<?> getLoginFromLoginManager(TsiServletRequest req) throws AuthException {
        try {
            LoginManager loginManager = getLoginManager(req);
            Login<?> login = loginManager.getLogin(req, req.getResponse());
            // A missing login is replaced by an empty one, so the blank-name test below covers
            // both cases.
            if (login == null) {
                login = new SimpleLogin(null, (char[]) null, null);
            }

            // A blank name becomes the "Visitor" login unless forceVisitorLogin is set. With the
            // flag set, only a verified invitation allows the switch; otherwise the nameless login
            // is returned unchanged, and checkLogin rejects it with a welcome exception when the
            // name is empty.
            if (StringUtils.isBlank(login.getUsername())) {
                if (!forceVisitorLogin
                    || InvitationUtil.verifyInvitation(this, req, login).isVerified()) {
                    login = new SimpleLogin("Visitor", (char[]) null, login.getClientCertificate());
                }
            }
            return login;
        } catch (UserDirectoryException e) {
            throw LoginExceptionUtil.translateFromUserDirectoryException(e);
        }
    }

    @Override
    public boolean getUnknownEmailIsVisitor() {
        return unknownEmailIsVisitor;
    }

    @Override
    public boolean getRequireExistingAccount() {
        return requireExistingAccount;
    }

    @Override
    public boolean keepLogin(TsiServletRequest req, User user) {
        // Short-circuits: when loginPerConnection is false, the LoginManager is not consulted and
        // false is returned.
        return loginPerConnection && getLoginManager(req).keepLogin(req, req.getResponse(), user);
    }

    @Override
    public Login<?> findLogin(TsiServletRequest req) throws AuthException {
        return getLogin(req);
    }


    @Override
    public void setOrRemoveLogin(TsiServletRequest req, TsiServletResponse res, Login<?> login, long duration)
            throws IOException {
        try {
            // A null login, or one without a username, is a logout. The stored login is removed
            // and the login prompt is shown with the logout-completed message, using "/" as the
            // address after login.
            if (login == null || login.getUsername() == null) {
                final LoginManager l = getLoginManager(req);
                l.removeLogin(req, res);
                l.promptLogin(req,
                              res,
                              null,
                              SecurityViolationType.LogoutCompleted.getMessage(),
                              "/");
            } else {
                final LoginManager l = getLoginManager(req);
                l.setLogin(req, res, login, duration);
            }
        } catch (UserDirectoryException e) {
            // Directory failures are rethrown unchecked because this method declares only
            // IOException.
            throw new TractionRuntimeException(e);
        }
    }

    @Override
    public void gotoLogin(TsiServletRequest req, final TsiServletResponse res, FormattedMessage message, String user)
            throws IOException {
        final boolean wasPost = req.getMethod().equalsIgnoreCase("POST");
        final URLspec url = req.getUrlspec().copy();
        final URLgen urlgen = url.getUrlgen();

        String afterLoginURL;
        // A POST cannot simply be re-requested, so a return address is chosen. For example, a POST
        // to "/traction/gwt/view?a=1" returns to the read-write form action plus "?a=1". Any other
        // POST goes home, with the Welcome message when none was given.
        if (wasPost) {
            String uri = req.getFullUri();
            if (StringUtils.startsWith(uri, TRACTION_GWT_VIEW)) {
                afterLoginURL = TractionUrlGenerator.getReadWriteFormAction() + "?" + uri.substring(TRACTION_GWT_VIEW.length());
            } else {
                if (message == null)
                    message = SecurityViolationType.Welcome.getMessage();
                afterLoginURL = urlgen.home();
            }
        } else {
            // For other methods the full URI is reused as the return address, falling back to home
            // when it is null.
            afterLoginURL = req.getFullUri();
            if (afterLoginURL == null)
                afterLoginURL = urlgen.home();
        }
        
        // This sets wasPost=true on the request's own URL spec, not on the copy taken above for
        // URL generation.
        if (wasPost)
            req.getUrlspec().setParam("wasPost", "true");
        
        try {
            final LoginManager login = getLoginManager(req);
            Login<?> l = new SimpleLogin(user, null);
            login.promptLogin(req, res, l, message, afterLoginURL);
        } catch (UserDirectoryException e) {
            throw new TractionRuntimeException(e);
        }
        // The method always ends by throwing ViewCompleteException, so callers never get a normal
        // return.
        throw new ViewCompleteException();
    }

    /**
     * Whether the prevailing {@link Authenticator} will permit an owner type
     * user to log in.
     */
    @Override
    public boolean allowOwner(TsiServletRequest req) {
        Authenticator auth = getAuthenticator(req);
        return auth.getAllowOwnerLogin();
    }

    /**
     * Whether the prevailing {@link Authenticator} will permit a visitor type
     * user to log in.
     */
    @Override
    public boolean allowVisitor(TsiServletRequest req) {
        Authenticator auth = getAuthenticator(req);
        return auth.getAllowVisitorLogin();
    }

    @Override
    public void configureLoginForWebdavMigration() {
        super.configureLoginForWebdavMigration();
        // After the superclass setup, this flag makes every later checkLogin reject any login that
        // does not pass the secure bypass.
        onlySecureAuthBypass = true;
    }

    @Override
    protected LoggedInUser adjustLoggedInUser(TsiServletRequest req, LoggedInUser loggedIn) throws AuthException {
        LoggedInUser loggedInUser = loggedIn;

        final PermissionsManager pm = getPermissionsManager(req); // might be Caching...
        // Without a permissions manager no permission checks are made, and the logged-in user is
        // accepted unchanged.
        if (pm == null)
            return loggedIn;
        
        Login<?> login = loggedInUser.getLogin();

        final Principal p = getOrSetLoginPrincipal(login);
        // Owners are accepted before any permission lookup.
        if (TractionUser.isOwner(p))
            return loggedInUser;

        Permissions perms = pm.getPermissions(p);
        // A null project makes this a server-level check in CachingPermissions. A principal
        // holding LOGIN is accepted, except the visitor. The visitor also needs visitor login
        // allowed both by the server settings and by isVisitorAllowedByAuthenticator, or it gets
        // access denied.
        if (perms != null && perms.hasPermission(null, Permission.LOGIN)) {
            final Principal visitor = Principal_.visitor();
            if (visitor.equals(p)) {
                if (ServerAdmin.getAllowVisitorLogin(this, req)
                    && isVisitorAllowedByAuthenticator()) {
                    Debug.auth.println("Visitor ", p, " is permitted to login.");
                    return loggedInUser;
                }
                Debug.auth.println("Visitor ", p, " is disabled.");
                throw LoginExceptionUtil.accessDeniedException(login);
            }
            Debug.auth.println("Principal ", p, " is permitted to login.");
            return loggedInUser;
        }

        // A principal without LOGIN is retried as the visitor when visitor login is enabled. If
        // the visitor holds LOGIN, a new Visitor login is returned; otherwise, or when the
        // principal already is the visitor, a welcome exception is thrown. With visitor login
        // disabled, the result is access denied.
        if (ServerAdmin.getAllowVisitorLogin(this, req)
            && isVisitorAllowedByAuthenticator()) {
            final Principal visitor = Principal_.visitor();
            if (visitor.equals(p)) {
                Debug.auth.println("Principal ", visitor, " is not permitted to login. Access denied.");
                throw LoginExceptionUtil.welcomeException(login);
            }
            Debug.auth.println("Principal ", p, " is not permitted to login. Trying visitor.");
            perms = pm.getPermissions(visitor);
            if (perms != null && perms.hasPermission(null, Permission.LOGIN)) {
                // retain last authenticated and use a blank password
                Date lastAuthenticated = login.getLastAuthenticated();
                // The new login keeps the original last-authenticated time and client certificate,
                // uses an empty password, and gets the visitor principal set directly.
                Login<?> updatedLogin = new SimpleLogin("Visitor", "", login.getClientCertificate());
                updatedLogin.setLastAuthenticated(lastAuthenticated);
                updatedLogin.setPrincipal(visitor);
                Debug.auth.println("Principal ", p, " is permitted to login as visitor.");
                return LoggedInUser.forUser(Engine.atoms.getVisitorUser(), updatedLogin, LoginType.NORMAL);
            }
            Debug.auth.println("Principal ", visitor, " is not permitted to login.  Access denied.");
            throw LoginExceptionUtil.welcomeException(login);
        }

        Debug.auth.println("Principal ", p, " is not permitted to login.  Access denied.");
        throw LoginExceptionUtil.accessDeniedException(login);
    }


    /**
     * Add a principal to login if applicable to assist with permissions checks.
     */
    private void addPrincipalToLogin(Login<?> login, TsiServletRequest req) {
        // Logins with no username, or whose name does not resolve to a valid user, keep whatever
        // principal they already had.
        if (login == null || login.getUsername() == null)
            return;

        User_ user = Engine.atoms.getUser(login.getUsername());
        if (!user.isValid())
            return;
            

        // for traction users we have a corresponding principal that we also want to set on the login.
        Principal principal = user.getPrincipalImpl();
        if (principal != null) {
            Debug.auth.println("PluggableAuth.addPrincipalToLogin: username=", login.getUsername(), " -> user=", user, " / ", login.getPrincipal(), " -> ", principal);
            // A name other than "Visitor" (compared ignoring case) that resolves to the visitor
            // user is only logged, so it never receives the visitor principal.
            if (user.isVisitor()) {
                // only the visitor login itself may get the visitor principal
                if (login.getUsername().equalsIgnoreCase("Visitor"))
                    login.setPrincipal(principal);
                else
                    Debug.auth.println("PluggableAuth.addPrincipalToLogin: User for ", login.getUsername(), " unexpectedly returned Visitor.");
            } else {
                login.setPrincipal(principal);
            }
        }
    }


    @Override
    public LoginType checkLogin(Login<?> login, TsiServletRequest req) throws AuthException {
        final LoginType type = LoginType.NORMAL;

        Authenticator auth = getAuthenticator(req);
        // This is checked first, so a missing Authenticator is reported as a configuration error
        // even for an empty login.
        if (auth == null) {
            throw new ConfigurationException("ERROR: Authenticator not configured for this UserDirectory");
        }

        if (login == null || StringUtils.isEmpty(login.getUsername())) {
            // a login without a username triggers a welcome exception.
            throw LoginExceptionUtil.welcomeException();
        }

        // The secure bypass is tested before the migration flag, so it stays the only way in
        // during WebDAV migration. It also skips addPrincipalToLogin and verifyLogin entirely.
        if (SecureAuthBypass.check(login, req).isAllowed()) {
            return LoginType.SECURE_BYPASS;
        }

        if (onlySecureAuthBypass) {
            throw LoginExceptionUtil.loginDisabledDuringWebdavMigrationException();
        }

        addPrincipalToLogin(login, req);
        try {
            // The principal is attached before verification. The last argument is true when the
            // request's secure level is 3 or higher.
            auth.verifyLogin(req, req.getResponse(), login, req.getSecure() >= 3);
        } catch (UserDirectoryException e) {
            throw LoginExceptionUtil.translateFromUserDirectoryException(e);
        }
        return type;
    }

    @Override
    public User_ createNewUser(String user, String password, Principal principal, TsiServletRequest req) throws UserCreationException {
        User_ newUser = NewUser_.createForExternalPrincipalFirstLogin(user, password, principal, null);
        Debug.logInfo("Successfully created new user " + newUser.getName() + " (" + newUser.getId() + ") automatically for first login of unused principal " + principal + ".");
        return newUser;
    }

    @Override
    public boolean disableUserCreation() {
        return userDirectory().getDisableCreateUser();
    }

}
