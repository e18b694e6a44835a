package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

import java.net.URISyntaxException;

import org.apache.hc.core5.http.ClassicHttpRequest;

/**
 * Sets up an {@link HttpRequestBuilder} as the current request builder of the
 * scope. The request itself is sent later by
 * {@link HttpBrowserRequestSendTag}.
 * 
 * <p>
 * Output variables:
 * </p>
 * <ul>
 * <li>{@code http.browser.request.method}
 * <li>{@code http.browser.request.uri}
 * <li>{@code http.browser.request.errormessage}
 * </ul>
 */
public abstract class AbstractHttpBrowserRequestTag extends ConditionalWithResourcesTag {
	private static final String VAR_METHOD = "http.browser.request.method";
	private static final String VAR_URI    = "http.browser.request.uri";

	private static final String VAR_ERROR  = "http.browser.request.errormessage";

	@Override
	public final Resource.LoadAttemptResult tryToLoadResource( Scope scope ) {
		try {
			// Only builder creation can fail the load attempt; problems setting the scope
			// variables below are logged and still yield success.
			HttpRequestBuilder<ClassicHttpRequest> builder = createRequestBuilder( scope );

			try {
				// OK. Set up the current objects and return. The actual request will
				// only be carried out later in {{HTTPBrowserRequestSend}}.
				scope.setCurrent( HttpRequestBuilder.class, builder );
				scope.setVariable( VAR_METHOD, builder.getMethod() );
				scope.setVariable( VAR_URI, builder.getUri() );
			} catch( RuntimeException e ) {
				logWarning( scope, e, "Problem setting variables for " + builder );
			}

			return ResourceUtil.createSuccessfulResult( builder );
		} catch( URISyntaxException | RuntimeException e ) {
			// The error variable is set only on failure, so a stale value from an earlier attempt
			// is never cleared on success.
			scope.setVariable( VAR_ERROR, e.getMessage() );

			// the load attempt fails at setup:
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult( TractionRuntimeException.fromException( e ) );
		}
	}

	/**
	 * @param scope
	 * @return the request that will later be carried out.
	 * @throws URISyntaxException
	 *             if a URI is required and it did not parse correctly
	 * @throws RuntimeException
	 *             if there was a problem building the request
	 */
	protected abstract HttpRequestBuilder<ClassicHttpRequest> createRequestBuilder( Scope scope ) throws URISyntaxException;
}//end AbstractHttpBrowserRequestTag
