package tsi.http;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.HttpHeaders;
import com.google.common.net.MediaType;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import core.traction.server.TractionOutputStreamOrWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import tsi.config.ConfigurationManager;

/**
 * The TsiServletResponse implementation.
 *
 */
public final class NoHttpServletResponse implements TsiServletResponse {
    
    /**
     * Servlet output stream that writes to a wrapped stream; the charset defaults to UTF-8.
     */
    private static final class NoServletOutputStream extends ServletOutputStream {
        /**
         * The STREAM state is never assigned here, so useWriter only ever moves from NONE to
         * WRITER and its STREAM branch does not fire.
         */
        @SuppressWarnings("unused")
        private static enum OutputState {
            NONE,STREAM,WRITER;
        }
        
        /**
         * Never null: the constructor substitutes a discarding stream, so every write, flush and
         * close below can delegate without a check.
         */
        private final OutputStream out;
        private OutputState state = OutputState.NONE;
        /**
         * UTF-8 until setCharacterEncoding is called; getCharacterEncoding reports this value even
         * when no writer has been made.
         */
        private Charset charset = StandardCharsets.UTF_8;
        private PrintWriter writer;
        
        /**
         * A null stream is accepted and swapped for OutputStream.nullOutputStream(), so output to
         * a response built without a stream is discarded, not an error.
         */
        private NoServletOutputStream(final OutputStream out) {
            this.out = out == null ? OutputStream.nullOutputStream() : out;
        }

        @Override
        public final void write(final int b) throws IOException {
            this.out.write(b);
        }
        
        @Override
        public final void write(final byte[] b, final int off, final int len) throws IOException {
            this.out.write(b, off, len);
        }
        
        @Override
        public final void flush() throws IOException {
            this.out.flush();
        }
        
        @Override
        public final void close() throws IOException {
            this.out.close();
        }

        /**
         * Writes go straight to the wrapped stream and never wait, so this reports ready at all
         * times.
         */
        @Override
        public final boolean isReady() {
            return true;
        }

        /**
         * No write listener is kept or called, since isReady never returns false.
         */
        @Override
        public final void setWriteListener(final WriteListener writeListener) {
            return;
        }
        
        public final Charset getCharset() {
            return this.charset;
        }
        
        /**
         * The charset is fixed once the PrintWriter exists, because that writer was built with the
         * earlier charset and would not see a change. A null name restores UTF-8; an unknown name
         * throws from Charset.forName.
         */
        public final void setCharacterEncoding(final String charsetName) {
            if (this.writer != null) {
                throw new IllegalStateException("Character encoding already used.");
            }
            if (charsetName == null) {
                this.charset = StandardCharsets.UTF_8;
            } else {
                this.charset = Charset.forName(charsetName);
            }
        }
        
        /**
         * Every call returns the same writer, built lazily with the charset in effect at the first
         * call and with auto-flush off, so callers must flush before the bytes reach the wrapped
         * stream.
         */
        public final PrintWriter asPrintWriter() {
            useWriter();
            if (this.writer == null) {
                this.writer = new PrintWriter(this.out, false, this.charset);
            }
            return this.writer;
        }
        
        /**
         * Records that the writer is in use; calling it in the STREAM state throws rather than
         * mixing character and byte output.
         */
        private final void useWriter() {
            switch (state) {
                case NONE:
                    state = OutputState.WRITER;
                    break;
                case STREAM:
                    throw new IllegalStateException("STREAM");
                default:
                    break;
            }
        }
    }
    
    /**
     * @param req The request object, which is not null.
     */
    public static final NoHttpServletResponse createInstance(final NoHttpServletRequest req) {
        // Same as the two-argument form with a null stream, so the response body is discarded.
        return createInstance(req, null);
    }
    
    /**
     * @param req The request object, which must not be null. 
     * @param out The output stream, or null.
     */
    public static final NoHttpServletResponse createInstance(final NoHttpServletRequest req, final OutputStream out) {
        // The request is checked here because the package-private constructor does not check it.
        Objects.requireNonNull(req, "request");
        return new NoHttpServletResponse(req, out);
    }
    
    /*
     * Instance fields.
     */
    
    private final HttpHeaderCollection headers;
    private int sc; // status code
    private String sm; // status message
    private String ct; // Content-Type value
    /**
     * Stays 0 until a length is set; getBytesWritten returns this declared value, not a count of
     * bytes actually written.
     */
    private long cl = 0; // Content-Length value
    private final TsiServletRequest req;
    private final List<Cookie> cookies;
    private final NoServletOutputStream output;
    private final TractionOutputStreamOrWriter streamOrWriter;
    /**
     * 0 until setFqUrlMode is called; the value is only stored and returned here.
     */
    private int fqUrlMode = 0;

