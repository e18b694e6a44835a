/*
 * Declares the server-side operations the servlet hands off: authenticating the caller, building a
 * Context from extra URL parameters, view state and the RPC method name, and loading or storing
 * container settings. Three of the four report failure with GwtTractionException; createContext
 * declares none.
 */
package com.bralatix.sdk.gwt;

import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

import java.util.Map;
import java.util.Set;

/**
 * Server-side operations used by {@link TractionServiceServlet}.
 *
 */
public interface TractionGwtService {
	
	public User authenticate( final TractionServiceServlet wslServlet ) throws GwtTractionException ;
	
	public Context createContext( final TractionServiceServlet wslServlet, final Map<String,String> extraUrlParameters, final ViewState viewState, final String rpcMethodName ) ;
	
	public void initSettings( final TractionServiceServlet wslServlet, final Set<String> requestedContainerNames )
			throws GwtTractionException ;

	/**
	 * Takes one container and its encoded properties by name, whereas initSettings takes a set of
	 * container names.
	 */
	public void submitSettings( final TractionServiceServlet wslServlet, final String container, final Map<String, String> encodedProps )
			throws GwtTractionException ;
}
