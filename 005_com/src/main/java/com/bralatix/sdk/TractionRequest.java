package com.bralatix.sdk;

import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewGenUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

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

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * Extends HttpServletRequest to:
 * <ol><li>Allow us to inject attributes into a request without using thread locals.
 * <li>Provide some aggressivly helpful methods.</ol>
 * 
 * @see Context#getServletRequest()
 * @see Context#getRequest()
 * @see Context#getGetRequest()
 * @see Context#getPostRequest()
 * 
 * 
 *
 */
@SDL (tag="request")
public abstract class TractionRequest implements HttpServletRequest {

    /** Protocol security levels returned by {@link #getProtocolSecurity()}. */
    public static final int NONE = 0;
    // Ordered levels of increasing protocol security, returned by getProtocolSecurity().
    public static final int SSL = 1;
    public static final int SSL_CA_SETUP = 2;
    public static final int SSL_CA = 3;

	/**
	 * Allows us to access <code>HttpServletRequest.getRequest().getHeader*</code>.
	 */
	protected final GetProperty headersGetProp = new GetProperty() {
		@Override
		public final String getProperty(String key) {
			return TractionRequest.this.getHeader(key);
		}
	
		@Override
		public final Set<String> getPropertyNames() {
			// Header names are copied into an insertion-ordered set; null names are skipped and
			// repeated names collapse to one.
			final Enumeration<?> asEnumeration = TractionRequest.this.getHeaderNames();
			final Set<String> ret = new LinkedHashSet<String>();
			
			while (asEnumeration.hasMoreElements()) {
				final Object val = asEnumeration.nextElement();
				
				if (val == null) {
					continue;
				}
				
				ret.add(val.toString());
			}
	
			return ret;
		}
	
		/**
		 * Renders the content of this strange object.
		 * @return a non-null string
		 */
		@Override
		public final String toString() {
			StringBuilder ret = new StringBuilder();
			
			ret.append("Request Headers: {");
			ret.append(StringUtil.getPropertyToString(this, getPropertyNames()));
			ret.append("}");
			
			return ret.toString();
		}
	};
	
	// Cached on first use so every call during one request sees the same date.
	private Date today = null;
	@SDL(tag="today")
	public final Date getTodaysDate() {
		if (today != null) {
			return today;
		}
		return today = new Date();
	}
	
	/**
	 * HTTP Method (GET, POST) etc
	 *
	 * @return
	 */
	@Override
	public abstract String getMethod();

	/**
     * Return the HTTP 'referer' header, or null if not specified.  This is
     * officially spelled 'referer'.
     */
    @SDL (tag="referrer", aliases="request.referrer:referer")
    public final String getReferrer() {
        // The header name keeps the standard HTTP spelling "Referer".
        return getHeader("Referer");
    }

    /**
     * Return a boolean telling whether the incoming request is a GET.
     */
    public final boolean isGet() {
        // Method comparison ignores case; a null method yields false rather than throwing.
        return "GET".equalsIgnoreCase(getMethod());
    }

    /**
     * Return a boolean telling whether the incoming request is a POST.
     */
    public final boolean isPost() {
        return "POST".equalsIgnoreCase(getMethod());
    }
    
    /**
     * Information about the client-ness of the request.
     *
     * @return may not be null
     */
    @SDL (ignore=true)
    public abstract UserAgent getUserAgent();

    
    /**
     * Returns information about the current client certificates.
     *
     * @return null if certificates not being accepted, populated otherwise
     */
    @SDL (ignore=true)
    public abstract ClientCertificate getClientCertificate();
    
    /**
     * Allows injection of MIME types of request.
     *
     * @return
     */
    @Override
    public abstract String getContentType();

    /**
     * Returns the request data of this request.
     *
     * @return collection of values of the request
     */
    @SDL (ignore=true)
    public abstract RequestData getRequestData();

    /**
     * Returns a URL generator appropriate for the request.
     * @return a proper non-null instance.
     */
    @SDL (ignore=true)
    public abstract TractionUrlGenerator getUrlGenerator();

    /**
     * The protocol security for this incoming request, which can be NONE, SSL, SSL_CA_SETUP or SSL_CA.
     *
     * @return the level of protocol security for this request
     */
    public abstract int getProtocolSecurity();

    /**
     * Indicates if this request was initiated from this individual context, for instance, to do a publish, capture
     * magic or integrity check.
     *
     * @return true if was a self-induced request
     */
    public abstract boolean isSelfInduced();

    /**
     * Indicates whether WebSockets two way communication is supported.
     *
     * @return true if WebSockets are to be enabled
     */
    public abstract boolean supportsWebSockets();
    
    
    /**
     * Returns true if the request came in from the internal system's WebDavServer.
     * @return
     */
    @SDL (ignore=true)
    public abstract boolean isInternalWebdavRequest();
    
    
    /**
     * Returns "the remote host" as defined by the RFC, which may or may not
     * be the actual machine that sent the request.
     * 
     * @return
     */
    @SDL (ignore=true)
    public abstract String getRemoteIpAddress();

    /**
     * Returns a file that was submitted along with the request.
     *
     * @param name name of multi-part value
     * @return a valid file object or null if not found
     */
    @SDL (ignore=true)
    public abstract TempFile getFile(String name);

    /**
     * Returns a list of all submitted files.
     *
     * @return same as above, but a list
     */
    @SDL (ignore=true)    
    public abstract List<? extends TempFile> getFiles();

