package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import tsi.admin.ServerAdmin;
import tsi.sdk.TractionSecurityManager_;

/**
 * Check if the requesting user can create and edit NEW projects OR
 * modify project settings for an EXISTING project.
 *
 */
public final class ProjectAdminPermission {


	// FIELDS //

	private final TractionSecurityManager_ security;
	private final Project project;


	// CHECKING //
	
	public static final boolean checkQ(TractionSecurityManager_ security, Project project) {
		return getInstance(security, project).checkQ();
	}

	/**
	 * Throws when the status is not ALLOWED; a null project means "any project".
	 */
	public static final void checkX(TractionSecurityManager_ security, Project project) throws AuthenticationException, MessageException {
		getInstance(security, project).checkX();
	}

	
	// CONSTRUCT //

	private static final ProjectAdminPermission getInstance(TractionSecurityManager_ security, Project project) {
		return new ProjectAdminPermission(security, project);
	}
	
	private ProjectAdminPermission(TractionSecurityManager_ security, Project project) {
		this.security = security;
		this.project = project;
	}

	
	// GET STATUS //

	private final boolean checkQ() {
		return getStatus().isAllowed();
	}

	private final void checkX() throws AuthenticationException, MessageException {
		getStatus().throwException(this.security.getUser(), this.project);
	}

	private final ProjectAdminPermissionStatus getStatus() {

		// (1) target project is invalid
		if ( (project != null) && !project.isValid() ) {
			// allow server admin to see if this is really a project name
			if ( security.checkServerAdminQ() ) {
				return ProjectAdminPermissionStatus.NO_SUCH_PROJECT;
			}
			// unless allowed as server admin, disallow all cases of invalid or hidden project
			return ProjectAdminPermissionStatus.INVISIBLE_OR_INVALID_PROJECT;
		}

		// (2) server admin override is turned ON?
		if ( ( ServerAdmin.SERVER_ADMIN_OVERRIDES_PROJECT_ADMIN ) && security.checkServerAdminQ() ) {
			// allowed via server admin override bit
			return ProjectAdminPermissionStatus.ALLOWED;
		}

		// (3) project not specified? check if user has permission in any project
		if ( project == null ) {
			// Allowed as soon as one project grants ADMINISTER; with no projects at all, the
			// result is NO_PROJECT_SETUP_IN_ANY_PROJECTS.
			for ( Project_ p : Engine.atoms.getProjects() ) {
				if ( security.getPermissions().hasPermission(p, Permission.ADMINISTER) ) {
					return ProjectAdminPermissionStatus.ALLOWED;
				}
			}
			return ProjectAdminPermissionStatus.NO_PROJECT_SETUP_IN_ANY_PROJECTS;
		}
		
		// (4) specific project specified? test permission in THAT project only
		if ( security.getPermissions().hasPermission(project, Permission.ADMINISTER) ) {
			return ProjectAdminPermissionStatus.ALLOWED;
		}
		
		// (5) different cases for project without permission / hidden from user
		if ( security.checkAccessQ(project) ) {
			// has SOME permission in this project -> can see it but can't modify it
			return ProjectAdminPermissionStatus.NO_PROJECT_SETUP_PERMISSION_IN_PROJECT;
		}
		
		// (6) user has NO permission in this project - state as if invalid
		return ProjectAdminPermissionStatus.INVISIBLE_OR_INVALID_PROJECT;

	}


}
