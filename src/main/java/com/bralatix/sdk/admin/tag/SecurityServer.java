package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

/**
 * Tag that performs a security test on the Server as a whole. The test can be any of the following:
 * <ul>
 *	<li>User is a ServerAdministrator</li>
 *	<li>User has a specific permission</li>
 * </ul>
 * If the test succeeds, the tag's content is evaluated (i.e, <code>onTrue</code>), otherwise the content
 * is ignored (or alternate content is rendered if available - see the <code>onFalse</code> tag).
 * <p>
 *
 * These permissions are tested outside the context of objects. <code>s:securityserver</code>
 * accepts these attributes to determine what permission is being tested.
 * <ul>
 *	<li>char= - the character of the permission (default is SERVERADMIN)</li>
 *	<li>name= - the name of the permission</li>
 * </ul>
 *
 * @see com.bralatix.sdk.sdl.tag.common.SecurityTag
 */
public class SecurityServer
	extends PermissionTag
{

	/**
	 * Construct a new <code>SecurityServer</code> based on a Configuration script
	 */
	public SecurityServer( Configuration config )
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
		// A null permission from an unmatched char or name still reaches checkPermissionX.
		Permission perm = getPermission( scope );
		// SERVERADMIN goes through the dedicated server-admin check instead of a generic
		// permission test.
		if ( Permission.SERVERADMIN.equals( perm ) )
			scope.getContext().getSecurityManager().checkServerAdminX();
		else
			scope.getContext().getSecurityManager().checkPermissionX( perm );
	}

	/**
	 * Get the current permission.
	 *
	 * @see com.bralatix.sdk.admin.Permission
	 */
	protected Permission getPermission( Scope scope )
	{
		// SERVERADMIN is the default, so a bare tag tests for server administration.
		return getPermission( this, scope, Permission.SERVERADMIN );
	}
}
