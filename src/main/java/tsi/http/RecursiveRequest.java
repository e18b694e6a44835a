package tsi.http;

import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.journal.atom.User_;
import core.traction.server.RecursiveRequestContext;
import core.traction.server.WebServer;
import core.traction.server.WebServerUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthProvider;
import tsi.module.TractionModuleServlet;
import tsi.view.URLspec;

/**
 * A request to a resource in-server. It is used to build a 
 * {@link NoHttpServletRequest} object. Note that although this is not an actual 
 * HTTP request nor an HTTP servlet request, Traction makes it look that way for 
 * the application.
 * <p>
 * To execute the request and get back the response, use {@link #run()}.
 * The context created while running is available from {@link #getContext()}.
 * 
 */
public final class RecursiveRequest {
    
    /**
     * HTTP request protocols.
     */
    public enum RequestProtocol {
        // oldest first
        ZERO_9(0, 9),
        /**
         * Constants are listed oldest first, so ordinal order follows protocol age.
         */
        ONE_0(1, 0),
        ONE_1(1, 1),
        TWO_0(2, 0),
        THREE_0(3, 0);
        
        public final int majorVersion;
        public final int minorVersion;
        
        private RequestProtocol(final int majorVersion, final int minorVersion) {
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }
        
        /**
         * {@inheritDoc}.
         * <p>
         * 
         * Example: "HTTP/2.0" or "HTTP/0.9"
         * 
         * @return The request protocol representation; not null.
         */
        @Override
        public String toString() {
            // For example, TWO_0 prints as "HTTP/2.0".
            return "HTTP/" + this.majorVersion + "." + this.minorVersion; 
        }
    }
    
    /**
     * @param uriSpec The URI spec in question.
     * @param requestId The request ID, which must not be null; this is used for
     * logging.
     * @param user The user in question; this must not be null.
     * @return A new RecursiveRequest instance, which is not null.
     */
    public static final RecursiveRequest createInstance(final String uriSpec,
            final String requestId,
            final User_ user) {
        return createInstance(uriSpec, null, requestId, null, user);
    }    
    
    /**
     * @param uriSpec The URI spec in question; not null. This
     * may contain a query string.
     * @param headers The map of request headers, or null for default headers.
     * @param requestId The request ID, which must not be null; this is used for
     * logging.
     * @param user The user in question; this must not be null.
     * @return A new RecursiveRequest instance, which is not null.
     */
    public static final RecursiveRequest createInstance(final String uriSpec,
            final HttpHeaderCollection headers,
            final String requestId,
            final User_ user) {
        return createInstance(uriSpec, headers, requestId, null, user);
    }
    
    /**
     * @param uriSpec The URI spec in question; not null. This
     * may contain a query string.
     * @param headers The map of request headers, or null for default headers.
     * @param requestId The request ID, which must not be null; this is used for
     * logging.
     * @param eventContext the callback, event, or API context from which
     * this recursive request will be derived, or null.
     * @param user The user in question; this must not be null.
     * @return A new RecursiveRequest instance, which is not null.
     */
    public static final RecursiveRequest createInstance(final String uriSpec,
            final HttpHeaderCollection headers,
            final String requestId,
            final EventContext eventContext,
            final User_ user) {
        return createInstance(null, uriSpec, headers, requestId, null, eventContext, user, null);
    }
    
