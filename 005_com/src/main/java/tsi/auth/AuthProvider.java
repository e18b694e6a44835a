package tsi.auth;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.admin.CookieLoginManager;
import com.bralatix.admin.HybridLoginManager;
import com.bralatix.admin.SessionLoginManager;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.ExternalAuthenticationRedirectHandlerServlet;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.RoundRobinLoginManager;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.admin.acl.AclProvider;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.Date;

import tsi.auth.pluggable.PluggableAuth;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.admin.principal.Principal_;
import tsi.ui.usersetup.UserSetup;
import tsi.util.ThreadLocalData_;
import tsi.view.URLgen;
import tsi.view.URLspec;

/**
 * This class manages logins - it is pretty tightly coupled with
 * {@link com.bralatix.sdk.admin.UserDirectory} for multiple directory support.
 * 
 * @see {@link com.bralatix.sdk.admin.UserDirectory}
 * 
 */
public abstract class AuthProvider {

  /**
   * Get the current AuthProvider via {@link AuthProviderSet#getCurrentProvider()}
   */
  public static final AuthProvider getInstance() {
    return AuthProviderSet.getCurrentProvider();
  }

  /**
   * ACLs are always shown.
   */
  public static boolean showACLs( TsiServletRequest req ) {
    return true;
  }

  /**
   * Get the ACL "provider" for the given request.
   * <p>
   * In the {@link PluggableAuth} case, this means get the {@link AclProvider}
   * instance for the current request/context being processed.
   * 
   * @return {@link AclProvider} for handling permissions or null if not
   *         available
   */
  public static AclProvider getAclProvider() {
    // Only a PluggableAuth can supply an AclProvider; any other provider, or no provider at all,
    // yields null.
    AuthProvider ap = AuthProviderSet.getCurrentProvider();
    if ( ap instanceof PluggableAuth ) {
      return ( (PluggableAuth) ap ).getAclProvider( ThreadLocalData_.getRequest() );
    }
    return null;
  }

  /**
   * Returns true if the current {@link LoginManager} is a
   * {@link CookieLoginManager} or a {@link HybridLoginManager} with a
   * CookieLoginManager. Note a hybrid manager is technically not a
   * CookieLoginManager, so we can't just use instanceof.
   */
  public static final boolean isCookieLoginManager() {
    // Throws IllegalStateException, via getCurrentUserDirectory, when no PluggableAuth or
    // directory is set.
    return isOrHasCookieLoginManager( AuthProvider.getCurrentUserDirectory().getLoginManager() );
  }

  /**
   * @return true if the {@link LoginManager} passed in is a
   *         {@link CookieLoginManager} or a {@link HybridLoginManager} with a
   *         CookieLoginManager. Note a hybrid manager is technically not a
   *         CookieLoginManager, so we can't just use instanceof.
   */
  private static final boolean isOrHasCookieLoginManager( LoginManager login ) {
    if ( login instanceof CookieLoginManager ) {
      return true;
    }
    // Hybrid and round-robin managers are not subclasses of CookieLoginManager, so they must be
    // asked whether they contain one.
    if ( login instanceof HybridLoginManager ) {
      return ( (HybridLoginManager) login ).hasLoginManager( CookieLoginManager.class );
    }
    if ( login instanceof RoundRobinLoginManager ) {
      return ( (RoundRobinLoginManager) login ).hasLoginManager( CookieLoginManager.class );
    }
    // Session managers wrap another manager, so the check recurses into the wrapped one; a null
    // wrapped manager falls through to false.
    if ( login instanceof SessionLoginManager ) {
      return isOrHasCookieLoginManager( ( (SessionLoginManager) login ).getWrappedLoginManager() );
    }
    return false;
  }

  /**
   * Should we show the "Sign In" link?
   * 
   * @param req
   * @return true if the sign in link should be used. False if not the
   *         {@link UserDirectory} handles this
   */
  public static final boolean showSignInLink( TractionRequest req ) {
    return getCurrentUserDirectory().getSupportsSignIn( req );
  }

  /**
   * Should we show the "Sign Out" link?
   * 
   * @param req
   * @return true if the sign out link should be used. False if not the
   *         {@link UserDirectory} handles this
   */
  public static final boolean showSignOutLink( TractionRequest req ) {
    return getCurrentUserDirectory().getSupportsSignOut( req );
  }

