/*
 * Keeps journal record data keyed by fqid in a Guava cache whose soft values, size limit and
 * access expiry come from the supplied parameters. add stores the data that an entry creates for
 * caching, and get returns it, or null when it is absent or has been evicted. remove invalidates
 * one key and clear invalidates all of them. The stats report the number of entries held when they
 * are queried and the sum of their approximate sizes.
 */
package tsi;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bralatix.sdk.util.cache.CacheParameters;
import com.bralatix.sdk.util.cache.CacheStats;

import java.time.Duration;
import java.util.Map;

public final class GuavaCacheJournalEntryDataCache implements JournalEntryDataCache {

    private final Cache<Long, BasicJournalRecordData> data;

    private static final Cache<Long, BasicJournalRecordData> createGuavaCache( CacheParameters suggestedParams ) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if (suggestedParams.shouldUseSoftEntries()) {
            builder = builder.softValues();
        }

        long maxEntries = suggestedParams.getMaximumSizeEntries();
        // A zero or negative maximum leaves the cache unbounded by entry count.
        if ( maxEntries > 0 ) {
            builder = builder.maximumSize(maxEntries);
        }

        Duration expireAfterAccessDuration = suggestedParams.getLifetimeAfterLastAccess();
        // Expiry applies only to a non-null duration of at least one whole second, so a 500 ms
        // duration has getSeconds() of 0 and is ignored.
        if ((expireAfterAccessDuration != null) && (expireAfterAccessDuration.getSeconds() > 0)) {
            builder = builder.expireAfterAccess(expireAfterAccessDuration);
        }

        return builder.recordStats().build();
    }

    public GuavaCacheJournalEntryDataCache( CacheParameters suggestedParams ) { this.data = createGuavaCache(suggestedParams); }

    @Override
    public final void add( entry msg ) {
        // A second add for the same fqid replaces the earlier data.
        data.put(msg.getFqid(), msg.createDataForCache());
    }

    @Override
    public final void remove( long fqid ) {
        data.invalidate(fqid);
    }

    @Override
    public final BasicJournalRecordData get(long fqid ) { return data.getIfPresent(fqid); }

    @Override
    public final void clear() {
        data.invalidateAll();
    }

    @Override
    public final CacheStats getCacheStats() {
        // One type: the cached journal record data, counted and sized from the entries held now.
        final String type = BasicJournalRecordData.class.getName();
        return new CacheStats() {
            @Override public String[] getTypes() { return new String[] { type }; }
            @Override public long getNumObjects(String t) { return type.equals(t) ? getTotalObjects() : 0L; }
            @Override public long getNumBytes(String t) { return type.equals(t) ? getTotalBytes() : 0L; }
            @Override public Map<String, String> getDetails(String t) { return null; }
            @Override public long getTotalObjects() { return data.size(); }
            @Override public long getTotalBytes() {
                long bytes = 0L;
                // Each call walks the live map view again, so the cost grows with the number of
                // entries.
                for (BasicJournalRecordData d : data.asMap().values()) {
                    bytes += d.getApproximateByteSize();
                }
                return bytes;
            }
        };
    }

}
