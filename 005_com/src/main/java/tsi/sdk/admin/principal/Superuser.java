package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;

import core.traction.Engine;
import core.traction.journal.atom.User_;

/**
 * A {@link Principal} that refers to the built-in "super" account.
 */
public final class Superuser extends SystemUserPrincipal
{
    /**
     * Encoding for the super account, built from the system type's SUPER identifier.
     */
    public static final String principalEncoding()
    {
        return tractionSystemUserPrincipalEncoding(SystemType.SUPER);
    }

    /**
     * Helper method for obtaining the {@code Principal} corresponding to the built-in Super account
     *
     * @return  a {@link Principal} representing the "super" account
     */
    public static final Principal getInstance()
    {
        // Resolves through the shared factory from the encoding alone, with no containing type
        // passed.
        return Principal_.create(null, principalEncoding());
    }

    public Superuser(final PrincipalType containingType,
                     final String localId,
                     final String encoding)
    {
        super(containingType, localId, encoding);
    }

    @Override
    protected final User_ getSystemUser()
    {
        // The name, display name and user mapping all come from this engine atom.
        return Engine.atoms.getSuperUser();
    }
}
