/*
 * Represents the built-in visitor user as a system user principal, encoded with the Traction
 * system-user encoding for "visitor" and backed by the engine's visitor user.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;

import core.traction.Engine;
import core.traction.journal.atom.User_;

public final class Visitor extends SystemUserPrincipal {

    public static final String principalEncoding() {
        return tractionSystemUserPrincipalEncoding("visitor");
    }

    public static final Principal getInstance() {
        return Principal_.create(null, Visitor.principalEncoding());
    }

    public Visitor(final PrincipalType type, final String id, final String encoding) {
        super(type, id, encoding);
    }

    @Override
    protected final User_ getSystemUser() {
        return Engine.atoms.getVisitorUser();
    }

}
