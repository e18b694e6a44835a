/*
 * Registers HTTP credentials for the request currently being built in a template scope. eval finds
 * the HttpRequestBuilder set as current in the scope and takes its URI. It reads the credentials
 * from this tag's attributes, then stores them on the context's HttpBrowser for that URI. Nothing
 * is sent here, and the tag writes nothing to the output.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.httpclient.BasicCredentials;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.util.httpclient.HttpCredentials;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

import java.io.PrintWriter;
import java.net.URI;
import java.util.Objects;
import java.util.stream.Stream;

public class HttpRequestCredentialsSet extends Tag {

    public HttpRequestCredentialsSet() {
        super();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final void eval(Scope scope, PrintWriter out) {

        // Without a current builder there is no URI to bind the credentials to, so the tag only
        // logs a warning and returns.
        final HttpRequestBuilder<?> builder = scope.getCurrent(HttpRequestBuilder.class);
        if (builder == null) {
            logMissingObjectWarning(scope, HttpRequestBuilder.class);
            return;
        }

        URI uri = builder.getUri();
        HttpBrowser browser = scope.getContext().getWebBrowser();

        HttpCredentials creds = getCredentials(scope);
        // When the attributes give no usable credentials, any credentials the browser already
        // holds for this URI are left as they are.
        if (creds != null) {
            browser.setCredentials(uri, creds);
        }

    }

    protected HttpCredentials getCredentials(Scope scope) {
        // The stream is lazy, so attribute values are only evaluated until a non-null one turns up
        // under "user", "username" or "userName".
        String username = Stream.of("user", "username", "userName")
                .map(name -> getAttributeValue(name, scope))
                .filter(Objects::nonNull)
                .findAny()
                .orElse(null);
        if (username == null) {
            return null;
        }
        String password = getAttributeValue("password", scope);
        // A username without a password yields no credentials at all.
        if (password == null) {
            return null;
        }
        // The realm is optional and may be passed on as null.
        String realm = getAttributeValue("realm", scope);

        return new BasicCredentials(username, password, realm);
    }

}
