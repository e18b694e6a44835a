/*
 * Builds and serves an in-process HTTP request that no servlet container stands behind, so server
 * code can run against a URL and a user as if a real request had arrived. Callers use builder() or
 * the createInstance helpers. The Builder resolves the URLspec to an absolute URI and gathers
 * headers, cookies, payload and optional hooks, then build() hands them to the private
 * constructor. The constructor creates a NoDataParser from the URI's query and a paired
 * NoHttpServletResponse. Named parameters are read from the URLspec, while scheme, host, path and
 * query come from reqUri, which modifyRequest and onDataParserModified rewrite. Session, async and
 * login operations either throw UnsupportedOperationException or return fixed empty values.
 */
package tsi.http;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewActionHandler;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.journal.atom.User_;
import core.traction.server.WebServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.admin.security.ServerPort;
import tsi.auth.AuthProvider;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.view.URLspec;

/**
 * Request object using no external container.<br>
 * <h3>Differences from the original <i>HttpServletRequest</i> interface</h3>
 * <ul>
 * <li><i>getAttribute</i> returns attributes specified on this object only</li>
 * <li>Several methods, especially for session support and asynchronous
 * processing, throw <i>UnsupportedOperationException</i> when called because
 * of missing container support</li>
 * </ul>
 */
public class NoHttpServletRequest extends TsiServletRequest {

    /**
     * Data parser filled either from a URI's query string or from a name-to-value map; both
     * constructors mark the data as not clean after loading it.
     */
    private static final class NoDataParser extends DataParser {
	private NoDataParser(NoHttpServletRequest req, URI reqUri) {
	    super(req);
	    UrlUtil.parseUrlParameterSequence(reqUri.getQuery(), true, this::addValue);
	    setCleanData(false);
	}

	private NoDataParser(NoHttpServletRequest req, Map<String, String> params) {
	    super(req);
	    addValues(params);
	    setCleanData(false);
	}
    }

    public static final Builder builder() {
	return new Builder();
    }

    public static final NoHttpServletRequest createInstance(URLspec url, User_ user) {
	return createInstance(url, user, null);
    }

    /**
     * A null or blank requestId reaches withRequestId, which then generates a random ten-character
     * ID.
     */
    public static final NoHttpServletRequest createInstance(URLspec url, User_ user, String requestId) {
	return builder().withUrl(url).withUser(user).withRequestId(requestId).build();
    }

    public static final NoHttpServletRequest createInitializedInstance(URLspec url, User_ user) {
	return createInitializedInstance(url, user, null, null);
    }

    /**
     * The context is created only after init() has run, and it is bound to the response that the
     * constructor paired with this request; resOut may be null and is passed straight to that
     * response.
     */
    public static final NoHttpServletRequest createInitializedInstance(URLspec url, User_ user, String requestId,
	    OutputStream resOut) {
	NoHttpServletRequest req = builder().withUrl(url).withUser(user).withRequestId(requestId).withResponseOutputStream(resOut).build();
	req.init();
	req.ctx = ContextFactory.createForNoHttp(req, req.res, user);
	return req;
    }

    public static final class Builder {

	private static final String DEFAULT_METHOD = "GET";

	/**
	 * Return an URI for the given and resolved URL.
	 *
	 * @param url URLspec
	 * @return An URi for the given and resolved URL
	 */
	private static final URI getURI(URLspec url) {
	    // A URLspec without a root is taken as relative and resolved against the internal server
	    // base URI, so a spec like "/a?b=1" gains that base's scheme and host; a rooted spec is
	    // parsed exactly as its string form.
	    if (url.getRoot() == null) {
		return ServerAdmin.getServerDataInterpreter().getInternalServerBaseURI().resolve(url.toString());
	    } else {
		return URI.create(url.toString());
	    }
	}

	/**
	 * Creates a new, random ID for a request.
	 *
	 * @return Randomized request ID
	 */
	private static final String createRequestId() {
	    return StringUtil.getRandomAlphaNumericSequence(10);
	}

	/**
	 * Fallback servlet that withServlet substitutes when it is given null.
	 */
	private static final AbstractTractionHttpServlet NO_SERVLET = new AbstractTractionHttpServlet() {
	    private static final long serialVersionUID = 8014749832797260752L;
	};

