/*
 * MessageException for a request cut short, mapped to HTTP 500. Its single constructor prefixes
 * the message, so "timeout" becomes "Your request was interrupted: timeout".
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServletResponse;

/**
 * This represents an HTTP 500 Internal Server Error response.
 */
public final class RequestInterruptedException extends MessageException {

  private static final long serialVersionUID = -8225602376738962989L;
  
  public RequestInterruptedException(String message) {
    super("Your request was interrupted: " + message);
  }
  
  @Override
  public final int getHttpResponseStatusCode() {
    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
  }
  
}
