/*
 * Base component that records its UserDirectory once, on init, and reports whether that has
 * happened; the settings passed to init are not kept.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.props.GetProperty;

/**
 * A simple base for {@link UserDirectoryComponent}s.
 */
public class SimpleUserDirectoryComponent //
    implements UserDirectoryComponent {
  
  private volatile UserDirectory userDirectory = null;

  public void init(final UserDirectory directory, final GetProperty settings) {
    // A second init throws IllegalStateException naming the component through toString; a null
    // directory leaves the component uninitialized, so init can then be called again.
    if (this.userDirectory != null) {
      throw new IllegalStateException("Already initialized "+this+".");
    } else {
      this.userDirectory = directory;
    }
  }

  public UserDirectory getUserDirectory() {
    return this.userDirectory;
  }
  
  @Override
  public String toString() {
    return userDirectory + ":" + getClass().getSimpleName();
  }
  
  /**
   * The Q form returns the status, while checkInitializedX throws IllegalStateException when the
   * component is not initialized.
   */
  public final boolean checkInitializedQ() {
    if (this.userDirectory == null) {
      return false;
    } else {
      return true;
    }
  }

  public final void checkInitializedX() {
    if (!checkInitializedQ()) {
      throw new IllegalStateException("Not yet initialized");
    }
  }
  
}
