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
 * This tag provides access to an object of type Project.The retrieved is not placed in the Scope but is returned
 * directly by this tag.
 *
 * <p><b>Attributes</b></p>
 * <ul>
 * <li><b>id:</b> The id of the project to retrieve.One of id or proj is required.</li>
 * <li><b>proj:</b> The name of the project to retrieve.One of id or proj is required.</li>
 * <li><b>id_variable:</b> The name of a local data variable that can be consulted for a numeric value to interpret as
 * an id.This is useful when several projects may be queried but the parameters passed in via tag attributes are fixed.
 * </li>
 * <li><b>proj_variable:</b>The name of a local data variable that can be consulted for a string value to interpret as
 * a project name.This is useful when several projects may be queried but the parameters passed in via tag attributes are
 * fixed.</li>
 * <li><b>requireactive:</b> A boolean that indicates whether the resulting project should be required to be active.
 * The default is true.</li>
 * </ul>
 *
 * <p><b>Security</b></p>
 * <p>The tag will return null unless the project is valid, viewable by the accessing user and matches the
 * required activity state.</p>
 */
public class ProjectTag extends AbstractProjectTag
{
    public static final String ATTR_PROJ_NAME = "proj";
    public static final String ATTR_REQUIRE_ACTIVE = "requireactive";
    public static final String ATTR_PROJ_ID = "id";

    /**
     * Name of the tag configuration property that provides a local variable name for the project name.
     */
    public static final String PROP_PROJ_VARIABLE_NAME = "proj_variable";

    /**
     * Name of the tag configuration property that provides a local variable name for the project ID.
     */
    public static final String PROP_ID_VARIABLE_NAME = "id_variable";

    /**
     * Given a tag and scope, calculate a project object based on the tag attributes.
     *
     * @param tag The tag whose attributes should be consulted.
     * @param scope Used for expression evaluation and access to local data.
     * @return A project based on either name or ID (name checked first).If no project is found, null is returned.
     */
    public static final Project getProjectFromAttributes(Tag tag, Scope scope) {

        // Name - try this one first
        final Project proj = getProjectFromAttributes(scope.getContext(), tag.getAttributesAsGetProperty(scope));
        // A project found by the name or id attributes wins over the variable-based lookup.
        if (proj != null) {
            return proj;
        }
        // now see if the name or ID is set via a local variable
        return getProjectFromVariable(tag, scope);

    }

    /**
     * Given a context and tag properties, calculate a project object based on the tag attributes.
     *
     * @param context Used to create the project and check permissions.
     *
     * @param tagProps GetProperty containing configuration information.
     * @return Project
     */
    public static final Project getProjectFromAttributes(Context context, GetProperty tagProps) {

        // Name - try this one first
        final String projectName = SimpleProperties.loadTrimmedOrNull(tagProps, ATTR_PROJ_NAME);
        // The name is tried before the id. A name that is present but fails validation still falls
        // through to the id attribute.
        if (projectName != null) {
            final Project proj = context.getSdkFactory().createProject(context, projectName);
            if (validateProject(context, tagProps, proj)) {
                return proj;
            }
        }
        // project ID
        final int projID = SimpleProperties.loadInt(tagProps, ATTR_PROJ_ID, -1);
        final Project proj = context.getSdkFactory().createProject(context, projID);
        if (validateProject(context, tagProps, proj)) {
            return proj;
        }
        return null;
    }

    /**
     * Given a tag and scope, calculate a project object based on additional attributes that aim to name which local data
     * variable(s) to inspect to find the ID or name of the project.
     * @param tag The tag whose attributes should be consulted.
     * @param scope Used for expression evaluation and access to local data.
     * @return A project based on either (possibly indicated by local data) ID or name (name checked first).If the 
     * project could not be found null is returned.
     */
    public static final Project getProjectFromVariable(Tag tag, Scope scope) {
        final Configuration tagConfig = tag.getConfiguration();
        final Context context = scope.getContext();
        // Look at a variable that contains a project name, if specified.
        String varName = SimpleProperties.loadString(tagConfig, PROP_PROJ_VARIABLE_NAME);
        // The variables are only consulted when the tag configuration names them. Without that
        // configuration the method returns null.
        if (varName != null) {
            // find the variable name that contains the name of the project,
            // then use it
            final String projectName = SimpleProperties.loadTrimmedOrNull(scope, varName);
            if (projectName != null) {
                final Project proj = context.getSdkFactory().createProject(context, projectName);
                // Validation uses the tag's attributes, so requireactive and perm still apply to
                // variable-sourced projects.
                if (validateProject(tag, proj, scope)) {
                    return proj;
                }

            }
        }
        // Lookup project ID variabable
        varName = SimpleProperties.loadString(tagConfig, PROP_ID_VARIABLE_NAME);
        if (varName != null) {
            // A missing or non-numeric variable gives -1, which then fails the validity check.
            final int projID = SimpleProperties.loadInt(scope, varName, -1);
            final Project proj = context.getSdkFactory().createProject(context, projID);
            if (validateProject(tag, proj, scope)) {
                return proj;
            }
        }
        return null;

    }

    public static final boolean validateProject(Tag tag, Project proj, Scope scope) {
        return validateProject(scope.getContext(), tag.getAttributesAsGetProperty(scope), proj);
    }

    /**
     * A project must be valid, must be active unless requireactive is false, and must pass the
     * permission check. Perm defaults to ACCESS.
     */
    public static final boolean validateProject(Context context, GetProperty tagProps, Project proj) {
        if (!proj.isValid()) {
            return false;
        }
        // There are two additional checks we use to validate the project -
        // access permission and activity
        final Permission perm = PermissionTag.getPermission(tagProps, Permission.ACCESS, "char", "perm");

        // The activity check runs before the permission check, so inactive projects are rejected
        // without consulting the security manager.
        if (SimpleProperties.loadBoolean(tagProps, ATTR_REQUIRE_ACTIVE, true) && !proj.isActive()
        ) {
            return false;
        }
        // ADMINISTER goes through checkAdminQ instead of the generic permission check.
        if (Permission.ADMINISTER.equals(perm)) {
            return context.getSecurityManager().checkAdminQ(proj);
        }
        return context.getSecurityManager().checkPermissionQ(proj, perm);
    }

    /**
     * If the scope has a current project, get it, otherwise access the JournalRequest of the scope and get its project.
     * @param scope Used to obtain a project from the current scope or journal request if specified.
     * @return The identified project, which should exist if the scope was not empty of the following:
     * <ul>
     * <li>current project
     * <li>journal's project.
     * </ul>
     */
    public static Project getProjectFromScopeOrJournalRequest(Scope scope) {
        Project proj = scope.getCurrentProject();
        if (proj == null) {
            proj = scope.getCurrentJournalRequest().getProject();
        }
        return proj;
    }

    /**
     * Identify the journal request's single project or the scope's current project.
     *
     * @param scope Used to obtain a project from the current scope or journal request if specified.
     * @return The identified project, which should exist if the scope was not empty of the following:
     * <ul>
     * <li>current project
     * <li>journal's single project.
     * </ul>
     */
    public static Project getProjectFromScopeOrJournalRequestOnly(Scope scope) {
        // Unlike getProjectFromScopeOrJournalRequest, this falls back to getOnlyProject on the
        // journal request.
        Project proj = scope.getCurrentProject();
        if (proj == null) {
            proj = scope.getCurrentJournalRequest().getOnlyProject();
        }
        return proj;
    }

    @Override
    protected Project getProject(Scope scope) {
        return ProjectTag.getProjectFromAttributes(this, scope);
    }

}
