/*
 * Builds the request Context for XML-RPC and SOAP calls, exposing each path as a connector that
 * delegates to a static factory method. Both factories take the servlet request and response from
 * the call's environment, run sharedInit to refuse work during shutdown, after a failed init or
 * with incomplete configuration, and then ask ContextFactory for a context without redirects.
 * XML-RPC turns an authentication failure into an unchecked exception. SOAP turns it into a
 * SOAPException whose fault code depends on whether credentials were sent.
 */
package tsi.xml;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.soap.SoapConnector;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.bralatix.sdk.xmlrpc.XmlRpcConnector;

import core.traction.Engine;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.xml.soap.SoapAuthException;

// XML-RPC and SOAP handlers and authentication-related utils
public final class XmlServiceUtil {

    public static final XmlRpcConnector XML_RPC_CONNECTOR = new XmlRpcConnector() {
        @Override public final Context createContext(Map<? super String, Object> environment, String userpw) {
            return createContextForXmlRpcRequest(environment, userpw);
        } };

    public static final SoapConnector SOAP_CONNECTOR = new SoapConnector() {
        @Override public final Context createContext(SOAPContext soapContext, String userpw) throws SOAPException, AuthenticationException {
            return createContextForSoapRequest(soapContext, userpw); } };

    /**
     * Expects the environment map to hold the servlet request and response under the keys
     * "request" and "response", typed as the Tsi wrappers.
     */
    public static final Context createContextForXmlRpcRequest(Map<? super String, Object> environment, String userpw) {
        try {
            TsiServletRequest req = (TsiServletRequest) environment.get("request");
            TsiServletResponse res = (TsiServletResponse) environment.get("response");
            sharedInit(req, res, userpw);
            try {
            	return ContextFactory.createWithNoRedirect(req, res);
            } catch (AuthException ae) {
            	// Only the exception's text is appended to the message, so the AuthException is
            	// not chained as the cause.
            	throw new RuntimeException("username or password invalid "+ae);
            }
    		
        } catch (IOException ioe) {
            // IOException from sharedInit leaves as an unchecked TractionRuntimeException.
            throw new TractionRuntimeException(ioe);
        }
    }

    public static final Context createContextForSoapRequest(SOAPContext soapContext, String userpw) throws SOAPException, AuthenticationException {
        try {
            TsiServletRequest req = (TsiServletRequest) soapContext.getProperty(Constants.BAG_HTTPSERVLETREQUEST);
            TsiServletResponse res = (TsiServletResponse) soapContext.getProperty(Constants.BAG_HTTPSERVLETRESPONSE);
            sharedInit(req, res, userpw);

        	Context_ c = null;
            try {
            	c = ContextFactory.createWithNoRedirect(req, res);
            } catch (AuthException|ViewCompleteException ae) {
            	// handle_context_exception throws on every branch, so the return below only ever
            	// hands back a context that was created.
            	handle_context_exception(req, res, userpw, ae);
            }
            return c;

        } catch (IOException ioe) {
            throw new TractionRuntimeException(ioe);
        }
    }

    /**
     * With no credentials, an AuthException first gets a redirect attempt, then the call fails as
     * a server fault wrapping SoapAuthException. With credentials, it fails as a client fault.
     */
    private static final void handle_context_exception(TsiServletRequest req, TsiServletResponse res, String userpw, Exception ae)
    		throws SOAPException {
        if (empty(userpw)) {
        	if (ae instanceof AuthException) {
        		AuthException _ae=(AuthException)ae;
        		try {
        			// A failed redirect is only logged, so the SOAP fault below is still thrown.
        			_ae.sendRedirect(req, res);
        		} catch (Exception xcp) {
        			// catches exceptions during redirect setup
        			Debug.logInfo(Debug.xmlrpc
        					, xcp
        					, "XML-RPC service failed to send redirect for "+_ae);
        		}
        	}
    		// The SoapAuthException wrapper is the marker AuthFaultListener rethrows and the SOAP
    		// servlets match by class name.
    		throw new SOAPException(Constants.FAULT_CODE_SERVER, "unauthenticated",new SoapAuthException(ae));
        } else {
    		throw new SOAPException(Constants.FAULT_CODE_CLIENT, "username or password invalid",ae);
        }
    }

	/**
	 * A blank value or a lone ":" both count as no credentials. For example, "  " and ":" skip the
	 * override, while "a:b" is applied.
	 */
	private static final boolean empty(String userpw) {
		return StringUtils.isBlank(userpw) || ":".equals(userpw);
	}

    /** does shared XML-RPC and SOAP request initialization
     * @throws IOException */
    public static final void sharedInit(TsiServletRequest req, TsiServletResponse res, String userpw) throws IOException {
        // Checks run in a fixed order: shutdown, failed init, credential override and request
        // init, then license and journal configuration.
        if (Engine.shutdown.inShutdown())
            throw new ServerShuttingDownException();
        if (ServerAdmin.getFailedToInit())
            throw new TractionRuntimeException(ServerAdmin.getFailedToInitHtml(res), 3);

        // override the username and password before doing req.init()
        if (!(empty(userpw))) {
        	// Only non-empty credentials replace those the request would otherwise carry.
        	req.setUserPasswordOverride(userpw);
        }
        // well, first lets make sure we have a TractionRequest initialized.
        req.init();

        // now, lets check for license.
        if (ServerAdmin.redirectToLicenseSetup()) {
            throw new com.bralatix.sdk.ConfigurationException(i18n.core("license_needs_to_be_configured_message"));
        }

        // now, lets check for the journal dir config.
        if (ServerAdmin.redirectToJournalSetup()) {
            throw new com.bralatix.sdk.ConfigurationException(i18n.core("journal_needs_to_be_configured"));
        }

        DataParser dp = req.getDataParser();
        // Replaces any "type" value parsed from the request with the string "null" before a
        // context is built.
        dp.setValue("type", "null");
    }
}
