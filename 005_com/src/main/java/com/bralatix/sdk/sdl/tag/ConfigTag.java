/*
 * Resolves the configuration a tag reads through a pluggable ConfigProvider. The provider is named
 * by the tag's "configprovider" property and instantiated by reflection. Provider instances are
 * cached per class name in a static concurrent map shared by every ConfigTag, so one instance
 * serves all tags naming the same class. get(scope) looks the provider up from the tag's own
 * configuration on each call and asks it for a GetProperty. validateConfiguration checks the same
 * property ahead of time.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The base class for all tag that obtain configuration directly (that is 
 * they have a direct relationship to a ConfiguredElement instance).
 */
public abstract class ConfigTag extends Tag {
    protected ConfigTag(Configuration config) {
        super(config);
    }


    /**
     * Names the ConfigProvider class that supplies the configuration read by this tag.
     */
    public static final String PROP_CONFIGPROVIDER = "configprovider";
        
    /**
     * Keyed by fully qualified class name; only successful loads are stored here.
     */
    private static final Map<String,ConfigProvider> providerMap = new ConcurrentHashMap<String,ConfigProvider>();

    public static final String getProviderClassName(Configuration config) {
        return config.getProperty(PROP_CONFIGPROVIDER);
    }

    public static final ConfigProvider getProvider(String providerClassName) {
        ConfigProvider ret = providerMap.get(providerClassName);
        // A cache miss loads the class. Failures are not cached, so a bad name is tried and logged
        // again on every call.
        if (ret == null) {
            ret = loadAndCacheConfigProvider(providerClassName);
        }
        return ret;
    }    

    public static final ConfigProvider2 getProvider2(String providerClassName) {
        return (ConfigProvider2) getProvider(providerClassName);
    }
    
    private static final ConfigProvider loadAndCacheConfigProvider(String classname) {
        try {
            // asSubclass throws ClassCastException when the class does not implement
            // ConfigProvider. That lands in the catch below, just like a missing class or a
            // failing no-argument constructor.
            Class<? extends ConfigProvider> cls = Class.forName(classname).asSubclass(ConfigProvider.class);
            ConfigProvider providerInstance = cls.newInstance();
            providerMap.put(classname, providerInstance);
            return providerInstance;
        }
        catch (Exception e) {
            e.printStackTrace(Debug.log);
            return null;
        }        
    }
    
    private final ConfigProvider configProvider() {
        return getProvider(getConfiguration().getProperty(PROP_CONFIGPROVIDER));
    }

    public final GetProperty get(Scope scope) {
        // Throws NullPointerException when the provider cannot be loaded. A null result from the
        // provider itself is passed straight back to the caller.
        return configProvider().getConfig(this,scope);
    }
    
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        String providerClassName = getProviderClassName(config);
        if (providerClassName == null) {
            errorStream.println("Required "+PROP_CONFIGPROVIDER+" property is missing.");
            // Returning true means a problem was reported to errorStream; false means the property
            // names a loadable provider.
            return true;
        }
        if (getProvider(providerClassName) == null) {
            errorStream.println("Required "+PROP_CONFIGPROVIDER+" property is invalid.");
            return true;
        }        
        return false;
    }
    
}
