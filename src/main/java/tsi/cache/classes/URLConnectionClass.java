/*
 * Lets the cache build URL connections on demand: createInstance casts the key to URLConnectionKey
 * and hands it to CacheableURLConnection.getInstance, saveInstance writes nothing back, and
 * onLoadInstance forces the class onto the SERVER container. Every failure while building leads to
 * a null result, so the cache gets no instance instead of an exception.
 */
package tsi.cache.classes;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.cache.BuiltInCacheContainerType;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.net.URISyntaxException;

import tsi.admin.AdminRecord;
import tsi.cache.CacheableClass;
import tsi.cache.CacheableURLConnection;
import tsi.cache.URLConnectionKey;

/**
 * Cache for URL connection classes
 *
 */
public class URLConnectionClass extends CacheableClass
{
    /**
     * Create a named not packaged class
     *
     * @param name The simple name of the class to use for logging and lookup
     * purposes.
     */
    public URLConnectionClass(String name) {
        super(name);
    }

    @Override
    public CacheableObject createInstance(CacheKey key) {
        try {
            URLConnectionKey urlkey = (URLConnectionKey) key;
            return CacheableURLConnection.getInstance(urlkey);
        } catch (ClassCastException e) {
            // A key of the wrong type is logged as an error and falls through to the shared null
            // return.
            Debug.logError(e, "URLConnectionClass:createInstance badkey - " + key);
        }
        catch (URISyntaxException | IOException e) {
            // URI syntax and I/O failures are logged only at info level on the cache log, then
            // also end in the null return.
            Debug.logInfo(Debug.cache, e, "Failed to reconstitute URL connection for key " + key);
        }
        return null;
    }

    @Override
    public boolean saveInstance(CacheableObject obj, CacheKey key, AdminRecord rec, int adminUserId) {
        // No state to persist, so this returns false without using its arguments.
        return false;
    }

    /**
     * Simple verification of valid cache placement.
     */
    @Override
    protected void onLoadInstance(GetProperty properties)
    {
        // A misplaced configuration is reported on Debug.err and overridden to SERVER rather than
        // rejected.
        if (this.getContainerType() != BuiltInCacheContainerType.SERVER) {
            Debug.err.println("URL Connections may only be cached on the SERVER cache.");
            Debug.err.println(" Their container was specified as: " + this.getContainerType());
            Debug.err.println(" They will be cached on the SERVER cache.");
            this.containerType = BuiltInCacheContainerType.SERVER;
        }
    }
}
