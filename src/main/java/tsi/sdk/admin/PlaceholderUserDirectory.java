/*
 * Gives a user directory its principal mapper, permissions manager, authenticator and login
 * manager, each built once in the constructor and returned unchanged by the final getters.
 * Subclasses supply the last three through the abstract load methods. The mapper comes from
 * DefaultPrincipalMapper. Testing support is always reported as off.
 */
package tsi.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalMapper;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;

import java.util.function.Supplier;

import tsi.sdk.admin.principal.Visitor;

public abstract class PlaceholderUserDirectory extends UserDirectory {

    private final PrincipalMapper principalMapper;
    private final PermissionsManager permissionsManager;
    private final Authenticator authenticator;
    private final LoginManager loginManager;

    /**
     * Each call returns a new Supplier that looks up Visitor.getInstance() only when get() is
     * invoked, not when the supplier is created.
     */
    protected static final Supplier<Principal> getVisitorPrincipalProvider() {
        return new Supplier<Principal>() {

            @Override
            public final Principal get() {
                return Visitor.getInstance();
            }
        };
    }

    /**
     * The load methods run inside this constructor, before any subclass constructor body or field
     * initializer, so they must not rely on subclass instance fields. The assignment order means
     * getPrincipalMapper() is already set when loadPermissionsManager runs, and
     * getPermissionsManager() is set before the authenticator and login manager load.
     */
    public PlaceholderUserDirectory(Configuration config, PrincipalType.Registry r, Mode mode) {
        super(config, r, mode);
        this.principalMapper = DefaultPrincipalMapper.getInstance(this);
        this.permissionsManager = loadPermissionsManager();
        this.authenticator = loadAuthenticator();
        this.loginManager = loadLoginManager();
    }

    @Override
    public final PermissionsManager getPermissionsManager() {
        return permissionsManager;
    }

    @Override
    public final Authenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public final LoginManager getLoginManager() {
        return loginManager;
    }

    @Override
    public final PrincipalMapper getPrincipalMapper() {
        return principalMapper;
    }

    @Override
    public final boolean supportsTesting() {
        return false;
    }

    protected abstract PermissionsManager loadPermissionsManager();

    protected abstract Authenticator loadAuthenticator();

    protected abstract LoginManager loadLoginManager();
}
