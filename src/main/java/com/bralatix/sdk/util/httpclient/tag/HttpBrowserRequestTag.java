package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.http.ClassicHttpRequest;

/**
 * Builds the request from the method and uri attributes.
 */
public class HttpBrowserRequestTag extends AbstractHttpBrowserRequestTag
{
	private static final String ATTR_METHOD = "method";
	private static final String ATTR_URI = "uri";
	
	
	/** 
	* Creates a new <code>HttpBrowserRequestTag</code>
	* instance.
	*/
	public HttpBrowserRequestTag(Configuration config)
	{
		super(config);
	}
	
	
	@Override
	protected final HttpRequestBuilder<ClassicHttpRequest> createRequestBuilder(Scope scope) throws URISyntaxException
	{
		return 
			HttpRequestBuilder.createDefaultInstance(getMethod(scope), getHttpUri(scope));
	}
	
	
	/** Retrieve the HTTP method, or an empty string if none is set. */
	protected String getMethod(Scope scope)
	{
		// An empty method is passed to the builder unchanged, and the builder decides what it
		// means.
		return getAttributeValueTrimmedOrEmpty(ATTR_METHOD,scope);
	}
	
	
	/** Retrieve the URI; a missing or blank uri attribute is a configuration error. */
	protected URI getHttpUri(Scope scope) throws URISyntaxException
	{
		String uriSpec = getAttributeValue(ATTR_URI,scope);
		
		if (uriSpec == null)
			throw new ConfigurationException("Required "+ATTR_URI+" attribute missing.");
		if (StringUtils.isBlank(uriSpec))
			throw new ConfigurationException("Required "+ATTR_URI+" attribute empty.");
		
		try
		{
			return URI.create(uriSpec);
		}
		catch (IllegalArgumentException e)
		{
			//try to extract the url-exception cause from URI.create
			if (e.getCause() instanceof URISyntaxException cause)
				throw cause;
			throw new ConfigurationException(e);
		}
	}
}