	private URLspec originalUrl;
	private User_ user;
	private String requestId;
	private String method = DEFAULT_METHOD;
	private HttpServletRequestPayload input;
	private Servlet servlet;
	private List<Cookie> initialCookies;
	private HttpHeaderCollection headers;
	private EventContext eventContext;
	private Function<TractionRequest, ? extends FormParser> formParserCreator;
	private AuthProvider auth;
	private OutputStream resOut;
	/**
	 * Set by the first successful build() so that a builder yields at most one request.
	 */
	private boolean used;

	/**
	 * Defaults are an empty URLspec, no cookies and an empty header collection; the method starts
	 * as GET and input stays null until withInput is called.
	 */
	private Builder() {
	    this.originalUrl = new URLspec();
	    this.initialCookies = ImmutableList.of();
	    this.headers = HttpHeaderCollection.createEmptyInstance();
	}

	/**
	 * Replacing the URLspec re-applies any user set earlier, so withUrl and withUser give the same
	 * result in either order.
	 */
	public final Builder withUrl(URLspec url) {
	    originalUrl = ObjectsUtil.defaultIfNull(url, URLspec::new);
	    if (this.user != null) {
		originalUrl.setUser(this.user);
	    }
	    return this;
	}

	public final Builder withUser(User_ user) {
	    // A null user fails at once with a NullPointerException naming "User", rather than later
	    // in build().
	    Objects.requireNonNull(user, "User");
	    this.user = user;
	    this.originalUrl.setUser(user);
	    return this;
	}

	/**
	 * Null, empty or whitespace-only IDs are replaced by a freshly generated one.
	 */
	public final Builder withRequestId(String requestId) {
	    if (StringUtils.isBlank(requestId)) {
		this.requestId = createRequestId();
	    } else {
		this.requestId = requestId;
	    }
	    return this;
	}

	/**
	 * Null or blank methods reset to GET, so the method is never empty.
	 */
	public final Builder withMethod(String method) {
	    if (!StringUtils.isBlank(method)) {
		this.method = method;
	    } else {
		this.method = DEFAULT_METHOD;
	    }
	    return this;
	}

	/**
	 * A null payload becomes HttpServletRequestPayload.NONE.
	 */
	public final Builder withInput(HttpServletRequestPayload input) {
	    this.input = ObjectUtils.getIfNull(input, HttpServletRequestPayload.NONE);
	    return this;
	}

	public final Builder withServlet(HttpServlet servlet) {
	    this.servlet = ObjectUtils.getIfNull(servlet, NO_SERVLET);
	    return this;
	}

	public final Builder withInitialCookies(Collection<? extends Cookie> cookies) {
	    // Guava's copyOf takes a snapshot, so later changes to the caller's collection do not
	    // reach the request; it throws NullPointerException for a null collection or element.
	    this.initialCookies = ImmutableList.copyOf(cookies);
	    return this;
	}

	public final Builder withHeaders(HttpHeaderCollection headers) {
	    this.headers = ObjectsUtil.defaultIfNull(headers, HttpHeaderCollection::createEmptyInstance);
	    return this;
	}

	public final Builder withEventContext(EventContext eventContext) {
	    this.eventContext = eventContext;
	    return this;
	}

	public final Builder withFormParserCreator(
		Function<TractionRequest, ? extends FormParser> formParserCreator) {
	    this.formParserCreator = formParserCreator;
	    return this;
	}

	public final Builder withAuthProvider(AuthProvider auth) {
	    this.auth = auth;
	    return this;
	}

	public final Builder withResponseOutputStream(OutputStream resOut) {
	    this.resOut = resOut;
	    return this;
	}

	/**
	 * A missing user is checked before reuse, so a build() that fails for lack of a user leaves
	 * the builder usable.
	 */
	public final NoHttpServletRequest build() {
	    if (this.user == null) {
		throw new IllegalStateException("A user is required to set up this request instance.");
	    } else if (this.used) {
		throw new IllegalStateException("This builder has already been used to create a request.");
	    } else {
		this.used = true;
		// The URI is resolved here, at build time, from the URLspec as it stands then.
		var req = new NoHttpServletRequest(getURI(originalUrl), originalUrl, method, headers, user, requestId, servlet,
			resOut, formParserCreator, auth);
		// Only a payload given through withInput replaces the NONE that the constructor sets.
		if (input != null) {
		    req.input = input;
		}
		req.cookies.addAll(this.initialCookies);
		if (eventContext != null) {
		    req.setEventContext(eventContext);
		}
		return req;
	    }
	}

    }

