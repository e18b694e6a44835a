/*
 * Decides which cross-origin requests are allowed, using a set of origins built once by load. An
 * empty set lets every origin through; otherwise the request origin must equal an entry exactly.
 * checkQ answers yes or no, and checkX turns a no into ForbiddenException.
 * handlePreflightOptionsRequest runs checkCorsPreflightArgsX, which ends in checkX, and then
 * writes the Access-Control headers and an empty 200 response. Any TractionRuntimeException in
 * that path becomes a standard error page followed by ViewCompleteException.
 */
package com.bralatix.sdk.http;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.MethodNotAllowedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.ViewCompleteException;

import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

@Beta
public final class CrossOriginResourceSharingPolicy {

  public static final String ORIGIN_ANY = "*";
  
  /**
   * Exact origin strings; the empty set means no restriction rather than no access.
   */
  private final ImmutableSet<String> allowedOrigins;

  /**
   * A blank value yields the empty, allow-all set. Otherwise blank entries are dropped from the
   * converted list and the rest is copied into a set, so a list of "a", " ", "a" becomes {"a"}.
   */
  public static final CrossOriginResourceSharingPolicy load(GetProperty props) {
    final String propValue = props.getProperty(null);
    if (StringUtils.isBlank(propValue)) {
      return new CrossOriginResourceSharingPolicy(ImmutableSet.<String>of());
    } else {
      return new CrossOriginResourceSharingPolicy(
          ImmutableSet.copyOf(NativeTypeConversion.string2list(propValue)
              .stream()
              .filter(StringUtils::isNotBlank)
              .iterator()));
    }
  }
  
  private CrossOriginResourceSharingPolicy(ImmutableSet<String> allowedOrigins) {
    this.allowedOrigins = allowedOrigins;
  }
  
  /**
   * The method argument is not consulted, and a null origin throws NullPointerException before any
   * lookup.
   */
  public final boolean checkQ(String origin, String method) {
    Objects.requireNonNull(origin, "origin");
    if (allowedOrigins.isEmpty() || allowedOrigins.contains(origin)) {
      return true;
    } else {
      return false;
    }
  }

  public final void checkX(String origin, String method) {
    if (!checkQ(origin, method)) {
      throw new ForbiddenException("This cross-origin " + method + " request is not allowed.");
    }
  }
  
  public final void handlePreflightOptionsRequest(AbstractTractionHttpServlet servlet,
      HttpServletRequest req, HttpServletResponse res,
      User authenticatedUser, String origin, String checkMethod) {
    
    try {
      // The same method set drives both the method check and the Allow-Methods header, so the two
      // agree.
      final Set<String> allowedMethodsForCORS = servlet.getCORSPreflightMethodsAllowed();
      checkCorsPreflightArgsX(servlet, origin, checkMethod, allowedMethodsForCORS);
      res.setHeader("Access-Control-Allow-Origin",
          getAllowedOrigin(authenticatedUser, origin));
      res.setHeader("Access-Control-Allow-Methods",
          StringUtil.join(allowedMethodsForCORS, ", "));
      // Credentials are advertised only when a specific origin is echoed back, because CORS does
      // not allow credentials with the "*" origin.
      if (authenticatedUser != null && !authenticatedUser.isVisitor()
          && !allowedOrigins.isEmpty()) {
        res.setHeader("Access-Control-Allow-Credentials", "true");
      }

      res.setHeader("Content-Length", "0");
      res.setStatus(HttpServletResponse.SC_OK);
      
    } catch (TractionRuntimeException e) {
      AbstractTractionHttpServlet.sendStandardErrorPageIfNecessaryAndSupported(req, res, e);
      // Thrown after the error page is sent instead of returning normally.
      throw new ViewCompleteException();
    }
  }
  
  private final void checkCorsPreflightArgsX(AbstractTractionHttpServlet servlet, String origin,
        String method, Set<String> allowedMethodsForCORS) {
    
    if (StringUtils.isBlank(origin) || StringUtils.isBlank(method)) {
      throw new MessageException(i18n.core("HTTP_BAD_REQUEST"));
    }

    // The method is upper-cased before the lookup, so "get" matches a set entry "GET". The origin
    // check runs only after the method passes.
    if (!allowedMethodsForCORS.contains(method.toUpperCase())) {
      throw new MethodNotAllowedException("CORS preflight not allowed for " + method + ".");
    }
    
    checkX(origin, method);
  }

  /**
   * authenticatedUser does not affect the result; only whether origins are configured does.
   */
  private final String getAllowedOrigin(User authenticatedUser, String origin) {
    if (allowedOrigins.isEmpty()) {
      return ORIGIN_ANY;
    } else {
      return origin;
    }
  }

}
