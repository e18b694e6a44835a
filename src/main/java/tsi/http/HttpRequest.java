/*
 * Mutable holder for an outgoing HTTP request: method, URI, protocol version, headers, content
 * length and connection mode, plus a request id and an optional event context. The constructors
 * set GET over HTTP/1.1 with Connection CLOSE, and printHttp writes the request line, the headers
 * and a closing blank line.
 */
package tsi.http;

import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.util.StringUtil;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import java.io.PrintWriter;
import java.util.Arrays;

public class HttpRequest {

    public enum ConnectionResponseHeader {
        NONE,
        CLOSE,
        KEEP_ALIVE,
        PROXY;

        /**
         * Matches ignoring case: "Close" gives CLOSE and "keep-alive" gives KEEP_ALIVE. Null or
         * any other text gives NONE, and PROXY is never returned.
         */
        public static final ConnectionResponseHeader parse(String header) {

            if ("close".equalsIgnoreCase(header)) {
                return CLOSE;
            } else if ("keep-alive".equalsIgnoreCase(header)) {
                return KEEP_ALIVE;
            }

            return NONE;
        }

    }

    /**
     * HTTP protocol versions.
     */
    public enum Version {
        ZERO_9(0, 9),
        ONE_0(1, 0),
        ONE_1(1, 1),
        TWO_0(2, 0),
        THREE_0(3,0);

        public final int majorVersion;
        public final int minorVersion;

        Version(int majorVersion, int minorVersion) {
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }

        /**
         * Renders the wire form, e.g. ONE_1 becomes HTTP/1.1.
         */
        public String toString() {
            return "HTTP/" + majorVersion + "." + minorVersion;
        }
    }

    public Version requestProtocol;
    public String method;
    public String uri;
    public HttpHeaderCollection headers;
    public int contentLength;
    public ConnectionResponseHeader connection;
    public String requestId;
    public EventContext eventContext;

    public HttpRequest(String uri, HttpHeaderCollection headers, String requestId) {
        this(uri, headers, requestId, null);
    }

    public HttpRequest(String uri, HttpHeaderCollection headers, String requestId, EventContext eventContext) {
        this.requestProtocol = Version.ONE_1;
        this.method = "GET";
        this.uri = uri;
        this.headers = headers;
        this.contentLength = 0;
        this.connection = ConnectionResponseHeader.CLOSE;
        // The id is stored ready to use as a log prefix, e.g. "42" becomes "[42] ".
        this.requestId = "[" + requestId + "] ";
        this.eventContext = eventContext;
    }


    /**
     * Writes e.g. "GET /x HTTP/1.1" followed by the headers and an empty line. Every line ends in
     * a bare LF, not CRLF.
     */
    public void printHttp(PrintWriter out) {

        out.print(method);
        out.print(' ');
        out.print(uri);
        out.print(' ');
        out.print(requestProtocol);
        out.print('\n');

        headers.printHttp(out);

        // and trailing blank line
        out.print('\n');
    }

    @Override
    public String toString() {
        // Joins the fields with single spaces. The request id and event context are not included.
        return StringUtil.join(
            Arrays.asList(
                "method=" + method,
                "uri=" + uri,
                "protocol=" + requestProtocol,
                "contentLength=" + contentLength,
                "connection=" + connection,
                "headers=" + headers
            ), ' ');
    }

}
