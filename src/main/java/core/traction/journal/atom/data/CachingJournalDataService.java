/*
 * Wraps a Guava LoadingCache so each journal info key is loaded once through the CacheLoader a
 * subclass passes in, then served from memory. Lookups unwrap loader failures back to their root
 * cause. Clearing the cache also posts a JournalDataServiceCachesClearedEvent through the engine.
 */
package core.traction.journal.atom.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.TractionRuntimeException;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;

public abstract class CachingJournalDataService<J extends JournalInfo<J>, D extends JournalData<J>, A>
implements JournalDataService<J,D,A>{
	
	private final LoadingCache<J,D> cache;
	
	protected CachingJournalDataService(CacheLoader<J,D> loader){
		this.cache=CacheBuilder.newBuilder().recordStats().build(loader);
		
	}
	
	@Override
	public final D getJournalData(J journalInfo) throws IOException{
		try{
			return cache.get(journalInfo);
		} catch(Exception e){
			// Guava wraps loader failures, so the deepest cause is rethrown: runtime and IO errors
			// keep their type, and any other checked cause becomes a TractionRuntimeException.
			Throwable rootCause = ExceptionUtils.getRootCause(e);
			if (rootCause==null){
				rootCause=e;
			}
			if (rootCause instanceof RuntimeException){
				throw (RuntimeException)rootCause;
			} else if (rootCause instanceof IOException){
				throw (IOException)rootCause;
			} else {
				throw new TractionRuntimeException(rootCause);
			}
		}
	}
	
	public final Supplier<CacheStats> getCacheStatsProvider(){
		return ((Cache<J,D>)cache)::stats;
	}
	
	public final void clearCache(){
		cache.invalidateAll();
		Engine.events.post(new JournalDataServiceCachesClearedEvent());
	}
	
	protected final Iterable<D> getAllCachedJournalDatas(){
		// Copies the values into a new list so callers iterate a snapshot rather than the cache's
		// live map view.
		return new ArrayList<>(cache.asMap().values());
	}

	
}
