/*
 * Builds property stores of default setting values for the server, journal, user and project
 * scopes. Defaults for each setting type come from a Guava LoadingCache keyed by type name; each
 * entry forwards to a Supplier that looks up the SettingType through whichever configuration is
 * ready when it is asked. User and project defaults first check their own namespace under
 * "defaults" in the current journal's raw properties, then the raw server properties, then the
 * setting type defaults, and every public store sits behind a PropertyCache that validates on
 * read. Instance fields initialize top to bottom, so settingDefaultStores and the raw stores must
 * stay declared above the stores built from them.
 */
package tsi.sdk.props;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.settings.SettingTypeProvider;
import com.bralatix.sdk.util.log.Debug;

import java.util.function.Supplier;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.SettingFactory;

/**
 * Provides property stores holding the default setting values for the
 * server, journal, user and project scopes.
 */
public final class DefaultProperties {
    private static final String NAMESPACE_DEFAULTS = "defaults";
    public static final String NAMESPACE_USER_DEFAULTS = 
        SimplePropertyNameMapper.ns(NAMESPACE_DEFAULTS, "u");
    public static final String NAMESPACE_PROJECT_DEFAULTS =
        SimplePropertyNameMapper.ns(NAMESPACE_DEFAULTS, "p");
        
    // cache for settings for defaults
    private static final CacheLoader<String, GetProperty> SETTING_DEFAULT_PROP_STORE_LOADER =
        new CacheLoader<String, GetProperty>() {
            @Override
            public final GetProperty load(String typeName) {
                // The loader runs once per type name; later requests get the cached wrapper.
                return DynamicForwardingGetProperty.wrap(new DynamicSettingTypeDefaults(typeName));
            }
        };
        
    private static final class DynamicSettingTypeDefaults
    implements Supplier<GetProperty> {
        
        private final String typeName;
        
        private DynamicSettingTypeDefaults(String typeName) {
            this.typeName = typeName;
        }
        
        @Override
        public final String toString() {
            return typeName + " SettingType defaults provider";
        }

        @Override
        public final GetProperty get() {
            // Before any configuration is ready the type is null and an empty store is returned
            // rather than failing.
            final SettingType type = getType();
            if(type == null) {
                return SimpleProperties.emptyGetProperty();
            }
            return type.getDefaultValues();
        }
        
        private final SettingType getType() {
            // Bootstrap configuration takes precedence over ConfigurationManager; a ready source
            // that lacks its setting provider throws IllegalStateException.
            final BootstrapConfiguration bootstrapConfig = BootstrapConfiguration.getInstanceIfReady();
            if(bootstrapConfig != null) {
                final SettingTypeProvider settings = bootstrapConfig.getSettingTypeProvider();
                if(settings == null) {
                    throw new IllegalStateException("BootstrapConfiguration has no SettingTypeProvider.");
                }
                return settings.getSettingType(typeName);
            }
            else if(ConfigurationManager.isInitialized()) {
                @SuppressWarnings("deprecation")
                final SettingFactory settings = ConfigurationManager.getSettingFactory();
                if(settings == null) {
                    throw new IllegalStateException("Initialized ConfigurationManager has no SettingFactory.");
                }
                return settings.getSettingType(typeName);
            }
            else {
                return null;
            }
        }
    }
    
    /*
     * Creates a PropertyCache for a default store
     */
    private static final PropertyCache cache(String debugDesc) {
        if(Debug.props.enabled()) {
            Debug.logInfo(Debug.props, "Creating Property cache for " + debugDesc + ".");
        }
        // Each store gets its own PropertyCache instance.
        return PropertyCache.createInstanceValidatingOnRead();
    }

    /**
     * Must stay declared before the default stores below, whose initializers call
     * getDefaultSettingValues and would otherwise meet a null field.
     */
    private final LoadingCache<String, GetProperty> settingDefaultStores =
        CacheBuilder.newBuilder().build(SETTING_DEFAULT_PROP_STORE_LOADER);

    private static final Supplier<GetProperty> rawServerPropsSupplier() {
        return new Supplier<GetProperty>() {
            @Override
            public final String toString() {
                return "raw server properties provider";
            }
            @Override
            public final GetProperty get() {
                return ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
            }
        };
    }
    
    private static final Supplier<GetProperty> rawJournalPropsSupplier() {
        return new Supplier<GetProperty>() {
            @Override
            public final String toString() {
                return "raw current journal properties provider";
            }
            @Override
            public final GetProperty get() {
                // With no current journal the journal layer is empty, so only server values apply.
                if(ServerAdmin.getDbList().hasCurrent()) {
                    return ServerAdmin.getDbList().getCurrent()
                        .getJournalDataInterpreter().getPropertiesNoDefaults();
                }
                else {
                    return SimpleProperties.emptyGetProperty();
                }
            }
        };
    }
    
    private final GetProperty rawServerProps =
        DynamicForwardingGetProperty.wrap(rawServerPropsSupplier());
    
    private final GetProperty rawJournalProps =
        DynamicForwardingGetProperty.wrap(rawJournalPropsSupplier());

    /**
     * Journal properties win; server properties fill keys the journal lacks.
     */
    private final GetProperty journalServerForUserProjectDefaults = 
        rawJournalProps.withDefaults(rawServerProps);
    
    private final GetProperty serverDefaultsStore =
        getDefaultSettingValues("server").withCache(cache("server defaults"));
    
    private final GetProperty journalDefaultsStore =
        getDefaultSettingValues("journal").withCache(cache("journal defaults"));
    
    /**
     * Lookup order: user-defaults namespace in journal, then in server, then the "user" setting
     * type defaults.
     */
    private final GetProperty userDefaultsProps =
        journalServerForUserProjectDefaults.getNamespace(NAMESPACE_USER_DEFAULTS)
            .withDefaults(getDefaultSettingValues("user"))
            .withCache(cache("user defaults"));
    
    /**
     * Same layering as the user store, using the project-defaults namespace and the "project"
     * setting type.
     */
    private final GetProperty projectDefaultsStore =
        journalServerForUserProjectDefaults.getNamespace(NAMESPACE_PROJECT_DEFAULTS)
            .withDefaults(getDefaultSettingValues("project"))
            .withCache(cache("project defaults"));

    // default value store for the given setting type
    public final GetProperty getDefaultSettingValues(String typeName) {
        try {
            // Loader failures arrive as checked exceptions from the cache and are rethrown
            // unchecked as TractionRuntimeException.
            return settingDefaultStores.get(typeName);
        }
        catch (Exception e) {
            throw new TractionRuntimeException(e);
        }
    }

    public final GetProperty getDefaultsForServerPropStore() {
        return serverDefaultsStore;
    }

    public final GetProperty getDefaultsForJournalPropStore() {
        return journalDefaultsStore;
    }

    /**
     * Get a store that contains default setting values for the User scope
     * 
     * @return store with default setting values for the User scope
     */
    public final GetProperty getDefaultsForUserPropStore() {
        return userDefaultsProps;
    }

    /**
     * Get a store that contains default setting values for the Project scope
     * 
     * @return store with default setting values for the Project scope
     */
    public final GetProperty getDefaultsForProjectPropStore() {
        return projectDefaultsStore;
    }
}
