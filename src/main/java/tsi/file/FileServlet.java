/*
 * Serves file GET and HEAD requests, timing each one with the files stats timer. Each request is
 * initialised, then offered to every registered redirect supplier in turn; the first non-null
 * Redirect is sent. Otherwise the request is wrapped as FileRequestParameters, a handler is chosen
 * by FileRequestHandlerBuilder, and that handler writes the response. Any Throwable along the way
 * is logged and passed to handleError.
 */
package tsi.file;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.auth.AuthException;
import tsi.http.RequestHeaderUtil;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class FileServlet extends AbstractTractionHttpServlet
{
  private static final long serialVersionUID = -6708967935281421049L;

  //--------------------------------------------------------------------------
  // For sneaking in adjustments to the URL
  //--------------------------------------------------------------------------

  public static interface RedirectSupplier
  {
    /**
     * Returning null means this supplier does not want to redirect the request, and the next
     * supplier is asked.
     */
    public Redirect getRedirect(TsiServletRequest req, TsiServletResponse res);
  }

  @Beta
  public static record Redirect(String url, boolean useInternal)
  {
    /**
     * The redirect is sent first and then ViewCompleteException is thrown, so this method never
     * returns normally and the caller's catch block receives that exception.
     */
    public final void send(TsiServletResponse res) throws IOException
    {
      res.sendRedirect(url, useInternal);
      throw new ViewCompleteException();
    }
  }

  /**
   * Suppliers can be added while requests are being served, because each loop iterates over a
   * snapshot of the list taken when the loop starts.
   */
  private final List<RedirectSupplier> redirectSuppliers = new CopyOnWriteArrayList<>();

  @Override
  public final String getServletInfo()
  {
    return "Sample Portal 'File' Servlet (c) Example Company, Inc.";
  }

  public final void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // The true flag asks for the file body to be written.
    tryToServeRequestedFile((TsiServletRequest)request, (TsiServletResponse)response, true);
  }

  public final void doHead(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // The false flag asks for no body, as HEAD needs only the headers.
    tryToServeRequestedFile((TsiServletRequest)request, (TsiServletResponse)response, false);
  }

  public final void addRedirectHandler(RedirectSupplier supplier)
  {
    redirectSuppliers.add(supplier);
  }

  private final void tryToServeRequestedFile(TsiServletRequest req,
                                             TsiServletResponse res,
                                             boolean includeFileBody)
  {
    // The try-with-resources block stops the timer even when serving throws.
    try (Resource runningTimer = Stats.files.getTimer().start())
    {
      tryToServeRequestedFile_(req, res, includeFileBody);
    }
  }

  private final void tryToServeRequestedFile_(TsiServletRequest req,
                                              TsiServletResponse res,
                                              boolean includeFileBody)
  {
    try
    {
      // The request is initialised before the suppliers run, because they receive it and may read
      // from it.
      req.init();
      // Suppliers are asked in the order they were added, and the first non-null result wins.
      for (RedirectSupplier redirectSupplier : redirectSuppliers)
      {
        Redirect redirect = redirectSupplier.getRedirect(req, res);
        if (redirect != null)
        {
          redirect.send(res);
          return;
        }
      }

      // The adapter reads method, path, user and agent from the request only when they are asked
      // for.
      FileRequestParameters params = new RealRequestParameters(req);
      FileRequestHandler fileReq =
        FileRequestHandlerBuilder.getRequestHandler(params);
      // This line logs the parameters through RealRequestParameters.toString and then the handler
      // that was chosen.
      Debug.fileservlet.println(params, " -> ", fileReq);
      fileReq.handle(req, res);
    }
    catch (Throwable e)
    {
      Debug.fileservlet.println("Handling error raised in " +
                                 "FileServlet.tryToServeRequestedFile_: ", e);
      handleError(req, res, e);
    }
  }

  //--------------------------------------------------------------------------
  // Implementation of FileRequestParameters for real requests
  //--------------------------------------------------------------------------

  private static final class RealRequestParameters implements FileRequestParameters
  {
    private final TsiServletRequest req;
    private RealRequestParameters(TsiServletRequest req)
    {
      this.req = req;
    }
    public final String getMethod()
    {
      return RequestHeaderUtil.getMethodName(req);
    }
    public final String getRequestedPath()
    {
      return req.getEffectiveRequestedPath();
    }
    public final User_ getUser() throws AuthException
    {
      return req.getUser();
    }
    public final UserAgent getUserAgent()
    {
      return req.getUserAgent();
    }
    public final String toString()
    {
      // This text is what appears in the fileservlet debug line.
      return "TsiServletRequest FileRequestParameters: " + getRequestedPath();
    }
    public final String getFullRequestUrl()
    {
      return req.getFullUri();
    }
  }
}
