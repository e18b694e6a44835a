/*
 * Decides whether the security manager's user may create a label, either for a given LabelName or
 * for a project, where a null project means any active project. Label-name checks take the project
 * from the LabelName itself, while project checks pass a null LabelName so the extra label-name
 * rules are skipped. getStatus first runs the project-level checks; only when those allow does it
 * add the LabelName rules, which require the existing entry to be readable and a new name to have
 * CREATELABEL in the project. The resulting status then becomes a boolean or throws its mapped
 * exception.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.Permission;

import java.util.EnumSet;
import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

public final class CreateNewLabelPermission {

  /*****************************************************************************
   * General Methods
   ****************************************************************************/

  public final static boolean checkForLabelNameQ(
      TractionSecurityManager_ security, LabelName labelName) {
    // A null LabelName yields a null project here, so this call falls back to the
    // any-active-project check.
    return CreateNewLabelPermission.getInstance(
        security, labelName, CreateNewLabelPermission.getProject(labelName)
    ).isPermitted();
  }

  public final static void checkForLabelNameX(
      TractionSecurityManager_ security, LabelName labelName)
      throws AuthenticationException, MessageException {
    CreateNewLabelPermission.getInstance(
        security, labelName, CreateNewLabelPermission.getProject(labelName)
    ).checkPermitted();
  }

  public final static boolean checkForProjectQ(
      TractionSecurityManager_ security, Project project) {
    // A null LabelName skips the entry-readability and new-name rules in getStatus, leaving only
    // the project-level checks.
    return CreateNewLabelPermission.getInstance(security, null, project).isPermitted();
  }

  public final static void checkForProjectX(
      TractionSecurityManager_ security, Project project)
      throws AuthenticationException, MessageException {
    CreateNewLabelPermission.getInstance(security, null, project).checkPermitted();
  }

  private final static CreateNewLabelPermission getInstance(
      TractionSecurityManager_ security, LabelName labelName, Project project) {
    return new CreateNewLabelPermission(security, labelName, project); }

  private final static Project getProject(LabelName labelName) {
    // Tolerates a null LabelName so that the label-name entry points can pass it through
    // unchecked.
    return labelName == null ? null : labelName.getProject(); }

  /*****************************************************************************
   * Instance Model
   ****************************************************************************/

  private CreateNewLabelPermission(
      TractionSecurityManager_ security, LabelName labelName, Project project) {
    // Only the security manager is required; a null LabelName or null project each select a
    // different path in getStatus.
    this.security = Objects.requireNonNull(security, "security manager");
    this.labelName = labelName;
    this.project = project;
  }

  /*****************************************************************************
   * Instance Methods
   ****************************************************************************/

  private final boolean isPermitted() {
    return this.getStatus().isAllowed(); }

  private final void checkPermitted()
      throws AuthenticationException, MessageException {
    // The security manager itself is passed on because the exception builder asks it for the user.
    this.getStatus().throwException(this.security, this.labelName, this.project); }

  /*****************************************************************************
   * Status Methods
   ****************************************************************************/

  private final CreateNewLabelPermissionStatus getStatus() {
    CreateNewLabelPermissionStatus status = this.getStatusForProject();
    // Returns early for project-only checks and for any project-level denial. The LabelName rules
    // can therefore only turn ALLOWED into a denial, never the reverse.
    if(this.labelName == null || !status.isAllowed()) {
      return status; }
    // An existing LabelName entry must be readable.
    TractionId tid = this.labelName.getTractionId();
    // Only a LabelName that has a traction id gets the read check; one without an id goes straight
    // to the new-name rule.
    if(tid != null && !this.security.checkReadQ(tid, PermissionsTestModerationMode.PERMISSION)) {
      return CreateNewLabelPermissionStatus.NO_READ_LABELNAME_ENTRY_PERMISSION; }
    // A new name additionally needs CREATELABEL on the project this instance holds; an existing
    // name skips this test and keeps the earlier status.
    if(this.labelName.isNew() && !this.security.checkPermissionQ(this.project, Permission.CREATELABEL)) {
      return CreateNewLabelPermissionStatus.NO_CREATE_LABEL_PERMISSION_IN_PROJECT; }
    return status;
  }

  private final CreateNewLabelPermissionStatus getStatusForProject() {
    if(this.project == null) {
      return this.getStatusForNoProject(); }
    // Without CREATELABEL, access to the project decides the denial. An accessible project gives
    // the create-labels permission error. An inaccessible one gives INVALID_OR_INVISIBLE_PROJECT,
    // which the status maps to the generic access-denied exception.
    if(!this.security.checkPermissionQ(this.project, Permission.CREATELABEL)) {
      if(this.security.checkAccessQ(this.project)) {
        return CreateNewLabelPermissionStatus.NO_CREATE_LABELS_PERMISSION_IN_PROJECT;
      } else {
        // The project cannot be accessed, so it may not exist or may be invisible.
        return CreateNewLabelPermissionStatus.INVALID_OR_INVISIBLE_PROJECT; }} else {
      // Activity is checked only after permission, so an inactive project on which the user lacks
      // CREATELABEL reports the permission denial instead.
      if(!this.project.isActive()) {
        return CreateNewLabelPermissionStatus.INACTIVE_PROJECT; }
      return CreateNewLabelPermissionStatus.ALLOWED; }
  }

  private final CreateNewLabelPermissionStatus getStatusForNoProject() {
    // If we have no target Project we may still have some Projects on which we can create new
    // LabelNames so allow.
    if(!this.security.getPermissions().hasAnyActiveProject(EnumSet.of(Permission.CREATELABEL))) {
      return CreateNewLabelPermissionStatus.NO_CREATE_LABELS_PERMISSION_IN_ANY_ACTIVE_PROJECTS; }
    return CreateNewLabelPermissionStatus.ALLOWED;
  }

  /*****************************************************************************
   * Private Properties
   ****************************************************************************/

  private final TractionSecurityManager_ security;
  private final LabelName labelName;
  private final Project project;
}
