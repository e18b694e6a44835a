package tsi.sdk.admin.acl;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.sdk.admin.principal.Visitor;
import tsi.sdk.props.AclEntryProperty;

/**
 * Access Control List (a container class around the ACL Entries).
 */
public final class Acl_ implements Acl {
    /**
     * Flags passed to getEffectivePermissions to choose the allow or the deny mask.
     */
    private static final int FLAG_ALLOW = 1;
    private static final int FLAG_DENY  = 2;

    private final List<AclEntry_> entries;

    /**
     * The list is kept as given, not copied, so later changes to it show up in this ACL.
     */
    public Acl_(final List<AclEntry_> entries) {
        this.entries = entries;
    }

    @Override
    public List<? extends Principal> getPrincipals(final Permission permission) {
        return
            entries.stream()
            .filter(AclEntry_.getHasPermissionFilter(permission))
            .map(AclEntry_::getPrincipal)
            .collect(Collectors.toList());
    }

    /**
     * Checks to see if a Principal is allowed to perform the action stated in Permission.
     * @param  principal Principal to test
     * @param  permission Action to test
     * @return true if allowed, otherwise false.
     */
    @Override
    public boolean hasPermission(final Principal principal, final Permission permission){
        // True when at least one bit of the permission's mask is in the effective allow mask.
        return 0 != (getEffectivePermissions(principal, FLAG_ALLOW) & AclEntryProperty.perm2mask(permission));
    }

    /**
     * Checks to see if a Principal is allowed to perform the set of actions stated in Permissions.
     * @param  principal Principal to test
     * @param  permissions Actions to test
     * @return true if allowed, otherwise false.
     */
    @Override
    public boolean hasPermissions(final Principal principal, final Set<Permission> permissions) {
        // True if any one of the requested permissions is allowed, not only when all are.
        return 0 != (getEffectivePermissions(principal, FLAG_ALLOW) & AclEntryProperty.perms2mask(permissions));
    }

    /**
     * Checks to see if a Principal is denied the permission stated in Permission.
     * @param  principal The principal to test.
     * @param  permission The action to test.
     * @return true if denied, otherwise false.
     */
    @Override
    public boolean isDeniedPermission(final Principal principal, final Permission permission) {
        return 0 != (getEffectivePermissions(principal, FLAG_DENY) & AclEntryProperty.perm2mask(permission));
    }

    /**
     * Checks to see if an ACL entry exists for a permission
     * @param  permission The action to test
     * @return true if an ACL entry exists, otherwise false.
     */
    @Override
    public boolean hasEntry(final Permission permission) {
        return entries.stream()
            .anyMatch(AclEntry_.getHasPermissionFilter(permission));
    }

    /**
     * Gets the effective permissions for a principal.
     * @param  principal grantee of the permission.
     * @return a set of permissions.
     */
    @Override
    public Set<Permission> getPermissions(final Principal principal, final Set<Permission> perms) {
        // Builds the string of permission characters that limits which bits mask2string turns back
        // into permissions.
        final StringBuilder from = new StringBuilder();
        for (Permission perm: perms) {
            from.append(perm.getChar());
        }
        return Permission.getPermissions(AclEntryProperty.mask2string(getEffectivePermissions(principal, FLAG_ALLOW), from.toString()));
    }

    /**
     * Gets the effective permissions for a principal.
     * @param  principal grantee of the permission.
     * @return a set of permissions.
     */
    @Override
    public Set<Permission> getPermissions(final Principal principal) {
        return Permission.getPermissions(AclEntryProperty.mask2string(getEffectivePermissions(principal, FLAG_ALLOW)));
    }

    /**
     * Gets the permissions for a Principal.
     * @param  principal Principal to test.
     * @param  flag Implies what bit mask is returned.
     * @return a long value representing the bitmask that describes the permissions.
     */
    private long getEffectivePermissions(final Principal principal, final int flag){
        long allow = 0;
        long deny = 0;
        for(int i = 0; i < entries.size(); i++){
            final AclEntry_ e = entries.get(i);
            // Skips the principal check when this entry adds no allow or deny bit beyond what is
            // already accumulated, because it could not change the result.
            if((allow | e.getAllowMask()) == allow && (deny | e.getDenyMask()) == deny){
                continue;
            }
            else{
                final Principal entryPrincipal = e.getPrincipal();
                // An entry whose principal cannot be resolved is logged and ignored, so it grants
                // and denies nothing.
                if (entryPrincipal == null) {
                    Debug.logError(new NullPointerException(), "Failed to resolve a Principal for the AclEntry " + e);
                    continue;
                }
                else if(entryPrincipal.contains(principal, null)){
                    allow |= e.getAllowMask();
                    deny  |= e.getDenyMask();
                }
            }
        }
        // Deny wins over allow: a bit set in any matching entry's deny mask is cleared from allow
        // before the implied permissions below are added.
        allow &= ~deny;
        // Implied permissions are applied in this order so they chain: 'D' implies 'r', and 'r'
        // (direct or implied) then implies 'o'. Reordering these two blocks would break that
        // chain.
        if ((allow & AclEntryProperty.char2mask('D')) != 0) {
            allow |= AclEntryProperty.char2mask('r');
            // An implied permission also clears any explicit deny for it, so isDeniedPermission no
            // longer reports it.
            deny  &= ~AclEntryProperty.char2mask('r');
        }
        
        if ((allow & AclEntryProperty.char2mask('r')) != 0) {
            allow |= AclEntryProperty.char2mask('o');
            deny  &= ~AclEntryProperty.char2mask('o');
        }
        
        if ((allow & AclEntryProperty.char2mask('c')) != 0) {
            allow |= AclEntryProperty.char2mask('O');
            deny &= ~AclEntryProperty.char2mask('O');
        }
        
        if ((allow & AclEntryProperty.char2mask('X')) != 0) {
            allow |= AclEntryProperty.char2mask('0');
            deny  &= ~AclEntryProperty.char2mask('0');
        }

        // Visitors lose these bits even when an entry or implication granted them; deny is not
        // changed here.
        if (principal instanceof Visitor) {
            allow &= ~AclEntryProperty.getDenyForVisitorMask();
        }
        long ret;
        // Any flag other than FLAG_ALLOW returns the deny mask.
        if(flag == FLAG_ALLOW){
            ret = allow & ~deny;
        }
        else{
            ret = deny;
        }
        return ret;
    }

    @Override
    public String toString() {
        return '[' + StringUtil.join(entries, ',') + ']';
    }
}
