package tsi.cache;

public interface DiscardCachedObjectsRequest extends CacheRequestParameters {
	
	/**
	 * The target size of the cache in bytes.
	 */
	long getTargetCacheByteSize();
	
	/**
	 * Whether or not to remove least recently used objects.
	 */
	boolean removeLRUObjects();

	/**
	 * A size equal to the target counts as reached, so eviction stops at or below the target.
	 */
	default boolean targetByteSizeReached( final long current_byte_size ) {
		
		if ( current_byte_size <= getTargetCacheByteSize() ) {
			return true;
		}
		
		return false;
		
	}

}
