/*
 * Base for built-in user principals: the subclass supplies a User_ through getSystemUser, and
 * getName, getDisplayName and tractionUser all read from it on each call. The object type is fixed
 * to GUEST, and binding to a user passes only when that user is a visitor.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.IllegalPrincipalUserMappingException;
import com.bralatix.sdk.admin.PrincipalType;

import core.traction.journal.atom.User_;

/**
 * Base class for built-in system user principals such as {@link Superuser}
 */
public abstract class SystemUserPrincipal extends UserPrincipal
{
    public SystemUserPrincipal(final PrincipalType containingType,
                               final String localId,
                               final String encoding)
    {
        // Every built-in system user gets object type GUEST, whatever the subclass.
        super(containingType, localId, ObjectTypeImpl.GUEST, encoding);
    }

    @Override
    public final String getName()
    {
        return this.getSystemUser().getName();
    }

    @Override
    public final String getDisplayName()
    {
        return this.getSystemUser().getDisplayName();
    }

    @Override
    public final String getDefaultAccountName()
    {
        return null;
    }

    /**
     * Returns quietly for a visitor; any other user causes an IllegalPrincipalUserMappingException
     * naming this principal and the user.
     */
    @Override
    public final void checkValidForUserX(final User userPropagatingException) throws IllegalPrincipalUserMappingException
    {
        // Built-in system users are only allowed to be bound to pseudo-users
        if(userPropagatingException.isVisitor())
        {
            return;
        }

        throw new IllegalPrincipalUserMappingException("The security principal for the built-in " + this.getName() +
                                                       " user account cannot be bound to the user " +
                                                       userPropagatingException + ".");
    }

    @Override
    protected final User_ tractionUser()
    {
        // Uses the same source as getName, so the name and backing user always come from one
        // User_.
        return this.getSystemUser();
    }

    /**
     * Returns the {@code User_} for this principal.
     */
    protected abstract User_ getSystemUser();
}
