/*
 * Builds the exception objects used for Traction's common error conditions, so callers throw a
 * prepared instance instead of assembling messages themselves. Most messages are localized through
 * i18n.core, with display names or ids substituted as arguments. The authentication factories all
 * follow one path: the user is wrapped in a SimpleLogin by getDefaultLogin, LoginExceptionUtil
 * builds the matching LoginException, and authenticationException wraps that in an
 * AuthenticationException_. No method keeps state, so each call returns a fresh exception, and the
 * mail-configuration messages for administrators gain a link to the server's email setup page.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.InactiveProjectMessageException;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TargetUnpublishedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailConfigurationException;

import core.traction.sdk.AuthenticationException_;

import tsi.auth.LoginException;
import tsi.auth.LoginExceptionUtil;
import tsi.view.URLspec;

/**
 * <p>This static utility class can create &quot;named&quot; exceptions for all of Traction's common
 * error conditions. Invoking the static constructors is equivalent to invoking the standard
 * constructors but is more precise, reads more fluently, and localizes usually duplicated
 * code. No checking is done for null inputs, etc.
 */

public final class SecurityExceptionUtil
{
    /**
     * Private constructor; the class holds only static factories and is never instantiated.
     */
    private SecurityExceptionUtil() {}
    
    // Null-Target Exceptions
    
    public static final NoTargetMessageException genericNoTargetException()
    {
        // Takes a fixed resource key with no substitution arguments, so the message never mentions
        // the missing target.
        return new NoTargetMessageException(i18n.core("TSM_no_target_generic_message"));
    }
    
    public static final NoTargetMessageException noEmailReplyTargetException()
    {
        return new NoTargetMessageException(i18n.core("editentry_no_email_reply_target_message"));
    }
    
    // Inactive Project Exceptions

    public static final InactiveProjectMessageException genericTargetInactiveException(Project target)
    {
        // The project's display name is the only message argument; a null project throws
        // NullPointerException here rather than producing an exception object.
        return new InactiveProjectMessageException(i18n.core("editentry_target_project_inactive_message",
                        new String[]{target.getDisplayName()}));
    }

    public static final InactiveProjectMessageException genericDestinationProjectInactiveException(Project destination)
    {
        return new InactiveProjectMessageException(i18n.core("TSM_newentry_destination_project_inactive",
                        new String[]{destination.getDisplayName()}));
    }
    
    public static final InactiveProjectMessageException commentDestinationProjectInactiveException(Project destination)
    {
        return new InactiveProjectMessageException(i18n.core("TSM_comment_destination_project_inactive",
                        new String[]{destination.getDisplayName()}));
    }

    // Read-only project exceptions

    @Deprecated
    public static final MessageException genericDestinationReadOnlyException(Project destination)
    {
        // Builds a plain MessageException rather than a more specific subtype, via the same path
        // as invitationDisabledInProject.
        return customInvalidConditionFriendlyException(
                i18n.core("TSM_newentry_destination_project_read_only",
                        new String[]{destination.getDisplayName()}));
    }

    @Deprecated
    public static final MessageException genericTargetReadOnlyException(Project target)
    {
        return customInvalidConditionFriendlyException(
                i18n.core("editentry_target_project_readonly_message",
                    new String[]{target.getDisplayName()}));
    }

    // Disabled Operation exceptions
    
    public static final MessageException invitationDisabledInProject(Project project)
    {
        return customInvalidConditionFriendlyException(
                i18n.core("TSM_invitation_disabled_in_project_message",
                    new String[]{project.getDisplayName()}));
    }

    /**
     * Behaves exactly like customInvalidConditionException: the caller's text becomes the message
     * unchanged, with no localization.
     */
    public static final MessageException customInvalidConditionFriendlyException(String message)
    {
        return new MessageException(message);
    }

