/*
 * Routes cached objects into three static mini caches, server, server critical and principal
 * metadata, by the container type of their cacheable class, and offers loading, saving, expiry,
 * clearing, discarding and reporting across them. Sizing comes from the VM heap and a configured
 * percentage via updateRuntimeCacheSize and reaches the server and critical caches only. The
 * MBeans provider exposes each cache's statistics through JMX. All state is static, so every
 * caller shares the same three caches.
 */
package tsi.cache;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Configuration;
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

public class CacheManager {

	private static final MiniCache serverCache = new MiniCache("s", "Server cache");
	private static final MiniCache serverCriticalCache = new MiniCache("sc", "Server Critical cache (only cleared when absolutely necessary)");
	private static final MiniCache principalMetadataCache = new MiniCache("pm", "Principal Metadata cache");

	public static final class MBeans extends JmxBeanProvider {

		public MBeans(Configuration config) {
			super(config);
		}

		@Override
		public void registerJmxBeans(JmxRegistry registry) {
			serverCache.getCacheStatsDisplay().register(registry);
			serverCriticalCache.getCacheStatsDisplay().register(registry);
			principalMetadataCache.getCacheStatsDisplay().register(registry);
		}
	}

	public static CacheDetails getDetails() {
		return getDetails(false);
	}

	public static CacheDetails getDetails(boolean forDetails) {
		return MiniCache.getDetails(new MiniCache[] {
			serverCache,
			serverCriticalCache,
			principalMetadataCache
		}, forDetails);
	}

	/**
	 * The principal metadata cache follows the critical flag here: (true, false) clears only the
	 * general cache, (true, true) clears all three.
	 */
	public static void clearServerCaches(boolean clearGeneral, boolean clearCritical) {
		clearServerCaches(clearGeneral, clearCritical, clearCritical);
	}

	/**
	 * Clears in the order general, principal metadata, critical; each step is timed under the same
	 * Stats counter, with exit in finally so a failing clear still closes its timing.
	 */
	public static void clearServerCaches(boolean clearGeneral, boolean clearCritical, boolean clearGuid) {
		if (clearGeneral) {
			clearServerGeneralCache();
		}

		if (clearGuid) {
			clearGuidCache();
		}

		if (clearCritical) {
			clearServerCriticalCache();
		}
	}

	private static void clearServerGeneralCache() {
		long time = Stats.flush_server.enter();
		try {
			Debug.log.println("Clearing general server cache...");
			serverCache.clear();
			Debug.log.println("General server cache clear done.");
		} finally {
			Stats.flush_server.exit(time);
		}
	}

	private static void clearServerCriticalCache() {
		long time = Stats.flush_server.enter();
		try {
			Debug.log.println("Clearing critical server cache...");
			serverCriticalCache.clear();
			Debug.log.println("Critical server cache clear done.");
		} finally {
			Stats.flush_server.exit(time);
		}
	}

	private static void clearGuidCache() {
		long time = Stats.flush_server.enter();
		try {
			Debug.log.println("Clearing principal metadata cache...");
			principalMetadataCache.clear();
			Debug.log.println("Principal metadata cache clear done.");
		} finally {
			Stats.flush_server.exit(time);
		}
	}

	/**
	 * Example: a 1024 MB heap and a configured 25 give 1073741824 bytes, a threshold of 268435456
	 * bytes and an extra of 13421772 bytes, since 5% is 13421772.8 and the cast truncates. The
	 * principal metadata cache is given neither value.
	 */
	public static final void updateRuntimeCacheSize() {
		ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
		long maxHeapMB = serverData.getVMMaxHeapSize(); // megabytes
		long maxHeapB = (maxHeapMB * 1024L) * 1024L; // bytes
		double thresholdPct = serverData.getRuntimeCachePercentage() / 100.0;
		long thresholdB = (long) (maxHeapB * thresholdPct); // bytes
		setCleanupThreshold(thresholdB);
		double extraPct = 0.05; // 5%
		long extraB = (long) (thresholdB * extraPct); // bytes
		setCleanupExtra(extraB);
	}

