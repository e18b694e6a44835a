/*
 * Builds an SDK Context for an XML-RPC call from the servlet request and response found under the
 * "request" and "response" keys of the environment map. It runs the same SoapConnector_.sharedInit
 * preparation as the SOAP path, then creates the context without redirecting.
 */
package tsi.xml.xmlrpc;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;

import java.io.IOException;
import java.util.Map;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.xml.soap.SoapConnector_;

/**
 * Constructs a Context_ using the request and response objects
 * provided in the environment map.
 */
public class XmlRpcConnector_
{
    public static final Context createContext(Map<? super String, Object> environment, String userpw)
    {
        try
        {
            TsiServletRequest req =
                (TsiServletRequest)environment.get("request");
            TsiServletResponse res =
                (TsiServletResponse)environment.get("response");
	    // Shares the shutdown, setup and credential-override steps with the SOAP connector.
	    SoapConnector_.sharedInit(req, res, userpw);
            try
            {
		// Use previously existing authorization credentials if possible.
		return ContextFactory.createWithNoRedirect(req,res);
            }
	    catch (AuthException e)
            {
		// Unlike the SOAP path, a failed authentication becomes a plain RuntimeException with the
		// same message whether or not userpw was supplied.
		throw new RuntimeException("username or password invalid " + e.toString());
            }

	} catch (IOException e) {
            throw new TractionRuntimeException(e);
        }
    }
}
