package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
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

    /**
     * An empty or blank property yields an empty set, which means every origin is allowed, not
     * none.
     */
    public static final CrossOriginResourceSharingPolicy load(final GetProperty props) {
    	final String propValue = props.getProperty(null);
    	if (StringUtils.isBlank(propValue)) {
    		return new CrossOriginResourceSharingPolicy(ImmutableSet.of());
    	} else {
    		// Blank list entries are dropped and duplicates collapse in the set. Matching is exact
    		// string equality, so the configured text must equal the Origin value as sent.
    		return new CrossOriginResourceSharingPolicy(ImmutableSet.copyOf(
    			NativeTypeConversion.string2list(propValue).stream()
    				.filter(StringUtils::isNotBlank)
    				.iterator()
    		));
    	}
    }
    
	private final ImmutableSet<String> allowedOrigins;
	
	private CrossOriginResourceSharingPolicy(final ImmutableSet<String> allowedOrigins) {
		this.allowedOrigins = allowedOrigins;
	}

	/**
	 * @param origin 
	 *     <p>Scheme + host of the requesting site.
	 * @param method 
	 *     <p>The HTTP method used.
	 * @return whether the origin is allowed; all origins are allowed if none are configured
	 */
	public final boolean checkQ(final String origin, final String method) {
		Objects.requireNonNull(origin, "origin");
		
		// An empty set allows any origin. Otherwise only exact members pass. A null origin fails
		// the requireNonNull above even when the set is empty.
		if (!allowedOrigins.isEmpty() && !allowedOrigins.contains(origin)) {
			return false;
		}
			
		return true;
	}
	
	/**
	 * @param origin
	 *     <p>Scheme + host of the requesting site.
	 * @param method
	 *     <p>The HTTP method used. Only used in error reporting.
	 * @throws ForbiddenException if the origin is not allowed
	 */
	public final void checkX(final String origin, final String method) {
		if (!checkQ(origin, method)) {
			throw new ForbiddenException("This cross-origin "+method+" request is not allowed.");
		}
	}
	
	/**
	 * Handles a CORS preflight OPTIONS request, setting the CORS response headers, or sending
	 * the standard error page if the request is not allowed.
	 */
	public final void handlePreflightOptionsRequest(final AbstractTractionHttpServlet servlet, final HttpServletRequest req, final HttpServletResponse res, final User authenticatedUser, final String origin, final String checkMethod) {
		// On success the method returns normally with a 200. On a TractionRuntimeException the
		// error page is sent and ViewCompleteException ends the view instead.
		try {
			final Set<String> allowedMethodsForCORS = servlet.getCORSPreflightMethodsAllowed();
			
			// Validation runs before any CORS header is set, so a rejected preflight never carries
			// Access-Control headers.
			checkCorsPreflightArgs(servlet, origin, checkMethod, allowedMethodsForCORS);
			
			res.setHeader("Access-Control-Allow-Origin", getAllowedOrigin(authenticatedUser, origin));
			
			res.setHeader("Access-Control-Allow-Methods", StringUtil.join(allowedMethodsForCORS, ", "));
			
			// credentials are only allowed for authenticated, non-visitor users from configured origins
			if (authenticatedUser!=null && !authenticatedUser.isVisitor() && !allowedOrigins.isEmpty()) {
				res.setHeader("Access-Control-Allow-Credentials", "true");
			}
			
			// empty 200 response
			res.setHeader("Content-Length", "0");
			res.setStatus(HttpServletResponse.SC_OK);
			return;
		} catch (TractionRuntimeException e) {
			AbstractTractionHttpServlet.sendStandardErrorPageIfNecessaryAndSupported(req, res, e);
		}
		throw new ViewCompleteException();
	}

	private final void checkCorsPreflightArgs(final AbstractTractionHttpServlet servlet, final String origin, final String method, final Set<String> allowedMethodsForCORS) {
		// origin and method must be given
		if (StringUtils.isBlank(origin) || StringUtils.isBlank(method)) {
			throw new MessageException(i18n.core("HTTP_BAD_REQUEST"));
		}
		// The method is upper-cased before the lookup, so the allowed-method set must hold
		// upper-case names: "get" matches only "GET".
		if (!allowedMethodsForCORS.contains(method.toUpperCase())) {
			throw new MethodNotAllowedException("CORS preflight not allowed for "+method+".");
		}
		checkX(origin, method);
	}

	private final String getAllowedOrigin(final User authenticatedUser, final String origin) {
	    if (allowedOrigins.isEmpty()) {
	        // no configured origins: allow any site, without credentials
	        return "*";
	    } else {
	        // return the requesting origin
	        return origin;
	    }
	}
}
