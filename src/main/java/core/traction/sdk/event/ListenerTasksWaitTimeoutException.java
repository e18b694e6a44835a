package core.traction.sdk.event;

/**
 * Thrown when an event listener task waits for a thread to complete times out
 * before it is notified of completion.
 */
public final class ListenerTasksWaitTimeoutException extends	ListenerTaskManagerException {
  
  /**
   * The fixed serialVersionUID keeps serialized forms compatible.
   */
  private static final long serialVersionUID = -7962022593972842340L;

  /**
	 * Constructs a new exception instance with a detailed message.
	 * @param message Detailed message
	 */
	public ListenerTasksWaitTimeoutException(String message) {
		// Has no cause, because a timeout is reported by the await result and not by an exception.
		super(message);
	}
}
