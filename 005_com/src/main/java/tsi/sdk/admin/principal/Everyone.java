/*
 * Defines the built-in system group whose contains check accepts any principal, giving it a fixed
 * name, a localized display name and an encoding derived from the group name "everyone".
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.i18n;

import java.util.Set;

public final class Everyone extends SystemGroupPrincipal {

    public static final String GROUP_NAME_EVERYONE = "everyone";

    public static final String principalEncoding() {
        return Principal_.tractionSystemGroupPrincipalEncoding(GROUP_NAME_EVERYONE);
    }

    /**
     * Builds the principal from the shared encoding with a null type argument, so callers need no
     * PrincipalType to obtain it.
     */
    public static final Principal getInstance() {
        return Principal_.create(null, Everyone.principalEncoding());
    }

    public Everyone(PrincipalType type, String id, String encoding) {
        super(type, id, ObjectTypeImpl.EVERYONE, encoding);
    }

    @Override
    public final String getName() {
        return "Everyone";
    }

    @Override
    public final String getDisplayName() {
        return i18n.core("acladmin_everyone_groups_heading");
    }

    // Everyone is a special case: it contains every other principal.
    @Override
    public final boolean contains(Principal p, Set<Object> tracker) {
        return true;
    }

}
