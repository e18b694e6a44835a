package com.bralatix.sdk.admin;

import com.bralatix.sdk.sdl.SDL;

/**
 * Each flag answers one part of the self-registration check. allowed() combines enabled() and
 * available().
 */
@SDL
public interface SelfRegistrationRules {

  /**
   * @return true if the server configuration allows self registration and there is at
   *         least one project that allows self registrations.  
   */
  boolean allowed();
  
  /**
   * @return true if self registration has been enabled in the server configuration.
   */
  boolean enabled();
  
  /**
   * @return true if there is at least one project that allows self registration into
   *         the project.
   */
  boolean available();
  
}