  /**
   * In most cases, this can just point to the current user directory, except if
   * we're in the middle of a migration and there is a migration user directory
   * set up.
   * 
   * @return the migration user directory if there is one, otherwise the
   *         current user directory
   */
  public static final UserDirectory getDefaultUserDirectoryForPrincipalCreation() {
    UserDirectory migrationDirectory = Engine.journal.getMigrationUserDirectory();
    // A migration directory, when set, takes precedence so that new principals land in the
    // directory being migrated to.
    return ( migrationDirectory != null ) ? migrationDirectory : getCurrentUserDirectory();
  }

  /**
   * Return the current {@link UserDirectory} of the current {@link PluggableAuth}.
   * <p>
   * This is a non-null value at all times and throws an IllegalStateException if
   * there is no {@link UserDirectory} available (usually, this is a problem with
   * the server being in a bad state...)
   */
  public static final UserDirectory getCurrentUserDirectory() {
    // The provider is read once into a local so that a concurrent init cannot switch it between
    // the type check and the cast.
    AuthProvider ap = AuthProviderSet.getCurrentProvider();
    if ( ap instanceof PluggableAuth ) {
      UserDirectory directory = ( (PluggableAuth) ap ).userDirectory();
      if ( directory == null ) {
        throw new IllegalStateException( "No UserDirectory." );
      }
      else {
        return directory;
      }
    }
    else {
      throw new IllegalStateException( "No PluggableAuth available." );
    }
  }

  /**
   * Gets the user directory for the given name from the configured user
   * directories.
   * 
   * @param name the name identifying the {@link UserDirectory}
   */
  public static final UserDirectory getUserDirectoryForTesting( String name ) {
    return ConfigurationManager.getUserDirectories().getUserDirectoryForTesting( name );
  }

  /**
   * This returns a {@link LoginHandler} that allows us to connect external
   * authentication systems (e.g., SAML) to the system through the
   * {@link ExternalAuthenticationRedirectHandlerServlet}.
   * 
   * @return the {@link LoginHandler} instance.
   */
  public static final ExternalAuthenticationRedirectHandlerServlet.LoginHandler getExternalAuthenticationLoginHandler() {
    // Returns the handler of whichever provider is current now, not of the provider that was
    // current when the caller started.
    return AuthProviderSet.getCurrentProvider().externalAuthenticationLoginHandler;
  }

  /**
   * If there is an {@link Authenticator} configured, we use this value to
   * determine whether a visitor can sign in to the journal. If there is no
   * {@link Authenticator} (i.e. the Authenticator is null) we assume that the
   * visitor can sign in.
   * 
   * @return the state of the visitor setting that determines if Visitor is
   *         allowed to log in to the journal.
   */
  public static final boolean isVisitorAllowedByAuthenticator() {
    Debug.auth.println( "---------- isVisitorAllowedByAuthenticator ----------" );
    UserDirectory userdirectory = getCurrentUserDirectory();
    Authenticator auth = userdirectory.getAuthenticator();
    // With no Authenticator configured, visitor sign-in is allowed by default.
    if ( auth != null ) {
      Debug.auth.println( "isVisitorAllowedByAuthenticator: " + auth.getAllowVisitorLogin() );
      return auth.getAllowVisitorLogin();
    }
    else {
      Debug.auth.println( "isVisitorAllowedByAuthenticator: null" );
      return true;
    }
  }

  /**
   * Reset the service call statistics on all {@link PrincipalType}s in the
   * current {@link UserDirectory}.
   * 
   * @see #getCurrentUserDirectory()
   */
  public static final void resetServiceCallStatistics() {
    for ( PrincipalType type : getCurrentUserDirectory().getPrincipalTypes() ) {
      Debug.logInfo( "Resetting service call statistics for " + type );
      type.resetLookupQueryStatistics();
    }
  }

  /**
   * Uses the {@link Login#getPrincipal()} if it's available and otherwise uses
   * {@link #getPrincipalForLoginUserName(String)}.
   * <p>
   * If {@link #getPrincipalForLoginUserName(String)} is used, the
   * {@link Login#setPrincipal(Principal)} is then set to the new value, so that
   * it's not reconstructed.
   * 
   * @param login the {@link Login} instance
   * @return a {@link Principal} implementation.
   */
  @VisibleForTesting
  public static final Principal getOrSetLoginPrincipal( Login<?> login ) {
    Principal fromLogin = login.getPrincipal();
    if ( fromLogin != null ) {
      return fromLogin;
    }
    // The principal is cached on the login so later calls skip the user lookup.
    Principal usePrincipal = getPrincipalForLoginUserName( login.getUsername() );
    login.setPrincipal( usePrincipal );
    return usePrincipal;
  }

