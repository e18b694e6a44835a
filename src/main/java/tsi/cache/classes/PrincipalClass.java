package tsi.cache.classes;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.cache.BuiltInCacheContainerType;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import tsi.admin.AdminRecord;
import tsi.cache.CacheableClass;
import tsi.cache.PrincipalKey;

/**
 * Cache class for PrincipalKey entries; building is delegated to the key's creator and saving is a
 * no-op.
 */
public class PrincipalClass extends CacheableClass
{
	/**
	 * Construct a named PrincipalClass
	 * @param name The simple name of the class. When a cache object is loaded from the XML configuration
	 * file, if it has children, so do its CacheableClass so its mandatory that a class has a name to keep
	 * the file format simpler.
	 */
	public PrincipalClass(String name)
	{
		super(name);
	}


	/**
	 * <p>Given the specified unique key for this class - whose
	 * type will only match the type returned by #supportedKeys
	 * create a fully initialized instance of that object and
	 * return it to the cache.</p>
	 * 
	 * @param key The key for which to construct an object
	 * @return An object that matches the key. This object will be
	 * used to carry out any requests upon the object in a synchronized manner.
	 * This will never be called for the same key concurrently. If this method
	 * will reconstitute parts of the object which are loaded lazily, it must
	 * return null instead.
	 */
	@Override
	public CacheableObject createInstance(CacheKey key)
	{
		try {
			// Any other key type lands in the catch below, so a mismatched key yields null with an
			// error log instead of an exception reaching the cache.
			PrincipalKey principalKey = (PrincipalKey)key;
			// The key's creator builds the instance and receives this class, so each key decides
			// how its principal is produced.
			return principalKey.creator().createInstance(key, this);
		}
		catch (ClassCastException e) {
			Debug.logError(e, "Bad PrincipalClass key?" + key);
			return null;
		}		
	}

	/**
	 * <p>Call this method to save the specified instance.
	 * This method does not remove the source instance.</p>
	 * 
	 * <p>If the cache object does not have a record associated with it, then the record AdminRecord to add to the instance</p>
	 * @param obj Must not be null. This is the destination for the saved object.
	 * @param key The cache key
	 * @param rec Allowed to be null. A record that will replace the record in the object or be added.
	 * @param adminUserId The VR to map to the TractionId IN THESE CIRCUMSTANCES. VR users are all known by their VR of the vr who
	 * made the action. But in some circumstances, the object is turned into a TractionId for external storage. In that case, we want to map those TractionIDs
	 * into our VR rather than keep the external TractionIds. But some times, there is a mix and we can't interpret external TractionIds ... so, in those
	 * cases, we will have to store 0. If we use 0, we will lose the ability to do some things with those external objects, but at least we'll
	 * be able to continue updating VR normally.
	 * @return true if the object still exists in some form ... this is necessary because some cache objects may be package or collection objects that contain a list
	 * of sub-objects and are interpreting the record or not impacted by other changes. If the object ceases to exist ... such as a TARInstance, then return false.
	 * This will be stored into the record for the sub-object in the collection object that is saving all of its children. Default behavior is to return false.
	 */
	@Override
	public boolean saveInstance(CacheableObject obj, CacheKey key, AdminRecord rec, int adminUserId)
	{
		// Nothing is persisted, and true reports that the principal still exists after the save.
		return true; // No work to do.
	}

	
	/**
	 * Simple verification of valid cache placement.
	 */
	@Override
	protected void onLoadInstance(GetProperty properties)
	{
		// Only SERVER and SERVER_CRITICAL are accepted; any other container, including null, is
		// reported and replaced.
		if(containerType != BuiltInCacheContainerType.SERVER && containerType != BuiltInCacheContainerType.SERVER_CRITICAL)
		{
			Debug.err.println("Principals may only be cached on the SERVER or SERVER_CRITICAL caches.");
			Debug.err.println(" Their container was specified as: " + this.getContainerType());
			Debug.err.println(" They will be cached on the SERVER_CRITICAL cache.");
			// The fallback is SERVER_CRITICAL, not SERVER, so a misconfigured principal entry
			// lands in the critical cache.
			containerType = BuiltInCacheContainerType.SERVER_CRITICAL;
		}
	}

}
