package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Context;

import java.io.IOException;

/**
 * An interface representing the minimum functionality that all implementations of HTTP web
 * services should expose to Traction's Web services layer.
 *
 * Implementations should perform all authorization and authentication checks in the
 * {@link #createContext} method before returning.
 */
@Beta
public interface TractionHttpService {

  /**
   * Performs general request initialization.
   * 
   * @param request The {@link TractionRequest} representing the incoming HTTP request.
   */
  public void initializeRequest(TractionRequest request);

  /**
   * Creates a {@link Context} for the incoming {@link TractionRequest}.
   * 
   * This is expected to authenticate the requesting user.
   * 
   * @param request The {@link TractionRequest} representing the incoming HTTP request.
   * @param response The {@link TractionResponse} that will be sent as a response to the request. 
   * @return The {@link Context} for the authenticated user.
   * @throws IOException in the event of an exception.
   */
  public Context createContext(TractionRequest request, TractionResponse response)
      throws IOException;
}
