package core.traction.server.jetty;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.props.SimpleProperties;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.event.GzipMimeTypesChangedEvent;
import core.traction.journal.atom.data.ServerDataInterpreter;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlets.GzipFilter;
import org.eclipse.jetty.servlets.gzip.CompressedResponseWrapper;

import tsi.admin.ServerAdmin;
import tsi.admin.security.ServerPort;

/**
 * Gzip filter whose compressed mime types come from the server settings and
 * are reloaded when those settings change.
 */
public class TractionGzipFilter extends GzipFilter
{
    /**
     * @return the set of mime types to gzip, or a placeholder type that
     *         matches nothing if gzip is not enabled
     */
    public static final Set<String> getMimeTypesToGzip()
    {
        Set<String> mimeTypes = new HashSet<>();
        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        if (serverData.getEnableGZIP())
        {
            // load the configured list
            SimpleProperties.loadList(serverData.getPropertiesWithDefaults(), "gzip_mimetypes", mimeTypes, 1);

            if (mimeTypes.isEmpty())
            {
                // nothing configured, fall back to the defaults
                mimeTypes.clear();

                mimeTypes.add("text/javascript");
                mimeTypes.add("text/plain");
                mimeTypes.add("text/xml");
                mimeTypes.add("text/css");

                // feeds
                mimeTypes.add("application/xml");
                mimeTypes.add("application/x.atom+xml");
            }
        }
        else
        {
            // placeholder so the set is never empty; it matches no real type
            mimeTypes.add("---NONE---");
        }

        return mimeTypes;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        super.init(filterConfig);

        _methods.add("GET");
        _methods.add("POST");

        // WebDav
        _methods.add("OPTIONS");
        _methods.add("PROPFIND");

        reloadMimeTypes();
        ServerAdmin.events.register(this);
    }

    @Override
    public void destroy()
    {
        ServerAdmin.events.unregister(this);
        super.destroy();
    }

    @Override
    protected boolean isGzipPreferred(HttpServletRequest request)
    {
        String uri = request.getRequestURI();

        ServerDataInterpreter serverData =
            ServerAdmin.getServerDataInterpreter();

        // if not enabled then be done
        if (!serverData.getEnableGZIP())
        {
            return false;
        }
        else if (uri.endsWith(".cache.html"))
        {
            // always compress .cache.html
            return true;
        }
        else
        {
            int port = request.getLocalPort();

            // never compress on the WebDAV port
            if (port == ServerPort.WEBDAV_PORT().getPort())
            {
                return false;
            }
            else if (port == 0)
            {
                // requests without a local port are not compressed
                return false;
            }
            else
            {
                return super.isGzipPreferred(request);
            }
        }
    }

    protected void configureWrappedResponse(CompressedResponseWrapper wrappedResponse)
    {
        wrappedResponse.setMimeTypes(_mimeTypes, false);
        wrappedResponse.setBufferSize(_bufferSize);
        wrappedResponse.setMinCompressSize(0);
    }

    /**
     * Set the mime types
     * @param mimeTypes the mime types to compress
     */
    public final void updateMimeTypes(Set<String> mimeTypes)
    {
        _mimeTypes = CollectionsUtil.addFromIterable(mimeTypes, new HashSet<String>());
        _excludeMimeTypes = false;
    }

    /**
     * Called when the admin settings are updated and the mime types
     * might be different now.
     */
    @Subscribe
    public void handleGzipMimeTypesChanged(GzipMimeTypesChangedEvent event)
    {
        reloadMimeTypes();
    }

    public final void reloadMimeTypes()
    {
        updateMimeTypes(getMimeTypesToGzip());
    }
}
