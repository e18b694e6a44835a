package tsi.cache.classes;

import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import tsi.JournalEntryHandle;
import tsi.admin.AdminRecord;
import tsi.cache.CacheableClass;
import tsi.cache.CacheableProfile;

/**
 * CacheableClass implementation for journal entries
 *
 */
public class JournalEntryClass extends CacheableClass {

	/**
	 * Creates a new instance of JournalEntryClass
	 */
	public JournalEntryClass() {		
	}

	/**
	 * Call this method to alter the cached entry before it is saved.
	 * If the profile gives entries no lifetime, the entry is marked
	 * 'earlyDeath' before it is saved to the cache.
	 */
	@Override
	public boolean saveInstance(CacheableObject objToSave, CacheKey key, AdminRecord rec, int changerId) {
		// A zero maximum lifetime means the entry is marked for early death before saving.
		if(getMaxLifetimeMilliseconds() == 0) {
			((JournalEntryHandle) objToSave).quickAndEarlyDeath();
		}
		
		// Always reports success, even when the entry was marked.
		return true;
	}

	/**
	 * JournalEntries may only be cached on the server, never on an individual 
	 * user's cache.
	 */
	@Override
	public void validateProfile() {
		int container = getContainer();
		// Only containers 1 through 4 are rewritten; 0, 5, 6 and any other value pass unchanged.
		switch (container) {
			//  non-SERVER containers
			case 1:
			case 2:
			case 3:
			case 4: {
				Debug.err.println("Warning! Error in Cache.Properties settings:");
				Debug.err.println("Entries must be cached on the SERVER cache!");
				Debug.err.println(" Their container was specified as: " + getContainer());
				Debug.err.println(" They will be cached on the SERVER cache.");
				Debug.err.println("Fix this setting to eliminate this warning.");
				container_ = 0;
				break;
			}
			default: break;
		}
	}

	/**
	 * Journal entries cannot be created from key information.
	 * 
	 * @param key  Used to identify the cached object
	 * @param prof CacheableProfile
	 * @return CacheableObject
	 */
	@Override
	public CacheableObject createInstance(CacheKey key, CacheableProfile prof) {
		// Journal entries must be put into the cache directly, since a cache miss cannot rebuild
		// them.
		return null;
	}

}
