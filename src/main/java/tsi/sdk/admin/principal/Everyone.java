package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.i18n;

import java.util.Set;

/**
 * The built-in group that every principal belongs to.
 */
public final class Everyone extends SystemGroupPrincipal
{
    /**
     * The name used for the group
     */
    public static final String GROUP_NAME_EVERYONE = "everyone";

    /**
     * Get the encoding String for the {@linkplain Everyone everyone} group.
     */
    public static final String principalEncoding()
    {
        return tractionSystemGroupPrincipalEncoding(GROUP_NAME_EVERYONE);
    }

    /**
     * Get an instance of the {@linkplain Everyone everyone} group.
     */
    public static final Principal_ getInstance()
    {
        // The type argument is null, so the principal is resolved from the encoding alone. The
        // cast assumes that create returns a Principal_ for this encoding.
        return (Principal_) Principal_.create(null, principalEncoding());
    }

    /**
     * @param type
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param id
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param encoding
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     */
    public Everyone(final PrincipalType type,
                    final String id,
                    final String encoding)
    {
        super(type, id, StandardObjectTypeImpl.EVERYONE, encoding);
    }

    /**
     * Get the name of the {@linkplain Everyone everyone} group.
     */
    @Override
    public final String getName()
    {
        // This fixed name is not localized; getDisplayName gives the localized text.
        return "Everyone";
    }

    /**
     * Get the localized display name of this principal.
     *
     * @return the localized display name.
     */
    @Override
    public final String getDisplayName()
    {
        return i18n.core("acladmin_everyone_groups_heading");
    }

    @Override
    public final boolean contains(final Principal other,
                                  final Set<Object> traversedCollections)
    {
        // Membership is unconditional, so this holds for any other principal, including null, and
        // no traversal state is recorded.
        return true;
    }
}