    /**
     * @param req
     * @param out the java.io.OutputStream to write the response to, or null.
     */
    NoHttpServletResponse(final NoHttpServletRequest req, final OutputStream out) {
        this.req = req;
        this.cookies = new ArrayList<>();
        this.headers = HttpHeaderCollection.createEmptyInstance();
        // Built before the output field is assigned; keep this order in mind if the wrapper ever
        // reads the response while it is being constructed.
        this.streamOrWriter = new TractionOutputStreamOrWriter(this);
        this.output = new NoServletOutputStream(out);
    }
    
    /**
     * @return The character encoding.
     */
    @Override
    public final String getCharacterEncoding() {
        return this.output.getCharset().name();
    }
    
    /**
     * @return The content type.
     */
    public final String getContentType() {
        return this.ct;
    }
    
    /**
     * @return The response output stream.
     */
    @Override
    public final ServletOutputStream getOutputStream() throws IOException {
        return this.output;
    }
    
    /**
     * @return The PrintWriter.
     */
    @Override
    public final PrintWriter getWriter() throws IOException {
        // This goes through the shared stream-or-writer wrapper, while getDefaultPrintWriter
        // returns the raw writer over the output stream.
        return this.streamOrWriter.getPrintWriter();
    }
    
    /**
     * Sets the character encoding.
     * @param charset The character encoding.
     */
    public final void setCharacterEncoding(final String charset) {
        this.output.setCharacterEncoding(charset);
    }
    
    /**
     * Sets the Content-Length header.
     * @param len The content length.
     */
    @Override
    public final void setContentLength(final int len) {
        this.cl = len;
    }
    
    /**
     * Sets the Content-Type header.
     * @param type The content type.
     */
    @Override
    public final void setContentType(final String type) {
        this.ct = type;
    }
    
    /**
     * Sets the buffer size.
     * @param size The buffer size.
     */
    public final void setBufferSize(final int size) {
        // this does nothing
    }
    
    /**
     * @return {@code Integer.MAX_VALUE}.
     */
    public final int getBufferSize() {
        // Nothing is buffered here, so a buffer of this size never fills and the response is never
        // committed early.
        return Integer.MAX_VALUE;
    }
    
    /**
     * Flushes the buffer.
     */
    public final void flushBuffer() throws IOException {
        this.output.flush();
    }
    
    /**
     * Resets the buffer.
     */
    public final void resetBuffer() {
        // this does nothing
    }
    
    /**
     * @return false.
     */
    @Override
    public final boolean isCommitted() {
        // Headers and status stay changeable at any time, because nothing is sent to a client.
        return false;
    }
    
    /**
     * Resets the response.
     */
    @Override
    public final void reset() {
        // this does nothing
    }
    
    /**
     * Sets the locale.
     * @param loc The locale to establish.
     */
    public final void setLocale(final Locale loc) {
        // A locale the i18n factory cannot map gives null, and the thread's locale is then
        // recomputed instead of being set to it. Either way the locale is held per thread, not per
        // response.
        TractionLocale useLocale = ConfigurationManager.getI18nFactory().getLocale(loc);
        if (useLocale == null) {
            ThreadLocalData.updateLocale();
        } else {
            ThreadLocalData.setLocale(useLocale);
        }
    }
    
    /**
     * @return The locale.
     */
    public final Locale getLocale() {
        // Reads the thread's locale, so on another thread it may differ from what setLocale
        // stored.
        return ThreadLocalData.getLocale().getLocale();
    }
    
    /**
     * Sets the content length as a long.
     * @param len The content length.
     */
    @Override
    public final void setContentLengthLong(final long len) {
        this.cl = len;
    }
    
    /**
     * Sets the mode to use for fully-qualifying URLs.
     */
    @Override
    public void setFqUrlMode(final int fqUrlMode) {
        this.fqUrlMode = fqUrlMode;
    }
    
    /**
     * Sets the error status and message.
     * @param req The request, which must not be null.
     * @param sc The status code.
     * @param msg The error message.
     */
    @Override
    public final void sendError(final TsiServletRequest req, final int sc, final String msg) {
        // The status is set first, then the message goes on the request under "errorMessage", and
        // then the throw ends the view. Callers never get control back, so code after a sendError
        // call does not run.
        setStatus(sc);
        req.setAttribute("errorMessage", msg);
        throw new ViewCompleteException();
    }
    
    /**
     * @param req The request, which must not be null.
     * @param sc  The status code.
     */
    @Override
    public final void sendError(final TsiServletRequest req, final int sc) {
        // An empty message is still stored on the request, so the attribute is present but blank.
        sendError(req, sc, "");
    }
    
    /**
     * Adds a cookie to the response.
     * @param cookie The cookie.
     */
    @Override
    public final void addCookie(final Cookie cookie) {
        this.cookies.add(cookie);
    }
    
