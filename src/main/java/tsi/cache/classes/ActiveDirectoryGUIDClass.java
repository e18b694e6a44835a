package tsi.cache.classes;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.cache.BuiltInCacheContainerType;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import tsi.admin.AdminRecord;
import tsi.cache.ActiveDirectoryGUIDKey;
import tsi.cache.CacheableClass;

/**
 * Cache class for ActiveDirectoryGUIDKey entries; building is delegated to the key's creator and
 * saving is a no-op.
 */
public class ActiveDirectoryGUIDClass extends CacheableClass
{
	
	
	public ActiveDirectoryGUIDClass(String name)
	{
		super(name);
	}
	
	
	/**
	 * <p>This method is used by the cache to create the instance
	 * of a cached object when it is not in cache.
	 * @param key The key for which to construct an object
	 * @return An object that matches the key. This object will be
	 * used to carry out any requests upon the object in a synchronized manner.
	 */
	@Override
	public CacheableObject createInstance(CacheKey key)
	{
		try {
			// Any other key type lands in the catch below, so a mismatched key yields null with an
			// error log instead of an exception reaching the cache.
			ActiveDirectoryGUIDKey adGuidKey = (ActiveDirectoryGUIDKey)key;
			// The key's creator builds the instance and receives this class, so the creator
			// decides what object comes back for each key.
			return adGuidKey.creator().createInstance(key, this);
		}
		catch (ClassCastException e) {
			Debug.logError(e, "Bad ActiveDirectoryGUIDClass key?" + key);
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
		// Nothing is persisted, and true reports that the object still exists, unlike the classes
		// here that return false.
		return true; // No work to do.
	}

	
	/**
	 * Simple verification of valid cache placement.
	 */
	@Override
	protected void onLoadInstance(GetProperty properties)
	{
		// Only SERVER and PRINCIPAL_METADATA are accepted; any other container, including null, is
		// reported and replaced.
		if(containerType != BuiltInCacheContainerType.SERVER && containerType != BuiltInCacheContainerType.PRINCIPAL_METADATA) {
			Debug.err.println("ActiveDirectoryGUIDs may only be cached on the SERVER or PRINCIPAL_METADATA caches.");
			Debug.err.println(" Their container was specified as: " + getContainerType());
			Debug.err.println(" They will be cached on the PRINCIPAL_METADTATA cache.");
			// The fallback is PRINCIPAL_METADATA rather than SERVER, so a misconfigured entry
			// lands in the metadata cache.
			containerType = BuiltInCacheContainerType.PRINCIPAL_METADATA;
		}
	}

}
