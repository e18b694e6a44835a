package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.apache.commons.lang3.StringUtils;

/**
 * Evaluates to true if a user and a valid project are found, in which case
 * the user's permissions for the project are placed on the scope.
 * 
 */
public class ProjectPermissionsTag extends BooleanScopeTag {

  static public final String  ATTR_PROJECT              = "project";

  static public final String  VAR_PROJECT_PERMISSIONS   = "current.ProjectPermissions";

  static public final void setCurrentProjectPermissions(Scope scope, ProjectPermissions permissions) {
    scope.setVariable(VAR_PROJECT_PERMISSIONS, permissions);
  }

  /**
   * Despite its name, this reads the project permissions stored by setCurrentProjectPermissions.
   */
  static public final ProjectPermissions getCurrentServerPermissions(Scope scope) {
    return scope.getVariable(VAR_PROJECT_PERMISSIONS, ProjectPermissions.class);
  }

  public ProjectPermissionsTag(Configuration config) {
    super(config);
  }

  /**
   * Loads the requested Project and puts its Permissions on the scope variable
   * stack.
   */
  @Override
  public boolean isTrue(Scope scope) {
    User user = getUser(scope);
    if (user == null) return false;
    Project project = getProject(scope);
    // Invalid projects, such as a spec that matches nothing, make the tag false without touching
    // scope.
    if (project == null || !project.isValid()) return false;
    setCurrentProjectPermissions(scope, project.getPermissions(scope.getContext(),user));
    return true;
  }

  /**
   * Gets the user whose project permissions are loaded.
   */
  protected User getUser(Scope scope) {
    return scope.getCurrentUser();
  }

  /**
   * Get the project
   */
  protected Project getProject(Scope scope) {
    // A non-blank project attribute overrides the current project; after it comes the current
    // project, then the request's only project.
    String projectIdOrNameSpec = getAttributeValue(ATTR_PROJECT,scope);
    if (StringUtils.isNotBlank(projectIdOrNameSpec)) {
      return scope.getContext().getSdkFactory().createProjectFromIdOrName(projectIdOrNameSpec);
    }
    Project currentProject = scope.getCurrentProject();
    if (currentProject != null) return currentProject;
    return scope.getCurrentJournalRequest().getOnlyProject();
  }

}
