package tsi.http;

import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.forms.server.FormsServiceImpl;
import com.bralatix.gwt.traction.client.util.CookiePrefs;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.CharBasedFilteringTextMapper;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.TransientDataCache;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;

import core.traction.Engine;
import core.traction.event.ServerMessageEvent;
import core.traction.event.UserActivityEvent;
import core.traction.journal.atom.User_;
import core.traction.sdk.ViewGenUtil_;
import core.traction.sdk.event.EventContext_;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.Principal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.eclipse.jetty.util.URIUtil;

import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.admin.security.ServerPort;
import tsi.admin.security.SimpleClientCertificate;
import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.auth.PasswordChangeRequiredException;
import tsi.auth.pluggable.PluggableAuthCache;
import tsi.auth.pluggable.SecureAuthBypass;
import tsi.config.ConfigurationManager;
import tsi.config.SkinPreference;
import tsi.file.webdav.slide.ArchiveServlet;
import tsi.file.webdav.slide.SlideServlet;
import tsi.sdk.Context_;
import tsi.util.ThreadLocalData_;
import tsi.view.URLspec;

/**
 * Base for the request objects used by the servlets: it cleans URI parts of '<' and '>', chooses a
 * data parser by method and content type, and switches between the real servlet session and a
 * per-request transient session. Most derived state is built on first use and cached, so the reset
 * methods must clear every cache that depends on what they change.
 */
public abstract class TsiServletRequest extends TractionRequest {
	public enum LogLevel {
		/**
		 * Don't log.
		 */
		NONE, 
		
		/**
		 * Log the user, the ip, and the port, but don't log the url (useful for
		 * sensitive requests)
		 */
		SENSITIVE, 
		
		/**
		 * Log the user, ip, port, and url, but not the full urlspec
		 */
		NORMAL, 
		
		/**
		 * Log the user, ip, port and full urlspec.
		 */
		VERBOSE;
		
		/**
		 * An unknown code returns null, so callers of this overload must handle null.
		 */
		public static final LogLevel fromCode(int code) {
			return fromCode(code, null);
		}
		
		/**
		 * Codes 0 to 3 map to NONE through VERBOSE in declaration order; any other code returns
		 * defaultValue, which may itself be null.
		 */
		public static final LogLevel fromCode(int code, LogLevel defaultValue) {
			LogLevel level;
			switch (code) {
			default:
				level = defaultValue;
				break;
				
			case 0:
				level = NONE;
				break;
				
			case 1:
				level = SENSITIVE;
				break;
				
			case 2:
				level = NORMAL;
				break;
				
			case 3:
				level = VERBOSE;
				break;
			}
			return level;
		}
	}

	/**
	 * The key for the secure password.
	 * 
	 * @see tsi.auth.pluggable.PluggableAuthCache
	 */
	public final static String SECURE_PWD_KEY = "securepwd";

	/**
	 * Request parameter carrying a user/password token.
	 * 
	 * @see tsi.auth.pluggable.SecureAuthBypass
	 */
	public final static String PARAM_NAME_USER_PASSWORD_TOKEN = "TractionID";
	
	private enum DataParserMode {
		POST_MULTIPART_FORMDATA_NORMAL,
		
		POST_MULTIPART_FORMDATA_DOT_NET,
		
		PUT,
		
		GENERIC;
		
		/**
		 * POST multipart wins over every other rule, so a multipart POST never becomes PUT or
		 * GENERIC. The content type check for multipart is case sensitive, while the JSON check
		 * for PUT ignores case. A null content type matches neither prefix, so a PUT without one
		 * still gets the PUT mode when handlePutMethod is true.
		 */
		static final DataParserMode get(boolean handlePutMethod, String methodName, String contentType, String clientParam) {
			DataParserMode mode;
			if ("POST".equalsIgnoreCase(methodName) && Strings.CS.startsWith(contentType, "multipart/form-data")) {
				// Only the exact, case-sensitive client value "outlook" selects the .NET multipart
				// parser.
				if ("outlook".equals(clientParam)) {
					mode = DataParserMode.POST_MULTIPART_FORMDATA_DOT_NET;
				} else {
					mode = DataParserMode.POST_MULTIPART_FORMDATA_NORMAL;
				}
			} else if (handlePutMethod && "PUT".equalsIgnoreCase(methodName) && !Strings.CI.startsWith(contentType, "application/json")) {
				mode = DataParserMode.PUT;
			} else {
				mode = DataParserMode.GENERIC;
			}
			return mode;
		}
	}

	/**
	 * Parameter names whose values may appear in the log line for non-GET requests; every other
	 * parameter is left out of the query string that gets logged. Adding a name here exposes its
	 * value in the logs.
	 */
	private static final Set<String> STANDARD_NON_GET_LOG_PARAMETER_NAMES_NORMAL = ImmutableSet.of(
														    "form", "client",
														    "theme", 
														    "lang", 
														    "style",
														    "skin", 
														    "type", 
														    "handler", 
														    "page",
														    "action", 
														    "fb_submit", 
														    "stickyparams",
														    "origtype", 
														    "wassearch", 
														    "fromtype",
														    "normalproj", 
														    "normalsdate",
														    "normaledate",
														    "proj", 
														    "rec", 
														    "cat", 
														    "section",
														    "name", 
														    "nameid",
														    "path",
														    "url", 
														    "entryid",
														    "curentry", 
														    "curitem",
														    "collection", 
														    "cacheid",
														    "avoidcache",
														    "sort", 
														    "brief", 
														    "cvol",
														    "max", 
														    "min", 
														    "sdate",
														    "edate", 
														    "emptythreads",
														    "new_drafts",
														    "chunksize",
														    "chunklastresultid",
														    "numpages",
														    "chunkshowall",
														    "af", 
														    "tf",
														    "ts", 
														    "tm", 
														    "setting", 
														    "tab", 
														    "inv",
														    "returnto",
														    "searchengine",
														    "engine", 
														    "id",
														    "docid",
														    "proxyid", 
														    "adv",
														    "searchtype",
														    "statuses", 
														    "types", 
														    "daterange",
														    "datetype",
														    "ed",
														    "ld",
														    "similarTo", "similarType",
														    "templates", 
														    "facets",
														    "showDuplicates",
														    "extsearch-debug",
														    "h_referer"
														    );
	
