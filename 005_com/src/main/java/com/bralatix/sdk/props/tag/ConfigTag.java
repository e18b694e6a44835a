/*
 * Base for tags that read values from a property store supplied by a ConfigProvider named in the
 * configprovider configuration property. Providers are created by reflection once per class name
 * and kept in a shared static cache, which also records classes that failed to load, until
 * clearCachedData empties it. Subclasses call get to reach the store, and a blank class name falls
 * back to AttributeCompareProvider.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.AttributeCompareProvider;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a tag base class that provides easy access to configuration and scope
 * data.
 *
 */
public abstract class ConfigTag extends Tag {

    public static final String PROP_CONFIGPROVIDER = "configprovider";
    /**
     * Sentinel cached for a class that could not be loaded, so the load is not retried on every
     * lookup; getOrLoadProvider turns it into null and never returns it.
     */
    private static final ConfigProvider FAILED = new ConfigProvider() {
        public final GetProperty getConfig(final Tag t, final Scope s) {
            throw new TractionRuntimeException();
        }
    };
    private static final ConcurrentMap<String, ConfigProvider> providers = new ConcurrentHashMap<>();

    public static final ConfigProvider getOrLoadProvider(final String className, final PrintWriter errorStream) {
        final String useClassName = StringUtils.defaultIfBlank(className, AttributeCompareProvider.class.getName());
        // computeIfAbsent loads each name at most once, so only the first caller's error stream
        // receives a failure message, and later callers see just the cached result.
        final ConfigProvider ret = providers.computeIfAbsent(useClassName, k -> loadConfigProvider(useClassName, errorStream));
        if (ret == FAILED) {
            return null;
        }
        return ret;
    }

    private static final ConfigProvider loadConfigProvider(final String className, final PrintWriter errorStream) {
        try {
            // The class needs a public no-argument constructor and must implement ConfigProvider;
            // otherwise asSubclass or reflection throws, and the exception is caught here.
            return Class.forName(className).asSubclass(ConfigProvider.class).getConstructor().newInstance();
        } catch (final Exception e) {
            final String errorMessage = "Failed to load a ConfigProvider with class " + className;
            if (errorStream == null) {
                Debug.logError(e, errorMessage);
            } else {
                errorStream.println(errorMessage + ": " + e);
            }
            return FAILED;
        }
    }

    /**
     * This method may be called as necessary to clear data such as caches used to
     * reduce the number of times an object is created.
     *
     */
    public static final void clearCachedData() {
        providers.clear();
    }

    /**
     * This method should be used to obtain the {@link ConfigProvider} class name
     * that will be used.
     *
     * @param config The configuration to be used
     * @see #PROP_CONFIGPROVIDER
     */
    public static final String getProviderClassName(final Configuration config) {
        return config.getProperty(PROP_CONFIGPROVIDER);
    }

    private final ConfigProvider configProvider() {
        return getOrLoadProvider(getConfiguration().getProperty(PROP_CONFIGPROVIDER), null);
    }

    protected final GetProperty get(final Scope s) {
        return configProvider().getConfig(this, s);
    }

    @Override
    public boolean validateConfiguration(final Configuration config, final PrintWriter errorStream) {
        final String className = getProviderClassName(config);
        if (StringUtils.isBlank(className)) {
            errorStream.println("Required " + PROP_CONFIGPROVIDER + " property is missing or blank.");
            // Returning true signals that problems were found, and false means the provider is
            // usable. A blank name is reported here even though runtime lookups would fall back to
            // the default provider.
            return true;
        }
        if (getOrLoadProvider(className, errorStream) == null) {
            errorStream.println("The " + className + " PropStoreProvider class could not be loaded.");
            return true;
        }
        return false;
    }

}
