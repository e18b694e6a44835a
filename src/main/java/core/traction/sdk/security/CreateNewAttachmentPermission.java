/*
 * Decides whether the security manager's user may add a new attachment, either in a given project
 * or, when the project is null, in at least one active project. The static checkQ and checkX entry
 * points each build a short-lived instance that holds the security manager and project. That
 * instance asks getStatus for a CreateNewAttachmentPermissionStatus. checkQ turns the status into
 * a boolean, while checkX lets the status throw its matching exception. Permissions are evaluated
 * again on every call, so nothing carries over between checks.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.ActiveStatusFilter;

import core.traction.Engine;

import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

public final class CreateNewAttachmentPermission {

  /*****************************************************************************
   * General Methods
   ****************************************************************************/

  public final static boolean checkQ(
      TractionSecurityManager_ security, Project project) {
    // Only ALLOWED gives true; every denial status becomes false without an exception being
    // raised.
    return CreateNewAttachmentPermission.getInstance(security, project).isPermitted();
  }

  public final static void checkX(TractionSecurityManager_ security, Project project)
      throws AuthenticationException, MessageException {
    // Returns normally when allowed; otherwise the status throws the exception it maps to for the
    // current user and the given project.
    CreateNewAttachmentPermission.getInstance(security, project).checkPermitted();
  }

  private final static CreateNewAttachmentPermission getInstance(
    TractionSecurityManager_ security, Project project) {
    return new CreateNewAttachmentPermission(security, project); }

  /*****************************************************************************
   * Instance Model
   ****************************************************************************/

  private CreateNewAttachmentPermission(TractionSecurityManager_ security, Project project) {
    // A null security manager fails here with a NullPointerException. A null project is accepted
    // and selects the any-active-project scan.
    this.security = Objects.requireNonNull(security, "security manager");
    this.project = project;
  }

  /*****************************************************************************
   * Instance Methods
   ****************************************************************************/

  private final boolean isPermitted() { return getStatus().isAllowed(); }

  private final void checkPermitted()
      throws AuthenticationException, MessageException {
    getStatus().throwException(security.getUser(), project); }

  /*****************************************************************************
   * Helper Methods
   ****************************************************************************/

  private final CreateNewAttachmentPermissionStatus getStatus() {
    // A null project means the user may add an attachment anywhere, so every active project is
    // scanned; otherwise only the given project is judged.
    return project == null ?
        this.getStatusNoProject() : this.getStatusProject();
  }

  private final CreateNewAttachmentPermissionStatus getStatusNoProject() {
    // Allowed as soon as the user can add attachments and author or edit in any active project.
    for(Project p : Engine.atoms.getProjects(ActiveStatusFilter.ACTIVE)) {
      // The first active project with add-attachments and author or edit permission allows; an
      // empty project list falls through to the denial.
      if(security.checkPermissionQ(p, Permission.ADD_ATTACHMENTS)
          && this.security.hasAnyAuthorOrEditPermission(p)) {
        return CreateNewAttachmentPermissionStatus.ALLOWED; }}
    return CreateNewAttachmentPermissionStatus.NO_ADD_ATTACHMENT_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
  }

  private final CreateNewAttachmentPermissionStatus getStatusProject() {
    // The checks run in a fixed order, so the most basic denial wins. For example, a user without
    // ADD_ATTACHMENTS on an inactive project gets NO_ADD_ATTACHMENT_PERMISSION_IN_PROJECT, not
    // INACTIVE_PROJECT.
    if(security.checkPermissionQ(this.project, Permission.ADD_ATTACHMENTS)) {
      if(!this.security.hasAnyAuthorOrEditPermission(this.project)) {
        return CreateNewAttachmentPermissionStatus.NO_AUTHOR_OR_EDIT_PERMISSION_IN_PROJECT; }
      // The active-state test comes last, so it is reached only after both permission checks have
      // passed.
      if(!this.project.isActive()) {
        return CreateNewAttachmentPermissionStatus.INACTIVE_PROJECT; }
      return CreateNewAttachmentPermissionStatus.ALLOWED;
    } else { return CreateNewAttachmentPermissionStatus.NO_ADD_ATTACHMENT_PERMISSION_IN_PROJECT; }
  }

  /*****************************************************************************
   * Instance Properties
   ****************************************************************************/

  private final TractionSecurityManager_ security;
  private final Project project;
}
