package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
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
 * Adds a cookie, scoped to the host of the current request's URI, to the context's browser.
 */
public class HttpRequestCookieSet extends Tag
{
	/** 
	* Creates a new <code>HttpRequestCookieSet</code>
	* instance.
	*/
	public HttpRequestCookieSet(Configuration config)
	{
		super(config);
	}
	
	
	@Override
	public final void eval(Scope scope, PrintWriter out)
	{
		//this has to currently exist
		HttpRequestBuilder<?> builder = scope.getCurrent(HttpRequestBuilder.class);
		if (builder == null)
		{
			logMissingObjectWarning(scope,HttpRequestBuilder.class);
			return;
		}
		
		// The cookie domain comes from this URI, so the request tag has to set it up first.
		URI uri = builder.getUri();
		
		//set the cookie on the current browser
		HttpBrowser browser = scope.getContext().getWebBrowser();
		
		HttpCookie cookie = getCookie(scope,uri);
		if (cookie != null)
		{
			browser.setCookie(cookie);
		}
	}
	
	
	protected HttpCookie getCookie(Scope scope, URI uri)
	{
		String name = getAttributeValue("name",scope);
		if (StringUtils.isBlank(name))
		{
			logWarning(scope,new ConfigurationException("No name= attribute."),"The name= attribute is required to set the name of the cookie");
			return null;
		}
		
		String value = getAttributeValue("value",scope);
	
		HttpCookie cookie = new HttpCookie(name,value);
			
		//domain is the host of the request
		cookie.setDomain(uri.getHost());
			
		//default path to "/"
		cookie.setPath(getAttributeValue("path",scope,"/"));
			
		//apply any max age
		long maxAge = NativeTypeConversion.stringToLong(getAttributeValue("maxAge",scope),Long.MIN_VALUE);
		if (maxAge != Long.MIN_VALUE)
			cookie.setMaxAge(maxAge);
			
			
		//default to false unless this is an https: request
		cookie.setSecure(NativeTypeConversion.stringToBoolean(getAttributeValue("secure",scope),"https".equals(uri.getScheme())));
			
		//default to false
		cookie.setHttpOnly(NativeTypeConversion.stringToBoolean(getAttributeValue("httpOnly",scope),false));
			
		//only set if specified
		int version = NativeTypeConversion.stringToInt(getAttributeValue("version",scope),Integer.MIN_VALUE);
		if (version != Integer.MIN_VALUE)
			cookie.setVersion(version);
		
		return cookie;
	}
}
