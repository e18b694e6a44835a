/*
 * Sets up the HTTP clients that WebdavClient uses so that each outgoing request carries
 * credentials taken from the servlet request bound to the calling thread. newBuilder starts from
 * the default builder and adds two interceptors. The first adds X-Traction-Auth-Internal with the
 * context's secure-auth-bypass token encoding. The last adds X-Traction-LocalFileUpload only when
 * TractionSecurity returns a value. Both read the request through ThreadLocalData_, so a client
 * must be used on a thread whose request has ctx set, as SlideServlet does before handing off to
 * Slide.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.util.httpclient.TractionApacheHttpClient;

import org.apache.hc.client5.http.auth.AuthenticationException;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.webdav.lib.WebdavClient;

import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;
import tsi.util.ThreadLocalData_;

/**
 * Builds HTTP clients whose requests carry the internal auth header of the current
 * request's context and, when available, the local file upload header.
 */
public final class TractionHttpClientBuilderFactory implements WebdavClient.HttpClientBuilderFactory
{
    /**
     * Runs for every request the client sends; the AuthenticationException from getAuthHeader is
     * an HttpException, so a thread with no context fails the request instead of sending it
     * without credentials.
     */
    private static final HttpRequestInterceptor SECURE_AUTH_BYPASS_REQUEST_MODIFIER = new HttpRequestInterceptor()
    {
        @Override
        public final void process( HttpRequest request, EntityDetails entity, HttpContext context ) throws HttpException
        {
            request.addHeader( getAuthHeader() );
        }
    };

    private static final HttpRequestInterceptor FILE_UPLOAD_BYPASS_REQUEST_MODIFIER = new HttpRequestInterceptor()
    {
        @Override
        public final void process( HttpRequest request, EntityDetails entity, HttpContext context ) throws HttpException
        {
            Header uploadHeader = getFileUploadHeader();
            if ( null != uploadHeader )
            {
                request.addHeader( uploadHeader );
            }
        }
    };

    /**
     * Throws instead of returning null, unlike getFileUploadHeader, because this header is
     * required while the upload header is optional.
     */
    private static final Header getAuthHeader() throws AuthenticationException
    {
        TsiServletRequest req = ThreadLocalData_.getRequest();
        if ( null != req && null != req.ctx )
        {
            return createAuthHeader( req.ctx );
        }
        else
        {
            throw new AuthenticationException( "No internal auth available." );
        }
    }

    private static final Header getFileUploadHeader()
    {
        TsiServletRequest req = ThreadLocalData_.getRequest();
        if ( null != req && null != req.ctx )
        {
            String headerValue = TractionSecurity.getFileUploadHeaderValue( req.ctx );
            if ( null == headerValue )
            {
                return null;
            }

            // The true argument marks the header value as sensitive in the HttpCore header model.
            return new BasicHeader( "X-Traction-LocalFileUpload", headerValue, true );
        }
        else
        {
            return null;
        }
    }

    private static final Header createAuthHeader( Context_ ctx )
    {
        return createAuthHeader( ctx.getOrCreateSecureAuthBypass().getTokenEncoding() );
    }

    private static final Header createAuthHeader( String value )
    {
        return new BasicHeader( "X-Traction-Auth-Internal", value, true );
    }

    /**
     * Registered first and last, so the auth header is added before any interceptors from the
     * default builder and the upload header after them.
     */
    public final HttpClientBuilder newBuilder()
    {
        return TractionApacheHttpClient.createDefaultBuilder()
                .addRequestInterceptorFirst( SECURE_AUTH_BYPASS_REQUEST_MODIFIER )
                .addRequestInterceptorLast( FILE_UPLOAD_BYPASS_REQUEST_MODIFIER );
    }
}
