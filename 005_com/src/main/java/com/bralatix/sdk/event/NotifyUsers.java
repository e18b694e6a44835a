package com.bralatix.sdk.event;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

import java.util.Set;

/**
 * NotifyUsers is the interface to the various agents responsible for adding in
 * their sense of "users" to be notified of a particular event. It is possible
 * for multiple of these agents to add a user, resulting in that user being
 * notified more than once.
 * 
 * 
 */
public abstract class NotifyUsers
    extends ConfiguredElement
{
  /**
   * Implementations add to the shared set; because it is a Set, adding the same user again has no
   * effect there.
   */
  public abstract void
      addUsersToNotify(Context c,
                       EventContext e,
                       Set<User> usersToNotify);

  /**
   * describe this notifier for display purposes.
   * 
   * @return the user terms that will be here, default is "?"
   */
  @Beta
  public String getUsersDisplay()
  {
    // Subclasses override this to give a readable label; "?" marks that they did not.
    return "?";
  }
}
