package core.traction.sdk;

import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.admin.Permission;

/**
 * {@link ServerPermissions} implementation backed by the requesting user's
 * {@link TractionSecurityManager}.
 */
public final class ServerPermissions_ implements ServerPermissions {
    private final TractionSecurityManager security;

    /**
     * Class constructor for the requesting user's {@link TractionSecurityManager}
     * @param security requesting user's {@link TractionSecurityManager}
     */
    public ServerPermissions_(TractionSecurityManager security) {
        this.security = security;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean canAuthor() {
        // Server-wide: true when the user may author in at least one active project.
        return security.hasActiveProjectQ(Permission.AUTHOR);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isProjectAdmin() {
        return security.checkAdminQ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isServerAdmin() {
        return security.checkServerAdminQ();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isWorklistManager() {
        // A null target user asks for the worklist-manager role itself.
        return security.checkManageWorklistQ(null);
    }
}
