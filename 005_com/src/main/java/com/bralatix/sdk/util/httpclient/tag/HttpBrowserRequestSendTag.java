/*
 * Sends the request held by the scope's current HttpRequestBuilder, which an earlier request tag
 * put there, and publishes the outcome as scope variables. tryToLoadResource builds the request,
 * stores its URL, and picks a Handler through getHandler. The handler attribute selects either one
 * of the built-in names or a class name that is loaded and instantiated by reflection. The
 * browser's HttpResult is returned inside a successful load result. If publishing the response
 * fails, handleFailure writes the status, headers and error message, and the result is closed
 * before a failed result is returned.
 */
package com.bralatix.sdk.util.httpclient.tag;

import com.google.gson.JsonObject;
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

/**
 * Sends the request set up by the current {@link HttpRequestBuilder} with the
 * HTTP browser, handling the response with the handler selected by the
 * {@code handler} attribute.
 * 
 * <p>
 * Output variables:
 * </p>
 * <ul>
 * <li>{@code http.browser.request.url}
 * <li>{@code http.browser.response.statuscode}
 * <li>{@code http.browser.response.currentheaders}
 * <li>{@code http.browser.response.body}
 * <li>{@code http.browser.response.errormessage}
 * </ul>
 */
public class HttpBrowserRequestSendTag extends ConditionalWithResourcesTag {
	private static final String VAR_URL                  = "http.browser.request.url";
	private static final String VAR_ERROR_MESSAGE        = "http.browser.response.errormessage";
	private static final String VAR_REPONSE_STATUS_CODE  = "http.browser.response.statuscode";

	private static final String VAR_RESPONSE_BODY        = "http.browser.response.body";
	/**
	 * getCurrentResponseHeaders reads this variable, so both handleSuccess and handleFailure store
	 * a header collection under it.
	 */
	private static final String VAR_RESPONSE_HEADERS     = "http.browser.response.currentheaders";

	private static final String ATTR_HANDLER_CLASS       = "handler";

	private static final String ATTR_SUGGESTED_FILENAME  = "suggestedFileName";
	private static final String ATTR_TRANSIENT_TEMPFILE  = "transientTempFile";

	/**
	 * Supplies the Apache response handler used for one request; keepStreamOpen is passed straight
	 * to the browser's request call as its third argument.
	 */
	public static interface Handler<T> {
		HttpClientResponseHandler<T> getHandler( Scope scope, ClassicHttpRequest req );

		default boolean keepStreamOpen( Scope scope, ClassicHttpRequest req ) {
			return false;
		}

		void onHandled( Scope scope, ClassicHttpRequest req, T result );
	}//end Handler

	/**
	 * Wraps one fixed response handler and returns it whatever the scope or request.
	 */
	public final static class SimpleHandler<T> implements Handler<T> {
		private final HttpClientResponseHandler<T> handler;

		public SimpleHandler( HttpClientResponseHandler<T> handler ) {
			this.handler = handler;
		}

		@Override
		public final HttpClientResponseHandler<T> getHandler( Scope scope, ClassicHttpRequest req ) {
			return this.handler;
		}

		@Override
		public final void onHandled( Scope scope, ClassicHttpRequest req, T result ) {
			// nothing to do
		}
	}//end SimpleHandler

	/**
	 * Unlike SimpleHandler, it asks the context's web browser for a new temp-file body handler on
	 * each getHandler call, passing the suggested name, transient flag and log given to the
	 * constructor.
	 */
	public final static class SimpleTempfileHandler implements Handler<TempFile> {
		private final String       suggestedFileName;
		private final boolean      useTransientTempFile;
		private final NamedLogWriter log;

		public SimpleTempfileHandler( String suggestedFileName, boolean useTransientTempFile, NamedLogWriter log ) {
			this.suggestedFileName = suggestedFileName;
			this.useTransientTempFile = useTransientTempFile;
			this.log = log;
		}

		@Override
		public final HttpClientResponseHandler<TempFile> getHandler( Scope scope, ClassicHttpRequest request ) {
			Context context = scope.getContext();
			return context.getWebBrowser().createOnDemandTempFileBodyHandler( request, context, this.suggestedFileName, this.useTransientTempFile, this.log );
		}

