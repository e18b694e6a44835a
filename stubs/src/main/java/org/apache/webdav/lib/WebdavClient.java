// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib;

import java.io.IOException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * The HTTP client that WebDAV resources send their requests through. Its HttpClientBuilder comes
 * from the {@link HttpClientBuilderFactory} class named by the system property
 * "org.apache.webdav.lib.WebdavClient.HttpClientBuilderFactory", or is a default one.
 */
public class WebdavClient implements AutoCloseable {

    public static final String PROPERTY_BUILDER_FACTORY = "org.apache.webdav.lib.WebdavClient.HttpClientBuilderFactory";

    /** Makes the builder of the HttpClient. Implementations need a public no-argument constructor. */
    public interface HttpClientBuilderFactory {
        HttpClientBuilder newBuilder();
    }

    /** A response read whole: status, reason, headers and body. */
    public static final class Response {

        private final int statusCode;
        private final String reason;
        private final Header[] headers;
        private final byte[] body;

        Response(int statusCode, String reason, Header[] headers, byte[] body) {
            this.statusCode = statusCode;
            this.reason = reason;
            this.headers = headers;
            this.body = body;
        }

        public int getStatusCode() {
            return this.statusCode;
        }

        public String getReason() {
            return this.reason;
        }

        public String getHeader(String name) {
            for (Header h : this.headers) {
                if (h.getName().equalsIgnoreCase(name)) {
                    return h.getValue();
                }
            }
            return null;
        }

        public byte[] getBody() {
            return this.body;
        }
    }

    public static WebdavClient createDefaultInstance() {
        final String factoryClass = System.getProperty(PROPERTY_BUILDER_FACTORY);
        HttpClientBuilder builder;
        if ((factoryClass != null) && !factoryClass.isEmpty()) {
            try {
                builder = ((HttpClientBuilderFactory) Class.forName(factoryClass).getDeclaredConstructor().newInstance()).newBuilder();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalStateException("Can't use the HttpClientBuilderFactory " + factoryClass, e);
            }
        } else {
            builder = HttpClients.custom();
        }
        return new WebdavClient(builder.build());
    }

    private final CloseableHttpClient httpClient;

    public WebdavClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /** Sends the request and reads the whole response. */
    public Response execute(HttpUriRequestBase request) throws IOException {
        try {
            // the request line is ASCII: a path with other characters is sent percent-encoded (UTF-8)
            request.setUri(new java.net.URI(request.getUri().toASCIIString()));
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        return this.httpClient.execute(request, response -> new Response(response.getCode(), response.getReasonPhrase(),
                response.getHeaders(), (response.getEntity() == null) ? new byte[0] : EntityUtils.toByteArray(response.getEntity())));
    }

    @Override
    public void close() throws IOException {
        this.httpClient.close();
    }
}
