/*
 * Dispatches each request either to the WebDAV handler, for PROPFIND and for OPTIONS without a
 * CORS preflight header, or to handleNormal, and clears thread-local data afterwards on every
 * path. handleNormal sets thread-locals and response headers, then wraps Jetty's request and
 * response in JettyBasedServletRequest and JettyBasedServletResponse. It passes a request ID and
 * user, taken from any recursive or parent request, before delegating to ServletHolder.handle. Any
 * Throwable from that delegation goes to RequestHandlingUtil.handleError. A static port list,
 * filled through addPort, maps a request's server port to its CServerPort.
 */
package core.traction.server.jetty;

import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.server.RecursiveRequestContext;
import core.traction.server.RequestHandlingUtil;
import core.traction.server.WebServer;
import core.traction.server.WebServerUtils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ServletHolder;

import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.admin.security.ServerPolicies;
import tsi.admin.security.ServerPort;
import tsi.auth.AuthException;
import tsi.file.webdav.slide.SlideServlet;
import tsi.http.TsiServletRequest;
import tsi.util.ThreadLocalData_;

//
//  TractionServletHolder is a custom set of overrides to Jetty's ServletHolder
//  that contain our custom request handling logic.  The differences are:
//
//  - WebDAV requests are dispatched to the WebDAV request handler rather
//    than the "default" (Traction) servlet.
//
//  - Initializes a number of Traction-specific data structures and protocols
//    not provided by Jetty.
//
public class TractionServletHolder extends ServletHolder
{
    public TractionServletHolder(final Servlet servlet)
    {
        this(servlet, null);
    }

    /**
     * Each key in the properties file becomes a servlet init parameter with its value; with a null
     * file name, no init parameters are set here.
     */
    public TractionServletHolder(final Servlet servlet, final String initPropertiesFile)
    {
        super(servlet);

        if(initPropertiesFile != null)
        {
            final Properties initProperties = new Properties();
            PropertiesUtil.loadProperties(initProperties, initPropertiesFile);

            for(String key : initProperties.stringPropertyNames())
            {
                setInitParameter(key, initProperties.getProperty(key));
            }
        }
    }

    /**
     * Copy-on-write, so getPort iterates over a snapshot and a concurrent addPort never causes
     * ConcurrentModificationException.
     */
    private static final List<CServerPort> ports = new CopyOnWriteArrayList<CServerPort>();

    public static final void addPort(final CServerPort port)
    {
        ports.add(port);
    }
    
    /**
     * Matches on getServerPort, the port the client addressed, and the first registered port with
     * that number wins. If none matches, a new non-secure ServerPort without a bind address is
     * built for this request only and is not added to the list. For example, a request to 8080
     * when only 443 is registered gets such a port with number 8080.
     */
    public static final CServerPort getPort(final Request baseRequest)
    {
        final int port = baseRequest.getServerPort();

        for(CServerPort p : ports)
        {
            if(port == p.getPort())
                return p;
        }

        final ServerPort p = new ServerPort();
        p.setPort(baseRequest.getServerPort());
        p.setSecure(0);
        p.setBindAddress(null);
        p.setEnableBind(false);
        return p;
    }

    /**
     * An IOException from either path is logged and swallowed, while other exceptions propagate.
     * onAfterHandle runs in the finally block on every exit, including the early return.
     */
    public void handle(Request baseRequest, ServletRequest request, ServletResponse response)
        throws ServletException, UnavailableException, IOException
    {
        try
        {
            if(handleAsWebdavRequest(baseRequest, request, response))
            {
                // done
            }
            else
            {
                // Precondition: request and response are HTTP ones; otherwise these casts throw
                // ClassCastException.
                handleNormal(baseRequest, (HttpServletRequest)request, (HttpServletResponse)response);
            }
        }
        catch(IOException e)
        {
            Debug.logWarning(Debug.http, e, "An IO problem was encountered while handling this request");
            return;
        }
        finally
        {
            onAfterHandle();
        }
    }

    private final boolean handleAsWebdavRequest(Request baseRequest, ServletRequest request, ServletResponse response)
        throws ServletException, IOException
    {
        if(shouldHandleAsWebdavRequest(baseRequest))
        {
            Debug.logInfo(Debug.webdav, "Using webdavServletHolder because webdav request for " + baseRequest.getRequestURI() + " -> " + baseRequest.getServletName());
            WebServer.handleWebdavRequest(baseRequest, request, response);
            return true;
        }
        else
            return false;
    }

