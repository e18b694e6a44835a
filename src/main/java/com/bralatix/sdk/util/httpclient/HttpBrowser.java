/*
 * Wraps an Apache HttpClient 5 classic client and one shared HttpContext so callers can send
 * requests and get each response back as an HttpResult sorted by status code. The request methods
 * all pass through makeRequest, which wraps the chosen response handler in a ResultBuilder and
 * then takes one of two paths. Without a kept-open stream, the client runs the ResultBuilder
 * itself. With one, the browser runs it on the raw response so the body can stay open for the
 * caller. The client's cookie store is also exposed as property stores for tag scripts, and
 * close() releases the wrapped client.
 */
package com.bralatix.sdk.util.httpclient;

import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.tag.ConfigAndPropStoreProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.httpclient.tag.AbstractCurrentRequestBuilderProvider;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.protocol.BasicHttpContext;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.net.URIAuthority;

public class HttpBrowser implements AutoCloseable {
    public static enum Option {
        USE_CONFIGURED_PROXY,
        DISABLE_REDIRECTS,
        DISABLE_AUTOMATIC_RETRIES,
        DISABLE_COMPRESSION,
        USE_SHORTER_TIMEOUTS,
        ;
    }

    /**
     * Exposes the cookie store of the context's web browser as a whole: getConfig gives a
     * read-only view of allCookiesPropStore, and getPropertyStore gives the writable store itself.
     */
    public static final class AllCookiesProvider implements ConfigAndPropStoreProvider {
        public AllCookiesProvider() { }

        @Override
        public final GetProperty getConfig(Tag currentTag, Scope localScope) {
            HttpBrowser brwsr = localScope.getContext().getWebBrowser();
            return brwsr.allCookiesPropStore.toReadOnly();
        }

        @Override
        public final PropStore getPropertyStore(Tag currentTag, Scope localScope) throws AuthenticationException {
            HttpBrowser brwsr = localScope.getContext().getWebBrowser();
            return brwsr.allCookiesPropStore;
        }
    }

    /**
     * Scopes cookies to the request being built in the current tag. The URI comes from the builder
     * and the path from the tag's "path" attribute.
     */
    public static final class CurrentRequestCookiesProvider
        extends AbstractCurrentRequestBuilderProvider
        implements ConfigAndPropStoreProvider
     {
        public CurrentRequestCookiesProvider() { }

        @Override
        public final GetProperty getConfig(Tag t, Scope s) {
            PropStore c = getPropertyStore(t, s);
            // Returns null when the tag has no current request builder, because getPropertyStore
            // returns null in that case.
            if (c == null) {
                return null;
            }

            return c.toReadOnly();
        }

        @Override
        public final PropStore getPropertyStore(Tag t, Scope s) {
            HttpRequestBuilder<?> b = getBuilder(t, s);
            if (b == null) {
                return null;
            }

            HttpBrowser brwsr = s.getContext().getWebBrowser();
            // A fresh store is created on each call. It holds only a URI and path and reads the
            // live cookie store every time, so nothing goes stale between calls.
            return brwsr.cookieProps(b.getUri(), t.getAttributeValue("path", s));
        }
    }

    /**
     * These factories differ only in the option set they pass. Each passes no custom proxy and no
     * cookie store to createInstance.
     */
    public static final HttpBrowser createDefaultInstanceWithProxy() {
        return createInstance(EnumSet.of(Option.USE_CONFIGURED_PROXY));
    }

    public static final HttpBrowser createDefaultInstanceForWebBrowser() {
        return createInstance(EnumSet.of(
            Option.USE_CONFIGURED_PROXY,
            Option.USE_SHORTER_TIMEOUTS
        ));
    }

    public static final HttpBrowser createDefaultInstanceWithoutProxy() {
        return createInstance(EnumSet.noneOf(Option.class));
    }

    public static final HttpBrowser createInstance(Set<Option> options) {
        return createInstance(null, null, options);
    }

