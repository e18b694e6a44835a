/*
 * Evaluates permissions against a list of ACL entries. The allow and deny masks of every entry
 * whose principal contains the queried principal are OR-ed together. Deny bits then remove allow
 * bits. Fixed implication rules add implied permissions, and a Visitor principal loses a set of
 * bits. All public checks build on getEffectivePermissions, which returns either the final allow
 * mask or the final deny mask.
 */
package tsi.sdk.admin.acl;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import tsi.sdk.admin.principal.Visitor;
import tsi.sdk.props.AclEntryProperty;

/**
 * ACL backed by a list of entries, where deny wins over allow.
 */
public final class Acl_ implements Acl {

    private static final int FLAG_ALLOW = 1;

    private static final int FLAG_DENY = 2;

    private final List<AclEntry_> entries;

    /**
     * The list is stored as given, and entry order has no effect on the computed masks.
     */
    public Acl_(List<AclEntry_> entries) {
        this.entries = entries;
    }

    @Override
    public Stream<? extends Principal> getPrincipals(Permission permission) {
        return entries.stream()
                .filter(AclEntry_.getHasPermissionFilter(permission))
                .map(AclEntry_::getPrincipal);
    }

    // Membership tests.
    @Override
    public boolean hasPermission(Principal principal, Permission permission) {
        return (getEffectivePermissions(principal, FLAG_ALLOW) & AclEntryProperty.perm2mask(permission)) != 0L;
    }

    @Override
    public boolean hasPermissions(Principal principal, Set<Permission> permissions) {
        // True when the effective allow mask shares at least one bit with the requested set, so a
        // single granted permission is enough.
        return (getEffectivePermissions(principal, FLAG_ALLOW) & AclEntryProperty.perms2mask(permissions)) != 0L;
    }

    @Override
    public boolean isDeniedPermission(Principal principal, Permission permission) {
        return (getEffectivePermissions(principal, FLAG_DENY) & AclEntryProperty.perm2mask(permission)) != 0L;
    }

    @Override
    public boolean hasEntry(Permission p) {
        return this.entries.stream().anyMatch(AclEntry_.getHasPermissionFilter(p));
    }

    @Override
    public Set<Permission> getPermissions(Principal principal, Set<Permission> perms) {
        // The requested permissions become a string of their characters. That string is passed
        // with the effective allow mask to mask2string.
        StringBuilder from = new StringBuilder();
        for (Permission perm : perms) {
            from.append(perm.getChar());
        }

        return Permission.getPermissions(
                AclEntryProperty.mask2string(
                        getEffectivePermissions(principal, FLAG_ALLOW),
                        from.toString()));
    }

    @Override
    public Set<Permission> getPermissions(Principal principal) {
        return Permission.getPermissions(AclEntryProperty.mask2string(getEffectivePermissions(principal, FLAG_ALLOW)));
    }

    /**
     * Computes the effective allow mask (FLAG_ALLOW) or deny mask (FLAG_DENY) for the principal.
     */
    private long getEffectivePermissions(Principal principal, int flag) {
        //We start allow and deny as empty sets of permissions
        long allow = 0L;
        long deny = 0L;

        // An entry whose masks add no new allow or deny bits is skipped before its principal is
        // resolved. Such entries are never checked for membership and never logged as unresolved.
        for (AclEntry_ e : entries) {
            //we short circuit stuff that doesn't give us anything new
            if (((allow | e.getAllowMask()) == allow) && ((deny | e.getDenyMask()) == deny)) {
                continue;
            }
            Principal entryPrincipal = e.getPrincipal();
            if (entryPrincipal == null) {
                Debug.logError(new NullPointerException(), "Failed to resolve a Principal for the AclEntry " + e);
                continue;
            }
            // contains is called with a null second argument, so group or wildcard principals such
            // as Everyone can match the queried principal.
            if (entryPrincipal.contains(principal, null)) {
                allow |= e.getAllowMask();
                deny |= e.getDenyMask();
            }
        }
        // implied logic: the deny mask should always win.
        allow &= ~deny;

        // 'D' implies 'r'
        if ((allow & AclEntryProperty.char2mask('D')) != 0) {
            // The rules run in order, so 'D' also yields 'o' through 'r'. Each implied bit is
            // cleared from deny as well. For example, an entry allowing 'D' and another denying
            // 'r' give allow D|r|o, because the implication restores 'r' after the deny removed
            // it.
            allow |= AclEntryProperty.char2mask('r');
            deny &= ~AclEntryProperty.char2mask('r');
        }
        // 'r' implies 'o'
        if ((allow & AclEntryProperty.char2mask('r')) != 0) {
            allow |= AclEntryProperty.char2mask('o');
            deny &= ~AclEntryProperty.char2mask('o');
        }

        // 'c' implies 'O'
        if ((allow & AclEntryProperty.char2mask('c')) != 0) {
            allow |= AclEntryProperty.char2mask('O');
            deny &= ~AclEntryProperty.char2mask('O');
        }

        // 'X' implies '0'
        if ((allow & AclEntryProperty.char2mask('X')) != 0) {
            allow |= AclEntryProperty.char2mask('0');
            deny &= ~AclEntryProperty.char2mask('0');
        }

        // This mask is removed for Visitor principals whatever the entries say.
        if (principal instanceof Visitor) {
            allow &= ~AclEntryProperty.getDenyForVisitorMask();
        }
        long ret;
        // FLAG_ALLOW strips deny again, which only matters for the Visitor and implication steps.
        // Any other flag returns the deny mask after the implications have cleared implied bits.
        if (flag == FLAG_ALLOW) {
            ret = allow & ~deny;
        } else {
            ret = deny;
        }
        return ret;
    }

    @Override
    public String toString() {
        return "[" + StringUtil.join(entries, ',') + "]";
    }
}
