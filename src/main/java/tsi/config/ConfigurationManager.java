/*
 * Holds the process-wide bundle of configuration factories loaded from the "config" directory and
 * hands them out through static getters. One of four synchronized init methods sets the directory,
 * adjusts SDL source search scopes or meter timing, asks FactoriesLoader for a bundle and
 * publishes it in a volatile field. resetFactories later swaps in a partly rebuilt bundle and then
 * runs the follow-up clearing for each cache type the loader reports as cleared.
 * TRACTION_SERVER_CONFIG adapts the getters to the SDK ServerConfiguration interface, and
 * initServerConfiguration registers it. Getters dereference the bundle directly, so an init method
 * must run before any of them is called.
 */
package tsi.config;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.ServerShuttingDownException;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.EventListenerFactory;
import com.bralatix.sdk.config.FileTemplateFactory;
import com.bralatix.sdk.config.IconFactory;
import com.bralatix.sdk.config.IndexEntryTypeFactory;
import com.bralatix.sdk.config.JavascriptFactory;
import com.bralatix.sdk.config.ListTypeFactory;
import com.bralatix.sdk.config.MessageFactory;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.config.ProjectTemplateFactory;
import com.bralatix.sdk.config.ProxyRegistry;
import com.bralatix.sdk.config.QueryTypeFactory;
import com.bralatix.sdk.config.RestFactory;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.SkinFactory;
import com.bralatix.sdk.config.TabFactory;
import com.bralatix.sdk.config.TransformerFactory;
import com.bralatix.sdk.config.UserDirectoryComponentFactory;
import com.bralatix.sdk.config.ViewFactory;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.feed.input.FeedManager;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.tag.ConfigTag;
import com.bralatix.sdk.sdl.tag.lang.CompareTag;
import com.bralatix.sdk.settings.SettingFactory;
import com.bralatix.sdk.util.OperationRegistration;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LoggingAdapterUtil;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.sdk.admin.AuthenticationHistoryManager;
import core.traction.sdk.admin.LiveGroupDefinition;
import core.traction.sdk.event.SdkEventManager;
import core.traction.sdk.feed.FeedManager_;
import core.traction.sdk.live.ActivityRegistry_;
import core.traction.sdk.view.IncludeManager_;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import tsi.auth.AuthProvider;
import tsi.auth.AuthProviderSet;
import tsi.cache.CacheManager;
import tsi.cache.CacheableClasses;
import tsi.eval.StopList;
import tsi.file.HardCodedDefaultProfilePictureData;
import tsi.http.data.DataCache;
import tsi.sdk.Server_;
import tsi.sdk.props.LogoImageProperty;
import tsi.sdk.sdl.SdlFactory_;
import tsi.sdk.sdl.SdlFileSource;
import tsi.xmlrpc;

public final class ConfigurationManager
{
    /**
     * Relative directory name that every init method assigns to configDir, so configuration paths
     * resolve against the process working directory.
     */
    public static final String STANDARD_CONFIGURATION_DIRECTORY_NAME = "config";
    public static final String SUBDIR_MISC = "misc";
    /**
     * Relative path read as a cumulative configuration, but only when a reset clears both GENERAL
     * and PLUGINS.
     */
    private static final String LOGGING_ALIASES_CONFIGURATION_FILE_PATH = "config/logs/aliases.properties";

    /**
     * Joins the directory and "misc" with the platform separator, for example "config" gives
     * "config/misc" on Unix; it does not check that the directory exists.
     */
    public static final File getMiscDirectory(String configDir)
    {
        return new File(configDir + File.separator + SUBDIR_MISC);
    }

    /**
     * Null until an init method completes its load; volatile so a bundle replaced by
     * resetFactories is seen by reader threads, which take no lock, while writers are synchronized
     * on the class.
     */
    private static volatile Factories factories;

