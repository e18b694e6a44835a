package tsi.file.webdav.slide;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.ServiceTemporarilyUnavailableException;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.server.jetty.JettyBasedServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.slide.webdav.WebdavServlet;
import org.apache.util.WebdavStatus;

import tsi.http.TsiServletRequest;
import tsi.sdk.ContextFactory;

/**
 * This Servlet delivers HTTP/WebDAV access to the Traction Collaboration Server.
 */
public class SlideServlet extends WebdavServlet
{
    private static final long serialVersionUID = 4290469380006482439L;

    /**
     * Java-style date time pattern; format dd-MMM-yyyy HH:mm:ss
     */
    private static final String DATE_TIME_PATTERN = "dd-MMM-yyyy HH:mm:ss";

    private static final String LOG_FORMAT = "%T, %P, %m, %s \"%l\", %i, %u";

    /**
     * Mode of operation of the server.
     */
    public static enum Mode
    {
        /**
         * Basic default mode of operation, no special modes or configuration.
         */
        NORMAL,

        /**
         * The server is migrating to the Slide-based implementation.
         */
        MIGRATION_TO_SLIDE,

        /**
         * The server is rebuilding indices; only the internal principal may access it.
         */
        INDICES_REBUILD
    }

    /**
     * Is the argument passed a Traction-configured WebDAV servlet?
     */
    public static final boolean isWebdavServlet( Servlet servlet )
    {
        if ( ( servlet instanceof SlideServlet ) || ( servlet instanceof ArchiveServlet ) )
        {
            return true;
        }
        return false;
    }

    /**
     * Log the generic description of some web request originating from some client to the webdav debug log.
     * <p>
     * The log has exactly this pattern: "%T, %P, %m, %s \"%l\", %i, %u".
     * 
     * @param elapsed in milliseconds
     * @param status - HTTP status code
     * @param tid - Thread name
     * @param method - HTTP Request Method
     * @param datetime - date time, preformatted
     * @param uri - Request URI
     * @param path - servlet-local path
     * @param principal - the user, if logged in
     * @param message - WebDAV status code's text message
     * @param detail - server status text, or the message if blank
     * @param useragent - the client's User-Agent header
     */
    private static final void logLine(
            long elapsed,
            int status,
            String tid,
            String method,
            String datetime,
            String uri,
            String path,
            String contentlength,
            String principal,
            String message,
            String detail,
            String useragent )
    {
        // Only the tokens present in LOG_FORMAT are filled; the other replacements (%t, %L, %p,
        // %x, %A) find nothing and leave the buffer unchanged. To log one of those values, add its
        // token to LOG_FORMAT.
        StringBuilder b = new StringBuilder( LOG_FORMAT );
        logLineReplace( "%T", tid, b );
        logLineReplace( "%t", datetime, b );
        logLineReplace( "%P", principal, b );
        logLineReplace( "%m", method, b );
        logLineReplace( "%s", String.valueOf( status ), b );
        logLineReplace( "%l", message, b );
        logLineReplace( "%L", detail, b );
        logLineReplace( "%i", elapsed + " ms", b );
        logLineReplace( "%p", path, b );
        logLineReplace( "%u", uri, b );
        logLineReplace( "%x", contentlength, b );
        logLineReplace( "%A", useragent, b );
        Debug.webdav.println( b );
    }

    /**
     * Replace the @param param with the given @param value.
     * <p>
     * Null values will be described as "-".
     * <p>
     * Do nothing if param isn't found.
     * 
     * @param param
     * @param value
     * @param b
     * 
     * @return the starting index of where it replaced it; else -1 if didn't replace anything
     */
    private static final int logLineReplace( String param, String value, StringBuilder b )
    {
        if ( null == value ) value = "-";
        // A token absent from LOG_FORMAT is not searched for, so it can't match inside a value
        // already written, such as a percent-encoded "%A9" in the URI.
        if ( LOG_FORMAT.indexOf( param ) < 0 ) return -1;
        // Only the first occurrence of a token is replaced, so a token written twice in the format
        // keeps its second copy literally. Values are substituted in call order, so a value that
        // itself contains a later token such as "%m" would have that text replaced instead.
        int i = b.indexOf( param );
        if ( i >= 0 )
            b.replace( i, i + param.length(), value );
        return i;
    }

    private final Mode mode;
    /**
     * SimpleDateFormat is not thread-safe, and one servlet instance serves concurrent requests
     * through this shared field. Formatting is therefore synchronized on this formatter.
     */
    private final DateFormat df;

    public SlideServlet()
    {
        this( Mode.NORMAL );
    }

    /**
     * @param mode - mode specialization for this servlet
     */
    public SlideServlet( Mode mode )
    {
        super();
        this.mode = mode;
        df = new SimpleDateFormat( DATE_TIME_PATTERN );
    }

    @Override
    public String getServletInfo()
    {
        return "Traction TeamPage WebDAV Servlet (c) Traction Software, Inc.";
    }

    /**
     * The mode the server is running in
     */
    public final Mode getMode()
    {
        return mode;
    }

