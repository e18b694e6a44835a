/*
 * Runs a user settings change that stores a freshly generated verification key for an email
 * address and sends that key in the supplied message once the change succeeds.
 * onBeforeOperationStart creates the key and writes it into the user's property changes.
 * onOperationSuccess reads the same field, so the two hooks must run in that order on one
 * instance. The change requires no account-modify permission.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.EmailAddressVerificationRequest;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.PropStore;

import core.traction.sdk.util.EmailAddressVerificationUtil;
import core.traction.sdk.util.PasswordResetUtil;

import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.UserPropChanges;

/**
 * On success will generate a key and send the associated verification email.
 */
public final class EmailAddressVerificationRequest_
extends AbstractUserSettingsChange
implements EmailAddressVerificationRequest
{

    public static final EmailAddressVerificationRequest_ getInstance(
            Context_ ctx, UserPropChanges userPropStore,
            EmailAddressVerificationUtil.EmailAddressVerificationMessage message)
    {
        // The defaults store comes from the user-defaults locator built for the same
        // UserPropChanges.
        return new EmailAddressVerificationRequest_(
                ctx,
                userPropStore,
                MasterPropStore.getLocatorForUserDefaults(userPropStore),
                message);
    }

    private String key;
    private final EmailAddressVerificationUtil.EmailAddressVerificationMessage message;

    private EmailAddressVerificationRequest_(Context_ ctx, UserPropChanges userPropStore,
            PropStore propStoreWithDefaults, EmailAddressVerificationUtil.EmailAddressVerificationMessage message)
    {
        super(ctx, userPropStore, propStoreWithDefaults);
        this.message = message;
    }

    // ****************************************************************
    //
    //  SOME SPECIAL BEHAVIOR.         
    //
    // ----------------------------------------------------------------

    @Override
    protected final void onBeforeOperationStart() throws SettingsChangeException
    {
        // The key comes from the temporary-password generator. It is kept in the field for
        // sending, and setKey records it against the message's address in the prop store.
        key = PasswordResetUtil.createTemporaryPassword();

        EmailAddressVerificationUtil.setKey(ctx, message.getAddress(), key, propStore);
    }

    @Override
    protected final void onOperationSuccess()
    {
        try
        {
            message.send(key);
        }
        catch (MessagingException e)
        {
            // A send failure is wrapped in TractionRuntimeException because this hook declares no
            // checked exceptions.
            throw new TractionRuntimeException(e);
        }
    }

    // ****************************************************************
    //
    //  PERMISSION HANDLING.         
    //
    // ----------------------------------------------------------------

    @Override
    protected final boolean changesRequireModifyAccountPermission()
    {
        // Returning false skips checkUserAdminX, so a requester without admin rights over the
        // account can still start a verification.
        return false;
    }

}
