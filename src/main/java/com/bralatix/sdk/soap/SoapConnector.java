/*
 * Abstract hook that builds a Context from a SOAP call context and session id, failing with
 * SOAPException or AuthenticationException.
 */
package com.bralatix.sdk.soap;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;

import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;

public abstract class SoapConnector {
	public abstract Context createContext(SOAPContext soapContext, String sessionId)
			throws SOAPException, AuthenticationException;
}
