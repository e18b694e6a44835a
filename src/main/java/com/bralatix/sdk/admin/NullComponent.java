/*
 * A user directory component that keeps its parent's behavior and overrides only the default name,
 * returning "null".
 */
package com.bralatix.sdk.admin;

/**
 * An {@link UserDirectoryComponent} with default operation.
 */
@SuppressWarnings("unused")
public class NullComponent extends SimpleUserDirectoryComponent {

  public NullComponent(UserDirectory directory, String name) {
    super(directory, name);
  }

  @Override
  protected String getDefaultName() {
    return "null";
  }
}
