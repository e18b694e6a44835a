package core.traction.event;

import java.io.File;

/**
 * Posted when the new server root is spliced into the runtime.
 * Used to reset any services that open up a session based on
 * this root.
 */
public final class ServerRootDirectoryUpdatedEvent {

  /**
   * The new root directory; services keyed to the old root should reset when they receive this.
   */
  private final File root;
  
  public ServerRootDirectoryUpdatedEvent(final File root) {
    this.root = root;
  }
  
  public final File getNewServerRootDirectory() {
    return this.root;
  }
}