		@Override
		public final void onHandled( Scope scope, ClassicHttpRequest req, TempFile result ) {
			// nothing to do
		}
	}//end SimpleTempfileHandler

	/**
	 * Returns the set of response headers that correspond to the current body
	 * and status line.
	 * 
	 * @return the headers of the current response, as stored in the
	 *         {@link #VAR_RESPONSE_HEADERS} variable.
	 */
	public final static HttpHeaderCollection getCurrentResponseHeaders( final Scope scope ) {
		return scope.getVariable( VAR_RESPONSE_HEADERS, HttpHeaderCollection.class );
	}

	/**
	 * Constructor.
	 */
	public HttpBrowserRequestSendTag() {
		// nothing to do
	}

	// Tag methods ------------------------------------------------------------
	@Override
	public final Resource.LoadAttemptResult tryToLoadResource( Scope scope ) {
		// Without a builder no request can be built, so the error variable is set and a SETUP
		// failure is returned before anything is sent.
		HttpRequestBuilder<ClassicHttpRequest> builder = scope.getCurrent( HttpRequestBuilder.class );
		if( builder == null ) {
			this.logMissingObjectWarning( scope, HttpRequestBuilder.class );

			scope.setVariable( VAR_ERROR_MESSAGE, "No request has been set up." );
			return ResourceUtil.createFailedResult( Resource.LoadErrorType.SETUP, new MissingObjectException( new MissingObjectException( ClassicHttpRequest.class.getSimpleName() ) ) );
		}

		// The request is built and its URL published before the handler is chosen, so the URL
		// variable is set even when handler selection fails.
		final ClassicHttpRequest req = builder.createRequest();
		scope.setVariable( VAR_URL, HttpBrowser.getRequestedUrl( builder, req ) );

		final Handler<?> handler;

		try {
			// this will check whether the handler exists:
			handler = this.getHandler( scope, req );
			// A null handler is turned into a ConfigurationException so that it goes through the
			// same catch and yields a SETUP failure without sending anything.
			if( handler == null ) {
				throw new ConfigurationException( "No handler could be determined for this " + this.getName() + " tag." );
			}
		} catch( final RuntimeException e ) {
			this.logWarning( scope, e, "Failed to load HTTP browser response handler" );

			return ResourceUtil.createFailedResult( Resource.LoadErrorType.SETUP, TractionRuntimeException.fromException( e ) );
		}

		// getHandler and keepStreamOpen are called here, after selection, so implementations may
		// build their handler per request.
		final HttpResult<?> result = scope.getContext().getWebBrowser().request( req, handler.getHandler( scope, req ), handler.keepStreamOpen( scope, req ) );

		// On success the result is handed to the load result, which then holds it; only the
		// failure path closes it here.
		try {
			// handle the individual variables:
			this.handleSuccess( scope, result, result.getResponse() );
			return ResourceUtil.createSuccessfulResult( result );
		} catch( IOException | InterruptedException | RuntimeException e ) {
			this.handleFailure( scope, result, e );
			result.close();

			return ResourceUtil.createFailedResult( Resource.LoadErrorType.OPEN, TractionRuntimeException.fromException( e ) );
		}
	}

	protected Handler<?> getHandler( Scope scope, ClassicHttpRequest req ) {
		// Matching is exact and case-sensitive after trimming. A missing attribute gives an empty
		// string, which no case matches, so it reaches getCustomHandler; there Class.forName fails
		// and a ConfigurationException is thrown.
		final String handler = this.getAttributeValueTrimmedOrEmpty( ATTR_HANDLER_CLASS, scope );
		switch( handler ) {
		case "ignore":
		case "void":
			return this.getIgnoreBodyHandler( scope, req );
		case "text":
			return this.getTextHandler( scope, req );
		case "json":
			return this.getJsonHandler( scope, req );
		case "download":
			return this.getDownloadHandler( scope, req );
		}
		return this.getCustomHandler( scope, req, handler );
	}

	protected Handler<Void> getIgnoreBodyHandler( Scope scope, ClassicHttpRequest req ) {
		return new SimpleHandler<>( TractionApacheHttpClient.NO_RESULT_HANDLER );
	}

