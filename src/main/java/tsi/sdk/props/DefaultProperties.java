/*
 * Builds the default-value property stores for server, journal, user and project settings. Each
 * setting type's defaults come through a forwarding wrapper that looks the SettingType up again on
 * every access. The lookup tries BootstrapConfiguration first, then ConfigurationManager, and
 * otherwise gives empty properties. User and project defaults first read a namespace of the
 * current journal's properties, then the raw server properties, then the type defaults, all under
 * a read-validating cache. Instance fields initialise in declaration order, so the store cache
 * must exist before the fields that call getDefaultSettingValues.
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
import com.bralatix.sdk.settings.SettingFactory;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;

import java.util.function.Supplier;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.config.SettingFactory_;

/**
 * Provides access to default-property stores for different property stores.
 */
public final class DefaultProperties {

    /**
     * Base namespace; the public user and project namespaces below are nested under it.
     */
    private final static String NAMESPACE_DEFAULTS = "defaults";
    public final static String NAMESPACE_USER_DEFAULTS = SimplePropertyNameMapper.ns(NAMESPACE_DEFAULTS, "u");
    public final static String NAMESPACE_PROJECT_DEFAULTS = SimplePropertyNameMapper.ns(NAMESPACE_DEFAULTS, "p");


    /**
     * Each store gets its own cache that validates entries on read; the description is used only
     * for debug logging.
     */
    private static final PropertyCache cache(final String debugDesc) {
        if (Debug.props.enabled()) {
            Debug.logInfo(Debug.props, "Creating Property cache for " + debugDesc + ".");
        }
        return PropertyCache.createInstanceValidatingOnRead();
    }

    /**
     * Creates one forwarding wrapper per type name. The LoadingCache keeps it, so repeated calls
     * for the same name return the same wrapper object.
     */
    private final static CacheLoader<String, GetProperty> SETTING_DEFAULT_PROP_STORE_LOADER = new CacheLoader<String, GetProperty>() {
        @Override
        public GetProperty load(final String typeName) {
            // The setting type is resolved lazily on each access.
            return DynamicForwardingGetProperty.wrap(new DynamicSettingTypeDefaults(typeName));
        }
    };
    /**
     * Supplies a setting type's default values afresh on each call, so the defaults follow
     * whichever configuration source is ready at that moment.
     */
    private final static class DynamicSettingTypeDefaults implements Supplier<GetProperty> {

        private final String typeName;

        private DynamicSettingTypeDefaults(final String typeName) {
            this.typeName = typeName;
        }

        @Override
        public final String toString() {
            return this.typeName + " SettingType defaults provider";
        }

        @Override
        public final GetProperty get() {
            // Before any configuration is ready, lookups see empty defaults instead of failing.
            final SettingType type = getType();
            if (type == null) {
                return SimpleProperties.emptyGetProperty();
            }
            return type.getDefaultValues();
        }

        /**
         * A configuration source that is ready but has no setting factory is treated as an error
         * and throws, rather than falling through to the next source.
         */
        private final SettingType getType() {
            final BootstrapConfiguration bootstrapConfig
                = BootstrapConfiguration.getInstanceIfReady();
            if (bootstrapConfig != null) {
                SettingFactory settings = bootstrapConfig.getSettingFactory();
                if (settings == null) {
                    throw new IllegalStateException("BootstrapConfiguration has no SettingTypeProvider.");
                }
                return settings.getSettingType(typeName);
            }

            if (ConfigurationManager.isInitialized()) {
                SettingFactory_ settings = ConfigurationManager.getSettingFactory();
                if (settings == null) {
                    throw new IllegalStateException("Initialized ConfigurationManager has no SettingFactory.");
                }
                return settings.getSettingType(this.typeName);
            }
            // Too early at bootstrap:
            return null;
        }
    }

    /**
     * Checked exceptions from the cache loader are rethrown unchecked as TractionRuntimeException.
     */
    public final GetProperty getDefaultSettingValues(final String typeName) {
        try {
            return this.settingDefaultStores.get(typeName);
        } catch (Exception ex) {
            throw new TractionRuntimeException(ex);
        }
    }


// Default server data properties
    private final static Supplier<GetProperty> rawServerPropsSupplier() {
        // The wrapper calls get on every access, so the current server data interpreter is always
        // read, and only its own values without defaults.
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

    private final static Supplier<GetProperty> rawJournalPropsSupplier() {
        return new Supplier<GetProperty>() {
            @Override
            public final String toString() {
                return "raw current journal properties provider";
            }

            @Override
            public final GetProperty get() {
                // With no current journal, empty properties are returned, so lookups fall through
                // to the raw server properties.
                if (ServerAdmin.getDbList().hasCurrent()) {
                    return ServerAdmin.getDbList().getCurrent().getJournalDataInterpreter().getPropertiesNoDefaults();
                } else {
                    return SimpleProperties.emptyGetProperty();
                }
            }
        };
    }

    /**
     * Must stay declared above serverDefaultsStore and the other stores. Their initialisers call
     * getDefaultSettingValues, which would hit a null field if this one were declared later.
     */
    private final LoadingCache<String, GetProperty> settingDefaultStores
        = CacheBuilder.newBuilder().build(SETTING_DEFAULT_PROP_STORE_LOADER);

    private final GetProperty rawServerProps
        = DynamicForwardingGetProperty.wrap(rawServerPropsSupplier());

    // Journal properties with the server properties as fallback.
    private final GetProperty rawJournalProps
        = DynamicForwardingGetProperty.wrap(rawJournalPropsSupplier());
    private final GetProperty journalServerForUserProjectDefaults
        = rawJournalProps.withDefaults(rawServerProps);


    /**
     * Server and journal defaults come only from their SettingType defaults, without any journal
     * or server overrides.
     */
    private final GetProperty serverDefaultsStore
        = getDefaultSettingValues("server").withCache(cache("server defaults"));

    private final GetProperty journalDefaultsStore
        = getDefaultSettingValues("journal").withCache(cache("journal defaults"));

    /**
     * A user default is looked up under the user-defaults namespace in the journal properties,
     * then in the server properties, and then in the "user" SettingType defaults. The combined
     * result is cached.
     */
    private final GetProperty userDefaultsProps
        = journalServerForUserProjectDefaults
            .getNamespace(NAMESPACE_USER_DEFAULTS)
            .withDefaults(getDefaultSettingValues("user"))
            .withCache(cache("user defaults"));

    /**
     * Same layering as the user defaults, using the project-defaults namespace and the "project"
     * SettingType.
     */
    private final GetProperty projectDefaultsStore
        = journalServerForUserProjectDefaults
            .getNamespace(NAMESPACE_PROJECT_DEFAULTS)
            .withDefaults(getDefaultSettingValues("project"))
            .withCache(cache("project defaults"));


    /**
     * Each getter returns the same store instance built at construction.
     */
    public final GetProperty getDefaultsForServerPropStore() {
        return this.serverDefaultsStore;
    }
    public final GetProperty getDefaultsForJournalPropStore() {
        return this.journalDefaultsStore;
    }
    public final GetProperty getDefaultsForUserPropStore() {
        return this.userDefaultsProps;
    }
    public final GetProperty getDefaultsForProjectPropStore() {
        return this.projectDefaultsStore;
    }
}
