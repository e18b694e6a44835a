/*
 * Ties a named-atom settings change to a single user account. The target user is read from the
 * UserPropChanges store. The permission check asks the security manager for user-admin rights on
 * that user only when the subclass reports that its changes need them.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.PropStore;

import core.traction.journal.atom.User_;

import tsi.sdk.Context_;
import tsi.sdk.props.UserPropChanges;

/**
 * A settings change applied to the properties of a single user account.
 */
public abstract class AbstractUserSettingsChange
extends NamedAtomSettingsChange<UserPropChanges>
{

    // ****************************************************************
    //
    //  CONSTRUCTOR.         
    //
    // ----------------------------------------------------------------

    protected AbstractUserSettingsChange(
            Context_ ctx, UserPropChanges propStore, PropStore propStoreWithDefaults)
    {
        super(ctx, propStore, propStoreWithDefaults);
    }

    protected final User_ getTargetUser()
    {
        return propStore.getUser();
    }

    @Override
    protected final void checkPermissionsX()
    throws AuthenticationException
    {
        // With no context there is nothing to check against, so the change proceeds with no
        // permission check at all.
        if (ctx != null)
        {
            if (changesRequireModifyAccountPermission())
            {
                ctx.getSecurityManager().checkUserAdminX(propStore.getUser());
            }
        }
    }

    /** Whether the change needs permission to administer the target user's account. */
    protected abstract boolean changesRequireModifyAccountPermission();

}
