package tsi.cache;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.util.cache.CacheDetails;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.CacheableProfile;
import com.bralatix.sdk.util.cache.ForwardingCacheStats;
import com.bralatix.sdk.util.cache.GeneralCacheStatsDisplay;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import tsi.admin.AdminRecord;
import tsi.util.ReaderWriterLock;

/**
 * The MiniCache is a special class designed to hold cacheable data (ie: Journal atoms) that needs
 * to be fast to retrieve.
 */
public final class MiniCache implements MiniCacheMBean
{

    public final static double DEFAULT_CACHE_CLEANUP_PERCENTAGE = 20;

    /**
     * 192 * 1024 * 1024 = 201,326,592 bytes.
     */
    public final static long DEFAULT_CACHE_CLEANUP_THRESHOLD = 192 * 1024 * 1024;

    /**
     * What we clean up too. {@value}
     */
    public final static long DEFAULT_CACHE_CLEANUP_EXTRA = 1024 * 1024;

    private static final String NL = System.getProperties().getProperty("line.separator");

    private final DataHash data_ = new DataHash();
    private final String id_;
    private final String description_;
    private final GeneralCacheStatsDisplay statsDisplay_;

    /**
     * Starts at 16, matching DataHash.FIXED_BYTESIZE, the estimated overhead of the empty hash.
     */
    protected volatile long bytesize_ = 16;

    /**
     * The cache size above which a cleanup is triggered.
     */
    protected volatile long cleanupThreshold_ = DEFAULT_CACHE_CLEANUP_THRESHOLD;

    /**
     * How many bytes below the threshold a cleanup frees down to.
     */

    protected volatile long cleanupExtra_ = DEFAULT_CACHE_CLEANUP_EXTRA;

    public MiniCache(String id, String description)
    {
	id_ = id;
	description_ = description;
	// A live view: every read of the display takes fresh stats.
	statsDisplay_ = new GeneralCacheStatsDisplay(new ForwardingCacheStats()
	{
	    @Override
	    protected CacheStats delegate()
	    {
		return(getCacheStats());
	    }
	}, "MiniCache", id_, description_);
    }

    /**
     * The JMX display of this cache's stats.
     */
    public final GeneralCacheStatsDisplay getCacheStatsDisplay()
    {
	return(statsDisplay_);
    }

    /**
     * Throws away every cached object of this cache.
     */
    public final void clear()
    {
	data_.clear();
    }

    @Override
    public String getSize()
    {
	return(AbstractFile.getFormattedSize(getByteSize()));
    }

    @Override
    public long getByteSize()
    {
	return(bytesize());
    }

    @Override
    public String getCleanupThreshold()
    {
	return(AbstractFile.getFormattedSize(cleanupThreshold_));
    }

    @Override
    public String getCleanupExtra()
    {
	return(AbstractFile.getFormattedSize(cleanupExtra_));
    }

    public final long bytesize()
    {
	return(bytesize_);
    }

    public final void setCleanupThreshold(long bytesize)
    {
	cleanupThreshold_ = bytesize;
    }

    public final void setCleanupExtra(long bytes)
    {
	cleanupExtra_ = bytes;
    }

    /**
     * Look for an existing cached object and return it immediately. Expired objects will not be considered
     * and will not be removed.
     * 
     * @return May return null if it is cached but expired.
     */
    public final CacheableObject getNoLoad(
				CacheableClass cls,
				CacheKey key,
				CacheRequestParameters params
			      )
    {

	CacheableObject ret = null;

	// A lookup that never creates a list for an unknown key.
	DataList list = data_.getNoLoadList(key);

	if (list != null)
	{
	    // If we've seen this one before...

	    PerishableLocator loc = list.getLocator(cls);

	    if (loc != null)
	    {
		// The locator is kept around even if the object isn't -- so if we find the
		// locator but can't find a valid object, it is not cached
		ret = loc.getObjectIfValid(params);

		if (ret != null)
		{
		    Debug.cache.println("[** ", id_, "] getOrLoad: cachehit cls=", cls, " key=", key);
		}
		else
		{
		    Debug.cache.println("[xx ", id_, "] getNoLoad: killObject cls=", cls, " key=", key);
		}
	    }
	    // else - locator not found -- don't created cause this is not a load request

	}

	// else NOT found -- don't created cause this is not a load request

	return(ret);
    }

