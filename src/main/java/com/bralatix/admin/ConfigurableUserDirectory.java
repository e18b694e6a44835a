/*
 * Supplies a user directory whose permissions, authentication, login and principal-mapping
 * components are built by the directory component factory at construction. In INSPECT mode all
 * five stay null, and the getters that check for null throw ConfigurationException. Login handling
 * is split by request kind: WebDAV requests, detected through thread-local request data, get a
 * separate login manager configured under "realms_webdav". Each sign-in, sign-out, keep-alive and
 * password-recovery flag lets a configuration property win. Only when that property is absent does
 * it derive the answer from the principal types or the login manager.
 */
package com.bralatix.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.PrincipalMapper;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ThreadLocalData;

import org.apache.commons.lang3.StringUtils;

public class ConfigurableUserDirectory extends UserDirectory {
    
    private final PermissionsManager perms;
    private final Authenticator auth;
    private final LoginManager login;
    /**
     * Login manager used in place of login for WebDAV requests, created from the "realms_webdav"
     * component configuration.
     */
    private final RealmsLoginManager webdavLogin;
    private final PrincipalMapper principalMapper;
    
    public ConfigurableUserDirectory(Configuration config, PrincipalType.Registry typeRegistry, Mode mode) {
        super(config, typeRegistry, mode);
        var factory = getUserDirectoryComponentFactory();
        // INSPECT mode builds no components, so the getters below throw rather than hand out null.
        if(mode == Mode.INSPECT) {
            perms = null;
            auth = null;
            login = null;
            webdavLogin =  null;
            principalMapper = null;
        } else {
            perms  = factory.loadPermissionsManager(this);
            auth  = factory.loadAuthenticator(this);
            login = factory.loadLoginManager(this);
            webdavLogin = factory.createComponent(this, RealmsLoginManager.class, "realms_webdav");
            principalMapper = factory.getDefaultPrincipalMapperInstance(this);
        }
    }
    
    public PermissionsManager getPermissionsManager() {
        if(perms ==  null) {
            throw new ConfigurationException("Inspection UserDirectory only.");
        }
        return perms;
    }

    public Authenticator getAuthenticator() {
        if(auth ==  null) {
            throw new ConfigurationException("Inspection UserDirectory only.");
        }
        return auth;
    }
    
    public LoginManager getLoginManager() {
        // This check comes before the null test, so WebDAV requests are answered by webdavLogin
        // and never reach the exception below.
        if(ThreadLocalData.isWebDAVRequest()) {
            return webdavLogin;
        }
        if(login ==  null) {
            throw new ConfigurationException("Inspection UserDirectory only.");
        }
        return login;
    }

    @Override
    public PrincipalMapper getPrincipalMapper() {
        if(principalMapper ==  null) {
            throw new ConfigurationException("Inspection UserDirectory only.");
        }
        return principalMapper;
    }

    @Override
    public boolean getSupportsPasswordRecovery() {
        // A configured value wins, parsed with false as its default. Without the property,
        // recovery is offered only when a principal type named "traction" is registered.
        var setting = SimpleProperties.loadString(getConfiguration(), "supports_password_recovery");
        if (setting != null) {
            return NativeTypeConversion.string2boolean(setting, false);
        } else {
            return getPrincipalType("traction") != null;
        }
    }
    
    @Override
    public boolean getSupportsSignIn(TractionRequest req) {
        var setting = SimpleProperties.loadString(getConfiguration(), "supports_sign_in");
        if (setting != null) {
            return NativeTypeConversion.string2boolean(setting, true);
        } else {
            // Calls the inherited request-aware getLoginManager(req) overload, not the no-argument
            // getLoginManager() declared in this class.
            return getLoginManager(req).getSupportsManualSignInAndOut();
        }
    }
    
    @Override
    public boolean getSupportsSignOut(TractionRequest req) {
        var setting = SimpleProperties.loadString(getConfiguration(), "supports_sign_out");
        if (setting != null) {
            return NativeTypeConversion.string2boolean(setting, true);
        } else {
            return getLoginManager(req).getSupportsManualSignInAndOut();
        }
    }
    
    @Override
    public boolean getRequiresKeepAlive(TractionRequest req) {
        var setting = SimpleProperties.loadString(getConfiguration(), "requires_keepalive");
        if (setting != null) {
            return NativeTypeConversion.string2boolean(setting, true);
        } else {
            return getLoginManager(req).requiresKeepAlive();
        }
    }
    
    @Override
    public boolean supportsTesting() {
        // An explicit "testable" property overrides the name list below in either direction.
        if (this.getConfiguration().hasProperty("testable")) {
            return this.getConfiguration().getBooleanProperty("testable");
        }
        // defaultString turns a null name into "", which reaches the default branch and so counts
        // as testable.
        switch(StringUtils.defaultString(getName())) {
            // non-testable UD's
            case "acl":
            case "acl_visitor_promptlogin":
            case "journal_no_visitor":
            case "journal_visitor_autologin":
            case "journal_visitor_promptlogin":
                return false;
                
            default:
                return true;
        }
    }
}