    /**
     * Null until an init method runs; getConfigDirectoryPath throws while it is null.
     */
    private static volatile String configDir;
    /**
     * Captured from Permission only by initStandard and initForTesting; the other init methods
     * leave it null, and the getter returns it unchecked.
     */
    private static volatile BiConsumer<Permission, Configuration> permissionConfigurationSetter;
    /**
     * Set only by initStandard and initForTesting and invoked by
     * setFileDirectEditTypesConfiguration after those inits and after a GENERAL reset.
     */
    private static volatile Consumer<Configuration> fileDirectEditTypesConfigurationSetter;

    /**
     * Full server startup path; static synchronized, so it cannot interleave with another init
     * method or with resetFactories.
     */
    public static final synchronized void initStandard()
    {
        ConfigurationManager.configDir = STANDARD_CONFIGURATION_DIRECTORY_NAME;

        // In dev mode the TEST scope is added to SDL source searching alongside the existing
        // scopes.
        if (Engine.startup.getArguments().dev) {
            SdlFileSource.addSdlSourceSearchScope(SdlFileSource.SourceSearchScope.TEST);
        }
        CacheableClasses.initProfilesForNormalService();

        Debug.logInfo("Loading configuration data from " + ConfigurationManager.configDir);

        // Both setters are stored before the load and before onSuccessfulInit, which invokes the
        // direct-edit setter and would fail if it were still null.
        ConfigurationManager.permissionConfigurationSetter = Permission.getPermissionConfigurationSetter();
        ConfigurationManager.fileDirectEditTypesConfigurationSetter
                = FileOperationSupport.DirectEditApplicationType.getTypesConfigurationSetter();

        // factories is assigned only after the loader returns, so if loading throws, isInitialized
        // stays false and onSuccessfulInit does not run.
        factories = FactoriesLoader.forInit(ConfigurationManager.configDir);
        Debug.logInfo("Configuration data loading complete.");
        Engine.config.reportTiming();
        onSuccessfulInit();
    }

    /**
     * Same sequence as initStandard, except that TEST scope is always added, the bundle comes from
     * FactoriesLoader.forTesting, and no progress logging or timing report is produced.
     */
    public static final synchronized void initForTesting()
    {
        ConfigurationManager.configDir = STANDARD_CONFIGURATION_DIRECTORY_NAME;

        SdlFileSource.addSdlSourceSearchScope(SdlFileSource.SourceSearchScope.TEST);

        CacheableClasses.initProfilesForNormalService();

        ConfigurationManager.permissionConfigurationSetter = Permission.getPermissionConfigurationSetter();
        ConfigurationManager.fileDirectEditTypesConfigurationSetter
                = FileOperationSupport.DirectEditApplicationType.getTypesConfigurationSetter();

        factories = FactoriesLoader.forTesting(ConfigurationManager.configDir);
        onSuccessfulInit();
    }

    /**
     * Tooling-only path: it replaces the scope set with SRC alone and disables meter timing, and
     * it captures no setters and skips onSuccessfulInit.
     */
    public static final synchronized void initForGwtSdlToJavaCompilation()
    {
        ConfigurationManager.configDir = STANDARD_CONFIGURATION_DIRECTORY_NAME;
        Meter.setTimeProvider(Meter.NO_TIME_PROVIDER);
        SdlFileSource.setSourceSearchScopes(ImmutableSet.of(SdlFileSource.SourceSearchScope.SRC));
        factories = FactoriesLoader.initForGwtSdlToJavaCompilation(ConfigurationManager.configDir);
    }

    /**
     * Same setup as the GWT path but loads through FactoriesLoader.forSdlDoc; setters and
     * onSuccessfulInit are again skipped.
     */
    public static final synchronized void initForSdlDoc()
    {
        ConfigurationManager.configDir = STANDARD_CONFIGURATION_DIRECTORY_NAME;
        Meter.setTimeProvider(Meter.NO_TIME_PROVIDER);
        SdlFileSource.setSourceSearchScopes(ImmutableSet.of(SdlFileSource.SourceSearchScope.SRC));
        factories = FactoriesLoader.forSdlDoc(ConfigurationManager.configDir);
    }

