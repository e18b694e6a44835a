package com.bralatix.sdk.admin.acl;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;

import java.util.Set;

/**
 * Represents an ACL entry.
 */
public interface AclEntry {

    /**
     * Returns the unparsed string or an empty string, never <code>null</code>.
     */
    String getPrincipalEncoding();

    /**
     * @return -- a parsed principal or <code>null</code>
     */
    Principal getPrincipal();

    /**
     * If allows "*" permission then use {@link Permission#getSuperPermissions()} internally.
     * 
     * @see #toArray()
     * @return underlying write-through, modifiable allow set, never <code>null</code>
     */
    Set<Permission> getAllow();

    /**
     * If allows "*" permission then use {@link Permission#getSuperPermissions()} internally.
     * 
     * @see #toArray()
     * @return underlying write-through, modifiable deny set, never <code>null</code>
     */
    Set<Permission> getDeny();

    /**
     * Return the principal and permissions in order.
     */
    String[] toArray();

}
