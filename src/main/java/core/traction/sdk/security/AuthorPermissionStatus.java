/*
 * Lists the possible outcomes of an authoring check and turns each refusal into an exception.
 * throwException returns for ALLOWED; otherwise it tries a login exception first, wrapped into an
 * AuthenticationException, then a TractionRuntimeException for read-only or inactive destinations.
 * Unlike the email variant, there is no generic operation-denied outcome.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.auth.LoginException;
import tsi.auth.LoginExceptionUtil;

/**
 * Outcome of a check whether a user may add entries to a project, or
 * modify entries in that project.
 */
public enum AuthorPermissionStatus
{
	ALLOWED, 
	INVALID_OR_INVISIBLE_DESTINATION_PROJECT,
	NO_AUTHOR_PERMISSION_IN_DESTINATION_PROJECT,
	NO_AUTHOR_PERMISSION_IN_ANY_ACTIVE_PROJECTS,
	READ_ONLY_DESTINATION_PROJECT,
	INACTIVE_DESTINATION_PROJECT;
	
	public final boolean isAllowed()
	{
		if (this == ALLOWED)
			return true;
		else 
			return false;
	}
	
	public final void throwException(final User user, final Project destination) 
	throws AuthenticationException,TractionRuntimeException
	{
		// Each current constant other than ALLOWED matches exactly one switch below, so every
		// refusal throws and the final return is reached by none of them.
		if (isAllowed())
			return;
		
		final LoginException loginXcp = getLoginException(user, destination);
		if (loginXcp != null)
			throw SecurityExceptionUtil.authenticationException(loginXcp);
		else
		{
			final TractionRuntimeException otherXcp = getOtherException(user, destination);
			
			if (otherXcp != null)
				throw otherXcp;
			
			else
				return;
		}
	}
	
	/**
	 * Exceptions carry the user's default login name; only the destination-permission case also
	 * receives the project.
	 */
	private final LoginException getLoginException(final User user, final Project destination)
	{
		switch(this)
		{
			case INVALID_OR_INVISIBLE_DESTINATION_PROJECT:
				return LoginExceptionUtil.projectAccessDeniedException(SecurityExceptionUtil.getDefaultLogin(user));
				
			case NO_AUTHOR_PERMISSION_IN_DESTINATION_PROJECT:
				return LoginExceptionUtil.newEntryNotPermittedInProjectException(SecurityExceptionUtil.getDefaultLogin(user),destination);
				
			case NO_AUTHOR_PERMISSION_IN_ANY_ACTIVE_PROJECTS:
				return LoginExceptionUtil.newEntryNotPermittedException(SecurityExceptionUtil.getDefaultLogin(user));
				
			default:
				return null;
		}
	}
	
	/**
	 * Project-state outcomes become runtime exceptions instead of login failures.
	 */
	private final TractionRuntimeException getOtherException(User user, Project destination)
	{
		switch(this)
		{
			case READ_ONLY_DESTINATION_PROJECT:
				return SecurityExceptionUtil.genericDestinationReadOnlyException(destination);
				
			case INACTIVE_DESTINATION_PROJECT:
				return SecurityExceptionUtil.genericDestinationProjectInactiveException(destination);
				
			default:
				return null;
		}
	}
}
