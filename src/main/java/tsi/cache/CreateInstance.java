package tsi.cache;

import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.CacheableProfile;

/**
 * Factory used by the cache to construct cache objects.
 * 
 * Thread safety is unspecified - it depends on each implementation's make up.
 *
 */
public interface CreateInstance {

	/**
	 * Creates a new instance of the object that this CreateInstance represents.
	 * 
	 * @param key The key for the object.
	 * @param defining_profile The profile that defines this object.
	 * @return The newly constructed object.
	 */
	CacheableObject createInstance(CacheKey key, CacheableProfile defining_profile);
}
