package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;

import core.traction.journal.atom.User_;
import core.traction.sdk.util.InvitationUtil;
import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.admin.SpecialLoginKeyMatcher;
import tsi.sdk.Context_;

/**
 * Lets an invited user finish sign-up by editing their own settings, given a valid invitation key
 * in the "inv" parameter.
 */
public final class FinishInvitation extends UserSettings
{
	public FinishInvitation( final Context context, final Configuration config )
	{
		super( context, config );
	}

	@Override
	public final PropStore getPropertyStore() throws AuthenticationException
	{
		final String invitationKey = context.getUrl().getParameter( "inv" );
		final SpecialLoginKeyMatcher matcher
			= InvitationUtil.getInvitationKeyMatcher( invitationKey );
		
		final User_ user = matcher.getUser();
		// permit the user to edit his/her settings if the invitation key is -not-
		// referring to a user that has not yet finished the signup process, but
		// only in the case where the user is logged in, and the key is indeed
		// referring to his/her identity:
		if( user == null )
		{
			if( ( (Context_)context ).user().getUserDataInterpreter()
					.invitationWelcomeCompleted() )
			{
				throw new MessageException(
						i18n.core("welcome_error_message_already_complete" ) );
			}
			throw SecurityExceptionUtil.operationNotPermittedException(
					context.getUser() );
		}
		// The key must belong to the logged-in user, so no one can finish another person's
		// invitation.
		if( ! user.equals( context.getUser() ) )
		{
			throw SecurityExceptionUtil.operationNotPermittedException(
					context.getUser() );
		}
		if( matcher.matches() )
		{
			// A matching key cannot be used twice once the welcome is complete.
			if( user.getUserDataInterpreter().invitationWelcomeCompleted() )
			{
				throw new MessageException(
					i18n.core("welcome_error_message_already_complete" ) );
			}
			return super.getPropertyStore();
		}
		else
		{
			throw SecurityExceptionUtil.operationNotPermittedException(
					context.getUser() );
		}
	}
	
	@Override
	public final void notifyApplyChanges( final GetProperty values )
	{
		super.notifyApplyChanges( values );
		// Redirects only after the settings are saved.
		redirect();
	}
}
