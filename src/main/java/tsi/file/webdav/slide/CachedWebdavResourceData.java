/*
 * Holds a fixed snapshot of one resource's path, collection flag, content type, timestamps,
 * length, named properties, lock discovery and version, so they can be read back later from
 * memory. toWrapper turns the snapshot into a LocalWebdavResourceWrapper by pairing it with a
 * deferred wrapper built from the stored path.
 */
package tsi.file.webdav.slide;

import core.traction.sdk.UserContext;

import java.util.Map;

import org.apache.webdav.lib.properties.LockDiscoveryProperty;

class CachedWebdavResourceData
{
    /**
     * Only the URL path is kept, not a full URI, and toWrapper rebuilds the wrapper from it.
     */
    private final String urlPath;
    private final boolean isCollection;
    private final String contentType;
    private final long lastModified;
    private final long contentLength;
    /**
     * getProperty looks names up in this map and returns null for a name that has no entry.
     */
    private final Map<String,String> properties;
    private final LockDiscoveryProperty lockDiscovery;
    private final int version;
    
    CachedWebdavResourceData(
            String urlPath,
            boolean isCollection,
            String contentType,
            long lastModified,
            long contentLength,
            Map<String,String> properties,
            LockDiscoveryProperty lockDiscovery,
            int version)
    {
        this.urlPath = urlPath;
        this.isCollection = isCollection;
        this.contentType = contentType;
        this.lastModified = lastModified;
        this.contentLength = contentLength;
        this.properties = properties;
        this.lockDiscovery = lockDiscovery;
        this.version = version;
    }

    public final boolean isDirectory()
    {
        return isCollection;
    }

    public final String getContentType()
    {
        return contentType;
    }

    public final long getLastModified()
    {
        return lastModified;
    }

    public final long getContentLength()
    {
        return contentLength;
    }

    public final String getProperty(String name)
    {
        return properties.get(name);
    }
    
    public final LockDiscoveryProperty getLockDiscoveryProperty()
    {
        return lockDiscovery;
    }

    public final int getVersion()
    {
        return version;
    }
    
    public final LocalWebdavResourceWrapper toWrapper(UserContext userContext)
    {
        // The deferred wrapper is created from a null first argument and the stored path, and this
        // snapshot is passed along with it.
        return new LocalWebdavResourceWrapper(
                DeferredWebdavResourceWrapper.createInstance((String) null, urlPath)
                , this);
    }
}
