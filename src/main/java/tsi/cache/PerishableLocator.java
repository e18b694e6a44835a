package tsi.cache;

import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.CacheableProfile;
import com.bralatix.sdk.util.log.Debug;

/**
 * A class that encapsulates a reference to an indirection object. We maintain information about this
 * reference such as creation date and last access date, as wel has permission if this data can perish at some
 * future date OR if this data is still valid after the entry to the project or journal.
 * 
 * We also handle memory stats here since this is encapsulated from the rest.
 */
class PerishableLocator implements Comparable<PerishableLocator>
{

    /** An upper size to use per Perishable Locator */
    public static final int FIXED_BYTESIZE = 50;

    /** references to the actual data -- cast to the appropriate class familly */
    private IndirectRef ref_;

    /** The unique identifier for the class type. */
    private int classid_;

    /** The date and time this locator was created in the cache */
    private long creation_;

    /** The date and time this locator was last accessed */
    private long lastaccess_;

    /** The date and time this will expire! */
    private long expiration_;

    /** False if after entry to the journal, expire this entry from the cache automatically */
    private boolean validAfterEntryToJournal_;

    /** False if after entry to the project, expire this entry from the cache automatically */
    private boolean validAfterEntryToProject_;

    /**
     * # bytes we used in this cache for this object, including the fixed locator overhead.
     */
    private long bytesize_;

    /** true if the contained object should never be removed from the lists. */
    private boolean isPermanent_ = false;

    /**
     * Whoever calls this decides if the lifetimes apply to project or journal eentry! MAKE SURE YOU USE DATA
     * FROM THE CORRECT PROJECT THAT MATCHES WHERE THE DATA CAME FROM!
     */
    private void updateStats(CacheableObject obj, CacheableProfile prof, long currentTime, long bytesize)
    {

	// A soft reference lets the garbage collector reclaim the object under memory pressure. After
	// that, isValid returns false.
	if (prof.getUseSoftReferences())
	{
	    ref_ = new SoftRef<CacheableObject>(obj);
	}
	else
	{
	    ref_ = new HardRef<CacheableObject>(obj);
	}

	isPermanent_ = prof.isPermanent();

	creation_ = currentTime;
	lastaccess_ = currentTime;
	long life = prof.getMaxLifetimeMilliseconds();
	// Example: a lifetime of 60000 at time 1000 expires at 61000. A negative lifetime never
	// expires.
	if (life < 0)
	{
	    // A negative lifetime means the object never expires.
	    expiration_ = Long.MAX_VALUE;
	}
	else
	{
	    expiration_ = currentTime + life;
	}

	// The stored size always includes the 50-byte locator overhead.
	bytesize_ = bytesize + FIXED_BYTESIZE;

	validAfterEntryToProject_ = prof.getValidAfterEntryAddedToProject();
	validAfterEntryToJournal_ = prof.getValidAfterEntryAddedToJournal();
    }

    public boolean isPermanent()
    {
	return(isPermanent_);
    }

    public PerishableLocator(CacheableClass cls, CacheableProfile prof, CacheableObject obj, long currentTime,
				     long bytesize)
    {
	classid_ = cls.getClassId();
	updateStats(obj, prof, currentTime, bytesize);

    }

    /**
     * Accepts a new object and resets all stats
     * 
     * @param obj Object to keep track of
     */
    public final synchronized void updateObject(CacheableClass cls, CacheableProfile prof, CacheableObject obj,
							long currentTime, long bytesize)
    {
	updateStats(obj, prof, currentTime, bytesize);
    }

    /**
     * Removes the underlying object. The locator stays in the list and expires normally.
     */
    public final synchronized void killObject()
    {
	// The locator stays in its list and is counted at overhead only. It becomes invalid because
	// ref_ is null.
	ref_ = null;
	bytesize_ = FIXED_BYTESIZE;
    }

