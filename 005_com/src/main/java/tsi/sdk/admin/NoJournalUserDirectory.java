package tsi.sdk.admin;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.props.GetProperty;

import core.traction.sdk.util.UserDirectoryUtil;

import java.util.EnumSet;
import java.util.Set;

/**
 * Placeholder directory used when no journal is active; one Visitor principal with fixed
 * permissions and an authenticator that allows every login.
 */
public final class NoJournalUserDirectory extends PlaceholderUserDirectory
{

    // One registered place to set visitor permissions.
    private static final Set<Permission> getVisitorPermissions() {
        // A new EnumSet is built on each call, so callers can change the returned set without
        // affecting other callers.
        return EnumSet.of(Permission.SERVERADMIN, Permission.LOGIN);
    }
    

    @Override
    public final String getName() { return "no-journal"; }

    @Override
    public final String getDisplayName() {
        return "No Journal";
    }

    @Override
    public final String getShortDisplayName() {
        return getDisplayName();
    }

    @Override
    public final String getDescription() {
        return "Automatically activated when there is no journal active";
    }
    
    
    /**
     * Sign-in and sign-out are reported as supported, but there is nothing to recover or keep
     * alive without journal accounts.
     */
    @Override public final boolean getSupportsPasswordRecovery() { return false; }
    @Override public final boolean getSupportsSignIn(TractionRequest req) { return true; }
    @Override public final boolean getSupportsSignOut(TractionRequest req) { return true; }
    @Override public final boolean getRequiresKeepAlive(TractionRequest req) { return false; }


    @Override
    protected final PermissionsManager loadPermissionsManager(GetProperty configurableProperties) {
        PermissionsManager permissionsManager
            = UserDirectoryUtil.getSinglePrincipalSpecificServerPermissionsManager(getVisitorPrincipalProvider(), getVisitorPermissions());
        permissionsManager.init(this, configurableProperties);
        return permissionsManager;
    }


    @Override
    protected final Authenticator loadAuthenticator(GetProperty configurableProperties) {
        // Every login attempt is accepted, so access depends only on the visitor permissions
        // above.
        Authenticator authenticator = UserDirectoryUtil.getAllAuthenticationAlwaysAllowedAuthenticator();
        authenticator.init(this, configurableProperties);
        return authenticator;
    }


    @Override
    protected final LoginManager loadLoginManager(GetProperty configurableProperties) {
        // This presents to the world as though the visitor account were a real account.
        LoginManager loginManager
            = UserDirectoryUtil.getSingleUserNoOpLoginManager("Visitor");
        loginManager.init(this, configurableProperties);
        return loginManager;
    }
}
