/*
 * Takes a space name from a proj parameter or, failing that, from the path info, and forwards the
 * request internally to the space view. HEAD, GET and POST share this path, and any failure goes
 * to the inherited error handler.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionUrl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;

public final class ProjectServlet extends AbstractTractionHttpServlet {

  private static final long serialVersionUID = 7090924800855839165L;

  @Override
  public String getServletInfo() {
    return "Traction TeamPage 'Project' (Space) Servlet (c) Traction Software, Inc.";
  }

  protected void doHead(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    process(req, res, false);
  }

  protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    process(req, res, true);
  }

  protected void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    process(req, res, true);
  }

  private final void process(final HttpServletRequest servletReq, final HttpServletResponse servletRes, boolean body) throws ServletException, IOException {
    final TsiServletRequest req = (TsiServletRequest)servletReq; // guaranteed to be a TsiServletRequest
    final TsiServletResponse res = (TsiServletResponse)servletRes;

    try {
      req.init();
      final DataParser dp = req.getDataParser();

      String project = dp.getValue("proj");
      if (project == null) {
        final String pathInfo = req.getPathInfo();
        if (pathInfo != null) {
          // A path info of just / leaves project null and so produces the no-space error;
          // otherwise the leading slash is dropped, e.g. /docs becomes docs.
          if (pathInfo.length() > 1) {
            project = pathInfo.substring(1);
          }
        }
      }

      if (project == null)
        throw new MessageException("Sorry, but no space was specified.");

      gotoProject(req, res, project, body);
    }
    catch (final Throwable e) {
      handleError(req, res, e);
    }
  }

  /**
   * Builds a URL of type np carrying the space name and issues an internal redirect; the body flag
   * is not consulted.
   */
  public static void gotoProject(final TsiServletRequest req, final TsiServletResponse res, final String project, final boolean body) throws IOException {
    final Context_ ctx = ContextFactory.createNormal(req, res);

    final TractionUrl url = ctx.getSdkFactory().createUrl(false);
    url.setType("np");
    url.setProj(project);

    res.sendInternalRedirect(url.toString());
  }

}
