/*
 * Runs GWT-RPC calls with per-request state kept in a ThreadLocal: the authenticated user, any
 * authentication failure, the Context, extra URL parameters, whether settings were initialised,
 * and the decoded RPCRequest. For a normal call, onBeforeRequestDeserialized authenticates first,
 * then onAfterRequestDeserialized records the RPCRequest and disables caching, and service methods
 * call getContext, initSettings or submitSettings. The request ends in onAfterResponseSerialized
 * or doUnexpectedFailure, and both call shutdown, which clears the thread's state and asks the
 * server to clean up the request. Unexpected failures are unwrapped one level, logged through a
 * ProblemInfo, and only sent back as a GWT failure payload when that ProblemInfo asks for it.
 */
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
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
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

public abstract class TractionServiceServlet extends RemoteServiceServlet {
	
	private static final long serialVersionUID = -4601677217276629072L;
	
	private final Configuration config;
	
	/**
	 * Holds the values for one request; it sits in a ThreadLocal so concurrent calls on the same
	 * servlet instance never share it.
	 */
	private static final class LocalState {
		Context context = null;
		Map<String, String> extraUrlParameters = null;
		boolean didInitSettings = false;
		User user = null;
		/**
		 * Keeps the authentication failure so getContext and checkAuthenticatedX can rethrow it
		 * later in the request.
		 */
		GwtTractionException xcp;
		RPCRequest rpcRequest;
		
		/**
		 * Merges into one lazily created copy, so a key given twice keeps the later value; a null
		 * or empty map changes nothing.
		 */
		public final void addExtraUrlParameters(Map<String, String> addExtras) {
			if (CollectionsUtil.isNullOrEmpty(addExtras)) {
				return;
			}

			if (extraUrlParameters == null) {
				extraUrlParameters = new HashMap<>(addExtras);
			} else {
				extraUrlParameters.putAll(addExtras);
			}
		}
	}
	
	private static final TractionGwtService gwtService() {
		return ServerConfiguration.getInstance().getServer().getTractionGwtService();
	}

	/**
	 * Cleared by shutdown at the end of each request so a pooled thread never starts with a
	 * previous request's user or context.
	 */
	private final transient ThreadLocal<LocalState> state = new ThreadLocal<>(); 

	public TractionServiceServlet(Configuration config) {
		this.config = config;
	}
	
	/**
	 * Creates the state on first access in this thread.
	 */
	private LocalState getState() {
		LocalState ret = state.get();
		if (ret == null) {
			ret = new LocalState();
			state.set(ret);
		}
		return ret;
	}
	
    /**
     * Caches the user for the request; on failure it stores the exception and returns null, and
     * since user stays null, a later call tries again.
     */
    public User authenticate() {
    	LocalState state = getState();
    	if (state.user == null) {
    		try {
				state.user = gwtService().authenticate(this);
			} catch (GwtTractionException e) {
				state.xcp = e;
			}
    	}
		return state.user;
	}
	
	public User getUser() {
		return authenticate();
	}
	
	/**
	 * Has no effect until authenticate has run and failed.
	 */
	public void checkAuthenticatedX() throws GwtTractionException {
		LocalState state = getState();
		if (state.xcp != null) {
			throw state.xcp;
		}
	}
    
	public Context getContext() throws GwtTractionException {
		return getContext(null);
	}
	
	public Context getContext(ViewState viewState) throws GwtTractionException {
		return getContext(viewState, null);
	}
	
	/**
	 * Builds the context only once per request, so viewState and extraUrlParameters matter only on
	 * the first call; later calls return the cached context and ignore their arguments. A missing
	 * user is only logged, not rejected.
	 */
	public Context getContext(ViewState viewState, Map<String, String> extraUrlParameters) throws GwtTractionException {
		LocalState state = getState();
		if (state.xcp != null) {
			throw state.xcp;
		}
		if (state.user == null) {
			Debug.err.println("authenticate must be called before getContext(). " +
					"Please fix your code.");
		}
		if (state.context == null) {
			state.addExtraUrlParameters(extraUrlParameters);
			state.context = gwtService().createContext(
					this, state.extraUrlParameters, viewState, getGwtRpcMethodName(state));
		}
		return state.context;
	}
	
	/**
	 * Null when no RPC request has been decoded yet, for example when the failure happened during
	 * deserialization.
	 */
	private static final String getGwtRpcMethodName(LocalState state) {
		if (state.rpcRequest == null) {
			return null;
		}
		Method gwtRpcMethod = state.rpcRequest.getMethod();
		if (gwtRpcMethod == null) {
			return null;
		}
		return gwtRpcMethod.getName();
	}
	
	protected static final void requireNonNull(Object obj, String objDesc) throws GwtTractionException {
		if (obj == null) {
			throw new GwtTractionException("Missing " + objDesc);
		}
	}
	
	/**
	 * Acts only on the first call per request; a repeated call is logged and does nothing.
	 */
	public void initSettings(Set<String> requestedContainerNames, Map<String, String> extraUrlParameters) throws GwtTractionException {
		LocalState state = getState();
		if (state.didInitSettings) {
			Debug.err.println("You already called initSettings once. " +
					"Please fix your code.");
		} else {
			state.addExtraUrlParameters(extraUrlParameters);
			gwtService().initSettings(this, requestedContainerNames);
			state.didInitSettings = true;
		}
	}
	
