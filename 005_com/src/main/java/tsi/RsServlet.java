/*
 * Runs rapid selector expressions. process reads the expression from the 'rs' data item or,
 * without one, from the decoded query string, and hands it to handleRS. handleRS passes it to
 * RsHandler, and when that reports an ambiguous expression, the client is redirected to the home
 * view carrying the expression, and ViewCompleteException ends the request. Errors go to the
 * shared handler, and the stream is shut down in every case.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.server.RequestHandlingUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.module.two.RsHandler;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.util.i18nUtil;
import tsi.view.URLspec;

public class RsServlet
    extends AbstractTractionHttpServlet
{
    private static final long serialVersionUID = 6827286941695317428L;


    /**
     * Handles a rapid selector expression; an ambiguous expression redirects
     * to the home view with the expression.
     */
    public static void handleRS(TsiServletRequest req, TsiServletResponse res, String rs) throws IOException
    {
        // Logs the expression, and whether it is basic Latin, only when rs debugging is on.
        if (Debug.rs.enabled()) Debug.rs.println("rs=" + rs + " (latin=" + i18nUtil.isBasicLatin(rs) + ")");
        Context_ ctx = ContextFactory.createNormal(req, res);
        // A null result means the expression was not ambiguous, so handleRS returns normally.
        AmbiguousExpression exp = RsHandler.handleRapidSelectorExpr(ctx, rs, true);
        if(exp != null)
        {
            URLspec url = new URLspec();
            url.setBase(TractionUrlGenerator.getReadOnlyFormAction());
            url.setType("home");
            url.setRs(rs);
            url.setFullyQualifyMode(0);
            res.sendRedirect(url.toString());
            // Thrown after the redirect so the caller goes no further; process's Throwable catch
            // passes it to handleError.
            throw new ViewCompleteException();
        }
        return;
    }


    public void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        process(req, res);
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        process(req, res);
    }

    /**
     * Reads the expression from the 'rs' data item, else from the decoded query string.
     */
    public final void process(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
        throws ServletException, IOException
    {
        TsiServletRequest req = (TsiServletRequest) httpRequest;
        TsiServletResponse res = (TsiServletResponse) httpResponse;

        try {
            req.init();

            DataParser dp = req.getDataParser();

            String rs = dp.getValue("rs");
            if (rs == null) {
                // Without an 'rs' item, the whole query string is URL-decoded and used:
                // 'foo%20bar' gives 'foo bar'.
                rs = req.getQueryString();
                rs = UrlUtil.getUrlDecoded(rs);
            }
            handleRS(req, res, rs);
        }
        catch (Throwable e) {
            RequestHandlingUtil.handleError(req, res, e);
            return;
        }
        finally {
            RequestHandlingUtil.shutdownStream(res);
        }
    }


    @Override
    public String getServletInfo() {
        return "Traction TeamPage 'Rs' (Rapid Selector) Servlet (c) Example Labs Ltd.";
    }
}