    /**
     * Similar to getObject, but if the object is NOT valid, this will return null. This is used by
     * getOrLoad, where if it's not there, we should reload it.
     */
    public final CacheableObject getObjectIfValid(long currentTime, long dateOfLastEntryToProject,
						      long dateOfLastEntryToJournal)
    {
	if (isValid(currentTime, dateOfLastEntryToProject, dateOfLastEntryToJournal))
	{
	    return(getObject(currentTime));
	}
	else
	{
	    return(null);
	}

    }

    /**
     * getObjectIfValid with the times taken from the given request parameters.
     */
    public final CacheableObject getObjectIfValid(CacheRequestParameters params)
    {
	return(isValid(params) ? getObject(params) : null);
    }

    /**
     * getObject with the current time of the given request parameters (-1 when they have none).
     */
    public final CacheableObject getObject(CacheRequestParameters params)
    {
	return(getObject(params.getCurrentDateTime()));
    }

    /**
     * isValid with the times taken from the given request parameters. A locator carries no project
     * id, so the journal-wide last entry date stands for the project's as well; a missing date
     * counts as -1.
     */
    public final boolean isValid(CacheRequestParameters params)
    {
	java.util.Date last = params.getDateOfLastEntry();
	long lastEntry = (last == null ? -1 : last.getTime());
	return(isValid(params.getCurrentDateTime(), lastEntry, lastEntry));
    }

    /**
     * Returns the actual object without regard to validity. Updates lastAccess and can return null if
     * the object was reclaimed by the garbage collector.
     * 
     * @param currentTime The current time, stored as the last access. If -1, the access time is not updated.
     */
    public final CacheableObject getObject(long currentTime)
    {
	if (currentTime != -1)
	{
	    // Only then we can set the time.
	    lastaccess_ = currentTime;
	}
	// Null when killed or reclaimed.
	return((CacheableObject) (ref_ == null ? null : ref_.get()));
    }

    /**
     * Returns true if this object has valid data.
     * 
     * @return boolean True if object is valid, false if not or if underlying contents are gone.
     */
    public final boolean isValid(long currentTime, long dateOfLastEntryToProject, long dateOfLastEntryToJournal)
    {
	try
	{
	    if (ref_ != null && ref_.get() == null)
	    {
		Debug.cache.println("    **** Object was removed by the garbage collector ****");
	    }

	    // Valid only if the object is held, not past expiration, and created no earlier than the
	    // last entry for each scope that it does not survive. Example: created at 100, last
	    // project entry at 150, not valid after project entry → invalid.
	    return(ref_ != null && ref_.get() != null && currentTime <= expiration_
		     && (validAfterEntryToProject_ || creation_ >= dateOfLastEntryToProject)
		     && (validAfterEntryToJournal_ || creation_ >= dateOfLastEntryToJournal));
	}
	catch (NullPointerException e)
	{
	    return(false);
	}
    }

    public final boolean locates(CacheableClass cls)
    {
	return(classid_ == cls.getClassId());
    }

    public final long bytesize()
    {
	// Purge the dead!
	// If I had a reference but now I don't, release the memory
	if (ref_ != null && ref_.get() == null)
	{
	    ref_ = null;
	    bytesize_ = FIXED_BYTESIZE;
	}
	return(bytesize_);
    }

    /**
     * @return The last time this object was accessed.
     */
    public final long lastAccess()
    {
	return(lastaccess_);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     * @param other Some other PerishableLocator to compare to
     * @return -1 if lastaccess_ < other.lastaccess_ +1 if lastaccess_ > other.lastaccess_ 0 if both
     * lastaccess_ == other.lastaccess_
     */
    @Override
    public int compareTo(PerishableLocator other)
    {
	// Orders by last access, oldest first, which the eviction pass relies on.
	return(lastaccess_ < other.lastaccess_ ? -1 : (lastaccess_ == other.lastaccess_ ? 0 : 1));
    }
}