    public static final MailConfigurationException outgoingEmailDisabledException(boolean serverAdmin)
    {
        // For an administrator, the message receives two arguments, the opening anchor from
        // ssEmailPageATag and a closing "</a>", so the localized text can wrap a link to the email
        // setup page; other users get a message with no link and no arguments.
        if (serverAdmin)
            return new MailConfigurationException(
                    i18n.core("error_message_mail_configuration_smtp_disabled_for_administrator",
                            new String[]{ssEmailPageATag(), "</a>"}));
        else
            return new MailConfigurationException(
                    i18n.core("error_message_mail_configuration_smtp_disabled"));
    }

    public static final MailConfigurationException outgoingEmailSetupIncompleteException(boolean serverAdmin)
    {
        // Same two-branch shape as outgoingEmailDisabledException, using the setup-incomplete
        // resource keys instead.
        if (serverAdmin)
            return new MailConfigurationException(
                    i18n.core("error_message_mail_configuration_smtp_setup_incomplete_for_administrator",
                            new String[]{ssEmailPageATag(), "</a>"}));
        else
            return new MailConfigurationException(
                    i18n.core("error_message_mail_configuration_smtp_setup_incomplete"));
    }

    private static final String ssEmailPageATag()
    {
        // A new URLspec is built on every call; its project is set to "*" before the URL generator
        // is asked for the "email" server-setup page.
        final URLspec sspec = new URLspec();
        sspec.setProj("*");
        // Returns only the opening tag, so whoever uses it must supply the matching "</a>", as
        // both mail factories do through their second argument.
        return "<a href=\"" + sspec.getUrlgen().serverSetup("email") + "\">";
    }

    // Generic exception

    public static final MessageException customInvalidConditionException(String message)
    {
        return new MessageException(message);
    }

    // Null-Target Exceptions
    
    public static final NoTargetMessageException noMoveTargetsException()
    {
        // Hard-coded English text, not looked up through i18n, unlike most other messages here.
        return new NoTargetMessageException("No entries were specified for this move operation.");
    }
    
    public static final NoTargetMessageException noMoveDestinationException()
    {
        return new NoTargetMessageException("No space was specified for this move operation.");
    }
    
    // Invalid-Target Exceptions

    public static final InvalidTargetMessageException noSuchEntryException(TractionId targetId)
    {
        return new InvalidTargetMessageException(i18n.core("editentry_no_such_entry_message"));
    }

    // Ineligible Target (nee Invalid but Known) Target Exceptions
    
    public static final TargetErasedMessageException erasedCommentTargetException(TractionId targetId)
    {
        return new TargetErasedMessageException(i18n.core(""));    // TODO resource
    }

    public static final TargetErasedMessageException erasedEmailReplyTargetException(TractionId targetId)
    {
        return new TargetErasedMessageException(i18n.core(""));    // TODO resource
    }
    
    public static final TargetErasedMessageException erasedEmailArticlesTargetException(TractionId targetId)
    {
        return new TargetErasedMessageException(i18n.core(""));    // TODO resource
    }

    public static final TargetUnpublishedMessageException unpublishedCommentTargetException(TractionId targetId)
    {
        // The target's name is substituted into the localized text, so the message identifies
        // which entry is unpublished.
        return new TargetUnpublishedMessageException(i18n.core("editformparser_error_message_comment_target_not_published", new String[]{targetId.getName()}));
    }
    
    // User-Admin Exceptions
    
    public static final InvalidTargetMessageException noSuchUserException()
    {
        // Takes no user, so the message cannot name who was looked up; contrast
        // ineligibleUserAdminException, which names the user.
        return new InvalidTargetMessageException(i18n.core("TSM_useradmin_error_message_invalid_user"));
    }
    
    public static final IneligibleTargetMessageException ineligibleUserAdminException(User user)
    {
        // The user's display name is the sole argument, so a null user throws NullPointerException
        // during construction.
        return new IneligibleTargetMessageException(i18n.core("TSM_useradmin_error_message_builtin_user", new String[]{user.getDisplayName()}));
    }
    
    // Edit-Entry Exceptions

    public static final IneligibleTargetMessageException ineligibleEntryEditException(TractionId id)
    {
        // The id is rendered through its toString() as the message argument.
        return new IneligibleTargetMessageException(i18n.core("editentry_cannot_update_special_record_type_message", new String[]{id.toString()}));
    }