	@VisibleForTesting
	public static final void setCleanupThreshold(long bytesize) {
		serverCache.setCleanupThreshold(bytesize);
		serverCriticalCache.setCleanupThreshold(bytesize);
	}

	@VisibleForTesting
	public static final void setCleanupExtra(long bytes) {
		serverCache.setCleanupExtra(bytes);
		serverCriticalCache.setCleanupExtra(bytes);
	}

	/**
	 * Counts only the server and critical caches, the same two that receive the threshold.
	 */
	public static final long bytesize() {
		return serverCache.bytesize() + serverCriticalCache.bytesize();
	}

	/**
	 * Expires in whichever cache getMiniCache picks for cls and returns that cache's expire
	 * result.
	 */
	public static final boolean remove(CacheableClass cls, CacheKey key) {
		return getMiniCache(cls).expire(cls, key);
	}

	private static final Date lastEntryDate() {
		return Engine.journal.getLastEntryDate();
	}

	/**
	 * Epoch milliseconds of the journal's most recent entry.
	 */
	private static final long lastEntryTime() {
		return lastEntryDate().getTime();
	}

	public static final CacheableObject getNoLoad(CacheableClass cls, CacheKey key) {
		return getMiniCache(cls).getNoLoad(cls, key, SimpleCacheRequestParameters.createInstance());
	}

	/**
	 * Each call builds fresh request parameters; the meter ends in finally so failed loads are
	 * still measured.
	 */
	public static final CacheableObject getOrLoad(CacheableClass cls, CacheKey key) {
		long time = Meter.mcacheGetOrLoad.start();
		try {
			return getMiniCache(cls).getOrLoad(cls, key, SimpleCacheRequestParameters.createInstance());
		} finally {
			Meter.mcacheGetOrLoad.end(time);
		}
	}

	public static final void putAndSave(CacheableObject obj, AdminRecord rec, CacheableClass cls, CacheKey key, int adminUserId) {
		long time = Meter.mcachePutAndSave.start();
		try {
			getMiniCache(cls).putAndSave(obj, rec, cls, key, adminUserId, SimpleCacheRequestParameters.createInstance());
		} finally {
			Meter.mcachePutAndSave.end(time);
		}
	}

	/**
	 * Passes a 0-byte target with the flag false, whereas discardObjects(long) passes the caller's
	 * byte target with the flag true.
	 */
	public static final long clearInvalid() {
		return CacheManager.discardObjects(SimpleDiscardCachedObjectsRequest.createInstance(0L, false));
	}

	public static final long discardObjects(long toNumBytes) {
		return CacheManager.discardObjects(SimpleDiscardCachedObjectsRequest.createInstance(toNumBytes, true));
	}

	/**
	 * Every cache gets the same request in turn and the freed bytes are summed; no cache is
	 * skipped because an earlier one already freed enough.
	 */
	public static final long discardObjects(DiscardCachedObjectsRequest request) {
		long freedBytes = 0L;

		freedBytes += serverCache.discardObjects(request);
		freedBytes += serverCriticalCache.discardObjects(request);
		freedBytes += principalMetadataCache.discardObjects(request);

		return freedBytes;
	}

	public static final void toAsciiArt(StringBuilder buff) {
		CacheRequestParameters params = SimpleCacheRequestParameters.createInstance();
		serverCache.toAsciiArt(buff, params);
		serverCriticalCache.toAsciiArt(buff, params);
		principalMetadataCache.toAsciiArt(buff, params);
	}

	/**
	 * Any container type other than PRINCIPAL_METADATA and SERVER_CRITICAL lands in the general
	 * server cache.
	 */
	private static final MiniCache getMiniCache(CacheableClass cls) {
		switch (cls.getContainerType()) {
			case PRINCIPAL_METADATA: {
				return principalMetadataCache;
			}
			case SERVER_CRITICAL: {
				return serverCriticalCache;
			}
			default: {
				return serverCache;
			}
		}
	}
}
