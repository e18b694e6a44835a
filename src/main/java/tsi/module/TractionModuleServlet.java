/*
 * Serves GET, HEAD, POST and PUT requests for the Traction module by dispatching each one to a
 * module. GET first tries to answer with an unmodified cached response, but only after setCacheOn
 * has flipped the shared static flag. Every request then goes through process. preProcess disables
 * caching, initializes the request, runs the shutdown and initialization checks, and may return a
 * redirect handler for a posted urloverride, which runs before processImpl. processImpl sets an
 * HTML content type, refreshes the skin cookie and offers the request to TwoModule, then to
 * OneModule. Any Throwable is passed to handleError.
 */
package tsi.module;

import com.google.common.net.MediaType;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.Engine;

import java.io.IOException;
import java.util.function.Function;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.function.IORunnable;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.module.one.OneModule;
import tsi.module.two.TwoModule;

/**
 * The servlet class that manages the TeamPage 'Traction' module.
 */
public final class TractionModuleServlet extends AbstractTractionHttpServlet {
  private static final long serialVersionUID = 899380316202751309L;
  
  /**
   * Holds the response and target URL so the internal redirect can run later as an IORunnable.
   */
  private static final class UrlOverrideRedirectHandler implements IORunnable {
    
    private final TsiServletResponse res;
    private final String url; 
    
    private UrlOverrideRedirectHandler( TsiServletResponse res, String url) {
      this.res = res;
      this.url = url;
    }
    
    @Override
    public final void run() throws IOException {
      Debug.view.println("URL override internal redirect to: ",url);
      res.sendInternalRedirect(url);
    }
    
  }
  
  /**
   * Supplies the timer's messages: true gives the start text and false the finish text.
   */
  private static final Function<Boolean,String> REQ_INIT_TIMER_MESSAGES = 
      (o)->o ? "Initializing request..." : "finished";
  
  private static final Function<Boolean,String> MODULE_PROCESS_TIMER_MESSAGES = 
      (o)->o ? "Module process starting (request running)..." : "finished";
      
  /**
   * Volatile so a call to setCacheOn from one thread is seen by request threads. Nothing here ever
   * sets it back to false.
   */
  private volatile static boolean httpcache = false;
  
  public static void setCacheOn() {
    httpcache = true;
  }
  
  private static final UrlOverrideRedirectHandler getUrlOverrideHandler( 
      TsiServletRequest req, TsiServletResponse res )
  {
    final String url = getOverrideUrl(req);
    if ( url == null ) {
      return null;
    }
    return new UrlOverrideRedirectHandler(res, url);
  }
    
  private static final String getOverrideUrl( TsiServletRequest req ) {
    // Only POST requests can carry an override.
    if ( !req.isPost() ) {
      return null;
    }
    
    String urlOverride = SimpleProperties.loadString(req.getDataParser(), "urloverride");
    if ( StringUtils.isBlank( urlOverride ) ) {
      return null;
    }
    
    try {
      int slashes = urlOverride.indexOf("//");
      if ( slashes != -1 ) {
        int path = urlOverride.indexOf('/',slashes+2);
        urlOverride = path != -1 ? urlOverride.substring( path ) : "/";
      }  
    } catch ( RuntimeException e ) {
      // The value is logged and returned unchanged.
      Debug.logWarning(e, "Unexpected problem making a relative URL from URL override URL: "+urlOverride);
    }
    return urlOverride;
  }
  
  @Override
  public final String getServletInfo() {
    return "Traction TeamPage 'Traction' Module (Handler/View) Servlet (c) Traction Software, Inc.";
  }
  
  public final void doPut(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // PUT is handled exactly like POST.
    doPost(req,res);
  }
  