    /**
     * Attributes live only on this object and are never forwarded elsewhere; HashMap gives no name
     * order.
     */
    private final Map<String, Object> attrs = new HashMap<>();
    private final User_ user;
    private final ArrayList<Cookie> cookies = new ArrayList<>();
    private final URLspec originalUrl;
    /**
     * Replaced whenever modifyRequest runs; createDataParser hands out this same instance.
     */
    private NoDataParser params;
    private final NoHttpServletResponse res;
    /**
     * Not final, because modifyRequest and onDataParserModified swap in a URI with a new query.
     */
    private URI reqUri;
    private final String method;
    private HttpServletRequestPayload input;
    private final Servlet servlet;
    private final HttpHeaderCollection headers;
    private final String requestId;
    private final Function<TractionRequest, ? extends FormParser> formParserCreator;
    private final AuthProvider auth;
    /**
     * Created lazily by getPort and cached from then on.
     */
    private CServerPort port;
    /**
     * Created lazily and cached, so every caller on this request sees the same date unless
     * setToday replaces it.
     */
    private Date today;

    private NoHttpServletRequest(URI reqUri, URLspec originalUrl, String method, HttpHeaderCollection headers,
	    User_ user, String requestId, Servlet servlet, OutputStream resOut, Function<TractionRequest, ? extends FormParser> formParserCreator,
	    AuthProvider auth) {
	super(false);
	this.reqUri = reqUri;
	this.originalUrl = originalUrl;
	this.headers = headers;
	this.user = user;
	this.requestId = requestId;
	// The parser is built from the query of the resolved URI, not from the URLspec's own parameter
	// list.
	this.params = new NoDataParser(this, reqUri);
	this.method = method;
	this.input = HttpServletRequestPayload.NONE;
	this.servlet = servlet;
	this.formParserCreator = formParserCreator;
	this.auth = auth;

	// The response is created last, once all fields of this request have been assigned.
	res = NoHttpServletResponse.createInstance(this, resOut);
    }

    @Override
    public Object getAttribute(String name) {
	return attrs.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
	return Iterators.asEnumeration(attrs.keySet().iterator());
    }

    @Override
    public String getCharacterEncoding() {
	return Encoding.getInternalEncoding();
    }

    @Override
    public void setCharacterEncoding(String encoding) {
	throw new UnsupportedOperationException();
    }

    @Override
    public int getContentLength() {
	return 0;
    }

    @Override
    public long getContentLengthLong() {
	return 0;
    }

    @Override
    public String getContentType() {
	return input.getContentType();
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
	return input.getStream();
    }

