package tsi.config;

import com.bralatix.sdk.Configuration;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.File;
import java.util.Map;

/**
 * Creates a configuration and layers a per-name default configuration beneath it when one is
 * registered.
 */
public final class NormalConfigurationCreator implements ConfigurationCreator {

    public static final Configuration createBaseConfiguration(final String name, final Map<?, ?> properties, final File file) {
        // We first use createBaseConfiguration to produce a Configuration with no parent default configuration.
        // After that, we apply a plugin-specific default configuration (if there is one) so that its explicit configuration
        // takes priority over the plugin-specific one.
        return new Configuration_(name, properties, (file == null) ? null : file.getPath());
    }

    private static final NormalConfigurationCreator WITH_NO_DEFAULTS = new NormalConfigurationCreator();

    public static final NormalConfigurationCreator withNoDefaults() {
        return WITH_NO_DEFAULTS;
    }

    /**
     * Keyed by configuration name; null or empty means no defaults are applied.
     */
    private final Map<?, Configuration> defaultProperties;

    private NormalConfigurationCreator() {
        this(null);
    }

    public NormalConfigurationCreator(final Map<?, Configuration> defaultProperties) {
        this.defaultProperties = defaultProperties;
    }

    @Override
    public final Configuration createConfiguration(final String name, final Map<?, ?> properties, final File file) {
        final Configuration baseConfig = createBaseConfiguration(name, properties, file);
        final Configuration defaultConfig = getDefaultConfiguration(name);
        if (defaultConfig == null) {
            return baseConfig;
        }

        // The explicit properties take priority; the default supplies only what is missing.
        return baseConfig.withDefaults(defaultConfig);
    }

    private final Configuration getDefaultConfiguration(final String name) {
        if (CollectionsUtil.isNullOrEmpty(this.defaultProperties)) {
            return null;
        }

        return this.defaultProperties.get(name);
    }

}
