/*
 * MessageException that maps to HTTP 503. The no-argument constructor uses a generic server
 * message, and the servlet constructor embeds the servlet's toString in the text. The string
 * constructor uses the caller's message as given.
 */
package com.bralatix.sdk.http;

import com.bralatix.sdk.MessageException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * This represents an HTTP 503 Service Unavailable response.
 */
public final class ServiceTemporarilyUnavailableException extends MessageException {
  
  private static final long serialVersionUID = -4302818584518967640L;
  
  public ServiceTemporarilyUnavailableException() {
    super("The server is temporarily unavailable.");
  }
  
  public ServiceTemporarilyUnavailableException(HttpServlet unavailableServlet) {
    super("This service (" + unavailableServlet + ") is temporarily unavailable.");
  }
  
  public ServiceTemporarilyUnavailableException(String message) {
    super(message);
  }

  @Override
  public final int getHttpResponseStatusCode() {
    return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
  }
  
}
