/*
 * Defines a cache of journal record data keyed by fqid, filled from entries and able to report its
 * own statistics.
 */
package tsi;

import com.bralatix.sdk.util.cache.CacheStats;

public interface JournalEntryDataCache {

    public void add(entry msg);

    public void remove( long fqid );

    public BasicJournalRecordData get( long fqid );

    public void clear();

    public CacheStats getCacheStats();

}
