/*
 * Wraps an inner Apache HttpClient and passes every execute call to it. A private builder gives
 * the inner client the same credentials provider and cookie store that the wrapper keeps, so
 * credentials and cookies set on the wrapper later still apply to its requests. The file also
 * supplies reusable response handlers that turn a body into JSON, a string, a reader or a stream,
 * or copy it to a stream, writer, file or temp file; the copying handlers drain and close the
 * entity when they finish. It also builds in-memory request entities that can be sent more than
 * once, with their bytes produced from a supplier on first use. For temp-file downloads it builds
 * metadata: the content type, the location after any redirects, and a file name guessed from
 * Content-Disposition, that location or the request path.
 */
package com.bralatix.sdk.util.httpclient;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.gson.JsonObject;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;
import com.tractionsoftware.http.client.wrappers.HttpOperationResult;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpCookie;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.cookie.BasicCookieStore;
import org.apache.hc.client5.http.cookie.Cookie;
import org.apache.hc.client5.http.cookie.CookieStore;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.cookie.BasicClientCookie;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.RedirectLocations;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.io.CloseMode;

/**
 * Wraps the actual Apache HttpClient.
 */
public final class TractionApacheHttpClient extends CloseableHttpClient {
    /**
     * Pattern to extract the name from a Content-Disposition header 
     * that specifies a filename.
     */
    private static final Pattern CONTENT_DISPOSITION = Pattern.compile("attachment; filename=\"(.+)\"");

    /**
     * Discards the body: the content is read to its end and the entity closed, and the handler
     * returns null.
     */
    public static final HttpClientResponseHandler<Void> NO_RESULT_HANDLER = new HttpClientResponseHandler<Void>() {
        @Override
        public final Void handleResponse(ClassicHttpResponse response) {
            exhaustAndClose(response.getEntity());
            return null;
        }
    };

    /**
     * Parses the body as one JSON object; the finally block drains and closes the entity whether
     * parsing returns normally or throws.
     */
    public static final HttpClientResponseHandler<JsonObject> JSON_RESULT_HANDLER = new HttpClientResponseHandler<JsonObject>() {
        @Override
        public JsonObject handleResponse(ClassicHttpResponse response) throws IOException {
            HttpEntity entity = response.getEntity();
            try {
                return handleResponseImpl(response, entity);
            } finally {
                exhaustAndClose(entity);
            }
        }

        // A response with no Content-Type is treated as application/json and parsed anyway. Any
        // other MIME type, such as text/html from an error page, raises an IOException naming the
        // status code and the type. The charset comes from the content type, or UTF-8 if none is
        // given.
        private final JsonObject handleResponseImpl(ClassicHttpResponse response, HttpEntity entity) throws IOException {
            if (entity == null) {
                throw new IOException("No response.");
            }
            // getContentType turns an unsupported charset name into an IOException, so this method
            // throws only IOException.
            ContentType type = getContentType(response, ContentType.APPLICATION_JSON);
            if (!type.isSameMimeType(ContentType.APPLICATION_JSON)) {
                throw new IOException("Response is not JSON (HTTP " + response.getCode() + ": " + type + ").");
            }

            try (Reader reader = new InputStreamReader(entity.getContent(), type.getCharset(StandardCharsets.UTF_8))) {
                return JSONUtil.readJsonObject(reader);
            }
        }
    };

    /**
     * Returns the raw body stream without closing it, so the caller owns the stream and must close
     * it; the base class throws IOException when there is no entity.
     */
    public static final HttpClientResponseHandler<InputStream> INPUT_STREAM_HANDLER = new MinimalBodyInputStreamResponseHandler<InputStream>() {
        @Override
        public final InputStream handleResponse(ClassicHttpResponse response, HttpEntity entity, InputStream content) {
            return content;
        }
    };

