/*
 * Decides whether the security manager's user may create a new project. The user must pass the
 * server-admin check, and the server-data setting for new project creation must be enabled. checkQ
 * and checkX each build a fresh instance and compute the status once. checkQ returns it as a
 * boolean, and checkX lets the status throw the exception mapped to it.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;

import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.sdk.TractionSecurityManager_;

/*******************************************************************************
 * @summary Checks whether the user of a security manager may create a new project.
 *
 ******************************************************************************/
public final class CreateNewProjectPermission {

  /*****************************************************************************
   * General Methods
   ****************************************************************************/

  public final static boolean checkQ(TractionSecurityManager_ security) {
    return CreateNewProjectPermission.getInstance(security).isPermitted();
  }

  public final static void checkX(TractionSecurityManager_ security)
      throws AuthenticationException, MessageException {
    CreateNewProjectPermission.getInstance(security).checkPermitted();
  }

  private final static CreateNewProjectPermission getInstance(TractionSecurityManager_ security) {
    return new CreateNewProjectPermission(security);
  }

  /*****************************************************************************
   * Instance Model
   ****************************************************************************/

  private CreateNewProjectPermission(TractionSecurityManager_ security) {
    // Fails at once with a NullPointerException on a null security manager, before any permission
    // or setting is read.
    this.security = Objects.requireNonNull(security, "security manager");
  }

  /*****************************************************************************
   * Instance Methods
   ****************************************************************************/

  private final boolean isPermitted() { return this.getStatus().isAllowed(); }

  private final void checkPermitted() throws AuthenticationException, MessageException {
    // Only the user is handed to the status, since neither denial's exception needs the security
    // manager or any other state.
    this.getStatus().throwException(this.security.getUser()); }

  /*****************************************************************************
   * Helper Methods
   ****************************************************************************/

  private final CreateNewProjectPermissionStatus getStatus() {
    // The admin check comes first, so a non-admin gets access denied even when creation is
    // disabled server-wide. Only admins can ever see the project-creation-disabled message.
    if(!this.security.checkServerAdminQ()) {
      return CreateNewProjectPermissionStatus.NO_SERVER_SETUP_PERMISSION; }
    // The server-wide setting is read on each call, so changing it takes effect on the next check
    // without rebuilding anything.
    if(!ServerAdmin.getServerDataInterpreter().getNewProjectCreationEnabled()) {
      return CreateNewProjectPermissionStatus.PROJECT_CREATION_DISABLED; }
    return CreateNewProjectPermissionStatus.ALLOWED;
  }

  /*****************************************************************************
   * Instance Properties
   ****************************************************************************/

  private final TractionSecurityManager_ security;
}
