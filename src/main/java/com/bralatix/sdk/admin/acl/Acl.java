/*
 * Declares an access-control list contract that maps permissions to the principals holding them
 * and principals to their permissions, with checks for one permission, a set of permissions at
 * once and explicit denial.
 */
package com.bralatix.sdk.admin.acl;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;

import java.util.Set;
import java.util.stream.Stream;

public interface Acl {

    /**
     * Returns a stream, so callers can consume the matching principals only once.
     */
    public abstract Stream<? extends Principal> getPrincipals(Permission permission);

    boolean hasPermission(Principal principal, Permission permissionToCheck);

    public abstract boolean hasPermissions(Principal principal, Set<Permission> permissionssToCheck);

    public abstract boolean isDeniedPermission(Principal principal, Permission deniedPermissionToCheck);

    public abstract boolean hasEntry(Permission permission);

    public abstract Set<Permission> getPermissions(Principal principal, Set<Permission> permissionsAdded);

    public abstract Set<Permission> getPermissions(Principal principal);

}
