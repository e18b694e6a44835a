/*
 * Loads files into the cache on a miss. createInstance reads a file path from a StringKey and
 * returns the CacheableFile built from it, or null when the key is missing, has another type, or
 * the load throws. saveInstance writes nothing and returns false. onLoadInstance moves the class
 * to the SERVER container if configuration placed it anywhere else.
 */
package tsi.cache.classes;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.cache.BuiltInCacheContainerType;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.AdminRecord;
import tsi.cache.CacheableClass;
import tsi.cache.StringKey;
import tsi.file.CacheableFile;

/**
 * CacheableClass implementation for files. All this does is load files.
 *
 */
public class FileClass extends CacheableClass
{
	/**
	 * Create a named class
	 * @param name The simple name of the class to use for logging and lookup purposes.
	 */
	public FileClass(String name)
	{
		super(name);
	}
        
        @Override
        public CacheableObject createInstance(CacheKey key)
        {
            // A null key is logged as a warning with a made-up NullPointerException and yields
            // null instead of throwing.
            if (key == null)
            {
                Debug.logWarning(Debug.cache, new NullPointerException("key"), "Missing file key");
                return null;
            }
            
            // The type is checked before the cast, so a wrong key is logged with both class names
            // and no ClassCastException escapes.
            if (!(key instanceof StringKey))
            {
                Debug.logWarning(Debug.cache, new ClassCastException("Required key type " + StringKey.class.getName() + ", but was " + key.getClass().getName()), "Wrong type of cache key supplied to load a file");
                return null;
            }
            
            final String filePath = ((StringKey)key).str();
            
            try
            {
                return CacheableFile.fromFilePath(filePath);
            }
            catch (IOException | NullPointerException | IllegalArgumentException e)
            {
                // Paths ending in ".css.map" are logged only at info level. StringUtils.endsWith
                // returns false for a null path, so a null path takes the warning branch.
                if (StringUtils.endsWith(filePath, ".css.map"))
                    Debug.logInfo(Debug.cache, e, "No CSS map file found at " + filePath);
                else
                    Debug.logWarning(Debug.cache, e, "Failed to load a CacheableFile for file path " + filePath);
                return null;
            }
        }

        @Override
        public boolean saveInstance(CacheableObject obj, CacheKey key, AdminRecord rec, int adminUserId)
        {
            // No file content is written back, and false is reported to the cache.
            return false;
        }
                
	/**
	 * Simple verification of valid cache placement.
	 */
	@Override
	protected void onLoadInstance(GetProperty properties)
	{
		if(this.getContainerType() != BuiltInCacheContainerType.SERVER)
		{
			Debug.err.println("Files may only be cached on the SERVER cache.");
			Debug.err.println(" Their container was specified as: " + this.getContainerType());
			Debug.err.println(" They will be cached on the SERVER cache.");
			this.containerType = BuiltInCacheContainerType.SERVER;
		}
	}
}