    public static final String getConfigDirectoryPath()
    {
        // The volatile field is read once into a local so the null check and the returned value
        // see the same reference.
        final String dir = ConfigurationManager.configDir;

        if (dir == null) {
            throw new IllegalStateException();
        }
        return dir;
    }

    public static final BiConsumer<Permission, Configuration> getPermissionConfigurationSetter()
    {
        return ConfigurationManager.permissionConfigurationSetter;
    }

    public static final String debug()
    {
        // Reads factories.handlerFactory, so it throws NullPointerException before any init method
        // has loaded a bundle.
        return "factories = " + factories + " / " + factories.handlerFactory;
    }

    public static final void initParserConfiguration()
    {
        // Passes whatever configDir currently holds, which is null if no init method has run yet.
        ParserConfiguration.init(ConfigurationManager.configDir);
    }

    public static boolean isInitialized()
    {
        return factories != null;
    }

    /**
     * Engine.config is notified before the loader runs. The loader receives the current bundle and
     * the requested types and returns a new bundle plus the set it actually cleared, which may
     * differ from the request. Follow-up clearing and the return value both use that cleared set,
     * not the requested one.
     */
    public static final synchronized Set<CacheType> resetFactories(Set<CacheType> cacheTypesToClear)
    {
        Debug.cache.println("Resetting factories (requested cache types: ", cacheTypesToClear, ")");
        Debug.logInfo("Reloading selected configuration data from " + ConfigurationManager.configDir);
        Engine.config.onBeforeClearCaches();

        final FactoriesLoader.ReinitializationResult result
                = FactoriesLoader.forReInit(ConfigurationManager.configDir, ConfigurationManager.factories,
                        cacheTypesToClear);

        // Published before onSuccessfulClearCaches so follow-up steps such as
        // daemonFactory.startIfEnabled and getSdlFactory operate on the new bundle.
        ConfigurationManager.factories = result.factories();
        Debug.logInfo("Configuration data reloading complete.");
        onSuccessfulClearCaches(result.getCacheTypesCleared());
        return result.getCacheTypesCleared();
    }

    /**
     * Each getter reads the volatile bundle at call time, so callers holding a factory across a
     * reset keep the old instance; all getters throw NullPointerException before initialization.
     */
    public static final SdlFactory_ getSdlFactory()
    {
        return ConfigurationManager.factories.sdlFactory;
    }

    public static final NormalSkinFactory getNormalSkinFactory()
    {
        return ConfigurationManager.factories.normalSkinFactory;
    }
    
    public static final DigestSkinFactory getDigestSkinFactory()
    {
        return ConfigurationManager.factories.digestSkinFactory;
    }

    public static final JavascriptFactory_ getJavascriptFactory()
    {
        return ConfigurationManager.factories.javascriptFactory;
    }

    public static final GwtFactory getGwtFactory()
    {
        return ConfigurationManager.factories.gwtFactory;
    }

    public static final DataFactory_ getDataFactory()
    {
        return ConfigurationManager.factories.dataFactory;
    }

    public static final TokenFactory getTokenFactory()
    {
        return ConfigurationManager.factories.tokenFactory;
    }

    public static final TipFactory getTipFactory()
    {
        return ConfigurationManager.factories.tipFactory;
    }

    public static final SearchFactory_ getSearchFactory()
    {
        return ConfigurationManager.factories.searchFactory;
    }

    public static final EventListenerFactory_ getEventListenerFactory()
    {
        return ConfigurationManager.factories.eventListenerFactory;
    }

    public static final DaemonFactory_ getDaemonFactory()
    {
        return ConfigurationManager.factories.daemonFactory;
    }

    public static final ReferenceTypeFactory getReferenceTypeFactory()
    {
        return ConfigurationManager.factories.refTypeFactory;
    }

