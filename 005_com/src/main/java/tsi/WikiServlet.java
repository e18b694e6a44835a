/*
 * Resolves a wiki page name, either "PROJ/NAME" or a bare name looked up across the journal, to a
 * journal entry. process takes the name from the "page" parameter or else the path info, strips a
 * leading slash and passes it to gotoPage. gotoPage checks project access, looks the name up, and
 * on a hit sends an internal redirect and ends the view by throwing ViewCompleteException. When
 * the name is assigned but no entry is found, the lookup is retried once with draft preview mode
 * flipped, and any other miss goes to the "pagenotfound" view. handlePage runs the same lookup but
 * rewrites the request's parameters and builds a fresh context instead of redirecting.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.server.RequestHandlingUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthException;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;

/**
 * Handle requests for a specific wiki pages:
 * 
 * /traction/page/PROJ/PAGENAME
 * 
 * or
 * 
 * /traction/wiki/?page=PROJ/NAME
 * 
 */
public final class WikiServlet extends AbstractTractionHttpServlet
{
  private static final long serialVersionUID = -3005655421539169956L;

  public static final String SERVLET_PATH_WIKI = "/traction/wiki/";
  public static final String SERVLET_PATH_PAGE = "/traction/page/";

  /**
   * Callers must use the returned context: after the parameters change, onDataParserUpdated runs
   * and a new context made with no redirect replaces the one passed in, also on req.ctx.
   */
  public static final Context_ handlePage(String page,
                                          Context_ ctx,
                                          final TsiServletRequest req,
                                          final TsiServletResponse res)
    throws AuthException, AuthenticationException
  {
    DataParser dp = req.getDataParser();

    boolean sentRedirect = false;

    String proj = null;

    // Only the first slash splits, so "PROJ/Docs/Intro" gives project "PROJ" and page
    // "Docs/Intro"; with no slash the project stays null and "*" is reported as the project on a
    // miss.
    int slash = page.indexOf('/');

    if (slash != -1)
    {
      proj = page.substring(0, slash);
      page = page.substring(slash + 1);
    }

    SdkFactory sdk = ctx.getSdkFactory();

    Project project = null;
    if (proj != null)
    {
      project = sdk.createProjectX(ctx, proj);
    }
    else
    {
      // journal-qualified page name
      proj = "*";
    }

    JournalRequest_ jreq = ctx.jreq();

    PageName pagename = ctx.getJournal().getPageName(project, page, jreq);

    TractionId target = pagename.getTractionId();
    if (target != null && target.isValid())
    {
      sentRedirect = true;
      dp.setValue("type", "single");
      dp.setValue("proj", target.getProject().getName());
      dp.setValue("rec", String.valueOf(target.getEntry()));
    }
    else if (pagename.isAssigned())
    {
      // we could not find a page with the name AND drafts in the request, find
      // one with or without drafts in it
      boolean isDraftPreviewMode = jreq.isDraftPreviewMode(project, null);
      // The retry works on a copy so jreq keeps its original mode, while the context's mode is
      // flipped before the check and stays flipped whether or not the retry finds a page.
      JournalRequest_ jreqcopy = (JournalRequest_) jreq.copy();
      jreqcopy.setDraftPreviewMode(!isDraftPreviewMode);

      ctx.setDraftPreviewMode(!isDraftPreviewMode);

      if (jreqcopy.isDraftPreviewMode(project, null) != isDraftPreviewMode)
      {
        // this project supports draft mode, retry with draftpreviewmode
        // changed
        pagename = ctx.getJournal().getPageName(project, page, jreqcopy);
        target = pagename.getTractionId();

        if (target != null && target.isValid())
        {
          sentRedirect = true;
          dp.setValue("type", "single");
          dp.setValue("proj", target.getProject().getName());
          dp.setValue("rec", String.valueOf(target.getEntry()));
          // Set only when the hit came from the flipped-mode retry.
          dp.setValue("drafts", "t");
        }
      }
    }

    // Reached when the name is unassigned, when the project does not take the flipped mode, or
    // when the retry also misses.
    if (!sentRedirect)
    {
      // give up and ask the user to clear up
      // the ambiguity (e.g. the name could apply to more than one page)
      dp.setValue("type", "pagenotfound");
      dp.setValue("proj", proj);
      dp.setValue("name", page);
    }

    req.onDataParserUpdated();
    ctx = ContextFactory.createWithNoRedirect(req, res);
    req.ctx = ctx;
    return ctx;
  }

