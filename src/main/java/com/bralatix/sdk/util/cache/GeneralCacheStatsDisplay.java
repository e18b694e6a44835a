package com.bralatix.sdk.util.cache;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link ForwardingCacheStats} implementation that exposes basic details about a particular
 * cache's performance via JMX.  For a list of the possible statistics exposed, see
 * {@link ForwardingCacheStats}.
 * <p>
 * Registered instances are exposed through the {@link MBeans} provider.
 */
public final class GeneralCacheStatsDisplay extends ForwardingCacheStats implements GeneralCacheStatsDisplayMBean {

	/** The list of {@link GeneralCacheStatsDisplay} instances to register as MBeans. */
	private static final List<GeneralCacheStatsDisplay> statsList = new CopyOnWriteArrayList<>();

	/** Delegate for the stats */
	private final CacheStats stats;

	/** The MBean-registration group for the cache (one group is often shared by many caches). */
	private final String group;

	/** The MBean-registration name for the cache. All names should be unique within a registration group. */
	private final String name;

	/** The description of the cache whose statistics are represented by this MBean. */
	private final String description;

	/**
	 * Add a {@link GeneralCacheStatsDisplay} for the specified {@link CacheStats}, using the specified JMX parameters.
	 */
	public static final void register(CacheStats stats, String group, String name, String description) {
		// Instances are only collected here; they reach JMX when the MBeans provider runs. Adding
		// the same group and name twice leaves two entries with one registration name.
		statsList.add(new GeneralCacheStatsDisplay(stats, group, name, description));
	}

	/** A {@link JmxBeanProvider} that registers all added {@link GeneralCacheStatsDisplay} instances. */
	public static final class MBeans extends JmxBeanProvider {

		/** Ctor. */
		public MBeans(Configuration config) {super(config);}

		/** {@inheritDoc} */
		@Override
		public final void registerJmxBeans(JmxRegistry registry) {
			// The copy-on-write list gives a snapshot, so registering while this loop runs neither
			// throws nor changes this pass.
			for(GeneralCacheStatsDisplay stats : statsList) stats.register(registry);
		}
	}

	/**
	 * Ctor.
	 *
	 * @param stats The cache statistics represented by this MBean.
	 * @param group The MBean-registration group for the cache whose statistics are represented by this MBean.
	 * @param name The name this MBean.
	 * @param description The description of the cache whose statistics are represented by this MBean.
	 */
	public GeneralCacheStatsDisplay(CacheStats stats, String group, String name, String description) {
		this.stats = stats;
		this.group = group;
		this.name = name;
		this.description = description;
	}

	/** {@inheritDoc} */
	@Override
	protected final CacheStats delegate() {
		return this.stats;
	}

	public final String getName() {
		return this.name;
	}

	public final String getGroup() {
		return this.group;
	}

	public final String getRegistrationName() {
		// For example group "cache" and name "users" register as "cache.users".
		return this.group + "." + this.name;
	}

	@Override
	public final String getDescription() {
		return this.description;
	}

	/** Register <i>this</i> {@link GeneralCacheStatsDisplay} with the specified {@link JmxRegistry}. */
	public final void register(JmxRegistry registry) {
		registry.addMBean(this, this.getRegistrationName());
	}
}