    /**
     * @param name The header name.
     * @return true if the header is already present, otherwise false.
     */
    public final boolean containsHeader(final String name) {
        // Presence means at least one value exists; a name set with no values counts as absent.
        if (this.headers.getValues(name).isEmpty()) {
            return false;
        }
        return true;
    }
    
    /**
     * This appears to do nothing.
     * @param url The URL.
     * @return The URL.
     */
    public final String encodeURL(final String url) {
        return url;
    }
    
    /**
     * This appears to do nothing.
     * @param url The URL.
     * @return The URL.
     */
    public final String encodeRedirectURL(final String url) {
        return url;
    }
    
    /**
     * This appears to do nothing.
     * @param url The URL.
     * @return The URL.
     */
    public final String encodeUrl(final String url) {
        return url;
    }
    
    /**
     * This appears to do nothing.
     * @param url The URL.
     * @return The URL.
     */
    public final String encodeRedirectUrl(final String url) {
        return url;
    }
    
    /**
     * Sends an error with this response's request.
     * @param sc The error status code.
     * @param msg The error status message.
     */
    public final void sendError(final int sc, final String msg) {
        // Uses the request this response was created with, so the error message lands on that
        // request.
        sendError(this.req, sc, msg);
    }
    
    /**
     * @param sc The error status code.
     */
    @Override
    public final void sendError(final int sc) {
        sendError(sc, "");
    }
    
    /**
     * Set the response code to temporary redirect to the appropriate value.
     * @param location The location to redirect to. This must be a fully qualified URL.
     */
    @Override
    public final void sendRedirect(final String location) throws IOException {
        // 307 is used so the method and body are kept on the redirect. The location is also stored
        // as a request attribute so in-server callers can read it without parsing headers.
        this.req.setAttribute("redirectLocation", location);
        setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
        setHeader(HttpHeaders.LOCATION, location);
    }
    
    /**
     * Sets a date header.
     * @param name The header name.
     * @param date The date that the header should represent.
     */
    @Override
    public final void setDateHeader(final String name, final long date) {
        // The millisecond timestamp is formatted with the shared HTTP date format; set replaces
        // any earlier values of the header.
        setHeader(name, DateFormats.getHttpDateFormat().format(new Date(date)));
    }
    
    /**
     * Adds a date header.
     * @param name The header name.
     * @param date The date that the header should represent.
     */
    public final void addDateHeader(final String name, final long date) {
        // Unlike setDateHeader, this appends a value, so a header can end up with several dates.
        addHeader(name, DateFormats.getHttpDateFormat().format(new Date(date)));
    }
    
    /**
     * Sets the value of an HTTP header.
     * @param name The header name.
     * @param value The header value.
     */
    @Override
    public final void setHeader(final String name, final String value) {
        // Replaces all earlier values of the header, while addHeader below appends one.
        this.headers.set(name, value);
    }
    
    /**
     * Adds a header value to an HTTP header.
     * @param name The header name.
     * @param value The header value.
     */
    @Override
    public final void addHeader(final String name, final String value) {
        this.headers.add(name, value);
    }
    
    /**
     * Sets the value of an HTTP header.
     * @param name     The header name.
     * @param value The header value.
     */
    public void setIntHeader(String name, int value) {
        setHeader(name, NativeTypeConversion.intToString(value));
    }
    
    /**
     * Adds a header value to an HTTP header.
     * @param name The header name.
     * @param value The header value.
     */
    public void addIntHeader(String name, int value) {
        addHeader(name, NativeTypeConversion.intToString(value));
    }
    
    /**
     * Sets the status of this response.
     * @param sc The status code.
     */
    @Override
    @SuppressWarnings("deprecation")
    public final void setStatus(final int sc) {
        this.sc = sc;
    }
    
    /**
     * Sets the response status.
     * @param sc The status code.
     * @param sm The status message.
     */
    @SuppressWarnings("deprecation")
    public void setStatus(int sc, String sm) {
        // Also stores the message, which getStatusMessage and getReason return; the one-argument
        // setStatus leaves any earlier message unchanged.
        this.sc = sc;
        this.sm = sm;
    }
    
    /**
     * @return The status code.
     */
    @Override
    public final int getStatus() {
        return this.sc;
    }
    
    /**
     * @return The Content-Length header.
     */
    @Override
    public long getBytesWritten() {
        // This is the declared Content-Length (0 by default), not a count of bytes written to the
        // stream.
        return this.cl;
    }
    
    /**
     * This inneffectually sets the response filter. It performs no
     * operation.
     * @param filter The response filter.
     */
    @Override
    public void setResponseFilter(ResponseFilter filter) {
    }
    