  /**
   * Uses just the username to return the correct {@link Principal}
   * implementation:
   * <ol>
   * <li>If the username is "visitor", the Visitor principal is returned</li>
   * <li>If the username is "owner", the Owner principal is returned.</li>
   * <li>If the username belongs to a valid user, that user's principal is
   * returned.</li>
   * </ol>
   * In all other cases, the Visitor principal is returned.
   * 
   * @return the {@link Principal} instance for the username.
   */
  @VisibleForTesting
  public static final Principal getPrincipalForLoginUserName( String loginUserName ) {
    // The match is case-insensitive, so "visitor", "VISITOR" and similar all resolve to the
    // Visitor principal.
    if ( "Visitor".equalsIgnoreCase( loginUserName ) ) {
      return Principal_.visitor();
    }
    if ( "Owner".equalsIgnoreCase( loginUserName ) ) {
      return Principal_.owner();
    }
    User u = Engine.atoms.getUser( loginUserName );
    // Unknown or invalid names fall back to Visitor rather than failing.
    if ( u.isValid() ) {
      return Principal_.tractionUser( u.getId() );
    }
    else {
      return Principal_.visitor();
    }
  }

  /**
   * Check whether the login was authenticated since the date passed in.
   */
  private static final boolean loginNeedsUpdating( Login<?> login, TsiServletRequest req, Date beforeLogin ) {
    // beforeLogin must be captured before authentication runs; comparing with the timestamp taken
    // afterwards is what detects a fresh authentication.
    Date afterLogin = login.getLastAuthenticated();
    // A null beforeLogin means the login had never been authenticated, so any timestamp now
    // present counts as new. Equality with the request date covers authentication at the request's
    // own timestamp, which after() would miss.
    if ( ( afterLogin != null ) && ( beforeLogin == null || afterLogin.after( beforeLogin )
        || afterLogin.equals( req.getTodaysDate() ) ) ) {
      // a login authenticated during this request also counts as updated
      return true;
    }
    return false;
  }

  //=============================================================================

  /**
   * Logs in users authenticated by an external system, redirecting on errors.
   */
  private final ExternalAuthenticationRedirectHandlerServlet.LoginHandler externalAuthenticationLoginHandler =
      new ExternalAuthenticationRedirectHandlerServlet.LoginHandler() {
        /**
         * {@linkplain #sendRedirect(TractionRequest, TractionResponse, AuthException)
         * Redirects} for the translated error and throws {@link ViewCompleteException}.
         */
        @Override
        public final void onUserDirectoryException( TractionRequest request,
            TractionResponse response, UserDirectoryException ex ) throws IOException {
          // The redirect normally throws ViewCompleteException itself; the explicit throw
          // guarantees the view ends even if it returns.
          AuthException aex = LoginExceptionUtil.translateFromUserDirectoryException( ex );
          sendRedirect( request, response, aex );
          throw new ViewCompleteException();
        }

        /**
         * @return the user of the instance returned by {@link #getLoggedInUser(TsiServletRequest, Login)}}
         * @throws IOException
         * @throws UserDirectoryException
         */
        @Override
        public final User onLoginCreated( TractionRequest request, TractionResponse response,
            UserDirectory userDirectory, Login<?> login ) throws UserDirectoryException, IOException {
          TsiServletRequest req = (TsiServletRequest) request;
          User_ user;
          try {
            // Any AuthException, for example a CompleteInvitationException, is turned into its
            // redirect before the login is stored, so a failed login is never persisted.
            user = AuthProvider.this.getLoggedInUser( req, login ).getUser();
          }
          catch ( AuthException e ) {
            sendRedirect( request, response, e );
            throw new ViewCompleteException();
          }
          // The login is stored only after the user has been resolved successfully, and it keeps
          // the duration carried by the login itself.
          userDirectory.getLoginManager().setLogin( request, response, login, login.getDuration() );
          return user;
        }

        /**
         * Calls
         * {@link tsi.auth.AuthException#sendRedirect(tsi.http.TsiServletRequest, tsi.http.TsiServletResponse)}
         * with the request and response cast to the servlet types.
         */
        private final void sendRedirect( TractionRequest request, TractionResponse response,
            AuthException ex ) throws IOException {
          ex.sendRedirect( (TsiServletRequest) request, (TsiServletResponse) response );
        }
      };