  public final void doGet(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException {
    // Only GET consults the cache.
    if( tryToSendCachedResponseIfEnabled(req, res) ) {
      return;
    }
    process( (TsiServletRequest)req, (TsiServletResponse)res );
  }
  
  public final void doHead(HttpServletRequest req, HttpServletResponse res) 
      throws ServletException, IOException 
  {
    process( (TsiServletRequest)req, (TsiServletResponse)res );
  }
  
  public final void doPost(HttpServletRequest req, HttpServletResponse res) 
      throws ServletException, IOException 
  {
    process( (TsiServletRequest)req, (TsiServletResponse)res );
  }
  
  @Override
  public final boolean supportTractionPUT() {
    return true;
  }
  
  public final void process(TsiServletRequest req, TsiServletResponse res) 
      throws ServletException, IOException 
  {
    try {
      IORunnable alternativeOperation = preProcess(req,res);
      if ( alternativeOperation != null ) {
        // The redirect runs first. processImpl still executes afterwards unless run throws, in
        // which case control goes to the catch block.
        alternativeOperation.run();
      }
      try ( Resource runningTimer = Stats.view.getTimer().start() ) {
        processImpl(req,res);
      }  
    } catch ( Throwable e ) {
      // we can arrive here with a ViewCompleteException, which happens when
      // a request completes successfully. if we see one here, we don't want to
      // report an error since there wasn't one.
      if ( !( e instanceof ViewCompleteException) ) {
        Debug.view.println("Unexpected problem during view generation ", e );
      }
      // Every Throwable, including ViewCompleteException, is passed to handleError. Only the
      // logging above skips ViewCompleteException.
      handleError(req,res,e);   
    } 
  }
  
  private final IORunnable preProcess(TsiServletRequest req, TsiServletResponse res) {
    // we always turn off caching on Views. 
    res.setHeader( "Cache-Control", "no-cache" );
    try ( Resource runningTimer = Debug.view.getTimer( REQ_INIT_TIMER_MESSAGES ).start() ) {
      // Initialization happens before the checks below, which receive the request.
      req.init();
    }
    
    Engine.shutdown.checkForceKill(req);
    ServerAdmin.checkSuccessfulInitializationX();
    
    // --- URL Overrides ---
    // 
    // A posted urloverride value yields a handler that redirects internally to that URL.
    return getUrlOverrideHandler(req,res);
  }
  
  private final void processImpl(TsiServletRequest req, TsiServletResponse res) throws Throwable {
    res.setContentType(MediaType.HTML_UTF_8.toString());
    req.getSkinPreference().updateCookie(res);
    
    try ( Resource runningTimer = Debug.view.getTimer( MODULE_PROCESS_TIMER_MESSAGES ).start() ) {
      String moduleName = dispatchToModule(req,res);
      Debug.view.println("Module ",moduleName," process finished normally");
    }
  }
  
  /**
   * TwoModule has priority. A module that wants the request but returns false lets it fall through
   * to the next. If neither handles it, GenericNotFoundMessageException is thrown with the
   * HTTP_NOT_FOUND message.
   */
  private static final String dispatchToModule( TsiServletRequest req, TsiServletResponse res ) throws Throwable {  
    final TwoModule two = TwoModule.getInstance();
    if ( two.wants( req, res ) ) { 
      boolean handled = two.process(req,res);
      if ( handled ) {
        return two.getName();
      }
    }  
    final OneModule one = OneModule.getInstance();
    if ( one.wants( req, res ) ) {
      boolean handled = one.process(req,res);
      if ( handled ) {
        return one.getName();
      }
    }
    
    // still nothing?   
    throw new GenericNotFoundMessageException( i18n.core("HTTP_NOT_FOUND") );
  }
  
  private final boolean tryToSendCachedResponseIfEnabled( 
      HttpServletRequest req, HttpServletResponse res )
  {
    if( httpcache ) {
      // The cached-response check is made against the HTML MIME type.
      return tryToSendUnmodifiedResponseIfSafe(req,res,MimeTypeManager.MIME_TYPE_HTML);
    }
    return false;
  }
  
}
