package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that performs a security test on projects. If the test succeeds, the tag's content
 * is evaluated (i.e, <code>onTrue</code>), otherwise the content is ignored (or alternate
 * content is rendered if available - see the <code>onFalse</code> tag).
 * <p>
 *
 * The project to test against is chosen as follows: if the <code>proj=</code> attribute is
 * set, that project is used (<code>proj="*"</code> means no specific project). Otherwise the
 * project returned by <code>scope.getCurrentProject</code> is used, and if there is none, the
 * project of the current J/R.
 * <p>
 *
 * The attributes accepted by this tag are:
 * <ul>
 *	<li>proj= - the project ID</li>
 *	<li>char= - the character of the permission (default is READ)</li>
 *	<li>name= - the name of the permission</li>
 * </ul>
 *
 * @see com.bralatix.sdk.sdl.tag.common.SecurityTag
 */
public final class SecurityProject
	extends PermissionTag
{
	/**
	 * The project attribute (a ProjectID)
	 */
	public static final String ATTR_PROJ = "proj";

	/**
	 * Construct a new <code>SecurityProject</code> based on a Configuration script
	 */
	public SecurityProject( Configuration config )
	{
		super( config );
	}

	/**
	 * Perform the security test according the attributes set on this tag.
	 *
	 * @see SecurityTag
	 */
	@Override
	protected final void doSecurityTest( Scope scope ) throws AuthenticationException
	{
		Project project;
		Permission permission;

		project = getProject( scope );
		permission = getPermission( scope );

		// perform the actual authorization test
		if ( Permission.ADMINISTER.equals( permission ) )
		{
			// the administer permission is tested as an admin check on the project
			scope.getContext().getSecurityManager().checkAdminX( project );
		}
		else
			scope.getContext().getSecurityManager().checkPermissionX( project, permission );
	}

	private final Project getProject( Scope scope )
	{
		String proj;
		Project ret;

		// proj="*" selects no specific project (null is passed to the security manager); a missing
		// attribute falls back to the scope's project, then to the current J/R's project.
		proj = getAttributeValue( ATTR_PROJ, scope );
		if ( proj == null )
		{
			ret = scope.getCurrentProject();
			if ( ret == null )
			{
				// If there is no current J/R either, no specific project is used.
				if ( scope.getCurrentJournalRequest() != null )
					ret = scope.getCurrentJournalRequest().getProject();
			}
		}
		else
		{
			if ( "*".equals( proj ) )
				ret = null;
			else
				ret = scope.getContext().getSdkFactory().createProject( proj );
		}
		return ret;
	}

	private final Permission getPermission( Scope scope )
	{
		// READ is the default only when neither char nor name is set.
		return getPermission( this, scope, Permission.READ );
	}
}