  //=============================================================================

  private volatile boolean duringWebdavMigration = false;

  /**
   * Marks this provider as being used during a webdav migration.
   */
  public void configureLoginForWebdavMigration() {
    this.duringWebdavMigration = true;
  }

  /**
   * This gets the appropriate user using a {@link Login}. If the login was
   * authenticated during this call, it is updated via
   * {@link #setOrRemoveLogin(TsiServletRequest, TsiServletResponse, Login, long)}.
   * <p>
   * This method also updates the user in {@link ThreadLocalData_}.
   */
  public LoggedInUser getLoggedInUser( TsiServletRequest req, Login<?> login ) throws AuthException {
    // Captured before authentication so that loginNeedsUpdating can tell whether this call
    // authenticated the login.
    Date lastAuthenticated = login.getLastAuthenticated();
    LoggedInUser loggedIn = UserLoginAttempt.createInstance( this, req, login ).getResult();
    if ( loginNeedsUpdating( login, req, lastAuthenticated ) ) {
      try {
        // IGNORE (-99) keeps the existing duration while the stored login is refreshed.
        setOrRemoveLogin( req, req.getResponse(), login, LoginDuration.IGNORE.value );
      }
      catch ( IOException e ) {
        // A failed store is only logged; the user is still treated as logged in for this request.
        Debug.logInfo( Debug.auth, e, "Failed to update the Login " + ObjectsUtil.safeToString( login ) );
      }
    }
    // Set on every successful call, so later getUser calls in the same thread can reuse it when
    // keepLogin allows.
    ThreadLocalData_.setUser( loggedIn.getUser() );
    return loggedIn;
  }

  /**
   * Allows subclasses to adjust or replace the {@link LoggedInUser}.
   * 
   * @param loggedIn the available instance
   * @return an instance to be used, defaults to return the input instance.
   */
  protected LoggedInUser adjustLoggedInUser( TsiServletRequest req, LoggedInUser loggedIn )
      throws AuthException {
    return loggedIn;
  }

  /**
   * Logs in with the given user name and password and stores the login.
   */
  public User_ loginUser( TsiServletRequest req, TsiServletResponse res, String user,
      String pw, int login_duration ) throws AuthException, IOException {
    Login<?> login = new SimpleLogin( user, pw, req.getClientCert() );
    PasswordChangeRequiredException cpe = null;
    LoggedInUser loggedIn;
    try {
      loggedIn = getLoggedInUser( req, login );
    }
    catch ( PasswordChangeRequiredException e ) {
      // store the exception and continue
      cpe = e;
      loggedIn = LoggedInUser.forNoUser( login, LoginType.NORMAL );
    }

    // valid credentials - store the login
    if ( loggedIn.hasValidUser() || cpe != null ) {
      setOrRemoveLogin( req, res, login, login_duration );
    }

    // rethrow here, but we've logged the user in.
    if ( cpe != null ) {
      throw cpe;
    }

    return loggedIn.getUser();
  }

  /**
   * This should only be overwritten for test cases that don't want to have real
   * users be created.
   */
  public boolean disableUserCreation() {
    return false;
  }

  //=============================================================================
  // abstract methods

  /**
   * Finds a {@link Login} that was set by an implementation of the
   * {@link #setOrRemoveLogin(TsiServletRequest, TsiServletResponse, Login, long)} instance.
   * @param req the current request
   */
  public abstract Login<?> findLogin( TsiServletRequest req ) throws AuthException;

  /**
   * Whether visitor access is allowed for the {@link TsiServletRequest}.
   */
  public abstract boolean allowVisitor( TsiServletRequest req );

  /**
   * Whether owner logins are allowed for the {@link TsiServletRequest}.
   */
  public abstract boolean allowOwner( TsiServletRequest req );

  /**
   * Checks the {@link Login} and returns its {@link LoginType}.
   */
  public abstract LoginType checkLogin( Login<?> login, TsiServletRequest req ) throws AuthException;

  // stores the login with the given duration, or removes it
  public abstract void setOrRemoveLogin( TsiServletRequest req, TsiServletResponse res, Login<?> login,
      long login_duration ) throws IOException;

  /**
   * Creates a new user for the given principal.
   * 
   * @see #getLoggedInUser(TsiServletRequest, Login)
   */
  public abstract User_ createNewUser( String invite_uid, String pass,
      Principal principal, TsiServletRequest req ) throws UserCreationException;

