/*
 * Answers whether the current user may lock, either in one project or, when the project is null,
 * in general. checkQ returns a boolean and checkX throws on refusal. Each static entry point
 * builds a short-lived instance holding the security manager and the project. It asks getStatus
 * for a LockPermissionStatus, then either reads isAllowed or has the status throw.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;

import java.util.Objects;

import tsi.sdk.TractionSecurityManager_;

/**
 * Class to centralize general lock permission checks.
 */
public final class LockPermission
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
  
  private static final LockPermission getInstance(
      TractionSecurityManager_ security, 
      Project project)
  {
    return new LockPermission(security, project);
  }

  private LockPermission(
      TractionSecurityManager_ security, 
      Project project) 
  {
    // Only the security manager must be non-null. A null project is accepted and only changes
    // which refusal status getStatus reports.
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
  
  private final LockPermissionStatus getStatus()
  {
    if (security.checkPermissionQ(project, Permission.LOCK))
    {
      return LockPermissionStatus.ALLOWED;
    }

    // The permission test above runs with the null project as well; null only picks the
    // any-active-projects refusal over the in-project one.
    if (project == null)
    {
      return LockPermissionStatus.NO_LOCK_PERMISSION_IN_ANY_ACTIVE_PROJECTS;
    } else
    {
      return LockPermissionStatus.NO_LOCK_PERMISSION_IN_PROJECT;
    }
  }
}