    // Authentication Exceptions > Aggregate login exceptions
    
    public static final AuthenticationException accessDeniedException(User user)
    {
        // Each authentication factory follows this pattern; for example, accessDeniedException(u)
        // builds new SimpleLogin(u), passes it to LoginExceptionUtil.accessDeniedException, and
        // wraps the result in an AuthenticationException_.
        return authenticationException(LoginExceptionUtil.accessDeniedException(getDefaultLogin(user)));
    }
    
    public static final AuthenticationException operationNotPermittedException(User user)
    {
        return authenticationException(LoginExceptionUtil.operationNotPermittedException(getDefaultLogin(user)));
    }

    public static final AuthenticationException invitationNotPermitted(User user)
    {
        return authenticationException(LoginExceptionUtil.invitationNotPermittedException(getDefaultLogin(user)));
    }

    public static final AuthenticationException invitationNotPermitted(User user, Project project)
    {
        // Overload that also passes the project to LoginExceptionUtil, choosing its
        // project-specific variant instead of the general one.
        return authenticationException(LoginExceptionUtil.invitationNotPermittedProjectException(getDefaultLogin(user), project));
    }

    public static final AuthenticationException projectAccessDeniedException(User user)
    {
        return authenticationException(LoginExceptionUtil.projectAccessDeniedException(getDefaultLogin(user)));
    }
    
    public static final AuthenticationException entryAccessDeniedException(User user, TractionId target)
    {
        // The target id goes to LoginExceptionUtil together with the login, so the resulting
        // exception can refer to the specific entry.
        return authenticationException(LoginExceptionUtil.entryAccessDeniedException(getDefaultLogin(user), target));
    }

    // Authentication Exceptions > New Entry Exceptions
    
    public static final AuthenticationException newEntryNotPermittedException(User user)
    {
        return authenticationException(LoginExceptionUtil.newEntryNotPermittedException(getDefaultLogin(user)));
    }

    public static final AuthenticationException newEntryNotPermittedInProjectException(User user, Project target)
    {
        return authenticationException(LoginExceptionUtil.newEntryNotPermittedInProjectException(getDefaultLogin(user), target));
    }

    // Authentication Exceptions > Edit Exceptions
    
    public static final AuthenticationException editNotPermittedException(User user)
    {
        return authenticationException(LoginExceptionUtil.editNotPermittedException(getDefaultLogin(user)));
    }
    
    public static final AuthenticationException editNotPermittedInProjectException(User user, Project target)
    {
        return authenticationException(LoginExceptionUtil.editNotPermittedInProjectException(getDefaultLogin(user), target));
    }
    
    public static final AuthenticationException editEntryNotPermittedException(User user, TractionId target)
    {
        return authenticationException(LoginExceptionUtil.editEntryNotPermittedException(getDefaultLogin(user), target));
    }

    public static final AuthenticationException editLockedEntryNotPermittedException(User user, TractionId target)
    {
        // Locked entries get their own LoginExceptionUtil factory, separate from
        // editEntryNotPermittedException, so callers can report why an edit was refused.
        return authenticationException(LoginExceptionUtil.editLockedEntryNotPermittedException(getDefaultLogin(user), target));
    }

    public static final AuthenticationException editOtherAuthorEntryNotPermittedException(User user, TractionId target)
    {
        return authenticationException(LoginExceptionUtil.editOtherAuthorEntryNotPermittedException(getDefaultLogin(user), target));
    }

    // Authentication Exceptions > History exceptions
    
    public static final AuthenticationException entryHistoryAccessDeniedException(User user, TractionId target)
    {
        return authenticationException(LoginExceptionUtil.entryHistoryAccessDeniedException(getDefaultLogin(user), target));
    }
    
    // Authentication Exceptions > Reclassify exceptions
    
    public static final AuthenticationException reclassifyNotPermittedException(User user)
    {
        return authenticationException(LoginExceptionUtil.reclassifyNotPermittedException(getDefaultLogin(user)));
    }