    /**
     * Remove the locator for this item. The item will be purged from the cache.
     */
    public final boolean expire(CacheableClass cls, CacheKey key)
    {

	boolean ret = false;
	DataList list = data_.getNoLoadList(key);
	if (list != null)
	{
	    // If we've seen this one before...
	    PerishableLocator loc = list.getLocator(cls);
	    if (loc != null)
	    {
		try
		{
		    data_.lock.enter_write();
		    bytesize_ -= data_.removeLocator(key, loc);
		}
		finally
		{
		    data_.lock.exit_write();
		}
		ret = true;
	    }
	    // else - locator not found -- don't created cause this is not a load request
	}
	// else NOT found -- don't created cause this is not a load request
	return(ret);
    }

    /**
     * Returns the cached object if valid, otherwise creates it and caches it.
     */
    public final CacheableObject getOrLoad(
			    CacheableClass cls,
			    CacheKey key,
			    CacheRequestParameters params
			  )
    {
	// The class is its own profile.
	CacheableProfile prof = cls;
	long currentTime = params.getCurrentDateTime();
	// Creates and registers an empty list if the key is unknown, adding 36 bytes to the size.
	DataList list = data_.getOrLoadList(key);
	CacheableObject ret;
	PerishableLocator loc = list.getLocator(cls);

	if (loc != null)
	{
	    // If we've seen this one before...
	    ret = loc.getObjectIfValid(params);
	    if (ret != null)
	    {
		// ...and we've got the object still
		Debug.cache.println("[** ", id_, "] getOrLoad: cachehit cls=", cls, " key=", key);
	    }
	    else
	    {
		// ...but we don't have the object anymore.
		// Let's create a new one.
		ret = cls.createInstance(key);
		if (ret != null)
		{
		    // Kill first so that loc.bytesize() drops to the 50-byte locator overhead, making diff
		    // the new object's size minus 50.
		    loc.killObject();
		    long bytesize = determineByteSize(ret, prof);
		    long diff = bytesize - loc.bytesize();
		    // Runs before bytesize_ is increased, so cleanup sees the size before the insert.
		    checkForSpace(diff, params);
		    bytesize_ += diff;
		    if (Debug.cache.enabled())
		    {
			Debug.cache.println("[xx " + id_ + "] getOrLoad: updateObject cls=" + cls + " key=" + key
					    + " +" + bytesize + "=" + bytesize_);
		    }
		    loc.updateObject(cls, prof, ret, currentTime, bytesize);
		}
		else
		{
		    // The result may still be null if the held object was reclaimed.
		    ret = loc.getObject(currentTime); // Creation failed, so fall back to whatever is still held
		    Debug.cache.println("[** ", id_, "] getOrLoad: FORCED cachehit cls=", cls, " key=", key);
		}
	    }
	}
	else
	{
	    // ...and we've never contacted for that one, so let's add one
	    ret = cls.createInstance(key);
	    if (ret != null)
	    {
		// Classes with a zero maximum lifetime are never stored. The new object is returned
		// uncached.
		if (cls.getMaxLifetimeMilliseconds() != 0)
		{
		    // 12 bytes for the list entry plus 50 for the locator. A 1000-byte object is counted
		    // as 1062.
		    long bytesize = determineByteSize(ret, prof) + 12 + 50; // Object size plus list entry and
									    // locator overhead
		    checkForSpace(bytesize, params);
		    // Cleanup may have dropped the empty list, so look it up again.
		    list = data_.getOrLoadList(key);
		    bytesize_ += bytesize;
		    list.putLocator(new PerishableLocator(cls, prof, ret, currentTime, bytesize));
		    if (Debug.cache.enabled())
			Debug.cache.println(
				    "[-- " + id_ + "] getOrLoad: putLocator cls=" + cls + " key=" + key + " +"
				      + bytesize + "=" + bytesize_);
		}
	    }
	    else
	    {
		Debug.cache.println("[XXXXXX " + id_ + "] getOrLoad: create FAILED cls=" + cls + " key=" + key);
	    }
	}

	return(ret);
    }

