/*
 * A system user principal encoded as "owner"; whenever the superclass asks for the system user,
 * getSystemUser returns the engine's owner user, and getInstance builds the principal from that
 * encoding.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;

import core.traction.Engine;
import core.traction.journal.atom.User_;

public final class Owner extends SystemUserPrincipal {

    public static final String principalEncoding() {
        return tractionSystemUserPrincipalEncoding("owner");
    }

    public static final Principal getInstance() {
        return Principal_.create(null, Owner.principalEncoding());
    }

    public Owner(PrincipalType type, String id, String encoding) {
        super(type, id, encoding);
    }

    @Override
    protected final User_ getSystemUser() {
        return Engine.atoms.getOwnerUser();
    }

}
