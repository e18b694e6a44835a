package tsi.cache;

import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import tsi.util.ReaderWriterLock;

/**
 * Manages a collection of various cachable objects of the same key value.
 *
 */
final class DataList {
	
	/**
	 * What removeLocator did: nothing, removed the locator, or removed the last locator of the list.
	 */
	enum LocatorRemovalResult { NOT_REMOVED, REMOVED, REMOVED_AND_EMPTY }
	
	/**
	 * Fixed per-list overhead and per-entry overhead in bytes, added to each locator's own
	 * bytesize when estimating memory use.
	 */
	public static final int FIXED_BYTESIZE = 16 + 4;
	public static final int INC_BYTESIZE = 8 + 4;
	
	private final ReaderWriterLock lock = ReaderWriterLock.createInstance();
	private final LinkedList< PerishableLocator > list = new LinkedList<>();
	
	/**
	 * @return The first locator that locates the given class, or null if there is none. This may represent a permanent object, or a temporary one.
	 */
	public final PerishableLocator getLocator( final CacheableClass cls ) {
		
		lock.enter_read();
		
		try {
			
			for ( final PerishableLocator cur : list ) {
				if ( cur.locates( cls ) ) {
					return cur;
				}
			}
			
			return null;
			
		} finally {
			lock.exit_read();
		}
		
	}
	
	/**
	 * Add the given locator to the front of this list.
	 */
	public final void putLocator( final PerishableLocator locator ) {
		
		lock.enter_write();
		
		try {
			
			// Newer locators go first, so getLocator returns the most recently added match for a
			// class.
			list.addFirst( locator );
			
		} finally {
			lock.exit_write();
		}
		
	}
	
	/**
	 * Includes every locator of this list in the given details under the given key.
	 */
	public final void getDetails( final CacheKey key, final CacheDetails_ stats ) {
		
		lock.enter_read();
		
		try {
			
			for ( final PerishableLocator loc : list ) {
				stats.include( key, loc );
			}
			
		} finally {
			lock.exit_read();
		}
	}
	
	/**
	 * Removes the given locator from this list, reporting whether it was removed and whether the list is now empty.
	 */
	public LocatorRemovalResult removeLocator( final PerishableLocator loc ) {

		lock.enter_write();
		
		try {
			
			// Only the first equal entry is removed; REMOVED_AND_EMPTY lets the caller drop the
			// now empty list.
			if ( list.remove( loc ) ) {
				
				if ( list.isEmpty() ) {
					return LocatorRemovalResult.REMOVED_AND_EMPTY;
				}
				
				return LocatorRemovalResult.REMOVED;
				
			}

			return LocatorRemovalResult.NOT_REMOVED;
			
		} finally {
			lock.exit_write();
		} 
		
	}
	
	/**
	 * Rebuilds this list's accounting under the write lock: valid locators stay and their size is
	 * summed, invalid ones are unlinked and counted as freed. For example, with an INC_BYTESIZE of
	 * 12, keeping locators of 100 and 50 bytes gives 174. Impermanent survivors are recorded with
	 * their key so the caller can weigh them for further eviction.
	 */
	public final DiscardObjectsFromListResult discardObjects( final DiscardCachedObjectsRequest params, final CacheKey key, final Map<PerishableLocator, CacheKey> remaining_impermanent_locators ) {
		
		long list_bytesize = 0L;
		long total_freed_bytes = 0L;
		int evictions = 0;
		
		lock.enter_write();
		
		try {
			
			final Iterator< PerishableLocator > locators = list.iterator();
			
			while ( locators.hasNext() ) {
				
				final PerishableLocator locator = locators.next();
				
				if ( locator.isValid( params ) ) {

					// the purpose of keeping track of the list bytesize is to get a count of the bytes in use by the memory cache held by this list.
					
					list_bytesize += INC_BYTESIZE + locator.bytesize();
					
					if ( ! locator.isPermanent() ) {
						remaining_impermanent_locators.put( locator, key );
					}
					
				} else {
				
					// Removal goes through the iterator, since removing from the list directly
					// during iteration would fail on the next step.
					locators.remove();						
				
					total_freed_bytes += INC_BYTESIZE + locator.bytesize();
					evictions++;
					
				}
				
			}
			
		} catch ( final Error problem ) {
			Debug.logSevere( problem, "Encountered an unexpected error while attempting to clean up a cache list" );
			throw problem;
			
		} catch ( final Exception problem ) {
			Debug.logSevere( problem, "Encountered an unexpected Exception while attempting to clean up a cache list" );
			
		} finally {
			lock.exit_write();
		}
		
		return new DiscardObjectsFromListResult( list_bytesize, total_freed_bytes, evictions );
		
	}
	
	/**
	 * Appends one character per locator of this list: * if the locator is valid under the given parameters, x otherwise.
	 */
	public final void toAsciiArt( final StringBuilder sb, final CacheRequestParameters params ) {
		
		lock.enter_read();
		
		try {
			
			for ( final PerishableLocator locator : list ) {
				
				if ( locator.isValid( params ) ) {
					sb.append( "*" );
				} else {
					sb.append( "x" );
				}
				
			}
			
		} finally {
			lock.exit_read();
		}
		
	}
	
}
