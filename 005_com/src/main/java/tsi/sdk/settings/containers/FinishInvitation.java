package tsi.sdk.settings.containers;

import core.traction.journal.atom.User_;

import tsi.sdk.Context_;

/**
 * A container for finishing the welcome wizard within profile page
 *
 */
public final class FinishInvitation extends UserSettings {
    @Override
    public final com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException{
        // The invitation key comes from the "inv" URL parameter.
        final String invKey = context.getUrl().getParameter("inv");
        final tsi.admin.SpecialLoginKeyMatcher keyMatcher = core.traction.sdk.util.InvitationUtil.getInvitationKeyMatcher(invKey);
        final User_ u = keyMatcher.getUser();

        // With no user for the key, an invitation that is already finished gets a friendly
        // message, while any other case is refused as a bad key.
        if(u == null)// no user for the key, check the current active user
            if(((Context_)context).user().getUserDataInterpreter().invitationWelcomeCompleted())
                throw new com.bralatix.sdk.MessageException(com.bralatix.sdk.i18n.core("welcome_error_message_already_complete"));
            else
                throw core.traction.sdk.util.SecurityExceptionUtil.operationNotPermittedException(context.getUser());// bad key

        // The key's user must be the logged-in user.
        if(!u.equals(context.getUser())) // if their key was for another user and they are logged in as someone diff
            throw core.traction.sdk.util.SecurityExceptionUtil.operationNotPermittedException(context.getUser());

        // The wizard opens only for a matching key whose welcome is not yet completed.
        if(keyMatcher.matches()){// if it is a valid key and same user
            if(u.getUserDataInterpreter().invitationWelcomeCompleted())// if it was invited but wizard completed
                throw new com.bralatix.sdk.MessageException(com.bralatix.sdk.i18n.core("welcome_error_message_already_complete"));
            else
                return super.getPropertyStore();
        }
        else // invalid key, same user
            throw core.traction.sdk.util.SecurityExceptionUtil.operationNotPermittedException(context.getUser());
    }

    @Override
    public final void notifyApplyChanges(com.bralatix.sdk.props.GetProperty values){
        // Settings are saved before redirecting away from the wizard.
        super.notifyApplyChanges(values);

        redirect();
    }
}
