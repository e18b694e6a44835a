/*
 * Answers whether the current user may manage page names, either in one project or, when the
 * project is null, in general. checkQ returns a boolean and checkX throws on refusal. Each static
 * entry point creates a throwaway instance. Its getStatus turns the security manager's answer into
 * a ManagePageNamePermissionStatus, which either reports isAllowed or throws.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;

import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

/**
 * Class to centralize general management page name permission checks.
 */
public final class ManagePageNamePermission
{
  private final TractionSecurityManager_ security;
  private final Project project;
  
  public static final boolean checkQ(
      TractionSecurityManager_ security, 
      Project project)
  {
    return getInstance(security, project).checkQ();
  }
  
  public static final void checkX (
      TractionSecurityManager_ security, 
      Project project) throws AuthenticationException, MessageException
  {
    getInstance(security, project).checkX();
  }
  
  private static final ManagePageNamePermission getInstance(
      TractionSecurityManager_ security, 
      Project project)
  {
    return new ManagePageNamePermission(security, project);
  }

  private ManagePageNamePermission(
      TractionSecurityManager_ security, 
      Project project) 
  {
    // Only the security manager is required. A null project is kept and later selects the
    // any-active-projects refusal.
    Objects.requireNonNull(security, "security manager");
    this.security = security;
    this.project = project;
  }
  
  private final boolean checkQ()
  {
    return getStatus().isAllowed();
  }
  
  private final void checkX() throws AuthenticationException, MessageException
  {
    getStatus().throwException(security.getUser(), project);
  }
  
  private final ManagePageNamePermissionStatus getStatus()
  {
    // The decision is left entirely to the security manager, and the project is passed on even
    // when it is null; this class only labels the refusal.
    if (security.hasManageNamesPermission(project))
    {
      return ManagePageNamePermissionStatus.ALLOWED;
    }
    
    if (project == null)
    {
      return ManagePageNamePermissionStatus.NO_MANAGE_PAGE_NAME_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
    } else
    {
      return ManagePageNamePermissionStatus.NO_MANAGE_PAGE_NAME_PERMISSION_IN_PROJECT;
    }
  }
}
