/*
 * Decides whether the user behind a security manager may create entries by email, optionally into
 * one destination project. Each static call builds a new instance, computes an
 * AuthorByEmailPermissionStatus and either reads isAllowed or lets the status throw. With no
 * destination, only the AUTHOR_EMAIL permission check with a null project decides; with a
 * destination, validity, permission, activity, access and server-admin rights are combined.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;

import tsi.sdk.TractionSecurityManager_;

public final class AuthorByEmailPermission
{
	public final static boolean checkQ(final TractionSecurityManager_ security, final Project destination)
	{
		return getInstance(security, destination).checkQ();
	}
	
	public final static void checkX(final TractionSecurityManager_ security, final Project destination) 
	throws AuthenticationException,MessageException
	{
		getInstance(security, destination).checkX();
	}

	/**
	 * Public, unlike in AuthorPermission, so callers can read the status itself through
	 * getAuthorByEmailPermissionStatus.
	 */
	public static final AuthorByEmailPermission getInstance(final TractionSecurityManager_ security, final Project destination)
	{
		return new AuthorByEmailPermission(security, destination);
	}
	
	private final TractionSecurityManager_ security;
	private final Project destination;
	
	private AuthorByEmailPermission(final TractionSecurityManager_ security, final Project destination)
	{
		this.security    = security;
		this.destination = destination;
	}
	
	private final boolean checkQ()
	{
		return getAuthorByEmailPermissionStatus().isAllowed();
	}
	
	private final void checkX() 
	throws AuthenticationException,MessageException
	{
		// The status converts itself into an exception; ALLOWED returns without throwing.
		getAuthorByEmailPermissionStatus().throwException(security.getUser(),destination);
	}

	public final AuthorByEmailPermissionStatus getAuthorByEmailPermissionStatus()
	{
		if (this.destination == null)
			return getAuthorByEmailPermissionStatusForNoDestinationProject();
		else
			return getAuthorByEmailPermissionStatusForDestinationProject();
	}
	
	private final AuthorByEmailPermissionStatus getAuthorByEmailPermissionStatusForNoDestinationProject()
	{
		if      (security.checkPermissionQ(null,Permission.AUTHOR_EMAIL))
			return AuthorByEmailPermissionStatus.ALLOWED;
		
		else 
			return AuthorByEmailPermissionStatus.NO_AUTHOR_BY_EMAIL_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
	}
	
	private final AuthorByEmailPermissionStatus getAuthorByEmailPermissionStatusForDestinationProject()
	{
		// For an invalid destination, only a server admin learns that the project is invalid or
		// invisible; everyone else gets AUTHOR_BY_EMAIL_OPERATION_DENIED.
		if (!destination.isValid())
			return getStatusOrDeniedIfNotServerAdmin(AuthorByEmailPermissionStatus.INVALID_OR_INVISIBLE_DESTINATION_PROJECT);
		
		if (canAuthorByEmail(destination))
		{
			// Activity is tested only after permission passes. Example: permission yes, inactive,
			// no access gives AUTHOR_BY_EMAIL_OPERATION_DENIED; with access it gives
			// INACTIVE_DESTINATION_PROJECT.
			if (!destination.isActive())
				return getStatusOrDeniedIfNoAccess(destination, AuthorByEmailPermissionStatus.INACTIVE_DESTINATION_PROJECT);

			return AuthorByEmailPermissionStatus.ALLOWED;
		}
		
		else
			return getStatusOrDeniedIfNoAccess(destination, AuthorByEmailPermissionStatus.NO_AUTHOR_BY_EMAIL_PERMISSION_IN_DESTINATION_PROJECT);
	}

	private final boolean canAuthorByEmail(final Project project)
	{
		if (security.checkPermissionQ(project, Permission.AUTHOR_EMAIL))
			return true;
		else
			return false;
	}

	private final AuthorByEmailPermissionStatus getStatusOrDeniedIfNotServerAdmin(final AuthorByEmailPermissionStatus status)
	{
		if (security.checkServerAdminQ())
			return status;
		
		else
			return AuthorByEmailPermissionStatus.AUTHOR_BY_EMAIL_OPERATION_DENIED;
	}
	
	private final AuthorByEmailPermissionStatus getStatusOrDeniedIfNoAccess(final Project project, final AuthorByEmailPermissionStatus status)
	{
		if (security.checkAccessQ(project))
			return status;
		
		else
			return AuthorByEmailPermissionStatus.AUTHOR_BY_EMAIL_OPERATION_DENIED;
	}
}