    /**
     * Does nothing except set the Content-Type header.
     * @param type The content type.
     * @param force Ignored.
     */
    @Override
    public void setContentType(String type, boolean force) {
        this.ct = type;
    }

    
    /**
     * Gets the first instance of a header by the specified name.
     * @param name The name of the header.
     * @return The header value, or null if it cannot be found.
     */
    @Override
    public final String getHeader(final String name) {
        return this.headers.getFirstValue(name);
    }
    
    /**
     * Gets all instances of a header by the specified name.
     * @param name The name of the header.
     * @return The collection of header values; may or may not be empty.
     */
    public final Collection<String> getHeaders(final String name) {
        return this.headers.getValues(name);
    }
    
    /**
     * Gets the header names.
     * @return The set of header names.
     */
    @Override
    public final Collection<String> getHeaderNames() {
        // Names are collected into a set, so a header with several values is listed once. The copy
        // is immutable, so later header changes do not show in it.
        return ImmutableSet.copyOf(this.headers.all().stream().map(HttpHeaderCollection.Header::getName).iterator());
    }
    
    /**
     * Gets the Content-Length header.
     * @return The Content-Length header.
     */
    public final long getContentLength() {
        return this.cl;
    }
    
    public final String getStatusMessage() {
        return this.sm;
    }
    
    /**
     * Sends a redirect to the proper value.
     * @param location The location to redirect to.
     * @param internal If true, do an internal redirect.
     * @throws IOException
     */
    @Override
    public void sendRedirect(String location, boolean internal) throws IOException {
        // Internal redirects are not supported on this response; use sendRedirect(String) instead.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public final TractionOutputStream getTractionOutputStream() throws IOException {
        return this.streamOrWriter.getOutputStream();
    }
    
    @Override
    public final PrintWriter getDefaultPrintWriter() {
        // Switches the output to writer mode, which fixes the character encoding from this point
        // on.
        return this.output.asPrintWriter();
    }
    
    @Override
    public final TractionWriter getTractionWriter() throws IOException {
        return this.streamOrWriter.getWriter();
    }
    
    /**
     * @return Always returns {@code false}; does nothing.
     */
    @Override
    public boolean isWriting() {
        // Output is not tracked here, so callers cannot learn from this whether output has
        // started.
        return false;
    }
    
    @Override
    public String getReason() {
        return this.sm;
    }
    
    @Override
    public void setDefaultDownloadHeaders(final String fileName, final String contentType) {
        // no-store keeps browsers and proxies from caching a download.
        setHeader(HttpHeaders.CACHE_CONTROL, "no-store");
        // A null or blank type falls back to application/octet-stream.
        if (StringUtils.isNotBlank(contentType)) {
            setContentType(contentType);
        } else {
            setContentType(MediaType.OCTET_STREAM.toString());
        }
        // The fileName must not be null; it is URL-encoded in both token forms.
        setHeader(HttpHeaders.CONTENT_DISPOSITION, "attachment; " + getContentDispositionFileNameToken(fileName));
    }
    
    @Override
    public int getFqUrlMode() {
        return this.fqUrlMode;
    }
    
    /**
     * Flushes the output stream.
     */
    @Override
    public void flush() throws IOException {
        this.output.flush();
    }
    
    /**
     * @return The request
     */
    public TsiServletRequest getRequest() {
        return this.req;
    }
    
    /**
     * @return The cookies.
     */
    @SuppressWarnings("java:S5605")
    public List<Cookie> getCookies() {
        // This is a snapshot; adding a cookie later does not change a list already returned.
        return ImmutableList.copyOf(this.cookies);
    }
    
    /**
     * Constructs the filename token for Content-Disposition, URL-encoding
     * the filename. If the user agent supports it, the extended
     * {@code filename*} form with the external encoding is used.
     * @param fileName The filename, which must not be null.
     * @return The constructed Content-Disposition filename token, which
     * should never be null.
     */
    private final String getContentDispositionFileNameToken(final String fileName) {
        if (useUtf8ContentDispositionFileNameToken()) {
            // RFC 5987 form, for example filename*=UTF-8''a%20b.txt when the external encoding is
            // UTF-8.
            return "filename*=" + Encoding.getExternalEncoding() + "''" + UrlUtil.getUrlEncoding(fileName);
        }
        // Fallback for user agents without filename* support; the name is still URL-encoded inside
        // the quotes.
        return "filename=\"" + UrlUtil.getUrlEncoding(fileName) + "\"";
    }
    
    private final boolean useUtf8ContentDispositionFileNameToken() {
        // The request is checked for null here, but createInstance already rejects a null request.
        final TsiServletRequest req = getRequest();
        if (req == null) {
            return false;
        }
        return req.getUserAgent().supportsUtf8ContentDispositionResponseHeader();
    }
}
