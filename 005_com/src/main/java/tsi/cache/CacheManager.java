/*
 * Routes cache operations for cacheable profiles to one of three static MiniCache instances,
 * picked in getMiniCache by each profile's container type. Operations on whole caches (details,
 * clearing, discarding, ascii rendering and JMX registration) are fanned out over all three. Each
 * get or save call builds fresh request parameters, and getOrLoad and putAndSave are timed with
 * meters. Size limits are derived from the server's configured max heap and runtime cache
 * percentage. They are pushed to the general and critical caches but not to the principal metadata
 * cache, which bytesize also leaves out.
 */
package tsi.cache;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.cache.CacheDetails;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.atom.data.ServerDataInterpreter;

import java.util.Date;

import tsi.admin.AdminRecord;
import tsi.admin.ServerAdmin;

public class CacheManager
{
    /**
     * Default destination for any profile whose container type is neither SERVER_CRITICAL nor
     * PRINCIPAL_METADATA.
     */
    private static final MiniCache serverCache =
        new MiniCache("s", "Server cache");

    private static final MiniCache serverCriticalCache =
        new MiniCache("sc",
                      "Server Critical cache (only cleared when absolutely necessary)");
    
    /**
     * Cleared whenever the two-argument clearServerCaches is asked to clear the critical cache,
     * because its flag is reused for this cache.
     */
    private static final MiniCache principalMetadataCache =
        new MiniCache("pm", "Principal Metadata cache");
    
    /**
     * Exposes the stats display of each of the three caches through the given JMX registry, in
     * field order.
     */
    public static final class MBeans extends JmxBeanProvider
    {
        @Override
        public void registerJmxBeans(JmxRegistry registry)
        {
            serverCache.getCacheStatsDisplay().register(registry);
            serverCriticalCache.getCacheStatsDisplay().register(registry);
            principalMetadataCache.getCacheStatsDisplay().register(registry);
        }
    }

    public static CacheDetails getDetails()
    {
        return getDetails(false);
    }

    /**
     * Passes the three caches as one array, so details are gathered in the order general,
     * critical, principal metadata.
     */
    public static CacheDetails getDetails(boolean forDetails)
    {
        return MiniCache.getDetails(new MiniCache[]{serverCache, serverCriticalCache, principalMetadataCache}, forDetails);
    }

    /**
     * The critical flag also drives the principal metadata cache. Clearing critical entries
     * therefore always clears principal metadata too, and keeping them keeps it.
     */
    public static  void clearServerCaches(boolean clearGeneral, boolean clearCritical)
    {
        clearServerCaches(clearGeneral, clearCritical, clearCritical);
    }

    /**
     * Clears in the order general, principal metadata, critical. Each flag acts on its own, so any
     * combination is allowed, including none.
     */
    public static void clearServerCaches(boolean clearGeneral,
                                         boolean clearCritical,
                                         boolean clearGuid)
    {
        if (clearGeneral)
        {
            clearServerGeneralCache();
        }
        
        if (clearGuid)
        {
            clearGuidCache();
        }
        
        if (clearCritical)
        {
            clearServerCriticalCache();
        }
    }

    private static void clearServerGeneralCache()
    {
        // All three clear methods time under the same flush_server stat, so its figures mix the
        // three caches. The finally block closes the timing even if clear throws.
        long time = Stats.flush_server.enter();
        try
        {
            Debug.log.println("Clearing general server cache...");
            serverCache.clear();
            Debug.log.println("General server cache clear done.");
        }
        finally
        {
            Stats.flush_server.exit(time);
        }
    }

    private static void clearServerCriticalCache()
    {
        long time = Stats.flush_server.enter();
        try
        {
            Debug.log.println("Clearing critical server cache...");
            serverCriticalCache.clear();
            Debug.log.println("Critical server cache clear done.");
        }
        finally
        {
            Stats.flush_server.exit(time);
        }
    }

    private static void clearGuidCache()
    {
        long time = Stats.flush_server.enter();
        try
        {
            Debug.log.println("Clearing principal metadata cache...");
            principalMetadataCache.clear();
            Debug.log.println("Principal metadata cache clear done.");
        }
        finally
        {
            Stats.flush_server.exit(time);
        }
    }

    /**
     * Threshold is max heap times the configured percentage, and extra is 5% of that threshold.
     * Example: a 1024 MB heap is 1,073,741,824 bytes; at 25% the threshold is 268,435,456, and the
     * extra is 268,435,456 × 0.05 = 13,421,772.8, truncated by the cast to 13,421,772.
     */
    public static final void updateRuntimeCacheSize()
    {
        final ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        // get max heap, in mb
        final long maxHeapMB = serverData.getVMMaxHeapSize();
        // convert to bytes
        final long maxHeapB = maxHeapMB * 1024L * 1024L;
        // convert percentage to decimal
        final double thresholdPct = serverData.getRuntimeCachePercentage() / 100.0;
        // Set the clearing threshold
        final long thresholdB = (long)(maxHeapB * thresholdPct);
        setCleanupThreshold(thresholdB);
        // the extra amount to clear beyond the threshold value
        final double extraPct = 0.05;
        final long extraB = (long)(thresholdB * extraPct);
        setCleanupExtra(extraB);
    }