    /**
     * Check if we have enough room in the cache for the object, if we don't, clean the cache
     * before proceeding.
     * 
     * @param bytesize
     */
    protected void checkForSpace(
				 long bytesize,
				 CacheRequestParameters params
				)
    {
	// Example: with a threshold of 192 MiB, 1 MiB extra and a 10,000-byte request, cleanup aims
	// for 192 MiB - 1 MiB - 10,000 bytes.
	if (bytesize_ + bytesize > cleanupThreshold_)
	{
	    discardObjects(params.getDiscardCachedObjectsRequest(cleanupThreshold_ - cleanupExtra_ - bytesize, true));

	}
    }

    @Override
    protected void finalize()
    {
	if (Debug.cache.enabled())
	{
	    Debug.cache.println("[   " + id_ + "] cache finalized - " + bytesize_ + " bytes will free");
	}
    }

    public final void putAndSave(
				 CacheableObject obj,
				 AdminRecord rec,
				 CacheableClass cls,
				 CacheKey key,
				 int adminUserId,
				 CacheRequestParameters params
				)
    {
	// The class is its own profile.
	CacheableProfile prof = cls;
	long currentTime = params.getCurrentDateTime();
	long bytesize = determineByteSize(obj, prof);

	// The save always runs first. The cache is touched only when the save succeeds and the class
	// keeps objects.
	if (cls.saveInstance(obj, key, rec, adminUserId) && (cls.getMaxLifetimeMilliseconds() != 0)) // Only update
												     // if it will
												     // still stay
												     // there.
	{
	    DataList list = data_.getOrLoadList(key);
	    PerishableLocator loc = list.getLocator(cls);

	    // An existing locator is updated in place with the size difference, and no space check is
	    // made on this path.
	    if (loc != null)
	    {
		long diff = bytesize - loc.bytesize();
		bytesize_ += diff;
		Debug.cache.println(
				    "[++ " + id_ + "] putAndSave: updateObject cls=" + cls + " key=" + key + " ~" + diff
				      + "=" + bytesize_);
		loc.updateObject(cls, prof, obj, currentTime, bytesize);
	    }
	    else
	    {
		bytesize += 50 + 12; // locator overhead plus list entry overhead
		checkForSpace(bytesize, params);
		bytesize_ += bytesize;
		if (Debug.cache.enabled())
		    Debug.cache.println(
					"[++ " + id_ + "] putAndSave: newLocator cls=" + cls + " key=" + key + " +"
					  + bytesize + "=" + bytesize_);
		list.putLocator(new PerishableLocator(cls, prof, obj, currentTime, bytesize));
	    }
	}
    }

    public final long determineByteSize(CacheableObject obj, CacheableProfile prof)
    {
	// -1 means the object cannot measure itself, so the profile's estimate is used.
	long ret = obj.bytesize();
	if (ret == -1)
	    ret = prof.bytesize();
	return(ret);
    }

    /**
     * Drops the invalid objects and, if the request allows it, least recently used ones until the
     * request's target size is reached. Returns the bytes freed.
     */
    public final long discardObjects(DiscardCachedObjectsRequest request)
    {
	// The meter is always ended in finally, even if cleanup throws.
	long meter = Meter.mcacheFreeObjects.start();
	try
	{
	    return(data_.discardObjects(request));
	}
	finally
	{
	    Meter.mcacheFreeObjects.end(meter);
	}
    }

    /**
     * Appends a line per key with '*' for good and 'x' for bad entries. This is an extensive method and used
     * usually only for debugging.
     */
    public final void toAsciiArt(
				 StringBuilder sb,
				 CacheRequestParameters params
				)
    {
	data_.toAsciiArt(sb, params);
    }

    /**
     * @return The stats of this cache. This is an extensive method.
     */
    public final CacheStats getCacheStats()
    {
	return(getDetails(false));
    }

    /**
     * @return CacheStats_
     * @param forDetails -- if true, this is more expensive and isn't usually caled except by interactive
     * screan that needs it.
     */
    public final CacheDetails_ getDetails(boolean forDetails)
    {
	CacheDetails_ ret = new CacheDetails_(forDetails);
	data_.getDetails(ret);
	return(ret);
    }

    /**
     * @return CacheStats_
     * @param forDetails -- if true, this is more expensive and isn't usually caled except by interactive
     * screan that needs it.
     */
    public final static CacheDetails getDetails(MiniCache[] forCaches, boolean forDetails)
    {
	CacheDetails_ ret = new CacheDetails_(forDetails);
	for (MiniCache mc : forCaches)
	{
	    // Don't need a lock for this -- will be noticed since the hashmap has a lock
	    mc.data_.getDetails(ret);
	}
	return(ret);
    }

