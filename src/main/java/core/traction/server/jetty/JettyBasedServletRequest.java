package core.traction.server.jetty;

import tsi.http.CookieUtil;
import core.traction.server.RecursiveRequestContext;
import core.traction.server.WebServer;
import core.traction.server.WebServerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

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
import javax.servlet.http.HttpServletMapping;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.eclipse.jetty.http.DateParser;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

import tsi.admin.security.CServerPort;
import tsi.http.TsiServletRequest;

/**
 * The request object of every HTTP request that reaches a {@link TractionServletHolder}. It wraps the
 * servlet request handed in by Jetty and passes the work to it, while keeping the top-level Jetty
 * Request for what the servlet interface does not expose (arrival time, bytes read).
 * <p>
 * Parameters, headers and the request path can be changed for the rest of the request
 * ({@link #setParameter}, {@link #setRequestHeader}, {@link #modifyRequest}); the changes live in
 * this object only and are never written back to Jetty's request.
 */
public class JettyBasedServletRequest extends TsiServletRequest {

	private final Request baseRequest;
	private final HttpServletRequest httpRequest;
	private final JettyBasedServletResponse response;
	private final Servlet servlet;
	private final CServerPort port;
	private final String requestId;
	private final RecursiveRequestContext recursive;

	/**
	 * Parameters replacing those of the wrapped request, or null while none were changed.
	 */
	private Map<String, String[]> parameters = null;

	/**
	 * Headers set on this request; a null value hides the wrapped request's header of that name.
	 */
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/**
	 * Set once {@link #modifyRequest(String)} has given this request a new path and query.
	 */
	private boolean pathModified = false;
	private String requestUri = null;
	private String servletPath = null;
	private String pathInfo = null;
	private boolean queryModified = false;
	private String queryString = null;

	public JettyBasedServletRequest(Request baseRequest, HttpServletRequest httpRequest, JettyBasedServletResponse response,
			Servlet servlet, CServerPort port, String requestId, RecursiveRequestContext recursive) {
		// A WebDAV PUT keeps its body for the WebDAV servlet; the others parse an uploaded PUT.
		super(!WebServerUtils.isWebdavServlet(servlet));
		this.baseRequest = baseRequest;
		this.httpRequest = httpRequest;
		this.response = response;
		this.servlet = servlet;
		this.port = port;
		this.requestId = requestId;
		this.recursive = recursive;

		// A recursive request carries on the event context of the request that started it.
		if (recursive != null && recursive.getEventContext() != null) {
			setEventContext(recursive.getEventContext());
		}
	}

	// TsiServletRequest / TractionRequest

	@Override
	public String getRequestID() {
		return requestId;
	}

	@Override
	public CServerPort getPort() {
		return port;
	}

	@Override
	public long getBytesRead() {
		return baseRequest.getHttpInput().getContentReceived();
	}

	@Override
	public JettyBasedServletResponse getResponse() {
		return response;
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
	public Date getTodaysDate() {
		// The time Jetty received the request, so all calls during one request agree.
		return new Date(baseRequest.getTimeStamp());
	}

	/**
	 * Requests that the server sends to itself (recursive requests) are self-induced.
	 */
	@Override
	public boolean isSelfInduced() {
		return recursive != null;
	}

	@Override
	public String getRemoteIpAddress() {
		return httpRequest.getRemoteAddr();
	}

	@Override
	public void setParameter(String name, String value) {
		Map<String, String[]> params = getParametersForUpdate();
		if (value == null) {
			params.remove(name);
		} else {
			params.put(name, new String[] { value });
		}
	}

	@Override
	public void setRequestHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Gives this request the path and the query parameters of the given URL (absolute, or relative to
	 * this server), then rebuilds the data parser from them.
	 */
	@Override
	public void modifyRequest(String url) {
		URI uri = URI.create(url);
		String path = uri.getRawPath();
		if (path != null && !path.isEmpty()) {
			String oldServletPath = getRawServletPath();
			this.requestUri = path;
			// The same servlet handles the new path: keep its servlet path if the new path lies under it.
			if (oldServletPath != null && !oldServletPath.isEmpty() && !oldServletPath.equals("/") && path.startsWith(oldServletPath)) {
				String rest = path.substring(oldServletPath.length());
				this.servletPath = oldServletPath;
				this.pathInfo = rest.isEmpty() ? null : rest;
			} else {
				this.servletPath = path;
				this.pathInfo = null;
			}
			this.pathModified = true;
		}

		MultiMap<String> query = new MultiMap<>();
		if (uri.getRawQuery() != null) {
			UrlEncoded.decodeUtf8To(uri.getRawQuery(), query);
		}
		this.parameters = new LinkedHashMap<>(query.toStringArrayMap());
		this.queryString = uri.getRawQuery();
		this.queryModified = true;

		setDataParser(createDataParser());
	}

	/**
	 * Replaces all parameters of this request by the given ones, then rebuilds the data parser.
	 */
	@Override
	public void modifyRequest(Map<String, String> parameters) {
		MultiMap<String> query = new MultiMap<>();
		Map<String, String[]> params = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			if (e.getKey() != null && e.getValue() != null) {
				params.put(e.getKey(), new String[] { e.getValue() });
				query.add(e.getKey(), e.getValue());
			}
		}
		this.parameters = params;
		this.queryString = query.isEmpty() ? null : UrlEncoded.encode(query, UrlEncoded.ENCODING, false);
		this.queryModified = true;

		setDataParser(createDataParser());
	}

