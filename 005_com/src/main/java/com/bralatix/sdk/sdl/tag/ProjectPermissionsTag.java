package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.StringUtils;

/**
 * Conditional tag that, on success, stores the current user's permissions for a Project in scope
 * under VAR_PROJECT_PERMISSIONS.
 */
public class ProjectPermissionsTag extends BooleanScopeTag {
	public ProjectPermissionsTag(Configuration config) {
		super(config);
	}


	/** The id or name of the Project that the Permissions are for. */
	public static final String ATTR_PROJECT = "project";
	
	/** The currently active ProjectPermissions is stored in scope under this key. */
	public static final String VAR_PROJECT_PERMISSIONS = "current.ProjectPermissions";

	public final static void setCurrentProjectPermissions(
			final Scope scope,
			final ProjectPermissions permissions
			) {

		scope.setVariable(VAR_PROJECT_PERMISSIONS, permissions);
	}

	/**
	 * Reads back what setCurrentProjectPermissions stored, or null if this tag has not succeeded
	 * in the current scope.
	 */
	public final static ProjectPermissions getCurrentServerPermissions(
			final Scope scope
			) {

		return scope.getVariable(VAR_PROJECT_PERMISSIONS, ProjectPermissions.class);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.BooleanScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public boolean isTrue(
			final Scope scope
			) {

		final User user = getUser(scope);
		if (user == null) return false; // can't get permissions for a Project if we don't know who to get them for
		
		final Project project = getProject(scope);
		if (project == null || !project.isValid()) return false; // no Project --> nothing to get permissions for
		
		final ProjectPermissions permissions = project.getPermissions(scope.getContext(), user);
		
		// Nested tags read the permissions from scope, so they must be stored before the body
		// runs.
		setCurrentProjectPermissions(scope, permissions);
		return true;
	}
	
	protected User getUser(final Scope scope) {
		return scope.getCurrentUser();
	}
	
	/**
	 * Order of lookup: an explicit non-blank project attribute, then the current Project in scope,
	 * then the journal request's single Project.
	 */
	protected Project getProject(final Scope scope) {
		final String projectIdOrNameSpec = getAttributeValue(ATTR_PROJECT, scope);
		if (StringUtils.isNotBlank(projectIdOrNameSpec)) {
			// A blank attribute counts as absent, so whitespace alone falls through to the scope
			// lookup.
			return scope.getContext().getSdkFactory().createProjectFromIdOrName(scope.getContext(), projectIdOrNameSpec);
		} else {
			final Project currentProject = scope.getCurrentProject();
			if (currentProject != null) return currentProject;
			return scope.getCurrentJournalRequest().getOnlyProject();
		}
	}
}