    public static final IconFactory_ getIconFactory()
    {
        return ConfigurationManager.factories.iconFactory;
    }

    public static final RestFactory getRestFactory()
    {
        return ConfigurationManager.factories.restFactory;
    }

    public static final UserDirectoryFactory getUserDirectories()
    {
        return ConfigurationManager.factories.userDirFactory;
    }

    public static final FileRepositoryFactory getFileRepositories()
    {
        return ConfigurationManager.factories.fileRepositoryFactory;
    }

    public static final SettingFactory_ getSettingFactory()
    {
        return ConfigurationManager.factories.settingFactory;
    }

    public static final EntryBlockFactory getEntryBlocks()
    {
        return ConfigurationManager.factories.entryBlockFactory;
    }

    public static final FeedConfiguration getFeedConfiguration()
    {
        return ConfigurationManager.factories.feedConfig;
    }

    public static final FileTemplateFactory_ getFileTemplates()
    {
        return ConfigurationManager.factories.fileTemplateFactory;
    }

    public static final MailFilterFactory getMailFilters()
    {
        return ConfigurationManager.factories.mailFilterFactory;
    }

    public static final EntryFilterFactory getEntryFilters()
    {
        return ConfigurationManager.factories.entryFilterFactory;
    }

    public static final EntryClassFactory getEntryClasses()
    {
        return ConfigurationManager.factories.entryClassFactory;
    }

    public static final IndexEntryTypeFactory_ getIndexEntryTypes()
    {
        return ConfigurationManager.factories.indexEntryTypeFactory;
    }

    public static final TabFactory_ getTabFactory()
    {
        return ConfigurationManager.factories.tabFactory;
    }

    public static final ProxyRegistry_ getProxyRegistry()
    {
        return ConfigurationManager.factories.proxyRegistry;
    }

    public static final ProjectTemplateFactory_ getProjectTemplates()
    {
        return ConfigurationManager.factories.projectTemplateFactory;
    }

    public static final TransformerFactory_ getTransformerFactory()
    {
        return ConfigurationManager.factories.xfFactory;
    }

    public static final ActionFactory getActionFactory()
    {
        return ConfigurationManager.factories.actionFactory;
    }

    public static final FormParserFactory getFormFactory()
    {
        return ConfigurationManager.factories.formParserFactory;
    }

    public static final ViewFactory_ getViewFactory()
    {
        return ConfigurationManager.factories.viewFactory;
    }

    public static final HandlerFactory getHandlerFactory()
    {
        return ConfigurationManager.factories.handlerFactory;
    }

    public static final i18nFactory_ getI18nFactory()
    {
        return ConfigurationManager.factories.i18nFactory;
    }

    public static final PluginFactory_ getPluginFactory()
    {
        return ConfigurationManager.factories.pluginFactory;
    }

    public static final UserAgentManager getUserAgentManager()
    {
        return ConfigurationManager.factories.userAgentManager;
    }

    public static final JmxRegistry_ getJmxRegistry()
    {
        return ConfigurationManager.factories.jmxRegistry;
    }

    public static final XmlFactory getXmlFactory()
    {
        return ConfigurationManager.factories.xmlFactory;
    }

    public static final MessageFactory getMessageFactory(String format)
    {
        // Only the format "sec" is mapped; any other value, including null, yields null because
        // the literal is the receiver of equals.
        if ("sec".equals(format)) {
            return ConfigurationManager.factories.secMessageFactory;
        }
        return null;
    }

    public static final ImporterFactory getImporters()
    {
        return ConfigurationManager.factories.importerFactory;
    }

    public static final MailProtocolFactory getMailProtocols()
    {
        return ConfigurationManager.factories.mailProtocols;
    }

    public static final ListTypeFactory getListTypeFactory()
    {
        return ConfigurationManager.factories.listTypeFactory;
    }

    /**
     * Despite the name, this returns the bundle's query type factory.
     */
    public static final QueryTypeFactory getSectionFactory()
    {
        return ConfigurationManager.factories.queryTypeFactory;
    }

