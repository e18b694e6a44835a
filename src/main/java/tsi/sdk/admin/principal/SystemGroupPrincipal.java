package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.PrincipalType;

/**
 * Base class for built-in groups. They have no account name.
 */
public abstract class SystemGroupPrincipal extends Principal_
{
    /**
     * @param type
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param id
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param encoding
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     */
    public SystemGroupPrincipal(final PrincipalType type,
                                final String id,
                                final StandardObjectTypeImpl objectType,
                                final String encoding)
    {
        super(type, id, objectType, encoding);
    }

    /**
     * Get <code>null</code>.
     */
    @Override
    public final String getDefaultAccountName()
    {
        return null;
    }
}
