/*
 * Registers basic credentials with the context's web browser for the URI of the request being
 * built in the current scope. eval finds the current HttpRequestBuilder, and getCredentials builds
 * the credentials from the tag's attributes; nothing is set unless both a user name and a password
 * are given.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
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

	public HttpRequestCredentialsSet(Configuration config) {
		super(config);
	}
	
	@Override
	public final void eval(final Scope scope, final PrintWriter out) {
		final HttpRequestBuilder<?> builder = scope.getCurrent(HttpRequestBuilder.class);
		// Without a builder in scope there is no URI to bind credentials to, so only a warning is
		// logged.
		if (builder == null) {
			logMissingObjectWarning(scope, HttpRequestBuilder.class);
		} else {
			final URI uri = builder.getUri();
			final HttpBrowser browser = scope.getContext().getWebBrowser();
			final HttpCredentials credentials = getCredentials(scope);
			if (credentials != null) {
				browser.setCredentials(uri, credentials);
			}
		}
	}
	
	protected HttpCredentials getCredentials(final Scope scope) {
		// Any of the attributes user, username or userName can supply the name; a missing name or
		// password makes this return null, so eval leaves the browser unchanged.
		final String userName =
				Stream.of("user", "username", "userName").
				map(s -> getAttributeValue(s, scope)).
				filter(Objects::nonNull).
				findAny().
				orElse(null);
		if (userName == null) return null;
		
		final String password = getAttributeValue("password", scope);
		if (password == null) return null;

		final String realm = getAttributeValue("realm", scope);		//may be null, no problem
		return new BasicCredentials(userName, password, realm);
	}
}
