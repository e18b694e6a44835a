package com.bralatix.sdk.admin.acl;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;

import java.util.List;
import java.util.Set;

/**
 * Represents a logical list of {@link AclEntry}s. List may be finite or infinite.
 */
public interface Acl {

    /**
     * @param permission -- permission inquired about
     * @return a (possibly infinite) list of principals with that permission with that form of permission flavor, or
     *         <code>null</code> if no such service is supported.  Returned principals must not be null.
     */
    List<? extends Principal> getPrincipals(Permission permission);

    /**
     * @param principal -- principal to inquire about
     * @param permission -- representation of inquired permission
     * @return <code>true</code> if service believes this person has that permission
     */
    boolean hasPermission(Principal principal, Permission permission);

    /**
     * @param principal -- principal to inquire about
     * @param permissions -- permissions to inquire about
     * @return <code>true</code> if service believes this person has all of these permissions
     */
    boolean hasPermissions(Principal principal, Set<Permission> permissions);

    /**
     * Returns whether the specified Principal is host of an entry explicitly denying the Permission.
     * 
     * @param principal -- user to query
     * @param permission -- enum representation of permission
     * @return true if there is an entry in the ACL denying permission to the specified principal
     */
    boolean isDeniedPermission(Principal principal, Permission permission);

    /**
     * @param permission -- permission inquired about
     * @return true if there is an non-negated ACL entry with a hosted permission of the specified permission
     */
    boolean hasEntry(Permission permission);

    /**
     * Retrieves all entries in the set that are granted for the specified principal.
     * 
     * @param principal -- principal to apply
     * @param from -- start entry
     * @return any positive entries in the set
     */
    Set<Permission> getPermissions(Principal principal, Set<Permission> from);

    /**
     * Get all permissions for the specified principal.
     * 
     * @param principal -- the target permission
     * @return set or <code>null</code>
     */
    Set<Permission> getPermissions(Principal principal);

}
