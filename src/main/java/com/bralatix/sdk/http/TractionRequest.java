package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.MethodNotAllowedException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewGenUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.Strings;

/**
 * Request implementations should be threadsafe for reads only.
 */
@SDL(tag = "request")
public abstract class TractionRequest implements HttpServletRequest {
  
  /**
   * Internal request
   */
  public static final int NONE = 0;

  /**
   * Indicates this connection is encrypted.
   */
  public static final int SSL = 1;

  /**
   * Indicates this is a request during the SSL client CA setup process.
   */
  public static final int SSL_CA_SETUP = 2;
  
  /**
   * Indicates this connection has been authenticated via a client certificate.
   */
  public static final int SSL_CA = 3;
  
  /**
   * Presents the request headers through the GetProperty interface. Property names are read fresh
   * from getHeaderNames on each call, and null names are skipped.
   */
  protected final GetProperty headersGetProp = new GetProperty() {
    @Override
    public final String getProperty(String propName) {
      return getHeader(propName);
    }

    @Override
    public final Set<String> getPropertyNames() {
      Enumeration<?> asEnumeration = getHeaderNames();
      Set<String> ret = new LinkedHashSet<>();
      while (asEnumeration.hasMoreElements()) {
        Object val = asEnumeration.nextElement();
        if (val == null) {
          continue;
        }
        ret.add(val.toString());
      }
      return ret;
    }

    @Override
    public final String toString() {
      StringBuilder ret = new StringBuilder("Request Headers: {");
      ret.append(StringUtil.getPropertyToString(this, getPropertyNames()));
      ret.append("}");
      return ret.toString();
    }

  };
  
  public abstract TractionResponse getResponse();

  public abstract Context getContext();

  @SDL(tag = "today")
  public abstract Date getTodaysDate();

  @Override
  public abstract String getMethod();

  @SDL(tag = "referrer", aliases = "request.referrer:referer")
  public final String getReferrer() {
    return getHeader("Referer");
  }

  public final boolean isGet() {
    // The method comparison ignores case, so "get" also counts as GET.
    return Strings.CI.equals("GET", getMethod());
  }

  public final boolean isPost() {
    return Strings.CI.equals("POST", getMethod());
  }

