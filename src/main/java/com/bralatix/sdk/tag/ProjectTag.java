package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.tag.PermissionTag;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

/**
 * <P>Tag that gets a project and stores it for use by the tags embedded in this tag's body. The embedded tags
 * can perform operations on the project without having to check for its existence, check the user's permissions
 * to access it, etc. </P>
 * <P>The project is named by the {@link #ATTR_PROJ_NAME} or {@link #ATTR_PROJ_ID} attribute, or by a variable
 * configured through {@link #PROP_PROJ_VARIABLE_NAME} or {@link #PROP_ID_VARIABLE_NAME}.</P>
 * <PRE>
 * &lt;Project proj=&quot;${Project:name}&quot;&gt;
 *   ${Project:name}
 * &lt;/Project&gt;
 * </PRE>
 * 
 * @see AbstractProjectTag
 * @see ProjectsTag
 *
 */
public class ProjectTag extends AbstractProjectTag {
	
	/** The attribute for the name of the project. Note that this is <em>not</em> the title of the project
	(the value you get from {@link Project#getTitle()}).*/
	public static final String ATTR_PROJ_NAME = "proj";
	
	/** The property holding the name of the variable used to hold the name of the project */
	public static final String PROP_PROJ_VARIABLE_NAME = "proj_variable";
	
	/** The property holding the name of the variable used to hold the id of the project */
	public static final String PROP_ID_VARIABLE_NAME = "id_variable";
	
	/** Whether we must require the project to be active. Default is true. */
	public static final String ATTR_REQUIRE_ACTIVE = "requireactive";
	
	/** The property holding the numeric ID of the project */
	public static final String ATTR_PROJ_ID = "id";
	
	
	/**
	 * <P>Scope method that returns the project named by the tag attributes or, failing that, by the
	 * configured variable. The project will have already been validated with
	 * {@link #validateProject(Context, GetProperty, Project)}.</P>
	 * @param tag The tag
	 * @param scope The scope
	 * @return The validated project, or null if there is none
	 */
	public static final Project getProjectFromAttributes(Tag tag, Scope scope) {
		
		// The attributes win: a variable is consulted only when they yield no valid project.
		Project proj = getProjectFromAttributes(scope.getContext(), tag.getAttributesAsGetProperty(scope));
		
		// Note: the code above will return a valid project or null
		// We'll return that. But we'll also check for a variable that might hold the project name
		if (proj != null) {
			return proj;
		}
		return getProjectFromVariable(tag, scope);
	}
	
	/**
	 * Scope method that returns the project from the tag attributes, if any. 
	 * This project will have already been checked to see whether the project is valid, active (unless
	 * not required) and permitted for the current user.
	 * @param context The context
	 * @param attributes The attributes supplied to the tag
	 * @return The project specified by the tag attributes, if it's valid, or null otherwise
	 */
	public static final Project getProjectFromAttributes(Context context, GetProperty attributes) {
		
		// The name is tried first; if it names no valid project, the id is still tried before
		// giving up.
		String projectName = SimpleProperties.loadTrimmedOrNull(attributes, ATTR_PROJ_NAME);
		if (projectName != null) {
		
			final Project proj = context.getSdkFactory().createProject(projectName);
			if (validateProject(context, attributes, proj)) {
				return proj;
			}
		}
		// A missing id defaults to -1, which is still passed to createProject; validateProject
		// must then reject it for this path to return null.
		final int projID = SimpleProperties.loadInt(attributes, ATTR_PROJ_ID, -1);
		final Project proj = context.getSdkFactory().createProject(projID);
		if (validateProject(context, attributes, proj)) {
			return proj;
		}
		return null;
	}
	
