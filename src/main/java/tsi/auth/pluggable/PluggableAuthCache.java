package tsi.auth.pluggable;

import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.UserDirectory;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;

/**
 * A cache of frequently used objects for a request that we prefer to only retrieve once.
 */
public final class PluggableAuthCache {
  /**
   * Not a singleton: every call returns a new, empty cache.
   */
  public static final PluggableAuthCache getInstance() { return new PluggableAuthCache(); }

  private PluggableAuthCache() {
    // nothing to do
  }

  /**
   * Clears everything, including the login, so all of it is loaded again on the next use.
   */
  public final void reset() {
    this.loginManager = null;
    this.login = null;
    this.authenticator = null;
    this.permissionsManager = null;
  }

  @FunctionalInterface
  public static interface LoginProvider {
    Login<?> getLogin(final TsiServletRequest req) throws AuthException;
  }

  private LoginManager loginManager;
  private Authenticator authenticator;
  private PermissionsManager permissionsManager;
  /**
   * The login of the current user for this request, loaded once per request.
   */
  private Login<?> login;

  /**
   * Each getter loads from the first directory passed in and then ignores the argument, so a cache
   * must serve only one directory.
   */
  final LoginManager getLoginManager(final UserDirectory directory) {
    if (this.loginManager == null) {
      this.loginManager = directory.getLoginManager();
    }
    return this.loginManager;
  }

  final Authenticator getAuthenticator(final UserDirectory directory) {
    if (this.authenticator == null) {
      this.authenticator = directory.getAuthenticator();
    }
    return this.authenticator;
  }

  final PermissionsManager getPermissionsManager(final UserDirectory directory) {
    if (this.permissionsManager == null) {
      this.permissionsManager = directory.getPermissionsManager();
    }
    return this.permissionsManager;
  }

  /**
   * The login of the current user for this request, loaded once per request.
   */
  private final Login<?> getLogin() { return this.login; }

  private final void setLogin(final Login<?> login) { this.login = login; }

  final Login<?> getOrLoadLogin(final TsiServletRequest req, final LoginProvider loginProvider) throws AuthException {
    // A null result is not remembered, so the provider runs again on the next call.
    if (this.login == null) {
      this.login = loginProvider.getLogin(req);
    }
    return this.login;
  }
}