    @Override
    public String getParameter(String name) {
	// Reads the URLspec given to the builder, the same object setParameter writes to.
	return originalUrl.getParam(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
	return Collections.enumeration(originalUrl.getPropertyNames());
    }

    @Override
    public final String[] getParameterValues(String name) {
	return originalUrl.getParamValues(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
	// A fresh map is built on each call, so changes to it do not touch the request.
	Map<String, String[]> map = new HashMap<String, String[]>();
	for (String name : originalUrl.getPropertyNames()) {
	    map.put(name, originalUrl.getParamValues(name));
	}
	return map;
    }

    @Override
    public String getProtocol() {
	return reqUri.getScheme();
    }

    @Override
    public String getScheme() {
	return reqUri.getScheme();
    }

    @Override
    public String getServerName() {
	return reqUri.getHost();
    }

    @Override
    public int getServerPort() {
	return UrlUtil.getEffectivePort(reqUri);
    }

    @Override
    public BufferedReader getReader() throws IOException {
	return input.getReader();
    }

    @Override
    public String getRemoteAddr() {
	return null;
    }

    @Override
    public String getRemoteHost() {
	return null;
    }

    @Override
    public void setAttribute(String name, Object value) {
	attrs.put(name, value);
    }

    @Override
    public void removeAttribute(String name) {
	attrs.remove(name);
    }

    @Override
    public Locale getLocale() {
	// Taken from thread-local data, so the result depends on the calling thread; getLocales wraps
	// this single value.
	return ThreadLocalData.getLocale().getLocale();
    }

    @Override
    public Enumeration<Locale> getLocales() {
	return Collections.enumeration(Collections.singleton(getLocale()));
    }

    @Override
    public boolean isSecure() {
	// True only when the resolved URI's scheme is exactly "https".
	return "https".equals(getScheme());
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
	return null;
    }

    @SuppressWarnings("deprecation")
    public String getRealPath(String name) {
	return WebServer.getRealPath(name);
    }

    @Override
    public int getRemotePort() {
	return 0;
    }

    @Override
    public String getLocalName() {
	return null;
    }

    @Override
    public String getLocalAddr() {
	return null;
    }

    @Override
    public int getLocalPort() {
	return 0;
    }

    @Override
    public ServletContext getServletContext() {
	// A null servlet or servlet config yields null instead of an exception.
	ServletConfig config = servlet == null ? null : servlet.getServletConfig();
	return config == null ? null : config.getServletContext();
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
	throw new UnsupportedOperationException();
    }

    @Override
    public AsyncContext startAsync(ServletRequest request, ServletResponse response) throws IllegalStateException {
	throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAsyncStarted() {
	return false;
    }

    @Override
    public boolean isAsyncSupported() {
	return false;
    }

    @Override
    public AsyncContext getAsyncContext() {
	return null;
    }

    @Override
    public DispatcherType getDispatcherType() {
	return DispatcherType.REQUEST;
    }

    @Override
    public boolean isSelfInduced() {
	return true;
    }

    @Override
    public String getRemoteIpAddress() {
	return null;
    }

    @Override
    public String getAuthType() {
	return null;
    }

    @Override
    public Cookie[] getCookies() {
	// Returns a new array, so callers cannot change the stored cookie list through it.
	return cookies.toArray(new Cookie[cookies.size()]);
    }

    @Override
    public long getDateHeader(String name) {
	// A header that is missing, or that does not parse with the HTTP date format, gives 0.
	String value = getHeader(name);
	if (value != null) {
	    try {
		return DateFormats.getHttpDateFormat().parse(value).getTime();
	    } catch (ParseException e) {
		// unparsable dates are treated like a missing header
	    }
	}
	return 0L;
    }

    @Override
    public String getHeader(String name) {
	return headers.getFirstValue(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
	return Iterators.asEnumeration(headers.getValues(name).iterator());
    }

    @Override
    public Enumeration<String> getHeaderNames() {
	// Names follow header order with repeats removed, so two Set-Cookie entries yield one name.
	return Iterators.asEnumeration(headers.all().stream() //
		.map(HttpHeaderCollection.Header::getName) //
		.distinct() //
		.iterator() //
	);
    }

    @Override
    public int getIntHeader(String name) {
	// A missing or non-numeric value falls back to -1.
	return NativeTypeConversion.stringToInt(getHeader(name), -1);
    }

    @Override
    public String getMethod() {
	return method;
    }

    @Override
    public String getQueryString() {
	return reqUri.getQuery();
    }

    @Override
    public String getRemoteUser() {
	return null;
    }

    @Override
    public boolean isUserInRole(String role) {
	return false;
    }

    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
	return false;
    }

    public void login(String username, String password) throws ServletException {
    }

    public void logout() throws ServletException {
    }

    @Override
    public Collection<Part> getParts() throws IOException, ServletException {
	return null;
    }

    @Override
    public Part getPart(String name) throws IOException, ServletException {
	return null;
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
	return null;
    }

    @Override
    public String getRequestID() {
	return requestId;
    }

    @Override
    public final CServerPort getPort() {
	// A placeholder port with number 0 is created on first use and reused for every later call.
	if (null == port) {
	    port = ServerPort.createPlaceholderInstance(0);
	}
	return port;
    }

    @Override
    protected String getRawRequestURI() {
	// The raw values below all come from the current reqUri, so they change after modifyRequest.
	return reqUri.toString();
    }

    @Override
    protected String getRawPathInfo() {
	return reqUri.getRawPath();
    }

    @Override
    protected String getRawPathTranslated() {
	return reqUri.getRawPath();
    }

    @Override
    protected String getRawServletPath() {
	return reqUri.getRawPath();
    }

    @Override
    public long getBytesRead() {
	return input.bytesRead();
    }

    @Override
    public NoHttpServletResponse getResponse() {
	return res;
    }

    @Override
    public Date getTodaysDate() {
	if (null == today) {
	    today = new Date();
	}
	return today;
    }

    @Override
    public ServletConfig getServletConfig() {
	return servlet.getServletConfig();
    }

    @Override
    public Servlet getServlet() {
	return servlet;
    }

    @Override
    public void setParameter(String name, String value) {
	originalUrl.setParam(name, value);
    }

    @Override
    public void setRequestHeader(String name, String value) {
	// The header collection is the one passed to the builder, not a copy, so the change is visible
	// to whoever holds that object.
	headers.set(name, value);
    }

    @Override
    public void modifyRequest(String url) {
	// URI.create throws IllegalArgumentException for malformed input, and a relative URL is stored
	// unresolved.
	this.reqUri = URI.create(url);
	// The parser must be rebuilt and handed to the base class through setDataParser; otherwise the
	// old query's values would stay in effect.
	this.params = new NoDataParser(this, reqUri);
	setDataParser(params);
    }

    @Override
    public void modifyRequest(Map<String, String> parameters) {
	this.params = new NoDataParser(this, parameters);
	this.reqUri = replaceQuery(reqUri, UrlUtil.getQueryString(parameters));
	setDataParser(params);
    }

    @Override
    public void setDisableKeepalive(boolean disableKeepalive) {
	// Passing false does nothing, so a Connection: close header already set stays on the response.
	if (disableKeepalive) {
	    res.setHeader("Connection", "close");
	}
    }

    @Override
    public ViewActionHandler loadViewActionHandler(Context_ ctx) {
	return null;
    }

    // Few additional methods //

    public final void setToday(Date today) {
	this.today = today;
    }

    public final void addCookie(Cookie cookie) {
	this.cookies.add(cookie);
    }

    // Methods for the 'real' implementation //

    @Override
    protected boolean useRealSession() {
	// The session methods below fit this: with no container behind the request, each either throws
	// UnsupportedOperationException or reports that there is no requested session.
	return false;
    }

    @Override
    protected HttpSession getRealSession() {
	throw new UnsupportedOperationException();
    }

    @Override
    protected HttpSession getRealSession(boolean create) {
	throw new UnsupportedOperationException();
    }

    @Override
    protected String getRealRequestedSessionId() {
	throw new UnsupportedOperationException();
    }

    @Override
    protected boolean isRealRequestedSessionIdFromCookie() {
	return false;
    }

    @Override
    protected boolean isRealRequestedSessionIdFromUrl() {
	return false;
    }

    @Override
    protected boolean isRealRequestedSessionIdFromURL() {
	return false;
    }

    @Override
    protected boolean isRealRequestedSessionIdValid() {
	return false;
    }

    @Override
    protected String changeRealSessionId() {
	throw new UnsupportedOperationException();
    }

    @Override
    protected DataParser createDataParser() {
	// Returns the parser built in the constructor or by the latest modifyRequest, so the base
	// class and this class share one instance.
	return this.params;
    }

    @Override
    protected FormParser loadFormParser() {
	// A creator given to the builder wins; otherwise the base class loads its usual form parser.
	if (this.formParserCreator == null) {
	    return super.loadFormParser();
	} else {
	    return this.formParserCreator.apply(this);
	}
    }

    @Override
    protected AuthProvider loadAuthProvider() {
	// A provider given to the builder wins; otherwise the base class's provider is used.
	if (this.auth == null) {
	    return super.loadAuthProvider();
	} else {
	    return this.auth;
	}
    }

    @Override
    protected LogLevel getDefaultLogLevel() {
	return LogLevel.NONE;
    }

    /**
     * Rebuilds reqUri's query from the parser's current values in map order, so getQueryString and
     * the raw URI stay in step with parameter changes.
     */
    @Override
    protected void onDataParserModified() {
	// re-create the original all-params-URL from the params
	LinkedHashMap<String, String> map = new LinkedHashMap<>();
	for (Map.Entry<String, String> param : params.asMap().entrySet()) {
	    String name = param.getKey();
	    // The suffix check is case-sensitive, so with params a=1 and a__escaped=x only a=1 reaches
	    // the rebuilt query.
	    if (!Strings.CS.endsWith(name, "__escaped")) {
		map.put(name, param.getValue());
	    }
	}
	this.reqUri = replaceQuery(reqUri, UrlUtil.getQueryString(map));
    }

    private static URI replaceQuery(URI uri, String query) {
	StringBuilder sb = new StringBuilder();
	if (uri.getScheme() != null) {
	    sb.append(uri.getScheme()).append(':');
	}
	if (uri.getRawAuthority() != null) {
	    sb.append("//").append(uri.getRawAuthority());
	}
	if (uri.getRawPath() != null) {
	    sb.append(uri.getRawPath());
	}
	// A '?' is always written, so an empty query leaves a trailing '?'. The query is inserted as
	// given, so it must already be encoded or URI.create throws IllegalArgumentException.
	sb.append('?').append(query);
	if (uri.getRawFragment() != null) {
	    sb.append('#').append(uri.getRawFragment());
	}
	return URI.create(sb.toString());
    }

}
