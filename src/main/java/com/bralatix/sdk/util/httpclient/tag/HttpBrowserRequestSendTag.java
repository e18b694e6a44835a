/*
 * Sends the request held by the current request builder and exposes the response to nested
 * content. The handler attribute chooses how the body is read: either a built-in name or, failing
 * that, a class name loaded by reflection. The context's browser runs the request. On success the
 * response, status code, headers and body go into the scope. On failure the error message and
 * whatever status is known are stored, and the result is closed.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.google.gson.JsonObject;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ConditionalWithResourcesTag;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.httpclient.HttpBrowser;
import com.bralatix.sdk.util.httpclient.HttpRequestBuilder;
import com.bralatix.sdk.util.httpclient.HttpResult;
import com.bralatix.sdk.util.httpclient.TractionApacheHttpClient;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.tractionsoftware.http.client.wrappers.HttpHeaderCollection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;

public class HttpBrowserRequestSendTag extends ConditionalWithResourcesTag
{
	/**
	 * A body-reading strategy. getHandler supplies the Apache handler that turns a response into a
	 * T, and its keepStreamOpen answer is passed to the browser together with that handler.
	 */
	public static interface Handler<T>
	{
		/** 
		* Returns a handler that can read the response in the specified
		* <code>request</code>.
		*/
		HttpClientResponseHandler<T> getHandler(Scope scope, ClassicHttpRequest req);
		
		
		/** 
		* Returns a value that indicates whether the stream coming back from the 
		* specified request is intended to be kept open by the handler.  Returning a 
		* <code>true</code> value from this method indicates that the handler will close 
		* the stream.  By default, this returns <code>false</code>.
		*/
		default boolean keepStreamOpen(Scope scope, ClassicHttpRequest req)
		{
			return false;
		}
		
		
		/** 
		* Called on a handler instance with the result of the handled request.
		*/
		void onHandled(Scope scope, ClassicHttpRequest req, T result);
	}
	
	
	/**
	 * Wraps one fixed Apache handler and returns it for every request, with an empty onHandled.
	 * The built-in ignore, text and json choices all use it.
	 */
	public static final class SimpleHandler<T> implements Handler<T>
	{
		private final HttpClientResponseHandler<T> handler;
		
		/** Creates a new <code>SimpleHandler</code> instance. */
		public SimpleHandler(HttpClientResponseHandler<T> handler)
		{
			this.handler = handler;
		}
		
		
		@Override
		public final HttpClientResponseHandler<T> getHandler(Scope scope, ClassicHttpRequest req)
		{
			return handler;
		}
		
		@Override
		public final void onHandled(Scope scope, ClassicHttpRequest req, T result)
		{
		}
	}
	
	/**
	 * Streams the response body into a temp file. The body handler is built by the context's
	 * browser on each call, so it is tied to that request and context.
	 */
	public static final class SimpleTempfileHandler implements Handler<TempFile>
	{
		private final String suggestedFileName;
		private final boolean useTransientTempFile;
		private final NamedLogWriter log;
		
		/** 
		* Creates a new <code>SimpleTempfileHandler</code>
		* instance.
		*/
		public SimpleTempfileHandler(String suggestedFileName, boolean useTransientTempFile, NamedLogWriter log)
		{
			this.suggestedFileName = suggestedFileName;
			this.useTransientTempFile = useTransientTempFile;
			this.log = log;
		}
		
		@Override
		public final HttpClientResponseHandler<TempFile> getHandler(Scope scope, ClassicHttpRequest request)
		{
			Context context = scope.getContext();
			
			return 
				context
					.getWebBrowser()
					.createOnDemandTempFileBodyHandler(request,context,suggestedFileName,useTransientTempFile,log);
		}
		
		@Override
		public final void onHandled(Scope scope, ClassicHttpRequest req, TempFile result)
		{
		}
	}
	
	/**
	 * Scope variable names filled after a send. The error message is also set when no request
	 * builder exists.
	 */
	private static final String VAR_URL = "http.browser.request.url";
	private static final String VAR_ERROR_MESSAGE = "http.browser.response.errormessage";
	private static final String VAR_REPONSE_STATUS_CODE = "http.browser.response.statuscode";
	private static final String VAR_RESPONSE_BODY = "http.browser.response.body";
	private static final String VAR_RESPONSE_HEADERS = "http.browser.response.currentheaders";
	/**
	 * handler chooses the body reader. suggestedFileName and transientTempFile are read only by
	 * the download handler path.
	 */
	private static final String ATTR_HANDLER_CLASS = "handler";
	private static final String ATTR_SUGGESTED_FILENAME = "suggestedFileName";
	private static final String ATTR_TRANSIENT_TEMPFILE = "transientTempFile";
	
	
	/** Returns any current headers that were set on the scope during the last request. */
	public static final HttpHeaderCollection getCurrentResponseHeaders(Scope scope)
	{
		// After a send that never completed, this holds an empty collection rather than server
		// headers.
		return scope.getVariable(VAR_RESPONSE_HEADERS,HttpHeaderCollection.class);
	}
	
	
	/** 
	* Creates a new <code>HttpBrowserRequestSendTag</code>
	* instance.
	*/
	public HttpBrowserRequestSendTag(Configuration config)
	{
		super(config);
	}
	
	
	@Override
	public final Resource.LoadAttemptResult tryToLoadResource(Scope scope)
	{
		//this has to currently exist
		HttpRequestBuilder<ClassicHttpRequest> builder = scope.getCurrent(HttpRequestBuilder.class);
		// With no builder there is nothing to send. The result is a SETUP failure, and the message
		// variable tells the page why.
		if (builder == null)
		{
			logMissingObjectWarning(scope,HttpRequestBuilder.class);
			scope.setVariable(VAR_ERROR_MESSAGE, "No request has been set up.");
			return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP,new MissingObjectException(new MissingObjectException(ClassicHttpRequest.class.getSimpleName())));
		}
		
		// The request is created once, and that same object is used for the URL variable, the
		// handler choice and the send.
		ClassicHttpRequest req = builder.createRequest();
		scope.setVariable(VAR_URL, HttpBrowser.getRequestedUrl(builder,req));
		
		Handler<?> handler;
		try
		{
			// A null handler is turned into a ConfigurationException so that it takes the same
			// SETUP failure path as class-loading errors from getCustomHandler.
			handler = getHandler(scope,req);
			if (handler == null)
				throw new ConfigurationException("No handler could be determined for this "+getName()+" tag.");
		}
		catch (RuntimeException e)
		{
			logWarning(scope,e,"Failed to load HTTP browser response handler");
			return ResourceUtil.createFailedResult(Resource.LoadErrorType.SETUP,TractionRuntimeException.fromException(e));
		}
		// The request is sent only after a handler is known, so a bad handler attribute never
		// reaches the network.
		HttpResult<?> result = 
			scope
				.getContext()
				.getWebBrowser()
				.request(req,handler.getHandler(scope,req),handler.keepStreamOpen(scope,req));
		
		try
		{
			// Any exception while recording the result, including an interrupt, becomes an OPEN
			// failure. The result is closed only on that path, because on success it is returned
			// as the resource.
			handleSuccess(scope,result,result.getResponse());
			return ResourceUtil.createSuccessfulResult(result);
		}
		catch (IOException | InterruptedException | RuntimeException e)
		{
			handleFailure(scope,result,e);
			result.close();
			return ResourceUtil.createFailedResult(Resource.LoadErrorType.OPEN,TractionRuntimeException.fromException(e));
		}
	}
	
	
	protected Handler<?> getHandler(Scope scope, ClassicHttpRequest req)
	{
		// The value is trimmed, so an absent attribute becomes an empty string and falls through
		// to getCustomHandler. Matching is case-sensitive: " json " selects the JSON handler, but
		// "JSON" is treated as a class name.
		String handler = getAttributeValueTrimmedOrEmpty(ATTR_HANDLER_CLASS,scope);
		
		return
			switch (handler)
			{
				case "ignore","void" -> getIgnoreBodyHandler(scope,req);
				case "text" -> getTextHandler(scope,req);
				case "json" -> getJsonHandler(scope,req);
				case "download" -> getDownloadHandler(scope,req);
				default -> getCustomHandler(scope,req,handler);
			};
	}
	
	
	/**
	 * Discards the response body; the handler's result type is Void.
	 */
	protected Handler<Void> getIgnoreBodyHandler(Scope scope, ClassicHttpRequest req)
	{
		return new SimpleHandler<>(TractionApacheHttpClient.NO_RESULT_HANDLER);
	}
	
	
	protected Handler<String> getTextHandler(Scope scope, ClassicHttpRequest req)
	{
		return new SimpleHandler<>(TractionApacheHttpClient.STRING_HANDLER);
	}
	
	
	protected Handler<JsonObject> getJsonHandler(Scope scope, ClassicHttpRequest req)
	{
		return new SimpleHandler<>(TractionApacheHttpClient.JSON_RESULT_HANDLER);
	}
	
	
	protected Handler<TempFile> getDownloadHandler(Scope scope, ClassicHttpRequest req)
	{
		// Reads the three download settings on each call, and subclasses can override each one on
		// its own.
		return new SimpleTempfileHandler(getSuggestedFileNameForDownload(scope,req),useTransientTempFileForDownload(scope,req),getLogWriterForDownload(scope,req));
	}
	
	
	protected String getSuggestedFileNameForDownload(Scope scope, ClassicHttpRequest req)
	{
		return getAttributeValue(ATTR_SUGGESTED_FILENAME,scope);
	}
	
	
	protected boolean useTransientTempFileForDownload(Scope scope, ClassicHttpRequest req)
	{
		// The second argument, true, is the fallback, so downloads use a transient temp file
		// unless the attribute says otherwise.
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_TRANSIENT_TEMPFILE,scope), true);
	}
	
	
	protected NamedLogWriter getLogWriterForDownload(Scope scope, ClassicHttpRequest req)
	{
		return Debug.sdl;
	}
	
	
	@SuppressWarnings("unchecked")
	protected Handler<?> getCustomHandler(Scope scope, ClassicHttpRequest req, String handler)
	{
		Class<? extends Handler<?>> type;
		try
		{
			// asSubclass checks the loaded class against Handler before any instance is made. A
			// mismatch surfaces as the ClassCastException handled below.
			type = (Class<? extends Handler<?>>) Class.forName(handler).asSubclass(Handler.class);
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			throw new ConfigurationException("There was a problem loading the class "+handler+".");
		}
		catch (ClassCastException e)
		{
			throw new ConfigurationException(handler+" was loaded, but is not a subtype of "+Handler.class.getName()+".");
		}
		
		try
		{
			// The class needs a public no-argument constructor, because getConstructor finds only
			// public ones; anything else becomes a ConfigurationException.
			return
				type
					.getConstructor()
					.newInstance();
		}
		catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e)
		{
			throw new ConfigurationException("Unable to load instance of "+type+".",e);
		}
	}
	
	
	private final void handleSuccess(Scope scope, HttpResult<?> result, ClassicHttpResponse response)
	{
		// The raw response is made current for nested tags, alongside the status, header and body
		// variables.
		scope.setCurrent(ClassicHttpResponse.class,response);
		
		scope.putIntProperty(VAR_REPONSE_STATUS_CODE, result.getResponseStatusCode());
		scope.setVariable(VAR_RESPONSE_HEADERS, result.getResponseHeaders());
		scope.setVariable(VAR_RESPONSE_BODY, result.getResponseBodySafe());
	}
	
	
	private final void handleFailure(Scope scope, HttpResult<?> result, Exception e)
	{
		//the response was "completed", but an error was raised trying to
		//read the response contents...
		if (result.requestCompleted())
		{
			scope.putIntProperty(VAR_REPONSE_STATUS_CODE, result.getResponseStatusCode());
			scope.setVariable(VAR_RESPONSE_HEADERS, result.getResponseHeaders());
		}
		//the request wasn't completed.  no status code for you!
		else
		{
			// -1 marks a missing status, since no HTTP status code is negative.
			scope.putIntProperty(VAR_REPONSE_STATUS_CODE, -1);
			//we still set this so it's not null
			scope.setVariable(VAR_RESPONSE_HEADERS,HttpHeaderCollection.createEmptyInstance());
		}
		// The exception message is stored in both branches and may be null for exceptions that
		// carry none.
		scope.setVariable(VAR_ERROR_MESSAGE, e.getMessage());
	}
}
