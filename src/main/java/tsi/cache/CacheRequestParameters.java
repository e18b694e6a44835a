/*
 * Supplies the current date and the entry dates that a cache uses to judge its entries, and builds
 * default expiry checks on getCurrentDate. When the current date is null or unknown, both checks
 * report not expired.
 */
package tsi.cache;

import java.util.Date;

public interface CacheRequestParameters
{
    public Date getCurrentDate();
    
    /**
     * Returns -1 when no current date is known. A date before 1970 also gives a negative value,
     * which isExpired(long) then treats as unknown.
     */
    public default long getCurrentDateTime()
    {
        Date now = getCurrentDate();
        if (null == now)
        {
            return -1;
        }
        else
        {
            return now.getTime();
        }
    }
    
    public Date getDateOfLastEntryInProject(final int projectId);
    
    public Date getDateOfLastEntry();
    
    public default boolean isExpired(final Date cacheEntryExpiration)
    {
        if (null == cacheEntryExpiration)
        {
            return false;
        }
        
        final Date now = getCurrentDate();
        if (null == now)
        {
            return false;
        }
        
        // The test is strictly after, so an entry expiring exactly now is still live.
        if (now.after(cacheEntryExpiration))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public default boolean isExpired(final long cacheEntryExpirationTime)
    {
        // A negative expiration means none. An expiration of 1000 is expired at now 1001 but not
        // at 1000, and an expiration of 0 is expired at any positive time.
        if (0 > cacheEntryExpirationTime)
        {
            return false;
        }
        
        final long now = getCurrentDateTime();
        if (0 > now)
        {
            return false;
        }
        
        if (now > cacheEntryExpirationTime)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public DiscardCachedObjectsRequest getDiscardCachedObjectsRequest(final long toNumBytes,
                                                                      final boolean includeValid);
}