    /**
     * @param method The HTTP method as a string, or null (in which case GET
     * is defaulted).
     * @param uriSpec The URI spec in question; not null. This
     * may contain a query string. 
     * @param headers The collection of request headers, or null.
     * @param requestId The request ID, which must not be null; this is used for
     * logging.
     * @param eventContext the callback, event, or API context from which
     * this recursive request will be derived, or null.
     * @param out The OutputStream that the response is written to. This may be
     * null, in which case a null output stream will be used.
     * @param user The user in question; this must not be null.
     * @param content Request content to provide, or null. This corresponds
     * to the message payload.
     * @return A new RecursiveRequest instance, which is not null.
     */
    public static final RecursiveRequest createInstance(
            final String method,
            final String uriSpec,
            final HttpHeaderCollection headers,
            final String requestId,
            final OutputStream out,
            final EventContext eventContext,
            final User_ user,
            final HttpServletRequestPayload content) {
        
        // check the core required values
        Objects.requireNonNull(user, "User");
        // User, URI spec and request ID are checked before headers are touched, so a failed check
        // leaves a caller's headers unchanged.
        Objects.requireNonNull(uriSpec, "URI spec");
        Objects.requireNonNull(requestId, "request ID");
        
        // critical headers
        HttpHeaderCollection finalHeaders;
        if (headers == null) {
            finalHeaders = createDefaultHeaders(null, requestId);
        } else {
            // The caller's collection is changed in place: Host is forced, and missing defaults
            // are added.
            finalHeaders = headers;
            applyRequiredAndDefaultHeaders(finalHeaders, requestId);
        }
        
        URLspec url;
        
        try {
            // A malformed URI becomes an unchecked exception that names the spec and the user.
            url = new URLspec(uriSpec, true, false);
        } catch (final MalformedURLException ex) {
            throw new TractionRuntimeException("Can't create recursive request for " + uriSpec + " as " + user + ".", ex);
        }
        
        return new RecursiveRequest(
                ObjectUtils.getIfNull(method, "GET"),
                uriSpec,
                url,
                finalHeaders,
                requestId,
                ObjectsUtil.defaultIfNull(out, OutputStream::nullOutputStream),
                eventContext,
                user,
                content);
    }
    
    /**
     * @param userAgentName The User-Agent header value, which can be null.
     * @param reqUuid The X-Request-ID, or null.
     * @return The default headers.
     */
    public static final HttpHeaderCollection createDefaultHeaders(
            final String userAgentName, 
            final String reqUuid) {
        // Blank values fall back, for example a null agent gives "teampage" and a null ID gives
        // "-". The map comes from Map.of, so a key cannot be repeated.
        return HttpHeaderCollection.createInstance(
                Map.of(
                        "User-Agent", List.of(StringUtils.defaultIfBlank(userAgentName, "teampage")),
                        "X-Request-ID", List.of(StringUtils.defaultIfBlank(reqUuid, "-")),
                        "Host", List.of("127.0.0.1")));
    }
    
    /**
     * @param headers The HTTP header collection, which must not be null.
     * @param reqUuid The X-Request-ID, or null.
     */
    public static final void applyRequiredAndDefaultHeaders(
            final HttpHeaderCollection headers,
            final String reqUuid) {
        // Existing User-Agent and X-Request-ID values are kept, but Host is always overwritten to
        // the loopback address.
        if (headers.getFirstValue("User-Agent") == null) {
            headers.set("User-Agent", "teampage");
        }
        if (headers.getFirstValue("X-Request-ID") == null) {
            headers.set("X-Request-ID", StringUtils.defaultIfBlank(reqUuid, "-"));
        }
        headers.set("Host", "127.0.0.1");
    }
    
    /**
     * @return The default headers.
     */
    public static final HttpHeaderCollection createDefaultHeaders() {
        return createDefaultHeaders(null, null);
    }
    
    /*
     * Instance fields.
     */
    
    /**
     * The URI spec (path and, optionally, query string). This is used for
     * logging messages.
     */
    private final String uriSpec;
    private final String method;
    /**
     * Not final because setRequestProtocol may change it before run.
     */
    private RequestProtocol requestProtocol; // default is set in constructor
    private final HttpHeaderCollection headers;
    private final URLspec url;
    private final HttpServletRequestPayload content;
    
    /**
     * The request ID, used for logging.
     */
    private final String requestId;
    private final User_ user;
    private final OutputStream out;
    private final EventContext eventContext;
    
    /*
     * Optional settings.
     */
    
    private Function<TractionRequest, ? extends FormParser> formParserCreator;
    private AuthProvider auth;
    private HttpServlet servlet;
    private RecursiveRequestContext reqCtx;
    
    private RecursiveRequest(
            final String method,
            final String uriSpec,
            final URLspec url,
            final HttpHeaderCollection headers, 
            final String requestId,
            final OutputStream out, 
            final EventContext eventContext,
            final User_ user,
            final HttpServletRequestPayload content) {
        this.requestProtocol = RequestProtocol.ONE_1; // set default
        this.method = method;
        this.uriSpec = uriSpec;
        this.url = url;
        this.headers = headers;
        this.requestId = requestId;
        this.out = out;
        this.eventContext = eventContext;
        this.user = user;
        this.content = content;
    }
    
