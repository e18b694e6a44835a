/*
 * Serves HTTP requests by routing GET, HEAD, POST and PUT to one processing path. That path times
 * the request, prepares the request and response, and hands them to the first of two modules that
 * both wants and handles them. A GET may instead be answered by the cache check, once caching has
 * been switched on through setCacheOn. Any throwable raised during processing goes to the shared
 * error handler, and the response stream is shut down on every exit.
 */
package tsi.module;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.server.RequestHandlingUtil;

import java.io.IOException;
import java.util.function.Function;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.module.one.OneModule;
import tsi.module.two.TwoModule;

public final class TractionModuleServlet extends AbstractTractionHttpServlet
{
    private static final long serialVersionUID =  899380316202751309L;

    /**
     * Each timer message function gets true for the start message and false for the end message.
     */
    private static final Function<Boolean,String>
        REQ_INIT_TIMER_MESSAGES = (starting) ->
                         starting ? "Initializing request..." : "finished";
    private static final Function<Boolean,String> 
        MODULE_PROCESS_TIMER_MESSAGES = (starting) -> 
                         starting ? "Module process starting (request running)..." : "finished";

    /**
     * Volatile so that a call to setCacheOn on one thread is seen by request threads. Once on, it
     * stays on, since nothing here sets it back to false.
     */
    private static volatile boolean httpcache = false;

    public static void setCacheOn() {
        httpcache = true;
    }

    @Override
    public String getServletInfo()
    {
        return "Traction TeamPage 'Traction' Module (Handler/View) Servlet (c) Example Vendor";
    }/*end getServletInfo()*/

    @Override
    public void init(ServletConfig config) throws  ServletException
    {
        super.init(config);
    } /*end init(ServletConfig)*/

    public void doPut(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // PUT is handled as POST
        doPost(req, res);
    }/* end doPut(HttpServletRequest, HttpServletResponse) */

    public void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // When caching is on and the cache check passes, the response is only shut down, and
        // processImpl never runs.
        if (httpcache && RequestHandlingUtil.cachedResponseIsSafe(req, res, "text/html"))
        {
            RequestHandlingUtil.shutdownStream(res);
            return;
        } else
        {
            process(req, res);
        }/*end else if cached response was unsafe*/
    }/*end doGet(HttpServletRequest, HttpServletResponse)*/

    public void doHead(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        process(req, res);
    }/*end doHead(HttpServletRequest, HttpServletResponse)*/

    public void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        process(req, res);
    }/*end doPost(HttpServletRequest, HttpServletResponse)*/

    public final void process(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // The stats timer spans the whole of processImpl, including its error handling and stream
        // shutdown.
        try (Resource runningTimer = Stats.view.getTimer().start())
        {
            // The casts require the container to pass TsiServletRequest and TsiServletResponse
            // instances. Any other type throws ClassCastException here, before processImpl's catch
            // can handle it.
            processImpl((TsiServletRequest) req, (TsiServletResponse) res);
        }/*end try w. running timer*/
    }/*end process(HttpServletRequest, HttpServletResponse)*/

    private final void processImpl(TsiServletRequest req, TsiServletResponse res)
        throws ServletException, IOException
    {
        try {
                res.setHeader("Cache-Control", "no-cache");

                try (Resource runningTimer
                    = Debug.view.getTimer(REQ_INIT_TIMER_MESSAGES).start())
                {
                    // Initialisation runs before the URL override check, so an override sees an
                    // initialised request. Returning early still runs the finally block that shuts
                    // down the stream.
                    req.initAndHandlePut();
                    if (RequestHandlingUtil.handleUrlOverride(req, res))
                    {
                        return;
                    }

                    RequestHandlingUtil.checkServerShutdownX(req);
                    RequestHandlingUtil.checkServerInitErrorX(res);
                }

                // Content type, encoding and skin cookie are set only after the request has passed
                // the override, shutdown and init-error checks.
                res.setContentType("text/html");
                res.setCharacterEncoding(Encoding.getExternalEncoding());
                req.getSkinPreference().updateCookie(res);

                try (Resource runningTimer
                    = Debug.view.getTimer(MODULE_PROCESS_TIMER_MESSAGES).start())
                {
                    // dispatchToModule either returns the name of the module that handled the
                    // request or throws, so the log line runs only on success.
                    String moduleName = dispatchToModule(req, res);
                    Debug.view.println("Module ", moduleName,
                        " process finished normally");
                }/*end try w. running timer*/
                return;
        } catch (Throwable e) {
            Debug.view.println("Unexpected problem during view generation ", e);
            RequestHandlingUtil.handleError(req, res, e);
            return;
        } finally {
            // Runs on every exit path, including the early return after a URL override and the
            // error path.
            RequestHandlingUtil.shutdownStream(res);
        }
    } /*end processImpl(...)*/

    /**
     * This method dispatches the request to the first module that wants and
     * handles it, and returns that module's name.  It throws a not-found
     * message exception if no module handles the request.
     */
    private static final String dispatchToModule(
        TsiServletRequest req, TsiServletResponse res
    ) throws Throwable
    {
        // TwoModule is asked first, so it takes precedence over OneModule for a request both want.
        // A module that wants the request but returns false from process lets the next module try.
        TwoModule two = TwoModule.getInstance();
        if (two.wants(req, res))
        {
            boolean handled = two.process(req, res);
            if (handled) return two.getName();
        }
        OneModule one = OneModule.getInstance();
            if (one.wants(req, res))
            {
            boolean handled = one.process(req, res);
            if (handled) return one.getName();
        }

        // Reached only when neither module both wants and handles the request.
        throw new GenericNotFoundMessageException(
            i18n.core("HTTP_NOT_FOUND")
        );
    }/*end dispatchToModule(...)*/

}
