/*
 * Serves journal data through a Guava loading cache keyed by journal info and filled by the loader
 * each subclass supplies. getJournalData unwraps load failures to their root cause, so callers see
 * an IOException or runtime exception instead of cache wrapper exceptions. clearCache empties the
 * cache and announces it with an event.
 */
package core.traction.journal.atom.data;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheStats;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.TractionRuntimeException;

import core.traction.journal.admin.JournalInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;

import tsi.admin.ServerAdmin;

public abstract class CachingJournalDataService<J extends JournalInfo<J>, D extends JournalData<J>, A>
    implements JournalDataService<J, D, A> {

  private final LoadingCache<J, D> cache;

  protected CachingJournalDataService(CacheLoader<J, D> loader) {
    // recordStats is required, or the stats exposed below would stay at zero.
    cache = CacheBuilder.newBuilder()
        .recordStats()
        .build(loader);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final D getJournalData(J journalInfo) throws IOException {
    try {
      return cache.get(journalInfo);

    } catch (Exception e) {
      // Next get the non-"null" root cause.
      Throwable rootCause = ExceptionUtils.getRootCause(e);
      // getRootCause yields null when e has no cause, so e itself is used.
      if (rootCause == null) {
        rootCause = e;
      }

      if (rootCause instanceof RuntimeException) {
        throw (RuntimeException) rootCause;

      } else if (rootCause instanceof IOException) {
        throw (IOException) rootCause;

      } else {
        // Checked causes other than IOException are wrapped in an unchecked exception.
        throw new TractionRuntimeException(rootCause);
      }
    }
  }

  public final Supplier<CacheStats> getCacheStatsProvider() {
    // The lambda reads the stats at each call, so callers get current counts.
    return () -> cache.stats();
  }
  
  public final void clearCache() {
    cache.invalidateAll();
    ServerAdmin.events.post(new JournalDataServiceCachesClearedEvent());
  }

  protected final Iterable<D> getAllCachedJournalDatas() {
    // Copies only entries already loaded, so callers can iterate while the cache changes.
    return new ArrayList<>(cache.asMap().values());
  }
}