    /**
     * Generates the string description that's used in logging. This uses the
     * {@link #url} field and not {@link #getUriSpec()}.
     * @return The default string description; never null.
     */
    @Override
    public final String toString() {
        // Uses the parsed url, so this text may differ from the uriSpec string that was passed in.
        return this.requestProtocol + " " + this.method + ": " + this.url;
    }
    
    /**
     * Returns the string description that's used in logging.
     * @return The string description; never null.
     */
    public final String toDebugString() {
        // Note that "url=" and the url are joined with a space, and contentLength and headers run
        // together without a separator.
        return StringUtil.join(Arrays.asList(new Object[] {"method=" + this.method, 
                "url=", this.url,
                "protocol=" + this.requestProtocol,
                "contentLength=" + (this.content == null ? 0 : this.content.getContentLength()) + "headers=" + this.headers}),
                ' ');
    }
    
    /**
     * Creates and executes this recursive request, returning the response
     * as a NoHttpServletRequest instance.
     * @return the {@link NoHttpServletRequest} that was produced by running
     * the request, or null in the case of failure. This is not null in the
     * case of a normal result.
     */
    public final NoHttpServletRequest run() {
        // A context can be created only once, so run works on a single call; a second call fails
        // with IllegalStateException. That failure is caught below and turned into null, and the
        // context is closed on every path.
        try (RecursiveRequestContext ctx = createContext()) {
            final HttpServlet svlt = getServlet();
            // Module servlets go through process with the before and after hooks, while other
            // servlets get a plain service call.
            if (svlt instanceof TractionModuleServlet) {
                return buildAndProcess((TractionModuleServlet) svlt);
            } else {
                return buildAndService(svlt);
            }
        } catch (final Exception e) {
            Debug.logSevere(e, "Recursive request failed");
            return null;
        }
    }
    
    /**
     * @return The servlet request set up during context initialization.
     * @throws IllegalStateException If this is called before {@link #run()}.
     */
    public final TsiServletRequest getServletRequest() {
        // The context exists only after run has started, and it stays set after run returns.
        if (this.reqCtx == null) {
            throw new IllegalStateException();
        }
        return this.reqCtx.getServletRequest();
    }
    
    /**
     * @return The context initialized from this; never null.
     * @throws IllegalStateException There is no context, which means that
     * {@link #run()} hasn't yet been called.
     */
    public final RecursiveRequestContext getContext() {
        if (this.reqCtx == null) {
            throw new IllegalStateException();
        }
        return this.reqCtx;
    }
    
    /**
     * @return The HTTP request protocol; this default to one-dot-one. This is
     * never null.
     */
    public final RequestProtocol getRequestProtocol() {
        return this.requestProtocol;
    }
    
    /**
     * @param requestProtocol This value will be used when making the request; it
     * must not be null.
     */
    public final RecursiveRequest setRequestProtocol(final RequestProtocol requestProtocol) {
        Objects.requireNonNull(requestProtocol, "request protocol");
        this.requestProtocol = requestProtocol;
        return this;
    }
    
    /**
     * @return The HTTP method as a string; this is not null.
     */
    public final String getMethod() {
        return this.method;
    }
    
    /**
     * @return The headers collection; this is not null.
     */
    public final HttpHeaderCollection getHeaders() {
        return this.headers;
    }
    
    /**
     * @return The URI spec as passed at creation; this is not null.
     * This is more minimal than a URLspec.
     */
    public final String getUriSpec() {
        return this.uriSpec;
    }
    
    /**
     * @return The URL spec, as converted from the {@link #getUriSpec()}; this
     * is not null.
     */
    public final URLspec getUrl() {
        return this.url;
    }
    
    /**
     * @return The request content container to use, if any; this may be null.
     */
    public final HttpServletRequestPayload getContent() {
        return this.content;
    }
    
    /**
     * @return The request ID; this is not null.
     */
    public final String getRequestId() {
        return this.requestId;
    }
    
    /**
     * @return The user for this request, which is set during the constructor,
     * and thus not null.
     */
    public final User_ getUser() {
        return this.user;
    }
    
    /**
     * @param servlet The servlet.
     * @return this, for easy chaining
     */
    public final RecursiveRequest setServlet(final HttpServlet servlet) {
        this.servlet = servlet;
        return this;
    }

    /**
     * @param formParserCreator The function that creates a form parser
     * from the request, or null.
     * @return this, for easy chaining
     */
    public final RecursiveRequest setFormParserCreator(Function<TractionRequest, ? extends FormParser> formParserCreator) {
        this.formParserCreator = formParserCreator;
        return this;
    }
    
