package core.traction.sdk.event;

/**
 * Thrown when an event listener task waits for a thread to complete that is interrupted
 * during the wait.
 */
public final class ListenerTasksWaitInterruptedException extends ListenerTaskManagerException {
  
  /**
   * The fixed serialVersionUID keeps serialized forms compatible.
   */
  private static final long serialVersionUID = -8692184918879837959L;

  /**
   * Constructs a new exception instance with a detailed message and the
   * original {@link InterruptedException} instance.
   * @param message Detailed message
   * @param cause Interrupted exception
   */
  public ListenerTasksWaitInterruptedException(String message, InterruptedException cause) {
    // The cause is always an InterruptedException, taken from the constructor type.
    super(message, cause);
  }
}
