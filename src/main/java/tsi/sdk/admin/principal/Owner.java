package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import tsi.auth.pluggable.OwnerPermissions;

/**
 * The security principal for the System {@linkplain Owner owner} user
 * account.
 */
public final class Owner extends SystemUserPrincipal
{
    /**
     * Get the principal encoding string for the Traction System "Owner" User
     * Principal.
     */
    public static final String principalEncoding()
    {
        // Uses the same account name as SystemType.OWNER, so that SystemType builds an Owner for
        // it.
        return tractionSystemUserPrincipalEncoding("owner");
    }

    /**
     * Get the Traction System "Owner" User Principal.
     */
    public static final Principal getInstance()
    {
        return Principal_.create(null, principalEncoding());
    }

    /**
     * @param type
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param id
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param encoding
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     */
    public Owner(final PrincipalType type, final String id, final String encoding)
    {
        super(type, id, encoding);
    }

    /**
     * Get the permissions for the {@linkplain Owner owner}.
     *
     * @return the owner permissions.
     */
    @Override
    public final Permissions getPermissions()
    {
        // A new permissions object is returned on each call.
        return new OwnerPermissions();
    }    

    @Override
    protected final User_ getSystemUser()
    {
        // The name and display name come from the engine's owner user record.
        return Engine.atoms.getOwnerUser();
    }
}