	/**
	 * Scope method that returns the project from the tag configuration, which names a variable containing the 
	 * project name or id, if any. This method returns null if no variable is configured.
	 * This project will have already been checked to see whether the project is valid, active (unless
	 * not required) and permitted for the current user.
	 * @param tag The tag (which we use to pick up the tag configuration)
	 * @param scope The scope (to let us get the variable value)
	 * @return The project specified by the variable, if it's valid, or null otherwise
	 */
	public static final Project getProjectFromVariable(Tag tag, Scope scope) {
		
		final Configuration tagConfig = tag.getConfiguration();
		final Context context = scope.getContext();
		
		// The name variable is tried before the id variable, and a failed name lookup falls
		// through to the id.
		String varName = SimpleProperties.loadString(tagConfig, PROP_PROJ_VARIABLE_NAME);
		if (varName != null) {
			
			String projectName = SimpleProperties.loadTrimmedOrNull(scope, varName);
			if (projectName != null) {
			
				final Project proj = context.getSdkFactory().createProject(projectName);
				if (validateProject(tag, proj, scope)) {
					return proj;
				}
			}
		}
		
		varName = SimpleProperties.loadString(tagConfig, PROP_ID_VARIABLE_NAME);
		if (varName != null) {
			// A missing or unparsable id variable gives -1, handled the same way as in the
			// attribute path.
			final int projID = SimpleProperties.loadInt(scope, varName, -1);
			final Project proj = context.getSdkFactory().createProject(projID);
			if (validateProject(tag, proj, scope)) {
				return proj;
			}
		}
		return null;
	}
	
	/**
	 * Helper method to ensure a project is valid, using the tag's attributes to find the permission and
	 * the {@link #ATTR_REQUIRE_ACTIVE} setting.
	 * @param tag The tag that's being evaluated
	 * @param proj The project to validate
	 * @param scope The scope in which the tag attributes are evaluated
	 * @return True if the project is valid, false otherwise
	 */
	public static final boolean validateProject(Tag tag, Project proj, Scope scope) {
		
		// Validation here uses the tag's attributes, not the variable's scope values, for the
		// permission and active settings.
		return validateProject(scope.getContext(), tag.getAttributesAsGetProperty(scope), proj);
	}
	
	/**
	 * Helper method to ensure a project is valid, active (unless {@link #ATTR_REQUIRE_ACTIVE} is false) and
	 * that the current user has the requested permission on it. {@link Permission#ADMINISTER} is checked
	 * as an admin check.
	 * @param context The context, which is consulted for the security manager
	 * @param attributes The property set we use to find the permission to check, defaulting to {@link Permission#ACCESS} if unset
	 * @param proj The project to validate
	 * @return True if the project is valid, false otherwise
	 */
	public static final boolean validateProject(Context context, GetProperty attributes, Project proj) {
		
		// Validity is checked first, so an invalid project never reaches the active or permission
		// checks.
		if (!proj.isValid()) {
			return false;
		}
		final Permission perm = PermissionTag.getPermission(attributes, Permission.ACCESS, "char", "perm");
		// The active requirement defaults to true; only an explicit false lets inactive projects
		// through.
		if (SimpleProperties.loadBoolean(attributes, ATTR_REQUIRE_ACTIVE, true) && (!proj.isActive())) {
			return false;
		}
		// ADMINISTER goes through the admin check rather than the generic permission check.
		if (Permission.ADMINISTER.equals(perm)) {
			return context.getSecurityManager().checkAdminQ(proj);
		}
		return context.getSecurityManager().checkPermissionQ(proj, perm);
	}
	
	/**
	 * <P>Scope method that returns the project from a scope or, if this is unavailable, from the scope's current
	 * journal request.</P>
	 * @param scope The scope
	 * @return The current project, or the journal request's project if the scope has none
	 * @see #getProjectFromScopeOrJournalRequestOnly(Scope)
	 */
	public static Project getProjectFromScopeOrJournalRequest(Scope scope) {
		Project proj = scope.getCurrentProject();
		if (proj == null) {
			// Assumes the scope always has a current journal request when it has no project.
			proj = scope.getCurrentJournalRequest().getProject();
		}
		return proj;
	}
	
	/**
	 * <P>Scope method that returns the project from a scope or, if this is unavailable, from the scope's current
	 * journal request's only project.</P>
	 * @param scope The scope
	 * @return The current project, or the journal request's only project if the scope has none
	 * @see #getProjectFromScopeOrJournalRequest(Scope)
	 */
	public static Project getProjectFromScopeOrJournalRequestOnly(Scope scope) {
		Project proj = scope.getCurrentProject();
		if (proj == null) {
			// Unlike the method above, this uses the request's only project, so it yields a
			// project only when the request identifies exactly one.
			proj = scope.getCurrentJournalRequest().getOnlyProject();
		}
		return proj;
	}
	
	/**
	 * Constructs the tag
	 * @param config The configuration
	 */
	public ProjectTag(Configuration config) {
		super(config);
	}

	@Override
	protected Project getProject(Scope scope) {
		return getProjectFromAttributes(this, scope);
	}
}
