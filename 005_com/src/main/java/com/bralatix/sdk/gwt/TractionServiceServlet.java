package com.bralatix.sdk.gwt;

import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RPCServletUtils;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base servlet for communicating with the Traction GWT client through
 * <a href="http://www.gwtproject.org/doc/latest/tutorial/RPC.html">GWT RPC (Remote Procedure Call facility)</a>,
 * built on the GWT {@link RemoteServiceServlet RemoteServiceServlet} facility.
 *
 */
public abstract class TractionServiceServlet extends RemoteServiceServlet {
	private static final long serialVersionUID = -4601677217276629072L ;
	
	private volatile Configuration config ;
	
	private static final TractionGwtService gwtService() {
		return ServerConfiguration.getInstance().getServer().getTractionGwtService() ;
	}
	
	/**
	 * One instance per request thread; shutdown clears it so state never leaks into the next
	 * request on a pooled thread.
	 */
	private static final class LocalState { // per-request state kept in a thread-local
		com.bralatix.sdk.Context context = null ;
		Map<String,String> extraUrlParameters = null;
		boolean didInitSettings = false ;
		User theUser = null ;
		GwtTractionException xcp ;
		RPCRequest rpcRequest ;
		
		public final void addExtraUrlParameters( final Map<String,String> addExtras ) {
			if( CollectionsUtil.isNullOrEmpty( addExtras ) ) {
				return ;
			}
			else if( extraUrlParameters == null ) {
				// Copied so later additions never modify the caller's map.
				extraUrlParameters = new HashMap<>( addExtras ) ;
			}
			else {
				extraUrlParameters.putAll( addExtras ) ;
			}
		}
	}
	
	/**
	 * Transient because thread-local request state has no meaning in a serialized servlet.
	 */
	private final transient ThreadLocal<LocalState>state = new ThreadLocal<LocalState>() ;
	
	private LocalState getState() {
		LocalState ret = state.get() ;
		if( ret == null ) {
			ret = new LocalState() ;
			state.set( ret ) ;
		}
		return ret ;
	}
	
	/**
	 * Return the <code>com.bralatix.sdk.User</code> for the request. This
	 * implements the ability to lazily compute and cache the user at any time.
	 * 
	 * <p>If authentication fails, the <code>GwtTractionException</code> is kept
	 * for {@link #checkAuthenticatedX()} and <code>null</code> is returned.
	 * 
	 * @return the user, else <code>null</code>
	 */
	public User authenticate() {
		final LocalState state = getState() ;
		
		if( state.theUser == null ) {
			try {
				// A failed attempt leaves theUser null, so each later call retries and may replace
				// the stored exception.
				state.theUser = gwtService().authenticate( this ) ;
			}
			catch( GwtTractionException e ) {
				state.xcp = e ;
			}
		}
		
		return state.theUser ;
	}
	
	/**
	 * Simple synonym for {@link #authenticate()}.
	 * 
	 * @return authenticated user
	 */
	public User getUser() {
		return authenticate() ;
	}
	
	/**
	 * Call this first thing in your RPC message handler (after decoding the request)
	 * if you want to throw the exception that was presumably thrown by the initial
	 * call to {@link #authenticate()}.
	 * 
	 * @throws GwtTractionException
	 */
	public void checkAuthenticatedX() throws GwtTractionException {
		final LocalState state = getState() ;
		if( state.xcp != null ) {
			throw state.xcp ;
		}
	}
	
