package core.traction.sdk.event;

import com.bralatix.sdk.TractionException;

import java.net.HttpURLConnection;

/**
 * Superclass for any exception thrown when a {@link ListenerTaskManager} tries to enqueue
 * event listener tasks.
 */
public abstract class ListenerTaskManagerException extends TractionException {

  /**
   * The fixed serialVersionUID keeps serialized forms compatible while the class shape changes.
   */
  private static final long serialVersionUID = 185339285522079719L;

	/**
	 * Constructs a new exception instance with a detailed message and a causal 
	 * exception.
	 * @param message Detailed message
	 * @param cause Causal exception
	 */
	public ListenerTaskManagerException(String message, Throwable cause) {
		// The third argument is passed to TractionException as-is.
		super(message, cause, 3);
	}
	
	/**
	 * Constructs a new exception instance with a detailed message.
	 * @param message Detailed message
	 */
	public ListenerTaskManagerException(String message) {
		// Delegates with a null cause.
		this(message, null);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.bralatix.sdk.TractionException#getHttpResponseStatusCode()
	 */
	@Override
	public int getHttpResponseStatusCode() {
		// Every listener task manager failure maps to HTTP 500.
		return HttpURLConnection.HTTP_INTERNAL_ERROR;
	}
}
