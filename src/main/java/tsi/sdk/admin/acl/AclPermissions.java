/*
 * Answers permission questions for one principal by asking ACLs from an AclProvider. Server-wide
 * checks use the provider's server ACL, and project checks use the project ACL. Each ACL is
 * fetched on every call rather than held by this object.
 */
package tsi.sdk.admin.acl;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;

import core.traction.journal.admin.acl.AclProvider;
import core.traction.sdk.admin.AbstractDirectPermissions;

import java.util.Set;

public final class AclPermissions extends AbstractDirectPermissions {

    private final Principal principal;

    private final AclProvider aclProvider;

    public AclPermissions(Principal principal, AclProvider aclProvider) {
        this.principal = principal;
        this.aclProvider = aclProvider;
    }

    /**
     * If the ACL grants the permission, the answer is true. Otherwise LOGIN and SERVERADMIN fall
     * back to open access, but only until hasEntry reports an entry for that permission; from then
     * on the ACL result alone decides.
     */
    @Override
    public final boolean hasPermission(Permission perm) {
        Acl acl = aclProvider.getServerAcl();
        if (acl.hasPermission(this.principal, perm)) {
            return true;
        } else if ((Permission.LOGIN.equals(perm) || Permission.SERVERADMIN.equals(perm)) && !acl.hasEntry(perm)) {
            //There are NO explicit server-wide ACL entries for the requested
            //permission, so login and server admin access are granted.
            return true;
        }
        return false;
    }

    @Override
    public final Set<Permission> getPermissions() {
        return this.aclProvider.getServerAcl().getPermissions(this.principal);
    }

    /**
     * Each project check asks the provider for that project's ACL on the call. Per-project results
     * are not cached here.
     */
    @Override
    protected final boolean hasPermissionImpl(Project project, Permission perm) {
        return this.aclProvider.getProjectAcl(project).hasPermission(this.principal, perm);
    }

    @Override
    protected final boolean hasAnyPermissionImpl(Project project, Set<Permission> perm) {
        return this.aclProvider.getProjectAcl(project).hasPermissions(this.principal, perm);
    }

    @Override
    protected final Set<Permission> getPermissionsImpl(Project project) {
        return this.aclProvider.getProjectAcl(project).getPermissions(this.principal);
    }
}
