/*
 * Turns incoming XML-RPC and SOAP calls into a server Context. Each exported connector delegates
 * to a static factory. The factory pulls the servlet request and response out of the protocol's
 * environment and runs sharedInit. It then creates the context without redirecting and stores it
 * on the request. The two protocols report a failed login differently: XML-RPC throws a plain
 * RuntimeException, while SOAP throws a SOAPException whose fault code depends on whether
 * credentials were supplied.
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

public final class XmlServiceUtil {

  public static final XmlRpcConnector XML_RPC_CONNECTOR = new XmlRpcConnector() {

    @Override
    public final Context createContext(Map<? super String, Object> environment, String userpw) {
      return XmlServiceUtil.createContextForXmlRpcRequest(environment, userpw);
    }
  };

  public static final SoapConnector SOAP_CONNECTOR = new SoapConnector() {
	  @Override
	public final Context createContext(SOAPContext soapContext, String userpw)
	      throws SOAPException, AuthenticationException {
	    return XmlServiceUtil.createContextForSoapRequest(soapContext, userpw);
	  }
	};

  public final static Context createContextForXmlRpcRequest(
      Map<? super String, Object> environment, String userpw) {
    try {
      // The environment map must carry the request and response under these keys; otherwise the
      // casts or the later calls fail.
      TsiServletRequest req = (TsiServletRequest) environment.get("request");
      TsiServletResponse res = (TsiServletResponse) environment.get("response");
      sharedInit(req, res, userpw);

      try {
        // The context is stored on the request, as the other services do, for what reads it there.
        return req.ctx = ContextFactory.createWithNoRedirect(req, res);
      } catch (AuthException e) {
        throw new RuntimeException("username or password invalid " + e);
      }
    } catch (IOException e) {
      throw new TractionRuntimeException(e);
    }
  }

  public final static Context createContextForSoapRequest(SOAPContext soapContext, String userpw)
      throws SOAPException,
      AuthenticationException {
    try {
      TsiServletRequest req = (TsiServletRequest) soapContext
          .getProperty(Constants.BAG_HTTPSERVLETREQUEST);
      TsiServletResponse res = (TsiServletResponse) soapContext
          .getProperty(Constants.BAG_HTTPSERVLETRESPONSE);
      sharedInit(req, res, userpw);
      Context_ c = null;
      try {
        // handle_context_exception always throws, so c is returned only after a context was
        // created successfully.
        c = req.ctx = ContextFactory.createWithNoRedirect(req, res);
      } catch (AuthException | ViewCompleteException e) {
        handle_context_exception(req, res, userpw, e);
      }
      return c;
    } catch (IOException e) {
      throw new TractionRuntimeException(e);
    }
  }

  /**
   * With no usable credentials, an AuthException first tries to send its redirect; a failed
   * redirect is only logged. It then reports a server fault "unauthenticated" wrapping the cause.
   * With credentials supplied, the same failure is reported as a client fault for invalid username
   * or password.
   */
  private static final void handle_context_exception(TsiServletRequest req, TsiServletResponse res, String userpw,
      Exception e) throws SOAPException {
    if (empty(userpw)) {
      if (e instanceof AuthException) {
        AuthException ae = (AuthException) e;
        try {
          ae.sendRedirect(req, res);
        } catch (Exception xcp) {
          Debug.logInfo(Debug.xmlrpc, xcp, "XML-RPC service failed to send redirect for " + ae);
        }
      }
      throw new SOAPException(Constants.FAULT_CODE_SERVER,
          "unauthenticated",
          new SoapAuthException(e));
    }
    throw new SOAPException(Constants.FAULT_CODE_CLIENT,
        "username or password invalid",
        e);
  }

  /**
   * Blank strings and a lone ":" count as no credentials. For example, "" and "  " are empty,
   * while "user:pw" is not.
   */
  private static final boolean empty(String userpw) {
    return StringUtils.isBlank(userpw) || ":".equals(userpw);
  }

  /**
   * Initializes the request after checking for server shutdown and server configuration.
   */
  public final static void sharedInit(TsiServletRequest req, TsiServletResponse res, String userpw)
      throws IOException {
    // The shutdown and initialization checks come first, so no request state is touched on a
    // server that cannot serve.
    if (Engine.shutdown.inShutdown()) {
      throw new ServerShuttingDownException();
    }

    ServerAdmin.checkSuccessfulInitializationX();

    // The override is set before req.init(), so it is in place when the request is initialized;
    // missing credentials leave the request's own authentication alone.
    if (!empty(userpw)) {
      req.setUserPasswordOverride(userpw);
    }

    req.init();

    if (ServerAdmin.redirectToLicenseSetup()) {
      throw new ConfigurationException(i18n.core("license_needs_to_be_configured_message"));
    }

    if (ServerAdmin.redirectToJournalSetup()) {
      throw new ConfigurationException(i18n.core("journal_needs_to_be_configured"));
    }

    // Fixes the "type" value to "null" on every request that passes the checks above.
    DataParser dp = req.getDataParser();
    dp.setValue("type", "null");
  }

}
