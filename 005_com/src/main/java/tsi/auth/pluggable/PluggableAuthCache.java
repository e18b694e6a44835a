/*
 * Keeps the login-level objects fetched from a UserDirectory, together with the resolved Login,
 * loading each on first use and holding it until reset clears them all. The directory argument is
 * used only while the field is still empty, so a later call with another directory returns the
 * first one's object. getInstance builds a new instance every time, and no access is synchronized.
 */
package tsi.auth.pluggable;

import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.PasswordManager;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.UserDirectory;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;

/**
 * All login-level cachable stuff should be in here.
 * 
 */
public final class PluggableAuthCache {

    @FunctionalInterface
    public interface LoginProvider {
        Login<?> getLogin(TsiServletRequest req) throws AuthException;
    }

    private LoginManager loginManager;
    
    private Authenticator authenticator;
    
    private PermissionsManager permissionsManager;
    
    private PasswordManager passwordManager;
    
    private Login<?> login;

    public static final PluggableAuthCache getInstance() {
        return new PluggableAuthCache();
    }
    
    private PluggableAuthCache() {
        
    }
    
    public final void reset() {
        loginManager = null;
        login = null;
        authenticator = null;
        permissionsManager = null;
        passwordManager = null;
    }

    /**
     * Access the cached LoginManager or load and cache it if this is the first
     * access to it.
     */
    final LoginManager getLoginManager(UserDirectory directory) {
        // A null from the directory is not remembered, so the directory is asked again on the next
        // call.
        if (loginManager == null)
            loginManager = directory.getLoginManager();
        return loginManager;
    }

    final Authenticator getAuthenticator(UserDirectory directory) {
        if (authenticator == null)
            authenticator = directory.getAuthenticator();
        return authenticator;
    }

    final PermissionsManager getPermissionsManager(UserDirectory directory) {
        if (permissionsManager == null)
            permissionsManager = directory.getPermissionsManager();
        return permissionsManager;
    }

    private final PasswordManager getPasswordManager(UserDirectory directory) {
        if (passwordManager == null)
            passwordManager = directory.getPasswordManager();
        return passwordManager;
    }
    
    private final Login<?> getLogin() {
        return this.login;
    }

    private final void setLogin(Login<?> login) {
        this.login = login;
    }

    /**
     * Return the cached login, loading it from the given provider on first
     * access.
     */
    final Login<?> getOrLoadLogin(TsiServletRequest req, LoginProvider loginProvider) throws AuthException {
        // A null Login from the provider is not kept either, so the provider runs again on the
        // next call.
        if (login == null)
            login = loginProvider.getLogin(req);
        
        return login;
    }

}
