/*
 * Wraps a servlet response while also holding the underlying Jetty Response, which supplies the
 * reason phrase, status, writing state and content count. Writer, stream and flush calls go
 * through a TractionOutputStreamOrWriter built over this object. sendRedirect takes one of three
 * paths: an HTML redirect page for tractionpublish locations, a normal HTTP redirect, or a
 * server-side forward for internal or overlong URLs. Error sending sets the status and hands off
 * to AbstractTractionHttpServlet.handleError, and the current request is always taken from
 * thread-local data.
 */
package core.traction.server.jetty;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.net.MediaType;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.server.TractionOutputStreamOrWriter;
import core.traction.server.html.redirect2tractionpublish;

import java.io.IOException;
import java.io.PrintWriter;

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

	// TODO: replace this constant with value from somewhere in new Jetty framework.
	private static final int MAX_GET_URL = 2020;
	
	/**
	 * Locations with this prefix are answered with a generated redirect page instead of an HTTP
	 * redirect header.
	 */
	private static final String TRACTIONPUBLISH = "tractionpublish://";

	/**
	 * For this class it returns the reason phrase actually stored on the Jetty response, which may
	 * be a custom message; any other response falls back to the fixed text for its code, which can
	 * be null.
	 */
	public static final String getStatusText(HttpServletResponse response) {
        if (response instanceof JettyBasedServletResponse) {
            final JettyBasedServletResponse jettyResponse = (JettyBasedServletResponse) response;
            return jettyResponse.response.getReason();
        }
        return getStatusText(response.getStatus());
    }
	
    // returns null for codes without a known status text
    @SuppressWarnings("boxing")
    public static final String getStatusText( int sc )
	{
		String txt = null;
		// Only the listed codes get text: 200, 201 and 202 use literal English, and the rest are
		// localized through i18n.core. For example, 404 yields the HTTP_NOT_FOUND text, and 418
		// falls to default and returns null.
		switch ( sc )
		{
			case HttpServletResponse.SC_OK:
				txt = "Ok";
				break;
			case HttpServletResponse.SC_CREATED:
				txt = "Created";
				break;
			case HttpServletResponse.SC_ACCEPTED:
				txt = "Accepted";
				break;
			case HttpServletResponse.SC_NO_CONTENT:
				txt = i18n.core("HTTP_NO_CONTENT");
				break;
			case HttpServletResponse.SC_PARTIAL_CONTENT:
				txt = i18n.core("HTTP_PARTIAL_CONTENT");
				break;
			case HttpServletResponse.SC_MOVED_PERMANENTLY:
				txt = i18n.core("HTTP_MOVED_PERMANENTLY");
				break;
			case HttpServletResponse.SC_MOVED_TEMPORARILY:
				txt = i18n.core("HTTP_MOVED_TEMPORARILY");
				break;
			case HttpServletResponse.SC_NOT_MODIFIED:
				txt = i18n.core("HTTP_NOT_MODIFIED");
				break;
			case HttpServletResponse.SC_BAD_REQUEST:
				txt = i18n.core("HTTP_BAD_REQUEST");
				break;
			case HttpServletResponse.SC_UNAUTHORIZED:
				txt = i18n.core("HTTP_UNAUTHORIZED");
				break;
            case HttpServletResponse.SC_FORBIDDEN:
                txt = i18n.core( "HTTP_FORBIDDEN" );
                break;
			case HttpServletResponse.SC_NOT_FOUND:
				txt = i18n.core("HTTP_NOT_FOUND");
				break;
			case HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
				txt = i18n.core("HTTP_INTERNAL_SERVER_ERROR");
				break;
			case HttpServletResponse.SC_NOT_IMPLEMENTED:
				txt = i18n.core("HTTP_NOT_IMPLEMENTED");
				break;
			case HttpServletResponse.SC_BAD_GATEWAY:
				txt = i18n.core("HTTP_BAD_GATEWAY");
				break;
			case HttpServletResponse.SC_SERVICE_UNAVAILABLE:
				txt = i18n.core("HTTP_SERVICE_UNAVAILABLE");
				break;
			default:
				break;
		}
        return txt;
	}

    /**
     * The Jetty response at the base of the wrapper chain. It is kept apart from the wrapped
     * response given to super because the two need not be the same object.
     */
    private final org.eclipse.jetty.server.Response response;
	/**
	 * Created once in the constructor over this response, so every writer, stream and flush call
	 * shares one output holder.
	 */
	private final TractionOutputStreamOrWriter out;
	/**
	 * When set, it can veto redirects before anything is written.
	 */
	private ResponseFilter responseFilter = null;
    /**
     * Stored only for callers through setFqUrlMode/getFqUrlMode and starts at 0; nothing else in
     * this class reads it.
     */
    private int fqUrlMode = 0;

    public JettyBasedServletResponse( org.eclipse.jetty.server.Response topResponse,
            HttpServletResponse wrappedResponse ) {
        super( wrappedResponse );
        this.response = topResponse;
        this.out = new TractionOutputStreamOrWriter(this);
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + getStatus() + " Content-type: " + getContentType() + " (wrapping " + response + ")";
    }

    @Override
    @SuppressWarnings( "boxing" )
    public String getReason() {
        return response.getReason();
    }    
    
	@Override
	public void sendRedirect( String location )
			throws IOException
	{
		// Defaults to non-internal, so the client gets an HTTP redirect unless the URL is longer
		// than MAX_GET_URL.
		sendRedirect( location, false ); // most aren't internal
	}

	@Override
	public void sendRedirect( String location, boolean internal ) // internal says client won't act on this instruction - tsi only internal
			throws IOException
	{
		// A filter that returns false swallows the redirect completely, and nothing further
		// happens.
		if ( responseFilter != null )
		{
			if ( !responseFilter.sendRedirect( location, internal ) )
			{
				return;
			}
		}

		// A committed response is only logged here, and the method still goes on to try the
		// redirect.
		if ( isCommitted() && Debug.http.enabled() )
		{
            Debug.err.println( "Headers already written!!!" );
            Debug.err.println( "Too late for a redirect." );
			Debug.err.println( "Was trying: " + location );
		}

		Debug.http.println( "sendRedirect( ", location, " )" );

		// The literal text "null" is rejected as well, which catches a null value that was
		// concatenated into a string.
		if ( location == null || "null".equals( location ) )
		{
			Debug.log.println( "sendRedirect is trying to redirect to null" );
			throw new TractionRuntimeException( "sendRedirect is trying to redirect to null." );
		}

		// This branch never sets a Location header; the client is sent a page that carries the
		// target instead.
		if ( location.startsWith( TRACTIONPUBLISH ) )
		{
			redirect2tractionpublish redirectPage = new redirect2tractionpublish();

			// TODO: FIXME: this is wrong!!! make a TsiConstants.MAX_GET_URL constant for this
			if ( location.length() > 500 )
			{
				// make the appropriate data element for the page to read it and dispatch it.

				// get url parts.....
				int i = location.indexOf( '?' );
				// The location is split at its first '?' into the part before it and the query
				// after it; with no '?', the whole location is the base and the query is empty.
				String base = null;
				String args = null;
				if ( i == -1 )
				{
					base = location;
					args = "";
				}
				else
				{
					base = location.substring( 0, i );
					args = location.substring( i + 1 );
				}

				// The full original location, including its query, is cached under a generated key
				// so the page can read it back.
				String datakey = DataCache.setData( getAssociatedRequest(), location );
				if ( StringUtils.isBlank( args ) )
				{
					args += ( "datakey=" + datakey );
				}
				else
				{
					args = "datakey=" + datakey;
				}

				// now that we have 'datakey' as first param we can build back our request
				location = base + "?" + args;
			}

			// The page is written through this response's writer and flushed right away, so it
			// reaches the client even if the caller writes nothing more.
			redirectPage.writePage( getWriter(), location );
            flush();
		}
		else
		{
			// A client redirect is used only when it is not internal and the location is at most
			// 2020 characters; otherwise the request is forwarded on the server.
			if ( !internal && location.length() <= MAX_GET_URL )
			{
	            // When this setting is on, a location with no scheme is prefixed with the
	            // configured base URL for mode 1, so the client gets an absolute URL.
	            if ( ServerAdmin.getServerDataInterpreter().useSetupFqBaseForHostFqMode() && !URIUtil.hasScheme( location ) ) {
                    final String base = TsiServletRequest.getFqBaseForMode( 1, false ); 
                    location = base + location;
                    Debug.http.println( "Forcing non-internal redirect to use configured server base URL. New URL ", location );
                }
				super.sendRedirect( location );
			}
			else
			{
				Debug.http.println( "using internal redirect; url length = " + location.length() + " > "
						+ MAX_GET_URL );
				try
				{
					// The forward uses the current thread's request, which is told about the
					// internal redirect before dispatching. This response is passed as the target,
					// so the forwarded output still goes through this wrapper.
					TsiServletRequest req = ThreadLocalData_.getRequest();
					req.onBeforeInternalRedirect();

					RequestDispatcher dispatcher = req.getRequestDispatcher( location );
					dispatcher.forward( req, this );
				}
				catch ( ServletException ex )
				{
					// TODO: FIXME: bad exception to be throwing
					throw new TractionRuntimeException( ex );
				}
			}
		}
	}

	@Override
	public final PrintWriter getWriter() throws IOException {
		// Callers get the holder's writer rather than the container's writer directly.
		return out.getPrintWriter();
	}
	
	/**
	 * Set to true only by setCharacterEncoding below; getDefaultPrintWriter reads it to decide
	 * whether to apply a default charset.
	 */
	private boolean characterEncodingSet = false;
	
	@Override
    public final void setCharacterEncoding(String charset) {
        super.setCharacterEncoding(charset);
        this.characterEncodingSet = true;
    }
	
	@Override
    public final PrintWriter getDefaultPrintWriter() throws IOException {
        // The servlet API ignores a charset set after getWriter, so the default has to be applied
        // first; because the call goes through the override, the flag also becomes true.
        if (!characterEncodingSet) {
            // fall back to the external encoding if none was set before getting the writer
            setCharacterEncoding(Encoding.getExternalEncoding());
        }
        return super.getWriter();
    }
	
	@Override
	public final boolean isWriting() {
	    return response.isWriting();
	}

	@Override
	public final void flush()
			throws IOException
	{
		// Flushes through the shared holder, so buffered writer or stream output is pushed out.
		out.flush();
	}
	
	@Override
	public TractionOutputStream getTractionOutputStream() throws IOException {
	    return out.getOutputStream();
	}

	@Override
	public TractionWriter getTractionWriter() throws IOException {
	    return out.getWriter();
	}
	
    @Override
    public int getStatus() {
        // Status is read from the Jetty response, which holds the final code even when wrappers
        // above it changed it.
        return response.getStatus();
    }

    @Override
    @SuppressWarnings( "boxing" )
    public long getBytesWritten() {
        // TODO: FIXME: this is actually the content bytes - updated earlier than bytes written.
        return response.getContentCount();
    }

    @Override
	public final void setResponseFilter( ResponseFilter oFilter )
	{
		responseFilter = oFilter;
	}

	@Override
	public void addCookie( Cookie cookie )
	{
		// Only logs, with a stack trace, when the headers are already committed; the cookie is
		// still passed on.
		if ( isCommitted() && Debug.http.enabled() )
		{
			Debug.err.println( "Headers already written!!!" );
			Debug.err.println( "Cookie: " + cookie.getName() + " could not be added.");
			new Throwable( "Cookie set after Response.isCommitted()" ).printStackTrace( Debug.err );
		}

		// Packing depends on a server setting and happens before the path is forced.
		if (ServerAdmin.getServerDataInterpreter().getBase64EncodeCookies()) {
		    CookieUtil.packCookie(cookie);
		}
		
		// Any path the caller set is overwritten, so every cookie added here is scoped to the
		// whole site.
		cookie.setPath( "/" );
		super.addCookie( cookie );
	}

	@Override
    public final void setContentType( final String type, final boolean explicit ) 
    {
    	// MimeTypeManager may add the external-encoding charset to the type; the explicit flag is
    	// passed to it unchanged.
    	super.setContentType( MimeTypeManager.getContentTypeWithExternalEncodingCharsetIfNecessary( type, explicit ) );
    }
	
	@Override
	public final void setContentType(final String type)
    {
        // The one-argument form always counts the type as explicitly chosen.
        setContentType( type, true );
    }

	@Override
    public void setStatus(int sc ) {
	    // Known codes are set along with their text through Jetty's setStatusWithReason; unknown
	    // codes use the plain setStatus. For example, 500 gets the localized
	    // HTTP_INTERNAL_SERVER_ERROR text, and 418 goes to super.setStatus(418).
	    final String msg = getStatusText( sc );
        if (msg == null) {
            super.setStatus(sc);
        } else {
            response.setStatusWithReason(sc, msg);
        }
    }
	
	@Override
	public void sendError( final int error, final String msg ) throws IOException {
	    // The overloads without a request use the current thread's request.
	    sendError( getAssociatedRequest(), error, msg );
	}
	
	private final TsiServletRequest getAssociatedRequest() {
	    return ThreadLocalData_.getRequest();
	}
	
	@Override
	public void sendError( final int error ) throws IOException {
	    sendError( getAssociatedRequest(), error );
	}

	@Override
	public void sendError( final TsiServletRequest req, final int error, final String msg ) throws IOException {
	    // The caller's msg is both given to the status call and passed on as the error text for
	    // the handler.
	    setStatus( error, msg );
	    sendServerError( req, msg );
	}

	@Override
	public void sendError( final TsiServletRequest req, final int error ) throws IOException {
        setStatus( error );
	    // With no message supplied, the handler receives the reason phrase held by the Jetty
	    // response after setStatus, which for known codes is the text from getStatusText.
	    sendServerError( req, response.getReason() );
	}
	
	private final void sendServerError( final TsiServletRequest req, final String msg) throws IOException {
	    // The response is flushed only when handleError reports that it handled the error;
	    // otherwise this method writes nothing.
	    if ( AbstractTractionHttpServlet.handleError( req, this, msg ) ) {
	        flush(); // force the error output to be sent
	    }
	}
	
	@Override
	public void setContentLength(int len) {
		// Negative lengths, such as -1 for an unknown size, are ignored, and no Content-Length is
		// set.
		if (len >= 0) {
		    super.setContentLength(len);
		}
	}
	
    public void setLongContentLength(long len) {
        // Lengths above Integer.MAX_VALUE are dropped, not truncated, so no Content-Length
        // header is sent for them.
        if (len <= Integer.MAX_VALUE) {
            setContentLength((int) len);
        }
    }

	@Override
    public void setContentLengthLong(long len) {
        // The long form of the servlet API follows the same rule as setLongContentLength.
        setLongContentLength(len);
    }
    
	@Override
    public void setFqUrlMode( final int fqUrlMode ) {
        this.fqUrlMode = fqUrlMode;
    }
    
	@Override
    public int getFqUrlMode() {
        return fqUrlMode;
    }
    
    /**
     * This accessor bound to the Jetty-specific object instead
     * of the HttpServletResponse interface. Resist this when possible.
     */
    @VisibleForTesting
    protected final org.eclipse.jetty.server.Response getJettyResponse() {
        return response;
    }  
    
    @Override
	public final void setDefaultDownloadHeaders(String fileName, String contentType) {
		// Marks the download as not to be cached, sets a content type and names the file as an
		// attachment.
		setHeader("Cache-Control", "no-store");
		if(StringUtils.isNotBlank(contentType)){
			setContentType(contentType);
		}
		else{
			//Fall back to application/octet-stream if no contentType set
			setContentType(MediaType.OCTET_STREAM.toString());
		}
		// The header takes the form attachment; followed by one of the two filename tokens chosen
		// below.
		setHeader("Content-Disposition", "attachment; " + getContentDispositionFileNameToken(fileName));
    }
    
    private final String getContentDispositionFileNameToken(String fileName) {
        // use the charset-qualified filename* form when the user agent supports it,
        // otherwise a plain percent-encoded filename
        if (useUtf8ContentDispositionFileNameToken()) {
            // The extended form is the charset name, two single quotes, then the URL-encoded name;
            // if the external encoding is UTF-8, this gives filename*=UTF-8''<encoded name>.
            return "filename*=" + Encoding.getExternalEncoding() + "''" + UrlUtil.getUrlEncoding(fileName);
        } else {
            return "filename=\"" + UrlUtil.getUrlEncoding(fileName) + "\"";
        }
    }
    
    private final boolean useUtf8ContentDispositionFileNameToken() {
        // No request is bound to the thread when this runs outside request handling, for example
        // in background work.
        final TsiServletRequest req = getAssociatedRequest();
        if (req == null) {
            //We assume that we shouldn't UTF-8 encode the download file name if we don't have the request information
            return false;
        }
        // The choice depends on what the client's user agent supports.
        return req.getUserAgent().supportsUtf8ContentDispositionResponseHeader();
    }
    
}
