/*
 * Iterates over the headers of the current HTTP response as a loop tag. getValues gets the header
 * collection through HttpBrowserRequestSendTag. For each iteration, modifyScope publishes the
 * header as the current Header object and exposes its name and value as two scope variables.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection.Header;

public class HttpResponseHeaders extends IteratorLoopTag<Header, Iterable<Header>> {
    /**
     * Variable names that template code reads inside the loop body; they are overwritten on each
     * iteration.
     */
    private static final String VAR_HEADER_NAME = "http.browser.response.header.name";
    private static final String VAR_HEADER_VALUE = "http.browser.response.header.value";

    public HttpResponseHeaders() {
    }

    @Override
    protected final Iterable<Header> getValues(Scope scope, Scope localScope) {
        final HttpHeaderCollection headers = HttpBrowserRequestSendTag.getCurrentResponseHeaders(scope);
        // Without a current response there is nothing to loop over, so a warning is logged and
        // null is handed to the base loop.
        if (headers == null) {
            logMissingObjectWarning(scope, HttpHeaderCollection.class);
            return null;
        }

        return headers.all();
    }

    @Override
    protected void modifyScope(Scope scope, Iterable<Header> values, final Header current, int loopCounter) {
        scope.setCurrent(Header.class, current);
        scope.setVariable(VAR_HEADER_NAME, current.getName());
        scope.setVariable(VAR_HEADER_VALUE, current.getValue());
    }

}
