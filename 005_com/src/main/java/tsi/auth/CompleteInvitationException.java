/*
 * Carries an invited user so that redirecting for this exception sends the browser to the current
 * AuthProvider's invitation welcome page for that user.
 */
package tsi.auth;

import core.traction.journal.atom.User_;

import java.io.IOException;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * Exception used to force leading a user through the process of accepting an
 * invitation.
 * 
 */
public final class CompleteInvitationException extends AuthException {

  private static final long serialVersionUID = -752497697797614216L;

  private User_ invitedUser;

  public CompleteInvitationException( User_ invitedUser ) {
    this.invitedUser = invitedUser;
  }

  @Override
  public final void actuallySendRedirect( TsiServletRequest req, TsiServletResponse res )
      throws IOException {
    // The provider is looked up when the redirect happens, not at construction, so it follows any
    // re-initialization done by AuthProviderSet.
    getAuthProvider().gotoInvitationWelcomePage( req, res, invitedUser );
  }
  
  public final User_ getInvitedUser() {
    return this.invitedUser;
  }

}
