/*
 * Supplies the dates a cache consults for one request. The current date is fixed at construction,
 * while the journal's last entry date is read from Engine on every call. A discard request is
 * built by wrapping a SimpleDiscardCachedObjectsRequest in an inner adapter. The adapter answers
 * date questions by calling back into this object, and answers size or LRU questions from the
 * wrapped request.
 */
package tsi.cache;

import core.traction.Engine;

import java.util.Date;

public class SimpleCacheRequestParameters implements CacheRequestParameters
{
    /**
     * Gives a discard request this object's fixed current date and live journal dates, while
     * keeping the wrapped request's target size and LRU flag.
     */
    private final class AsDiscardCacheRequestParameters implements DiscardCachedObjectsRequest
    {
        private final DiscardCachedObjectsRequest discardRequest;
        
        private AsDiscardCacheRequestParameters (DiscardCachedObjectsRequest discardRequest)
        {
            this.discardRequest = discardRequest;
        }

        @Override public final Date getCurrentDate()
        {
            return SimpleCacheRequestParameters.this.getCurrentDate();
        }
        @Override public final Date getDateOfLastEntryInProject(int projectId)
        {
            return SimpleCacheRequestParameters.this.getDateOfLastEntryInProject(projectId);
        }
        @Override public final Date getDateOfLastEntry()
        {
            return SimpleCacheRequestParameters.this.getDateOfLastEntry();
        }
        /**
         * Asking a discard request for another one returns a fresh adapter from the outer object,
         * still bound to the same current date.
         */
        @Override public final DiscardCachedObjectsRequest getDiscardCachedObjectsRequest(
                long targetByteSize, boolean removeLRU)
        {
            return SimpleCacheRequestParameters.this.getDiscardCachedObjectsRequest(targetByteSize, removeLRU);
        }
        @Override public final long getTargetCacheByteSize()
        {
            return discardRequest.getTargetCacheByteSize();
        }
        @Override public final boolean removeLRUObjects()
        {
            return discardRequest.removeLRUObjects();
        }
    }
    
    /**
     * Captures the clock at this call; getCurrentDate then keeps returning that same Date object.
     */
    public static final SimpleCacheRequestParameters createInstance()
    {
        return createInstance(new Date());
    }
    public static final SimpleCacheRequestParameters createInstance(long currentTime)
    {
        return createInstance(new Date(currentTime));
    }
    public static final SimpleCacheRequestParameters createInstance(Date now)
    {
        return new SimpleCacheRequestParameters(now);
    }
    
    private final Date now;
    
    public SimpleCacheRequestParameters(Date now)
    {
        this.now = now;
    }

    @Override public final Date getCurrentDate()
    {
        return now;
    }
    /**
     * The project ID is ignored; every project reports the journal-wide last entry date.
     */
    @Override public final Date getDateOfLastEntryInProject(int projectId)
    {
        return getDateOfLastEntry();
    }
    @Override public final Date getDateOfLastEntry()
    {
        return Engine.journal.getLastEntryDate();
    }
    @Override
    public DiscardCachedObjectsRequest getDiscardCachedObjectsRequest(long targetByteSize, boolean removeLRU)
    {
        // The same current date is handed to the wrapped request, so both views agree on the time.
        return new AsDiscardCacheRequestParameters(
                SimpleDiscardCachedObjectsRequest.createInstance(targetByteSize, removeLRU, now));
    }
}
