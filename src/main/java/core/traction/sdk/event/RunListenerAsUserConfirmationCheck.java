package core.traction.sdk.event;

import core.traction.journal.atom.User_;

/**
 * A call back used to check if we can send a notification to the provided user.
 * 
 */
@FunctionalInterface
public interface RunListenerAsUserConfirmationCheck {
  
  /**
   * @param user
   * @return true if we can send them a notification of this event
   */
  boolean checkRunListenerAsUser(User_ user);
  
}
