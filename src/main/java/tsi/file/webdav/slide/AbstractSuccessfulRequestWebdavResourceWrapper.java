/*
 * Wraps a WebdavResource that was fetched successfully and answers URI, collection, lock-discovery
 * and version queries directly from it. Content is read through getInputStream, which rejects
 * resources with a recorded error and directories, and otherwise opens the resource's method data
 * through a stream tracker that is created lazily and named after this wrapper. The version is
 * found on first request by a depth-0 report, unless a historic number was set before that.
 * Finalization closes the tracker.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.util.InputStreamTracker;
import com.bralatix.sdk.util.StreamTracker;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;

import org.apache.webdav.lib.WebdavException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

abstract class AbstractSuccessfulRequestWebdavResourceWrapper
        extends AbstractWebdavResourceWrapper
{
    
    /**
     * Sends a report with no requested properties at depth 0 and uses the number of returned
     * entries as the version, so three entries give 3. A WebdavException is logged and becomes -1
     * instead of being thrown.
     */
    public static final int determineVersion(WebdavResource webdavResource)
    {
        try
        {
            return webdavResource.reportMethod(new ArrayList<String>(), 0).size();
        }
        catch (WebdavException e)
        {
            Debug.logWarning(Debug.webdav, e, "Unable to determine the version of " + webdavResource);
            return -1;
        }
    }
    
    private final WebdavResource webdavResource;
    /**
     * Integer.MIN_VALUE means the version has not been determined yet. A failed lookup stores -1,
     * so the lookup is not retried.
     */
    private int version = Integer.MIN_VALUE;
    /**
     * Stays null until the first getInputStream call, and is closed during finalization.
     */
    private StreamTracker<InputStream> currentInput;

    AbstractSuccessfulRequestWebdavResourceWrapper(WebdavResource webdavResource)
    {
        this.webdavResource = webdavResource;
    }

    @Override
    public final URI getURI()
    {
        return webdavResource.getURI();
    }

    @Override
    public final boolean isDirectory()
    {
        return webdavResource.isCollection();
    }
    
    @Override
    public final WebdavResource get()
    {
        return webdavResource;
    }
    
    @Override
    protected final void finalize() throws Throwable
    {
        try
        {
            close();
        }
        finally
        {
            super.finalize();
        }
    }

    private final void close()
    {
        // The resource's client may be shared with its parent and children, so only the streams
        // are released here.
        if (currentInput != null)
        {
            currentInput.close();
        }
    }

    @Override
    public final InputStream getInputStream()
            throws IOException
    {
        // A recorded error is wrapped and thrown first, so callers see the cause of the failure
        // instead of the directory message.
        Exception error = getError();
        if (error != null)
        {
            throw new IOException(error);
        }
        if (isDirectory())
        {
            throw new IOException("Directory");
        }
        // Every call goes through the same tracker, which close releases. The real data is opened
        // by createRealInputStream.
        return currentInput().createTrackedStream(this::createRealInputStream);
    }
    
    @Override
    public final LockDiscoveryProperty getLockDiscoveryProperty()
    {
        return get().getLockDiscovery();
    }
    
    @Override
    public final int getVersion()
    {
        // Setting a historic number first skips the report entirely. Passing Integer.MIN_VALUE
        // there brings back the lazy lookup.
        if (version == Integer.MIN_VALUE)
        {
            determineVersion();
        }
        return version;
    }
    
    @Override
    public final void setHistoricVersionNumber(int version)
    {
        this.version = version;
    }
    
    private final InputStream createRealInputStream()
            throws IOException
    {
        try
        {
            // The WebdavException is rewrapped so getInputStream throws only IOException.
            return get().getMethodData();
        }
        catch (WebdavException e)
        {
            throw new IOException(e);
        }
    }
    
    private final StreamTracker<InputStream> currentInput()
    {
        if (currentInput == null)
        {
            currentInput = new InputStreamTracker(toString());
        }
        return currentInput;
    }
    
    private final void determineVersion()
    {
        version = determineVersion(webdavResource);
    }
}