    /**
     * Retrieve a cookie from the request
     * @param name cookie name
     *
     * @return the cookie or null
     */
    @SDL(ignore=true)
    public abstract Cookie getCookie(String name);

    /**
     * Return the cookie associated with this browser (the browser ID cookie).
     *
     * @return a valid cookie or null
     */
    @SDL(ignore=true)
    public abstract Cookie getBrowserIdCookie();

    /**
     * Returns the cookies stored on an HttpRequest, in a slightly more convenient
     * format. Note, plural: we can have multiple cookies with the same name.
     * We concatinate the multiple cookie values together and call GetProperty.getProperty()
     * returns 1 or more values separated by a comma (,). 
     * 
     * @return a non-null instance 
     */
    @SDL(ignore=true)
    public abstract GetProperty getCookiesAsGetProperty();
    
    /**
     * Retrieves the event context for the request, which allows you to turn off events, set privilege
     * levels and capture URL information.
     *
     * @return
     */
    @SDL(ignore=true)
    public abstract EventContext getEventContext();

    /**
     * Returns the request headers as a GetProperty. getProperty() returns
     * the value of the named header.
     * 
     * @return a non-null instance 
     */
    @SDL(ignore=true)
    public GetProperty getRequestHeadersAsGetProperty() {
        return this.headersGetProp;
    }
    
    @SDL(ignore=true)
    public boolean isLocalRequest() {
    	return false;
    }

    /**
     * Attempt to change the current context's session ID.
     * 
     * @return the new sessionid as a String
     */
    @SDL(ignore=true)
    public abstract String changeSessionId();
    
    /**
     * Invalidate the session associated with the current wrapped servlet request 
     * if it exists.
     * <pre>
     * Ignores the IllegalStateException if the session has already been invalidated.
     * </pre>
     * @param isLogout true if this session invalidation is being 
     * 		  performed as the result of a user logging out.
     */
    @SDL(ignore=true)
    public final void invalidateSession(boolean isLogout) {
        // false means no session is created; a request without a session does nothing.
        HttpSession session = getSession(false);
        
        if (session != null) {
            // The logout hook runs before invalidate() while the session can still be read.
            if (isLogout) {
                // check to see if the impl needs to do anything about logout
                onBeforeInvalidateSessionForLogout(session);
            }
            try {
                session.invalidate();
            }
            catch(IllegalStateException ise) {
                Debug.logInfo(Debug.http,ise,"Attempted to invalidate already invalid session ");
            }
        }
    }

    /**
     * Called from within {@link #invalidateSession(boolean)} when the session is
     * invalidated because of a logout, prior to the invocation of
     * <code>HttpSession.invalidate()</code>.
     * @param session the current servlet session for this request
     */
    @SDL(ignore=true)
    protected abstract void onBeforeInvalidateSessionForLogout(HttpSession session);

    /**
     * Throws a MethodNotAllowed exception if this isn't a POST.
     */
    @SDL(ignore=true)
    public final void checkPostX() throws MethodNotAllowedException {
        if (!isPost()) {
            // throw a method not allowed exception
            throw new MethodNotAllowedException("");
        }
    }

    /**
     * A method which returns true if the user agent (browser) referred the request from the
     * same base URI as the SDK context.
     * @return
     */
    @SDL(ignore=true)
    public abstract boolean checkReferrerBaseMatchesSchemeAndHostQ();

    /**
     * Throws a MessageException ("Bad request") if the invokers' request didn't come from a http referrer matching our current context. 
     * 
     * @throws MessageException
     */
    @SDL (tag="referrer.self", aliases="request.referrer.self:referer.self", voidAsBoolean=true)
    public final void checkReferrerBaseMatchesSchemeAndHostX() {
        if (!checkReferrerBaseMatchesSchemeAndHostQ()) {
            // Raised as an unchecked MessageException, so callers need no throws clause.
            throw new MessageException(i18n.core("HTTP_BAD_REQUEST"));
        }
    }

    /**
     * Throws a MessageException if this request is not self-induced.
     * 
     * @throws MessageException
     */
    @SDL(ignore=true)
    public final void checkRequireSelfInducedX() {
        if (!isSelfInduced()) {
            throw new MessageException("Illegal request.");
        }
    }

    /**
     * Throws a MessageException if this request is self-induced.
     * 
     * @throws MessageException
     */
    @SDL(ignore=true)
    public final void checkRequireNotSelfInducedX() {
        if (isSelfInduced()) {
            throw new MessageException("Illegal request.");
        }
    }

    /**
     * A typed version of getAttribute().
     *
     * @param key key of attribute
     * @param type .class of expected type
     * @param <T> object of expected type
     * @return null if not found or type mismatch
     */
    @SDL (ignore=true)
    public <T> T getAttribute(String key, Class<T> type) {
        // Yields null both when the attribute is missing and when it is not assignable to type, so
        // the unchecked cast cannot fail.
        return (T) (ObjectsUtil.castIfAssignmentCompatible(getAttribute(key), type));
    }

    /**
     * Return the view gen util used to generate URLs and generally make things
     * work well.
     *
     * @return 
     */
    @SDL (ignore=true)
    public abstract ViewGenUtil getViewGenUtil();

    @SDL(tag="json")
    public final void printRequestParametersAsJSON(Scope sdkScope, PrintWriter p) throws IOException {
        RequestData data = this.getRequestData();
        // LinkedHashMap keeps the parameter order from the request data in the JSON output.
        Map<String,String> vals = new LinkedHashMap<>();
        data.copyTo(vals);
        
        JSONUtil.printObject(p, vals, false);
    }
}
