/*
 * Builds an SDK Context for an incoming SOAP call from the servlet request and response carried in
 * the SOAPContext. The public entry point first runs sharedInit, which checks server readiness,
 * applies any user/password override and resets the request type. It then asks ContextFactory for
 * a context without redirecting. Authentication-related failures are turned into SOAP faults, and
 * sharedInit is also reused by the XML-RPC connector.
 */
package tsi.xml.soap;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;

import java.io.IOException;

import org.apache.soap.Constants;
import org.apache.soap.SOAPException;
import org.apache.soap.rpc.SOAPContext;

import tsi.QuickExitException;
import tsi.admin.ServerAdmin;
import tsi.auth.AuthException;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;

/**
 * Constructs a Context_ using the SOAPContext.
 */
public class SoapConnector_
{
    /**
     * userpw is treated as absent when it is null, "" or ":"; otherwise it overrides the
     * credentials on the request before authentication is attempted.
     */
    public static final Context createContext(SOAPContext soapContext,
                                              String userpw)
    throws SOAPException
    {
        try
        {
            // The SOAP runtime stores the servlet request and response in the context's property
            // bag, and both are cast to the Tsi wrappers that sharedInit and ContextFactory
            // expect.
            TsiServletRequest req =
                (TsiServletRequest)soapContext.getProperty(
                                       org.apache.soap.Constants.BAG_HTTPSERVLETREQUEST);
            TsiServletResponse res =
                (TsiServletResponse)soapContext.getProperty(
                                        org.apache.soap.Constants.BAG_HTTPSERVLETRESPONSE);
            // Must run before context creation so the credential override and req.init() are in
            // place when ContextFactory reads the request.
            sharedInit(req,res,userpw);
            Context_ c = null;
            try
            {
                // Use previously existing authorization credentials if possible.
                c = ContextFactory.createWithNoRedirect(req,res);
            }
            catch (AuthException e)
            {
                handle_context_exception(req,res,userpw,e);
            }
            catch (QuickExitException e)
            {
                handle_context_exception(req,res,userpw,e);
            }
            catch (ViewCompleteException e)
            {
                handle_context_exception(req,res,userpw,e);
            }
            // handle_context_exception always throws, so c is only returned when
            // createWithNoRedirect succeeded.
            return c;
        }
        catch (IOException e)
        {
            // IOException from sharedInit or context creation leaves as an unchecked
            // TractionRuntimeException rather than a SOAPException.
            throw new TractionRuntimeException(e);
        }
    }
    
    /**
     * Always throws a SOAPException, and the fault code depends on whether the caller supplied
     * credentials.
     */
    private final static void handle_context_exception(TsiServletRequest req, TsiServletResponse res,
                                                       String userpw, Exception e)
        throws SOAPException
    {
        if (empty(userpw))
        {
            if (e instanceof AuthException)
            {
                // The AuthException knows how to get a browser to login,
                // so try asking it to send a login page....
                AuthException ae = (AuthException) e;
                try
                {
                    // Any failure while sending the login redirect is swallowed so the SOAP fault
                    // below is still raised.
                    ae.sendRedirect(req, res);
                }
                catch (Exception e1)
                {
                    // NOOP
                }
            }
            // With no credentials, the failure is reported as a server fault whose cause is the
            // original exception wrapped in a SoapAuthException.
            throw new SOAPException(Constants.FAULT_CODE_SERVER,
                                    "unauthenticated", new SoapAuthException(e));
        }
        else
        {
            // a username & password was provided but was rejected, so generate
            // a fault explaining to the user what went wrong
            throw new SOAPException(Constants.FAULT_CODE_CLIENT,
                                    "username or password invalid", e);
        }
     }
     
    private final static boolean empty(String userpw)
    {
        // ":" counts as empty because it is a user:password pair with both parts blank, while
        // "alice:" is not empty.
        return (userpw == null) || userpw.equals("") || userpw.equals(":");
    }

    /**
     * Throws TractionRuntimeException when the server is shutting down or when license or journal
     * setup is still required, and rethrows whatever checkSuccessfulInitializationX raises.
     */
    public static final void sharedInit(tsi.http.TsiServletRequest req,
                                        tsi.http.TsiServletResponse res,
                                        String userpw)
        throws IOException
    {
        // The shutdown check comes before any request state is touched, so a request arriving
        // during shutdown is rejected with no side effects.
        if (Engine.shutdown.inShutdown())
        {
            throw new TractionRuntimeException(i18n.core("server_currently_shutting_down_message"),
                                                         3);
        }
        
        ServerAdmin.checkSuccessfulInitializationX();
        
        if (!empty(userpw))
        {
            // if we were passed a user/password,
            // pass this down to the request just like a cookie header
            req.setUserPasswordOverride(userpw);
        }
        
        // The override is set before init so that it is already on the request when initialisation
        // runs.
        req.init();
        
        if (ServerAdmin.redirectToLicenseSetup())
        {
            throw new TractionRuntimeException(i18n.core("license_needs_to_be_configured_message"), 3);
        }
        
        if (ServerAdmin.redirectToJournalSetup())
        {
            throw new TractionRuntimeException(i18n.core("journal_needs_to_be_configured"), 3);
        }

        // Reset the request type.
        DataParser dp = req.getDataParser();
        // Stores the literal string "null", not a null reference, under the "type" key.
        dp.setValue("type", "null");
    }
}
