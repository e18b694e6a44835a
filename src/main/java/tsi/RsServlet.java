/*
 * Takes a rapid-selector expression from the rs parameter or, failing that, from the URL-decoded
 * query string, and passes it to RsHandler. When the handler reports the expression as ambiguous,
 * the client is redirected to the home view with the expression attached. GET and POST share one
 * path, and every failure goes to the inherited error handler.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.rs.AmbiguousExpression;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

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

/**
 * RsServlet handles Rapid Selector requests.
 * If the expression is ambiguous, it redirects to the home view with the expression.
 * @see RsHandler
 */
public class RsServlet extends AbstractTractionHttpServlet {

  private static final long serialVersionUID = 6827286941695317428L;

  /**
   * A non-null result means the expression was ambiguous. The client then gets an external
   * redirect to the home view with the expression, and ViewCompleteException stops the caller from
   * doing more work after the redirect; in process it lands in the Throwable handler.
   */
  public static void handleRS(final TsiServletRequest req, final TsiServletResponse res, final String rs) throws IOException {
    // The enabled check avoids building the log string when this log channel is off.
    if (Debug.rs.enabled())
      Debug.rs.println("rs="+rs + " (latin="+i18nUtil.isBasicLatin(rs)+")" );
    final Context_ ctx = ContextFactory.createNormal(req, res);
    final AmbiguousExpression exp = RsHandler.handleRapidSelectorExpr(ctx, rs, true);
    if (exp != null) {
      final URLspec url = new URLspec();
      url.setBase(TractionUrlGenerator.getReadOnlyFormAction());
      url.setType("home");
      url.setRs(rs);
      url.setFullyQualifyMode(0);
      res.sendRedirect(url.toString());
      throw new ViewCompleteException(); // bail
    }
  }

  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    process(req, res);
  }

  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    process(req, res);
  }

  public final void process(final HttpServletRequest servletReq, final HttpServletResponse servletRes) throws ServletException, IOException {
    final TsiServletRequest req = (TsiServletRequest)servletReq; // guaranteed to be a TsiServletRequest
    final TsiServletResponse res = (TsiServletResponse)servletRes;

    try {
      req.init();
      final DataParser dp = req.getDataParser();
      String rs = dp.getValue("rs");
      if (rs == null) {
        // With no rs parameter the whole query string is the expression, e.g. ?foo%20bar yields
        // foo bar.
        rs = req.getQueryString();
        rs = UrlUtil.getUrlDecoded(rs);
      }
      handleRS(req, res, rs);
    }
    catch (final Throwable e) {
      handleError(req, res, e);
    }
  }

  @Override
  public String getServletInfo() {
    return "Traction TeamPage 'Rs' (Rapid Selector) Servlet (c) Traction Software, Inc.";
  }

}