    /**
     * Anonymous SDK adapter whose factory methods delegate to the static getters on every call, so
     * SDK callers see a bundle swapped in by resetFactories without re-registration.
     */
    public static final ServerConfiguration TRACTION_SERVER_CONFIG = new ServerConfiguration()
    {
        @Override
        public final boolean isInitialized()
        {
            return ConfigurationManager.isInitialized();
        }

        @Override
        public final Configuration createConfiguration(String filePath, Map<String, String> configMap)
        {
            // Builds a new Configuration_ on every call from the given path and map; nothing is
            // cached here.
            return new tsi.config.Configuration_(filePath, configMap);
        }

        @Override
        public final PluginFactory getPluginFactory()
        {
            return ConfigurationManager.getPluginFactory();
        }

        @Override
        public final ProjectTemplateFactory getProjectTemplateFactory()
        {
            return ConfigurationManager.getProjectTemplates();
        }

        @Override
        public final TransformerFactory getTransformerFactory()
        {
            return ConfigurationManager.getTransformerFactory();
        }

        @Override
        public final FileTemplateFactory getFileTemplateFactory()
        {
            // The file template factory is unwrapped to its SDK-facing view rather than returned
            // directly.
            return ConfigurationManager.getFileTemplates().getSdkFileTemplateFactory();
        }

        @Override
        public final EventListenerFactory getEventListenerFactory()
        {
            return ConfigurationManager.getEventListenerFactory();
        }

        @Override
        public final DaemonFactory_ getDaemonFactory()
        {
            return ConfigurationManager.getDaemonFactory();
        }

        @Override
        public final JavascriptFactory getJavascriptFactory()
        {
            return ConfigurationManager.getJavascriptFactory();
        }

        @Override
        public final ViewFactory getViewFactory()
        {
            return ConfigurationManager.getViewFactory();
        }

        @Override
        public final i18nFactory getI18nFactory()
        {
            return ConfigurationManager.getI18nFactory();
        }

        @Override
        public final Server getServer()
        {
            // The server comes from the Server_ singleton, not from the factory bundle.
            return Server_.getInstance();
        }

        @Override
        public final SearchFactory getSearchFactory()
        {
            return ConfigurationManager.getSearchFactory();
        }

        @Override
        public final IndexEntryTypeFactory getIndexEntryTypeFactory()
        {
            return ConfigurationManager.getIndexEntryTypes();
        }

        @Override
        public final TabFactory getTabFactory()
        {
            return ConfigurationManager.getTabFactory();
        }

        @Override
        public final DataFactory getDataFactory()
        {
            return ConfigurationManager.getDataFactory();
        }

        @Override
        public final SettingFactory getSettingFactory()
        {
            return ConfigurationManager.getSettingFactory();
        }

        @Override
        public final UserDirectoryComponentFactory getUserDirectoryComponentFactory()
        {
            return ConfigurationManager.getUserDirectories();
        }

        @Override
        public final MessageFactory getMessageFactory(String format)
        {
            return ConfigurationManager.getMessageFactory(format);
        }

        @Override
        public final EntryFieldFactory getEntryFieldFactory()
        {
            // The SDK entry field factory is served by the token factory.
            return ConfigurationManager.getTokenFactory();
        }

        @Override
        public final EntryClassFactory getEntryClassFactory()
        {
            return ConfigurationManager.getEntryClasses();
        }

        @Override
        public final void recordAuthenticationAttempt(TractionRequest request, Login<?> login,
                UserDirectoryException ude)
        {
            // Any RuntimeException, including one from the history manager lookup, is caught and
            // logged as a warning, so recording never disturbs the login flow that calls it.
            try {
                final AuthenticationHistoryManager historyManager
                        = Engine.admin.getUserManager().getAuthenticationHistoryManager();

                // A null exception means the login succeeded; either way the principal and the
                // request's remote IP address are recorded.
                if (ude == null) {
                    historyManager.recordSuccessfulAttempt(login.getPrincipal(), request.getRemoteIpAddress());
                } else {
                    historyManager.recordFailedAttempt(login.getPrincipal(), request.getRemoteIpAddress());
                }
            } catch (RuntimeException unexpected) {
                Debug.logWarning(Debug.auth, unexpected, "Unexpected error recording authentication attempt");
            }
        }

        @Override
        public final OperationRegistration getRegistration(String methodName)
                throws ServerShuttingDownException
        {
            // Looks up the registration among critical background tasks; per the signature this
            // may throw ServerShuttingDownException during shutdown.
            return Engine.shutdown.getOperationsTracker().criticalBackgroundTasks()
                    .getOperationRegistration(methodName);
        }

        @Override
        public final FeedManager getFeedManager()
        {
            return FeedManager_.get();
        }

        @Override
        public final ProxyRegistry getProxyRegistry()
        {
            return ConfigurationManager.getProxyRegistry();
        }

        @Override
        public final UserAgent getUserAgentFromName(final String name)
        {
            // Resolves by the configured agent name, whereas the next method resolves from a raw
            // User-Agent header value.
            return ConfigurationManager.getUserAgentManager().getUserAgentFromUserAgentName(name);
        }

        @Override
        public final UserAgent getUserAgentFromUserAgentString(final String ua)
        {
            return ConfigurationManager.getUserAgentManager().getUserAgentFromUserAgentHeader(ua);
        }

        @Override
        public final ListTypeFactory getListTypeFactory()
        {
            return ConfigurationManager.getListTypeFactory();
        }

        @Override
        public final QueryTypeFactory getQueryTypes()
        {
            // SDK query types map to getSectionFactory, which returns the query type factory.
            return ConfigurationManager.getSectionFactory();
        }

        @Override
        public final SkinFactory getNormalSkins()
        {
            return ConfigurationManager.getNormalSkinFactory();
        }
        
        @Override
        public final SkinFactory getDigestSkins()
        {
            return ConfigurationManager.getDigestSkinFactory();
        }

        @Override
        public final IconFactory getIconFactory()
        {
            return ConfigurationManager.getIconFactory();
        }

        @Override
        public final RestFactory getRestFactory()
        {
            return ConfigurationManager.getRestFactory();
        }
    };

