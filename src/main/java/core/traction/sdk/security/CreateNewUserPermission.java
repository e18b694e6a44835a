/*
 * Decides whether a new user account may be created through a given NewUserCreationMethod.
 * getStatus first applies the method's own requirement: server admin for admin methods, the
 * self-registration setting plus outgoing email for self-registration, or invite permission plus
 * outgoing email for invitations. It then applies two shared switches, the auth provider's
 * user-creation block, which external-principal methods bypass, and the server-data setting for
 * new users. The first failing condition decides the status, which checkQ turns into a boolean and
 * checkX into the matching exception.
 */
package core.traction.sdk.security;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;

import core.traction.sdk.admin.NewUserCreationMethod;

import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.Server_;
import tsi.sdk.TractionSecurityManager_;

public final class CreateNewUserPermission {

  /*****************************************************************************
   * General Methods
   ****************************************************************************/

  public final static boolean checkQ(
      TractionSecurityManager_ security, NewUserCreationMethod method) {
    return CreateNewUserPermission.getInstance(security, method).isPermitted();
  }

  public final static void checkX(TractionSecurityManager_ security,
      NewUserCreationMethod method) throws AuthenticationException, MessageException {
    CreateNewUserPermission.getInstance(security, method).checkPermitted();
  }

  private final static CreateNewUserPermission getInstance(
      TractionSecurityManager_ security, NewUserCreationMethod method) {
    return new CreateNewUserPermission(security, method);
  }

  /*****************************************************************************
   * Instance Model
   ****************************************************************************/

  private CreateNewUserPermission(TractionSecurityManager_ security,
      NewUserCreationMethod method) {
    this.security = Objects.requireNonNull(security, "security manager");
    // Both arguments are required; a null method fails here rather than later inside the switch.
    this.method = Objects.requireNonNull(method, "method");
  }

  /*****************************************************************************
   * Instance Methods
   ****************************************************************************/

  private final boolean isPermitted() { return this.getStatus().isAllowed(); }

  private final void checkPermitted()
      throws AuthenticationException, MessageException {
    // The server-admin check is evaluated again here and passed with the user to the status's
    // exception builder.
    this.getStatus().throwException(
        this.security.getUser(), this.security.checkServerAdminQ()); }

  /*****************************************************************************
   * Helper Methods
   ****************************************************************************/

  private final CreateNewUserPermissionStatus getStatus() {
    // Each case either returns its own denial or breaks to the shared checks below. A method with
    // no case here falls straight through to those shared checks.
    switch (this.method) {
      case ADMIN_GENERAL:
      case ADMIN_EXTERNAL_PRINCIPAL:
        if(!this.security.checkServerAdminQ()) {
          return CreateNewUserPermissionStatus.NO_SERVER_SETUP_PERMISSION; }
        break;
      // Example: with self-registration enabled but outgoing email off, this returns
      // REQUIRED_OUTGOING_EMAIL_DISABLED before the shared switches are consulted.
      case SELF_REGISTRATION:
        if(!ServerAdmin.getServerDataInterpreter().getSelfRegistrationEnabled()) {
          return CreateNewUserPermissionStatus.SELF_REGISTRATION_DISABLED; }
        if(!Server_.getInstance().checkOutgoingEmailEnabledQ()) {
          return CreateNewUserPermissionStatus.REQUIRED_OUTGOING_EMAIL_DISABLED; }
        break;
      case INVITATION_GENERAL:
      case INVITATION_FOR_EXTERNAL_PRINCIPAL:
        if(!this.security.checkInvitePeopleQ()) {
          return CreateNewUserPermissionStatus.NO_INVITE_PERMISSION; }
        if(!Server_.getInstance().checkOutgoingEmailEnabledQ()) {
          return CreateNewUserPermissionStatus.REQUIRED_OUTGOING_EMAIL_DISABLED; }
        break; }
    // Only methods that report isForExternalPrincipal skip the auth-provider block, so admin
    // creation of an ordinary user is blocked here as well.
    if(!this.method.isForExternalPrincipal() && AuthProvider.getInstance().disableUserCreation()) {
      return CreateNewUserPermissionStatus.USER_DIRECTORY_ORDINARY_USER_CREATION_DISABLED; }
    // The general new-user setting is checked last, so a method-specific denial or the directory
    // block is reported ahead of it.
    if(!ServerAdmin.getServerDataInterpreter().getNewUserCreationEnabled()) {
      return CreateNewUserPermissionStatus.USER_CREATION_DISABLED; }
    return CreateNewUserPermissionStatus.ALLOWED;
  }

  /*****************************************************************************
   * Private Properties
   ****************************************************************************/

  private final TractionSecurityManager_ security;
  private final NewUserCreationMethod method;
}