    /**
     * Maps keys to DataLists under a map-wide reader/writer lock. Each list also has its own lock,
     * which is taken while the map lock is held.
     */
    class DataHash
    {

	/**
	 * To compute bytesize, we have 16 bytes of shallow overhead
	 */
	public final static int FIXED_BYTESIZE = 16;

	/** Increment this by this much per hash entry */
	public final static int INC_BYTESIZE = 16;

	/**
	 * Concurrent lock for the dataMap. Please use this properly and keep this fast and your memory
	 * consumption down.
	 */
	private ReaderWriterLock lock = ReaderWriterLock.createInstance();

	private HashMap<CacheKey, DataList> map = new HashMap<CacheKey, DataList>();

	public DataHash()
	{
	}

	public final DataList getNoLoadList(CacheKey key)
	{
	    return(get(key));
	}

	public final DataList getOrLoadList(CacheKey key)
	{
	    DataList ret = get(key);
	    if (ret == null)
	    {
		try
		{
		    lock.enter_write();
		    ret = map.get(key);
		    if (ret == null)
		    {
			bytesize_ += 36; // ^ DataList sizeOf
			ret = new DataList();
			map.put(key, ret);
		    }
		}
		finally
		{
		    lock.exit_write();
		}
	    }
	    return(ret);
	}

	private final DataList get(CacheKey key)
	{
	    DataList ret = null;
	    try
	    {
		lock.enter_read();
		ret = map.get(key);
	    }
	    finally
	    {
		lock.exit_read();
	    }
	    return(ret);
	}

	@Override
	public String toString()
	{
	    return(map.toString());
	}

	/**
	 * Throws away every list, leaving the hash's fixed overhead as the size.
	 */
	public final void clear()
	{
	    try
	    {
		lock.enter_write();
		map.clear();
		bytesize_ = FIXED_BYTESIZE;
	    }
	    finally
	    {
		lock.exit_write();
	    }
	}

	/**
	 * Pass one drops invalid locators and recounts bytesize_ from the survivors. Pass two, if the
	 * request allows it, evicts non-permanent locators, least recently accessed first, until the
	 * request's target size is reached. Returns the bytes freed by both passes.
	 */
	public final long discardObjects(DiscardCachedObjectsRequest request)
	{

	    long hashsize = 0;
	    long freedsize = 0;

	    try
	    {
		// Need this lock to modify the list
		lock.enter_write();

		// Locators still in the cache, sorted by their lastaccess value.
		Map<PerishableLocator, CacheKey> locatorToKeySortedByLastAccess =
									  new TreeMap<PerishableLocator, CacheKey>();

		// Already at target: both passes are skipped, because the second pass test is false as
		// well.
		if (request.targetByteSizeReached(bytesize_))
		    Debug.cache.println(
					"MiniCache.discardObjects: Nothing to do (" + bytesize_ + " <= "
					+ request.getTargetCacheByteSize() + ")");
		else
		{
		    Debug.cache.println("First pass -- removing invalid objects");
		    // The recount starts from the hash's fixed overhead.
		    hashsize += FIXED_BYTESIZE;

		    // Deletes are done through the iterator, so they are safe here
		    Iterator<Map.Entry<CacheKey, DataList>> hashiter = map.entrySet().iterator();

		    while (hashiter.hasNext())
		    {
			Map.Entry<CacheKey, DataList> curentry = hashiter.next();
			DiscardObjectsFromListResult result =
			    curentry.getValue().discardObjects(request, curentry.getKey(), locatorToKeySortedByLastAccess);
			freedsize += result.totalFreedBytes;
			if (result.newListByteSize != 0)
			{
			    // A live list counts its own overhead, its entries, and its hash entry.
			    hashsize += DataList.FIXED_BYTESIZE + result.newListByteSize;
			    hashsize += INC_BYTESIZE;
			}
			else
			{
			    // A list with no valid locators is counted as freed and removed through the
			    // iterator.
			    freedsize += DataList.FIXED_BYTESIZE;
			    freedsize += INC_BYTESIZE;
			    hashiter.remove();
			}
		    }
		    Debug.cache.println(
				"Adjusting the cache size by adding "
				  + (hashsize - bytesize_) + " bytes");
		    // Replaces the running total with the fresh recount.
		    bytesize_ = hashsize;

		    if (request.removeLRUObjects() && !request.targetByteSizeReached(bytesize_))
		    {
			Debug.cache.println("Second pass -- removing objects by last access");
			Iterator<Map.Entry<PerishableLocator, CacheKey>> iter =
					 locatorToKeySortedByLastAccess.entrySet().iterator();

			// TreeMap iteration runs in ascending last-access order, so the oldest entries go
			// first. Only impermanent locators were collected.
			while (iter.hasNext() && !request.targetByteSizeReached(bytesize_))
			{
			    Map.Entry<PerishableLocator, CacheKey> curentry = iter.next();
			    long freed = removeLocator(curentry.getValue(), curentry.getKey());
			    bytesize_ -= freed;
			    freedsize += freed;
			}
		    }
		}
	    }
	    // This is a special case in case something goes really bad.
	    catch (VirtualMachineError e)
	    {
		Debug.err.println("Error while cleaning list in the cache. See log for details.");
		e.printStackTrace(Debug.log);
		(new Throwable()).printStackTrace(Debug.log);
		Debug.log.println("Playing it safe and throwing away the cache.");
		map.clear();
		bytesize_ = FIXED_BYTESIZE;
	    }
	    catch (Throwable t)
	    {
		Debug.err.println("Exception while cleaning out the cache. Cancelling cleanup.");
		t.printStackTrace(Debug.err);
	    }
	    finally
	    {
		lock.exit_write();
	    }

	    return(freedsize); // freed up!
	}