    /**
     * Registers the adapter with the SDK; the adapter itself tolerates registration before init,
     * since isInitialized reports false until a bundle exists.
     */
    public static final void initServerConfiguration()
    {
        ServerConfiguration.init(TRACTION_SERVER_CONFIG);
    }

    /**
     * Runs only after initStandard or initForTesting: applies direct-edit types, initializes the
     * stop list, then resets the activity registry.
     */
    private static final void onSuccessfulInit()
    {
        setFileDirectEditTypesConfiguration();
        StopList.init();
        ActivityRegistry_.reset();
    }

    private static final void setFileDirectEditTypesConfiguration()
    {
        // Throws NullPointerException if the setter was never captured, as happens after the GWT
        // or SDL doc init paths.
        ConfigurationManager.fileDirectEditTypesConfigurationSetter
                .accept(getFileDirectEditConfiguration(ConfigurationManager.configDir));
    }

    private static final Configuration_ getFileDirectEditConfiguration(String configDir)
    {
        // Loads "<configDir>/misc/directedit.properties" from the root scope only, for example
        // "config/misc/directedit.properties", and wraps it as a Configuration_.
        return Configuration_.createInstance(Engine.config
                .loadFile(configDir + File.separator + SUBDIR_MISC + File.separator + "directedit.properties",
                        ConfigurationSearchScope.ROOT_ONLY));
    }