    /**
     * Returns a buffered reader over the body, decoded with the entity's charset or UTF-8. The
     * entity is neither drained nor closed here, so the caller must close the reader.
     */
    public static final HttpClientResponseHandler<Reader> READER_HANDLER = new HttpClientResponseHandler<Reader>() {
        @Override
        public final Reader handleResponse(ClassicHttpResponse response) throws IOException {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new IOException("No response body.");
            }
            return IOUtil.getBufferedReader(entity.getContent(), TractionApacheHttpClient.getCharset(entity));
        }
    };

    /**
     * Reads the whole body into a string with EntityUtils; the content argument goes unused, and
     * the base class drains and closes the entity afterwards.
     */
    public static final HttpClientResponseHandler<String> STRING_HANDLER = new StandardBodyProcessingResponseHandler<String>() {
        @Override
        protected final String process(ClassicHttpResponse response, HttpEntity entity, InputStream content)
                throws IOException {
            try {
                return EntityUtils.toString(entity);
            } catch (ParseException e) {
                // ParseException is wrapped so that callers of this handler only have to deal with
                // IOException.
                throw new IOException(e);
            }
        }
    };

    /**
     * Inner client that receives every execute call.
     */
    private final CloseableHttpClient impl;
    /**
     * The same instance the builder set as the inner client's default provider, so changes made
     * through setCredentials and clearCredentials reach later requests.
     */
    private final BasicCredentialsProvider2 credentialsProvider;
    /**
     * The same instance the builder set as the inner client's default cookie store; setCookie adds
     * to it.
     */
    private final CookieStore cookies;

    /**
     * Base class for response handlers that may need to do something with the entity and then make
     * sure it is closed.
     *
     * @param <T>
     *     expected result type
     */
    public static abstract class StandardBodyProcessingResponseHandler<T>
                extends MinimalBodyInputStreamResponseHandler<T> {
        /**
         * Final, so subclasses cannot skip the cleanup: the entity is drained and closed after
         * process returns and also when it throws.
         */
        @Override
        protected final T handleResponse(ClassicHttpResponse response, HttpEntity entity, InputStream content)
                throws IOException {
            try {
                return process(response, entity, content);
            } finally {
                exhaustAndClose(entity);
            }
        }

        /**
         * Handle the response and final result.  {@link #handleResponse(ClassicHttpResponse, HttpEntity, InputStream)}
         * makes sure that the entity is exhausted-and-closed after this method completes.
         */
        protected abstract T process(ClassicHttpResponse response, HttpEntity entity, InputStream content)
                throws IOException;
    }

    /**
     * Base class for response handlers that just need the body content input stream.
     * Handles end-to-end request failure if no response.
     *
     * @param <T>
     *     expected result type
     */
    public static abstract class MinimalBodyInputStreamResponseHandler<T> implements HttpClientResponseHandler<T> {
        /**
         * Final. A response without an entity, such as one with no body, fails here with
         * IOException, so subclasses always receive a non-null entity together with its content
         * stream.
         */
        @Override
        public final T handleResponse(ClassicHttpResponse response) throws IOException {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new IOException("No response body.");
            }
            return handleResponse(response, entity, entity.getContent());
        }

        /**
         * Receives a non-null entity and its open content stream; this base class does not close
         * either one.
         */
        protected abstract T handleResponse(ClassicHttpResponse response, HttpEntity entity, InputStream content)
                throws IOException;
    }

    /**
     * Subclass of HttpClientBuilder that keeps the credentials provider and cookie store it was
     * given, so that build() can pass the same instances to the wrapper.
     */
    private static final class Builder extends HttpClientBuilder {
        /**
         * With every argument null: a new credentials provider, an empty cookie store, no options
         * and no proxy.
         */
        public final static Builder createDefault() {
            return createInstance(null, null, null, null);
        }

        /**
         * Each null argument is replaced by a fresh default before any option is applied, so the
         * rest of the method never has to check for null arguments.
         */
        public final static Builder createInstance(ProxyConfiguration proxy, CookieStore cookies,
                Set<HttpBrowser.Option> options, BasicCredentialsProvider2 credentialsProvider) {
            if (credentialsProvider == null) {
                credentialsProvider = new BasicCredentialsProvider2();
            }

            if (cookies == null) {
                cookies = new BasicCookieStore();
            }

            if (options == null) {
                options = EnumSet.noneOf(HttpBrowser.Option.class);
            }

            Builder builder = new Builder(credentialsProvider, cookies);

            // Installs a connection manager that holds a single connection, with a 5-second
            // connect timeout and a 10-second socket timeout, copying its other settings from that
            // manager's default config. Without this option the builder's own connection manager
            // is used.
            if (options.contains(HttpBrowser.Option.USE_SHORTER_TIMEOUTS)) {
                BasicHttpClientConnectionManager basic = new BasicHttpClientConnectionManager();

                ConnectionConfig config = ConnectionConfig.copy(basic.getConnectionConfig()).setConnectTimeout(5,
                        TimeUnit.SECONDS).setSocketTimeout(10, TimeUnit.SECONDS).build();

                basic.setConnectionConfig(config);
                builder.setConnectionManager(basic);
            }

            if (options.contains(HttpBrowser.Option.DISABLE_REDIRECTS)) {
                builder.disableRedirectHandling();
            }
            if (options.contains(HttpBrowser.Option.DISABLE_AUTOMATIC_RETRIES)) {
                builder.disableAutomaticRetries();
            }
            if (options.contains(HttpBrowser.Option.DISABLE_COMPRESSION)) {
                builder.disableContentCompression();
            }

            // a supplied proxy takes precedence; otherwise the option takes the proxy from the settings
            if (proxy == null && options.contains(HttpBrowser.Option.USE_CONFIGURED_PROXY)) {
                // If the settings yield null, the check below builds the client without a proxy.
                proxy = ServerConfiguration.getInstance().getServer().getSettings().getProxyConfiguration();
            }

            if (proxy != null) {
                try {
                    // HttpHost.create parses the configured host string. A malformed value throws
                    // URISyntaxException, which is logged below, and the client is built with no
                    // proxy and no proxy credentials.
                    HttpHost proxyHost = getProxyHost(proxy);
                    builder.setProxy(proxyHost);

                    HttpCredentials proxyCredentials = proxy.getCredentials();
                    if (proxyCredentials != null) {
                        // Proxy credentials go into the same provider as server credentials,
                        // scoped to the proxy host, its realm and each supported scheme.
                        applyCredentials(credentialsProvider, proxyCredentials.asApacheCredentials(), proxyHost,
                                proxyCredentials.getRealm(), proxyCredentials.getSupportedSchemes());
                    }
                } catch (URISyntaxException e) {
                    Debug.logError(e, "Failed to set proxy based on " + proxy);
                }
            }

            return builder;
        }

        private final BasicCredentialsProvider2 credentialsProvider;
        private final CookieStore cookies;

        private Builder(BasicCredentialsProvider2 credentialsProvider, CookieStore cookies) {
            this.credentialsProvider = credentialsProvider;
            this.cookies = cookies;
        }

        @Override
        public final TractionApacheHttpClient build() {
            // The defaults are set just before super.build(), so they replace any provider or
            // cookie store a caller set on this builder earlier.
            setDefaultCredentialsProvider(this.credentialsProvider);
            setDefaultCookieStore(this.cookies);

            // Because build() is overridden, even callers that hold this builder as a plain
            // HttpClientBuilder get a TractionApacheHttpClient back.
            return new TractionApacheHttpClient(super.build(), this.credentialsProvider, this.cookies);
        }
    }

    /**
     * Request body whose text comes from a supplier. It is encoded once, on the first call that
     * needs bytes, and the result is cached, so every getContent or writeTo call yields the same
     * bytes; this is why the entity reports itself repeatable.
     */
    private static final class MemoizedGeneratedEntity implements HttpEntity {
        private final ByteArrayLoader content;
        private final ContentType contentType;

        /**
         * Inner, not static, class, so load() can use the enclosing entity's charset.
         */
        private final class ByteArrayLoader implements Supplier<byte[]> {
            private final Supplier<?> getRawContent;

            private byte[] data;

            ByteArrayLoader(Supplier<?> getRawContent) {
                this.getRawContent = getRawContent;
            }

            @Override
            public final byte[] get() {
                // Synchronizing makes concurrent first calls run the supplier only once; every
                // later call returns the cached array.
                synchronized (this) {
                    if (data == null) {
                        data = load();
                    }

                    return data;
                }
            }

            private final byte[] load() {
                // A null supplier result becomes an empty string, giving a zero-length body. Any
                // other value is turned into text with toString; for example, an Integer 42
                // becomes the bytes of "42".
                return Objects.toString(getRawContent.get(), "").getBytes(getCharset());
            }
        }

        public MemoizedGeneratedEntity(Supplier<?> getRawContent, ContentType contentType) {
            this.content = new ByteArrayLoader(getRawContent);
            this.contentType = contentType;
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public InputStream getContent() {
            // A new stream over the same cached array is made on each call, so every reader starts
            // from the first byte.
            return new ByteArrayInputStream(content.get());
        }

        @Override
        public void writeTo(OutputStream outStream) throws IOException {
            outStream.write(content.get());
        }

        @Override
        public boolean isStreaming() {
            // The content lives in memory, not in a live stream.
            return false;
        }

        @Override
        public org.apache.hc.core5.function.Supplier<List<? extends Header>> getTrailers() {
            return null;
        }

        /**
         * There is nothing to release, and the cache is kept, so getContent still works after
         * close.
         */
        @Override
        public void close() {
        }

        @Override
        public long getContentLength() {
            // Calling this may be what first runs the supplier. The length counts encoded bytes;
            // for example, "é" in UTF-8 has a length of 2.
            return content.get().length;
        }

        @Override
        public String getContentType() {
            // The full type, including any charset parameter, is what the request sends.
            return contentType.toString();
        }

        @Override
        public String getContentEncoding() {
            return null;
        }

        @Override
        public boolean isChunked() {
            return false;
        }

        @Override
        public Set<String> getTrailerNames() {
            return null;
        }

        /**
         * Uses the charset named in the content type, or UTF-8 if it names none; the bytes are
         * encoded with this charset.
         */
        private final java.nio.charset.Charset getCharset() {
            return contentType.getCharset(StandardCharsets.UTF_8);
        }
    }

    /**
     * Copies the body bytes to the caller's stream without closing it; the base class then drains
     * and closes the entity.
     */
    private static final class StreamCopyBodyHandler extends StandardBodyProcessingResponseHandler<IOUtil.CopyResult> {
        private final OutputStream output;

        private StreamCopyBodyHandler(OutputStream output) {
            this.output = output;
        }

        @Override
        protected final IOUtil.CopyResult process(ClassicHttpResponse response, HttpEntity entity, InputStream content) throws IOException {
            return IOUtil.copyToEOF(content, output);
        }
    }

    /**
     * Decodes the body with the entity's charset (UTF-8 by default) and copies the characters to
     * the writer. The writer stays open, while the reader wrapping the body is closed by the try
     * block.
     */
    private static final class ContentCopyHandler extends StandardBodyProcessingResponseHandler<Long> {
        private final Writer writer;

        private ContentCopyHandler(Writer writer) {
            this.writer = writer;
        }

        @Override
        protected final Long process(ClassicHttpResponse response, HttpEntity entity, InputStream content) throws IOException {
            try (Reader reader = IOUtil.getBufferedReader(content, TractionApacheHttpClient.getCharset(entity))) {
                return IOUtil.copyContent(reader, writer);
            }
        }
    }

    /**
     * Opens the target file once for each response it handles, and closes the file when the copy
     * ends or fails.
     */
    private static final class StreamCopyToFileBodyHandler extends StandardBodyProcessingResponseHandler<IOUtil.CopyResult> {
        private final Path file;
        private final boolean append;

        private StreamCopyToFileBodyHandler(Path file, boolean append) {
            this.file = file;
            this.append = append;
        }

        @Override
        protected IOUtil.CopyResult process(ClassicHttpResponse response, HttpEntity entity, InputStream content) throws IOException {
            try (OutputStream output = openFileOutputStream()) {
                return IOUtil.copyToEOF(content, output);
            }
        }

        /**
         * Without append the file is truncated first; with append it is opened for appending, so
         * bytes are written after the existing contents.
         */
        private OutputStream openFileOutputStream() throws IOException {
            if (append) {
                // With CREATE, a missing file is made in both modes.
                return Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND);
            }
            return Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    /**
     * Stores credentials in a map keyed by AuthScope. A lookup tries the exact key first and then
     * the stored scope that scores best against the requested one.
     */
    private static final class BasicCredentialsProvider2 implements CredentialsProvider {
        private static final class Match implements Comparable<Match> {
            /**
             * Returns a function that scores a stored scope against the requested scope with
             * AuthScope.match. A negative score means no match; the function then yields null, and
             * getCredentials filters those out.
             */
            private static final java.util.function.Function<AuthScope, Match> creator(AuthScope toMatch) {
                return candidateScope -> {
                    int score = toMatch.match(candidateScope);
                    if (score < 0) {
                        return null;
                    }
                    return new Match(candidateScope, score);
                };
            }

            private final AuthScope scope;
            private final int score;

            public Match(AuthScope scope, int score) {
                this.scope = scope;
                this.score = score;
            }

            @Override
            public final String toString() {
                return scope + "->" + score;
            }

            /**
             * Equality and hashCode look only at the scope, not the score.
             */
            @Override
            public final boolean equals(Object other) {
                if (other instanceof Match otherMatch) {
                    if (scope.equals(otherMatch.scope)) {
                        return true;
                    }

                    return false;
                } else {
                    return false;
                }
            }

            @Override
            public final int hashCode() {
                return Objects.hash(scope);
            }

            /**
             * The order is reversed, so a higher score sorts first. For scores 5 and 2, compare
             * gives Integer.compare(2, 5) = -1, so the match scoring 5 counts as the smaller.
             */
            @Override
            public final int compareTo(Match other) {
                return Integer.compare(other.score, this.score);
            }
        }

        /**
         * Scheme and host must be exactly equal under Objects.equals, so a stored scope with a
         * null host or protocol matches only a host that is null in the same field.
         */
        private static final boolean sameHost(HttpHost host, AuthScope scope) {
            if (!Objects.equals(host.getSchemeName(), scope.getProtocol())
                    || !Objects.equals(host.getHostName(), scope.getHost())) {
                return false;
            }

            // A scope with port -1 matches any port; otherwise its port must equal the host's port.
            if (scope.getPort() != -1 && scope.getPort() != host.getPort()) {
                return false;
            }

            return true;
        }

        /**
         * A ConcurrentHashMap, so lookups, puts and removeIf on its key set can run while other
         * threads change credentials without throwing ConcurrentModificationException.
         */
        private final ConcurrentHashMap<AuthScope, Credentials> scope2credentials = new ConcurrentHashMap<>();

        @Override
        public final String toString() {
            return CollectionsUtil.safeToString(scope2credentials.keySet());
        }

        @Override
        public final Credentials getCredentials(AuthScope authScope, HttpContext context) {
            // An exact key hit skips scoring.
            Credentials creds = scope2credentials.get(authScope);
            if (creds != null) {
                return creds;
            }

            // Match sorts by descending score, so the smallest element is the highest-scoring match
            Match bestMatch = scope2credentials.keySet().stream().map(Match.creator(authScope)).filter(
                    Objects::nonNull).min(Comparator.naturalOrder()).orElse(null);

            // With no stored scope scoring 0 or more, null is returned. Among stored scopes with
            // the same score, which one wins depends on the map's iteration order.
            if (bestMatch != null) {
                return scope2credentials.get(bestMatch.scope);
            }

            return null;
        }

        /**
         * Replaces any credentials stored under an equal scope. Null arguments throw
         * NullPointerException, which applyCredentials catches and reports as false.
         */
        public void setCredentials(AuthScope authScope, Credentials credentials) {
            Objects.requireNonNull(authScope, "scope");
            Objects.requireNonNull(credentials, "credentials");
            scope2credentials.put(authScope, credentials);
        }

        public final boolean clearCredentials(HttpHost host) {
            if (host == null) {
                return false;
            }

            // Removes every scope whose scheme and host equal this host's and whose port is -1 or
            // the host's port; returns true if anything was removed.
            return scope2credentials.keySet().removeIf(authScope -> sameHost(host, authScope));
        }

        /**
         * Removes only the scope equal to the one given, unlike clearCredentials(HttpHost), which
         * removes every scope for that scheme and host.
         */
        public final boolean clearCredentials(AuthScope authScope) {
            if (authScope == null) {
                return false;
            }

            return (scope2credentials.remove(authScope) != null);
        }

        public final void clear() {
            scope2credentials.clear();
        }
    }

    /**
     * Base for handlers that store the body in a TempFile. The request and the HTTP context are
     * kept so the file's metadata can be worked out from the redirect chain or the request path.
     */
    private abstract static class TempFileBodyHandler implements HttpClientResponseHandler<TempFile> {
        protected final HttpContext httpContext;
        protected final HttpRequest request;
        protected final String defaultFileName;

        /**
         * Copying is skipped when the temp file already reports an error; handleResponse then
         * throws with that error's message. The temp file's output stream is closed after the
         * copy.
         */
        protected static final void writeTo(InputStream bodyContent, TempFile tempFile) throws IOException {
            if (!tempFile.hadError()) {
                try (OutputStream tempOut = tempFile.getOutputStream()) {
                    IOUtil.copyToEOF(bodyContent, tempOut);
                }
            }
        }

        TempFileBodyHandler(HttpRequest request, HttpContext httpContext, String defaultFileName) {
            this.request = request;
            this.httpContext = httpContext;
            this.defaultFileName = defaultFileName;
        }

        /**
         * The finally block drains the content and closes the response in every case, so
         * getTempFile must have read everything it needs before it returns; the caller never
         * receives an open body stream.
         */
        @Override
        public final TempFile handleResponse(ClassicHttpResponse response) throws IOException {
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                throw new IOException("No response body.");
            }

            InputStream content = response.getEntity().getContent();
            try {
                TempFile tempFile = getTempFile(response, entity, content);
                if (tempFile.hadError()) {
                    throw new IOException(tempFile.getErrorMessage());
                }
                return tempFile;
            } finally {
                HttpOperationResult.consumeAndClose(content);
                IOUtil.close(response);
            }
        }

        protected abstract TempFile getTempFile(ClassicHttpResponse response, HttpEntity body, InputStream content)
                throws IOException;

        /**
         * Stores the full Content-Type, including its parameters, the content location if one is
         * known, and the best guess at a file name.
         */
        protected final IFileData createDownloadedFileMetadata(ClassicHttpResponse response) {
            FileData metadata = new FileData();
            metadata.setContentType(TractionApacheHttpClient.getFullContentTypeSpec(response));

            URI contentLocation = getContentLocation();
            if (contentLocation != null) {
                metadata.setContentLocation(contentLocation.toString());
            }

            metadata.setFilename(getBestGuessAtFileName(response, contentLocation));

            return metadata;
        }

        /**
         * Prefers the last URI in the context's redirect locations, meaning where the body
         * actually came from. With no context, no redirect list, or an empty list, it uses the
         * request URI. If the request URI cannot be built, a warning is logged and null is
         * returned, so the location candidate is skipped when a file name is guessed.
         */
        private final URI getContentLocation() {
            if (this.httpContext != null) {
                RedirectLocations redirects = ObjectsUtil.castIfAssignmentCompatible(httpContext.getAttribute(
                        "http.protocol.redirect-locations"), RedirectLocations.class);
                if (redirects != null) {
                    URI uri = Iterables.getLast(redirects.getAll(), null);
                    if (uri != null) {
                        return uri;
                    }
                }
            }

            try {
                return this.request.getUri();
            } catch (URISyntaxException e) {
                Debug.logWarning(Debug.httpclient, e, "Failed to create URI for Content-Location of temp file");
                return null;
            }
        }

        /**
         * Candidates are tried in this order: the Content-Disposition name, the last path segment
         * of the content location, then the last path segment of the request path. The
         * concatenation is lazy, so later sources are only computed when earlier candidates are
         * rejected.
         */
        private final Iterable<String> getTryFileNames(ClassicHttpResponse response, URI contentLocation) {
            return Iterables.concat(getTryFileNamesFromContentDisposition(response),
                    getTryFileNamesFromContentLocation(contentLocation), getTryFileNamesFromRequestUrl());
        }

        private final Iterable<String> getTryFileNamesFromContentDisposition(ClassicHttpResponse response) {
            String fromContentDisposition = getFileNameFromContentDisposition(response);
            if (fromContentDisposition == null) {
                return ImmutableList.of();
            }

            return ImmutableList.of(fromContentDisposition);
        }

        /**
         * Gives no candidate when the location is null, its path is blank, or stripping the path
         * leaves a blank name.
         */
        private final Iterable<String> getTryFileNamesFromContentLocation(URI contentLocation) {
            if (contentLocation != null) {
                String fullPath = contentLocation.getPath();
                if (StringUtils.isNotBlank(fullPath)) {
                    String nameFromPath = JavaFileUtil.stripPath(fullPath);
                    if (StringUtils.isNotBlank(nameFromPath)) {
                        return ImmutableList.of(nameFromPath);
                    }
                }
            }

            return ImmutableList.of();
        }

        private final Iterable<String> getTryFileNamesFromRequestUrl() {
            String fullPath = this.request.getPath();
            if (StringUtils.isNotBlank(fullPath)) {
                String nameFromPath = JavaFileUtil.stripPath(fullPath);
                if (StringUtils.isNotBlank(nameFromPath)) {
                    return ImmutableList.of(nameFromPath);
                }
            }

            return ImmutableList.of();
        }

        /**
         * The regex only recognizes the quoted form. For example, attachment;
         * filename="report.pdf" gives report.pdf, while the unquoted attachment;
         * filename=report.pdf gives null, and the name then falls back to the location candidates.
         */
        private final String getFileNameFromContentDisposition(ClassicHttpResponse response) {
            String contentDisposition = getContentDisposition(response);
            if (contentDisposition == null) {
                return null;
            }

            Matcher m = CONTENT_DISPOSITION.matcher(contentDisposition);
            if (m.find()) {
                return m.group(1);
            } else {
                return null;
            }
        }

        private final String getCleanFileName(String baseContentType, String fileName) {
            return JavaFileUtil.getValidNormalizedFileName(fileName, null, baseContentType, true);
        }

        /**
         * A name is good only if it has an extension and the server's MIME type for that extension
         * equals the response's base type, ignoring case. For example, report.pdf is good for
         * application/pdf if the server maps pdf to that type, while a name with no extension
         * never is.
         */
        private final boolean isGoodFileName(String baseContentType, String cleanFileName) {
            {
                String ext = JavaFileUtil.getExtension(cleanFileName, "");
                if (StringUtils.isBlank(ext)) {
                    return false;
                }
                if (Strings.CI.equals(baseContentType, ServerConfiguration.getInstance().getServer().getMimeTypeFromExtension(ext))) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the first cleaned candidate that is good. Failing that, it returns the first
         * cleaned candidate that is not blank. For example, if the content location gives "data"
         * and the request path gives "data.csv" for a text/csv body, it returns "data.csv" when
         * the server maps csv to text/csv, and "data" otherwise.
         */
        public final String getBestGuessAtFileName(ClassicHttpResponse response, URI contentLocation) {
            String firstCleanFileName = null;
            String baseContentType = getBaseContentTypeSpec(response);
            for (String tryFileName : getTryFileNames(response, contentLocation)) {
                tryFileName = getCleanFileName(baseContentType, tryFileName);
                if (StringUtils.isBlank(tryFileName)) {
                    continue;
                }

                if (isGoodFileName(baseContentType, tryFileName)) {
                    return tryFileName;
                }

                if (firstCleanFileName == null) {
                    firstCleanFileName = tryFileName;
                }
            }

            if (firstCleanFileName != null) {
                return firstCleanFileName;
            }

            // When no candidate survives cleaning, it falls back to the cleaned default name, or
            // "downloaded" when the default is blank.
            return getCleanFileName(baseContentType, StringUtils.defaultIfBlank(this.defaultFileName, "downloaded"));
        }
    }

    /**
     * Writes the body into a TempFile the caller already made, using that file's own name as the
     * default file name. Downloaded metadata is not applied to the file.
     */
    private static final class ExistingTempFileBodyHandler extends TempFileBodyHandler {
        /**
         * Set the first time a body is written, so this handler instance fills the temp file only
         * once. Later responses just return the same file, and the base class drains their bodies.
         */
        private final AtomicBoolean saved = new AtomicBoolean(false);
        private final TempFile tempFile;

        private ExistingTempFileBodyHandler(HttpRequest request, HttpContext httpContext, TempFile tempFile) {
            super(request, httpContext, tempFile.getFileData().getFilename());
            this.tempFile = tempFile;
        }

        @Override
        protected final TempFile getTempFile(ClassicHttpResponse response, HttpEntity body, InputStream content)
                throws IOException {
            if (saved.compareAndSet(false, true)) {
                writeTo(content, tempFile);
            }
            return tempFile;
        }
    }

    /**
     * Asks the context's SDK factory to make a new temp file from the body and its derived
     * metadata. A null log falls back to Debug.httpclient, and useTransient chooses between the
     * transient and the regular factory call.
     */
    private static final class OnDemandTempFileBodyHandler extends TempFileBodyHandler {
        private final Context context;
        private final String suggestedFileName;
        private final boolean useTransient;
        private final NamedLogWriter log;

        private OnDemandTempFileBodyHandler(HttpRequest request, HttpContext httpContext, Context context,
                String suggestedFileName, boolean useTransient, NamedLogWriter log) {
            super(request, httpContext, suggestedFileName);
            this.context = context;
            this.suggestedFileName = suggestedFileName;
            this.useTransient = useTransient;

            this.log = (log == null) ? Debug.httpclient : log;
        }

        @Override
        protected final TempFile getTempFile(ClassicHttpResponse response, HttpEntity body, InputStream content)
                throws IOException {
            IFileData metadata = createDownloadedFileMetadata(response);

            // The guessed name can still come out blank after cleaning; the suggested name is then
            // used and made valid.
            if (StringUtils.isBlank(metadata.getFilename())) {
                metadata.setFilename(this.suggestedFileName);
                metadata.ensureValidFilename();
            }

            if (this.useTransient) {
                // The supplier hands back the already-open body stream. The base handler drains
                // and closes that stream once this call returns, so the factory has to read it
                // during this call.
                return context.getSdkFactory().tryToCreateNewTransientTempFile(() -> content, metadata, log);
            } else {
                return context.getSdkFactory().tryToCreateNewTempFile(() -> content, metadata);
            }
        }
    }

    /**
     * The caller's function makes the TempFile from the derived metadata, and the body is then
     * copied into it.
     */
    private static final class GenericTempFileBodyHandler extends TempFileBodyHandler {
        private final java.util.function.Function<IFileData, TempFile> metadata2temp;

        private GenericTempFileBodyHandler(HttpRequest request, HttpContext httpContext, String defaultFileName,
                java.util.function.Function<IFileData, TempFile> metadata2temp) {
            super(request, httpContext, defaultFileName);
            this.metadata2temp = metadata2temp;
        }

        @Override
        protected TempFile getTempFile(ClassicHttpResponse response, HttpEntity body, InputStream content)
                throws IOException {
            // The function must return a non-null TempFile, since writeTo calls hadError on it at
            // once.
            TempFile temp = this.metadata2temp.apply(createDownloadedFileMetadata(response));
            writeTo(content, temp);
            return temp;
        }
    }

    /**
     * Typed as HttpClientBuilder, but its build() still returns a TractionApacheHttpClient
     * wrapping the shared provider and cookie store.
     */
    public final static HttpClientBuilder createDefaultBuilder() {
        return Builder.createDefault();
    }

    public final static HttpClientBuilder createBuilder(ProxyConfiguration proxy, CookieStore cookies,
            Set<HttpBrowser.Option> options) {
        // Passing a null provider makes each builder get its own new credentials provider.
        return Builder.createInstance(proxy, cookies, options, null);
    }

    /**
    * @return a default client
    */
    public final static TractionApacheHttpClient createDefaultClient() {
        return Builder.createDefault().build();
    }

    public final static TractionApacheHttpClient createClient(ProxyConfiguration proxy, CookieStore cookies,
            Set<HttpBrowser.Option> options) {
        return Builder.createInstance(proxy, cookies, options, null).build();
    }

    public final static TractionApacheHttpClient createInstance(ProxyConfiguration proxy, CookieStore cookies,
            Set<HttpBrowser.Option> options) {
        // Builds the client exactly as createClient does, from the same arguments.
        return Builder.createInstance(proxy, cookies, options, null).build();
    }

    /**
     * Accepts null. A failure while draining is logged at info level and swallowed, and the entity
     * is closed in the finally block either way.
     */
    public static void exhaustAndClose(HttpEntity entity) {
        if (entity == null) {
            return;
        }

        try {
            IOUtil.exhaustAndClose(entity.getContent());
        } catch (Exception e) {
            Debug.logInfo(Debug.httpclient, e, "Unexpected problem attempting to exhaust and close " + entity);
        } finally {
            IOUtil.close(entity);
        }
    }

    public static HttpEntity createRepeatableFormPostEntity(String content) {
        return createRepeatableFormPostEntity(() -> content);
    }

    public static HttpEntity createRepeatableFormPostEntity(Supplier<?> getContent) {
        // The content type is application/x-www-form-urlencoded with charset UTF-8, and the body
        // bytes are encoded in UTF-8 because the entity encodes with that charset.
        return createRepeatableEntityForString(getContent, ContentType.APPLICATION_FORM_URLENCODED.withCharset(
            StandardCharsets.UTF_8));
    }

    public static HttpEntity createRepeatableEntityForString(String content, ContentType contentType) {
        Objects.requireNonNull(contentType, "Content-Type");
        // Null content is allowed and produces an empty body.
        return new MemoizedGeneratedEntity(() -> content, contentType);
    }

    public static HttpEntity createRepeatableEntityForString(Supplier<?> getContent, ContentType contentType) {
        Objects.requireNonNull(getContent, "content supplier");
        Objects.requireNonNull(contentType, "Content-Type");
        // The supplier is not called here, only when the body or its length is first asked for.
        return new MemoizedGeneratedEntity(getContent, contentType);
    }

    public static final Charset getCharset(HttpEntity entity) {
        return getCharset(entity, StandardCharsets.UTF_8);
    }

    public static final Charset getCharset(HttpEntity entity, Charset defaultCharset) {
        Objects.requireNonNull(entity, "entity");
        // A missing Content-Type makes parse return null, so the default charset is used. A type
        // with no charset parameter also yields the default: "text/plain" gives UTF-8 through the
        // one-argument overload, while "text/plain; charset=ISO-8859-1" gives ISO-8859-1. An
        // unsupported charset name is not caught here.
        ContentType type = ContentType.parse(entity.getContentType());
        if (type == null) {
            return defaultCharset;
        }
        return type.getCharset(defaultCharset);
    }

    /**
     * The handler does not close the output stream; the caller keeps ownership of it.
     */
    public static final HttpClientResponseHandler<IOUtil.CopyResult> streamCopyHandler(OutputStream output) {
        Objects.requireNonNull(output, "OutputStream");
        return new StreamCopyBodyHandler(output);
    }

    public static final HttpClientResponseHandler<Long> contentCopyHandler(Writer writer) {
        Objects.requireNonNull(writer, "writer");
        return new ContentCopyHandler(writer);
    }

    public static final HttpClientResponseHandler<IOUtil.CopyResult> streamCopyHandler(File file) {
        Objects.requireNonNull(file, "file");
        // Without the append flag the file is truncated before the body is written.
        return new StreamCopyToFileBodyHandler(file.toPath(), false);
    }

    public static final HttpClientResponseHandler<IOUtil.CopyResult> streamCopyHandler(File file, boolean append) {
        Objects.requireNonNull(file, "file");
        return new StreamCopyToFileBodyHandler(file.toPath(), append);
    }

    /**
     * httpContext may be null, in which case the content location comes from the request URI.
     */
    public static final HttpClientResponseHandler<TempFile> createGenericTempFileBodyHandler(ClassicHttpRequest request,
            HttpContext httpContext, java.util.function.Function<IFileData, TempFile> tempFileProvider,
            String defaultFileName) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(tempFileProvider, "temp file provider");
        return new GenericTempFileBodyHandler(request, httpContext, defaultFileName, tempFileProvider);
    }

    /**
     * A blank useFileName falls back to "downloaded" when a file name is guessed.
     */
    public static final HttpClientResponseHandler<TempFile> createOnDemandTempFileBodyHandler(ClassicHttpRequest request,
            HttpContext httpContext, Context context, String useFileName, boolean useTransient, NamedLogWriter log) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(context, "Context");
        return new OnDemandTempFileBodyHandler(request, httpContext, context, useFileName, useTransient, log);
    }

    public static final HttpClientResponseHandler<TempFile> createExistingTempFileBodyHandler(ClassicHttpRequest request,
            HttpContext httpContext, TempFile tempFile) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(tempFile, "temp file");
        return new ExistingTempFileBodyHandler(request, httpContext, tempFile);
    }

    private final static HttpHost getProxyHost(ProxyConfiguration proxy) throws URISyntaxException {
        return HttpHost.create(proxy.getHost());
    }

    /**
     * Swallows runtime failures, such as the null checks in setCredentials, and reports them as
     * false after logging a warning.
     */
    private final static boolean applyCredentials(BasicCredentialsProvider2 credentialsProvider, AuthScope scope,
            Credentials credentials) {
        try {
            credentialsProvider.setCredentials(scope, credentials);
            return true;
        } catch (RuntimeException e) {
            Debug.logWarning(Debug.httpclient, e, "Failed to apply credentials for " + scope);
            return false;
        }
    }

    private final static boolean applyCredentials(BasicCredentialsProvider2 credentialsProvider,
            Credentials credentials, String uriScheme, String hostName, int portNumber, String authRealm,
            Set<String> authSchemes) {
        HttpHost host;
        try {
            // The HttpHost constructor can throw for unusable values such as a missing host name;
            // that is logged, and false is returned without storing anything.
            host = new HttpHost(uriScheme, hostName, portNumber);
        } catch (RuntimeException e) {
            Debug.logWarning(Debug.httpclient, e, "Failed to apply credentials for invalid host " + uriScheme + ":"
                    + hostName + ":" + portNumber);
            return false;
        }

        return applyCredentials(credentialsProvider, credentials, host, authRealm, authSchemes);
    }

    /**
     * Registers one scope for each auth scheme, all with the same credentials. For example,
     * {"Basic", "Digest"} stores two scopes. With a null or empty scheme set, it stores one scope
     * with a null scheme, which AuthScope matches against any scheme.
     */
    private final static boolean applyCredentials(BasicCredentialsProvider2 credentialsProvider,
            Credentials credentials, HttpHost host, String authRealm, Set<String> authSchemes) {
        List<AuthScope> scopes;
        if (CollectionsUtil.isNullOrEmpty(authSchemes)) {
            scopes = ImmutableList.of(new AuthScope(host, authRealm, null));
        } else {
            scopes = new ArrayList<>(authSchemes.size());
            for (String authScheme : authSchemes) {
                scopes.add(new AuthScope(host, authRealm, authScheme));
            }
        }

        // Becomes true if at least one scope was stored.
        boolean result = false;

        for (AuthScope scope : scopes) {
            boolean okay = applyCredentials(credentialsProvider, scope, credentials);
            if (okay && !result) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Converts a java.net cookie into an Apache cookie for the shared store.
     */
    private final static Cookie createCookie(HttpCookie cookie) {
        BasicClientCookie ret = new BasicClientCookie(cookie.getName(), cookie.getValue());
        // a negative max age marks a session cookie, which has no expiry date
        if (cookie.getMaxAge() >= 0) {
            // The expiry is counted from now. For example, a max age of 3600 expires one hour from
            // now, and a max age of 0 is already expired when the cookie is stored.
            ret.setExpiryDate(Instant.now().plusSeconds(cookie.getMaxAge()));
        }
        ret.setSecure(cookie.getSecure());
        ret.setPath(cookie.getPath());
        ret.setDomain(cookie.getDomain());
        return ret;
    }

    /**
     * A response with no entity or no Content-Type yields defaultType. An unsupported charset name
     * becomes an IOException.
     */
    private final static ContentType getContentType(ClassicHttpResponse response, ContentType defaultType)
            throws IOException {
        try {
            ContentType type = ContentType.parse(getFullContentTypeSpec(response));
            if (type != null) {
                return type;
            }

            return defaultType;
        } catch (UnsupportedCharsetException e) {
            throw new IOException(e);
        }
    }

    private final static String getFullContentTypeSpec(ClassicHttpResponse response) {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }

        return entity.getContentType();
    }

    /**
     * Returns the MIME type without its parameters. If the charset is unsupported, it falls back
     * to the raw text before the first ';'; for example, "text/html; charset=x-unknown" gives
     * "text/html". It returns null when there is no entity or no Content-Type.
     */
    private final static String getBaseContentTypeSpec(ClassicHttpResponse response) {
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            return null;
        }

        try {
            ContentType type = getContentType(response, null);
            if (type == null) {
                // no Content-Type given
                return null;
            }
            return type.getMimeType();
        } catch (IOException e) {
            {
                String full = getFullContentTypeSpec(response);
                if (full == null) {
                    return null;
                }
                int firstSemi = full.indexOf(';');
                if (firstSemi == -1) {
                    return full;
                } else {
                    return full.substring(0, firstSemi);
                }
            }
        }
    }

    private final static String getContentDisposition(ClassicHttpResponse response) {
        // Only the first Content-Disposition header is used.
        Header header = response.getFirstHeader("Content-Disposition");
        if (header == null) {
            return null;
        }
        return header.getValue();
    }

    /**
     * Private, so instances only come from Builder.build, which guarantees that impl already uses
     * this provider and this cookie store.
     */
    private TractionApacheHttpClient(CloseableHttpClient impl, BasicCredentialsProvider2 credentialsProvider,
            CookieStore cookies) {
        this.impl = impl;
        this.credentialsProvider = credentialsProvider;
        this.cookies = cookies;
    }

    /**
     * The close mode is ignored; the inner client is closed just as close() does.
     */
    @Override
    public void close(CloseMode closeMode) {
        IOUtil.close(impl);
    }

    /**
     * Like the next three overloads, this returns the inner client's live response, which the
     * caller must close.
     */
    @Override
    @Deprecated
    public CloseableHttpResponse execute(ClassicHttpRequest request) throws IOException {
        return impl.execute(request);
    }

    @Override
    @Deprecated
    public CloseableHttpResponse execute(ClassicHttpRequest request, HttpContext context) throws IOException {
        return impl.execute(request, context);
    }

    @Override
    @Deprecated
    public CloseableHttpResponse execute(HttpHost target, ClassicHttpRequest request) throws IOException {
        return impl.execute(target, request);
    }

    @Override
    @Deprecated
    public CloseableHttpResponse execute(HttpHost target, ClassicHttpRequest request, HttpContext context)
            throws IOException {
        return impl.execute(target, request, context);
    }

    /**
     * The handler overloads pass straight to impl, which runs the handler on the response.
     */
    @Override
    public <T> T execute(ClassicHttpRequest request, HttpClientResponseHandler<? extends T> responseHandler)
            throws IOException {
        return impl.execute(request, responseHandler);
    }

    @Override
    public <T> T execute(ClassicHttpRequest request, HttpContext context,
            HttpClientResponseHandler<? extends T> responseHandler) throws IOException {
        return impl.execute(request, context, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost target, ClassicHttpRequest request,
            HttpClientResponseHandler<? extends T> responseHandler) throws IOException {
        return impl.execute(target, request, responseHandler);
    }

    @Override
    public <T> T execute(HttpHost target, ClassicHttpRequest request, HttpContext context,
            HttpClientResponseHandler<? extends T> responseHandler) throws IOException {
        return impl.execute(target, request, context, responseHandler);
    }

    @Override
    public final void close() {
        IOUtil.close(impl);
    }

    /**
     * The cookie goes into the store that impl uses, so later requests through this client can
     * send it.
     */
    public void setCookie(HttpCookie cookie) {
        cookies.addCookie(createCookie(cookie));
    }

    /**
     * Null credentials clear any stored for the URI's host. Otherwise one scope is stored for the
     * URI's scheme, host and effective port, with a null realm and a null scheme.
     */
    public boolean setCredentials(URI uri, PasswordAuthentication credentials) {
        if (credentials == null) {
            return clearCredentials(uri);
        }

        return applyCredentials(this.credentialsProvider, new UsernamePasswordCredentials(credentials.getUserName(),
                credentials.getPassword()), uri.getScheme(), uri.getHost(), UrlUtil.getEffectivePort(uri), null, null);
    }

    public boolean setCredentials(URI uri, Credentials credentials, String authRealm, String authScheme) {
        // A single scheme becomes a one-element set; a null scheme stores one scope with a null
        // scheme, which matches any scheme.
        return setCredentials(uri, credentials, authRealm, authScheme == null ? null : ImmutableSet.of(authScheme));
    }

    public boolean setCredentials(URI uri, Credentials credentials, String authRealm, Set<String> authSchemes) {
        return applyCredentials(this.credentialsProvider, credentials, uri.getScheme(), uri.getHost(),
                UrlUtil.getEffectivePort(uri), authRealm, authSchemes);
    }

    public boolean clearCredentials(AuthScope scope) {
        return this.credentialsProvider.clearCredentials(scope);
    }

    /**
     * Removes every scope with this scheme and host whose port is -1 or the effective port. If
     * building the host throws, a warning is logged and false is returned.
     */
    public boolean clearCredentials(URI uri) {
        try {
            return this.credentialsProvider.clearCredentials(new HttpHost(uri.getScheme(), uri.getHost(),
                    UrlUtil.getEffectivePort(uri)));
        } catch (RuntimeException e) {
            Debug.logWarning(Debug.httpclient, e, "Failed to remove credentials for invalid URI " + uri);
            return false;
        }
    }

    /**
     * The execute overloads in this class all pass straight to impl, so none of them reach this
     * method.
     */
    protected CloseableHttpResponse doExecute(HttpHost target, ClassicHttpRequest request, HttpContext context) {
        throw new IllegalStateException();
    }

    /**
     * Gives code in the same package the cookie store that impl uses.
     */
    final CookieStore cookies() {
        return this.cookies;
    }
}