	/**
	 * Get the already-created {@link com.bralatix.sdk.Context} for this
	 * request, or create one if it is not already created. You should have
	 * first called {@link #authenticate()}.
	 * 
	 * @return the Traction SDK context for this request
	 * @throws GwtTractionException if the Traction user failed to authenticate, probably because of bad or no authentication credentials
	 */
	public com.bralatix.sdk.Context getContext() throws GwtTractionException {
		return getContext( null ) ;
	}
	
	
	/**
	 * Get the already-created {@link com.bralatix.sdk.Context} for this
	 * request, or create one if it is not already created, using the
	 * optional <code>viewState</code> parameter to indicate what
	 * display is desired.
	 * 
	 * @see #getContext()
	 * @param viewState an optional parameter indicating the current display
	 * @return the Traction SDK context for this request
	 * @throws GwtTractionException if the Traction user failed to authenticate, probably because of bad or no authentication credentials
	 */
	public com.bralatix.sdk.Context getContext( final ViewState viewState ) throws GwtTractionException {
		return getContext( viewState, null ) ;
	}
	
	
	/**
	 * Get the already-created {@link com.bralatix.sdk.Context} for this
	 * request, or create one if it is not already created, using the
	 * optional <code>viewState</code> and/or an optional <code>extraUrlParameters</code>
	 * collection of parameters to indicate what display is desired.
	 * 
	 * @param viewState an optional parameter indicating the current display
	 * @param extraUrlParameters optional additional URL parameters to be used
	 * when creating the context
	 * @return the Traction SDK context for this request
	 * @throws GwtTractionException if the Traction user failed to authenticate, probably because of bad or no authentication credentials
	 * @see #getContext(ViewState)
	 */
	public com.bralatix.sdk.Context getContext( final ViewState viewState, final Map<String,String> extraUrlParameters )
		throws GwtTractionException {

		final LocalState state = getState() ;

		// A stored authentication failure is rethrown before any context is built.
		if( state.xcp != null ) {
			throw state.xcp ;
		}
		
		if( state.theUser == null ) {
			// This only logs; the context is still created without a user.
			Debug.err.println("authenticate must be called before getContext(). Please fix your code."); //$NON-NLS-1$
		}
			
		if( state.context == null ) {
			// Extra parameters only take effect on first creation; once a context exists they and
			// viewState are ignored.
			state.addExtraUrlParameters( extraUrlParameters ) ;
			
			// The RPC method name is null when called before the request has been deserialized.
			state.context = gwtService().createContext( this, state.extraUrlParameters, viewState, getGwtRpcMethodName( state ) ) ;
		}
			
		return state.context;
	}
	
	private static final String getGwtRpcMethodName( final LocalState state ) {
		if( state.rpcRequest == null ) {
			return null ;
		}
		
		final Method gwtRpcMethod = state.rpcRequest.getMethod() ;
		
		if( gwtRpcMethod == null ) {
			return null ;
		}
		
		return gwtRpcMethod.getName() ;
	}
	
	protected static final void requireNonNull( final Object obj, final String objDesc ) throws GwtTractionException {
		if( obj == null ) {
			throw new GwtTractionException("Missing " + objDesc);
		}
	}

	
	/**
	 * Initialize the settings of the specified container names,
	 * using the optional <code>extraUrlParameters</code> collection of parameters.
	 * This should only be called once per request; {@link #submitSettings(String,Map)}
	 * calls it if it has not been called yet.
	 * 
	 * @param requestedContainerNames the names of the containers
	 * @param extraUrlParameters optional additional URL parameters
	 * 
	 * @throws GwtTractionException
	 */
	public void initSettings( final Set<String> requestedContainerNames, final Map<String,String> extraUrlParameters )
			throws GwtTractionException {
		final LocalState state = getState() ;

		// A repeated call only logs and does not apply its extra parameters.
		if( state.didInitSettings ) {
			Debug.err.println("You already called initSettings once. Please fix your code."); //$NON-NLS-1$
		}
		else {
			state.addExtraUrlParameters( extraUrlParameters ) ;
			
			gwtService().initSettings( this, requestedContainerNames ) ;
			
			// now record this so we don't have to make this call again
			state.didInitSettings = true ;
		}
	}
	

	/**
	 * Submits the settings for a container, initializing settings first if needed.
	 * 
	 * @param container the container name
	 * @param encodedProps map of encoded setting values
	 * 
	 * @throws GwtTractionException
	 */
	public void submitSettings( final String container, final Map<String,String> encodedProps ) throws GwtTractionException {
		final LocalState state = getState() ;
		if( ! state.didInitSettings ) {
			// Falls back to initializing just the one container being submitted.
			initSettings( ImmutableSet.of( container ), null ) ;
		}
		
		gwtService().submitSettings( this, container, encodedProps ) ;
	}
	
	/**
	 * Return the configuration object set for this servlet.
	 *
	 * @return any configuration object defined, else null
	 */
	public Configuration getConfiguration() {
		return config;
	}

	/**
	 * Optionally set the configuration for any components which may make use of it.
	 *
	 * @param config
	 */
	public void setConfiguration(final Configuration config) {
		this.config = config;
	}

	/**
	 * Services the specified request and response.
	 * 
	 */
	@Override
	protected void service( final HttpServletRequest arg0, final HttpServletResponse arg1 ) throws ServletException, IOException {
		super.service(arg0, arg1);
	}

	
	@Override
	protected final void doTrace( final HttpServletRequest req, final HttpServletResponse resp ) throws ServletException, IOException {
		// TRACE is answered only when the server settings allow it; otherwise the reply is 405.
		if ( ServerConfiguration.getInstance().getServer().getSettings().httpTraceMethodAllowed() ) {
			super.doTrace(req, resp);
		} else {
			resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
		}
	}
	
