/*
 * Authenticates through a pluggable UserDirectory. It finds, prompts for, verifies and checks
 * logins with the directory's LoginManager, Authenticator and PermissionsManager. These come from
 * the request's PluggableAuthCache, or from a new cache when there is no request. A login comes
 * either from a user:password override on the request or from the LoginManager, and a blank
 * username becomes Visitor. checkLogin then attaches a matching principal and verifies the login,
 * and adjustLoggedInUser requires the LOGIN permission, falling back to the Visitor account when
 * visitors are allowed. A volatile flag, set for WebDAV migration, limits checkLogin to
 * secure-bypass logins.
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
import org.apache.commons.lang3.Strings;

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
  /** Separates the user name from the password in the userPasswordOverride. */
  public static final char USER_PW_TOKEN_SEPARATOR_CHAR = ':';

  private final UserDirectory directory;
  private final boolean forceVisitorLogin;
  private final boolean unknownEmailIsVisitor;
  private final boolean requireExistingAccount;
  private final boolean loginPerConnection;

  /**
   * Volatile so that request threads see the value set by configureLoginForWebdavMigration without
   * locking; this class only ever sets it to true.
   */
  private volatile boolean onlySecureAuthBypass;

  public PluggableAuth(final UserDirectory directory) {
    this.directory = directory;
    // The directory flags are read once here, so later changes in the directory are not seen by
    // this instance.
    this.forceVisitorLogin = directory.getForceVisitorLogin();
    this.unknownEmailIsVisitor = directory.getUnknownEmailIsVisitor();
    this.requireExistingAccount = directory.getRequireExistingAccount();
    this.loginPerConnection = directory.getLoginPerConnection();
    Debug.auth.println("Using PluggableAuth: directory=", directory.getName());
  }

  public final UserDirectory userDirectory() { return this.directory; }

  private static final PluggableAuthCache authCache(final TsiServletRequest req) {
    // With no request, a new cache is created on every call, so nothing is reused between calls.
    if (req == null) {
      return PluggableAuthCache.getInstance();
    }
    return req.getPluggableAuthCache();
  }

  private final LoginManager getLoginManager(final TsiServletRequest req) {
    return authCache(req).getLoginManager(this.directory);
  }

  private final Authenticator getAuthenticator(final TsiServletRequest req) {
    return authCache(req).getAuthenticator(this.directory);
  }

  public final PermissionsManager getPermissionsManager(final TsiServletRequest req) {
    return authCache(req).getPermissionsManager(this.directory);
  }

  /**
   * Unwraps CachingPermissionsManager to reach the real manager; returns null unless that manager
   * is an AclPermissionsManager.
   */
  public AclProvider getAclProvider(TsiServletRequest req) {
    PermissionsManager pm = getPermissionsManager(req);
    if (pm instanceof CachingPermissionsManager) {
      pm = ((CachingPermissionsManager) pm).getRealPermissionsManager();
    }
    if (pm instanceof AclPermissionsManager) {
      return ((AclPermissionsManager) pm).getAclProvider();
    }
    return null;
  }

  /**
   * Get the current user's Login, cached per request.
   *
   * @return the Login.
   * @throws AuthException if Login is broken.
   **/
  private final Login<?> getLogin(final TsiServletRequest req) throws AuthException {
    final PluggableAuthCache cache = authCache(req);
    // The loader runs only while the request cache holds no login; a null result is not
    // remembered, so the next call runs the loader again.
    return cache.getOrLoadLogin(req, this::getLoginImpl);
  }

  private final Login<?> getLoginImpl(final TsiServletRequest req) throws AuthException {
    // An override on the request takes precedence over the LoginManager's own lookup.
    final Login<?> fromUserPasswordOverride = this.getLoginFromUserPasswordOverride(req);
    if (fromUserPasswordOverride != null) {
      return fromUserPasswordOverride;
    } else {
      return this.getLoginFromLoginManager(req);
    }
  }

  private final Login<?> getLoginFromUserPasswordOverride(final TsiServletRequest req) {
    String userName;
    String password;

    final String userPasswordOverride = req.getUserPasswordOverride();
    if (userPasswordOverride == null) {
      return null;
    } else {
      // Splits at the first colon only, so the password may contain colons: "alice:pa:ss" gives
      // alice and pa:ss, "alice:" gives alice and "", and "alice" gives alice and "".
      final int colon = userPasswordOverride.indexOf(PluggableAuth.USER_PW_TOKEN_SEPARATOR_CHAR);
      if (colon == -1) {
        userName = userPasswordOverride;
        password = "";
      } else if (colon == (userPasswordOverride.length() - 1)) {
        userName = userPasswordOverride.substring(0, colon);
        password = "";
      } else {
        userName = userPasswordOverride.substring(0, colon);
        password = userPasswordOverride.substring(colon + 1);
      }
    }
    final LoginManager login = this.getLoginManager(req);
    // The request's client certificate is passed along with the parsed name and password.
    return login.createLogin(req, userName, password.toCharArray(), req.getClientCertificate());
  }

  private final Login<?> getLoginFromLoginManager(final TsiServletRequest req) throws AuthException {
    try {
      final LoginManager loginManager = getLoginManager(req);
      Login<?> login = loginManager.findLogin(req, req.getResponse());
      if (login == null) {
        // A missing login becomes an empty SimpleLogin, so the code below can read its username
        // without a null check.
        login = new SimpleLogin(null, (char[]) null, null);
      }
      // A blank username becomes Visitor, unless visitor login is forced and no verified invitation is present.
      if (StringUtils.isBlank(login.getUsername())
          && (!this.forceVisitorLogin || InvitationUtil.verifyInvitation(this, req, login).isVerified())) {
        // The Visitor login keeps the original client certificate; a blank username left in place
        // is later rejected by checkLogin with a welcome exception.
        login = new SimpleLogin("Visitor", (char[]) null, login.getClientCertificate());
      }
      return login;
    } catch (final UserDirectoryException e) {
      // Directory errors are turned into AuthException so that callers deal with only one failure
      // type.
      throw LoginExceptionUtil.translateFromUserDirectoryException(e);
    }
  }

  /** Returns the directory's unknown-email-is-visitor setting. */
  @Override public boolean getUnknownEmailIsVisitor() { return this.unknownEmailIsVisitor; }

  /** Returns the directory's require-existing-account setting. */
  @Override public boolean getRequireExistingAccount() { return this.requireExistingAccount; }

  /** Asks the LoginManager whether to keep the login, only when logins are per connection. */
  @Override public boolean keepLogin(final TsiServletRequest req, final User user) {
    if (this.loginPerConnection) {
      final LoginManager loginManager = this.getLoginManager(req);
      return loginManager.keepLogin(req, req.getResponse(), user);
    }
    return false;
  }

  @Override public Login<?> findLogin(final TsiServletRequest req) throws AuthException { return this.getLogin(req); }

  @Override public void setOrRemoveLogin(final TsiServletRequest req, final TsiServletResponse res,
      final Login<?> login, final long duration) throws IOException {
    try {
      // if login is null remove login (this is logout behavior)
      if (login == null || login.getUsername() == null) {
        final LoginManager lm = this.getLoginManager(req);
        lm.removeLogin(req, res);
        // After the stored login is removed, the user is prompted again with the logout-completed
        // message, with "/" as the return URL.
        lm.promptLogin(req, res, null, SecurityViolationType.LogoutCompleted.getMessage(), "/");
      } else {
        this.getLoginManager(req).setLogin(req, res, login, duration);
      }
    } catch (final UserDirectoryException e) {
      // setOrRemoveLogin declares only IOException, so directory failures are wrapped in an
      // unchecked exception.
      throw new TractionRuntimeException(e);
    }
  }

  /**
   * Prefix of the GWT view request URIs; a POST to one of these can be resumed after login through
   * the read-write form action.
   */
  private static final String TRACTION_GWT_VIEW = "/traction/gwt/view?";

  @Override public void gotoLogin(final TsiServletRequest req, final TsiServletResponse res,
      FormattedMessage message, final String user) throws IOException {
    final boolean wasPost = req.getMethod().equalsIgnoreCase("POST");
    final URLspec url = req.getUrlspec().copy();
    final URLgen urlgen = url.getUrlgen();
    String afterLoginURL;

    if (wasPost) {
      final String uri = req.getFullUri();
      // For example, the URI "/traction/gwt/view?a=1" resumes at the form action followed by
      // "?a=1"; any other POST returns to the home page, with the Welcome message when no message
      // was given.
      if (Strings.CS.startsWith(uri, PluggableAuth.TRACTION_GWT_VIEW)) {
        afterLoginURL = TractionUrlGenerator.getReadWriteFormAction() + "?" + uri.substring(PluggableAuth.TRACTION_GWT_VIEW.length());
      } else {
        if (message == null) {
          message = SecurityViolationType.Welcome.getMessage();
        }
        afterLoginURL = urlgen.home();
      }
    } else {
      // get the current request URI from the request, not the urlspec, because the
      // urlspec has already been changed to reflect the view to login on.
      afterLoginURL = req.getFullUri();
      if (afterLoginURL == null) {
        afterLoginURL = urlgen.home();
      }
    }

    //callback params
    if (wasPost) req.getUrlspec().setParam("wasPost", "true");

    try {
      final LoginManager login = this.getLoginManager(req);
      // The login is pre-filled with the username only, so the prompt can show it.
      final Login<?> l = new SimpleLogin(user, null);
      login.promptLogin(req, res, l, message, afterLoginURL);
    } catch (final UserDirectoryException e) {
      throw new TractionRuntimeException(e);
    }

    // Thrown every time after the prompt, so this method never returns normally.
    throw new ViewCompleteException();

  }

  /** Returns true if the "Owner" account is not disabled. */
  @Override public boolean allowOwner(final TsiServletRequest req) {
    final Authenticator auth = this.getAuthenticator(req);
    return auth.getAllowOwnerLogin();
  }

  /** Returns true if the "Visitor" account is not disabled. */
  @Override public boolean allowVisitor(final TsiServletRequest req) {
    final Authenticator auth = this.getAuthenticator(req);
    return auth.getAllowVisitorLogin();
  }

  /** WebDAV migration places Traction in a special login disabled mode. */
  @Override public void configureLoginForWebdavMigration() {
    super.configureLoginForWebdavMigration();
    // From now on, checkLogin rejects every login that does not pass SecureAuthBypass.
    this.onlySecureAuthBypass = true;
  }

  @Override protected LoggedInUser adjustLoggedInUser(final TsiServletRequest req,
      LoggedInUser loggedIn) throws AuthException {
    final PermissionsManager pm = this.getPermissionsManager(req);
    // Without a PermissionsManager, no LOGIN check is made and the login is accepted as it is.
    if (pm == null) {
      return loggedIn;
    }
    final Login<?> login = loggedIn.getLogin();
    final Principal p = this.getOrSetLoginPrincipal(login);
    // The owner skips the permission check entirely.
    if (TractionUser.isOwner(p)) {
      return loggedIn;
    }
    Permissions perms = pm.getPermissions(p);
    // A null project asks for the server-wide LOGIN permission; CachingPermissions routes null to
    // its server check.
    if (perms != null && perms.hasPermission(null, Permission.LOGIN)) {
      final Principal visitor = Principal_.visitor();
      // Even with LOGIN, the Visitor principal also needs visitor login to be allowed by both the
      // server settings and the authenticator.
      if (visitor.equals(p)) {
        if (ServerAdmin.getAllowVisitorLogin(this, req) && this.isVisitorAllowedByAuthenticator()) {
          Debug.auth.println("Visitor ", p, " is permitted to login.");
          return loggedIn;
        }
        Debug.auth.println("Visitor ", p, " is disabled.");
        throw LoginExceptionUtil.accessDeniedException(login);
      }
      Debug.auth.println("Principal ", p, " is permitted to login.");
      return loggedIn;
    } else if (ServerAdmin.getAllowVisitorLogin(this, req) && this.isVisitorAllowedByAuthenticator()) {
      // Their login (Principal) doesn't have permission, but try as Visitor.
      final Principal visitor = Principal_.visitor();
      // The principal is already Visitor and lacks LOGIN, so there is nothing left to fall back
      // to.
      if (visitor.equals(p)) {
        Debug.auth.println("Principal ", visitor, " is not permitted to login. Access denied.");
        throw LoginExceptionUtil.welcomeException(login);
      }
      Debug.auth.println("Principal ", p, " is not permitted to login. Trying visitor.");
      perms = pm.getPermissions(visitor);
      if (perms != null && perms.hasPermission(null, Permission.LOGIN)) {
        final Date lastAuthenticated = login.getLastAuthenticated();
        // Builds a replacement Visitor login that keeps the client certificate and the
        // last-authenticated time, with the Visitor principal set on it directly.
        final Login<?> updatedLogin = new SimpleLogin("Visitor", "", login.getClientCertificate());
        updatedLogin.setLastAuthenticated(lastAuthenticated);
        updatedLogin.setPrincipal(visitor);
        Debug.auth.println("Principal ", p, " is permitted to login as visitor.");
        return LoggedInUser.forUser(Engine.atoms.getVisitorUser(), updatedLogin, LoginType.NORMAL);
      }
      Debug.auth.println("Principal ", visitor, " is not permitted to login.  Access denied.");
      throw LoginExceptionUtil.welcomeException(login);
    } else {
      Debug.auth.println("Principal ", p, " is not permitted to login.  Access denied.");
      // With visitor fallback off, a principal without LOGIN gets access denied rather than the
      // welcome prompt.
      throw LoginExceptionUtil.accessDeniedException(login);
    }
  }

  /** Joins the username to a Principal if a matching User exists. */
  private void addPrincipalToLogin(final Login<?> login, final TsiServletRequest req) {
    if (login == null || login.getUsername() == null) {
      return;
    }
    final User_ user = Engine.atoms.getUser(login.getUsername());
    // An unknown username leaves the login without a principal; verifyLogin still runs afterwards.
    if (!user.isValid()) {
      return;
    }
    final Principal principal = user.getPrincipalImpl();
    if (principal == null) {
      return;
    }
    Debug.auth.println("PluggableAuth.addPrincipalToLogin: username=", login.getUsername(),
        " -> user=", user, " / ", login.getPrincipal(), " -> ", principal);
    // A username that resolves to the Visitor user gets the principal only if it is literally
    // "Visitor", ignoring case; otherwise the mismatch is logged and no principal is set.
    if (user.isVisitor()) {
      if (login.getUsername().equalsIgnoreCase("Visitor")) {
        login.setPrincipal(principal);
      } else {
        Debug.auth.println("PluggableAuth.addPrincipalToLogin: User for ", login.getUsername(), " unexpectedly returned Visitor.");
      }
    } else {
      login.setPrincipal(principal);
    }
  }

  @Override public LoginType checkLogin(final Login<?> login, final TsiServletRequest req)
  throws AuthException {
    // Every login that passes verification, as opposed to a bypass, reports NORMAL.
    final LoginType type = LoginType.NORMAL;
    final Authenticator auth = this.getAuthenticator(req);
    // A missing Authenticator is a configuration error and is raised before the login is examined.
    if (auth == null) {
      throw new ConfigurationException("ERROR: Authenticator not configured for this UserDirectory");
    }

    // isEmpty rather than isBlank is used here, so a whitespace-only username goes on to the
    // bypass check and verification.
    if (login == null || StringUtils.isEmpty(login.getUsername())) {
      throw LoginExceptionUtil.welcomeException();
    } else {
      // Approved commands and APIs may skip authentication via Secure Bypass.
      final SecureAuthBypass.CheckResult authCheck = SecureAuthBypass.check(login, req);
      if (authCheck.isAllowed()) {
        return LoginType.SECURE_BYPASS;
      } else if (this.onlySecureAuthBypass) {
          throw LoginExceptionUtil.loginDisabledDuringWebdavMigrationException();
      }

      // The principal is attached before verifyLogin, so the authenticator sees it.
      this.addPrincipalToLogin(login, req);
      try {
        auth.verifyLogin(req, req.getResponse(), login);
      } catch (final UserDirectoryException e) {
        throw LoginExceptionUtil.translateFromUserDirectoryException(e);
      }
      return type;
    }
  }

  /**
   * Create new user for principal.
   */
  @Override
  public User_ createNewUser(final String user, final String password, final Principal principal, final TsiServletRequest req) throws UserCreationException {
    // Builds the user from the external principal on its first login, passing null as the last
    // argument.
    final User_ newUser = NewUser_.createForExternalPrincipalFirstLogin(user, password, principal, null);

    Debug.logInfo( "Successfully created new user " + newUser.getName() + " (" + newUser.getId() +
        ") automatically for first login of unused principal " + principal + ".");
    return newUser;
  }

  /** Returns the directory's setting for disabling automatic user creation. */
  @Override public boolean disableUserCreation() { return this.userDirectory().getDisableCreateUser(); }
}
