/*
 * Decides whether the caller may create a page with a given name and, on failure, raises the
 * matching exception. The static checkQ and checkX each build a throwaway instance and compute a
 * CreateNamedPagePermissionStatus in getStatus. checkQ then tests isAllowed, while checkX hands
 * the status to throwException with the current user and the page name.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.edit.NamingCollisionException;

import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

public final class CreateNamedPagePermission {

    private final TractionSecurityManager_ security;
    private final PageName pageName;

    public static final boolean checkQ(
        final TractionSecurityManager_ security,
        final PageName pageName) {

        return getInstance(
            security,
            pageName)
            .checkQ();
    }

    public static final void checkX(
        final TractionSecurityManager_ security,
        final PageName pageName)
        throws
            AuthenticationException,
            NamingCollisionException,
            MessageException {

        getInstance(
            security,
            pageName)
            .checkX();
    }

    private static final CreateNamedPagePermission getInstance(
        final TractionSecurityManager_ security,
        final PageName pageName) {

        return new CreateNamedPagePermission(
            security,
            pageName);
    }

    private CreateNamedPagePermission(
        final TractionSecurityManager_ security,
        final PageName pageName) {

        // security must be non-null. pageName is not checked here, but getStatus dereferences it
        // straight away.
        Objects.requireNonNull(
            security,
            "security manager");

        this.security = security;
        this.pageName = pageName;
    }

    private final boolean checkQ() {

        return this.getStatus().isAllowed();
    }

    private final void checkX()
        throws
            AuthenticationException,
            NamingCollisionException,
            MessageException {

        this.getStatus().throwException(
            this.security.getUser(),
            this.pageName);
    }

    /**
     * The manage-names permission is checked first, so a caller without it is told only that, even
     * if the name is taken. With the permission, an assigned name takes precedence over an
     * inactive project: a taken name in an inactive project reports NAME_NOT_AVAILABLE. A null
     * project counts as active and goes straight to ALLOWED.
     */
    private final CreateNamedPagePermissionStatus getStatus() {

        final Project nameProject = this.pageName.getProject();

        if (this.security.hasManageNamesPermission(
            nameProject)) {

            if (this.pageName.isAssigned()) {

                return CreateNamedPagePermissionStatus.NAME_NOT_AVAILABLE;
            }

            if (nameProject != null && !nameProject.isActive()) {

                return CreateNamedPagePermissionStatus.INACTIVE_PROJECT;
            }

            return CreateNamedPagePermissionStatus.ALLOWED;
        }

        return CreateNamedPagePermissionStatus.NO_MANAGE_PAGE_NAME_PERMISSION_IN_PROJECT;
    }
}