	protected Handler<String> getTextHandler( Scope scope, ClassicHttpRequest req ) {
		return new SimpleHandler<>( TractionApacheHttpClient.STRING_HANDLER );
	}

	protected Handler<JsonObject> getJsonHandler( Scope scope, ClassicHttpRequest req ) {
		return new SimpleHandler<>( TractionApacheHttpClient.JSON_RESULT_HANDLER );
	}

	protected Handler<TempFile> getDownloadHandler( Scope scope, ClassicHttpRequest req ) {
		return new SimpleTempfileHandler( this.getSuggestedFileNameForDownload( scope, req ), this.useTransientTempFileForDownload( scope, req ), this.getLogWriterForDownload( scope, req ) );
	}

	protected String getSuggestedFileNameForDownload( Scope scope, ClassicHttpRequest req ) {
		return this.getAttributeValue( ATTR_SUGGESTED_FILENAME, scope );
	}

	protected boolean useTransientTempFileForDownload( Scope scope, ClassicHttpRequest req ) {
		// The attribute value is converted with true passed as the default, so downloads use a
		// transient temp file unless the attribute says otherwise.
		return NativeTypeConversion.stringToBoolean( this.getAttributeValue( ATTR_TRANSIENT_TEMPFILE, scope ), true );
	}

	protected NamedLogWriter getLogWriterForDownload( Scope scope, ClassicHttpRequest req ) {
		return Debug.sdl;
	}

	@SuppressWarnings( "unchecked" )
	protected Handler<?> getCustomHandler( Scope scope, ClassicHttpRequest req, String handler ) {
		final Class<? extends Handler<?>> type;
		try {
			// asSubclass raises ClassCastException when the loaded class does not implement
			// Handler, which the second catch reports separately from load failures.
			type = (Class<? extends Handler<?>>) Class.forName( handler ).asSubclass( Handler.class );
		} catch( final ClassNotFoundException | LinkageError e ) {
			throw new ConfigurationException( "There was a problem loading the class " + handler + "." );
		} catch( final ClassCastException e ) {
			throw new ConfigurationException( handler + " was loaded, but is not a subtype of " + Handler.class.getName() + "." );
		}

		try {
			// Only a public no-argument constructor is found by getConstructor; an exception
			// thrown by that constructor arrives wrapped in InvocationTargetException.
			return type.getConstructor().newInstance();
		} catch( final InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e ) {
			throw new ConfigurationException( "Unable to load instance of " + type + ".", e );
		}
	}

	/**
	 * The response is set as the scope's current object before the variables are written. The body
	 * is read last, so if that read throws, status and headers are already set and handleFailure
	 * then overwrites them.
	 */
	private final void handleSuccess( Scope scope, HttpResult<?> result, ClassicHttpResponse response ) {
		scope.setCurrent( ClassicHttpResponse.class, response );

		scope.putIntProperty( VAR_REPONSE_STATUS_CODE, result.getResponseStatusCode() );
		scope.setVariable( VAR_RESPONSE_HEADERS, result.getResponseHeaders() );

		scope.setVariable( VAR_RESPONSE_BODY, result.getResponseBodySafe() );
	}

	private final void handleFailure( Scope scope, HttpResult<?> result, Exception e ) {
		// requestCompleted decides whether the result holds a status line; for example, a
		// connection failure leaves the status code at -1 and an empty, non-null header
		// collection.
		if( result.requestCompleted() ) {
			// then we have the status code
			scope.putIntProperty( VAR_REPONSE_STATUS_CODE, result.getResponseStatusCode() );
			scope.setVariable( VAR_RESPONSE_HEADERS, result.getResponseHeaders() );
		} else {
			// no response: report -1 and no headers
			scope.putIntProperty( VAR_REPONSE_STATUS_CODE, -1 );
			scope.setVariable( VAR_RESPONSE_HEADERS, HttpHeaderCollection.createEmptyInstance() );
		}

		// The exception message is stored as given, which may be null for exceptions built without
		// one.
		scope.setVariable( VAR_ERROR_MESSAGE, e.getMessage() );
	}
}//end HttpBrowserRequestSendTag
