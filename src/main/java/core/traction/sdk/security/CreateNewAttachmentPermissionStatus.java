package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

/**
 * Outcome of a CreateNewAttachmentPermission check; only ALLOWED permits the operation.
 */
public enum CreateNewAttachmentPermissionStatus {

  ALLOWED,

  /**
   * Client is not permitted to ADD_ATTACHMENT on the target project.
   */
  NO_ADD_ATTACHMENT_PERMISSION_IN_PROJECT,

  /**
   * Client is not permitted to ADD_ATTACHMENT on any active projects.
   */
  NO_ADD_ATTACHMENT_PERMISSION_IN_ANY_ACTIVE_PROJECTS,

  /**
   * Client doesn't have EDIT or AUTHOR permission on the target project.
   */
  NO_AUTHOR_OR_EDIT_PERMISSION_IN_PROJECT,

  /**
   * Client doesn't have EDIT or AUTHOR permission on any active projects.
   */
  NO_AUTHOR_OR_EDIT_PERMISSION_IN_ANY_ACTIVE_PROJECTS,

  /**
   * Target project is currently read-only.
   */
  READ_ONLY_PROJECT,

  /**
   * Target project is currently inactive.
   */
  INACTIVE_PROJECT;

  public final boolean isAllowed() {
    return this == ALLOWED ? true : false; }

  /**
   * Returns for ALLOWED, otherwise throws. All four permission denials share one not-permitted
   * exception, so callers cannot tell them apart by the exception.
   */
  public final void throwException(User user, Project target)
      throws AuthenticationException, MessageException {
    switch (this) {
      case ALLOWED:
        return;
      case NO_ADD_ATTACHMENT_PERMISSION_IN_PROJECT:
      case NO_ADD_ATTACHMENT_PERMISSION_IN_ANY_ACTIVE_PROJECTS:
      case NO_AUTHOR_OR_EDIT_PERMISSION_IN_PROJECT:
      case NO_AUTHOR_OR_EDIT_PERMISSION_IN_ANY_ACTIVE_PROJECTS:
        throw SecurityExceptionUtil.operationNotPermittedException(user);
      case READ_ONLY_PROJECT:
        // Target may be null for the any-active-project statuses, but those never reach the
        // project-based branches.
        throw SecurityExceptionUtil.genericTargetReadOnlyException(target);
      case INACTIVE_PROJECT:
        throw SecurityExceptionUtil.genericTargetInactiveException(target); }}}
