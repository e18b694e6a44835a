package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.util.PermissionsUtil;

/**
 * The security principal for the System {@linkplain Superuser superuser}
 * account.
 */
public final class Superuser extends SystemUserPrincipal
{
    /**
     * Get the principal encoding string for the Traction System "Superuser"
     * User Principal.
     */
    public static final String principalEncoding()
    {
        // Uses the same account name as SystemType.SUPER, so that SystemType builds a Superuser
        // for it.
        return tractionSystemUserPrincipalEncoding("super");
    }

    /**
     * Get the Traction System "Superuser" User Principal.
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
    public Superuser(final PrincipalType type, final String id, final String encoding)
    {
        super(type, id, encoding);
    }

    /**
     * Get the permissions for {@linkplain Superuser superusers}.
     *
     * @return the superuser permissions.
     */
    @Override
    public final Permissions getPermissions()
    {
        return PermissionsUtil.getSuperuserPermissions();
    }

    @Override
    protected final User_ getSystemUser()
    {
        // The name and display name come from the engine's superuser record.
        return Engine.atoms.getSuperUser();
    }
}
