package tsi.cache;

import com.bralatix.sdk.File;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tsi.admin.AdminRecord;
import tsi.config.ConfigurationManager;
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

    public MiniCache(String id)
    {
	id_ = id;
    }

    @Override
    public String getSize()
    {
	return(File.getFormattedSize(getByteSize()));
    }

    @Override
    public long getByteSize()
    {
	return(bytesize());
    }

    @Override
    public String getCleanupThreshold()
    {
	return(File.getFormattedSize(cleanupThreshold_));
    }

    @Override
    public String getCleanupExtra()
    {
	return(File.getFormattedSize(cleanupExtra_));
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
				long currentTime,
				long dateOfLastEntryToProject,
				long dateOfLastEntryToJournal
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
		ret = loc.getObjectIfValid(currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal);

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
		data_.removeLocator(key, loc);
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
			    CacheableProfile prof,
			    long currentTime,
			    long dateOfLastEntryToProject,
			    long dateOfLastEntryToJournal
			  )
    {
	// Creates and registers an empty list if the key is unknown, adding 36 bytes to the size.
	DataList list = data_.getOrLoadList(key);
	CacheableObject ret;
	PerishableLocator loc = list.getLocator(cls);

	if (loc != null)
	{
	    // If we've seen this one before...
	    ret = loc.getObjectIfValid(currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal);
	    if (ret != null)
	    {
		// ...and we've got the object still
		Debug.cache.println("[** ", id_, "] getOrLoad: cachehit cls=", cls, " key=", key);
	    }
	    else
	    {
		// ...but we don't have the object anymore.
		// Let's create a new one.
		ret = cls.createInstance(key, prof);
		if (ret != null)
		{
		    // Kill first so that loc.bytesize() drops to the 50-byte locator overhead, making diff
		    // the new object's size minus 50.
		    loc.killObject();
		    long bytesize = determineByteSize(ret, prof);
		    long diff = bytesize - loc.bytesize();
		    // Runs before bytesize_ is increased, so cleanup sees the size before the insert.
		    checkForSpace(diff, currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal);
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
	    ret = cls.createInstance(key, prof);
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
		    checkForSpace(bytesize, currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal);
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
				 long currentTime,
				 long dateOfLastEntryToProject,
				 long dateOfLastEntryToJournal
				)
    {
	// Example: with a threshold of 192 MiB, 1 MiB extra and a 10,000-byte request, cleanup aims
	// for 192 MiB - 1 MiB - 10,000 bytes.
	if (bytesize_ + bytesize > cleanupThreshold_)
	{
	    freeSomeInvalidObjects(
				   cleanupThreshold_ - cleanupExtra_ - bytesize,
				   currentTime,
				   dateOfLastEntryToProject,
				   dateOfLastEntryToJournal
			  );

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
				 CacheableProfile prof,
				 int adminUserId,
				 long currentTime,
				 long dateOfLastEntryToProject,
				 long dateOfLastEntryToJournal
				)
    {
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
		checkForSpace(bytesize, currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal);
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

    public final long freeSomeInvalidObjects(
					     long tonumbytes,
					     long currentTime,
					     long dateOfLastEntryToProject,
					     long dateOfLastEntryToJournal
					    )
    {
	// The meter is always ended in finally, even if cleanup throws.
	long meter = Meter.mcacheFreeObjects.start();
	try
	{
	    return(data_.freeSomeInvalidObjects(tonumbytes, currentTime, dateOfLastEntryToProject,
						dateOfLastEntryToJournal));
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
				 long currentTime,
				 long dateOfLastEntryToProject,
				 long dateOfLastEntryToJournal
				)
    {
	data_.toAsciiArt(sb, currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal);
    }

    /**
     * @return CacheStats_ This is an extensive method.
     */
    public final CacheStats getStats()
    {
	return(getStats(false));
    }

    /**
     * @return CacheStats_
     * @param forDetails -- if true, this is more expensive and isn't usually caled except by interactive
     * screan that needs it.
     */
    public final CacheStats getStats(boolean forDetails)
    {
	CacheStats_ ret = new CacheStats_(forDetails);
	data_.getStats(ret);
	return(ret);
    }

    /**
     * @return CacheStats_
     * @param forDetails -- if true, this is more expensive and isn't usually caled except by interactive
     * screan that needs it.
     */
    public final static CacheStats getStats(MiniCache[] forCaches, boolean forDetails)
    {
	CacheStats_ ret = new CacheStats_(forDetails);
	for (MiniCache mc : forCaches)
	{
	    // Don't need a lock for this -- will be noticed since the hashmap has a lock
	    mc.data_.getStats(ret);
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
		bytesize_ += 36; // ^ DataList sizeOf
		ret = new DataList();
		put(key, ret);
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

	private final void put(CacheKey key, DataList list)
	{
	    try
	    {
		lock.enter_write();
		map.put(key, list);
	    }
	    finally
	    {
		lock.exit_write();
	    }
	}

	@Override
	public String toString()
	{
	    return(map.toString());
	}

	/**
	 * Pass one drops invalid locators and recounts bytesize_ from the survivors. Pass two evicts
	 * non-permanent locators, least recently accessed first, until the size is at or below
	 * tonumbytes. Returns only the bytes counted as dead in pass one.
	 */
	public final long freeSomeInvalidObjects(
						 long tonumbytes,
						 long currentTime,
						 long dateOfLastEntryToProject,
						 long dateOfLastEntryToJournal
						)
	{

	    long listsize = 0;
	    long hashsize = 0;
	    long deadsize = 0;

	    try
	    {
		// Need this lock to modify the list
		lock.enter_write();

		// Locators still in the cache, sorted by their lastaccess value.
		Map<PerishableLocator, CacheKey> locatorToKeySortedByLastAccess =
									  new TreeMap<PerishableLocator, CacheKey>();

		// Already under target: both passes are skipped, because the second pass test is false as
		// well.
		if (bytesize_ < tonumbytes)
		    Debug.cache.println(
					"MiniCache.freeSomeInvalidObjects: Nothing to do (" + bytesize_ + " < "
					+ tonumbytes + ")");
		else
		{
		    Debug.cache.println("First pass -- removing invalid objects");
		    // The recount starts from the hash's fixed overhead.
		    hashsize += FIXED_BYTESIZE;

		    Set<? extends Map.Entry<CacheKey, DataList>> entryset = map.entrySet();

		    // Deletes are done through the iterator, so they are safe here
		    Iterator<? extends Map.Entry<CacheKey, DataList>> hashiter = entryset.iterator();

		    while (hashiter.hasNext())
		    {
			Map.Entry<CacheKey, DataList> curentry = hashiter.next();
			DataList curlist = curentry.getValue();
			listsize = 0;

			try
			{
			    // Need a entry write in order to modify the list consistently,
			    // if no one else has this list, the addLocator methods will have
			    // to wait for us to get out.
			    curlist.lock.enter_write();
			    Iterator<PerishableLocator> i = curlist.list.iterator();
			    while (i.hasNext())
			    {
				PerishableLocator cur = i.next();
				if (!cur.isValid(currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal))
				{
				    // Ok, object does not return anything, which means the object expired or
				    // something else. Remove it from the list and throw it away.
				    i.remove();
				    deadsize += 12 + cur.bytesize(); // list entry overhead plus locator size
				}
				else
				{
				    // Stuff is still cacheable, count it up!
				    listsize += 12 + cur.bytesize();
				    locatorToKeySortedByLastAccess.put(cur, curentry.getKey());
				    // remember this so we can free remaining stuff as needct
				}
			    }
			}
			catch (VirtualMachineError e)
			{
			    Debug.err.println("Error while cleaning list in the cache.  See log for details.");
			    e.printStackTrace(Debug.log);
			    (new Throwable()).printStackTrace(Debug.log);
			    Debug.log.println("Playing it safe and throwing away the cache.");
			    ConfigurationManager.clearCaches();
			}
			catch (Throwable t)
			{
			    Debug.err.println(
					  "Exception while cleaning list in the cache. Cancelling cleanup for "
					  + curentry.getKey() + ".");
			    t.printStackTrace(Debug.err);
			    (new Throwable()).printStackTrace(Debug.err);
			}
			finally
			{
			    curlist.lock.exit_write();
			}
			if (listsize != 0)
			{
			    // A live list counts 20 bytes of its own, its entries, and 16 for its hash entry.
			    hashsize += 20 + listsize; // list overhead plus its entries
			    hashsize += INC_BYTESIZE;
			}
			else
			{
			    // A list with no valid locators is counted as dead and removed through the
			    // iterator.
			    deadsize += 20;
			    deadsize += INC_BYTESIZE;
			    hashiter.remove();
			}
		    }
		    Debug.cache.println(
				"Adjusting the cache size by adding "
				  + (deadsize + hashsize - bytesize_) + " bytes");
		    // Replaces the running total with the fresh recount.
		    bytesize_ = hashsize;
		}

		if (bytesize_ > tonumbytes)
		{
		    Debug.cache.println("Second pass -- removing objects by last access");
		    Iterator<? extends Map.Entry<PerishableLocator, CacheKey>> iter =
				     locatorToKeySortedByLastAccess.entrySet().iterator();

		    // TreeMap iteration runs in ascending last-access order, so the oldest entries go
		    // first.
		    while (iter.hasNext() && (bytesize_ > tonumbytes))
		    {
			Map.Entry<PerishableLocator, CacheKey> curentry = iter.next();
			PerishableLocator cur = curentry.getKey();
			CacheKey curkey = curentry.getValue();

			// Permanent locators are never evicted by this pass.
			if (!cur.isPermanent())
			    bytesize_ -= removeLocator(curkey, cur);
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
		ConfigurationManager.clearCaches();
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

	    return(deadsize); // freed up!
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
		if (list.list.remove(loc)) // sometimes, locator mayb e from a list that's now empty
		{
		    ret += 12 + loc.bytesize();
		    if (list.list.isEmpty())
		    {
			map.remove(curkey);
			ret += 20 + INC_BYTESIZE;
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
	public final void toAsciiArt(
				     StringBuilder sb,
				     long currentTime,
				     long dateOfLastEntryToProject,
				     long dateOfLastEntryToJournal
				    )
	{
	    try
	    {
		// Read lock around entire thing
		lock.enter_read();

		Set<? extends Map.Entry<CacheKey, DataList>> entryset = map.entrySet();
		Iterator<? extends Map.Entry<CacheKey, DataList>> hashiter = entryset.iterator();

		while (hashiter.hasNext())
		{
		    Map.Entry<CacheKey, DataList> curentry = hashiter.next();
		    DataList curlist = curentry.getValue();

		    sb.append(curentry.getKey() + " : ");

		    try
		    {
			// Shared lock so we don't read a list that's being added or deleted from
			// at the same time.
			curlist.lock.enter_read();

			Iterator<PerishableLocator> i = curlist.list.iterator();
			while (i.hasNext())
			{
			    PerishableLocator cur = i.next();
			    // Check for validity and replace '*' if not valid
			    if (!cur.isValid(currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal))
			    {
				sb.append("x");
			    }
			    else
			    {
				sb.append("*");
			    }
			}
		    }
		    catch (Throwable t)
		    {
			Debug.err.println("Exception while printing list in the cache.");
			t.printStackTrace(Debug.err);
		    }
		    finally
		    {
			curlist.lock.exit_read();
		    }
		    sb.append(NL);
		}
	    }
	    // This is a special case in case something goes really bad.
	    catch (VirtualMachineError e)
	    {
		Debug.err.println("Error while cleaning list in the cache.  See log for details.");
		e.printStackTrace(Debug.log);
		(new Throwable()).printStackTrace(Debug.log);
		Debug.log.println("Playing it safe and throwing away the cache.");
		ConfigurationManager.clearCaches();
	    }
	    catch (Throwable t)
	    {
		Debug.err.println("Exception while cleaning out the cache. Cancelling cleanup.");
		t.printStackTrace(Debug.err);
	    }

	    finally
	    {
		lock.exit_read();
	    }
	}

	/**
	 * Adds to the given stats based on us.
	 * 
	 * @param stats
	 */
	private final void getStats(CacheStats_ stats)
	{
	    try
	    {
		// In order to access the stuff below, must have the main read lock.
		lock.enter_read();

		Set<? extends Map.Entry<CacheKey, DataList>> entryset = map.entrySet();
		Iterator<? extends Map.Entry<CacheKey, DataList>> hashiter = entryset.iterator();

		while (hashiter.hasNext())
		{
		    Map.Entry<CacheKey, DataList> curentry = hashiter.next();

		    CacheKey key = curentry.getKey();
		    DataList curlist = curentry.getValue();

		    try
		    {
			// Shared lock so we don't read a list that's being added or deleted from
			// at the same time.
			curlist.lock.enter_read();

			Iterator<PerishableLocator> i = curlist.list.iterator();
			while (i.hasNext())
			{
			    PerishableLocator loc = i.next();
			    stats.include(key, loc);
			}
		    }
		    finally
		    {
			curlist.lock.exit_read();
		    }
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
