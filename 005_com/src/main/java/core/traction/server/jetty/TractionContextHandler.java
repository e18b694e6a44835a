package core.traction.server.jetty;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.event.MaxRequestSizeChangedEvent;
import core.traction.event.MimeTypesLoadedEvent;
import core.traction.event.ServerStartedEvent;
import core.traction.server.ProblemInfo_;
import core.traction.server.WebServer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.resource.Resource;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;
import tsi.file.ValidatedFileRequest;

/**
 * The main context handler for Traction.
 * <p>
 * It uses a custom {@link ErrorHandler} to provide support for the
 * Traction-specific error pages.
 */
public class TractionContextHandler extends ServletContextHandler
{

    protected static final class TractionErrorHandler extends ErrorHandler
    {
        public final void handle(final String target, final Request baseRequest,
                final HttpServletRequest request, final HttpServletResponse response)
                throws IOException, ServletException
        {
            // The cache control header is set before the page so error pages follow the configured
            // caching.
            final String cacheControl = this.getCacheControl();
            if (cacheControl != null) 
            {
                response.setHeader(HttpHeader.CACHE_CONTROL.asString(), cacheControl);
            }

            AbstractTractionHttpServlet.sendStandardErrorPageIfNecessaryAndSupported(request, response, this.getProblemInfo(request, response));
        }

        /**
         * Builds the problem info from the error message that comes to us as an
         * attribute of the request.
         */
        private final ProblemInfo_ getProblemInfo(final HttpServletRequest request, final HttpServletResponse response)
        {
            // The message is used only when the container's attribute is a String; otherwise null
            // is passed.
            return ProblemInfo_.forErrorMessageAndResponseStatusCode(request, response,
                    ObjectsUtil.castIfAssignmentCompatible(request.getAttribute(
                        "javax.servlet.error.message"), String.class));
        }
    }

    /**
     * Used by the main production server.
     * @return The context handler for Traction
     */
    public static TractionContextHandler createInstanceForServer()
    {
        TractionContextHandler instance = new TractionContextHandler();

        // setup the error handler
        instance.setErrorHandler(new TractionErrorHandler());

        // listen for server events that should be dispatched to us
        ServerAdmin.events.register(instance);

        return instance;
    }

    /**
     * Most of the time shouldn't use this method :)
     * @return A server context handler suitable for testing
     * @see #createInstanceForServer()
     */
    public static TractionContextHandler createInstanceForTesting()
    {
        return new TractionContextHandler();
    }

    /**---------------------------------------
     * Convenience method to convert our Mime Type
     * Manager to the Jetty Implementation
     *-------------------------------------*/
    public static final MimeTypes convertMimeTypes(Map<String, String> extension2mime)
    {
        // create the mime types
        MimeTypes mimetypes = new MimeTypes();

        // copy every extension mapping
        if (extension2mime != null)
        {
            for(Map.Entry<String,String> rule : extension2mime.entrySet())
            {
                String extension = rule.getKey();
                String mime      = rule.getValue();

                // Later entries with the same extension replace earlier ones.
                mimetypes.addMimeMapping(extension, mime);
            }
        }

        return mimetypes;
    }
    
    protected TractionContextHandler()
    {
    }

    @Subscribe
    public void handleServerStartedEvent(final ServerStartedEvent event) {

        // force a mime-type load
        this.updateMimeTypes();
        this.updateMaxRequestSize();
    }

    @Subscribe
    public void handleMaxRequestSizeUpdated(final MaxRequestSizeChangedEvent event) {
        this.updateMaxRequestSize();
    }

    @Subscribe
    public void handleMimeTypesLoadedEvent(final MimeTypesLoadedEvent event) {
        this.updateMimeTypes();
    }

    /** causes the mime types to be reloaded */
    public void updateMimeTypes()
    {
        // Get our MimeTypeManager and wrap it into the resource handler
        final MimeTypes mimeTypes = convertMimeTypes(MimeTypeManager.getMimeTypes());
        this.setMimeTypes(mimeTypes);
    }
    

    @Override
    public Resource getResource( String path )
        throws MalformedURLException
    {
        // strip any version from the resource path
        path = ValidatedFileRequest.stripVersionedResourceUrl(path);

        // get any warp for this URL and see if its up to the real world
        String warped = WebServer.getRealPath( path, false );

        // if warping occured, then its not the same thing
        if( !path.equals( warped ) )
        {
            // create the warped path to be our handler
            String slashed = warped.replace( '\\', '/' );
            String url = ( slashed.startsWith( "/" ) ? "file:" : "file:/" ) + slashed;

            // create the destination resource object and return it
            try
            {
                return new PathResource( new URL( url ) );
            }
            catch( IOException e )
            {
                Debug.logInfo( Debug.http, e, "Failed to create \"warped\" FileResource from path = "+path+", URL = " + url );
            }
            catch(URISyntaxException e)
            {
                Debug.logInfo( Debug.http, e, "Failed to create \"warped\" FileResource from path = "+path+", URL = " + url );
            }
        }

        // kick back to the super
        return super.getResource( path );
    }
    
    public void updateMaxRequestSize() {
        final long maxSize = ServerAdmin.getServerDataInterpreter().getMaxTotalRequestSizeBytes();
        
        // Negative sizes and sizes over the int range both become Integer.MAX_VALUE, meaning no
        // practical limit.
        if (maxSize >= 0 && maxSize <= Integer.MAX_VALUE) {
            this.setMaxFormContentSize((int) maxSize);
        } else {    // avoid setting Integer overflow issue
            this.setMaxFormContentSize(Integer.MAX_VALUE);
        }
    }
    
}