	public void submitSettings(String container, Map<String, String> values) 
			throws GwtTractionException {
		LocalState state = getState();
		if (!state.didInitSettings) {
			// If settings were never initialised, they are initialised for just this container
			// before submitting.
			initSettings(ImmutableSet.of(container), null);
		}
		gwtService().submitSettings(this, container, values);
	}
	
	@Override
	protected final void doTrace(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// TRACE is served only when the server settings allow it; otherwise the reply is 405.
		if (ServerConfiguration.getInstance().getServer().getSettings().httpTraceMethodAllowed()) {
			super.doTrace(req, resp);
		} else {
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}
	
	public Configuration getConfiguration() {
		return config;
	}
	
	public HttpServletRequest getRequest() {
		return getThreadLocalRequest();
	}
	
	public HttpServletResponse getResponse() {
		return getThreadLocalResponse();
	}
	
	@Override
	protected void onBeforeRequestDeserialized(String serializedRequest) {
		// Authenticates before deserialization so user state exists for the call; a failure is
		// stored rather than thrown here.
		authenticate();
		super.onBeforeRequestDeserialized(serializedRequest);
	}
	
	@Override
	protected void onAfterRequestDeserialized(RPCRequest rpcRequest) {
		super.onAfterRequestDeserialized(rpcRequest);
		/* Prevent GWT-RPC responses from being cached. */
		getResponse().setHeader("Cache-Control", "no-cache");
		// Stored so getContext can pass the method name and failure encoding can target the called
		// method.
		getState().rpcRequest = rpcRequest;
	}
	
    @Override
    protected void onAfterResponseSerialized(String serializedResponse) {
    	// Runs shutdown before the superclass hook, so the thread's state is already gone when it
    	// runs.
    	shutdown();
    	super.onAfterResponseSerialized(serializedResponse);
    }
	
	@Override
	protected void doUnexpectedFailure(Throwable e) {
		try {
			doUnexpectedFailure_(e);
		} finally {
			shutdown();
		}
	}
	
	/**
	 * Unwraps only one level: an exception with a cause is replaced by that cause.
	 */
	private final void doUnexpectedFailure_(Throwable e) {
		/*
		 * Unwrap the cause if one exists.
		 */
		Throwable cause = e.getCause();
		if (cause != null) {
			e = cause;
		}
		
		ProblemInfo problem = getProblemInfoForLogging(e);
		problem.log();
		
		// Some problems are only logged, with no error response written.
		if (!problem.shouldGenerateErrorResponse()) {
			return;
		}
		
		try {
		    /*
		     * <copied_from class="com.google.gwt.user.server.rpc.RemoteServiceServlet" 
		     * method="doUnexpectedFailure">
		     */
		    HttpServletResponse resp = getThreadLocalResponse();
		    // Discards any output already buffered so only the failure payload is sent.
		    resp.reset();
		    
		    GwtTractionException xcp = RpcFactory.convertToGwtTractionException(e);
		    // Read before onAfterResponseSerialized below, because that call runs shutdown and
		    // removes the state.
		    RPCRequest rpcRequest = getState().rpcRequest;
		    String responsePayload = RPC.encodeResponseForFailure(
		    		(rpcRequest != null)? rpcRequest.getMethod() : null, xcp);
		    // Also runs shutdown, which happens again in the finally of doUnexpectedFailure.
		    onAfterResponseSerialized(responsePayload);		    
		    copyOf_writeResponse(getThreadLocalRequest(), getThreadLocalResponse(), responsePayload);
		    /* </copied_from> */
			
		} catch (Exception ex) {
			// An error while writing the failure response is passed to the ProblemInfo instead of
			// being thrown.
			problem.onUnexpectedErrorReportFailure(ex);
		}
	}
    
    /**
     * <copied_from class="com.google.gwt.user.server.rpc.RemoteServiceServlet" 
     * method="writeResponse">
     */
    private void copyOf_writeResponse(HttpServletRequest request, HttpServletResponse response,
        String responsePayload) throws IOException {

      // Check to see if we need to gzip the response.
      boolean gzipEncode = RPCServletUtils.acceptsGzipEncoding(request)
          && shouldCompressResponse(request, response, responsePayload);
      /*
       * Note that we use the servlet context as a logger, rather than writing to stderr via
       * printStackTrace. This allows exceptions to be reported in the logging mechanism for the
       * servlet container.
       */
      RPCServletUtils.writeResponse(getServletContext(), response, responsePayload, gzipEncode);
    }
    /* </copied_from> */
    
    private final void shutdown() {
		// Any Throwable here, checked ones included, is rethrown wrapped in a RuntimeException.
		try {
	    	state.remove();
	    	ServerConfiguration.getInstance().getServer().cleanUpCompletedRequest(getRequest());
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
    }

	/**
	 * Get the {@code ProblemInfo} object that will be used to process the
	 * problem that is about to be logged.
	 */
	private final ProblemInfo getProblemInfoForLogging(Throwable e) {
		/*
		 * GWT-RPC compatibility and serialization failures are wrapped in a
		 * MessageException.
		 */
		if (e instanceof IncompatibleRemoteServiceException
				|| e instanceof SerializationException) {
			// Keep the original exception as the cause.
			e = new MessageException(e.getMessage(), e);
		}
		
		// The cast requires the thread's request to be a TractionRequest.
		return ServerConfiguration.getInstance().getServer()
				.createProblemInfo((TractionRequest)getRequest(), e);
	}
}
