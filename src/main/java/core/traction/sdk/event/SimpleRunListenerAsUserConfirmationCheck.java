package core.traction.sdk.event;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

import tsi.sdk.TractionSecurityManager_;

/**
 * Lets a listener run as a user when one security check passes for that user, i.e. does not throw
 * an {@link AuthenticationException}.
 */
public final class SimpleRunListenerAsUserConfirmationCheck implements RunListenerAsUserConfirmationCheck {

  /**
   * A permission check on the security manager of the user; throws if the user lacks the
   * permission.
   */
  @FunctionalInterface
  public interface SecurityCheck {
    void check(TractionSecurityManager_ security) throws AuthenticationException;
  }

  private final SecurityCheck check;

  public SimpleRunListenerAsUserConfirmationCheck(SecurityCheck check) {
    this.check = check;
  }

  @Override
  public final boolean checkRunListenerAsUser(User_ user) {
    try {
      check.check(user.createSecurityManager());
      return true;
    } catch (AuthenticationException e) {
      if (Debug.event.enabled()) {
        Debug.event.println("Not running listener as user ", user.getName(), " (", Integer.valueOf(user.getId()), "): ",
            e.getMessage());
      }
      return false;
    }
  }
}