    public static final HttpBrowser createInstance(ProxyConfiguration customProxy, CookieStore cookies, Set<Option> options) {
        // Each browser gets its own BasicHttpContext, which every later request through this
        // instance reuses.
        return new HttpBrowser(TractionApacheHttpClient.createInstance(customProxy, cookies, options), new BasicHttpContext());
    }

    public static final String getRequestedUrl(HttpRequestBuilder<ClassicHttpRequest> builder, ClassicHttpRequest req) {
        try {
            URI reqUri = req.getUri();
            if (reqUri.isAbsolute()) {
                return reqUri.toURL().toString();
            }

            return builder.getUri().resolve(reqUri).toURL().toString();
        } catch (URISyntaxException | MalformedURLException e) {
            return req.getRequestUri();
        }
    }

    /**
     * Without a builder, the absolute URL is rebuilt from the request's scheme and authority,
     * using the authority's port or else the scheme's effective port. It falls back to the raw
     * request URI with a warning if that fails.
     */
    public static final String getRequestedUrl(ClassicHttpRequest req) {
        try {
            URI reqUri = req.getUri();
            if (reqUri.isAbsolute()) {
                return reqUri.toURL().toString();
            }

            URIAuthority authority = req.getAuthority();
            if (authority == null) {
                // Thrown on purpose so that a request with no authority takes the same fallback
                // path as a malformed URI.
                throw new URISyntaxException(req.getRequestUri(), "No absolute request URI authority?");
            }

            String scheme = req.getScheme();
            // A negative port means the authority has none, so the scheme's effective port from
            // UrlUtil is used instead.
            int port = authority.getPort() >= 0 ? authority.getPort() : UrlUtil.getEffectivePort(scheme);

            return new URI(scheme, authority.getUserInfo(), authority.getHostName(), port, reqUri.getPath(), reqUri.getQuery(), reqUri.getFragment()).toURL().toString();
        } catch (URISyntaxException | MalformedURLException e) {
            Debug.logWarning(Debug.httpclient, e, "Can't make a fully qualified URI/URL for this request URI");
            return req.getRequestUri();
        }
    }

    /**
     * Adapts a typed handler into the HttpResult form. It reads the noErrorOnFailureResponse field
     * when the response arrives, not when the request is built.
     */
    private final class ResultBuilder<T> implements HttpClientResponseHandler<HttpResult<T>> {
        private final HttpRequest request;
        private final HttpClientResponseHandler<T> handler;
        /**
         * When true, the caller takes ownership of the response body, so the entity must not be
         * drained here on success.
         */
        private final boolean keepStreamOpen;

        private ResultBuilder(HttpRequest request, HttpClientResponseHandler<T> handler, boolean keepStreamOpen) {
            this.request = request;
            this.handler = handler;
            this.keepStreamOpen = keepStreamOpen;
        }

        @Override
        public final HttpResult<T> handleResponse(ClassicHttpResponse response) {
            int statusCode = response.getCode();
            // Set only when the wrapped handler throws. An IOException becomes a request-IO
            // failure, and HttpException or RuntimeException becomes an other-response error.
            HttpResult<T> resultCreationFailure = null;
            T result = null;

            try {
                result = handler.handleResponse(response);
            } catch (IOException e) {
                resultCreationFailure = HttpResult.createInstanceForRequestIOFailure(request, e);
            } catch (HttpException | RuntimeException e) {
                resultCreationFailure = HttpResult.createInstanceForOtherResponseError(request, e);
            } finally {
                // The entity is drained and closed unless the stream is to be kept open, the handler
                // succeeded and the result is handed to the caller.
                if (!keepStreamOpen || resultCreationFailure != null || statusCode < HttpStatus.SC_CONTINUE || statusCode >= HttpStatus.SC_SERVER_ERROR) {
                    TractionApacheHttpClient.exhaustAndClose(response.getEntity());
                }
            }

            // Codes 100 to 399 succeed with the handler's value, unless the handler failed, in
            // which case its failure result is returned.
            if (statusCode >= HttpStatus.SC_CONTINUE && statusCode < HttpStatus.SC_BAD_REQUEST) {
                if (resultCreationFailure == null) {
                    return HttpResult.createResultForSuccessfulOperation(
                        request,
                        response,
                        result
                    );
                }

                return resultCreationFailure;
            } else if (statusCode >= HttpStatus.SC_BAD_REQUEST && statusCode < HttpStatus.SC_SERVER_ERROR) {
                // With the flag set, a 403, for example, comes back as a warning instead of a
                // failure.
                if (noErrorOnFailureResponse) {
                    return HttpResult.createResultForOperationFailureWarning(
                        request,
                        response,
                        result
                    );
                }

                return HttpResult.createResultForOperationFailure(
                    request,
                    response,
                    result
                );
            }


            // Reached for 500 and above and for any code below 100. No handler value is attached.
            return HttpResult.createResultForServerError(
                request,
                response
            );
        }
    }

