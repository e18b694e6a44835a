package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

import java.io.PrintWriter;
import java.net.HttpCookie;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets a cookie on the HTTP browser. The current HTTP request builder is
 * retrieved from the current scope; the host name of that request's URI is
 * used as the cookie's domain.
 * 
 * <p>
 * This tag may be used several times to set several cookies.
 * </p>
 * 
 * <p>
 * Output variables: None.
 * </p>
 */
public class HttpRequestCookieSet extends Tag {
	public HttpRequestCookieSet() {
		// nothing to do
	}

	// Tag methods ------------------------------------------------------------
	@Override
	public final void eval( Scope scope, PrintWriter out ) {
		HttpRequestBuilder<?> builder = scope.getCurrent( HttpRequestBuilder.class );
		if( builder == null ) {
			this.logMissingObjectWarning( scope, HttpRequestBuilder.class );
			return;
		}

		// The cookie's domain comes from the host of the current request's URI, so the request tag
		// must run first.
		URI uri = builder.getUri();
		HttpBrowser browser = scope.getContext().getWebBrowser();

		HttpCookie cookie = this.getCookie( scope, uri );
		if( cookie != null ) {
			browser.setCookie( cookie );
		}
	}

	protected HttpCookie getCookie( Scope scope, URI uri ) {
		String name = this.getAttributeValue( "name", scope );
		// A blank name logs a warning and sets no cookie; the value may still be null.
		if( StringUtils.isBlank( name ) ) {
			this.logWarning( scope, new ConfigurationException( "No name= attribute." ), "The name= attribute is required to set the name of the cookie" );
			return null;
		}

		String value = this.getAttributeValue( "value", scope );

		HttpCookie cookie = new HttpCookie( name, value );
		cookie.setDomain( uri.getHost() );
		// The path defaults to "/".
		cookie.setPath( this.getAttributeValue( "path", scope, "/" ) );

		// only set when the attribute holds a number:
		long maxAge = NativeTypeConversion.stringToLong( this.getAttributeValue( "maxAge", scope ), Long.MIN_VALUE );
		if( maxAge != Long.MIN_VALUE ) {
			cookie.setMaxAge( maxAge );
		}

		// Secure defaults to true only when the request's scheme is exactly "https".
		cookie.setSecure( NativeTypeConversion.stringToBoolean( this.getAttributeValue( "secure", scope ), "https".equals( uri.getScheme() ) ) );
		cookie.setHttpOnly( NativeTypeConversion.stringToBoolean( this.getAttributeValue( "httpOnly", scope ), false ) );

		// Integer.MIN_VALUE marks a missing or invalid version, and in that case the default
		// version stays.
		int version = NativeTypeConversion.stringToInt( this.getAttributeValue( "version", scope ), Integer.MIN_VALUE );
		if( version != Integer.MIN_VALUE ) {
			cookie.setVersion( version );
		}

		return cookie;
	}
}//end HttpRequestCookieSet