    public static final AuthenticationException reclassifyNotPermittedInProjectException(User user, Project target)
    {
        return authenticationException(LoginExceptionUtil.reclassifyNotPermittedInProjectException(getDefaultLogin(user), target));
    }
    
    // Authentication Exceptions > Create Label exceptions
    
    public static final AuthenticationException createNewLabelNameNotPermittedException(User user)
    {
        return authenticationException(LoginExceptionUtil.createNewLabelNameNotPermittedException(getDefaultLogin(user)));
    }
    

    public static final AuthenticationException createNewLabelNameNotPermittedInProjectException(User user, Project target)
    {
        // Delegates to createLabelNameNotPermittedInProjectException, whose name differs from this
        // method's, so a search for the matching name in LoginExceptionUtil will not find it.
        return authenticationException(LoginExceptionUtil.createLabelNameNotPermittedInProjectException(getDefaultLogin(user), target));
    }

    // Authentication Exceptions > Entry moderation exceptions
    
    public static final AuthenticationException moderateOwnNotPermittedInProjectException(User user, Project target)
    {
        return authenticationException(LoginExceptionUtil.moderateOwnNotPermittedInProjectException(getDefaultLogin(user), target));
    }

    public static final AuthenticationException moderateOtherNotPermittedInProjectException(User user, Project target)
    {
        // Paired with moderateOwnNotPermittedInProjectException; the choice between own and other
        // entries is made by the caller, not here.
        return authenticationException(LoginExceptionUtil.moderateOtherNotPermittedInProjectException(getDefaultLogin(user), target));
    }
    
    // Authentication Exceptions > Email Out exceptions
    
    public static final AuthenticationException visitorEmailOutNotPermittedException(User user)
    {
        return authenticationException(LoginExceptionUtil.visitorEmailOutNotPermittedException(getDefaultLogin(user)));
    }

    // Authentication Exceptions > User-admin exceptions

    public static final AuthenticationException userAdminOwnNotPermittedException(User user)
    {
        return authenticationException(LoginExceptionUtil.userAdminOwnNotPermittedException(getDefaultLogin(user)));
    }

    public static final AuthenticationException userAdminOtherNotPermittedException(User user, User target)
    {
        // Two users take part: the acting user becomes the login, and target is passed on as the
        // user who was to be administered.
        return authenticationException(LoginExceptionUtil.userAdminOtherNotPermittedException(getDefaultLogin(user), target));
    }

    public static final AuthenticationException userAdminAnyNotPermittedException(User user)
    {
        return authenticationException(LoginExceptionUtil.userAdminAnyNotPermittedException(getDefaultLogin(user)));
    }
    
    // Authentication Exceptions > Address Book
    
    public static final AuthenticationException addressBookAccessDenied(User user)
    {
        // Produces the same exception as accessDeniedException, with nothing specific to the
        // address book added.
        return authenticationException(LoginExceptionUtil.accessDeniedException(getDefaultLogin(user)));
    }
    
    public static final AuthenticationException allProjectsGoalsListEditDenied(User user)
    {
        // Carries no project argument; the exception is built from the login alone.
        return authenticationException(LoginExceptionUtil.allProjectsGoalsListEditDenied(getDefaultLogin(user)));
    }
        
    /**
     * <p>This method generates a default/generic <code>Login</code> object representing the user
     * being used as the basis for the security exception.
     * 
     * @see SimpleLogin
     */
    public static final Login<?> getDefaultLogin(User user)
    {
        // A new SimpleLogin is created on each call, with nothing cached or shared between
        // exceptions.
        return new SimpleLogin(user);
    }

    /**
     * <p>This method generates a Traction security exception using the specified Auth layer
     * exception as a basis for the new exception. 
     */
    public static final AuthenticationException authenticationException(LoginException loginXcp)
    {
        // The declared return type is the AuthenticationException base, so callers do not depend
        // on the AuthenticationException_ subtype that is actually created.
        return new AuthenticationException_(loginXcp);
    }
}