    /**
     * Read-only view of the cookies belonging to one URI and path. SingleScopeCookiePropStore adds
     * writes on top of the same owns() filter.
     */
    private abstract class AbstractSingleScopeCookiePropStore implements GetProperty {
        protected final URI uri;
        protected final String path;

        protected AbstractSingleScopeCookiePropStore(URI uri, String path) {
            this.uri = uri;
            this.path = path;
        }

        @Override
        public final Set<String> getPropertyNames() {
            // A LinkedHashSet drops repeated names and keeps the order in which the cookie store
            // lists them.
            return cookieStream()
                .map((c) -> c.getName())
                .collect(Collectors.toCollection(LinkedHashSet::new))
                ;
        }

        /**
         * The cookie store is fetched from the client on each use instead of being cached.
         */
        protected final CookieStore cookies() {
            return client.get().cookies();
        }

        protected final Stream<Cookie> cookieStream() {
            return cookies().getCookies()
                .stream()
                .filter(this::owns)
                ;
        }

        /**
         * A cookie belongs to this scope only if three things hold. Its domain equals the URI host
         * exactly. Its path equals the scope path, with a blank path counted as "/". It is not
         * secure unless the scheme is https, so a secure cookie never shows up for an http URI.
         */
        protected final boolean owns(Cookie cookie) {
            if (
                (
                    !"https".equalsIgnoreCase(uri.getScheme())
                        &&
                    cookie.isSecure()
                )
                    ||
                !Objects.equals(uri.getHost(), cookie.getDomain())
                    ||
                !Objects.equals(StringUtils.defaultIfBlank(path, "/"), cookie.getPath())
            ) {
                return  false;
            }

            return true;
        }
    }

    private final class SingleScopeCookiePropStore extends AbstractSingleScopeCookiePropStore implements PropStore {
        private SingleScopeCookiePropStore(URI uri, String path) {
            super(uri, path);
        }

        @Override
        public final String getProperty(String name) {
            // When several owned cookies share the name, their values are joined with commas in
            // store order. For example, values "1" and "2" give "1,2".
            List<String> all = cookieStream()
                .filter(c -> Objects.equals(name, c.getName()))
                .map(Cookie::getValue)
                .toList();

            if (all.isEmpty()) {
                return null;
            }

            return StringUtil.join(all, ',');
        }

        @Override
        public final int commitChanges(AdminRecord rec) {
            // Writes go straight to the cookie store through setCookie, so nothing is left pending
            // for a commit.
            return 0;
        }

        @Override
        public final void putProperty(String name, String value) {
            // The cookie is written for the scope's own path field, which owns() also matches on.
            setCookie(uri, name, value, path, 10000L);
        }

        @Override
        public final void removeProperty(String name) {
            // A null value with max-age 0 writes an expired cookie under the same name, domain and
            // path.
            setCookie(uri, name, null, path, 0);
        }

        @Override
        public final boolean clearLocalProperties() {
            // The names are collected into a list before any removal, so the cookie store is not
            // changed while it is being streamed.
            List<String> names = cookieStream().map(Cookie::getName).toList();
            names.forEach(this::removeProperty);
            return true;
        }
    }