	/**
	 * Return the {@link javax.servlet.http.HttpServletRequest} for the current request.
	 */
	public HttpServletRequest getRequest() {
		return getThreadLocalRequest();
	}
	/**
	 * Return the {@link javax.servlet.http.HttpServletResponse} for the current response.
	 */
	public HttpServletResponse getResponse() {
		return getThreadLocalResponse();
	}
	
	/**
	 * Authenticates the user before the request is deserialized.
	 * 
	 */
	@Override
	protected void onBeforeRequestDeserialized( final String serializedRequest ) {
		// Authentication runs before deserialization so failures are kept and surfaced by
		// checkAuthenticatedX or getContext.
		authenticate() ;
		
		super.onBeforeRequestDeserialized( serializedRequest ) ;
	}

	/**
	 * Cache the current RPCRequest.
	 * 
	 */
	@Override
	protected void onAfterRequestDeserialized(final RPCRequest rpcRequest) {
		super.onAfterRequestDeserialized( rpcRequest ) ;
		
		final HttpServletResponse resp = getResponse() ;
		
		// RPC responses must not be cached between calls.
		resp.setHeader( "Cache-Control", "no-cache" ) ;
		
		getState().rpcRequest = rpcRequest ;
	}

	@Override
	protected void onAfterResponseSerialized(final String serializedResponse) {
		// Request state is cleared before the superclass hook runs.
		shutdown() ;
		super.onAfterResponseSerialized( serializedResponse ) ;
	}

	protected void doUnexpectedFailure( final Throwable e ) {
		try {
			doUnexpectedFailure_( e ) ;
		}
		finally {
			shutdown() ;
		}
	}
	
	private final void doUnexpectedFailure_( Throwable e ) {
		// Only one level of wrapping is removed before logging and conversion.
		final Throwable cause = e.getCause();
		
		if ( cause != null ) {
			e = cause;
		}
		
		final ProblemInfo problem = getProblemInfoForLogging( e ) ;
		problem.log() ;

		if ( ! problem.shouldGenerateErrorResponse() ) {
			return ;
		}
		
		try {
			final HttpServletResponse resp = getThreadLocalResponse() ;
			// Drops any partial output so only the failure payload is sent.
			resp.reset() ;
			
			final GwtTractionException xcp = RpcFactory.convertToGwtTractionException( e ) ;
			
			final RPCRequest rpcRequest = getState().rpcRequest ;
			
			// With no deserialized request the failure is encoded without a method.
			final Method gwtMethod = ( rpcRequest == null ) ? null : rpcRequest.getMethod() ;
			final String responsePayload = RPC.encodeResponseForFailure( gwtMethod, xcp ) ;

			// This also runs shutdown, clearing the state, so the RPC request is read above first;
			// the finally block then runs shutdown again.
			onAfterResponseSerialized( responsePayload ) ;
			
			final HttpServletRequest request = getThreadLocalRequest() ;
			final HttpServletResponse response = getThreadLocalResponse() ;

			copyOf_writeResponse( request, response, responsePayload ) ;
		}
		catch( Exception ex ) {
			// Errors while reporting are passed to the problem, not rethrown.
			problem.onUnexpectedErrorReportFailure( ex ) ;
		}
	}
	
	// [copied] from class RemoteServiceServlet
	private void copyOf_writeResponse( HttpServletRequest request, HttpServletResponse response,
		    String responsePayload) throws IOException {
		  boolean gzipEncode = RPCServletUtils.acceptsGzipEncoding(request)
		      && shouldCompressResponse(request, response, responsePayload);

		  RPCServletUtils.writeResponse(getServletContext(), response,
		      responsePayload, gzipEncode);
	}
	
	private final void shutdown() {
		try {
			// Cleared first so the thread-local is dropped even if the cleanup below fails.
			state.set( null ) ;
			
			final HttpServletRequest request = getRequest() ;
			ServerConfiguration.getInstance().getServer().cleanUpCompletedRequest(request);
		}
		catch( Throwable t ) {
			// Treat a failure during cleanup as fatal.
			throw new RuntimeException( t ) ;
		}
	}
	
	private final ProblemInfo getProblemInfoForLogging( Throwable e ) {
		if( ( e instanceof IncompatibleRemoteServiceException ) || e instanceof SerializationException ) {
			// These GWT protocol errors are wrapped as message exceptions before a problem is
			// built.
			e = new MessageException( e.getMessage(), e ) ;
		}
		// The cast needs the servlet request to be a TractionRequest, else a ClassCastException is
		// thrown.
		return ServerConfiguration.getInstance().getServer().createProblemInfo( (TractionRequest) getRequest(), e ) ;
	}
}
