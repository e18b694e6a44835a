package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.SimpleObjectCache;

/**
 * Abstract Config SDL-tag.
 * <p>
 * The ConfigProvider is looked up through this taglib's Configuration,
 * using the "configprovider" value.
 */
public abstract class ConfigTag extends Tag
{
    /** Property name used to override the ConfigProvider lookup, if you want. */
    public static final String PROP_NAME_CONFIG_PROVIDER = "configprovider";

    /**
     * One cache shared by all ConfigTag instances, keyed on the "configprovider" value;
     * clearCachedData empties it for every tag.
     */
    private static final SimpleObjectCache<ConfigProvider> providers =
            new SimpleObjectCache<>(ConfigProvider.class, PROP_NAME_CONFIG_PROVIDER);

    /**
     * @param config  The Tag's Configuration.
     */
    public static final ConfigProvider getOrLoadProvider(final Configuration config)
    {
        return providers.getOrLoadProvider(config);
    }

    /**
     * @param config   The Tag's Configuration.
     * @param defaultProviderClass  A Class object of a ConfigProvider to use as the default if none is specified.
     */
    public static final ConfigProvider getOrLoadProvider(final Configuration config, final Class<? extends ConfigProvider> defaultProviderClass)
    {
        return providers.getOrLoadProvider(config, defaultProviderClass);
    }

    public static final void clearCachedData()
    {
        providers.clear();
    }

    public ConfigTag(final Configuration config)
    {
        super(config);

        // Resolves the provider at construction so a missing or unloadable provider fails when the
        // tag is built rather than at first eval; the result is discarded.
        configProvider();
    }

    protected final GetProperty get(final Scope scope)
    {
        // May return null; callers must handle that.
        return configProvider().getConfig(this, scope);
    }

    protected final ConfigProvider configProvider()
    {
        // Goes through the shared cache on every call, so a clearCachedData between calls can
        // yield a newly loaded provider.
        return getOrLoadProvider(this.getConfiguration());
    }
}
