package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag offers access to the ProjectPermissions object for a project.
 * <p>
 * Keep in mind that this tag does not necessarily grant any type of access to the
 * user - the user and project may be unrelated or null (neither can be used for a
 * system admin overriding access). ServerPermissions are the best way to check if
 * a user is "just a user".
 * 
 * <p>
 */
public class UserProjectPermissions extends BooleanScopeTag {
	public UserProjectPermissions(Configuration config) {
		super(config);
	}

	/** This is the attribute that can be used to set the project. */
	public static final String ATTR_PROJECT = "project";

	/** The variable to store the ProjectPermissions. */
	public static final String VAR_PROJECT_PERMISSIONS = "current.ProjectPermissions";

	/**
	 * Get the user. This is a public method so that a different tag can use a
	 * different method of getting the user.
	 * 
	 * @param scope The scope to use.
	 * 
	 * @return The User.
	 */
	public User getUser(Scope scope) {
		// Falls back to the context's user when the scope has no current user.
		User ret = scope.getCurrentUser();
		return (ret != null) ? ret : scope.getContext().getUser();
	}

	/**
	 * Figure out if the user has the permission.
	 * 
	 * @see com.bralatix.sdk.sdl.ScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public boolean isTrue(Scope scope) {
		User user = getUser(scope);
		boolean ret = false;

		if (user != null) {
			final Context context = scope.getContext();
			final String projattr = getAttributeValue(ATTR_PROJECT, scope, null);

			Project project;
			
			// A project attribute names the project explicitly; otherwise the current journal
			// request's project is used.
			if(projattr != null) {
			    project = context.getSdkFactory().createProject(projattr);
			} else {
			    project = scope.getCurrentJournalRequest().getProject();
			}

			// Only a valid project sets the variable; an invalid one leaves any earlier value and
			// gives false.
			if (project.isValid()) {
				// Permissions are stored even when they grant nothing, so true means found, not
				// allowed.
				scope.setVariable(VAR_PROJECT_PERMISSIONS, project.getPermissions(context, user));
				ret = true;
			}
		}

		return ret;
	}
}
