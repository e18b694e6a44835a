/*
 * Opens an HTTP request as a tag resource. A subclass builds the request, and the builder is made
 * current in the scope so that nested tags can fill it in and a send tag can find it. Any build
 * failure, including a malformed URI, becomes a SETUP failure, and its message is stored in a
 * scope variable.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;

import java.net.URISyntaxException;

import org.apache.hc.core5.http.ClassicHttpRequest;

public abstract class AbstractHttpBrowserRequestTag extends ConditionalWithResourcesTag
{
	/**
	 * Scope variable names for nested content. The method and URI are set after a successful
	 * build, and the error message is set only when the build fails.
	 */
	private static final String VAR_METHOD = "http.browser.request.method";
	private static final String VAR_URI = "http.browser.request.uri";
	private static final String VAR_ERROR = "http.browser.request.errormessage";
	
	
	/** 
	* Creates a new <code>AbstractHttpBrowserRequestTag</code>
	* instance.
	*/
	public AbstractHttpBrowserRequestTag(Configuration config)
	{
		super(config);
	}
	
	
	@Override
	public final Resource.LoadAttemptResult tryToLoadResource(Scope scope)
	{
		try
		{
			HttpRequestBuilder<ClassicHttpRequest> builder = createRequestBuilder(scope);
			
			// Failures while publishing the builder are only logged, so a request that was built
			// still loads as a success.
			try
			{
				//make it available
				scope.setCurrent(HttpRequestBuilder.class, builder);
				
				//might be useful
				scope.setVariable(VAR_METHOD, builder.getMethod());
				scope.setVariable(VAR_URI, builder.getUri());
			}
			catch (RuntimeException e)
			{
				logWarning(scope,e,"Problem setting variables for "+builder);
			}
			
			return ResourceUtil.createSuccessfulResult(builder);
		}
		catch (URISyntaxException | RuntimeException e)
		{
			scope.setVariable(VAR_ERROR,e.getMessage());
			
			return Resource.LoadErrorType.SETUP.createFailedAttemptResult(TractionRuntimeException.fromException(e));
		}
	}
	
	
	protected abstract HttpRequestBuilder<ClassicHttpRequest> createRequestBuilder(Scope scope) throws URISyntaxException;
}