  /**
   * @return A {@link HttpHeaderCollection} instance representing the request HTTP headers.
   */
  @SDL(ignore = true)
  public final HttpHeaderCollection getHeaders() {
    // Only the first value of each header is copied, because getHeader returns one value even when
    // a header repeats.
    HttpHeaderCollection headers = HttpHeaderCollection.createEmptyInstance();
    final Enumeration<String> headerNames = getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String key = headerNames.nextElement();
      headers.add(key, getHeader(key));
    }
    return headers;
  }

  /**
   * @return A {@link UserAgent} instance representing the current request's user agent.
   */
  @SDL(ignore = true)
  public abstract UserAgent getUserAgent();
  
  /**
   * @return The parsed {@link RequestData} instance.
   */
  @SDL(ignore = true)
  public abstract RequestData getRequestData();

  /**
   * @return The client {@link ClientCertificate}, if one was provided during the TLS handshake,
   *         or {@code null}.
   */
  @SDL(ignore = true)
  public abstract ClientCertificate getClientCertificate();
  
  @Override
  public abstract String getContentType();

  @SDL(ignore = true)
  public abstract TractionUrlGenerator getUrlGenerator();

  /**
   * @return enum indicator if this is a secure socket request (https)
   */
  public abstract int getProtocolSecurity();

  /**
   * A self-induced request is a request that the user was not expecting to generate.
   */
  public abstract boolean isSelfInduced();
  
  /**
   * Convenience method
   */
  public final boolean isInteractive() {
    return !this.isSelfInduced();
  }

  /**
   * @return Whether this request supports WebSockets.
   */
  public abstract boolean supportsWebSockets();
  
  @SDL(ignore = true)
  public abstract boolean isInternalWebdavRequest();

  @SDL(ignore = true)
  public abstract String getRemoteIpAddress();
  
  /**
   * Return a TempFile corresponding to an upload, or {@code null} if no such
   * upload was present.
   * 
   *
   * @param name the filename/form parameter name of the file to retrieve
   */
  @SDL(ignore = true)
  public abstract TempFile getFile(String name);

  /**
   * @return The list of TempFiles representing the files present in this POST request.
   */
  @SDL(ignore = true)
  public abstract List<? extends TempFile> getFiles();

  @SDL(ignore = true)
  public abstract Cookie getCookie(String name);

  /**
   * Create or retrieve the browser ID cookie 
   *  
   * @return the cookie if it exists, otherwise, create a new cookie when the user first accesses
   */
  @SDL(ignore = true)
  public abstract Cookie getBrowserIdCookie();

  @SDL(ignore = true)
  public abstract GetProperty getCookiesAsGetProperty();
  
  /**
   * Returns a new {@link EventContext} instance for the current user, browser, etc.
   */
  @SDL(ignore = true)
  public abstract EventContext getEventContext();

  @SDL(ignore = true)
  public GetProperty getRequestHeadersAsGetProperty() {
    return headersGetProp;
  }
  
  @SDL(ignore = true)
  public boolean isLocalRequest() {
    return false;
  }
  
  @SDL(ignore = true)
  public abstract String changeSessionId();
  
  @SDL(ignore = true)
  public final void invalidateSession(boolean forLogout) {
    // Does nothing when there is no session, and never creates one.
    HttpSession session = getSession(false);
    if (session != null) {
      if (forLogout) {
        // The logout hook runs only when invalidating for logout, and always before the session
        // becomes unusable.
        onBeforeInvalidateSessionForLogout(session);
      }
      try {
        session.invalidate();
      } catch (IllegalStateException e) {
        Debug.logInfo(Debug.http, e, "Attempted to invalidate already invalid session ");
      }
    }
  }
  
  @SDL(ignore = true)
  protected abstract void onBeforeInvalidateSessionForLogout(HttpSession session);
  
  @SDL(ignore = true)
  public final void checkPostX() throws MethodNotAllowedException {
    if (!this.isPost()) {
      // Any method other than POST, in any letter case, is rejected.
      throw new MethodNotAllowedException("");
    }
  }
  
  @SDL(ignore = true)
  public abstract boolean checkReferrerBaseMatchesSchemeAndHostQ();
  
  @SDL(tag = "referrer.self", aliases = "request.referrer.self:referer.self", voidAsBoolean = true)
  public final void checkReferrerBaseMatchesSchemeAndHostX() {
    if (!this.checkReferrerBaseMatchesSchemeAndHostQ()) {
      throw new MessageException(i18n.core("HTTP_BAD_REQUEST"));
    }
  }
  
  @SDL(ignore = true)
  public final void checkRequireSelfInducedX() {
    if (!this.isSelfInduced()) {
      throw new MessageException("Illegal request.");
    }
  }
  
  @SDL(ignore = true)
  public final void checkRequireInteractiveX() {
    if (this.isSelfInduced()) {
      throw new MessageException("Illegal request.");
    }
  }
  
  /**
   * Returns the value of a request attribute as an object of the specified type.
   * 
   * @param type The class of the attribute type
   */
  @SDL(ignore = true)
  public <T> T getAttribute(String name, Class<T> type) {
    // Yields whatever castIfAssignmentCompatible returns for an attribute of the wrong type.
    return ObjectsUtil.castIfAssignmentCompatible(this.getAttribute(name), type);
  }
  
  /**
   * @return A {@link ViewGenUtil} instance for generating scripts and styles for the view.
   */
  @SDL(ignore = true)
  public abstract ViewGenUtil getViewGenUtil();
  
  @SDL(tag = "json")
  public final void printRequestParametersAsJSON(Scope scope, PrintWriter out) throws IOException {
    RequestData data = getRequestData();
    // The insertion order of the map keeps the JSON keys in the order that copyTo writes them.
    Map<String, String> params = new LinkedHashMap<>();
    data.copyTo(params);
    JSONUtil.printObject(out, params, false);
  }
  
  @SDL(ignore = true)
  public final Iterable<String> getPathInfoParts() {
    final String pathInfo = this.getPathInfo();
    // A null path or "/" gives no parts; otherwise the leading character is dropped before
    // splitting, for example "/user/bob" becomes "user" and "bob".
    return pathInfo == null || "/".equals(pathInfo)
        ? ImmutableList.of()
        : UrlUtil.PATH_PARTS.split(pathInfo.substring(1));
  }
  
  /**
   * Checks that this request is allowed to access developer mode.
   */
  @SDL(ignore = true)
  @Beta
  public abstract void checkRequireDevModeX();
}
