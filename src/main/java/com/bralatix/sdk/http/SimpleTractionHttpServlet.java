/*
 * Routes each HTTP method of the servlet to the matching RequestHandler callback. Every do*
 * override passes a RequestHandlerMethod to handle. handle casts the request and response to their
 * Traction types, opens a Context from the TractionHttpService in try-with-resources, and passes
 * control to handleImpl. handleImpl sets the fully-qualify mode, asks the subclass for a handler
 * through getHandler, and invokes the callback. Failures reach the subclass's sendFailureResponse
 * overloads, and authentication problems pass first through sendNotAllowedResponse or
 * sendAuthenticationFailureResponse.
 */
package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.i18n;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@Beta
public abstract class SimpleTractionHttpServlet extends AbstractTractionHttpServlet {

  private static final long serialVersionUID = -3626991132374025882L;

  
  /**
   * Attribute name under which setRequestHandlerTargetPathParts stores a TargetPathParts on the
   * request.
   */
  public static final String REQUEST_ATTR_NAME_TARGET_PATH_INFO_PARTS = "RequestHandler.target";
  

  /**
   * Lets each do* method pass a method reference such as RequestHandler::get into the shared
   * handle path.
   */
  @FunctionalInterface
  public static interface RequestHandlerMethod {
    
    public void call(RequestHandler handler, Context context) throws TractionException, IOException;
    
  }
  
  public static final class TargetPathParts {
    
    private final ImmutableList<String> pathParts;

    public TargetPathParts(List<String> pathParts) {
      // The segments are copied into an immutable list, so later changes to the caller's list do
      // not show through.
      this.pathParts = ImmutableList.copyOf(pathParts);
    }
    
    public final boolean isEmpty() {
      return pathParts.isEmpty();
    }

    public String getFirst() {
      return pathParts.getFirst();
    }
    
    /**
     * Skips the first segment, so ["a", "b", "c"] yields an iterator over "b" and "c". Like
     * getFirst, it throws NoSuchElementException on an empty list, so check isEmpty first.
     */
    public Iterator<String> getOthers() {
      final Iterator<String> iter = pathParts.iterator();
      iter.next();
      return iter;
    }
    
  }

  /**
   * Replaces any TargetPathParts already stored under the same attribute.
   */
  public static final void setRequestHandlerTargetPathParts(TractionRequest req,
      List<String> pathParts) {
    req.setAttribute(REQUEST_ATTR_NAME_TARGET_PATH_INFO_PARTS, new TargetPathParts(pathParts));
  }
  
  private final TractionHttpService httpService;

  public SimpleTractionHttpServlet(TractionHttpService httpService) {
    Objects.requireNonNull(httpService, "HTTP service");
    this.httpService = httpService;
  }
  
  @Override
  public final boolean supportTractionPUT() {
    return true;
  }

  @Override
  protected final void doHead(HttpServletRequest req, HttpServletResponse res) throws IOException {
    handle(req, res, RequestHandler::head);
  }

  /**
   * Answers OPTIONS with an Allow header of OPTIONS plus the handler's methods. Sets.union keeps
   * the first set's order and drops duplicates, so a ReadOnlyRequestHandler gives "OPTIONS, HEAD,
   * GET".
   */
  private final RequestHandlerMethod optionsMethod = new RequestHandlerMethod() {

    @Override
    public final void call(RequestHandler handler, Context context) {
      context.getResponse().setHeader("Allow", StringUtils.join(
          Sets.union(ImmutableSet.of("OPTIONS"), handler.getSupportedMethods()), ", "));
    }
    
  };
  
  @Override
  protected final void doOptionsNormal(HttpServletRequest req, HttpServletResponse res)
      throws IOException {
    
    handle(req, res, optionsMethod);
  }

  @Override
  protected final void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    handle(req, res, RequestHandler::get);
  }

  @Override
  protected final void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    handle(req, res, RequestHandler::post);
  }

  @Override
  protected final void doPut(HttpServletRequest req, HttpServletResponse res) throws IOException {
    handle(req, res, RequestHandler::put);
  }

  @Override
  protected final void doDelete(HttpServletRequest req, HttpServletResponse res) throws IOException {
    handle(req, res, RequestHandler::delete);
  }
  
  /**
   * May return null, which handleImpl reports as not found.
   */
  protected abstract RequestHandler getHandler(Context context);
  
  protected void sendAuthenticationFailureResponse(TractionRequest req, TractionResponse res,
      TractionSecurityException e) throws IOException {
    
    sendFailureResponse(req, res, e);
  }
  
  protected void sendNotAllowedResponse(Context context, AuthenticationException e)
      throws IOException {
    
    sendFailureResponse(context, e);
  }
  
  protected abstract void sendFailureResponse(TractionRequest req, TractionResponse res, Exception e)
      throws IOException;

  protected abstract void sendFailureResponse(Context context, Exception e) throws IOException;
  
  private final void handle(HttpServletRequest req, HttpServletResponse res,
      RequestHandlerMethod method) throws IOException {
    
    requireTractionRequestAndResponse(req, res);

    final TractionRequest tractionReq = (TractionRequest)req;
    final TractionResponse tractionRes = (TractionResponse)res;

    // The Context is closed whether handleImpl returns or throws.
    try (Context context = httpService.createContext(tractionReq, tractionRes)) {
      handleImpl(context, method);
    } catch (RuntimeException e) {
      sendAuthenticationFailureResponse(tractionReq, tractionRes, e);
    }
  }
  
  /**
   * AuthenticationException is caught first, so it goes to sendNotAllowedResponse instead of the
   * general failure path.
   */
  private final void handleImpl(Context context, RequestHandlerMethod method) throws IOException {
    
    try {
      // The mode is set before getHandler, so handler lookup and the callback both see the mode
      // chosen from server settings.
      context.setFullyQualifyMode(getFullyQualifyMode(context));
      final RequestHandler handler = getHandler(context);
      if (handler == null) {
        // Thrown inside the try, so the catches below report it.
        throw new GenericNotFoundMessageException(i18n.core("HTTP_NOT_FOUND"));
      } else {
        method.call(handler, context);
      }
      
    } catch (AuthenticationException e) {
      sendNotAllowedResponse(context, e);
      
    } catch (TractionException|RuntimeException e) {
      sendFailureResponse(context, e);
    }
  }

  private final int getFullyQualifyMode(Context context) {
    if (context.getServer().getSettings().useSetupFqBaseForHostFqMode()) {
      return 1;
    } else {
      return 2;
    }
  }
  
  /**
   * Unwraps a TractionRuntimeException whose cause is a TractionSecurityException and sends that
   * cause through the overridable authentication response. Every other RuntimeException goes to
   * sendFailureResponse.
   */
  private final void sendAuthenticationFailureResponse(
      TractionRequest req, TractionResponse res, RuntimeException e)
        throws IOException {
    
    if (e instanceof TractionRuntimeException
        && ((TractionRuntimeException)e).getCause() instanceof TractionSecurityException) {
      sendAuthenticationFailureResponse(req, res,
          ((TractionSecurityException)((TractionRuntimeException)e).getCause()));

    } else {
      sendFailureResponse(req, res, e);
    }
  }

}