	/**
	 * GWT service servlets use this narrower list in place of the normal one, never both;
	 * FormsServiceImpl adds "form" and "draftId" to it.
	 */
	private static final Set<String> STANDARD_NON_GET_LOG_PARAMETER_NAMES_GWT = ImmutableSet.of(
													    	"rpcMethod",
														    "skin", 
														    "type", 
														    "f",
														    "fb_submit", 
														    "stickyparams",
														    "proj", 
														    "rec", 
														    "cat", 
														    "section",
														    "name", 
														    "nameid",
														    "path",
														    "collection", 
														    "sort", 
														    "brief", 
														    "cvol",
														    "max", 
														    "min", 
														    "sdate",
														    "edate", 
														    "emptythreads",
														    "new_drafts",
														    "chunksize",
														    "chunklastresultid",
														    "numpages",
														    "chunkshowall",
														    "af", 
														    "tf",
														    "ts", 
														    "tm",
														    "engine", 
														    "id",
														    "docid",
														    "proxyid", 
														    "adv",
														    "searchtype",
														    "statuses", 
														    "types", 
														    "daterange",
														    "datetype",
														    "ed",
														    "ld",
														    "similarTo", "similarType",
														    "templates", 
														    "facets",
														    "showDuplicates",
														    "extsearch-debug"
														    );

	/**
	 * Blank input, including null, is returned unchanged. Otherwise only '<' and '>' change, and
	 * each becomes a space, so the length is kept: "/a<b>" becomes "/a b ".
	 */
	public final static String applyBasicCleaning(String uri) {
		if (StringUtils.isBlank(uri)) {
			return uri;
		}
		
		// Replace HTML tag delimiters with spaces.
		return CharBasedFilteringTextMapper.replace(uri, TAG_DELIMTERS_WITH_SPACE);
	}
	
	/**
	 * The caller above reads this field, which is initialized in textual order after that method;
	 * this works because the method only runs after class initialization is complete.
	 */
	private final static StringUtil.CharMapper TAG_DELIMTERS_WITH_SPACE = (c) -> {
		char c1;
		switch (c) {
		default:
			c1 = c;
			break;
		case '<', '>':
			c1 = ' ';
			break;
		}
		return c1;
	};

	/**
	 * Builds a cleaned request URI for logging and debugging.
	 * <p>
	 * For GET requests with a query string, this is the cleaned servlet path and
	 * path info plus the cleaned query string; otherwise it is the cleaned
	 * request URI.
	 * 
	 * @param req the current http servlet request
	 * 
	 * @return the cleaned request URI, or null for a GET request without a path
	 */
	public final static String getCleanFullRequestUri(HttpServletRequest req) {
		String requestUri;
		if ("GET".equalsIgnoreCase(req.getMethod())) {
			// For a GET this gives the servlet path and path info joined; if that is blank the
			// whole method returns null.
			String cleanUrlPath = getCleanFullRequestPathForOtherRequest(req);
			if (StringUtils.isBlank(cleanUrlPath)) {
				requestUri = null;
			} else {
				String cleanQueryString = DataParser.getCleanQueryString(req);
				if (StringUtils.isNotBlank(cleanQueryString)) {
					requestUri = cleanUrlPath + "?" + cleanQueryString;
				} else {
					// With no query string this uses the full request URI, not the path built
					// above, so the context path is kept.
					requestUri = applyBasicCleaning(req.getRequestURI());
				}
			}
		} else {
			requestUri = applyBasicCleaning(req.getRequestURI());
		}
		return requestUri;
	}
	
	/**
	 * When pathInfo is blank only the servlet path is cleaned and returned.
	 */
	private final static String getCleanFullRequestPathForOtherRequest(HttpServletRequest req) {
		String servletPath = req.getServletPath();
		String pathInfo = req.getPathInfo();
		String retval;
		if (StringUtils.isBlank(pathInfo)) {
			retval = applyBasicCleaning(servletPath);
		} else {
			retval = applyBasicCleaning(servletPath + pathInfo);
		}
		
		return retval;
	}
	
	/**
	 * Any mode other than 1, 2 or 3, including 0, gives "", and callers read "" as "not fully
	 * qualified". trustHostPort only matters in mode 2 when the setup does not force the published
	 * base.
	 */
	public final static String getFqBaseForMode(int fqmode, boolean trustHostPort) {
		String retval;
		// 1: published base URL; 2: host header (unless setup says otherwise); 3: loopback
		switch (fqmode) {
		case 1:
			retval = ServerAdmin.getServerDataInterpreter().getBaseUrlAsPublished();
			break;

		case 2:
			if (ServerAdmin.getServerDataInterpreter().useSetupFqBaseForHostFqMode()) {
				retval = ServerAdmin.getServerDataInterpreter().getBaseUrlAsPublished();
			} else {
				retval = ServerAdmin.getServerDataInterpreter().getBaseUrlFromHostHeader(trustHostPort);
			}
			break;
			
		case 3:
			retval = ServerAdmin.getServerDataInterpreter().getBaseURLForLoopback();
			break;
			
		default:
			retval = "";
			break;
		}
		
		return retval;
	}
	
	
	/**
	 * Public and nullable; onBeforeInternalRedirect and onRecursiveRequestComplete set it back to
	 * null, and getContext and getCookiesAsGetProperty read it without a check.
	 */
	public Context_ ctx = null;

	private final PluggableAuthCache pac = PluggableAuthCache.getInstance();
	
	public boolean wasSecureAuthBypass = false;	
	
	/**
	 * Whether PUT requests get a {@link PutDataParser}.
	 */
	protected final boolean supportPutDataParser;
	
	private URLspec urlspec = null;

	/**
	 * Holds a password as a char array so forgetSecurePassword can clear its contents and not just
	 * drop the reference.
	 */
	private char[] securepwd = null;
	private DataParser dataParser = null;
	private final AuthProvider authProvider;
	private User_ user = null;
	private FormParser formParser = null;
	/**
	 * An empty string means URLs are not fully qualified; setFqBase turns null into "" so this
	 * field is never null.
	 */
	private String fqBase = "";
	private int fqMode = 0;
	private String urlTarget = null;
	private SkinPreference skin = null;
	private UserAgent userAgent = null;
	private String userpw = null;
	private String cleanRequestUri = null;
	private String cleanPathInfo = null;
	private String cleanPathTranslated = null;
	/**
	 * Guards getUserPrincipal against recursion while getUser is authenticating, in case
	 * authentication asks for the principal again.
	 */
	private boolean inGetUserPrincipal = false;
	private ClientSettings clientSettings = null;
	
	/**
	 * @see #getBrowserId()
	 */
	private BrowserId browserId;

	/**
	 * Set once an authentication attempt has been made, or when skipAuthentication(true) is
	 * called, so the provider is called at most once until this is reset to false.
	 */
	private boolean hasSetUser = false;
	private Date requestStartTime;
	private Date requestEndTime;
	long requestDuration = 0;
	private boolean timingEnabled = true;
	
	private LogLevel logLevel;
	private DebugWriter logWriter = null;
	private String logInfo = "";
	
	private InternalRequestStateImpl internalState = null;
	private EventContext eventContext = null;
	private ViewGenUtil_ viewGenUtil = null;
	private AuthException loginException = null;
	private TransientHttpSession transientSession;
	
