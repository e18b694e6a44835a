/*
 * Decides whether the user behind a security manager may add or modify entries, optionally within
 * one destination project. Each static call builds a new instance, computes an
 * AuthorPermissionStatus and either reads isAllowed or lets the status throw. Without a
 * destination only the AUTHOR permission decides; with one, access is checked before permission
 * and activity.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;

import tsi.sdk.TractionSecurityManager_;

public final class AuthorPermission
{
/*
 * The ability to add entries to a project, or to modify entries in that project.
 */
	public final static boolean checkQ(final TractionSecurityManager_ security, final Project destination)
	{
		return getInstance(security, destination).checkQ();
	}
	
	public final static void checkX(final TractionSecurityManager_ security, final Project destination) 
	throws AuthenticationException,MessageException
	{
		getInstance(security, destination).checkX();
	}
	
	private static final AuthorPermission getInstance(final TractionSecurityManager_ security, final Project destination)
	{
		return new AuthorPermission(security, destination);
	}
	
	private final TractionSecurityManager_ security;
	private final Project destination;
	
	private AuthorPermission(final TractionSecurityManager_ security, final Project destination)
	{
		this.security    = security;
		this.destination = destination;
	}
	
	private final boolean checkQ()
	{
		return getAuthorPermissionStatus().isAllowed();
	}
	
	private final void checkX() throws AuthenticationException, MessageException
	{
		// Throws only for refusals; ALLOWED returns normally.
		getAuthorPermissionStatus().throwException(security.getUser(),destination);
	}
	
	private final AuthorPermissionStatus getAuthorPermissionStatus()
	{
		if (this.destination == null)
			return getAuthorPermissionStatusForNoDestinationProject();
		
		else 
			return getAuthorPermissionStatusForDestinationProject();
	}
	
	private final AuthorPermissionStatus getAuthorPermissionStatusForNoDestinationProject()
	{
		// destination is always null on this path, so this is an AUTHOR check with a null project.
		if      (security.checkPermissionQ(destination, Permission.AUTHOR))
			return AuthorPermissionStatus.ALLOWED;
		
		else 
			return AuthorPermissionStatus.NO_AUTHOR_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
	}
	
	private final AuthorPermissionStatus getAuthorPermissionStatusForDestinationProject()
	{
		/*
		 * Check for access permission to the project first. If the user has no 
		 * access to the project, report it as invalid or invisible.
		 */
		
		if (!security.checkAccessQ(destination))
			return AuthorPermissionStatus.INVALID_OR_INVISIBLE_DESTINATION_PROJECT;
		
		// Activity is tested only after permission passes. Example: access yes, no AUTHOR
		// permission, inactive gives NO_AUTHOR_PERMISSION_IN_DESTINATION_PROJECT; with permission
		// it gives INACTIVE_DESTINATION_PROJECT.
		if (security.checkPermissionQ(destination, Permission.AUTHOR))
		{
			if (!destination.isActive())
				return AuthorPermissionStatus.INACTIVE_DESTINATION_PROJECT;
			
			return AuthorPermissionStatus.ALLOWED;
		}
		
		else
			return AuthorPermissionStatus.NO_AUTHOR_PERMISSION_IN_DESTINATION_PROJECT;
	}
}
