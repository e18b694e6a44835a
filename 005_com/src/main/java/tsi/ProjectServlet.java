/*
 * Forwards a request to a space's page. process takes the space name from the 'proj' data item or
 * from the path info without its leading slash, and fails with a message when neither gives one.
 * gotoProject then builds an np-type URL for that space and hands it to sendInternalRedirect.
 * HEAD, GET and POST all go through process, errors go to the shared handler, and the response
 * stream is shut down in every case.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionUrl;

import core.traction.server.RequestHandlingUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;

/**
 * Redirects internally to the page of a project (space).
 */
public final class ProjectServlet
    extends AbstractTractionHttpServlet
{
    private static final long serialVersionUID = 7090924800855839165L;


    public ProjectServlet()
    {
    }


    public static void gotoProject(TsiServletRequest req, TsiServletResponse res, String project, boolean body)
        throws IOException
    {
        // A fresh normal context supplies the SDK factory that builds the URL.
        Context_ ctx = ContextFactory.createNormal(req, res);

        TractionUrl url = ctx.getSdkFactory().createUrl(false, ctx);
        url.setType("np");
        url.setProj(project);
        res.sendInternalRedirect(url.toString());
    }


    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }


    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        process(req, res, false);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        process(req, res, true);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        process(req, res, true);
    }


    private final void process(HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean body)
        throws ServletException, IOException
    {
        TsiServletRequest req = (TsiServletRequest) httpRequest;
        TsiServletResponse res = (TsiServletResponse) httpResponse;

        try {
            // The request is initialised before its data parser is read.
            req.init();

            DataParser dp = req.getDataParser();

            // The project comes from the 'proj' data item, else from the path info
            String project = dp.getValue("proj");
            if (project == null) {
                final String pathInfo = req.getPathInfo();
                // A path info of just '/' counts as no space, since nothing follows the slash;
                // '/docs' gives 'docs'.
                if ((pathInfo != null) && (pathInfo.length() > 1))
                    project = pathInfo.substring(1);
            }

            if (project == null) {
                throw new MessageException("Sorry, but no space was specified.");
            }

            gotoProject(req, res, project, body);
        }
        catch (Throwable e) {
            // Any throwable, including the missing-space message, goes to the shared handler.
            RequestHandlingUtil.handleError(req, res, e);
            return;
        }
        finally {
            RequestHandlingUtil.shutdownStream(res);
        }
    }

    @Override
    public String getServletInfo() {
        return "Traction TeamPage 'Project' (Space) Servlet (c) Example Labs Ltd.";
    }
}
