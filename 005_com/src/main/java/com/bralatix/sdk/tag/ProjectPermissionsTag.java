package com.bralatix.sdk.tag;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

import org.apache.commons.lang3.StringUtils;

/**
 * If you pass in a <code>project</code> attribute the tag will use that to find
 * the project; otherwise it uses the current project or the journal request's
 * only project.
 * <p>
 * Requires a current user to operate; fails if not found.
 * <p>
 * Sets the <code>current.ProjectPermissions</code> variable in scope.
 */
public class ProjectPermissionsTag
    extends
    BooleanScopeTag {

  public static final String ATTR_PROJECT = "project";


  /**
   * The variable name is "current.ProjectPermissions", built from the class's simple name.
   */
  public static final String VAR_PROJECT_PERMISSIONS = "current."
      + ProjectPermissions.class.getSimpleName();

  public static final void setCurrentProjectPermissions(final Scope scope,
                                                        final ProjectPermissions permissions) {
    scope.setVariable(VAR_PROJECT_PERMISSIONS,
        permissions);
  }

  public static final ProjectPermissions getCurrentServerPermissions(final Scope scope) {
    return scope.getVariable(VAR_PROJECT_PERMISSIONS,
        ProjectPermissions.class);
  }

  /**
   * Fails when there is no user or no valid project. Otherwise it stores that user's permissions
   * on the project.
   */
  @Override
  public boolean isTrue(final Scope scope) {
    final User user = getUser(scope);
    if (user == null) {
      return false;
    }

    final Project project = getProject(scope);
    if (project == null || !project.isValid()) {
      return false;
    }

    setCurrentProjectPermissions(scope,
        project.getPermissions(scope.getContext(),
            user));
    return true;
  }

  protected User getUser(final Scope scope) {
    return scope.getCurrentUser();
  }

  protected Project getProject(final Scope scope) {
    final String projectIdOrNameSpec = getAttributeValue(
        ATTR_PROJECT,
        scope);
    // A non-blank project attribute takes priority. Its result may be invalid and is checked by
    // isTrue rather than here.
    if (StringUtils.isNotBlank(projectIdOrNameSpec)) {
      return scope
          .getContext()
          .getSdkFactory()
          .createProjectFromIdOrName(
              scope.getContext(),
              projectIdOrNameSpec);
    }

    final Project currentProject = scope.getCurrentProject();
    if (currentProject != null) {
      return currentProject;
    }

    // otherwise, use the journal request's only project
    return scope.getCurrentJournalRequest()
        .getOnlyProject();
  }
}
