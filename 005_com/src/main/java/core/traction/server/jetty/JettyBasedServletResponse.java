package core.traction.server.jetty;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.MediaType;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.server.RequestHandlingUtil;
import core.traction.server.html.redirect2tractionpublish;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.URIUtil;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;
import tsi.http.CookieUtil;
import tsi.http.ResponseFilter;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.http.data.DataCache;
import tsi.util.ThreadLocalData_;

public class JettyBasedServletResponse
        extends HttpServletResponseWrapper
        implements TsiServletResponse
{
    /**
     * Longer non-publish locations are forwarded on the server instead of being sent to the
     * browser as a redirect.
     */
    private static final int MAX_GET_URL = 2020;
    private static final String TRACTIONPUBLISH = "tractionpublish://";

    private final Response response;
    private final TractionOutputStreamOrWriter out;

    public static final String getStatusText( HttpServletResponse response )
    {
        if( response instanceof JettyBasedServletResponse )
        {
            // Our own wrapper reports the reason phrase Jetty actually holds, which may have been
            // set through setStatus with a localized text.
            return ((JettyBasedServletResponse)response).response.getReason();
        }

        return getStatusText( response.getStatus() );
    }

    public static final String getStatusText( int sc )
    {
        String s;
        switch(sc)
        {
            case HttpServletResponse.SC_OK:
                    s = "Ok";
                break;

            case HttpServletResponse.SC_CREATED:
                    s = "Created";
                break;

            case HttpServletResponse.SC_ACCEPTED:
                    s = "Accepted";
                break;

            case HttpServletResponse.SC_NO_CONTENT :
                    s = i18n.core("HTTP_NO_CONTENT");
                break;

            case HttpServletResponse.SC_PARTIAL_CONTENT:
                    s = i18n.core("HTTP_PARTIAL_CONTENT");
                break;

            case HttpServletResponse.SC_MOVED_PERMANENTLY:
                    s = i18n.core("HTTP_MOVED_PERMANENTLY");
                break;

            case HttpServletResponse.SC_MOVED_TEMPORARILY:
                    s = i18n.core("HTTP_MOVED_TEMPORARILY");
                break;

            case HttpServletResponse.SC_NOT_MODIFIED:
                s = i18n.core("HTTP_NOT_MODIFIED");
                break;

            case HttpServletResponse.SC_BAD_REQUEST:
                    s = i18n.core("HTTP_BAD_REQUEST");
                break;

            case HttpServletResponse.SC_UNAUTHORIZED:
                    s = i18n.core("HTTP_UNAUTHORIZED");
                break;

            case HttpServletResponse.SC_FORBIDDEN:
                    s = i18n.core("HTTP_FORBIDDEN");
                break;

            case HttpServletResponse.SC_NOT_FOUND:
                    s = i18n.core("HTTP_NOT_FOUND");
                break;

           case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
                    s = i18n.core("HTTP_INTERNAL_SERVER_ERROR");
                break;

            case HttpServletResponse.SC_NOT_IMPLEMENTED:
                    s = i18n.core("HTTP_NOT_IMPLEMENTED");
                break;

            case HttpServletResponse.SC_BAD_GATEWAY:
                    s = i18n.core("HTTP_BAD_GATEWAY");
                break;

            case HttpServletResponse.SC_SERVICE_UNAVAILABLE:
                    s = i18n.core("HTTP_SERVICE_UNAVAILABLE");
                break;

            // Codes not listed return null, which makes setStatus fall back to the container's
            // default reason.
            default:
                    s = null;
                break;

        }
        return s;
    }

    private ResponseFilter responseFilter = null;

    private int fqUrlMode = 0;

    public JettyBasedServletResponse( Response response, HttpServletResponse httpResponse )
    {
        super( httpResponse );
        this.response = response;

        out = new TractionOutputStreamOrWriter( this );
    }

    public String toString()
    {
        return (getClass().getName() + ": " +
                getStatus() +
                " Content-type: " +
                getContentType() +
                " (wrapping " + response + ")"
                );
    }

    @Override
    public String getReason()
    {
        return response.getReason();
    }

    /** use the default sendRedirect method */
    @Override
    public void sendRedirect( String location)
        throws IOException
    {
        sendRedirect( location, false );
    }

    @Override
    public void sendInternalRedirect( String location)
        throws IOException
    {
        sendRedirect( location, true);
    }


    /** execute a redirect while streaming the content */
    @Override
    public void sendRedirect( String location, boolean internal)
        throws IOException
    {
        // A filter that returns false suppresses the redirect entirely, including the null check
        // below.
        if( this.responseFilter != null &&
            !this.responseFilter.sendRedirect( location, internal ) )
        {
            // the filter rejected us, so just return now
            return;
        }

        // Only logged; the redirect is still attempted even though headers were already sent.
        if(this.isCommitted())
        {
            if ( Debug.http.enabled() )
            {
                Debug.err.println( "Headers already written!!!" );
                Debug.err.println( "Too late for a redirect.");
                Debug.err.println( "Was trying: " + location );
            }
        }

        Debug.http.println( "sendRedirect( ", location, " )" );

        // make sure its for real
        if ((location == null) || location.equals("null"))
        {
            Debug.log.println("sendRedirect is trying to redirect to null");
            throw new TractionRuntimeException("sendRedirect is trying to redirect to null.");
        }

        // if this is a traction publish request
        if( location.startsWith(TRACTIONPUBLISH) )
        {
            // generate it to the stream
            redirect2tractionpublish publisherPage = new redirect2tractionpublish();

            // long URLs are cached in the DataCache and replaced by a datakey
            if( location.length() > 500 ) {
                String base;
                String params;

                // split on the first ?, if any
                int pos = location.indexOf('?');
                if (pos == -1)
                {
                    base = location;
                    params = "";
                }
                else
                {
                    base = location.substring(0, pos);
                    params = location.substring(pos + 1);
                }

                // cache the old URL in our queue
                String datakey = DataCache.setData(getAssociatedRequest(), location);

                // create a new query string to add to the base
                if (StringUtils.isBlank(params)) {
                    params += "datakey=" + datakey;
                }
                else {
                    params = "datakey=" + datakey;
                }

                // now use the new parameters and base to get a new "location"
                location = base + "?" + params;
            }

            // output the redirect page
            publisherPage.writePage(this.getWriter(), location);

            // write out any new output
            flushOutput();
        }
        // external redirect for URLs that are short enough for a GET
        else if (!internal &&
                 location.length() <= MAX_GET_URL) {

            // if setup says to do this and it really is not a FQ URL then send full URL
            if( ServerAdmin.getServerDataInterpreter().useSetupFqBaseForHostFqMode() &&
                ! URIUtil.hasScheme(location) )
            {
                // get the base host, and append the partial path
                String base = TsiServletRequest.getFqBaseForMode(1, false);

                location = base + location;

                // and kick out a debug message
                Debug.http.println( "Forcing non-internal redirect to use configured server base URL. New URL ",
                                    location );
            }

            // all is cool, execute the normal http redirect
            super.sendRedirect(location);
        }
        else {
            // internal or too long for a GET: forward with a request dispatcher instead
            // of having the browser follow a redirect
            Debug.http.println("using internal redirect; url length = "+location.length()+" > "+MAX_GET_URL);

            try {
                // create a new dispatcher
                TsiServletRequest req = ThreadLocalData_.getRequest();
                
                // Must run before the dispatcher is obtained so the request is prepared for reuse
                // by the forward.
                req.onBeforeInternalRedirect();

                RequestDispatcher dispatcher = req.getRequestDispatcher(location);

                // now send it off, even though we technically did not forward
                dispatcher.forward( req, this);
            }
            catch(ServletException e) {
                // Wrapped as an unchecked exception because this method only declares IOException.
                throw new TractionRuntimeException(e);
            }
        }
    }

    /**---------------------------------------
     * Gets the writer.
     *
     * @return The writer value
     *-------------------------------------*/
    public final PrintWriter getWriter() throws IOException
    {
        // Returns the Traction writer rather than Jetty's, so output passes through its buffering;
        // use getDefaultPrintWriter to bypass it.
        return out.getPrintWriter();
    }

    /**---------------------------------------
     * Gets the writer.  This will ignore any
     * mode that is set and just return the writer
     * from jetty.
     *
     * @return The writer value
     *-------------------------------------*/
    public final PrintWriter getDefaultPrintWriter() throws IOException
    {
        return super.getWriter();
    }

    /** return whether or not this handler is writing */
    public final boolean isWriting()
    {
        return response.isWriting();
    }

    /** flush any tokens that have been written so far and not
     * committed to the outputstream
     */
    public final void flushOutput()
        throws IOException
    {
        out.flush();
    }



    /** get back the ts extended outputstream */
    @Override
    public TractionOutputStream getTractionOutputStream()
    {
        return out.getOutputStream();
    }

    /** get out tsi extended writer */
    @Override
    public TractionWriter getTractionWriter()
    {
        return out.getWriter();
    }

    /**---------------------------------------
     * used to fake a response headers field
     *-------------------------------------*/
    private final class HeadersPropStore implements PropStore
    {
        @Override
        public final String getProperty(String name)
        {
            return JettyBasedServletResponse.this.getHeader(name);
        }

        @Override
        public final String[] getPropertyNames()
        {
            Collection<String> names = JettyBasedServletResponse.this.getHeaderNames();

            return names.toArray(new String[names.size()]);
        }

        @Override
        public final void putProperty(String name, String value)
        {
            JettyBasedServletResponse.this.setHeader(name, value);
        }

        @Override
        public final String getName()
        {
            return "response-headers";
        }


        @Override
        public final int commitChanges(AdminRecord rec)
        {
            // Always returns 2; headers need no separate commit since putProperty sets them
            // immediately.
            return 2;
        }
    }

    /** return a property store (sneaky for getting/setting headers */
    @Override
    public PropStore getHeadersAsPropStore()
    {
        return new HeadersPropStore();
    }

    /**
     * get the response status value.
     *
     * For better integration, we are here wrapping the Jetty implementation.
     */
    @Override
    public int getStatus()
    {
        return response.getStatus();
    }

    /**
     * get the number of bytes written to a request (length)
     */
    @Override
    public long getBytesWritten() {
        return response.getContentCount();
    }

    /** set the filter */
    @Override
    public final void setResponseFilter(ResponseFilter filter)
    {
        this.responseFilter = filter;
    }

    /**
     * fixed to make sure the cookie path is always the root
     */
    @Override
    public void addCookie( Cookie cookie )
    {
        // warn if the headers were already written
        if(this.isCommitted()) {
            if ( Debug.http.enabled() ) {
                Debug.err.println( "Headers already written!!!" );
                Debug.err.println( "Cookie: " + cookie.getName() + " could not be added." );
                new Throwable("Cookie set after Response.isCommitted()").printStackTrace(Debug.err);
            }
        }

        // pack the cookie if configured
        if (ServerAdmin.getServerDataInterpreter().getBase64EncodeCookies()) {
            CookieUtil.packCookie( cookie );
        }

        // always send it back to the root of the server
        cookie.setPath( "/" );
        
        super.addCookie( cookie );
    }

    /**
     * We always add any default charset used for traction responses if
     * the content type is compatiable.
     */
    @Override
    public final void setContentType(String type, boolean force)
    {
        // apply the default charset to this content type
        type = MimeTypeManager.getContentTypeWithExternalEncodingCharsetIfNecessary(type, force);

        // push to super
        super.setContentType(type);
    }

    /**
     * We always add any default charset used for traction responses if
     * the content type is compatiable.
     */
    @Override
    public final void setContentType(String type)
    {
        // kick out
        setContentType( type, true );
    }

    /**
     * set the response code out
     */
    @Override
    public void setStatus( int sc )
    {
        // Known codes carry a reason phrase, localized for most of them.
        String statusText = getStatusText(sc);

        if (statusText == null) {
            super.setStatus( sc );
        }
        else {
            response.setStatusWithReason( sc, statusText );
        }
    }

    /**
     * send an error to the user
     */
    @Override
    public void sendError( int sc, String msg)
        throws IOException
    {
        // if we can, get the associated request and
        // pass this into the error handler
        sendError( getAssociatedRequest(), sc, msg );
    }

    private final TsiServletRequest getAssociatedRequest() {
        // get the users current request
        return ThreadLocalData_.getRequest();
    }

    /**
     * set the response code out
     */
    @Override
    public void sendError( int sc )
        throws IOException
    {
        // No message is given, so the reason phrase set by setStatus is reused as the error text.
        sendError( getAssociatedRequest(), sc );
    }

    /**
     * send an error to the user
     */
    @Override
    public void sendError(TsiServletRequest req, int sc, String msg)
        throws IOException
    {
        // The status must be set before the handler runs, since the handler reads it to build the
        // error page.
        setStatus(sc, msg);
        sendServerError(req, msg );
    }

    /**
     * set the response code out
     */
    @Override
    public void sendError( TsiServletRequest req, int sc )
        throws IOException
    {
        setStatus( sc );
        sendServerError( req, response.getReason() );
    }

    /**
     * This is the common method that will handle any error and make sure its properly shown.
     *
     * @throws IOException If jetty fails to write.
     * @param req The request that should be used to figure out localized errors
     * @param msg The message to write out
     */
    private final void sendServerError( TsiServletRequest req, String msg ) throws IOException
    {
        // Call to the error handler; if we handled the error, then make sure we flush what
        // we sent out
        if ( RequestHandlingUtil.handleError( req, this, msg ) )
        {
            flushOutput();
        }
    }
                            

    /**
     * Set the content length if possible.
     */
    @Override
    public void setContentLength( int len )
    {
        // don't try to set it to a negative length
            if ( len >= 0 ) {
                super.setContentLength( len );
            }
    }

    public void setLongContentLength( long len )
    {
            // only lengths that fit in an int can be set
            if ( len <= Integer.MAX_VALUE )
            {
                int length = (int)len;

                setContentLength( length );
            }
    }
    @Override
    public void setContentLengthLong(long len)
    {
        setLongContentLength(len);
    }

    /** 
     * set the way we are mapping fully qualified urls -- becareful with this call
     */
    @Override
    public void setFqUrlMode(int fqUrlMode)
    {
        this.fqUrlMode = fqUrlMode;
    }

    /**
     * get the way we are mapping fully qualified urls -- becareful changing this
     * mapping. 
     */
    @Override
    public int getFqUrlMode()
    {
        return this.fqUrlMode;
    }

    /**
     * Allow testing
     */
    @VisibleForTesting
    protected final Response getJettyResponse() {
        return this.response;
    }
    
    /**
     * Apply the traction defaults to handle downloads.
     * 
     * @param fileName
     * @param contentType
     */
    @Override
    public final void setDefaultDownloadHeaders(String fileName, String contentType) {
        
        // "no-store" means that this response must not be cached.
        setHeader("Cache-Control", "no-store");
        
        // use the given content type, or a generic binary type
        if (StringUtils.isNotBlank(contentType)) {
            setContentType(contentType);
        }
        else {
            setContentType(MediaType.OCTET_STREAM.toString());
        }

        // Set the content disposition header.
        setHeader("Content-Disposition", "attachment; " + this.getContentDispositionFileNameToken(fileName));
    }

    /**
     * Gets the Content-Disposition file name token to use on this response.
     *
     * @param fileName The name of the file to be downloaded.
     * @return The token to use in the Content-Disposition response header.
     */
    private final String getContentDispositionFileNameToken(String fileName)
    {
        // Only use the encoded form when the user agent supports it.
        if (this.useUtf8ContentDispositionFileNameToken())
        {
            // RFC 5987 does not allow the filename param to be enclosed in quotes. The basic format
            //  of the encoding is <charset>'<lang>'<encoded_value> except when
            //  using UTF-8 when the language tag can be omitted like <charset>''<encoded_value>.
            return "filename*=" + Encoding.getExternalEncoding() + "''" + UrlUtil.getUrlEncoding(fileName);
        }

        // Otherwise the URL-encoded file name enclosed in quotes.
        return "filename=\"" + UrlUtil.getUrlEncoding(fileName) + "\"";
    }
    private final boolean useUtf8ContentDispositionFileNameToken() {

        // Use the current request to get the user agent.  If there is no current request
        //  just return false.
        TsiServletRequest req = this.getAssociatedRequest();
        // Without a request bound to the thread the quoted form is used.
        if (req == null)
        {
            return false;
        }
        return req.getUserAgent().supportsUtf8ContentDispositionResponseHeader();
    }
    
    
}
