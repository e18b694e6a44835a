package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpRequest;

/**
 * Sets up a simple request as specified by the {@link #ATTR_METHOD} and
 * {@link #ATTR_URI} attributes. See {@link AbstractHttpBrowserRequestTag} for
 * more documentation.
 * 
 * <p>
 * Output variables:
 * </p>
 * <ul>
 * <li>{@code http.browser.request.method}</li>
 * <li>{@code http.browser.request.uri}</li>
 * </ul>
 */
public class HttpBrowserRequestTag extends AbstractHttpBrowserRequestTag {
	private static final String ATTR_METHOD = "method";
	private static final String ATTR_URI    = "uri";

	public HttpBrowserRequestTag() {
		// nothing to do
	}

	@Override
	protected final HttpRequestBuilder<ClassicHttpRequest> createRequestBuilder( Scope scope ) throws URISyntaxException {
		// Method is the trimmed attribute and may be empty; the builder decides how to handle
		// that.
		return HttpRequestBuilder.createDefaultInstance( getMethod( scope ), getHttpUri( scope ) );
	}

	protected String getMethod( Scope scope ) {
		return getAttributeValueTrimmedOrEmpty( ATTR_METHOD, scope );
	}

	protected URI getHttpUri( Scope scope ) throws URISyntaxException {
		String uri = this.getAttributeValue( ATTR_URI, scope );
		if( uri == null ) {
			// A missing or blank URI is a configuration error, not a URISyntaxException.
			throw new ConfigurationException( "Required " + ATTR_URI + " attribute missing." );
		} else if( StringUtils.isBlank( uri ) ) {
			throw new ConfigurationException( "Required " + ATTR_URI + " attribute empty." );
		}

		try {
			return URI.create( uri );
		} catch( IllegalArgumentException e ) {
			// URI.create wraps syntax errors; the cause is unwrapped so the caller reports it as
			// URISyntaxException.
			if( e.getCause() instanceof URISyntaxException cause ) {
				throw cause;
			} else {
				throw new ConfigurationException( e );
			}
		}
	}
}//end HttpBrowserRequestTag