    /**
     * The global disable wins over everything else, and the servlet check comes next. For example,
     * a "propfind" in any case returns true. An OPTIONS carrying Access-Control-Request-Method
     * returns false, and so does a GET.
     */
    private final boolean shouldHandleAsWebdavRequest(Request baseRequest) throws ServletException
    {
        if(ServerAdmin.getDisableWebDAV())
        {
            // WebDAV has been disabled in the global configuration properties.
            return false;
        }
        else if(isWebdavServlet())
        {
            // Sanity check: Infinite recursion.
            return false;
        }        
        else
        {
            final String method = baseRequest.getMethod();

            if("PROPFIND".equalsIgnoreCase(method))
            {
                // PROPFIND is WebDAV-only, and so any request with this method should be
                // handled by WebDAV.
                return true;
            }
            else // OPTIONS
            {
                if(method.equalsIgnoreCase("OPTIONS") && baseRequest.getHeader("Access-Control-Request-Method") == null)
                {
                    // An OPTIONS request that is not a CORS preflight
                    // (no Access-Control-Request-Method header) goes to WebDAV.
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    private final void handleNormal(
        final Request baseRequest,
        final HttpServletRequest httpRequest,
        final HttpServletResponse httpResponse) throws ServletException, IOException
    {
        ThreadLocalData_.init();
        ThreadLocalData.initMasterStartTime();        
        final RecursiveRequestContext recursive = RecursiveRequestContext.get(httpRequest);
        final long now = System.currentTimeMillis();
        final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        httpResponse.setStatus(HttpServletResponse.SC_OK);
        httpResponse.setDateHeader("Date", now);

        final CServerPort port = getPort(baseRequest);
        // Internal means either a recursive request or a port flagged as WebDAV. Internal requests
        // always get the Server header and never get the Strict-Transport-Security header or the
        // basic server policies.
        final boolean internal = recursive != null || port.isWebDAV();

        if(internal || serverData.shouldSetServerResponseHeader())
        {
            // Tell the client which version of software is on the server.
            httpResponse.setHeader("Server", "Traction/" + WebServerUtils.serverVersion);
        }

        if(!internal && port.isSecure() && serverData.shouldSetStsResponseHeader())
        {
            final int maxAgeSeconds = serverData.getStrictTransportSecurityMaxAgeSeconds();
            httpResponse.setHeader("Strict-Transport-Security", "max-age=" + maxAgeSeconds);
        }

        //
        //  Resolve the (perhaps inherited) request ID.
        //
        final String requestId;
        {
            // Recursive requests reuse the outer request's ID, so their logging shares one ID.
            // Top-level requests use "X-" plus the thread name: a thread named "qtp-12" gives
            // "X-qtp-12".
            if(recursive != null)
            {
                requestId = recursive.getHttpRequest().requestId;
            }
            else
            {
                final String threadname = Thread.currentThread().getName();
                requestId = "X-" + threadname;
            }
        }

        final JettyBasedServletResponse jettyResponse = new JettyBasedServletResponse(
            baseRequest.getResponse(),
            httpResponse);

        final JettyBasedServletRequest jettyRequest = new JettyBasedServletRequest(
            baseRequest,
            httpRequest,
            jettyResponse,
            getServlet(),
            port,
            requestId,
            recursive);

        if(recursive != null)
        {
            jettyRequest.setUser(recursive.getUser());
            recursive.setServletRequest(jettyRequest);
        }

        // This runs after the recursive user is set, so when both a recursive context and a parent
        // request with an available user exist, the parent's user is the one kept.
        final TsiServletRequest parentRequest = ThreadLocalData_.getRequest();
        if(parentRequest != null && parentRequest.isUserAvailable())
        {
            //
            //  Note: This feature preserves the user in the case of
            //        in-process servlet forwarding (common misnomer
            //        is "server-side redirection").
            //
            jettyRequest.setUser(parentRequest.getUserAvailable());
        }

        if(!internal)
        {
            ServerPolicies.getInstance().applyBasic(httpResponse);
        }

        // Set before super.handle so servlet code can reach the wrapped request and response
        // through thread-locals; onAfterHandle in handle clears them afterwards.
        ThreadLocalData_.setRequestResponse(jettyRequest, jettyResponse);

        try
        {
            jettyRequest.beginLoggingRequest();

            initRequestIfWebdav(jettyRequest);

            if(jettyRequest.isInternalWebdavRequest())
            {
                //  Close the connection after each internal WebDAV request.
                jettyResponse.setHeader("Connection", "close");
            }
            
            //
            //  pass the request down the line
            //
            super.handle(baseRequest, jettyRequest, jettyResponse);
        }
        catch(Throwable e)
        {
            // Every Throwable, Errors included, goes to handleError and is not rethrown; the
            // finally block still runs after the error handling.
            RequestHandlingUtil.handleError(jettyRequest, jettyResponse, e);
            return;
        }
        finally
        {
            // Output is flushed before request logging completes, on both the normal path and the
            // error path.
            jettyResponse.flushOutput();
            jettyRequest.completeLoggingRequest();
        }
        
    }

    /**
     * RuntimeExceptions are only logged, because an exception thrown from handle's finally block
     * would replace whatever handle was returning or throwing.
     */
    private final void onAfterHandle()
    {
        //
        //  Wipe out thread-local data loaded for this request.
        //
        try
        {
            ThreadLocalData_.onRequestEnded();
        }
        catch(RuntimeException e)
        {
            Debug.logError(e, "An unexpected problem was encountered while attempting to release thread-local data");
        }
    }

    private boolean isWebdavServlet() throws ServletException
    {
        return SlideServlet.isWebdavServlet(getServlet());
    }

    /**
     * Only the WebDAV servlet's requests are initialized and authenticated here. After an
     * AuthException sends its redirect, this method returns normally, so super.handle in
     * handleNormal still runs.
     */
    private final void initRequestIfWebdav(final JettyBasedServletRequest req) throws IOException, ServletException
    {
        if(isWebdavServlet())
        {
            //
            //  WebDAV requests (only) are initialized here.
            //
            req.init();

            try
            {
                try
                {
                    // Force authentication before the request reaches
                    // the WebDAV servlet.
                    //
                    req.getUser();
                }
                catch(AuthException ae)
                {
                    ae.sendRedirect(req, req.getResponse());
                }
            }
            catch(RuntimeException e)
            {                
                // ViewCompleteException is rethrown without a stack trace, and every other
                // RuntimeException is printed first. In handleNormal, all of them reach
                // handleError.
                if(!(e instanceof ViewCompleteException))
                {
                    Debug.webdav.printStackTrace(e);
                }
                
                throw e;
            }
        }
    }
}
