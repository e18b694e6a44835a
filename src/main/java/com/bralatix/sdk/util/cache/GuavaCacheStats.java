/*
 * Exposes Guava cache statistics over JMX. Each call to register wraps a stats supplier with a
 * group, name and description, and adds the wrapper to one static list shared by the whole class.
 * When GuavaCacheMBeans registers its beans, it walks that list and adds every wrapper to the
 * JmxRegistry under the name group.name. Each getter asks the supplier for a fresh stats object,
 * so readings are live rather than fixed at registration. A cache registered after
 * registerJmxBeans has run is only added by a later call.
 */
package com.bralatix.sdk.util.cache;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Exposes the statistics of registered Guava caches as JMX MBeans.
 */
public final class GuavaCacheStats implements GuavaCacheStatsMBean {

    /**
     * This can be called from several threads because the backing list is copy-on-write. The
     * constructor is private, so this is the only way to create instances.
     */
    public static final void register(Supplier<com.google.common.cache.CacheStats> statsProvider, String group, String name, String description) {
        statsList.add(new GuavaCacheStats(statsProvider, group, name, description));
    }

    public static final class GuavaCacheMBeans extends JmxBeanProvider {
        public GuavaCacheMBeans(Configuration config) {
            super(config);
        }

        @Override
        public final void registerJmxBeans(JmxRegistry registry) {
            // The loop walks a snapshot of the list taken when it starts, so registrations made
            // during this pass are not seen.
            for (GuavaCacheStats stats : statsList) {
                addStats(registry, stats);
            }
        }

        private void addStats(JmxRegistry registry, GuavaCacheStats w) {
            // For group "cache" and name "users", the bean name is "cache.users".
            registry.addMBean(w, w.group + "." + w.name);
        }
    }

    public interface CacheStatsProvider extends Supplier<com.google.common.cache.CacheStats> {
        com.google.common.cache.CacheStats get();
    }

    private GuavaCacheStats(Supplier<com.google.common.cache.CacheStats> statsProvider, String group, String name, String description) {
        this.statsProvider = statsProvider;
        this.group = group;
        this.name = name;
        this.description = description;
    }

    private final Supplier<com.google.common.cache.CacheStats> statsProvider;
    private final String group;
    private final String name;
    private final String description;
    private static final List<GuavaCacheStats> statsList = new CopyOnWriteArrayList<GuavaCacheStats>();

    public String getDescription() {
        return description;
    }

    @Override
    public final double getAverageLoadPenalty() {
        // Each getter calls get() again, so two attributes read one after another may come from
        // different snapshots.
        return statsProvider.get().averageLoadPenalty();
    }

    @Override
    public final long getEvictionCount() {
        return statsProvider.get().evictionCount();
    }

    @Override
    public final long getHitCount() {
        return statsProvider.get().hitCount();
    }

    @Override
    public final double getHitRate() {
        return statsProvider.get().hitRate();
    }

    @Override
    public final long getLoadCount() {
        return statsProvider.get().loadCount();
    }

    @Override
    public final long getLoadExceptionCount() {
        return statsProvider.get().loadExceptionCount();
    }

    @Override
    public final double getLoadExceptionRate() {
        return statsProvider.get().loadExceptionRate();
    }

    @Override
    public final long getLoadSuccessCount() {
        return statsProvider.get().loadSuccessCount();
    }

    @Override
    public final long getMissCount() {
        return statsProvider.get().missCount();
    }

    @Override
    public final double getMissRate() {
        return statsProvider.get().missRate();
    }

    @Override
    public final long getRequestCount() {
        return statsProvider.get().requestCount();
    }

    @Override
    public final long getTotalLoadTime() {
        return statsProvider.get().totalLoadTime();
    }
}