    @VisibleForTesting
    public static final void setCleanupThreshold(final long bytesize)
    {
        serverCache.setCleanupThreshold(bytesize);
        serverCriticalCache.setCleanupThreshold(bytesize);
        // principalMetadataCache is left unchanged
    }

    @VisibleForTesting
    public static final void setCleanupExtra(final long bytes)
    {
        serverCache.setCleanupExtra(bytes);
        serverCriticalCache.setCleanupExtra(bytes);
        // principalMetadataCache is left unchanged
    }

    /**
     * Counts only the general and critical caches; bytes held by the principal metadata cache are
     * not included.
     */
    public static final long bytesize()
    {
        return (serverCache.bytesize() + serverCriticalCache.bytesize());
    }

    /**
     * Expires the entry from whichever cache the profile's container type selects; the result
     * comes straight from MiniCache.expire.
     */
    public static final boolean remove(CacheableClass cls, CacheKey key)
    {
        return getMiniCache(cls).expire(cls, key);
    }

    private static final Date lastEntryDate()
    {
        return Engine.journal.getSdkJournal().getLastEntryDate();
    }

    private static final long lastEntryTime()
    {
        return lastEntryDate().getTime();
    }

    public static final CacheableObject getNoLoad(CacheableClass cls, CacheKey key)
    {
        // Looks up without loading and, unlike getOrLoad, without meter timing.
        return getMiniCache(cls).getNoLoad(cls, key, SimpleCacheRequestParameters.createInstance());
    }

    public static final CacheableObject getOrLoad(CacheableClass cls, CacheKey key)
    {
        // The meter starts before routing and ends in finally, so the time spent loading a missing
        // entry is counted, and so are loads that throw.
        long meter = Meter.mcacheGetOrLoad.start();
        try
        {
            return getMiniCache(cls).getOrLoad(cls, key, SimpleCacheRequestParameters.createInstance());
        }
        finally
        {
            Meter.mcacheGetOrLoad.end(meter);
        }
    }

    public static final void putAndSave(CacheableObject obj,
                                        AdminRecord rec,
                                        CacheableClass cls,
                                        CacheKey key,
                                        int adminUserId)
    {
        long meter = Meter.mcachePutAndSave.start();
        try
        {
            // The admin record and user id pass straight through to the chosen MiniCache along
            // with a fresh parameters object.
            getMiniCache(cls).putAndSave(obj,
                                         rec,
                                         cls,
                                         key,
                                         adminUserId,
                                         SimpleCacheRequestParameters.createInstance());
        }
        finally
        {
            Meter.mcachePutAndSave.end(meter);
        }
    }

    public static final long clearInvalid()
    {
        // Same request builder as discardObjects(long), but with a byte argument of 0 and the flag
        // false instead of true.
        return discardObjects(SimpleDiscardCachedObjectsRequest.createInstance(0L, false));
    }

    public static final long discardObjects(long toNumBytes)
    {
        return discardObjects(SimpleDiscardCachedObjectsRequest.createInstance(toNumBytes, true));
    }

    /**
     * The same request object goes to all three caches in turn and their freed byte counts are
     * summed; for example 4000 + 1500 + 0 returns 5500.
     */
    public static final long discardObjects(DiscardCachedObjectsRequest request)
    {
        long freedBytes = serverCache.discardObjects(request);
        freedBytes += serverCriticalCache.discardObjects(request);
        freedBytes += principalMetadataCache.discardObjects(request);
        return freedBytes;
    }

    public static final void toAsciiArt(StringBuilder buff)
    {
        // One parameters instance is shared by all three renderings, which are appended to the
        // buffer in field order.
        CacheRequestParameters params = SimpleCacheRequestParameters.createInstance();
        serverCache.toAsciiArt(buff, params);
        serverCriticalCache.toAsciiArt(buff, params);
        principalMetadataCache.toAsciiArt(buff, params);
    }

    private static final MiniCache getMiniCache(final CacheableClass cls)
    {
        final MiniCache miniCache;
        
        // Any container type not listed here, including SERVER, falls through to the general
        // server cache.
        switch(cls.getContainerType()) {
            case SERVER_CRITICAL:
                miniCache = CacheManager.serverCriticalCache;
                break;
            case PRINCIPAL_METADATA:
                miniCache = CacheManager.principalMetadataCache;
                break;
            default:
                miniCache = CacheManager.serverCache;
        }
        
        return miniCache;
    }
}
