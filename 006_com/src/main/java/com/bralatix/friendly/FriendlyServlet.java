/*
 * Rewrites friendly ("pretty") request paths to their real ("ugly") URLs. The one shared instance
 * replaces the web server's file servlet and keeps the servlet it replaced. A path with a
 * registered mapping gets a redirect to its ugly URL, with the original query string carried over.
 * Any other path is handed to the wrapped file servlet. Three concurrent maps hold the mappings.
 * Tags fill them through add and empty them through reset, so changes take effect on the next
 * request without a restart.
 */
package com.bralatix.friendly;

import com.bralatix.sdk.util.log.Debug;

import core.traction.server.RequestHandlingUtil;
import core.traction.server.WebServer;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public class FriendlyServlet extends HttpServlet
{

  private static final long serialVersionUID = -3518075999981353358L;

  /**
   * Stays null until the first getInstance call, which both creates the instance and installs it
   * in the server.
   */
  private static FriendlyServlet instance = null;

  /* Lazily create the instance, wrapping the server's file servlet, and install it in its place. */
  public static final synchronized FriendlyServlet getInstance()
  {
    // The method is synchronized, so the server's current file servlet is captured and replaced
    // exactly once; a second wrap would capture this servlet itself as the fallback.
    if ( instance == null )
    {
      WebServer serve = WebServer.getInstance();

      Servlet fileServlet = serve.getFileServlet();

      instance = new FriendlyServlet( fileServlet );

      // From here on the server sends file requests to this servlet, and defer passes unmatched
      // ones on to the captured original.
      serve.setFileServlet( instance );

      Debug.logImportantInfo( "FriendlyServlet initialized." );
    }
    return instance;
  }



  /**
   * Keyed by the full request path (servlet path plus path info), as built in process_; a later
   * add with the same key replaces the earlier value.
   */
  private final ConcurrentMap< String, String > pretty2ugly = new ConcurrentHashMap< String, String >();
  /**
   * Reverse of pretty2ugly, used to print pretty links for known ugly URLs.
   */
  private final ConcurrentMap< String, String > ugly2pretty = new ConcurrentHashMap< String, String >();
  /**
   * Section id to pretty URL; it can be filled even when no ugly URL was given.
   */
  private final ConcurrentMap< String, String > section2pretty = new ConcurrentHashMap< String, String >();
  private volatile Servlet fileServlet;


  public FriendlyServlet( Servlet fileServlet )
  {
    super();

    this.fileServlet = fileServlet;
  }

  @ Override
  public void init(ServletConfig c) throws ServletException
  {
    super.init( c );
  }

  public void doGet(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException
  {
    process( req, res );
  }

  public void doPost(HttpServletRequest req, HttpServletResponse res)
  throws ServletException, IOException
  {
    process( req, res );
  }

  /**
   * doGet and doPost both land here, so GET and POST are remapped the same way.
   */
  public final void process( HttpServletRequest request, HttpServletResponse response )
  throws ServletException, IOException
  {
    process_( request, response );
  }
  
  /**
   * After clearing, every request is deferred to the file servlet until add registers mappings
   * again.
   */
  public void reset(String source)
  {
    pretty2ugly.clear();
    ugly2pretty.clear();
    section2pretty.clear();

    Debug.logImportantInfo( "FriendlyServlet reset." );
  }

  public String getUgly(String pretty)
  {
    String ret;
    // ConcurrentHashMap.get throws NullPointerException on a null key, so null is answered
    // directly.
    if ( pretty == null )
    {
      ret = null;
    }
    else
    {
      ret = pretty2ugly.get( pretty );
    }
    Debug.file.println( pretty, " -> ", ret );

    return ret;
  }
  
  public String getPrettyFromUgly(String ugly)
  {
    // Same null guard as getUgly, for the same reason.
    if (ugly == null)
    {
      return null;
    }
    return ugly2pretty.get(ugly);
  }
  
  public String getPrettyFromSectionId(String section)
  {
    if (section == null)
    {
      return null;
    }
    return section2pretty.get(section);
  }

  public void add(String source, String pretty, String ugly)
  {
    add( source, pretty, ugly, null );
  }

  public void add(String source, String pretty, String ugly, String sectionId )
  {
    // Both values are required because ConcurrentHashMap rejects null keys and values.
    if(pretty != null && ugly != null)
    {
      pretty2ugly.put( pretty, ugly );
      ugly2pretty.put( ugly, pretty );

      Debug.file.println( "Added ", pretty, " -> ", ugly );
    }

    // A section mapping needs only sectionId and pretty, so it is stored even when ugly is null.
    if ( sectionId != null && pretty != null )
    {
      section2pretty.put( sectionId, pretty );
    }
  }

  public void redirect(
    TsiServletRequest req
    , TsiServletResponse res
    , String ugly
  ) throws IOException
  {
    /* Re-initialize the request before sending the redirect. */
    req.init();
    res.sendRedirect( ugly, true );
  }

  public void defer(
    TsiServletRequest req
    , TsiServletResponse res
  ) throws ServletException, IOException
  {
    // Unmatched paths get the ordinary file-serving behaviour of the servlet this one replaced.
    fileServlet.service( req, res );
  }

  public void process_(HttpServletRequest q, HttpServletResponse s)
  throws ServletException, IOException
  {
    // redirect and defer take the Tsi request and response types, so the container's objects must
    // be those types.
    TsiServletRequest req = (TsiServletRequest)q;
    TsiServletResponse res = (TsiServletResponse)s;

    try
    {
      /* Get path, look up corresponding URL, and redirect. */
      String path = req.getServletPath();
      String pathinfo = req.getPathInfo();
      if(pathinfo != null)
      {
        // For example, servlet path "/wiki" and path info "/Home" give the lookup key
        // "/wiki/Home".
        path = path + pathinfo;
      }
      String ugly = getUgly( path );
      if(ugly != null)
      {
        /* Append the original query string to the ugly URL and redirect there. */
        String origQueryString = req.getQueryString();
        String uglyPlusQuery = ugly;
        if (origQueryString != null)
        {
          String connector = "&";
          // With ugly "/page?id=7" and query "x=1", the result is "/page?id=7&x=1"; with ugly
          // "/page", it is "/page?x=1".
          if (ugly.indexOf("?") == -1)
          {
            connector = "?";
          }
          uglyPlusQuery = ugly + connector + origQueryString;
        }
        redirect( req, res, uglyPlusQuery );
      }
      else
      {
        defer( req, res );
      }
    }
    catch (Throwable e)
    {
      // Any failure, including one from the wrapped file servlet, is turned into an error response
      // here instead of propagating to the container.
      RequestHandlingUtil.handleError(req, res, e);
      return;
    }
    finally
    {
      // This runs on every path, including after the return in the catch block, so the response
      // stream is always shut down.
      RequestHandlingUtil.shutdownStream( res );
    }
  }
  
  /**
   * Implements the superclass getServletInfo method.
   */
  public String getServletInfo()
  {
    return "Acme Wiki 'Friendly' (URL Remapper) Servlet (c) Acme Corp.";
  }


}
