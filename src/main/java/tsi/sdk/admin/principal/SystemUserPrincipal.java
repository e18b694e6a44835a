package tsi.sdk.admin.principal;

import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.PrincipalType;

import core.traction.journal.atom.User_;

/**
 * The abstract, unbound security principal for a System user account.
 */
public abstract class SystemUserPrincipal extends AbstractSimpleUserPrincipal
{
    /**
     * @param type
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param id
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param encoding
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     */
    public SystemUserPrincipal(final PrincipalType type, final String id, final String encoding)
    {
        // Every system user, including owner and super, carries the GUEST object type.
        super(type, id, StandardObjectTypeImpl.GUEST, encoding);
    }

    /**
     * Get the name of this Traction System User Account.
     */
    @Override
    public final String getName()
    {
        return getSystemUser().getName();
    }

    /**
     * Get the display name of the Traction System User.
     */
    @Override
    public final String getDisplayName()
    {
        return getSystemUser().getDisplayName();
    }

    @Override
    public final String getDefaultAccountName()
    {
        return null;
    }

    /**
     * System user principals can only be bound to visitor users.
     */
    @Override
    public final void checkValidForUserX(final User aUser)
           throws IllegalPrincipalUserMappingException
    {
        // This assumes aUser is not null. Only a visitor user can be bound to a system principal.
        if (!aUser.isVisitor())
        {
            throw new IllegalPrincipalUserMappingException("The security principal for the built-in " + getName() +
                                                           " user account cannot be bound to the user " + aUser + ".");
        }
    }

    @Override
    protected final User_ tractionUser()
    {
        return getSystemUser();
    }

    /**
     * Supplies the engine user record that the name, display name and tractionUser all come from.
     */
    protected abstract User_ getSystemUser();
}
