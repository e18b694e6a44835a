package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

/**
 * A servlet implementation that uses the common Traction HTTP architecture 
 * to handle REST requests to the Traction application server. 
 */
@Beta
public final class TractionRestServlet extends SimpleTractionHttpServlet {

  /**
   * The path for the main REST servlet.
   */
  public static final String SERVLET_PATH = "/traction/rest/";
  
  private static final long serialVersionUID = -5619846464333880450L;
  
  /**
   * Builds an exception object in the format expected by REST exception responses.
   * 
   * @param e
   * @return The constructed exception object.
   */
  @VisibleForTesting
  public static final Map<String, Object> createErrorObject(Exception e) {
    // A null exception message becomes "An error occurred.", because ImmutableMap does not accept
    // null values.
    return ImmutableMap.of("error", ImmutableMap.of("code", getHttpResponseCode(e), "message", Objects.toString(e.getMessage(), "An error occurred.")));
  }

  /**
   * Gets the HTTP response code that should be used for the specified exception.
   * 
   * If an exception implements {@link HasResponseCode}, then its code should be used. A 500 status
   * code is returned for all other exception types.
   * 
   * @param e
   * @return The HTTP response code that should be used for the specified exception.
   */
  @VisibleForTesting
  public static final int getHttpResponseCode(Exception e) {
    if (e instanceof HasResponseCode) {
      return ((HasResponseCode)e).getHttpResponseStatusCode();
    } else {
      // Exceptions without their own status code become 500.
      return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
  }

  /**
   * Instantiates the servlet with the specified {@link TractionHttpService}.
   * 
   * @param httpService
   */
  public TractionRestServlet(TractionHttpService httpService) {
    super(httpService);
  }

  @Override
  protected final RequestHandler getHandler(Context context) {
    return ServerConfiguration.getInstance().getRestFactory().getHandler(context);
  }

  @Override
  protected void sendFailureResponse(TractionRequest req, TractionResponse res, Exception e)
      throws IOException {
    logFailure(e);
    JSONUtil.sendResponse(req, res, createErrorObject(e), getHttpResponseCode(e));
  }
  
  @Override
  protected void sendFailureResponse(Context context, Exception e) throws IOException {
    logFailure(e);
    JSONUtil.sendResponse(context, createErrorObject(e), getHttpResponseCode(e));
  }

  private static final void logFailure(Exception e) {
    // A HasResponseCode exception below 500 with no cause is not logged. Checked exceptions
    // without a code map to 500, so they are always logged.
    if (getHttpResponseCode(e) >= 500 || e.getCause() != null || e instanceof RuntimeException && !(e instanceof HasResponseCode)) {
      // Only server errors, wrapped exceptions and unexpected runtime exceptions are logged.
      e.printStackTrace(Debug.log);
    }
  }
  
}
