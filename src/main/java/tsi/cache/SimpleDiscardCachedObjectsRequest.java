package tsi.cache;

import java.util.Date;

/**
 * A discard request frozen at one moment: the target cache size in bytes and whether least recently
 * used objects may go as well as invalid ones. Dates are answered as by SimpleCacheRequestParameters.
 */
public class SimpleDiscardCachedObjectsRequest extends SimpleCacheRequestParameters
    implements DiscardCachedObjectsRequest
{
    public static final SimpleDiscardCachedObjectsRequest createInstance(long targetByteSize, boolean removeLRU)
    {
        return createInstance(targetByteSize, removeLRU, new Date());
    }
    public static final SimpleDiscardCachedObjectsRequest createInstance(long targetByteSize, boolean removeLRU, Date now)
    {
        return new SimpleDiscardCachedObjectsRequest(targetByteSize, removeLRU, now);
    }
    
    private final long targetByteSize;
    private final boolean removeLRU;
    
    public SimpleDiscardCachedObjectsRequest(long targetByteSize, boolean removeLRU, Date now)
    {
        super(now);
        this.targetByteSize = targetByteSize;
        this.removeLRU = removeLRU;
    }

    @Override public final long getTargetCacheByteSize()
    {
        return targetByteSize;
    }
    @Override public final boolean removeLRUObjects()
    {
        return removeLRU;
    }
}
