package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

/**
 * Loop over all headers in the last response and put each header's
 * name and value in variables.
 * Note how this uses the Iterable<T> so we can simply re-use the IteratorLoopTag code.
 *
 */
public class HttpResponseHeaders extends IteratorLoopTag<HttpHeaderCollection.Header, Iterable<HttpHeaderCollection.Header>> {
	/**
	 * variable with header name of current iteration.
	 */
	private static final String VAR_HEADER_NAME = "http.browser.response.header.name";
	/**
	 * variable with header value of current iteration.
	 */
	private static final String VAR_HEADER_VALUE = "http.browser.response.header.value";

	
	public HttpResponseHeaders(Configuration config) {
		super(config);
	}

	@Override
	protected final Iterable<HttpHeaderCollection.Header> getValues(final Scope scope, Scope loopStartScope) {
		// Headers come from the most recent response sent by the browser send tag, not from the
		// current request builder.
		final HttpHeaderCollection headers = HttpBrowserRequestSendTag.getCurrentResponseHeaders(scope);
		if (headers == null) {
			logMissingObjectWarning(scope, HttpHeaderCollection.class);
			return null;
		} else {
			return headers.all();
		}
	}

	@Override
	protected void modifyScope(final Scope scope, final Iterable<HttpHeaderCollection.Header> values, final HttpHeaderCollection.Header current, final int loopCounter) {
		// The header object itself is also published as current so nested tags can read it
		// directly, besides the two name and value variables.
		scope.setCurrent(HttpHeaderCollection.Header.class, current);
		scope.setVariable(VAR_HEADER_NAME, current.getName());
		scope.setVariable(VAR_HEADER_VALUE, current.getValue());
	}
}
