/*
 * MessageException mapped to HTTP 500 that also snapshots thread status details when it is
 * constructed. The no-argument constructor delegates with a default apology message, so both
 * constructors capture the details.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.util.ThreadLocalData;

import javax.servlet.http.HttpServletResponse;

/**
 * This represents an HTTP 500 Internal Server Error response.
 */
public class RequestTimeoutException extends MessageException {

  private static final long serialVersionUID = 3707461594329211705L;
  
  private final String threadStatusDetails;

  public RequestTimeoutException(String message) {
    super(message);
    // Captured at construction, so it reflects the state at the moment the exception is built, not
    // when it is later handled.
    this.threadStatusDetails = ThreadLocalData.getThreadStatusDetails();
  }
  
  public RequestTimeoutException() {
    this("Sorry, but your request has timed out.");
  }
  
  @Override
  public final int getHttpResponseStatusCode() {
    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  }
  
  public final String getStatusDetails() {
    return threadStatusDetails;
  }
  
}
