package com.bralatix.sdk;

import com.bralatix.sdk.props.GetProperty;

/**
 * A user's profile: the profile properties (name, organization, address, ...) that the current user may
 * see, and the entry that holds them.
 */
public interface UserProfile extends GetProperty {

  /**
   * @return The user whose profile this is.
   */
  public User getUser();

  /**
   * @return The entry that holds the profile, or null if the user has none.
   */
  public Entry getEntry();
}
