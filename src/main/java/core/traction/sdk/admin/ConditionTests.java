package core.traction.sdk.admin;

import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;

import core.traction.Engine;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.util.SecurityExceptionUtil;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;

/**
 * License, journal and setup conditions that must hold before operations can proceed.
 */
public final class ConditionTests
{

    /**
     * Same as {@link #checkLicenseX()}, also checks if a user creation operation would
     * create (by default) or enable an active account (vs. inactive) and can succeed.
     *
     * @param newUserWouldBeActive Can this user settings change result in an active account which
     *        will count as an license seat consumed.
     */
    public final void checkCreateNewUserX(NewUserCreationMethod method,
            boolean newUserWouldBeActive, boolean requestingUserCanAccessAddressBook)
    {
        checkLicenseX();
        // Only a new active account uses a seat; an inactive one skips the seat check.
        if (newUserWouldBeActive && ! UserAdmin.licenseAllowsMoreActiveAccounts())
        {
            // If the requester can access the address book (through their normal page access), then
            // they might be able to do something about this error; otherwise we display a less
            // helpful error message:
            if (requestingUserCanAccessAddressBook)
            {
                final String message = i18n.core("ssetup_people_too_many_active_users_message");
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException(message);
            }
            else
            {
                final String message = i18n.core("TSM_requested_operation_cannot_be_completed_no_details");
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException(message);
            }
        }

        checkWriteGenericX();
    }

    /**
     * Same as {@link #checkLicenseX()}, also checks that the license allows another
     * active project if the new project would be active.
     *
     * @throws LicenseException
     * @throws MessageException
     */
    public final void checkCreateNewProjectX(boolean newProjectWouldBeActive)
            throws LicenseException, MessageException
    {
        checkLicenseX();
        if ((newProjectWouldBeActive) && (! ServerAdmin.licenseAllowsMoreActiveProjects())) throw SecurityExceptionUtil.customInvalidConditionFriendlyException(i18n.core("ssetup_projects_too_many_projects_active_message"));
        checkWriteGenericX();
    }

    /**
     * @throws LicenseException
     * @throws MessageException (isReadOnlyJournal())
     */
    public final void checkEntryX()
            throws LicenseException, MessageException
    {
        checkLicenseX();
        checkWriteGenericX();
    }

    /**
     * @throws MessageException (isReadOnlyJournal())
     */
    public final void checkEraseX()
            throws MessageException
    {
        checkWriteGenericX();
    }

    /**
     * @throws MessageException (isReadOnlyJournal())
     */
    public final void checkAdminX()
            throws MessageException
    {
        checkWriteGenericX();
    }

    /**
     * @throws MessageException if the outgoing SMTP setup is not valid and complete, or if the
     *         default sender is to be used but none is configured.
     */
    public final void checkOutgoingEmailX(boolean useDefaultSender, boolean requestingUserHasServerSetupPermission) throws MessageException
    {
        final ServerDataInterpreter serverDataInterpreter = ServerAdmin.getServerDataInterpreter();
        // Fails when SMTP is incomplete, or when the default sender is requested but blank.
        if ((! serverDataInterpreter.getSmtpSettings().checkValidAndCompleteQ()) || ((useDefaultSender) && (StringUtils.isBlank(serverDataInterpreter.getDigestSender()))))
        {
            throw SecurityExceptionUtil.outgoingEmailSetupIncompleteException(requestingUserHasServerSetupPermission);
        }
    }

    /**
     * Ensure that there is a default "From" address configured for sending outbound email.
     */
    public final void checkDefaultEmailSenderX() throws MessageException
    {
        final ServerDataInterpreter serverDataInterpreter = ServerAdmin.getServerDataInterpreter();
        if (StringUtils.isBlank(serverDataInterpreter.getDigestSender()))
        {
            throw new MessageException("No default 'From' address for email messages.");
        }
    }

    /**
     * Checks the license and throws an exception if it does not permit writes.
     * @throws LicenseException If the license restricts the journal to read-only access.
     */
    private final void checkLicenseX()
            throws LicenseException
    {
        ViewGenUtil_.staticCheckLicensePermitsWriteX();
    }

    /**
     * Checks the journal and throws an exception if this conditions would be
     * caught by any write operation.
     * @throws MessageException If the journal is read only.
     * @throws MessageException If it is not yet safe to append records.
     */
    private final void checkWriteGenericX()
            throws MessageException
    {
        ViewGenUtil_.checkJournalPermitsWriteX();
        // Writes are also refused during startup until records can be appended.
        if (! Engine.startup.getIsSafeToAppendRecords())
        {
            throw new MessageException(i18n.core("error_message_warmup"));
        }
    }

}