    /**
     * Store behind AllCookiesProvider. Reads always see no properties, puts, removes and
     * namespaces throw, and clearLocalProperties empties the entire cookie store for every domain.
     */
    private final PropStore allCookiesPropStore = new PropStore() {
        @Override public final void putProperty(String n, String v) { throw new UnsupportedOperationException(); }
        @Override public final int commitChanges(AdminRecord rec) { return 1; }
        @Override public final String getProperty(String n) { return null; }
        @Override public final Set<String> getPropertyNames() { return ImmutableSet.of(); }
        @Override public final PropNamespace getNamespace(String n) { throw new UnsupportedOperationException(); }
        @Override public final void removeProperty(String n) { throw new UnsupportedOperationException(); }
        @Override public final boolean clearLocalProperties() { client.get().cookies().clear(); return true; }
    };

    /**
     * Every client use goes through get() on this wrapper. The wrapper is created with this
     * browser as its owner and is released by close().
     */
    private final JavaUtil.CleanupTargetWrapper<TractionApacheHttpClient> client;
    private final HttpContext context;
    /**
     * Defaults to false, which reports 4xx responses as failures. It applies to every later
     * request on this browser.
     */
    private boolean noErrorOnFailureResponse;

    private HttpBrowser(TractionApacheHttpClient client, HttpContext context) {
        this.client = JavaUtil.CleanupTargetWrapper.create(this, client);
        this.context = context;
    }

    @Override
    public final void close() {
        client.close();
    }

    public final void setCookie(URI uri, String name, String value) {
        // Defaults to the root path "/" and a max-age of 10000.
        setCookie(uri, name, value, "/", 10000L);
    }

    public final void setCookie(URI uri, String name, String value, String path, long maxAge) {
        HttpCookie cookie = new HttpCookie(name, value);

        cookie.setPath(StringUtils.defaultIfBlank(path, "/"));
        cookie.setDomain(uri.getHost());

        // Long.MIN_VALUE means no max-age is set, which leaves HttpCookie's default in place.
        if (maxAge != Long.MIN_VALUE) {
            cookie.setMaxAge(maxAge);
        }

        setCookie(cookie);
    }

    public final void clearCookie(URI uri, String name, String path) {
        // Clearing means writing an expired cookie. To match the stored cookie, the path must be
        // the one it was set with, and a blank path means "/".
        setCookie(uri, name, null, path, 0);
    }

    public final void setCookie(HttpCookie netCookie) {
        client.get().setCookie(netCookie);
    }

    public final boolean setCredentials(URI uri, HttpCredentials credentials) {
        if (credentials == null) {
            // Null credentials remove whatever is stored for the URI instead of setting any.
            return client.get().clearCredentials(uri);
        }

        return client.get().setCredentials(uri, credentials.asApacheCredentials(), credentials.getRealm(), credentials.getSupportedSchemes());
    }

    public final void setNoErrorOnFailureResponse(boolean noErrorOnFailureResponse) {
        this.noErrorOnFailureResponse = noErrorOnFailureResponse;
    }

    public final HttpResult<Void> request(ClassicHttpRequest request) {
        return request(request, TractionApacheHttpClient.NO_RESULT_HANDLER, false);
    }

    public final HttpResult<JsonObject> requestJson(ClassicHttpRequest request) {
        return request(request, TractionApacheHttpClient.JSON_RESULT_HANDLER, false);
    }

    public final HttpResult<InputStream> requestStream(ClassicHttpRequest request) {
        // The stream and reader variants keep the body open, so the caller must close the returned
        // value. The other variants have the body consumed before they return.
        return request(request, TractionApacheHttpClient.INPUT_STREAM_HANDLER, true);
    }

    public final HttpResult<Reader> requestReader(ClassicHttpRequest request) {
        return request(request, TractionApacheHttpClient.READER_HANDLER, true);
    }

    public final HttpResult<String> requestString(ClassicHttpRequest request) {
        return request(request, TractionApacheHttpClient.STRING_HANDLER, false);
    }

    public final <T> HttpResult<T> request(ClassicHttpRequest request, HttpClientResponseHandler<T> handler, boolean keepStreamOpen) {
        return makeRequest(request, handler, keepStreamOpen);
    }

