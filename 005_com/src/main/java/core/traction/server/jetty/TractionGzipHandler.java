/*
 * Sits in front of the root context handler and sends each request either through a Jetty
 * GzipHandler wrapping that root or directly to the root. The choice is made per request from the
 * global GZIP switch, a ".cache.html" URI suffix and the local port. The GzipHandler's mime types
 * come from the "gzip_mimetypes" property. A GzipMimeTypesChangedEvent on the server event bus
 * builds a new GzipHandler and swaps it into a volatile field. The constructor is private, so
 * instances come from createAndRegisterDefaultInstance, which also registers that listener.
 */
package core.traction.server.jetty;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.event.GzipMimeTypesChangedEvent;
import core.traction.journal.atom.data.ServerDataInterpreter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;

import tsi.admin.ServerAdmin;
import tsi.admin.security.ServerPort;

public class TractionGzipHandler extends HandlerWrapper
{
    public static TractionGzipHandler createAndRegisterDefaultInstance(TractionContextHandler root)
    {
        final TractionGzipHandler handler = new TractionGzipHandler(root);
        ServerAdmin.events.register(handler.listener);
        return handler;
    }
    
    /**
     * Builds a new set on each call. If the property yields no entries, the six built-in types are
     * used instead.
     */
    public static final Set<String> getMimeTypesToGzip()
    {
        final Set<String> mimeTypesToGzip = new HashSet<String>();
        final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        SimpleProperties.loadList(serverData.getPropertiesWithDefaults(), "gzip_mimetypes", mimeTypesToGzip, 1);
        if(mimeTypesToGzip.isEmpty())
        {
        	mimeTypesToGzip.add("text/javascript");
            mimeTypesToGzip.add("text/plain");
            mimeTypesToGzip.add("text/xml");
            mimeTypesToGzip.add("text/css");
            mimeTypesToGzip.add("application/xml");
            mimeTypesToGzip.add("application/x.atom+xml");
        }
        return mimeTypesToGzip;
    }

    /**
     * The GzipHandler wraps the same root, so compressed and uncompressed requests reach the same
     * content. OPTIONS and PROPFIND are included so that responses to those methods can also be
     * compressed.
     */
    private static final GzipHandler createGzipHandler(TractionContextHandler root)
    {
        //
        //  Create and configure a GZIP handler for the configured
        //  mime types.
        //
        final GzipHandler gzip = new GzipHandler();
        
        gzip.setHandler(root);

        gzip.setIncludedMethods(new String[] {"GET", "POST", "OPTIONS", "PROPFIND"});

        final Set<String> mimeTypes = getMimeTypesToGzip();        
        
        final String[] mimeTypesAsArray = mimeTypes.toArray(new String[mimeTypes.size()]);
        
        gzip.setIncludedMimeTypes(mimeTypesAsArray);
        
        return gzip;
    }
    
    private final Object listener = new Object()
    {
        @Subscribe
        public void handleGzipMimeTypesChanged(GzipMimeTypesChangedEvent event)
        {
            reloadMimeTypes();
        }
    };

    /**
     * Volatile so request threads see the handler written by reloadMimeTypes without locking.
     */
    private volatile GzipHandler gzip;
    private final TractionContextHandler root;

    private TractionGzipHandler(TractionContextHandler root)
    {
        this.root = root;
        this.gzip = createGzipHandler(root);
    }

    public void handle(
        String target,
        Request baseRequest,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        // Requests already marked handled bypass GzipHandler and go to the root unchanged.
        if(!baseRequest.isHandled() && isGzipCandidate(request))
            gzip.handle(target, baseRequest, request, response);
        else
            root.handle(target, baseRequest, request, response); // skip the GZIP handler, let the root handle the request
    }

    /**
     * The global switch is checked first. A ".cache.html" URI then returns true before any port
     * check. For example, "/a/x.cache.html" on a WebDAV port is compressed, while "/a/x.js" on the
     * same port is not.
     */
    private final boolean isGzipCandidate(final HttpServletRequest request)
    {
        final String requestURI = request.getRequestURI();
        final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        
        if(!serverData.getEnableGZIP())
            return false;

        if(requestURI.endsWith(".cache.html"))
        {
            return true;
        }
        else
        {
	        final int localPort = request.getLocalPort();
			if(ServerPort.isWebdavPortNumber(localPort))
	        {
	            return false;
	        }
	        else
	        {
	        	if(localPort == 0)
	        	{
	        		// No local port: leave the response uncompressed.
	        		return false;
	        	}
	            else
	        	{
	        		return true;
	        	}
	        }
        }
    }

    /**
     * The new handler is published before the old one is stopped, so handle always reads a
     * non-null handler. If stopping the old handler fails, the failure is only logged and the swap
     * stays in place.
     */
    private final void reloadMimeTypes()
    {
        final GzipHandler old = this.gzip;
        this.gzip = createGzipHandler(this.root);
        try
        {
            old.stop();
        }
        catch(Exception e)
        {
            Debug.logWarning(Debug.http, e, "Problem stopping old gzip handler " + old);
        }
    }
    
}
