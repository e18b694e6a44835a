package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AuthenticationAttempt;
import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.SecurityTag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.DateFormats;

import java.text.DateFormat;

/**
 * Place the current user's authentication history into the current scope, allowing for
 * the presentation of a timestamp / IP of the most recent and previous successful and
 * failed attempts, if they exist.
 * <p>
 *
 * The history is placed into the scope with a number of "flattened" keys: <ul>
 * <li>mostRecentSuccessfulDate</li> <li>mostRecentSuccessfulIpAddress</li>
 * <li>mostRecentFailedDate</li> <li>mostRecentFailedIpAddress</li>
 * <li>previousSuccessfulDate</li> <li>previousSuccessfulIpAddress</li>
 * <li>previousFailedDate</li> <li>previousFailedIpAddress</li> <li>failuresBetweenSuccessfulAttempts</li>
 * <li>failuresSinceMostRecentSuccessful</li> </ul>
 *
 * @see AuthenticationHistory
 */
public final class UserAuthenticationHistoryTag
	extends BooleanScopeTag
{
	/**
	 * Each attempt is written only if it exists, so keys left from an earlier evaluation are not
	 * cleared when an attempt is missing.
	 */
	private static final void setCurrentHistory( Scope scope, AuthenticationHistory history )
	{
		setAttempt( scope, history.getMostRecentSuccessfulAttempt(), "mostRecentSuccessful" );
		setAttempt( scope, history.getMostRecentFailedAttempt(), "mostRecentFailed" );
		SimpleProperties.saveInt( scope, "failuresSinceMostRecentSuccessful", history.getFailedAttemptsSinceMostRecentSuccessfulAttempt() );

		setAttempt( scope, history.getPreviousSuccessfulAttempt(), "previousSuccessful" );
		setAttempt( scope, history.getPreviousFailedAttempt(), "previousFailed" );
		SimpleProperties.saveInt( scope, "failuresBetweenSuccessfulAttempts", history.getFailedAttemptsBetweenSuccessfulAttempts() );
	}

	private static final void setAttempt( Scope scope, AuthenticationAttempt attempt, String name )
	{
		if ( attempt == null )
			return;

		// A new formatter is built on every call, so nothing is shared between threads. The long
		// date and time style depends on the locale.
		SimpleProperties.saveString( scope, name + "Date", DateFormats.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG ).format( attempt.getDate() ) );
		SimpleProperties.saveString( scope, name + "IpAddress", attempt.getRemoteAddress() );
	}

	/**
	 * Construct a new <code>UserAuthenticationHistoryTag</code> based on a Configuration script
	 */
	public UserAuthenticationHistoryTag( Configuration config )
	{
		super( config );
	}

	/**
	Place the current user's authentication history into the current scope. Returns
	false if there is no history or the user may not see it.
	 *
	@see AuthenticationHistory
	*/
	@Override
	public final boolean isTrue( Scope scope )
	{
		User user;
		AuthenticationHistory history;

		// This assumes a current user is present; a null user would throw before the try block can
		// handle it.
		user = scope.getCurrentUser();
		try 
		{
			history = user.getRecentAuthenticationHistory( scope.getContext() );
			if ( history == null )
				return false;
			setCurrentHistory( scope, history );
		}
		catch( AuthenticationException e ) 
		{
			// A denied history lookup is handed to the shared security handling, and the tag
			// content is skipped.
			SecurityTag.onAuthenticationException( this, scope, e );
			return false;
		}
		return true;
	}
}