    public final HttpResult<IOUtil.CopyResult> copy(ClassicHttpRequest request, OutputStream output) {
        return makeRequest(request, TractionApacheHttpClient.streamCopyHandler(output), false);
    }

    public final HttpResult<Long> copyContent(ClassicHttpRequest request, Writer writer) {
        return makeRequest(request, TractionApacheHttpClient.contentCopyHandler(writer), false);
    }

    public final HttpResult<TempFile> download(ClassicHttpRequest request, Function<IFileData, TempFile> tempFileProvider, String defaultFileName) {
        // The browser's shared HttpContext is passed to the handler along with the request.
        return makeRequest(request, TractionApacheHttpClient.createGenericTempFileBodyHandler(request, context, tempFileProvider, defaultFileName), false);
    }

    /**
     * The Context parameter shadows the context field. createOnDemandTempFileBodyHandler passes
     * both, with the field given as this.context.
     */
    public final HttpResult<TempFile> download(ClassicHttpRequest request, Context context, String suggestedFileName, boolean useTransient, NamedLogWriter log) {
        return makeRequest(request, createOnDemandTempFileBodyHandler(request, context, suggestedFileName, useTransient, log), false);
    }

    public final HttpClientResponseHandler<TempFile> createOnDemandTempFileBodyHandler(ClassicHttpRequest request, Context context, String suggestedFileName, boolean useTransient, NamedLogWriter log) {
        return TractionApacheHttpClient.createOnDemandTempFileBodyHandler(request, this.context, context, suggestedFileName, useTransient, log);
    }

    public final HttpResult<TempFile> download(ClassicHttpRequest request, TempFile tempFile) {
        return makeRequest(request, TractionApacheHttpClient.createExistingTempFileBodyHandler(request, context, tempFile), false);
    }

    public final HttpResult<IOUtil.CopyResult> download(ClassicHttpRequest request, File file, boolean append) {
        return makeRequest(request, TractionApacheHttpClient.streamCopyHandler(file, append), false);
    }

    /**
     * An IOException from either path, for example a connection failure, becomes an other-response
     * error result instead of being thrown.
     */
    private final <T> HttpResult<T> makeRequest(ClassicHttpRequest request, HttpClientResponseHandler<T> handler, boolean keepStreamOpen) {
        ResultBuilder<T> resultBuilder = new ResultBuilder<>(request, handler, keepStreamOpen);

        try {
            if (keepStreamOpen) {
                return makeRequestWithOpenStream(request, resultBuilder);
            } else {
                return makeRequestNormal(request, resultBuilder);
            }
        } catch (IOException e) {
            return HttpResult.createInstanceForOtherResponseError(
                request,
                e
            );
        }
    }

    private final <T> HttpResult<T> makeRequestWithOpenStream(ClassicHttpRequest request, ResultBuilder<T> resultBuilder) throws IOException {
        Debug.logInfo("Sending external HTTP request " + request.getMethod() + " " + getRequestedUrl(request));

        // Executing without a handler means the client does not release the response after
        // handling, so the entity can stay open for stream callers.
        ClassicHttpResponse response = client.get().execute(request, context);

        try {
            return resultBuilder.handleResponse(response);
        } catch (RuntimeException e) {
            // If building the result throws a RuntimeException, the response is closed here,
            // because ownership was never handed to the caller.
            IOUtil.close(response);

            return HttpResult.createInstanceForOtherResponseError(
                request,
                e
            );
        }
    }

    private final <T> HttpResult<T> makeRequestNormal(ClassicHttpRequest request, ResultBuilder<T> resultBuilder) throws IOException {
        Debug.logInfo("Sending external HTTP request " + request.getMethod() + " " + getRequestedUrl(request));
        // With a handler, the client runs the ResultBuilder and then releases the response once it
        // returns.
        return client.get().execute(request, context, resultBuilder);
    }

    /**
     * Backs CurrentRequestCookiesProvider. The path may be blank or null, and owns() then matches
     * it as "/".
     */
    private final PropStore cookieProps(URI uri, String path) {
        return new SingleScopeCookiePropStore(uri, path);
    }
}
