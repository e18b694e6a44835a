package tsi;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bralatix.sdk.util.cache.CacheParameters;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.cache.GuavaCacheStats;

import java.time.Duration;

public final class GuavaCacheJournalEntryDataCache implements JournalEntryDataCache {

    private final Cache<Long, BasicJournalRecordData> data;

    private static final Cache<Long, BasicJournalRecordData> createGuavaCache( CacheParameters suggestedParams ) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        // Soft values let the garbage collector drop entries under memory pressure.
        if (suggestedParams.shouldUseSoftEntries()) {
            builder = builder.softValues();
        }

        long maxEntries = suggestedParams.getMaximumSizeEntries();
        // A zero or negative maximum means the size is unbounded.
        if ( maxEntries > 0 ) {
            builder = builder.maximumSize(maxEntries);
        }

        Duration expireAfterAccessDuration = suggestedParams.getLifetimeAfterLastAccess();
        // A null or sub-second duration disables access-based expiry.
        if ((expireAfterAccessDuration != null) && (expireAfterAccessDuration.getSeconds() > 0)) {
            builder = builder.expireAfterAccess(expireAfterAccessDuration);
        }

        // Stats recording is turned on so getCacheStats reports real counts.
        return builder.recordStats().build();
    }

    public GuavaCacheJournalEntryDataCache( CacheParameters suggestedParams ) { this.data = createGuavaCache(suggestedParams); }

    @Override
    public final void add( entry msg ) {
        // Keyed by fqid; adding the same fqid again replaces the earlier data.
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
    public final CacheStats getCacheStats() { return new GuavaCacheStats( data::stats ); }

}