  /**
   * Ends in one of three ways: a login prompt when project access fails, an internal redirect plus
   * ViewCompleteException on a hit, or an internal redirect to the not-found view; the exception
   * travels up to the catch in process.
   */
  public static void gotoPage(final TsiServletRequest req,
                              final TsiServletResponse res,
                              String page,
                              @SuppressWarnings("unused") boolean body)
    throws IOException
  {
    Context_ ctx = ContextFactory.createNormal(req, res);

    String proj = null;
    int slash = page.indexOf('/');
    if (slash != -1)
    {
      proj = page.substring(0, slash);
      page = page.substring(slash + 1);
    }
    SdkFactory sdk = ctx.getSdkFactory();
    Project project = null;
    if (proj != null)
    {
      project = sdk.createProject(ctx, proj);
      // On an authentication failure the login prompt is sent and request handling ends there.
      try
      {
        ((TractionSecurityManager_)ctx.getSecurityManager()).checkAccessX(project);
      }
      catch (AuthenticationException ae)
      {
        TractionSecurityException.sendLoginPrompt(ae, ctx);
        return;
      }
    }
    else
    {
      // journal-qualified page name
      proj = "*";
    }

    JournalRequest_ jreq = ctx.jreq();

    PageName pagename = ctx.getJournal().getPageName(project, page, jreq);

    TractionId target = pagename.getTractionId();
    if (target != null && target.isValid())
    {
      TractionUrlGenerator urlgen = ctx.getUrl().getUrlGenerator();
      res.sendInternalRedirect(urlgen.singleEntry(target));
      throw new ViewCompleteException();
    }
    else if (pagename.isAssigned())
    {
      // we could not find a page with the name AND drafts in the request, find
      // one with or without drafts in it
      boolean isDraftPreviewMode = jreq.isDraftPreviewMode(project, null);
      JournalRequest_ jreqcopy = (JournalRequest_) jreq.copy();
      jreqcopy.setDraftPreviewMode(!isDraftPreviewMode);

      ctx.setDraftPreviewMode(!isDraftPreviewMode);

      if (jreqcopy.isDraftPreviewMode(project, null) != isDraftPreviewMode)
      {
        // this project supports draft mode, retry with draftpreviewmode
        // changed
        pagename = ctx.getJournal().getPageName(project, page, jreqcopy);
        target = pagename.getTractionId();

        if (target != null && target.isValid())
        {
          TractionUrlGenerator urlgen = ctx.getUrl().getUrlGenerator();
          // A retry hit redirects through urlgen.draft, not singleEntry, so the flipped mode
          // carries into the target.
          res.sendInternalRedirect(urlgen.draft(target));
          throw new ViewCompleteException();
        }
      }
    }

    // Carries the type, the project or "*", and the page name left after the split.
    TractionUrl url = sdk.createUrl(false, ctx);
    url.setType("pagenotfound");
    url.setProj(proj);

    url.setParameter("name", page);
    res.sendInternalRedirect(url.toString());
  }

  /**
   * Create a new servlet instance
   */
  public WikiServlet()
  {
    super();
  }

  @Override
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
  }

  protected void doHead(HttpServletRequest req, HttpServletResponse res)
  {
    process(req, res, false);
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    process(req, res, true);
  }

  // Process POST requests
  protected void doPost(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
  {
    process(req, res, true);
  }

  // Process HEAD, GET, and POST requests; body will be false for HEAD
  private final void process(final HttpServletRequest httpReq,
                             final HttpServletResponse httpRes,
                             final boolean body)
  {
    final TsiServletRequest req = (TsiServletRequest) httpReq;
    final TsiServletResponse res = (TsiServletResponse) httpRes;

    try
    {
      req.init();
      DataParser dp = req.getDataParser();

      String page = dp.getValue("page");

      // The "page" parameter wins over path info, so both URL forms end up as "PROJ/NAME" once the
      // leading slash is removed.
      if (page == null)
      {
        page = req.getPathInfo();
      }

      if (page == null)
      {
        // throw exception here, so that we display
        // an error page.
        throw new MessageException("Sorry, but no page was specified");
      }

      // Removes a single leading '/', so "//X" leaves "/X" and a name without one is unchanged.
      page = StringUtils.removeStart(page, '/');

      gotoPage(req, res, page, body);
    }
    catch (Throwable e)
    {
      // Catching Throwable sends every failure, including the ViewCompleteException thrown after a
      // redirect, to handleError, and the finally shuts the response stream on every path through
      // the try.
      RequestHandlingUtil.handleError(req, res, e);
    }
    finally
    {
      RequestHandlingUtil.shutdownStream(res);
    }
  }

  @Override
  public String getServletInfo()
  {
    return "Acme Hub 'Wiki' Servlet (c) Acme Labs Ltd.";
  }
}
