package tsi.sdk.admin.acl;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.AclEntry;

import java.util.Set;
import java.util.function.Predicate;

import tsi.sdk.props.AclEntryProperty;

/**
 * A TSI/Journal supporting implementation.
 */
public final class AclEntry_ implements AclEntry, Comparable<AclEntry_> {

    /**
     * The property holds the persisted entry; the principal is derived from it on first use.
     */
    private final AclEntryProperty property;
    
    private Principal principal;
    
    // static

    public static final Predicate<AclEntry_> getHasPermissionFilter(final Permission permission) {
        final long mask = AclEntryProperty.perm2mask(permission);
        // True when any bit of the permission's mask is set in the allow mask; deny bits are not
        // checked here.
        return entry -> (0 == (entry.getAllowMask() & mask)) ? false : true;
    }

    
    // instance
    

    public AclEntry_(AclEntryProperty property)
    {
        this.property = property;
    }


    @Override
    public final String toString() { return property.toString(); }
    
    /**
     * Orders entries by their principal.
     */
    @Override
    public final int compareTo(AclEntry_ other) {
        // Resolves both principals, so comparing entries may trigger principal lookups.
        return getPrincipal().compareTo(other.getPrincipal());
    }
    
    
    @Override
    public final String[] toArray() {
        Principal p = getPrincipal();
        // Order matters to readers of the array: encoding, display name, allow, deny, the fixed
        // value 15, then "t" or "f" for a group.
        return new String[] {
            property.getPrincipalEncoding(),
            p.getDisplayName(),
            property.getAllowString(),
            property.getDenyString(),
            String.valueOf(15),
            (p.isGroup()) ? "t" : "f"
        };
    }
    
    
    @Override
    public final String getPrincipalEncoding() { return property.getPrincipalEncoding(); }
    
    @Override
    public final synchronized Principal getPrincipal() {
        // Synchronized so concurrent callers share a single resolved principal for this entry.
        if (principal == null) { principal = property.getPrincipal(); }
        return principal;
    }
    
    @Override
    public final Set<Permission> getAllow() { return property.getAllow(); }
    @Override
    public final Set<Permission> getDeny() {  return property.getDeny(); }

    
    /**
     * Used for mass convert-to-allow-everyone operation.
     */
    public final AclEntryProperty getProperty() { return property; }
    
    public final long getAllowMask() { return property.getAllowMask(); }
    
    public final long getDenyMask() { return property.getDenyMask(); }
    
}
