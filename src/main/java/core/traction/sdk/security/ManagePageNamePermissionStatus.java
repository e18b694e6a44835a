/*
 * Lists the outcomes of a page name management check and turns refusals into the exceptions thrown
 * by checkX. ALLOWED and any value the switch does not list return quietly.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;

import core.traction.sdk.util.SecurityExceptionUtil;

/**
 * Status types for callers of {@link ManagePageNamePermission}.
 */
public enum ManagePageNamePermissionStatus
{
  ALLOWED,
 
  NO_MANAGE_PAGE_NAME_PERMISSION_IN_PROJECT, 
  
  NO_MANAGE_PAGE_NAME_PERMISSION_IN_ANY_ACTIVE_PROJECTS, 
  
  INVALID_OR_INVISIBLE_PROJECT,
  
  READ_ONLY_PROJECT, 
  
  INACTIVE_PROJECT;
  
  public final boolean isAllowed()
  {
    return (this == ALLOWED ? true : false);
  }
  
  public final void throwException(User user, Project project) 
      throws AuthenticationException, MessageException
  {
    // ManagePageNamePermission.getStatus returns only ALLOWED or one of the two missing-permission
    // values, and both of those yield the same operation-not-permitted exception built from the
    // user.
    switch(this)
    {
      case INACTIVE_PROJECT:
        throw SecurityExceptionUtil.genericTargetInactiveException(project);
      case INVALID_OR_INVISIBLE_PROJECT:
        throw SecurityExceptionUtil.accessDeniedException(user);
      case NO_MANAGE_PAGE_NAME_PERMISSION_IN_PROJECT: // fall through
      case NO_MANAGE_PAGE_NAME_PERMISSION_IN_ANY_ACTIVE_PROJECTS: 
        throw SecurityExceptionUtil.operationNotPermittedException(user);
      case READ_ONLY_PROJECT:
        throw SecurityExceptionUtil.genericTargetReadOnlyException(project);
      case ALLOWED: // fall through
      default: return;
    }
  }
}
