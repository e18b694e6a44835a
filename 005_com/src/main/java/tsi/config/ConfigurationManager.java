/*
 * Holds the process-wide configuration: a volatile Factories snapshot and the configuration
 * directory it was loaded from. One of three entry points fills both through FactoriesLoader: init
 * for normal startup, and initForTesting or initForSdlDoc for reduced setups. The many static
 * getters read one field from whichever snapshot is current, so calling any of them before
 * initialization throws a NullPointerException. clearCaches builds a replacement snapshot from the
 * old one and a set of cache types, then resets only the dependent caches whose types are in that
 * set. TRACTION_SERVER_CONFIG exposes the same getters to the SDK once initServerConfiguration
 * installs it.
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.FileTemplateFactory;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
import com.bralatix.sdk.config.JavascriptFactory;
import com.bralatix.sdk.config.MessageFactory;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.config.ProjectTemplateFactory;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.TabFactory;
import com.bralatix.sdk.config.TransformerFactory;
import com.bralatix.sdk.config.UserDirectoryComponentFactory;
import com.bralatix.sdk.config.ViewFactory;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.event.Notifier;
import com.bralatix.sdk.settings.SettingTypeProvider;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LoggingAdapterUtil;

import core.traction.Engine;
import core.traction.sdk.admin.AuthenticationHistoryManager;
import core.traction.sdk.event.Notifier_;
import core.traction.sdk.live.ActivityRegistry_;

import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.cache.CacheManager;
import tsi.eval.StopList;
import tsi.file.HardCodedDefaultProfilePictureData;
import tsi.http.data.DataCache;
import tsi.sdk.SdkFactory_;
import tsi.sdk.Server_;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.LogoImageProperty;
import tsi.text.QuoteConverter;
import tsi.xmlrpc;

public final class ConfigurationManager {

    //----------------------------------------------------------------------------
    // Constants
    //

    /**
     * Name of the standard configuration directory.
     */
    public static final String STANDARD_CONFIGURATION_DIRECTORY_NAME = "config";

    /**
     * Name of the configuration sub-directory to be used for misc config files.
     */
    public static final String SUBDIR_MISC = "misc";

    /**
     * Resolves to "config/logs/aliases.properties". It is always built from the standard directory
     * name, even when init was given a different configDir, and it is reread only when a cache
     * clear includes both GENERAL and PLUGINS.
     */
    private static final String LOGGING_ALIASES_CONFIGURATION_FILE_PATH =
            STANDARD_CONFIGURATION_DIRECTORY_NAME + "/logs/aliases.properties";

    //----------------------------------------------------------------------------
    // Member variables
    //

    private static volatile Factories factories = null;
    /**
     * Both fields are volatile, so unsynchronized getters see a newly assigned snapshot at once.
     * configDir stays null until one of the init methods runs, and it is the directory later
     * rebuilds reuse.
     */
    private static volatile String configDir = null;

    //----------------------------------------------------------------------------
    // Class methods
    //

    public static final void initForTesting() {
        // Unlike init, this is not synchronized and skips onSuccessfulInit, so the quote
        // converter, stop list and activity registry are left untouched.
        configDir = STANDARD_CONFIGURATION_DIRECTORY_NAME;
        factories = FactoriesLoader.forTesting(configDir);
    }

    /**
     * Same shape as initForTesting, but with the loader variant for SDL documentation. The
     * post-init hooks do not run here either.
     */
    public static final void initForSdlDoc() {
        configDir = STANDARD_CONFIGURATION_DIRECTORY_NAME;
        factories = FactoriesLoader.forSdlDoc(configDir);
    }

    public static final String getConfigDir() {
        return configDir;
    }

    /**
     * Initialize factories using the available meta plugins and the server
     * config settings.  This must be called before using any factories.
     */
    public static synchronized final void init(String configDirArg) {
        // configDir is stored first because clearCaches and initParserConfiguration read it later.
        // If forInit throws, factories keeps its previous value and the hooks below are skipped.
        configDir = configDirArg;
        factories = FactoriesLoader.forInit(configDirArg);
        
        // Timing is reported only after the loader has finished, so the report covers the whole
        // factory load.
        Engine.config.reportTiming();
        // Runs only when forInit returned normally, after the new snapshot is already visible to
        // readers.
        onSuccessfulInit();
    }

    private static final void onSuccessfulInit() {
        // Associate the i18n quote converter.
        QuoteConverter.init();
        StopList.init();

        // Reset the live activity root so it can be set properly after changes
        ActivityRegistry_.reset();
    }

    public static final String debug() {
        // Dereferences factories directly, so calling it before initialization throws a
        // NullPointerException rather than printing "null".
        return "factories = " + factories + " / " + factories.handlerFactory;
    }

    /**
     * Initialize parser configuration.
     */
    protected static final void initParserConfiguration() {
        // Passes the current configDir, which is null if no init method has run yet.
        ParserConfiguration.init(configDir);
    }

    /**
     * Returns "true" if the factories have been initialized.
     */
    public static boolean isInitialized() {
        // Becomes true after any of init, initForTesting or initForSdlDoc, because all three
        // assign factories.
        return factories != null;
    }

    /**
     * Override existing factory settings and re-initialize factories using the
     * server configuration settings.
     */
    public static final void clearCaches() {
        // EnumSet.allOf selects every cache type, so every conditional branch in
        // onSuccessfulClearCaches runs, including the logging-alias reload that needs both GENERAL
        // and PLUGINS.
        clearCaches(EnumSet.allOf(Server.CacheType.class));
    }

    /**
     * Override existing factory settings and re-initialize factories using the
     * server configuration settings.
     */
    public static synchronized final void clearCaches(Set<Server.CacheType> cachetypes) {
        Debug.cache.println("Clearing cache types ", cachetypes);

        // The loader receives the current snapshot along with the chosen types, and its result
        // replaces it. Being synchronized like init keeps two rebuilds from interleaving, while
        // readers see either the old snapshot or the new one.
        factories = FactoriesLoader.forReInit(configDir, factories, cachetypes);

        // Runs after the swap, so any factory it reads, such as daemonFactory, comes from the new
        // snapshot.
        onSuccessfulClearCaches(cachetypes);
    }

    private static final void onSuccessfulClearCaches(Set<Server.CacheType> cachetypes) {
	// A single resetServerCache call covers both types, with one flag for each. For example, the
	// set {PRINCIPALS} leads to resetServerCache(false, true), and {GENERAL, PRINCIPALS} leads to
	// resetServerCache(true, true).
	if(
            cachetypes.contains(Server.CacheType.GENERAL)
	    || cachetypes.contains(Server.CacheType.PRINCIPALS)
	) {
            Debug.log.println("Clearing server mini cache.");
	    CacheManager.resetServerCache(
		cachetypes.contains(Server.CacheType.GENERAL),
		cachetypes.contains(Server.CacheType.PRINCIPALS)
	    );
	}

	if(cachetypes.contains(Server.CacheType.GENERAL)) {
            Debug.log.println("Clearing the TractionGroup cache.");
	    TractionGroup.cache.clear();

            Debug.log.println("Clearing server time caches.");

            Debug.log.println("Clearing http data cache.");
            DataCache.clear();

            Debug.log.println("Re-initializing hard-coded server default profile picture image cache.");
            // Rebuilds the built-in default profile picture data as part of a GENERAL clear.
            HardCodedDefaultProfilePictureData.init();

            // Initialize based on the factory default.
            LogoImageProperty.initFactoryDefault();

            // Reset the live activity root so it can be set properly after changes
            ActivityRegistry_.reset();

            // Reload logging aliases config file
            if(cachetypes.contains(Server.CacheType.PLUGINS)) {
                // This step is nested inside the GENERAL branch, so a set holding PLUGINS alone
                // does not reload the aliases.
                LoggingAdapterUtil.setLogAliases(
                        ConfigurationUtils.loadCumulativeConfiguration(
                                LOGGING_ALIASES_CONFIGURATION_FILE_PATH, null));
            }
        }

	if(cachetypes.contains(Server.CacheType.XMLRPC_HANDLERS)) {
            Debug.log.println("Clearing XMLRPC handler cache.");
            // Runs on its own flag, independent of GENERAL.
            xmlrpc.clearCaches();
        }

	if(cachetypes.contains(Server.CacheType.USER_DIRECTORIES)) {

            Debug.log.println("Initializing user directory.");
            // The timestamp and login-manager setup happen only when AuthProviderSet.clearCaches
            // returns true. When it returns false, lastClearCaches keeps its old date.
            if(AuthProviderSet.clearCaches()) {
                AbstractAuthenticator.lastClearCaches = new Date();

                UserDirectory userdir = AuthProvider.getUserDirectory();
                // When no user directory is configured, login-manager setup is skipped. The
                // getLoginManager result is discarded because the call is made only to initialize
                // it.
                if(userdir != null) {
                    // Initialize the login manager.
                    userdir.getLoginManager();
                }
            }
        }

        if(cachetypes.contains(Server.CacheType.PROPERTIES_DATA)) {
            Debug.log.println("Clearing setting data caches.");
            // Clears the data caches behind settings when PROPERTIES_DATA is requested.
            Engine.admin.clearDataCaches();
        }

	if(cachetypes.contains(Server.CacheType.JOURNAL_ENTRY)) {
            Debug.log.println("Clearing journal entry cache (meta).");
            // Clears the meta-level journal entry caches when JOURNAL_ENTRY is requested.
            Engine.meta.clearCaches();
        }

        if(cachetypes.contains(Server.CacheType.DAEMONS)) {
            // Uses the daemon factory of the just-rebuilt snapshot, and only daemons that are
            // enabled are started.
            factories.daemonFactory.startIfEnabled();
        }

	if(cachetypes.contains(Server.CacheType.NOTIFIERS)) {
	    // Listeners are told last, after every requested cache has been reset.
	    Notifier_.notifyServerReinitialization();
	}
    }

    //----------------------------------------------------------------------------
    // Generic Factories
    //

    public static final SdlFactory_ getSdlFactory() {
        // Each getter reads the volatile field once, so a caller holding a returned factory keeps
        // using it even after clearCaches swaps in a new snapshot.
        return factories.sdlFactory;
    }

    public static final SkinFactory getSkinFactory() {
        return factories.skinFactory;
    }

    public static final DigestFactory getDigestFactory() {
        return factories.digestFactory;
    }

    /**
     * This returns a factory of javascript commands.
     */
    public static final JavascriptFactory_ getJavascriptFactory() {
        return factories.javascriptFactory;
    }

    public static final GwtFactory getGwtFactory() {
        return factories.gwtFactory;
    }

    public static final DataFactory_ getDataFactory() {
        return factories.dataFactory;
    }

    //----------------------------------------------------------------------------
    // Traction-Specific Factories
    //

    public static final TokenFactory getTokenFactory() {
        return factories.tokenFactory;
    }


    public static final TipFactory getTipFactory() {
        return factories.tipFactory;
    }

    public static final SearchFactory_ getSearchFactory() {
        return factories.searchFactory;
    }

    public static final EventListenerFactory getEventListenerFactory() {
        return factories.eventListenerFactory;
    }

    public static final DaemonFactory_ getDaemonFactory() {
        return factories.daemonFactory;
    }

    public static final ReferenceTypeFactory getReferenceTypeFactory() {
        return factories.refTypeFactory;
    }

    public static final IconFactory getIconFactory() {
        return factories.iconFactory;
    }

    public static final UserDirectoryFactory getUserDirectories() {
        return factories.userDirFactory;
    }

    public static final AttachmentStoreFactory getAttachmentStores() {
        return factories.attachmentStoreFactory;
    }

    public static final SettingFactory getSettingFactory() {
        return factories.settingFactory;
    }

    public static final EntryBlockFactory getEntryBlocks() {
        return factories.entryBlockFactory;
    }

    public static final FeedConfiguration getFeedConfiguration() {
        return factories.feedConfig;
    }

    public static final FileTemplateFactory_ getFileTemplates() {
        return factories.fileTemplateFactory;
    }

    public static final MailFilterFactory getMailFilters() {
        return factories.mailFilterFactory;
    }

    public static final EntryFilterFactory getEntryFilters() {
        return factories.entryFilterFactory;
    }

    public static final EntryClassFactory getEntryClasses() {
        return factories.entryClassFactory;
    }

    public static final IndexEntryTypeFactory_ getIndexEntryTypes() {
        return factories.indexEntryTypeFactory;
    }

    public static final TabFactory_ getTabFactory() {
        return factories.tabFactory;
    }

    public static final ProxyRegistry_ getProxyRegistry() {
        return factories.proxyRegistry;
    }

    public static final ProjectTemplateFactory_ getProjectTemplates() {
        return factories.projectTemplateFactory;
    }

    public static final TransformerFactory_ getTransformerFactory() {
        return factories.xfFactory;
    }

    public static final ActionFactory getActionFactory() {
        return factories.actionFactory;
    }

    public static final FormParserFactory getFormFactory() {
        return factories.formParserFactory;
    }

    public static final ViewFactory2 getViewFactory() {
        return factories.viewFactory;
    }

    public static final HandlerFactory getHandlerFactory() {
        return factories.handlerFactory;
    }

    public static final i18nFactory_ getI18nFactory() {
        return factories.i18nFactory;
    }

    public static final PluginFactory_ getPluginFactory() {
        return factories.pluginFactory;
    }

    public static final UserAgentManager getUserAgentManager() {
        return factories.userAgentManager;
    }

    public static final JmxRegistry_ getJmxRegistry() {
        return factories.jmxRegistry;
    }

    public static final XmlFactory getXmlFactory() {
        return factories.xmlFactory;
    }

    public static final MessageFactory getMessageFactory(String typeName) {
        // Only the name "sec" maps to a factory. Any other name returns null, and a null name is
        // also safe because the comparison is made on the literal.
        if("sec".equals(typeName)) {
            return factories.secMessageFactory;
        }
        return null;
    }

    /**
     * Each method looks up the current snapshot through ConfigurationManager at call time. After
     * clearCaches, SDK callers therefore get the rebuilt factories without the adapter being
     * reinstalled.
     */
    public static final ServerConfiguration TRACTION_SERVER_CONFIG
            = new ServerConfiguration() {
        public final boolean isInitialized() {
            // Reports false until one of the init methods has assigned factories.
            return ConfigurationManager.isInitialized();
        }
        public final Configuration createConfiguration(String name, Map<String, String> props) {
            // A new Configuration_ is created on each call, built from the given name and
            // properties.
            return new Configuration_(name, props);
        }
        public final PluginFactory getPluginFactory() {
            return ConfigurationManager.getPluginFactory();
        }
        public final ProjectTemplateFactory getProjectTemplateFactory() {
            return ConfigurationManager.getProjectTemplates();
        }
        public final TransformerFactory getTransformerFactory() {
            return ConfigurationManager.getTransformerFactory();
        }
        public final FileTemplateFactory getFileTemplateFactory() {
            // Unwraps the internal file-template factory into the SDK-facing factory it holds.
            return ConfigurationManager.getFileTemplates().getSdkFileTemplateFactory();
        }
        public final Notifier getNotifier() {
            // Unlike most methods here, the notifier and server come from their own singletons
            // rather than from the factories snapshot.
            return Notifier_.getInstance();
        }
        public final DaemonFactory_ getDaemonFactory() {
            return ConfigurationManager.getDaemonFactory();
        }
        public final JavascriptFactory getJavascriptFactory() {
            return ConfigurationManager.getJavascriptFactory();
        }
        public final ViewFactory getViewFactory() {
            return ConfigurationManager.getViewFactory();
        }
        public final i18nFactory getI18nFactory() {
            return ConfigurationManager.getI18nFactory();
        }
        public final Server getServer() {
            return Server_.getInstance();
        }
        public final SdkFactory getSdkFactory() {
            return SdkFactory_.getUniversalInstance();
        }
        public final SearchFactory getSearchFactory() {
            return ConfigurationManager.getSearchFactory();
        }
        public final IndexEntryTypeFactory getIndexEntryTypeFactory() {
            return ConfigurationManager.getIndexEntryTypes();
        }
        public final TabFactory getTabFactory() {
            return ConfigurationManager.getTabFactory();
        }
        public final DataFactory getDataFactory() {
            return ConfigurationManager.getDataFactory();
        }
        public final SettingTypeProvider getSettingTypeProvider() {
            // The setting factory is handed out as the SettingTypeProvider, the user directory
            // factory as the UserDirectoryComponentFactory, and the token factory as the
            // EntryFieldFactory.
            return ConfigurationManager.getSettingFactory();
        }
        public final UserDirectoryComponentFactory getUserDirectoryComponentFactory() {
            return ConfigurationManager.getUserDirectories();
        }
        public final MessageFactory getMessageFactory(String typeName) {
            return ConfigurationManager.getMessageFactory(typeName);
        }
        public final EntryFieldFactory getEntryFieldFactory() {
            return ConfigurationManager.getTokenFactory();
        }
        public final void recordAuthenticationAttempt(
                TractionRequest req, Login<?> login, UserDirectoryException e) {
            try {
                AuthenticationHistoryManager historyManager =
                        Engine.admin.getUserManager().getAuthenticationHistoryManager();
                // A null exception marks a successful login. Any exception marks a failed one, and
                // both are recorded with the login's principal and the request's remote IP
                // address.
                if (e == null) {
                    historyManager.recordSuccessfulAttempt(
                            login.getPrincipal(), req.getRemoteIpAddress());
                } else {
                    historyManager.recordFailedAttempt(
                            login.getPrincipal(), req.getRemoteIpAddress());
                }
            } catch (RuntimeException unexpected) {
                Debug.logWarning(Debug.auth, unexpected, "Unexpected error recording authentication attempt");
            }
        }
    };

    public static final void initServerConfiguration() {
        // Installs the adapter with the SDK. It can be called before init because every adapter
        // method resolves factories lazily, though factory getters still fail until init has run.
        ServerConfiguration.init(TRACTION_SERVER_CONFIG);
    }
}