	/**
	 * Requested via {@link #getClientCert()}.
	 */
	private final Supplier<SimpleClientCertificate> cert;
	
	/**
	 * After construction, {@link #init()} must be called to set up the data parser.
	 * 
	 * @param supportPutDataParser  whether PUT requests get a {@link PutDataParser}
	 */
	public TsiServletRequest(boolean supportPutDataParser) {
		// The auth provider is fixed at construction, so a provider change later does not reach a
		// request already in progress.
		this.authProvider = loadAuthProvider();
		this.logLevel = getDefaultLogLevel();
		this.supportPutDataParser = supportPutDataParser;
		
		// The certificate comes from a supplier built here and is only requested when
		// getClientCert is called.
		cert = SimpleClientCertificate.loader(this);
	}

	@Override
	public String toString() {
		return getClass().getName() + " " + getMethod() + " " + getEffectiveRequestedPath();
	}
	
	
	
	// Getters

	public final Context getContext() {
		return ctx;
	}
	
	public final String getRequestURI() {
		// The cleaned value is cached; a null raw URI is not cached, so it is asked for again on
		// the next call. onBeforeInternalRedirect clears the cache.
		if (cleanRequestUri == null) {
			String uri = getRawRequestURI();
			if (uri == null) {
				return null;
			}
			
			cleanRequestUri = applyBasicCleaning(uri);
		}
		return cleanRequestUri;
	}
	
	@Override
	public final StringBuffer getRequestURL() {
		String scheme = getScheme();
		if (scheme == null) {
			return null;
		}
		String serverName = getServerName();
		if (serverName == null) {
			return null;
		}
		StringBuffer url = new StringBuffer(128);
		// The URL is built from the cleaned URI, not the raw one, so '<' and '>' appear as spaces.
		URIUtil.appendSchemeHostPort(url, scheme, serverName, getServerPort());
		url.append(getRequestURI());
		return url;
	}
	
	@Override
	public final String getServletPath() {
		// WebDAV servlets and any URI under "/db/" always report "/db" as the servlet path;
		// getAdjustedPathInfo moves the rest of the path into the path info to match.
		if (SlideServlet.isWebdavServlet(getServlet()) || Strings.CS.startsWith(getRequestURI(), "/db/")) {
			return "/db";
		} else { 
			return getRawServletPath();
		}
	}
	
	@Override
	public final String getContextPath() {
		// Always the root context, whatever the container reports.
		return "";
	}
	
	public final String getPathInfo() {
		if (cleanPathInfo == null) {
			String pathInfo = getAdjustedPathInfo();
			if (pathInfo == null) {
				return null;
			}
			
			cleanPathInfo = applyBasicCleaning(pathInfo);
		}
		return cleanPathInfo;
	}
	
	public final String getPathTranslated() {
		if (cleanPathTranslated == null) {
			String pathTranslated = getRawPathTranslated();
			if (pathTranslated == null) {
				return null;
			}
			
			cleanPathTranslated = applyBasicCleaning(pathTranslated);
		}
		return cleanPathTranslated;
	}
	
	public int getProtocolSecurity() {
		return getPort().getSecure();
	}

	/**
	 * Is this request an internal web dav request?
	 * 
	 * @return true iff this is an internal web dav request
	 */
	public boolean isInternalWebdavRequest() {
		// Internal WebDAV is determined by the port alone.
		if (ServerPort.isWebdavPort(getPort())) {
			return true;
		}
		
		return false;
	}
	
	// Other Getters/Methods

	public final Cookie getCookie(String name) {
		Cookie[] cookies = getCookies();
		return CookieUtil.findCookie(cookies, name);
	}
	
	public final Cookie getBrowserIdCookie() {
		// With several cookie names, findAny means there is no fixed preference among them; only
		// cookies with a non-blank value count.
		return BrowserId.COOKIE_NAMES.stream()
									 .map(this::getCookie)
									 .filter(Objects::nonNull)
									 .filter(c -> StringUtils.isNotBlank(c.getValue()))
									 .findAny()
									 .orElse(null);
	}
	
	public final GetProperty getCookiesAsGetProperty() {
		return ctx.getCookieProperties().getProperties();
	}

	/**
	 * @return the temp file created during parsing for the given name
	 */
	public TempFile getFile(String name) {
		// Throws NullPointerException if init or setDataParser has not run, unlike getFiles which
		// returns an empty list.
		return dataParser.getFile(name);
	}

	/**
	 * @return the list of temp file objects created during the parsing of
	 *         multi-part data
	 */
	public final List<? extends AbstractTempFile> getFiles() {
		if (dataParser == null) {
			return Collections.emptyList();
		}
		return dataParser.getFiles();
	}

	@Override
	public final TractionUrlGenerator getUrlGenerator() {
		return getUrlspec().getUrlgen();
	}

	@Override
	public UserAgent getUserAgent() {
		if (userAgent == null) {
			userAgent = ConfigurationManager.getUserAgentManager()
											.getUserAgent(this);
		}
		
		return userAgent;
	}
	
	@Override
	public final RequestData getRequestData() {
		return getDataParser();
	}
	
	@Override
	public Principal getUserPrincipal() {
		// Authentication only runs when no user is cached and no call is already in progress. An
		// auth failure redirects the response and then returns null, not an exception.
		if (user == null && !inGetUserPrincipal) {
			inGetUserPrincipal = true;
			try {
				getUser();
			} catch (AuthException ae) {
				// User is in an indeterminate state, try to get off the page.
				try {
					ae.sendRedirect(this, getResponse());
				} catch (IOException e) {
					throw new TractionRuntimeException(e);
				}
			} finally {
				// Always reset, even if the redirect throws, so later calls can try again.
				inGetUserPrincipal = false;	
			}
		}
		
		if (user == null) {
			return null;
		}
		// A new wrapper is built on every call, so principals are not identical across calls.
		return new JavaPrincipal(user);
	}
	
	@Override
	public final HttpSession getSession() {
		if (useRealSession()) {
			return getRealSession();
		} else {
			return getOrCreateTransientSession(true);
		}
	}

	@Override
	public final HttpSession getSession(boolean create) {
		if (useRealSession()) {
			return getRealSession(create);
		} else {
			return getOrCreateTransientSession(create);
		}
	}

	@Override
	public final String getRequestedSessionId() {
		if (useRealSession()) {
			return getRealRequestedSessionId();
		} else {
			return null;
		}
	}

	@Override
	public final boolean isRequestedSessionIdFromCookie() {
		if (useRealSession()) {
			return isRealRequestedSessionIdFromCookie();
		} else {
			return false;
		}
	}

	@Override
	public final boolean isRequestedSessionIdFromURL() {
		if (useRealSession()) {
			return isRealRequestedSessionIdFromURL();
		} else {
			return false;
		}
	}

	@Override
	public final boolean isRequestedSessionIdFromUrl() {
		if (useRealSession()) {
			return isRealRequestedSessionIdFromUrl();
		} else {
			return false;
		}
	}

