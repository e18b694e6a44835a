/*
 * A fixed permission set for the owner account: it is a server admin holding four server-level
 * permissions and no project-level permission at all. Apart from one shared empty immutable set,
 * which every project query returns, the class has no state.
 */
package tsi.auth.pluggable;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Permissions for Traction's owner user.
 */
public final class OwnerPermissions implements Permissions {
    @Override
    public final boolean isServerAdmin() {
        return true;
    }

    @Override
    public final boolean hasPermission(final Permission perm) {
        // A switch on a null enum throws NullPointerException, so null is answered with false
        // first.
        if (perm == null) {
            return false;
        }
        // This list must match the set built in getPermissions(); if they differ, the yes-or-no
        // answers and the returned set disagree.
        switch (perm) {
        case SERVERADMIN:
        case SYS_MODIFY:
        case LOGIN:
        case FEEDBACK_DETAILS:
            return true;
        default:
            return false;
        }
    }

    @Override
    public final boolean hasPermission(final Project project, final Permission perm) {
        // Always false, even for a null project; CachingPermissions instead treats a null project
        // as a server-wide check.
        return false;
    }

    @Override
    public final boolean hasAnyPermission(final Project project, final Set<Permission> perms) {
        return false;
    }

    @Override
    public final Set<Permission> getPermissions(final Project project) {
        // A new, empty, mutable EnumSet is returned on each call.
        return EnumSet.noneOf(Permission.class);
    }

    @Override
    public final Set<Permission> getPermissions() {
        // A new EnumSet on each call, with the same four permissions that the switch in
        // hasPermission accepts.
        return EnumSet.of(
            Permission.SERVERADMIN,
            Permission.SYS_MODIFY,
            Permission.LOGIN,
            Permission.FEEDBACK_DETAILS);
    }

    @Override
    public final Set<? extends Project> getActiveProjects(final Permission perm) {
        return noProjects;
    }

    @Override
    public final Set<? extends Project> getProjects(final Set<Permission> permissions) {
        return noProjects;
    }

    @Override
    public final Set<? extends Project> getProjects(final Set<Permission> permissions, final Predicate<? super Project> filter) {
        return noProjects;
    }

    @Override
    public final Set<? extends Project> getProjects(final Permission permission, final Predicate<? super Project> filter) {
        return noProjects;
    }

    @Override
    public final Set<? extends Project> getActiveProjects(final Set<Permission> perms) {
        return noProjects;
    }

    @Override
    public boolean hasActiveProject(final Permission perm) {
        return false;
    }

    @Override
    public final boolean hasAnyActiveProject(final Set<Permission> perms) {
        return false;
    }

    /**
     * One immutable empty set is shared by all callers, so none of them can add to it.
     */
    private static final Set<Project> noProjects = ImmutableSet.of();
}