	/**
	 * Convenience method to remove a locator from the cache. This does NOT use the lock and should only be
	 * used in certain cases where you already have it locked. The list is checked, however for sanity.
	 */

	public final long removeLocator(CacheKey curkey, PerishableLocator loc)
	{
	    // The caller must already hold the map write lock. Returns the bytes freed, including list
	    // and hash overhead when the list becomes empty.
	    long ret = 0;
	    DataList list = map.get(curkey);
	    if (list != null)
	    {
		DataList.LocatorRemovalResult result = list.removeLocator(loc);
		if (result != DataList.LocatorRemovalResult.NOT_REMOVED) // sometimes, locator mayb e from a list that's now empty
		{
		    ret += DataList.INC_BYTESIZE + loc.bytesize();
		    if (result == DataList.LocatorRemovalResult.REMOVED_AND_EMPTY)
		    {
			map.remove(curkey);
			ret += DataList.FIXED_BYTESIZE + INC_BYTESIZE;
		    }
		    if (Debug.cache.enabled())
			Debug.cache.println("Removed old object: key=" + curkey + " " + ret + " bytes freed");
		}
	    }
	    return(ret);
	}

	/**
	 * Holds the map read lock for the whole walk, writing one line per key.
	 */
	public final void toAsciiArt(StringBuilder sb, CacheRequestParameters params)
	{
	    try
	    {
		// Read lock around entire thing
		lock.enter_read();

		for (Map.Entry<CacheKey, DataList> curentry : map.entrySet())
		{
		    sb.append(curentry.getKey() + " : ");
		    try
		    {
			curentry.getValue().toAsciiArt(sb, params);
		    }
		    catch (Throwable t)
		    {
			Debug.err.println("Exception while printing list in the cache.");
			t.printStackTrace(Debug.err);
		    }
		    sb.append(NL);
		}
	    }
	    finally
	    {
		lock.exit_read();
	    }
	}

	/**
	 * Adds to the given details based on us.
	 * 
	 * @param details
	 */
	private final void getDetails(CacheDetails_ details)
	{
	    try
	    {
		// In order to access the stuff below, must have the main read lock.
		lock.enter_read();

		for (Map.Entry<CacheKey, DataList> curentry : map.entrySet())
		{
		    curentry.getValue().getDetails(curentry.getKey(), details);
		}
	    }
	    catch (Throwable t)
	    {
		Debug.err.println("Exception while counting objects in the cache:");
		t.printStackTrace(Debug.err);
	    }
	    finally
	    {
		lock.exit_read();
	    }
	}
    }

}