	@Override
	public final boolean isRequestedSessionIdValid() {
		if (useRealSession()) {
			return isRealRequestedSessionIdValid();
		} else {
			return false;
		}
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final String changeSessionId() {
		if (useRealSession()) {
			return changeRealSessionId();
		} else {
			// The transient session is only changed if one already exists; otherwise this returns
			// "" and does not create a session.
			TransientHttpSession transientSession = getTransientSession();
			if (transientSession != null) {
				return transientSession.changeId();
			} else {
				return "";
			}
		}
	}
	
	/**
	 * Default implementation.
	 * <p>
	 * Self-induced and internal WebDAV requests never use the real session;
	 * robot requests use it only when the server setup allows it.
	 * 
	 * @return  true to use the real servlet session of the servlet request, or
	 * 		    false to use the transient session instead
	 */
	protected boolean useRealSession() {
		// This calls getUserAgent, which loads and caches the user agent, so session calls made
		// before the user agent is available will trigger that lookup.
		if (isSelfInduced() || isInternalWebdavRequest()) {
			return false;
		} else if (getUserAgent().isRobot()) {
			return ServerAdmin.getServerDataInterpreter().useRealSessionForRobotRequests();
		} else {
			return true;
		}
	}
	
	protected abstract HttpSession getRealSession();

	protected abstract HttpSession getRealSession(boolean create);
	
	protected abstract String getRealRequestedSessionId();

	protected abstract boolean isRealRequestedSessionIdFromCookie();

	protected abstract boolean isRealRequestedSessionIdFromUrl();

	protected abstract boolean isRealRequestedSessionIdFromURL();

	protected abstract boolean isRealRequestedSessionIdValid();

	@SuppressWarnings("deprecation")
	protected abstract String changeRealSessionId();
	
	
	

	@Override
	public ClientCertificate getClientCertificate() {
		return getClientCert();
	}
	
	@Override
	public boolean isLocalRequest() {
		// Local means the local and remote addresses are equal as strings. This throws if
		// getLocalAddr returns null.
		return getLocalAddr().equals(getRemoteAddr());
	}

	public final EventContext getEventContext() {
		return eventContext;
	}
	
	
	
	@Override
	protected final void onBeforeInvalidateSessionForLogout(HttpSession session) {
		// Announce the logout.
		ServerMessageEvent.sendLogoutEvent(session.getId());
	}
	



	/**
	 * Confirms whether the Referer (misspelling intended) header is present in 
	 * this servlet request and that value contains a valid base URL and that 
	 * base URL matches this request's scheme and host, or the published base
	 * URL of this server.
	 * 
	 * @return  true when this servlet request has a referer that has the correct
	 * 			base URL
	 */
	public final boolean checkReferrerBaseMatchesSchemeAndHostQ() {
		// Returns false for a missing or malformed Referer. Only the scheme and host roots are
		// compared, via UrlUtil.haveSameRoots, and the path is ignored.
		String referrerUrlSpec = getHeader("Referer");
		
		URL referrerUrl;
		if (StringUtils.isBlank(referrerUrlSpec)) {
			return false;
		} else {
			try {
				referrerUrl = URI.create(referrerUrlSpec).toURL();
			} catch (MalformedURLException | IllegalArgumentException e) {
				Debug.logWarning(Debug.http, e, "Failed to create a valid URL from the Referer for this request, " + referrerUrlSpec);
				return false;
			}
		}
		
		// This uses the raw Host header, not X-Forwarded-Host, so behind a proxy that rewrites
		// Host the check usually relies on the published base URL below.
		String expectedRefererBaseUrlSpec = getScheme() + "://" + getHeader("Host") + "/"; 
		URL expectedRefererBaseUrl;
		try {
			expectedRefererBaseUrl = URI.create(expectedRefererBaseUrlSpec).toURL();
		} catch (MalformedURLException | IllegalArgumentException e) {
			Debug.logWarning(Debug.http, e, "Failed to create a valid URL from the scheme and host for this request, " + expectedRefererBaseUrlSpec);
			return false;
		}

		if (UrlUtil.haveSameRoots(referrerUrl, expectedRefererBaseUrl)) {
			return true;
		}
		
		// A malformed published base URL makes the whole check fail, even though the Referer was
		// already parsed.
		String ssUrlSpec = ServerAdmin.getServerDataInterpreter().getBaseUrlAsPublished();
		URL ssUrl;
		try {
			ssUrl = URI.create(ssUrlSpec).toURL();
		} catch (MalformedURLException | IllegalArgumentException e) {
			Debug.logWarning(Debug.http, e, "Failed to create a valid URL from the published base URL for this server, " + ssUrlSpec);
			return false;
		}
		
		// Also accept the published base URL:
		if (UrlUtil.haveSameRoots(referrerUrl, ssUrl)) {
			return true;
		}
		
		Debug.logWarning(Debug.http, "the base of the referring URL " + referrerUrl + " does not match the request scheme and host " + expectedRefererBaseUrlSpec);
		return false;
	}
	
	
	
	@Override
	public final ViewGenUtil getViewGenUtil() {
		if (viewGenUtil == null) {
			viewGenUtil = ViewGenUtil_.createInstance(this);
		}
		return viewGenUtil;
	}
	
	public final void checkRequireDevModeX() {
		// Throws a message exception unless the engine was started in dev mode.
		if (!Engine.startup.getArguments().dev) {
			throw new MessageException("Illegal request.");
		}
	}

	@Override
	public final boolean supportsWebSockets() {
		// Requires ctx; throws NullPointerException before a context is set.
		return ctx.getUserAgent().supportsWebSockets() && ctx.getServer().getSettings().supportsWebSockets();
	}

	
	
	// Additional getters and methods
	
	/**
	 * If the user/password (token) is not null, then authentication is
	 * attempted with this override value.
	 */
	public void setUserPasswordOverride(String userpw) {
		this.userpw = userpw;
	}
	
	/**
	 * @see tsi.auth.pluggable.PluggableAuthCache
	 */
	public final PluggableAuthCache getPluggableAuthCache() {
		return pac;
	}
	
	public String getUserPasswordOverride() {
		// For WebDAV and archive servlets, the token from the request is taken lazily when none
		// was set explicitly.
		fillInUserPasswordOverride();
		return userpw;
	}
	
	/**
	 * @return The unique ID of this request
	 */
	public abstract String getRequestID();
	
	
	
	// SETTERS
	
	/**
	 * To be called before an internal redirect, where the web container
	 * itself is not aware that the request is being rewritten.
	 * 
	 * It clears the cached internals of the request so that they are rebuilt
	 * from the modified request, and re-enables authentication.
	 */
	public void onBeforeInternalRedirect() {
		// Every field built from the request URI, parameters or headers must be reset here;
		// leaving one out would keep stale values from before the rewrite. The user, browser ID
		// and log state are kept.
		this.transientSession = null;
		this.ctx = null;
		this.urlspec = null;
		this.dataParser = null;
		this.formParser = null;
		this.fqBase = "";
		this.fqMode = 0;
		this.urlTarget = null;
		this.skin = null;
		this.userAgent = null;
		this.cleanRequestUri = null;
		this.cleanPathInfo = null;
		this.cleanPathTranslated = null;
		// Lets getUser authenticate again, but a user already cached is kept, so no new provider
		// call happens while user is non-null.
		skipAuthentication(false);
	}
	
	/**
	 * Clears the context, the urlspec and the parsers after a recursive
	 * request run with this object has completed.
	 */
	public void onRecursiveRequestComplete() {
		this.ctx = null;
		this.urlspec = null;
		this.dataParser = null;
		this.formParser = null;
	}

	public abstract CServerPort getPort();
	
	public abstract long getBytesRead();
	
	public abstract TsiServletResponse getResponse();
	
	public abstract ServletConfig getServletConfig();
	
	public abstract Servlet getServlet();
	
	/**
	 * Gets the cookie preferences stored in the "cp" cookie.
	 */
	public final CookiePrefs getCookiePrefs() {
		Cookie exist = getCookie("cp");
		String value = (exist == null) ? null : exist.getValue();
		// The cookie is wrapped together with the response, so CookiePrefs can write changes back.
		return new CookiePrefs(new ServerCookie(getResponse(), "cp", value));
	}
	
	public abstract void setParameter(String name, String value);

	public abstract void setRequestHeader(String name, String value);
	
	public void init() {
		// Must run before any parameter access. createDataParser can be overridden, and
		// onDataParserSetImpl then rebuilds the form parser from the new data.
		dataParser = createDataParser();
		Debug.http.println("user-agent: ", dataParser.getHeaderValue("user-agent"));
		onDataParserSetImpl();
	}
	
	/**
	 * Replaces the data parser, which alters the set of parameters exposed
	 * via the servlet request, and resets the state derived from it.
	 */
	public final void setDataParser(DataParser useDataParser) {
		Objects.requireNonNull(useDataParser);
		
		String previousFqBase = fqBase;
		this.dataParser = useDataParser;
		onDataParserSetImpl();
		// onDataParserSetImpl has reset fqBase to "" and dropped the urlspec, so the urlspec is
		// rebuilt and the base set by an earlier fq mode is reapplied to it here.
		if (StringUtils.isNotEmpty(previousFqBase)) {
			getUrlspec();
		}
		setFqBase(previousFqBase);
	}
	
	/**
	 * Lets the callback modify the data parser in place rather than setting
	 * a new one, then resets the state derived from it.
	 */
	public final void modifyDataParser(Consumer<DataParser> callback) {
		// The callback gets the current parser, which is null if init has not run.
		callback.accept(dataParser);
		onDataParserModifiedImpl();
	}

	public abstract void modifyRequest(String servletPath);
	
	/**
	 * Sets up the current request to be a new request based on the given
	 * parameter map.
	 */
	public abstract void modifyRequest(Map<String, String> parameters);
	
	/**
	 * @return a reference to the formParser being used by this request
	 */
	public final FormParser getFormParser() {
		return formParser;
	}

	/**
	 * @return the urlspec for this request, created on first use
	 */
	public final URLspec getUrlspec() {
		if (urlspec == null) {
			// Built from the current form and data parsers; the user is copied only if already
			// known, and handleSetUser updates it later otherwise.
			urlspec = new URLspec(formParser, dataParser);
			if (user != null) {
				urlspec.setUser(user);
			}
		}
		
		return urlspec;
	}

	public SkinPreference getSkinPreference() {
		if (skin == null) {
			skin = SkinPreference.createInstance(this);
		}
		return skin;
	}

	public DataParser getDataParser() {
		return dataParser;
	}

	/**
	 * Sets the user for this request and for the current thread.
	 */
	public void setUser(User_ user) {
		this.user = user;
		// Also sets the thread's user, but unlike handleSetUser it does not update the urlspec,
		// temp files or activity events.
		ThreadLocalData_.setUser(user);
	}
	
	public boolean isUserAvailable() {
		return user != null;
	}
	
	/**
	 * Unlike {@link #getUser()}, this never tries to authenticate.
	 * 
	 * @return  the user, which may be null  
	 */
	public User_ getUserAvailable() {
		return user;
	}
	
	/**
	 * Controls whether {@link #getUser()} may authenticate.
	 * 
	 * When true, {@link #getUser()} will not try to authenticate; it throws
	 * the saved login exception if there is one, and otherwise returns the
	 * current (possibly null) user.
	 */
	public void skipAuthentication(boolean skipLogin) {
		// Passing false allows one more authentication attempt only if no user is cached; passing
		// true stops getUser from calling the provider.
		this.hasSetUser = skipLogin;
	}

	/**
	 * Returns the user of this request, authenticating through the auth
	 * provider on the first call and caching the result. The user is also set
	 * in the current thread context (via ThreadLocalData_).
	 * <p>
	 * A login exception from the first attempt is saved and thrown again on
	 * later calls.
	 * 
	 * @return the user of this request
	 */
	public User_ getUser() throws AuthException {
		try {
			if (user == null) {
				if (hasSetUser) {
					if (loginException != null) {
						// A skipped or failed earlier attempt with no saved exception returns null
						// rather than throwing.
						throw loginException;
					}
				} else {
					user = authProvider.getUser(this);
					hasSetUser = true;
					handleSetUser();
				}
			}
		} catch (PasswordChangeRequiredException e) {
			// A password-change failure still counts as a login: the user is kept and announced,
			// and the exception is rethrown now and on every later call while the user is null.
			// Since the user is set, later calls return that user without throwing.
			user = e.getUser();
			hasSetUser = true;
			loginException = e;
			handleSetUser();
			throw e;
		} catch (AuthException e) {
			// Saving the exception makes the failure sticky for this request, so the provider is
			// not asked again.
			hasSetUser = true;
			loginException = e;
			throw e;
		}
		
		return user;
		
	}
	
	/**
	 * @return  the cached user, which means that this method will not throw the
	 * 			common exceptions like a {@link AuthException}
	 */
	public final User_ getCachedUser() {
		return user;
	}
	
	public final ClientSettings getClientSettings(TsiServletResponse res) {
		// Cached on the first call; the response passed to later calls is ignored.
		if (clientSettings == null) {
			clientSettings = new ClientSettings(this, res);
		}
		return clientSettings;
	}
	
	/**
	 * @return the auth provider loaded when this request was constructed
	 */
	public AuthProvider getAuthProvider() {
		return this.authProvider;
	}

	public boolean getFqUrls() {
		return StringUtils.isNotBlank(fqBase);
	}

	/**
	 * Sets the fully qualified mode for URLs, trusting the port of the Host header.
	 * 
	 * @param fqmode the fully qualified url mode
	 */
	public void setFqUrlMode(int fqmode) {
		setFqUrlMode(fqmode, true);
	}
	
	/**
	 * Sets the fully qualified mode for URLs.
	 * 
	 * @param trustHostPort  whether the port on the Host header is trusted when
	 *                       the base URL is taken from the request
	 */
	public void setFqUrlMode(int fqmode, boolean trustHostPort) {
		// Mode 3 falls back to mode 2 when local file URLs cannot be used
		if (fqmode == 3) {
			// Mode 3 (loopback) needs a context that allows local file URLs; without ctx the mode
			// falls back to 2, and getFqUrlMode then reports 2.
			if (ctx == null || !ctx.canUseLocalFileUrls()) {
				fqmode = 2;
			}
		}

		// The mode is stored before the base is applied, and an unknown mode stores "" as the
		// base.
		String newFqBase = getFqBaseForMode(fqmode, trustHostPort);
		this.fqMode = fqmode;
		setFqBase(newFqBase);
	}

	public int getFqUrlMode() {
		return fqMode;
	}

	public String getFqBase() {
		// Forces the urlspec to be built first, so later base changes are pushed into it.
		getUrlspec();
		return fqBase;
	}

	public void setUrlTarget(String urltarget) {
		this.urlTarget = urltarget;
	}

	public String getUrlTarget() {
		getUrlspec();
		return urlTarget;
	}
	
	public int getSecure() {
		CServerPort p = getPort();
		if (p == null) {
			// With no port, the security level is 0.
			return 0;
		} else {
			return p.getSecure();
		}
	}

	/**
	 * @return the secure password, or null if none is set
	 */
	public char[] getSecurePassword() {
		return this.securepwd;
	}
	
	public void setSecurePassword(char[] c) {
		this.securepwd = c;
	}
	
	/**
	 * Clears the secure password and drops the reference, so it won't be
	 * accessible again.
	 * 
	 * @see tsi.admin.security.SecurityAdmin
	 */
	public void forgetSecurePassword() {
		// The password contents are cleared through SecurityAdmin before the reference is dropped,
		// so anyone holding the array sees the cleared contents.
		SecurityAdmin.forgetPassword(this.securepwd);
		this.securepwd = null;
	}
	
	/**
	 * Returns the client certificate (if any) that the user has provided as
	 * proof of identity.
	 * 
	 * @return  The current client cert when available.
	 */
	public SimpleClientCertificate getClientCert() {
		return cert.get();
	}

	public ViewActionHandler loadViewActionHandler(Context_ inContext) {
		return ConfigurationManager.getActionFactory().createActionHandler(inContext);
	}
	
	// Setters
	public abstract void setDisableKeepalive(boolean disablekeepalive);
	
	/**
	 * Gets whether HTTP request timing is enabled for this request.
	 * <p>
	 * This returns false only if {@link #setTimingEnabled(boolean)} is called 
	 * with an argument of false.
	 */
	public final boolean isTimingEnabled() {
		return timingEnabled;
	}
	
	/**
	 * Sets whether HTTP request timing is enabled for this request.
	 */
	public final void setTimingEnabled(boolean timingEnabled) {
		this.timingEnabled = timingEnabled;
	}

	public void setLogLevel(LogLevel level) {
		if (level == null) {
			logLevel = getDefaultLogLevel();
		} else {
			logLevel = level;
		}
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogWriter(DebugWriter writer) {
		this.logWriter = writer;
	}
	
	public void appendLogInfo(String info) {
		this.logInfo += info;
	}

	public void beginLoggingRequest() {
		// No start time is recorded when timing is disabled or the level is NONE.
		this.requestStartTime = (isTimingEnabled() && logLevel != LogLevel.NONE) ? new Date() : null;
		this.requestEndTime = requestStartTime;
	}
	
	public void completeLoggingRequest() {
		// An existing writer that is disabled makes logging return early. With no writer,
		// Debug.log is used.
		if ((logLevel == LogLevel.NONE) || hasDisabledCustomLogWriter()) {
			return;
		} else {
			if (isTimingEnabled()) {
				requestEndTime = new Date();
				// If timing was enabled after beginLoggingRequest ran, requestStartTime is null
				// and this line throws.
				requestDuration = requestEndTime.getTime() - requestStartTime.getTime();
			}
			writeLogInformation();
		}
	}

	public final String getFullUri() {
		try {
			return getFullUri_();
		} catch (IllegalStateException e) {
			Debug.logInfo(Debug.http, e, "No request URL/URI yet for this request?");
			return null;
		}
	}

	protected String getUserPasswordToken() {
		// The bypass token takes precedence over the TractionID parameter.
		String bypassUsernamePasswordToken = SecureAuthBypass.getRequestedUserPasswordToken(this);
		if (bypassUsernamePasswordToken != null) {
			return bypassUsernamePasswordToken;
		} else {
			return getParameter("TractionID");
		}
	}
	
	protected abstract String getRawRequestURI();
	
	protected abstract String getRawPathInfo();
	
	protected abstract String getRawPathTranslated();
	
	protected abstract String getRawServletPath();

	/**
	 * @return  the form parser instance
	 */
	protected FormParser loadFormParser() {
		return ConfigurationManager.getFormFactory().getFormParser(getDataParser());
	}
	
	protected AuthProvider loadAuthProvider() {
		return AuthProviderSet.getCurrentProvider();
	}
	
	
	
	protected LogLevel getDefaultLogLevel() {
		return LogLevel.NORMAL;
	}

	/**
	 * Called from {@link #init()}; override to supply a different data parser.
	 * 
	 * @return the data parser for this request
	 */
	protected DataParser createDataParser() {
		return createDataParserDefault();
	}

	
	protected final DataParser createDataParserDefault() {
		// The parser mode is read from the method, content type and "client" parameter before any
		// parser exists.
		AbstractGenericDataParser parser = switch (getDataParserMode(supportPutDataParser)) {
		case POST_MULTIPART_FORMDATA_NORMAL -> new FileUploadDataParser(this);
		case POST_MULTIPART_FORMDATA_DOT_NET -> new MultipartDataParser(this);
		case PUT -> new PutDataParser(this);
		case GENERIC -> new GenericDataParser(this);
		};
		
		return parser;
	}
	
	
	/**
	 * Gets the un-shared "HTTP session" object used for requests that should
	 * not use the container session, creating it first if requested.
	 * 
	 * @return the transient session, or null if there is none and create is false
	 */
	protected final TransientHttpSession getOrCreateTransientSession(boolean create) {
		// Created lazily and owned by this request only; onBeforeInternalRedirect discards it.
		if (transientSession == null && create) {
			transientSession = new TransientHttpSession(this);
		}
		
		return transientSession;
	}
	
	protected final TransientHttpSession getTransientSession() {
		return transientSession;
	}
	
	
	
	

	// Private methods

	private final void fillInUserPasswordOverride() {
		if (userpw != null) {
			return;
		}
		
		Servlet servlet = getServlet();
		if (servlet instanceof SlideServlet || servlet instanceof ArchiveServlet) {
			userpw = getUserPasswordToken();
		}
	}

	private final String getAdjustedPathInfo() {
		String pathInfo = getRawPathInfo();
		String uri = getRawRequestURI();

		// Throws NullPointerException if the raw request URI is null. For a URI under "/db/", the
		// raw servlet path and path info are joined and "/db" is removed from the front: servlet
		// path "/db/x" with path info "/y" gives "/x/y".
		if (uri.startsWith("/db/")) {
			// For WebDAV requests under /db/, rebuild the path info from the servlet path.
			String ret = getRawServletPath();
			if (pathInfo != null) {
				ret += pathInfo;
			}
			return Strings.CS.removeStart(ret, "/db");
		} else {
			return pathInfo;
		}
	}

	private final void handleSetUser() {
		ThreadLocalData_.setUser(this.user);
		if (urlspec != null) {
			urlspec.setUser(this.user);
		}
		// Upload temp files created before authentication are bound to the user here, so the data
		// parser should exist before getUser is called.
		TempFileUtil.associateTempFilesWithUser(getFiles(), user);

		// Throws NullPointerException if the provider returned a null user, because this
		// dereferences it. Only named accounts post activity events.
		if (this.user.isNamedAccount()) {
			Engine.events.post(new UserActivityEvent(this.user, new Date()));
		}
	}

	private final void setFqBase(String newFqBase) {
		// An unchanged base, including "" to "", skips the update to the urlspec.
		if (Objects.equals(fqBase, newFqBase)) {
			return;
		}
		
		if (newFqBase == null) {
			fqBase = "";
		} else {
			fqBase = newFqBase;
		}

		if (urlspec != null) {
			urlspec.setBase(fqBase + "/traction");
		}
	}
	
	private final DataParserMode getDataParserMode(boolean handlePutMethod) {
		return DataParserMode.get(handlePutMethod, getMethod(), getContentType(), getParameter("client"));
	}
	
	private final String getFullUri_() {
		String cleanUri = getRequestURI();
		String cleanQueryString = getFullUriQueryString();
		
		if (StringUtils.isBlank(cleanQueryString)) {
			return cleanUri;
		} else {
			return cleanUri + "?" + cleanQueryString;
		}
	}
	
	private final String getFullUriQueryString() {
		return shouldIncludeQueryStringInFullUri() ? getFullUriQueryStringImpl() : null;
	}
	
	private final String getFullUriQueryStringImpl() {
		if (dataParser == null) {
			// Before init, the query string is cleaned straight from the servlet request.
			return DataParser.getCleanQueryString(this);
		} else {
			return dataParser.getCleanQueryString();
		}
	}
	
	private final boolean shouldIncludeQueryStringInFullUri() {
		if ("GET".equalsIgnoreCase(getMethod())) {
			return true;
		}
		
		// GWT service requests are POSTs, but their query string is still included.
		if (getServlet() instanceof TractionServiceServlet) {
			return true;
		}
		
		return false;
	}	
	
	private void writeLogInformation() {
		writeLogInformation(getLogPrintWriter());
	}
	
	private final boolean hasDisabledCustomLogWriter() {
		if (logWriter != null && !logWriter.enabled()) {
			return true;
		} else {
			return false;
		}
	}
	
	private final PrintWriter getLogPrintWriter() {
		if (logWriter == null) {
			return Debug.log;
		} else {
			return logWriter;
		}
	}

	/**
	 * The user is read from the cache only, so logging never triggers authentication. The W3C
	 * logger runs at every level, including NONE.
	 */
	private void writeLogInformation(PrintWriter useLogWriter) {
		User_ theUser = getCachedUser();
		String userName = theUser != null ? theUser.getName() : null;
		boolean logIPaddress = ServerAdmin.getServerDataInterpreter().getLogIPaddress();
		
		switch (logLevel) {
		case SENSITIVE:
			useLogWriter.println(
				(logIPaddress ? getRemoteAddr() : "") + " (" + userName + ") sensitive request on port " +
				getPort().getPort() + logInfo + (isTimingEnabled() ? " in " + requestDuration + "ms" : ""));
			break;

		case NORMAL:
			useLogWriter.println((logIPaddress ? getRemoteAddr() : "") + " (" + userName + ") requested " + getLogUrl() + " on port " +
					getPort().getPort() + (isTimingEnabled() ? " in " + requestDuration + "ms" : "") + logInfo);
			break;

		case VERBOSE:
			// VERBOSE logs the urlspec's string form, which is null if no urlspec was built yet.
			useLogWriter.println((logIPaddress ? getRemoteAddr() : "") + " (" + userName + ") requested " + urlspec + " on port " +
					getPort().getPort() + (isTimingEnabled() ? " in " + requestDuration + "ms" : "") + logInfo);
			break;

		case NONE:
			// Do not do it
			break;
		}
		w3cLogger.print(this);
	}

	private final String getLogUrl() {
		try {
			return StringUtils.defaultString(getLogUrlImpl());
		} catch (IllegalStateException e) {
			Debug.logInfo(Debug.http, e, "No request URL/URI yet for this request?");
			return "";
		}
	}
	
	private final String getLogUrlImpl() {
		String cleanUri = getRequestURI();
		String cleanQueryString = getLogUrlQueryString();
		
		if (StringUtils.isBlank(cleanQueryString)) {
			return cleanUri;
		} else {
			return cleanUri + "?" + cleanQueryString;
		}
	}
	
	private final String getLogUrlQueryString() {
		// A GET logs its whole cleaned query string. Other methods log only the names listed in
		// the sets above or in the view configuration.
		if (isGet()) {
			return getFullUriQueryStringImpl();
		}
		
		Set<String> logParameterNames = getLogNonGetParameterNames();
		if (dataParser == null) {
			return DataParser.getCleanQueryStringForSpecificParameters(this, logParameterNames);
		} else {
			return dataParser.getCleanQueryStringForSpecificParameters(logParameterNames);
		}
	}
	
	private final Set<String> getLogNonGetParameterNames() {
		Set<String> paramNames = new LinkedHashSet<>();
		
		if (getServlet() instanceof TractionServiceServlet servlet) {
			paramNames.addAll(STANDARD_NON_GET_LOG_PARAMETER_NAMES_GWT);
			if (servlet instanceof FormsServiceImpl) {
				paramNames.add("form");
				paramNames.add("draftId");
			}
		} else {
			paramNames.addAll(STANDARD_NON_GET_LOG_PARAMETER_NAMES_NORMAL);
		}
		
		addLogNonGetParameterNamesFromViewConfig(paramNames);
		
		return paramNames;
	}
	
	private final void addLogNonGetParameterNamesFromViewConfig(Set<String> paramNames) {
		if (ctx == null) {
			return;
		}
		
		ViewAssembly assembly = ctx.getViewAssemblyIfAvailable();
		if (assembly == null) {
			return;
		}

		// Adds the view's "log_post_parameters" entries to the log list.
		SimpleProperties.loadList(assembly.getConfiguration(), "log_post_parameters", paramNames, 1);
	}
	
	
	
	private final String getBaseURLProtocol() {
		return (getProtocolSecurity() > 0) ? "https" : "http";
	}
	
	/**
	 * Gets either of the Host headers.
	 * 
	 * <p>The X-Forwarded version is used if it exists.</p>
	 * 
	 * @return the forwarded host header if there is one, or the basic host header otherwise
	 */
	private final String getForwardedHostOrHostHeader() {
		// X-Forwarded-Host always wins when present, so a client can set this value.
		String host = getHeader("X-Forwarded-Host");
		if (host == null) {
			host = getHeader("Host");
		}
		return host;
	}
	
	public String getBaseURLperHostHeader(boolean trustHostPort) {
		String host = getForwardedHostOrHostHeader();
		if (host == null) {
			return null;
		}
		
		if (!trustHostPort) {
			// When the port is not trusted, everything after the first ':' is cut; an IPv6 literal
			// such as "[::1]:80" would be cut at its first colon.
			int colon = host.indexOf(':');
			if (colon >= 0) {
				host = host.substring(0, colon);
			}
		}
		
		return getBaseURLProtocol() + "://" + host;
	}
	
	/**
	 * Gets the host header authority, adding the port of this request when the
	 * header has none.
	 * 
	 * @param forcePort  append the port even if it is the default for the security level
	 */
	public String getHostHeaderAuthority(boolean forcePort) {
		String host = getForwardedHostOrHostHeader();
		// Throws NullPointerException if neither host header is present.
		int colon = host.indexOf(':');
		if (colon == -1) {
			// The Host header did not have a port appended to the hostname
			CServerPort port = getPort();
			// With no port in the header, the request's port is added unless it is the default for
			// its security level, or always when forcePort is true.
			if (forcePort || !port.isDefaultForSecurityLevel()) {
				host += (":" + port.getPort());
			}
		}
		
		return host;
	}
	

	
	public final String getRequestedHandler() {
		// Read from the data parser without a null check, so these require init.
		return SimpleProperties.loadString(dataParser, "handler");
	}
	
	public final String getRequestedViewType() {
		return SimpleProperties.loadString(dataParser, "type");
	}
	
	public final String getRequestedListener() {
		return SimpleProperties.loadString(dataParser, "listener");
	}
	
	public final String getRequestedDaemon() {
		return SimpleProperties.loadString(dataParser, "daemon");
	}

	
	/**
	 * @return the internal state of this request, created on first use
	 */
	public final InternalRequestState getInternalRequestState() {
		if (internalState == null) {
			internalState = new InternalRequestStateImpl();
		}
		return internalState;
	}

	public void setEventContext(EventContext eventContext) {
		this.eventContext = eventContext;
	}
	
	public final void fakeEventContext(Context_ forContext) {
		if (eventContext == null) {
			// A fake context is only set when none exists, so a real one is never replaced.
			eventContext = EventContext_.getFakeEventContext(forContext);
		}
	}
	
	/**
	 * Gets the browser ID of this request, created on first use.
	 */
	public final BrowserId getBrowserId() {
		if (browserId == null) {
			browserId = BrowserId.createInstance(this, getResponse());
		}

		return browserId;
	}
	
	/**
	 * Checks the browser ID token against the request data.
	 */
	public final void checkBrowserIdX() {
		getBrowserId().checkX(getDataParser());
	}
	
	public final String getEffectiveRequestedPath() {
		String path = getServletPath();
		String pathinfo = getPathInfo();
		if (pathinfo == null) {
			return path;
		} else {
			return path + pathinfo;
		}
	}

	protected void onDataParserSet() {}
	
	protected void onDataParserModified() {}
	
	private final void onDataParserSetImpl() {
		onDataParserChangeShared();
		onDataParserSet();
	}
	
	private final void onDataParserModifiedImpl() {
		onDataParserChangeShared();
		onDataParserModified();
	}

	private final void onDataParserChangeShared() {
		formParser = loadFormParser();
		
		// Lazy init will happen on these next time:
		
		urlspec = null;
		urlTarget = null;
		// Reset without touching the urlspec, because the urlspec is dropped just above;
		// setDataParser reapplies the base, other callers must set the fq mode again.
		fqBase = "";
	}
	
	/**
	 * The main cache is backed by the event context's state map when one exists at first use; a
	 * context set later is not picked up. The soft cache holds values through soft references, so
	 * they may disappear under memory pressure.
	 */
	private final class InternalRequestStateImpl implements InternalRequestState {
		private TransientDataCache mainCache, softCache;
		
		InternalRequestStateImpl() {}
		
		@Override
		public final <T> T getValue(String key, Class<T> type) {
			if (mainCache == null) {
				return null;
			} else {
				return mainCache.get(key, type);
			}
		}
		
		@Override
		public final <T> T getOrSetValue(String key, Class<T> type, Supplier<? extends T> getValue) {
			return mainCache().getOrCreateAndPut(key, type, getValue);
		}
		
		@Override 
		public final void setValue(String key, Object value) {
			mainCache().put(key, value);
		}		
		
		@Override
		public final void remove(String key) {
			if (mainCache != null) {
				mainCache.remove(key);
			}
		}
		
		@Override
		public final <T> T getValueSoft(String key, Class<T> type) {
			if (softCache == null) {
				return null;
			}
			
			return softCache.get(key, type);
		}

		@Override
		public final <T> T getOrSetValueSoft(String key, Class<T> type, Supplier<? extends T> getValue) {
			return softCache().getOrCreateAndPut(key, type, getValue);
		}
		
		@Override 
		public final void setValueSoft(String key, Object value) {
			softCache().put(key, value);
		}		

		/**
		 * Does nothing, so soft values cannot be removed through this method.
		 */
		@Override
		public void removeWeak(String key) {}
		
		private final TransientDataCache mainCache() {
			if (mainCache == null) {
				if (eventContext == null) {
					mainCache = TransientDataCache.createDefaultInstance();
				} else {
					mainCache = TransientDataCache.createInstanceFromMap(eventContext.getState());
				}
			}
			return mainCache;
		}
		
		private final TransientDataCache softCache() {
			if (softCache == null) {
				softCache = TransientDataCache.createInstanceWithSoftReferences();
			}
			return softCache;
		}
	}
}