	@Override
	public void setDisableKeepalive(boolean disableKeepalive) {
		// Jetty closes the connection after a response carrying this header.
		if (disableKeepalive) {
			response.setHeader("Connection", "close");
		}
	}

	@Override
	protected String getRawRequestURI() {
		return pathModified ? requestUri : httpRequest.getRequestURI();
	}

	@Override
	protected String getRawPathInfo() {
		return pathModified ? pathInfo : httpRequest.getPathInfo();
	}

	@Override
	protected String getRawPathTranslated() {
		if (pathModified) {
			return pathInfo == null ? null : WebServer.getRealPath(pathInfo);
		}
		return httpRequest.getPathTranslated();
	}

	@Override
	protected String getRawServletPath() {
		return pathModified ? servletPath : httpRequest.getServletPath();
	}

	// Sessions of the servlet container

	@Override
	protected HttpSession getRealSession() {
		return httpRequest.getSession();
	}

	@Override
	protected HttpSession getRealSession(boolean create) {
		return httpRequest.getSession(create);
	}

	@Override
	protected String getRealRequestedSessionId() {
		return httpRequest.getRequestedSessionId();
	}

	@Override
	protected boolean isRealRequestedSessionIdFromCookie() {
		return httpRequest.isRequestedSessionIdFromCookie();
	}

	@Override
	@SuppressWarnings("deprecation")
	protected boolean isRealRequestedSessionIdFromUrl() {
		return httpRequest.isRequestedSessionIdFromUrl();
	}

	@Override
	protected boolean isRealRequestedSessionIdFromURL() {
		return httpRequest.isRequestedSessionIdFromURL();
	}

	@Override
	protected boolean isRealRequestedSessionIdValid() {
		return httpRequest.isRequestedSessionIdValid();
	}

	@Override
	protected String changeRealSessionId() {
		return httpRequest.changeSessionId();
	}

	// Parameters

	@Override
	public String getParameter(String name) {
		if (parameters == null) {
			return httpRequest.getParameter(name);
		}
		String[] values = parameters.get(name);
		return (values == null || values.length == 0) ? null : values[0];
	}

	@Override
	public Enumeration<String> getParameterNames() {
		if (parameters == null) {
			return httpRequest.getParameterNames();
		}
		return Collections.enumeration(new ArrayList<>(parameters.keySet()));
	}

	@Override
	public String[] getParameterValues(String name) {
		if (parameters == null) {
			return httpRequest.getParameterValues(name);
		}
		String[] values = parameters.get(name);
		return values == null ? null : values.clone();
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (parameters == null) {
			return httpRequest.getParameterMap();
		}
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public String getQueryString() {
		return queryModified ? queryString : httpRequest.getQueryString();
	}

	// Headers

	@Override
	public String getHeader(String name) {
		if (headers.containsKey(name)) {
			return headers.get(name);
		}
		return httpRequest.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		if (headers.containsKey(name)) {
			String value = headers.get(name);
			return value == null ? Collections.emptyEnumeration() : Collections.enumeration(Collections.singletonList(value));
		}
		return httpRequest.getHeaders(name);
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		Set<String> names = new LinkedHashSet<>();
		Enumeration<String> e = httpRequest.getHeaderNames();
		while (e != null && e.hasMoreElements()) {
			String name = e.nextElement();
			if (!headers.containsKey(name)) {
				names.add(name);
			}
		}
		for (Map.Entry<String, String> h : headers.entrySet()) {
			if (h.getValue() != null) {
				names.add(h.getKey());
			}
		}
		return Collections.enumeration(names);
	}

	@Override
	public int getIntHeader(String name) {
		if (headers.containsKey(name)) {
			String value = headers.get(name);
			return value == null ? -1 : Integer.parseInt(value.trim());
		}
		return httpRequest.getIntHeader(name);
	}

	@Override
	public long getDateHeader(String name) {
		if (headers.containsKey(name)) {
			String value = headers.get(name);
			if (value == null) {
				return -1L;
			}
			long date = DateParser.parseDate(value);
			if (date == -1L) {
				throw new IllegalArgumentException("Cannot convert date: " + value);
			}
			return date;
		}
		return httpRequest.getDateHeader(name);
	}

	// Everything else is passed to the wrapped request.

	@Override
	public String getMethod() {
		return httpRequest.getMethod();
	}

	@Override
	public String getAuthType() {
		return httpRequest.getAuthType();
	}

	/** The cookies as the program wrote them (base64-packed values decoded); a request without cookies gives an empty array. */
	@Override
	public Cookie[] getCookies() {
		return CookieUtil.getRequestCookies(httpRequest.getCookies());
	}

	@Override
	public String getRemoteUser() {
		return httpRequest.getRemoteUser();
	}

	@Override
	public boolean isUserInRole(String role) {
		return httpRequest.isUserInRole(role);
	}

	@Override
	public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
		return httpRequest.authenticate(response);
	}

