package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.sdl.Scope;

/**
 * A security tag that checks a permission on a project.
 */
public final class SecurityProject extends SecurityTag {
	public SecurityProject(Configuration config) {
		super(config);
	}


	public static final String ATTR_PROJ = "proj";

	@Override
    public final boolean checkPermission( Scope scope ) throws AuthenticationException {
		Context context = scope.getContext();
        // p may end up null, either on purpose via "*" or when no project is found anywhere.
        Project p;
		
		// optional "proj" allows the user to override this
		String proj = getAttributeValue( ATTR_PROJ, scope, null );
		if (proj != null) {
			// "*" passes a null project to the security manager, so the check covers the whole
			// data set instead of one project.
			if ("*".equals(proj)) {
				// this can be used as a shortcut to request permission
				// on the entire data set bypassing requests for permission
				// on individual projects found a list of projects
				p = null;
			} else {
				// look up the project
				p = context.getSdkFactory().createProject(context, proj);
			}
		
		} else {
			// lastly look for a project scope variable or fallback on the current servlet default
			p = ProjectTag.getCurrentProject( scope );
			if (p == null) {
				p = scope.getCurrentJournalRequest().getProject();
			}
		}
		
		// check the permission
		Permission perm = getPermission( this, scope, Permission.READ );
		// ADMINISTER uses a dedicated admin check rather than the generic permission check.
		if (Permission.ADMINISTER.equals(perm)) {
		    context.getSecurityManager().checkAdminX(p);
		} else {
		    context.getSecurityManager().checkPermissionX(p, perm);
		}
		// Reaching here means no AuthenticationException was thrown, which is the success signal.
		return true;
	}
}
