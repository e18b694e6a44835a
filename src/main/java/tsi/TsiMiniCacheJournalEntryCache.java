/*
 * Caches journal entry data in a MiniCache, keyed by each entry's fqid. add wraps the entry's
 * BasicJournalRecordData so the cache can read its approximate size, get reads with getNoLoad and
 * unwraps, and remove expires the key. Data enters only through add: the cacheable class cannot
 * create instances and its save just returns true, so a miss in get returns null instead of
 * loading anything.
 */
package tsi;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheParameters;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.cache.DefaultCacheKey;

import java.util.Date;

import tsi.admin.AdminRecord;
import tsi.cache.CacheRequestParameters;
import tsi.cache.CacheableClass;
import tsi.cache.DiscardCachedObjectsRequest;
import tsi.cache.MiniCache;
import tsi.cache.SimpleDiscardCachedObjectsRequest;

final class TsiMiniCacheJournalEntryCache implements JournalEntryDataCache
{
  /**
   * Both last-entry dates return the journal-wide date from tsiDb.Meta, so projectId has no
   * effect, and the current date is taken fresh on each call.
   */
  private static final CacheRequestParameters TSIDB_CACHE_REQUEST_PARAMETERS =
    new CacheRequestParameters()
    {
      @Override
      public final Date getCurrentDate()
      {
        return new Date();
      }

      @Override
      public final Date getDateOfLastEntryInProject(int projectId)
      {
        return tsiDb.Meta.getLastEntryDate();
      }

      @Override
      public final Date getDateOfLastEntry()
      {
        return tsiDb.Meta.getLastEntryDate();
      }

      @Override
      public final DiscardCachedObjectsRequest getDiscardCachedObjectsRequest(long targetByteSize, boolean removeLRU)
      {
        return SimpleDiscardCachedObjectsRequest.createInstance(targetByteSize, removeLRU);
      }
    };
  
  private final MiniCache mc;
  private final BasicJournalRecordDataCacheableClass cls;
  
  private static final class BasicJournalRecordDataWrapper implements CacheableObject
  {
    private final BasicJournalRecordData obj;
    
    private BasicJournalRecordDataWrapper(final BasicJournalRecordData obj)
    {
      super();
      this.obj = obj;
    }
    
    @Override
    public final long bytesize()
    {
      return obj.getApproximateByteSize();
    }
  }
  
  /**
   * createInstance throws and saveInstance stores nothing, which fits because get uses getNoLoad
   * and the wrapped data is handed in by add.
   */
  private static final class BasicJournalRecordDataCacheableClass extends CacheableClass
  {
    public BasicJournalRecordDataCacheableClass(final String name)
    {
      super(name);
    }

    @Override
    protected final void onLoadInstance(final GetProperty properties)
    {
    }

    @Override
    public final CacheableObject createInstance(final CacheKey key)
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public final boolean saveInstance(final CacheableObject obj,
                                      final CacheKey key,
                                      final AdminRecord rec,
                                      final int adminUserId)
    {
      return true;
    }
  }
  
  private static final CacheKey getKey(long fqid)
  {
    return new DefaultCacheKey<Long>(Long.valueOf(fqid));
  }
  
  public TsiMiniCacheJournalEntryCache(final CacheParameters suggestedParams)
  {
    super();
    mc = new MiniCache("jouralEntryData", "journal entry data cache");
    cls = new BasicJournalRecordDataCacheableClass("BasicJournalRecordData");
    
    cls.setUseSoftReferences(suggestedParams.shouldUseSoftEntries());
    // The cleanup threshold is 80% of the suggested maximum, truncated to a long: a
    // 100,000,000-byte maximum gives 80,000,000.
    mc.setCleanupThreshold((long)(0.8 * suggestedParams.getMaximumSizeBytes()));
  }
  
  @Override
  public final void add(final entry msg)
  {
    BasicJournalRecordData object = msg.createDataForCache();
    long fqid = msg.getFqid();
    mc.putAndSave(new BasicJournalRecordDataWrapper(object),
                  null,
                  cls,
                  getKey(fqid),
                  -1,
                  TSIDB_CACHE_REQUEST_PARAMETERS);
  }
  
  @Override
  public final void remove(long fqid)
  {
    mc.expire(cls, getKey(fqid));
  }
  
  @Override
  public final BasicJournalRecordData get(long fqid)
  {
    // The cast holds because add is the only place this class puts objects into mc, and it always
    // stores this wrapper.
    BasicJournalRecordDataWrapper cached = (BasicJournalRecordDataWrapper)
      mc.getNoLoad(cls, getKey(fqid), TSIDB_CACHE_REQUEST_PARAMETERS);
    if (cached == null) return null;
    return cached.obj;
  }
  
  @Override
  public final void clear()
  {
    mc.clear();
  }
  
  @Override
  public final CacheStats getCacheStats()
  {
    return mc.getCacheStats();
  }
}