    /**
     * Rejects TRACE with 405 unless the server settings allow it.
     */
    @Override
    protected final void doTrace( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException
    {
        if ( ServerConfiguration.getInstance().getServer().getSettings().httpTraceMethodAllowed() )
        {
            super.doTrace( req, resp );
        }
        else
        {
            resp.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
        }
    }

    @Override
    public final void service( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException
    {
        // The operation registration is held for the whole request and closed by
        // try-with-resources, so shutdown tracking sees in-flight WebDAV work even when the
        // request throws.
        try ( OperationRegistration reg = Engine.shutdown.getOperationsTracker().webdav().getOperationRegistration( "slide-servlet" ) )
        {
            service_( request, response );
        }
    }

    private final void service_( HttpServletRequest request, HttpServletResponse response )
    {
        try
        {
            // An Expires value of -1 is not a valid date, so clients treat the response as already
            // expired and do not cache it.
            response.setHeader( "Expires", "-1" );

            // Request details are captured before delegating so the log line reflects the request
            // as received, and the elapsed time includes mode checks and context setup.
            long start = System.currentTimeMillis();
            String thread = Thread.currentThread().getName();
            String useragent = request.getHeader( "User-Agent" );
            if ( null == useragent ) useragent = "<user-agent-unknown>";
            String datetime;
            synchronized ( df ) { datetime = df.format( new Date() ); }
            String method = request.getMethod();
            String uri = request.getRequestURI();
            String path = request.getServletPath();
            // An empty servlet path (servlet mapped at the root) is logged as "/".
            if ( path.isEmpty() ) path = "/";
            Principal p = request.getUserPrincipal();
            String principal = ( p != null ) ? p.getName() : "" ;
            String contentlength = request.getHeader( "Content-Length" );
            if ( null == contentlength ) contentlength = "-";

            // Runs before the context is created and before Slide handles the request, so a
            // request rejected by the current mode does no further work. The exception is routed
            // to handleError below.
            checkRequestX( p );

            if ( request instanceof TsiServletRequest )
            {
                TsiServletRequest tsiReq = ( TsiServletRequest ) request;
                // The request context is attached before super.service, because Slide code and the
                // HTTP client interceptors read req.ctx from the thread-local request.
                tsiReq.ctx = ContextFactory.createWithNoRedirect( tsiReq, tsiReq.getResponse() );
            }
            
            // The per-method timer is closed even when Slide throws. In that case the status and
            // debug logging below are skipped.
            try ( Resource runningTimer = getTimer( request ).start() )
            {
                /* Conduct the actual message exchange */
                super.service( request, response );
            }

            int status = response.getStatus();
            String message = WebdavStatus.getStatusText( status );
            String detail = JettyBasedServletResponse.getStatusText( status );
            // Falls back to the WebDAV status text when the server has no text for the code, for
            // example for WebDAV-only statuses.
            if ( StringUtils.isBlank( detail ) )
            {
                detail = message;
            }

            if ( Debug.webdav.enabled() )
            {
                long end = System.currentTimeMillis();
                logLine( end - start, status, thread, method, datetime, uri, path, contentlength,
                        principal, message, detail, useragent );
            }
        }
        catch ( Throwable e )
        {
            Debug.webdav.printStackTrace( e );
            AbstractTractionHttpServlet.handleError( request, response, e );
        }
    }

    /**
     * Rejects requests the current mode does not permit.
     */
    private final void checkRequestX( Principal forPrincipal )
    {
        switch ( mode )
        {
        case INDICES_REBUILD:
            // In INDICES_REBUILD mode only the principal whose name is the string "-126" passes.
            // Anonymous requests and every other user get a service-unavailable exception.
            if ( null == forPrincipal || !( String.valueOf( -126 ).equals( forPrincipal.getName() ) ) )
            {
                throw new ServiceTemporarilyUnavailableException( this );
            }
            break;
        default:
            break;
        }
    }

    private static final Timer getTimer( HttpServletRequest request )
    {
        Timer timer;

        // A null method is treated as empty and counted under "other". Upper-casing makes the
        // match case-insensitive, so "get" is counted as GET.
        switch ( StringUtils.defaultString( request.getMethod() ).toUpperCase() )
        {
        case "OPTIONS":
            timer = Meter.webdavRequestOptions.getTimer();
            break;

        case "GET":
            timer = Meter.webdavRequestGet.getTimer();
            break;

        case "POST":
            timer = Meter.webdavRequestPost.getTimer();
            break;

        case "PUT":
            timer = Meter.webdavRequestPut.getTimer();
            break;

        case "COPY":
            timer = Meter.webdavRequestCopy.getTimer();
            break;

        case "MOVE":
            timer = Meter.webdavRequestMove.getTimer();
            break;

        case "DELETE":
            timer = Meter.webdavRequestDelete.getTimer();
            break;

        case "MKCOL":
            timer = Meter.webdavRequestMkcol.getTimer();
            break;

        case "PROPFIND":
            timer = Meter.webdavRequestPropfind.getTimer();
            break;

        case "PROPPATCH":
            timer = Meter.webdavRequestProppatch.getTimer();
            break;

        case "LOCK":
            timer = Meter.webdavRequestLock.getTimer();
            break;

        case "UNLOCK":
            timer = Meter.webdavRequestUnlock.getTimer();
            break;

        case "CHECKOUT":
            timer = Meter.webdavRequestCheckout.getTimer();
            break;

        case "CHECKIN":
            timer = Meter.webdavRequestCheckin.getTimer();
            break;

        case "UNCHECKOUT":
            timer = Meter.webdavRequestUncheckout.getTimer();
            break;

        default:
            timer = Meter.webdavRequestOther.getTimer();
            break;
        }

        return timer;
    }
}
