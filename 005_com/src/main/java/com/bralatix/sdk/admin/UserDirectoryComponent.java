package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.props.GetProperty;

import java.io.PrintWriter;

/**
 * Interface providing basic initialization parameters for
 * {@link UserDirectoryComponent}s.
 */
public interface UserDirectoryComponent {
  
  /**
   * By default every configuration is accepted and nothing is written to errorWriter.
   */
  @Beta
  public default boolean isValid(UserDirectory userDirectory, GetProperty settings, PrintWriter errorWriter) { return true; }
  
  /**
   * Initializes this component with its {@link UserDirectory} and settings.
   */
  public void init(UserDirectory userDirectory, GetProperty settings);
  
  /**
   * Returns the {@link UserDirectory} that initialized this instance (must be
   * initialized!).
   * 
   * @return the {@link UserDirectory} that initialized this instance
   */
  public UserDirectory getUserDirectory();
  
}
