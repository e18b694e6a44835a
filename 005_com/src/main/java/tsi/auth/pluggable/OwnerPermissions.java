/*
 * Answers permission queries for the owner with fixed results: four server permissions are
 * granted, and every project-level query yields false, an empty set or an empty array. No state is
 * held, so every instance answers in the same way.
 */
package tsi.auth.pluggable;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.util.ActiveStatusFilter;

import java.util.EnumSet;
import java.util.Set;

/**
 * Permissions of the owner: a fixed set of server permissions and no
 * project permissions.
 * 
 * @see tsi.sdk.admin.acl.AclPermissionsManager
 */
public final class OwnerPermissions implements Permissions {

    @Override
    public final boolean isServerAdmin() {
        return true;
    }

    @Override
    public final boolean hasPermission(Permission perm) {
        if (perm == null)
            return false;
        
        // This list must match the set built by getPermissions(); a permission added to one and
        // not the other makes hasPermission and getPermissions disagree. A permission outside
        // these four falls to default and is refused.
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

    /**
     * Both arguments are ignored, so even a null project yields false here. CachingPermissions
     * instead treats a null project as a server-level check.
     */
    @Override
    public final boolean hasPermission(Project project, Permission perm) {
        return false;
    }

    @Override
    public final boolean hasAnyPermission(Project project, Set<Permission> perms) {
        return false;
    }

    @Override
    public final Set<Permission> getPermissions(Project project) {
        return EnumSet.noneOf(Permission.class);
    }

    @Override
    public final Set<Permission> getPermissions() {
        // EnumSet.of builds a new set on every call, so a caller may modify the result without
        // affecting later calls.
        return EnumSet.of(Permission.SERVERADMIN, Permission.SYS_MODIFY, Permission.LOGIN, Permission.FEEDBACK_DETAILS);
    }

    @Override
    public final Project[] getProjects(Set<Permission> perms) {
        return new Project[0];
    }

    @Override
    public Project[] getProjects(Permission perm, ActiveStatusFilter status) {
        return new Project[0];
    }

    @Override
    public final Project[] getProjects(Set<Permission> perms, ActiveStatusFilter status) {
        return new Project[0];
    }

    @Override
    public final Project[] getActiveProjects(Permission perm) {
        return new Project[0];
    }
    
    @Override
    public final Project[] getActiveProjects(Set<Permission> perms) {
        return new Project[0];
    }

    @Override
    public boolean hasActiveProject(Permission perm) {
        return false;
    }

    @Override
    public final boolean hasAnyActiveProject(Set<Permission> perms) {
        return false;
    }
}
