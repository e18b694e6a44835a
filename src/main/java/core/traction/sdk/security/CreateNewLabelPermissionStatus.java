package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;

import core.traction.sdk.util.SecurityExceptionUtil;

import tsi.sdk.TractionSecurityManager_;

/*******************************************************************************
 * @summary Represents the outcome of a CreateNewLabelPermission check.
 *
 ******************************************************************************/
public enum CreateNewLabelPermissionStatus {

  /*****************************************************************************
   * Enumerated States
   ****************************************************************************/

  ALLOWED,

  /**
   * The client is not permitted to CREATELABEL in the target Project.
   */
  NO_CREATE_LABELS_PERMISSION_IN_PROJECT,

  /**
   * The client is not permitted to CREATELABEL in any active Project.
   */
  NO_CREATE_LABELS_PERMISSION_IN_ANY_ACTIVE_PROJECTS,

  /**
   * The client is not permitted to read labels in the target Project, or in any active Project.
   */
  NO_READ_LABELS_PERMISSION_IN_PROJECT,
  /**
   * Shares the preceding description.
   */
  NO_READ_LABELS_PERMISSION_IN_ANY_ACTIVE_PROJECTS,

  /**
   * The LabelName has a traction id and the client lacks permission to read the associated
   * LabelName Entry.
   */
  NO_READ_LABELNAME_ENTRY_PERMISSION,

  /**
   * The LabelName is new and the client is not permitted to create it in the Project.
   */
  NO_CREATE_LABEL_PERMISSION_IN_PROJECT,

  /**
   * The client has no CREATELABEL permission and cannot access the Project, which may not exist
   * or may be invisible.
   */
  INVALID_OR_INVISIBLE_PROJECT,

  /**
   * The Project is currently read-only.
   */
  READ_ONLY_PROJECT,

  /**
   * The Project is currently inactive.
   */
  INACTIVE_PROJECT;

  /*****************************************************************************
   * Status Methods
   ****************************************************************************/

  public final boolean isAllowed() {
    return this == ALLOWED ? true : false; }

  public final void throwException(
      TractionSecurityManager_ security, LabelName labelName, Project project)
      throws AuthenticationException, MessageException {
    // Returns for ALLOWED; every other status throws. Unreadable entries and inaccessible projects
    // both give access denied, so a project's existence is not revealed.
    switch (this) {
      case ALLOWED:
        return;
      case NO_CREATE_LABELS_PERMISSION_IN_PROJECT:
        // Project may be null for this status only if it was set without a project, which the
        // permission class does not do.
        throw SecurityExceptionUtil.reclassifyNotPermittedInProjectException(
            security.getUser(), project);
      case NO_CREATE_LABELS_PERMISSION_IN_ANY_ACTIVE_PROJECTS:
        throw SecurityExceptionUtil.reclassifyNotPermittedException(security.getUser());
      case NO_READ_LABELS_PERMISSION_IN_PROJECT:
      case NO_READ_LABELS_PERMISSION_IN_ANY_ACTIVE_PROJECTS:
      case NO_READ_LABELNAME_ENTRY_PERMISSION:
      case INVALID_OR_INVISIBLE_PROJECT:
        throw SecurityExceptionUtil.accessDeniedException(security.getUser());
      case NO_CREATE_LABEL_PERMISSION_IN_PROJECT:
        throw SecurityExceptionUtil.createNewLabelNameNotPermittedInProjectException(
            security.getUser(), project);
      case READ_ONLY_PROJECT:
        throw SecurityExceptionUtil.genericTargetReadOnlyException(project);
      case INACTIVE_PROJECT:
        throw SecurityExceptionUtil.genericTargetInactiveException(project);

    }
  }
}