  // display the login screen
  public abstract void gotoLogin( TsiServletRequest req, TsiServletResponse res,
      FormattedMessage message, String username ) throws IOException;

  // provide a call on the auth provider to redirect to a password change page
  public void gotoChangePassword( TsiServletRequest req, TsiServletResponse res, String user )
      throws IOException {
    URLspec url = new URLspec();
    url.setUser( req.getCachedUser() );
    URLgen urlgen = url.getUrlgen();
    String redirectURL = urlgen.userAdmin( user, UserSetup.PASSWORD_PAGE );
    String returnto = req.getParameter( "login_goto" );
    // An explicit login_goto parameter wins. A POST cannot be replayed by a redirect, so it
    // returns to home; any other method returns to the requested URI.
    if ( returnto == null ) {
      if ( "POST".equalsIgnoreCase( req.getMethod() ) ) {
        returnto = urlgen.home();
      }
      else {
        returnto = req.getFullUri();
      }
    }
    // The page URL already carries a query string, which is why the parameter is appended with
    // "&".
    redirectURL = redirectURL + "&" + UrlUtil.getQueryParameter( "h_referer",
        returnto );
    res.sendRedirect( redirectURL );
    throw new ViewCompleteException();
  }

  public void gotoInvitationWelcomePage( TsiServletRequest req, TsiServletResponse res,
      User_ invitedUser ) throws IOException {
    UrlBuilder redirectUrl = new UrlBuilder( TractionUrlGenerator.getReadOnlyFormAction() );

    redirectUrl.printParam( "type", "welcome", false );
    redirectUrl.printParam( "inv", invitedUser.getUserDataInterpreter()
        .getInvitation().getKeyUrlParameter(), true );

    String returnTo;
    // After a POST the user goes to their start page, because a form submission cannot be repeated
    // by a redirect.
    if ( req.getMethod().equalsIgnoreCase( "POST" ) ) {
      URLspec url = new URLspec();
      url.setUser( invitedUser );
      returnTo = url.getUrlgen().startpage( invitedUser );
    }
    else {
      URLspec url = req.getUrlspec();
      for ( String name : url.getAllParams() ) {
        // inv is skipped so that the return URL does not carry the invitation key and start the
        // welcome flow again.
        if ( "inv".equals( name ) ) {
          continue;
        }
        url.setParam( name, url.getParam( name ) );
      }
      returnTo = url.getUrlgen().here();
    }
    redirectUrl.printParam( "h_referer", returnTo, true );
    res.sendRedirect( redirectUrl.toString() );
    throw new ViewCompleteException();
  }

  //=============================================================================
  // getter methods

  /**
   * getUnknownEmailIsVisitor: whether an unknown login is treated as the
   * visitor. Defaults to false.
   */
  public boolean getUnknownEmailIsVisitor() {
    return false;
  }

  /**
   * getRequireExistingAccount: whether logins require an existing account.
   * Defaults to false.
   */
  public boolean getRequireExistingAccount() {
    return false;
  }

  /**
   * keepLogin: whether the user already on the thread can be returned by
   * getUser. The default implementation always returns false.
   */
  public boolean keepLogin( TsiServletRequest req, User user ) {
    return false;
  }

  //=============================================================================
  // MAIN ENTRY

  /**
   * Returns the user on the thread if it may be kept, otherwise finds the
   * {@link Login} for the request and logs it in.
   * 
   * @see #getLoggedInUser(TsiServletRequest, Login)}
   */
  public User_ getUser( TsiServletRequest req ) throws AuthException {
    User_ user = ThreadLocalData_.getUser();

    // check if the user has changed & needs updating
    if ( user != null ) {
      // A password override on the request forces a fresh login even when keepLogin allows reuse.
      if ( keepLogin( req, user ) && req.getUserPasswordOverride() == null ) {
        Debug.auth.println( "getUser: returning user on thread" );
        return user;
      }
      else {
        // clear the current user on the thread
        ThreadLocalData_.setUser( null );
      }
    }

    Login<?> login = findLogin( req );

    // A login without a username is treated the same as no login at all.
    if ( login == null || login.getUsername() == null ) {
      // no usable login - respond not logged in
      throw LoginExceptionUtil.welcomeException();
    }

    return getLoggedInUser( req, login ).getUser();
  }

  //=============================================================================
  // IMPLEMENTATION UTIL

  public final boolean isWebdavMigration() {
    return this.duringWebdavMigration;
  }

}