    /**
     * @param auth The AuthProvider instance to use with this request, or null.
     * @return this, for easy chaining
     */
    public final RecursiveRequest setAuthProvider(final AuthProvider auth) {
        this.auth = auth;
        return this;
    }
    
    /**
     * Prints the simple HTTP request line, then the headers, followed by
     * an empty line.
     * @param out The PrintWriter that output is sent to; must not be null.
     */
    public final void printHttp(final PrintWriter out) {
        out.print(this.method);
        out.print(' ');
        out.print(this.url);
        out.print(' ');
        out.print(this.requestProtocol);
        // Lines end with a bare LF, not CRLF, so this output is for logs rather than a wire-exact
        // request.
        out.print('\n');
        this.headers.printHttp(out);
        out.print('\n');
    }
    
    /**
     * @return The context or event that this recursive request was produced from,
     * or null.
     */
    public final EventContext getEventContext() {
        return this.eventContext;
    }
    
    /**
     * @return The output stream; not null.
     */
    public final OutputStream getOutputStream() {
        return this.out;
    }
    
    /**
     * @return The servlet to use.
     */
    public final HttpServlet getServlet() {
        // With no servlet set, the servlet is looked up from the URL base each time, so the lookup
        // can change between calls.
        if (this.servlet == null) {
            return WebServer.getInstance().getServlet(this.url.getBase());
        } else {
            return this.servlet;
        }
    }
    
    /**
     * Builds a request using {@link #buildUninitialized()}, the module
     * processes it and the {@link NoHttpServletRequest} is returned.
     * @param svlt The servlet.
     * @return The servlet request that was produced from this servlet call.
     * The user assumes responsibility for proper destroy flow.
     */
    private final NoHttpServletRequest buildAndProcess(final TractionModuleServlet svlt) {
        try {
            final NoHttpServletRequest r = buildUninitialized();
            WebServerUtils.onBeforeHandleNormal(r.getResponse());
            WebServerUtils.handle(getContext(), r, r.getResponse(), true, 
                    ()->svlt.process(r, r.getResponse()));
            // This runs only if handle returns normally; a thrown exception skips it.
            WebServerUtils.onAfterHandle();
            return r;
        } catch (final RuntimeException re) {
            // Runtime exceptions pass through as they are; checked exceptions are wrapped in
            // TractionRuntimeException.
            throw re;
        } catch (final Exception e) {
            throw TractionRuntimeException.fromException(e);
        }
    }
    
    /**
     * Builds a request using {@link #buildUninitialized()}, the servlet
     * is serviced and the {@link NoHttpServletRequest} is returned.
     * @param svlt The servlet.
     * @return The servlet request that was produced from this servlet call.
     * The user assumes responsibility for proper destroy flow.
     */
    private final NoHttpServletRequest buildAndService(final HttpServlet svlt) {
        try {
            final NoHttpServletRequest r = buildUninitialized();
            WebServerUtils.handle(getContext(), r, r.getResponse(), true, 
                    ()->svlt.service(r, r.getResponse()));
            return r;
        } catch (final RuntimeException re) {
            throw re;
        } catch (final Exception e) {
            throw TractionRuntimeException.fromException(e);
        }
    }
    
    private final RecursiveRequestContext createContext() {
        // Guards against reuse, so each RecursiveRequest runs at most once.
        if (this.reqCtx != null) {
            throw new IllegalStateException("Already used.");
        }
        this.reqCtx = RecursiveRequestContext.create(this);
        return this.reqCtx;
    }
    
    private final NoHttpServletRequest buildUninitialized() {
        // The request is left uninitialized; init is expected to happen during handling.
        return build(false);
    }
    
    private final NoHttpServletRequest buildInitialized() {
        return build(true);
    }
    
    private final NoHttpServletRequest build(final boolean init) {
        final NoHttpServletRequest r = NoHttpServletRequest.builder()
                .withUrl(this.url)
                .withUser(this.user)
                .withRequestId(this.requestId)
                .withMethod(this.method)
                .withHeaders(this.headers)
                .withServlet(getServlet())
                .withEventContext(this.eventContext)
                .withFormParserCreator(this.formParserCreator)
                .withAuthProvider(this.auth)
                .withInput(this.content)
                .withResponseOutputStream(this.out)
                .build();
        if (init) {
            r.init();
        }
        return r;
    }
}
