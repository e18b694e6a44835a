/*
 * Jetty servlet context handler that keeps Jetty's MIME table and form-size limit in step with
 * server settings through Engine bus events. It maps versioned resource URLs, and paths the
 * WebServer relocates, onto file resources, and routes container-level errors to the standard
 * error page. createInstanceForServer installs the error handler and subscribes to events;
 * createInstanceForTesting does neither, so events never update that instance.
 */
package core.traction.server.jetty;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.event.MaxRequestSizeChangedEvent;
import core.traction.event.MimeTypesLoadedEvent;
import core.traction.event.ServerStartedEvent;
import core.traction.server.ProblemInfo_;
import core.traction.server.WebServer;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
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

public class TractionContextHandler extends ServletContextHandler {

    /**
     * Handle and manage "web" errors returned at the container ("server") level - for instance, a 404 for a
     * resource that was never mapped to a handler.
     */
    protected static final class TractionErrorHandler extends ErrorHandler {
        @Override
        public final void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // The Cache-Control value configured on this ErrorHandler, if any, is set before the
            // error page is produced.
            final String cache = getCacheControl();
            if (cache != null) {
                response.setHeader(HttpHeader.CACHE_CONTROL.asString(), cache);
            }
            AbstractTractionHttpServlet.sendStandardErrorPageIfNecessaryAndSupported(request, response, getProblemInfo(request, response));
        }
        
        private final ProblemInfo_ getProblemInfo(HttpServletRequest request, HttpServletResponse response) {
            // The message comes from the container's javax.servlet.error.message request attribute
            // and is passed through castIfAssignmentCompatible with String.
            return ProblemInfo_.forErrorMessageAndResponseStatusCode(request, response, ObjectsUtil.castIfAssignmentCompatible(request.getAttribute("javax.servlet.error.message"), String.class));            
        }
    }

    public static TractionContextHandler createInstanceForServer() {
        final TractionContextHandler instance = new TractionContextHandler();
        instance.setErrorHandler(new TractionErrorHandler());
        // Registration is what makes the @Subscribe methods below receive events.
        Engine.events.register(instance);
        return instance;
    }
    
    public static TractionContextHandler createInstanceForTesting() {
        return new TractionContextHandler();
    }
    
    public static final MimeTypes convertMimeTypes( Map<String, String> extension2mime ) {
        MimeTypes mimetypes = new MimeTypes();
        // A null map gives a MimeTypes with no mappings added; otherwise each entry is added as
        // extension to MIME type.
        if (extension2mime != null) {
            for(Map.Entry<String, String> rule : extension2mime.entrySet()) {
    
                String extension = rule.getKey();
                String mime = rule.getValue();
                
                mimetypes.addMimeMapping(extension, mime);
            }
        }
        return mimetypes;
    }

	// use factory to create
	protected TractionContextHandler() {
	}
	
	//
	// MIME Type Management ( note: TODO: abstract this in an appropriate way so we can work with different servlet containers in the future )
	//
    
    @Subscribe
	public void handleServerStartedEvent( ServerStartedEvent evt ) {
	    // Server start applies both the MIME table and the size limit; after that, each later
	    // event refreshes only its own part.
	    updateMimeTypes();
	    updateMaxRequestSize();
	}
    
    @Subscribe
	public void handleMaxRequestSizeUpdated( MaxRequestSizeChangedEvent evt ) {
	    updateMaxRequestSize();
	}

	@Subscribe
	public void handleMimeTypesLoadedEvent( MimeTypesLoadedEvent evt ) {
	    // update jetty's mime records
	    updateMimeTypes();
	}

    public void updateMimeTypes()
    {
        MimeTypes mimeTypes = convertMimeTypes(MimeTypeManager.getMimeTypes());
        // The whole table is replaced each time rather than merged into the old one.
        setMimeTypes( mimeTypes );
    }
	

    // ----------------------------------------------------------------------------
    // resolve versioned resource requests to their real path rather than
    //     treating them like standalone resources, e.g.
    //
    //     /path1/fileOne.~1.2.1.html
    //     /path1/fileOne.html
    // ----------------------------------------------------------------------------
    @Override
    public org.eclipse.jetty.util.resource.Resource getResource(String uriInContext) throws MalformedURLException {
        // The version marker is removed before any lookup, so both the real-path check and the
        // default lookup see the plain path.
        uriInContext = ValidatedFileRequest.stripVersionedResourceUrl(uriInContext);
        final String warped = WebServer.getRealPath(uriInContext, false);
        // A real path that differs from the URI is turned into a file URL: backslashes become
        // slashes, and a leading "/" gets "file:" while other paths get "file:/". For example,
        // C:\site\a.html becomes file:/C:/site/a.html.
        if ( !uriInContext.equals(warped) ) {
            final String slashed = warped.replace('\\', '/');
            final String urlSpec = (slashed.startsWith("/") ? "file:" : "file:/") + slashed;
            try {
                return new PathResource(new URI(urlSpec).toURL());
            } catch (IOException | URISyntaxException e) {
                // When the URL cannot be built, the failure is only logged and the default lookup
                // runs on the stripped path.
                Debug.logInfo(Debug.http, e, "Failed to create \"warped\" FileResource from path = " + uriInContext + ", URL = " + urlSpec);
            }
        }
        
        return super.getResource(uriInContext);
    }	
	
	//
    // Max Size Management
    //
	
	public void updateMaxRequestSize() {
	    final long maxBytes = ServerAdmin.getServerDataInterpreter().getMaxTotalRequestSizeBytes();
	    // Jetty takes an int, so a negative or oversized setting becomes Integer.MAX_VALUE. For
	    // example, 3000000000 becomes 2147483647, while 10485760 is used as is.
	    if (maxBytes < 0 || maxBytes > Integer.MAX_VALUE) {
	        // if no value or too large for Jetty, allow the maximum
	        setMaxFormContentSize(Integer.MAX_VALUE);
	    } else {
	        setMaxFormContentSize((int)maxBytes);
	    }	    
	}
	
}