	@Override
	public void login(String username, String password) throws ServletException {
		httpRequest.login(username, password);
	}

	@Override
	public void logout() throws ServletException {
		httpRequest.logout();
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		return httpRequest.getParts();
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		return httpRequest.getPart(name);
	}

	@Override
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
		return httpRequest.upgrade(handlerClass);
	}

	@Override
	public HttpServletMapping getHttpServletMapping() {
		return httpRequest.getHttpServletMapping();
	}

	@Override
	public Map<String, String> getTrailerFields() {
		return httpRequest.getTrailerFields();
	}

	@Override
	public boolean isTrailerFieldsReady() {
		return httpRequest.isTrailerFieldsReady();
	}

	@Override
	public Object getAttribute(String name) {
		return httpRequest.getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return httpRequest.getAttributeNames();
	}

	@Override
	public void setAttribute(String name, Object value) {
		httpRequest.setAttribute(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		httpRequest.removeAttribute(name);
	}

	@Override
	public String getCharacterEncoding() {
		return httpRequest.getCharacterEncoding();
	}

	@Override
	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
		httpRequest.setCharacterEncoding(encoding);
	}

	@Override
	public int getContentLength() {
		return httpRequest.getContentLength();
	}

	@Override
	public long getContentLengthLong() {
		return httpRequest.getContentLengthLong();
	}

	@Override
	public String getContentType() {
		return httpRequest.getContentType();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		return httpRequest.getInputStream();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		return httpRequest.getReader();
	}

	@Override
	public String getProtocol() {
		return httpRequest.getProtocol();
	}

	@Override
	public String getScheme() {
		return httpRequest.getScheme();
	}

	@Override
	public String getServerName() {
		return httpRequest.getServerName();
	}

	@Override
	public int getServerPort() {
		return httpRequest.getServerPort();
	}

	@Override
	public String getRemoteAddr() {
		return httpRequest.getRemoteAddr();
	}

	@Override
	public String getRemoteHost() {
		return httpRequest.getRemoteHost();
	}

	@Override
	public int getRemotePort() {
		return httpRequest.getRemotePort();
	}

	@Override
	public String getLocalName() {
		return httpRequest.getLocalName();
	}

	@Override
	public String getLocalAddr() {
		return httpRequest.getLocalAddr();
	}

	@Override
	public int getLocalPort() {
		return httpRequest.getLocalPort();
	}

	@Override
	public Locale getLocale() {
		return httpRequest.getLocale();
	}

	@Override
	public Enumeration<Locale> getLocales() {
		return httpRequest.getLocales();
	}

	@Override
	public boolean isSecure() {
		return httpRequest.isSecure();
	}

	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		return httpRequest.getRequestDispatcher(path);
	}

	@Override
	@SuppressWarnings("deprecation")
	public String getRealPath(String path) {
		return WebServer.getRealPath(path);
	}

	@Override
	public ServletContext getServletContext() {
		return httpRequest.getServletContext();
	}

	@Override
	public AsyncContext startAsync() throws IllegalStateException {
		return httpRequest.startAsync(this, response);
	}

	@Override
	public AsyncContext startAsync(ServletRequest request, ServletResponse response) throws IllegalStateException {
		return httpRequest.startAsync(request, response);
	}

	@Override
	public boolean isAsyncStarted() {
		return httpRequest.isAsyncStarted();
	}

	@Override
	public boolean isAsyncSupported() {
		return httpRequest.isAsyncSupported();
	}

	@Override
	public AsyncContext getAsyncContext() {
		return httpRequest.getAsyncContext();
	}

	@Override
	public DispatcherType getDispatcherType() {
		return httpRequest.getDispatcherType();
	}

	// Private methods

	/**
	 * @return the parameter map that setParameter changes, first copied from the wrapped request
	 */
	private final Map<String, String[]> getParametersForUpdate() {
		if (parameters == null) {
			parameters = new LinkedHashMap<>(httpRequest.getParameterMap());
		}
		return parameters;
	}
}