    /**
     * Each block is keyed on the cleared set, so one reset can trigger several blocks; they run in
     * source order, with profile and server caches handled before the general data caches.
     */
    private static final void onSuccessfulClearCaches(Set<CacheType> cacheTypesCleared)
    {
        // Runs if either GENERAL or PRINCIPALS was cleared, passing each as a separate flag; for
        // example, a set with only PRINCIPALS calls clearServerCaches(false, true).
        if (cacheTypesCleared.contains(CacheType.GENERAL) || cacheTypesCleared.contains(CacheType.PRINCIPALS)) {
            CacheableClasses.initProfilesForNormalService();

            Debug.logInfo("Clearing server mini cache.");
            CacheManager.clearServerCaches(
                    cacheTypesCleared.contains(CacheType.GENERAL), cacheTypesCleared.contains(CacheType.PRINCIPALS));

            Debug.logInfo("Clearing the TractionGroup definition cache.");
            LiveGroupDefinition.clearCache();
        }
        // GENERAL alone triggers the HTTP data cache clear, the default picture and logo
        // re-initialization, the activity reset and the direct-edit re-application.
        if (cacheTypesCleared.contains(CacheType.GENERAL)) {
            Debug.logInfo("Clearing http data cache.");
            DataCache.clear();

            Debug.logInfo("Re-initializing hard-coded server default profile picture image cache.");
            HardCodedDefaultProfilePictureData.init();

            LogoImageProperty.initFactoryDefault();

            ActivityRegistry_.reset();

            // Log aliases reload only when PLUGINS was cleared together with GENERAL; PLUGINS
            // alone does not reach this line.
            if (cacheTypesCleared.contains(CacheType.PLUGINS)) {
                LoggingAdapterUtil.setLogAliases(ConfigurationUtils
                        .loadCumulativeConfiguration(LOGGING_ALIASES_CONFIGURATION_FILE_PATH));
            }

            setFileDirectEditTypesConfiguration();
        }
        if (cacheTypesCleared.contains(CacheType.XMLRPC_HANDLERS)) {
            Debug.logInfo("Clearing XMLRPC handler cache.");
            xmlrpc.clearCaches();
        }
        if (cacheTypesCleared.contains(CacheType.USER_DIRECTORIES)) {
            Debug.logInfo("Initializing user directory.");

            // The authenticator reset and the login manager access happen only when
            // AuthProviderSet.clearCaches returns true; the login manager result is discarded and
            // the call is made for its effect.
            if (AuthProviderSet.clearCaches()) {
                AbstractAuthenticator.onClearCaches();
                AuthProvider.getCurrentUserDirectory().getLoginManager();
            }
        }
        if (cacheTypesCleared.contains(CacheType.PROPERTIES_DATA)) {
            Debug.logInfo("Clearing setting data caches.");
            Engine.admin.clearDataCaches();
        }
        if (cacheTypesCleared.contains(CacheType.JOURNAL_ENTRY)) {
            Debug.logInfo("Clearing journal entry cache (meta).");
            Engine.meta.clearCaches();
        }
        if (cacheTypesCleared.contains(CacheType.DAEMONS)) {
            // Uses the daemon factory of the bundle just published by resetFactories.
            ConfigurationManager.factories.daemonFactory.startIfEnabled();
        }
        if (cacheTypesCleared.contains(CacheType.NOTIFIERS)) {
            SdkEventManager.getInstance().onServerReinitialization();
        }
        // Templates are cleared only when SDL itself was not cleared: {SDL_TEMPLATES} clears them,
        // while {SDL_TEMPLATES, SDL} skips this step.
        if (cacheTypesCleared.contains(CacheType.SDL_TEMPLATES) && !cacheTypesCleared.contains(CacheType.SDL)) {
            getSdlFactory().clearCachedTemplates();
        }
        // Include files and the config and compare tag caches are cleared when either GENERAL or
        // SDL was cleared.
        if (cacheTypesCleared.contains(CacheType.GENERAL) || cacheTypesCleared.contains(CacheType.SDL)) {
            IncludeManager_.clearCachedFiles();
            ConfigTag.clearCachedData();
            CompareTag.clearCachedData();
        }
    }
}
