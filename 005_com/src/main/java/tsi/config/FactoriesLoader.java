/*
 * Builds the `Factories` object that holds every configuration factory, in one of three ways. It
 * can build a full fresh set, used by both `forInit` and `forTesting`. It can rebuild a set in
 * which only the factories for the requested cache types are replaced. It can build a minimal
 * plugin-plus-SDL set for `forSdlDoc`. Each public entry point creates a one-use loader and
 * installs a bootstrap configuration on the current thread through `ThreadLocalData_`. That
 * configuration reads the loader's fields live, so factories initialised later can reach ones
 * created earlier, and a `finally` block always clears it. A reload first widens the requested
 * cache types with their dependents, then reuses the old instances for everything not in that set.
 */
package tsi.config;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.MessageFactory;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.config.QueryTypeFactory;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import tsi.admin.LicenseCache;
import tsi.http.w3cLogger;
import tsi.util.ThreadLocalData_;

/**
 * Contains logic for creating or reloading {@link Factories}.
 */
public final class FactoriesLoader {

    /**
     * Root configuration directory. It is passed to every `init` call and is the base of the
     * `misc/directedit.properties` path.
     */
    private final String configDir;

	/**
	 * These fields are working state for a single build. They are filled one by one in the build
	 * methods, and the anonymous bootstrap configuration reads them at call time, so a getter
	 * returns null for any factory not yet assigned.
	 */
	private ViewFactory_ viewFactory;
	private HandlerFactory handlerFactory;
    private FormParserFactory formParserFactory;
    private ActionFactory actionFactory;
    private SdlFactory_ sdlFactory;
    private i18nFactory_ i18nFactory;
    private UserDirectoryFactory userDirFactory;
    private ProjectTemplateFactory_ projectTemplateFactory;
    private TransformerFactory_ xfFactory;
    private FileRepositoryFactory fileRepositoryFactory;
    private SettingFactory settingFactory;
    private EntryBlockFactory entryBlockFactory;
    private FeedConfiguration feedConfig;
    private FileTemplateFactory_ fileTemplateFactory;
    private MailFilterFactory mailFilterFactory;
    private EntryFilterFactory entryFilterFactory;
    private EntryClassFactory_ entryClassFactory;
    private IndexEntryTypeFactory_ indexEntryTypeFactory;
    private JavascriptFactory_ javascriptFactory;
    private GwtFactory gwtFactory;
    private DataFactory_ dataFactory;
    private TokenFactory tokenFactory;
    private TipFactory tipFactory;
    private SearchFactory_ searchFactory;
    private PluginFactory_ pluginFactory;
    private ReferenceTypeFactory refTypeFactory;
    private IconFactory iconFactory;
    private NormalSkinFactory normalSkinFactory;
    private DigestSkinFactory digestSkinFactory;
    private EventListenerFactory eventListenerFactory;
    private DaemonFactory_ daemonFactory;
    private UserAgentManager userAgentManager;
    private TabFactory_ tabFactory;
    private ProxyRegistry_ proxyRegistry;
    private JmxRegistry_ jmxRegistry;
    private XmlFactory xmlFactory;
    private MessageFactory secMessageFactory;
    private ImporterFactory importerFactory;
    private MailProtocolFactory mailProtocols;
    private ListTypeFactory_ listTypeFactory;
    private QueryTypeFactory_ sectionFactory;

    /**
     * Private, so loaders only come from the static entry points, and each loader serves exactly
     * one build.
     */
    private FactoriesLoader(final String configDir)
    {
        this.configDir = configDir;
    }

    /**
     * Factory method: create a new set of factories.
     */
    public static final Factories forInit(final String configDir)
    {
        FactoriesLoader loader = new FactoriesLoader(configDir);
        // Installed before any factory is created, so an `init` that consults the thread's
        // bootstrap configuration sees this loader's fields as they are assigned.
        ThreadLocalData_.setBootstrapConfiguration(loader.getBootstrapConfiguration());
        try {
            return loader.forInit();

        } finally {
            // Cleared whether the build succeeds or throws, so the thread does not keep a
            // reference to this loader and its half-built state.
            ThreadLocalData_.setBootstrapConfiguration(null);
        }
    }

    /**
     * Returned by `forReInit`. It pairs the new `Factories` with the widened set of cache types
     * that was actually reloaded, which can be larger than the set the caller asked for.
     */
    public static final class ReinitializationResult {

        private final Factories factories;
        private final ImmutableSet<CacheType> clearedCacheTypes;

        private ReinitializationResult(final Factories factories,
                                       final ImmutableSet<CacheType> clearedCacheTypes)
        {
            this.factories = factories;
            this.clearedCacheTypes = clearedCacheTypes;
        }

        public final Factories factories() { return this.factories; }

        /**
         * Returns the immutable Guava set, so callers cannot alter the recorded list of reloaded
         * types.
         */
        public final Set<CacheType> getCacheTypesCleared() {
            return this.clearedCacheTypes;
        }
    }

    /**
     * Factory method: reload the specified caches and return new Factories object
     * containing the results. Also calls onReloadComplete. Any modifications to this
     * method should carefully consider the consequences of threads still holding
     * references to the old Factories object instance or one of its internal factories.
     */
    public static final ReinitializationResult forReInit(final String configDir, final Factories initialFactories, final Set<CacheType> cacheTypes)
    {
        // The set is widened before anything is rebuilt. For example, a request for `{TOKENS}`
        // becomes `{TOKENS, JOURNAL_ENTRY}`, and both types then drive the per-factory checks in
        // the instance `forReInit`.
        Set<CacheType> reloadDependents = getCacheTypesForReInit(cacheTypes);

        FactoriesLoader loader = new FactoriesLoader(configDir);
        ThreadLocalData_.setBootstrapConfiguration(loader.getBootstrapConfiguration());

        try {
            // Factories whose cache types are absent are carried over as the same instances, so
            // the old and new `Factories` objects share them.
            Factories factories = loader.forReInit(initialFactories, reloadDependents);
            // Runs inside the `try`, so the bootstrap configuration is still installed while the
            // reload-complete hook executes.
            factories.onReloadComplete();
            // `getCacheTypesForReInit` may return a live `Sets.union` view or the caller's own
            // set; copying freezes the contents reported in the result.
            return new ReinitializationResult(factories, ImmutableSet.copyOf(reloadDependents));

        } finally {
            ThreadLocalData_.setBootstrapConfiguration(null);
        }
    }

    /**
     * Factory method: create a new set of factories for a testcase.
     */
    public static final Factories forTesting(final String configDir)
    {
        FactoriesLoader loader = new FactoriesLoader(configDir);
        ThreadLocalData_.setBootstrapConfiguration(loader.getBootstrapConfiguration());
        try {
            return loader.forTesting();

        } finally {
            ThreadLocalData_.setBootstrapConfiguration(null);
        }
    }

    /**
     * Loads the direct-edit properties from the root of the configuration directory only. For
     * example, `configDir` "conf" on a Unix system gives "conf/misc/directedit.properties". Both
     * the full build and a `GENERAL` reload use it.
     */
    private static final Configuration_ getFileDirectEditConfiguration(String configDir) {
        return Configuration_
            .createInstance(Engine.config.loadFile(configDir + File.separator + "misc" + File.separator + "directedit.properties",
            ConfigurationSearchScope.ROOT_ONLY));
    }

    /**
     * Create a {@link Factories} object with only {@link PluginFactory_} and {@link SdlFactory_}
     * initialized.
     */
    public static final Factories forSdlDoc(String configDir)
    {
        // Same install-build-clear pattern as the other entry points. Only the plugin and SDL
        // fields get filled, so the other bootstrap getters return null throughout.
        FactoriesLoader loader = new FactoriesLoader(configDir);
        ThreadLocalData_.setBootstrapConfiguration(loader.getBootstrapConfiguration());

        try {
            return loader.forSdlDoc();

        } finally {
            ThreadLocalData_.setBootstrapConfiguration(null);
        }
    }

    /**
     * When no dependents apply, the caller's own set is returned rather than a copy. Otherwise the
     * result is a Guava union view over the two sets.
     */
    private static final Set<CacheType> getCacheTypesForReInit(Set<CacheType> requestedCacheTypes)
    {
        // Example: `{SETTINGS}` yields dependents `{PROPERTIES_DATA}`, so the result is
        // `{SETTINGS, PROPERTIES_DATA}`. A request for `{LICENSE}` matches no rule, so it comes
        // back unchanged.
        Set<CacheType> dependentTypes = getDependentCacheTypes(requestedCacheTypes);
        if (CollectionsUtil.isNullOrEmpty(dependentTypes)) {
            return requestedCacheTypes;
        } else {
            return Sets.union(requestedCacheTypes, dependentTypes);
        }
    }

    /**
     * Computes the extra cache types implied by a request in a single pass. The rules test only
     * the requested set, never types added by other rules. So `{PLUGINS}` brings in `TOKENS`
     * through the plugin rule but not `JOURNAL_ENTRY`, because the `TOKENS` rule never sees the
     * added type. The returned set never contains duplicates, since the builder collapses them.
     */
    private static final Set<CacheType> getDependentCacheTypes(Set<CacheType> requestedCacheTypes)
    {
        ImmutableSet.Builder<CacheType> builder = ImmutableSet.builder();

        // The "not already requested" guards only keep the result small. Overlap would be harmless
        // anyway, because the caller merges with a union.
        if (requestedCacheTypes.contains(CacheType.USER_DIRECTORIES) &&
            !requestedCacheTypes.contains(CacheType.GENERAL ) )
        {
            builder.add(CacheType.GENERAL);
        }

        if ( requestedCacheTypes.contains( CacheType.TOKENS ) ) {
            // There is no guard here, so `JOURNAL_ENTRY` can appear in both sets; the union
            // absorbs the repeat.
            builder.add( CacheType.JOURNAL_ENTRY );
        }

        if ( requestedCacheTypes.contains( CacheType.ACTIONS ) &&
             !requestedCacheTypes.contains( CacheType.ICONS ) )
        {
            builder.add(CacheType.ICONS);
        }

        if ( requestedCacheTypes.contains(CacheType.SETTINGS) &&
             !requestedCacheTypes.contains( CacheType.PROPERTIES_DATA ) )
        {
            builder.add( CacheType.PROPERTIES_DATA );
        }

        if ( requestedCacheTypes.contains(CacheType.SKINS) &&
             !requestedCacheTypes.contains( CacheType.VIEWS ) )
        {
            builder.add( CacheType.VIEWS );
        }

        // nearly every cache depends on plugins
        if ( requestedCacheTypes.contains(CacheType.PLUGINS )) {
            // Every `CacheType` except the five listed. This is also a superset of every dependent
            // added by the earlier rules.
            Set<CacheType> dependsUponPlugins = EnumSet.complementOf(EnumSet.of(
                CacheType.LICENSE, CacheType.GC, CacheType.JOURNAL_ENTRY, CacheType.JDBC, CacheType.PERMISSIONS));

            // The whole complement is added unless the request already covers all of it. In that
            // case the plugin rule contributes nothing.
            if ( !requestedCacheTypes.containsAll( dependsUponPlugins )) {
                builder.addAll(dependsUponPlugins);
            }
        }

        // An empty result makes `getCacheTypesForReInit` return the request as is.
        return builder.build();
    }

    /**
     * Creates and initialises every factory in a fixed order. The order matters because an `init`
     * that reads the bootstrap configuration only finds factories whose fields were assigned above
     * it. Most fields are assigned before their `init` runs, so a factory is already visible to
     * itself while initialising.
     */
    private final Factories forInit() throws CannotInitializeException
    {
        pluginFactory = new PluginFactory_();
        pluginFactory.init( configDir );

        i18nFactory = new i18nFactory_();
        i18nFactory.init( configDir );

        normalSkinFactory = new NormalSkinFactory();
        normalSkinFactory.init( configDir );

        digestSkinFactory = new DigestSkinFactory();
        digestSkinFactory.init( configDir );

        settingFactory = new SettingFactory();
        settingFactory.init( configDir );

        javascriptFactory = new JavascriptFactory_();
        try {
            javascriptFactory.init( configDir );
        } catch (IOException e) {
            // An `IOException` here is logged as fatal and rethrown as
            // `CannotInitializeException`, which aborts the whole build; a reload instead falls
            // back to the old instance.
            Debug.logFatal(e, "Failed to initialize JavascriptFactory");
            throw new CannotInitializeException(e);
        }

        gwtFactory = new GwtFactory();
        gwtFactory.init( configDir );

        dataFactory = new DataFactory_();
        dataFactory.init( configDir );

        tokenFactory = new TokenFactory();
        tokenFactory.init( configDir );

        tipFactory = new TipFactory();
        tipFactory.init( configDir );

        searchFactory = new SearchFactory_( );
        // The first argument is `false` for a fresh build and `true` when a `SEARCH` reload
        // rebuilds this factory.
        searchFactory.init( false, configDir );

        // Static parser configuration, not stored in `Factories`. It is set up after search and
        // before form parsers, and re-run on a `PARSER` reload.
        ConfigurationManager.initParserConfiguration();

        formParserFactory = new FormParserFactory();
        formParserFactory.init( configDir );

        sdlFactory = new SdlFactory_();
        // The second argument is `false` for normal builds; only `forSdlDoc` passes `true`.
        sdlFactory.init( configDir, false );

        iconFactory = new IconFactory();
        iconFactory.init( configDir );

        actionFactory = new ActionFactory();
        actionFactory.init( configDir );

        viewFactory = new ViewFactory_();
        viewFactory.init( configDir );

		handlerFactory = new HandlerFactory();
		handlerFactory.init( configDir );

        userDirFactory = new UserDirectoryFactory();
        userDirFactory.init( configDir );

        fileRepositoryFactory = new FileRepositoryFactory();
        fileRepositoryFactory.init( configDir );

        entryBlockFactory = new EntryBlockFactory();
        entryBlockFactory.init( configDir );

        feedConfig = new FeedConfiguration();
        feedConfig.init( configDir );

        fileTemplateFactory = new FileTemplateFactory_();
        fileTemplateFactory.init( configDir );

        mailFilterFactory = new MailFilterFactory();
        mailFilterFactory.init( configDir );

        entryFilterFactory = new EntryFilterFactory();
        entryFilterFactory.init( configDir );

        entryClassFactory = new EntryClassFactory_();
        entryClassFactory.init( configDir );

        indexEntryTypeFactory = new IndexEntryTypeFactory_();
        indexEntryTypeFactory.init( configDir );

        tabFactory = new TabFactory_();
        tabFactory.init( configDir );

        proxyRegistry = new ProxyRegistry_();
        proxyRegistry.init( configDir );

        // Configures static direct-edit application types from `directedit.properties`. The state
        // is global rather than held in `Factories`, and a `GENERAL` reload repeats it.
        FileOperationSupport.DirectEditApplicationType.init(getFileDirectEditConfiguration(configDir));

        xfFactory = new TransformerFactory_();
        xfFactory.init( configDir );

        projectTemplateFactory = new ProjectTemplateFactory_();
        projectTemplateFactory.init( configDir );

        refTypeFactory = new ReferenceTypeFactory();
        refTypeFactory.init( configDir );

        // Any exception from construction or `init` is logged as fatal. A
        // `CannotInitializeException` is rethrown as is, and anything else is wrapped in one, so
        // callers see a single exception type without double wrapping.
        try {
            userAgentManager = new UserAgentManager();
            userAgentManager.init( configDir );

        } catch (Exception e) {
            Debug.logFatal(e, "Failed to initialize UserAgentManager");
            if (e instanceof CannotInitializeException) {
                throw (CannotInitializeException) e;
            } else {
                throw new CannotInitializeException(e);
            }
        }

        eventListenerFactory = new EventListenerFactory();
        eventListenerFactory.init( configDir );

        daemonFactory = new DaemonFactory_();
        daemonFactory.init( configDir );

        jmxRegistry = new JmxRegistry_();
        jmxRegistry.init( configDir );

        xmlFactory = new XmlFactory();
        xmlFactory.init(configDir);

        // From here on, each factory is built in a local and assigned to its field only after
        // `init` returns, so its field stays null while that `init` runs.
        final SecurityViolationMessageFactory newSecMessageFactory =
            new SecurityViolationMessageFactory();
        newSecMessageFactory.init(configDir);
        secMessageFactory = newSecMessageFactory;
        
        importerFactory = new ImporterFactory();
        importerFactory.init(configDir);

        final MailProtocolFactory newMailProtocols = new MailProtocolFactory();
        newMailProtocols.init(configDir);
        mailProtocols = newMailProtocols;
        
        final ListTypeFactory_ newListTypeFactory = new ListTypeFactory_();
        newListTypeFactory.init(configDir);
        listTypeFactory = newListTypeFactory;
        
        // Because the field is set only after `init`, the bootstrap configuration's
        // `getQueryTypes` returns null during `QueryTypeFactory_` initialisation.
        final QueryTypeFactory_ newSectionFactory = new QueryTypeFactory_();
        newSectionFactory.init(configDir);
        sectionFactory = newSectionFactory;

        // Arguments are positional and must match the `Factories` constructor's order; `forReInit`
        // passes the same list in the same order.
        return new Factories(
            viewFactory,
            handlerFactory,
            formParserFactory,
            actionFactory,
            sdlFactory,
            i18nFactory,
            userDirFactory,
            projectTemplateFactory,
            xfFactory,
            fileRepositoryFactory,
            settingFactory,
            entryBlockFactory,
            feedConfig,
            fileTemplateFactory,
            mailFilterFactory,
            entryFilterFactory,
            entryClassFactory,
            indexEntryTypeFactory,
            javascriptFactory,
            gwtFactory,
            dataFactory,
            tokenFactory,
            tipFactory,
            searchFactory,
            pluginFactory,
            refTypeFactory,
            iconFactory,
            normalSkinFactory,
            digestSkinFactory,
            eventListenerFactory,
            daemonFactory,
            userAgentManager,
            tabFactory,
            proxyRegistry,
            jmxRegistry,
            xmlFactory,
            secMessageFactory,
            importerFactory,
            mailProtocols,
            listTypeFactory,
            sectionFactory
        );
    }

    /**
     * For each factory, the old instance is copied into the field first and replaced only when its
     * cache type is in the set. The steps follow roughly the same order as `forInit`, so during a
     * reload the bootstrap configuration shows new instances for factories processed above and old
     * ones for those below.
     */
    private final Factories forReInit(Factories factories, Set<CacheType> cacheTypes) throws CannotInitializeException
    {
        pluginFactory = factories.pluginFactory;
        if (cacheTypes.contains(CacheType.PLUGINS)) {
            Debug.log.println("Clearing plugin cache.");
            pluginFactory = new PluginFactory_();
            pluginFactory.init( configDir );
        }

        i18nFactory = factories.i18nFactory;
        secMessageFactory = factories.secMessageFactory;
        // An `I18N` reload replaces two objects: the i18n factory and the security-violation
        // message factory.
        if (cacheTypes.contains(CacheType.I18N)) {
            Debug.log.println("Clearing i18n bundle configuration cache and message factories.");
            i18nFactory = new i18nFactory_();
            i18nFactory.init( configDir );

            final SecurityViolationMessageFactory newSecMessageFactory =
                    new SecurityViolationMessageFactory();
            newSecMessageFactory.init(configDir);
            secMessageFactory = newSecMessageFactory;
        }

        normalSkinFactory = factories.normalSkinFactory;
        if (cacheTypes.contains(CacheType.SKINS)) {
            Debug.log.println("Clearing skin configuration cache.");
            normalSkinFactory = new NormalSkinFactory();
            normalSkinFactory.init( configDir );
        }

        digestSkinFactory = factories.digestSkinFactory;
        if (cacheTypes.contains(CacheType.DIGESTS)) {
            Debug.log.println("Clearing digest configuration cache.");
            digestSkinFactory = new DigestSkinFactory();
            digestSkinFactory.init( configDir );
        }

        settingFactory = factories.settingFactory;
        if (cacheTypes.contains(CacheType.SETTINGS)) {
            Debug.log.println("Clearing setting configuration cache.");
            settingFactory = new SettingFactory();
            settingFactory.init( configDir );
        }

        // `LICENSE` expires a global cache; no `Factories` member changes.
        if (cacheTypes.contains(CacheType.LICENSE)) {
            Debug.log.println("Clearing license cache.");
            LicenseCache.expire();
        }

        userDirFactory = factories.userDirFactory;
        if (cacheTypes.contains(CacheType.USER_DIRECTORIES)) {
            Debug.log.println("Clearing user directory caches (AuthProviderSet, UserDirectoryFactory, AbstractAuthenticator).");
            userDirFactory = new UserDirectoryFactory();
            userDirFactory.init( configDir );
        }

        sdlFactory = factories.sdlFactory;
        if (cacheTypes.contains(CacheType.SDL)) {
            Debug.log.println("Clearing SDL cache.");
            sdlFactory = new SdlFactory_();
            sdlFactory.init( configDir, false );
        }

        // `W3C_LOGGER` resets the static logger configuration and does not touch `Factories`.
        if (cacheTypes.contains(CacheType.W3C_LOGGER)) {
            Debug.log.println("Clearing W3C logger configuration cache.");
            w3cLogger.resetConfiguration();
        }

        formParserFactory = factories.formParserFactory;
        if (cacheTypes.contains(CacheType.FORM_PARSERS)) {
            Debug.log.println("Clearing form parser configuration cache.");
            formParserFactory = new FormParserFactory();
            formParserFactory.init( configDir );
        }

        javascriptFactory = factories.javascriptFactory;
        gwtFactory = factories.gwtFactory;
        // One cache type covers both the JavaScript and GWT factories. A failed JavaScript `init`
        // is logged and falls back to the old instance, but the GWT factory is still replaced.
        if (cacheTypes.contains(CacheType.COMPILED_JAVASCRIPT)) {
            Debug.log.println("Clearing compiled javascript cache.");
            javascriptFactory = new JavascriptFactory_();
            try {
                javascriptFactory.init( configDir );

            } catch (Exception e) {
                Debug.logSevere(e, "Unable to re-initialize compiled javascript cache, using old JavascriptFactory.");
                javascriptFactory = factories.javascriptFactory;
            }
            gwtFactory = new GwtFactory();
            gwtFactory.init( configDir );
        }

        dataFactory = factories.dataFactory;
        if (cacheTypes.contains(CacheType.DATA_FORMS)) {
            Debug.log.println("Clearing data forms cache.");
            dataFactory = new DataFactory_();
            dataFactory.init( configDir );
        }

        tokenFactory = factories.tokenFactory;
        if (cacheTypes.contains(CacheType.TOKENS)) {
            Debug.log.println("Clearing token cache.");
            tokenFactory = new TokenFactory();
            tokenFactory.init( configDir );
        }

        tipFactory = factories.tipFactory;
        if (cacheTypes.contains(CacheType.TIPS)) {
            Debug.log.println("Clearing tip cache.");
            tipFactory = new TipFactory();
            tipFactory.init( configDir );
        }

        searchFactory = factories.searchFactory;
        if (cacheTypes.contains(CacheType.SEARCH)) {
            Debug.log.println("Clearing search cache.");
            searchFactory = new SearchFactory_( );
            // `true` marks this as a reload, unlike the `false` passed in `forInit`.
            searchFactory.init( true, configDir );
        }

        // `PARSER` reruns the static parser setup; no factory field changes.
        if (cacheTypes.contains(CacheType.PARSER)) {
            Debug.log.println("Clearing cached parser/tokenizer.");
            ConfigurationManager.initParserConfiguration();
        }

        iconFactory = factories.iconFactory;
        if (cacheTypes.contains(CacheType.ICONS)) {
            Debug.log.println("Clearing icon cache.");
            iconFactory = new IconFactory();
            iconFactory.init( configDir );
        }

        actionFactory = factories.actionFactory;
        if (cacheTypes.contains(CacheType.ACTIONS)) {
            Debug.log.println("Clearing action configuration cache.");
            actionFactory = new ActionFactory();
            actionFactory.init( configDir );
        }

        viewFactory = factories.viewFactory;
        if (cacheTypes.contains(CacheType.VIEWS)) {
            Debug.log.println("Clearing view configuration cache.");
            viewFactory = new ViewFactory_();
            viewFactory.init( configDir );
        }

		handlerFactory = factories.handlerFactory;
		if (cacheTypes.contains(CacheType.HANDLERS)) {
            Debug.log.println("Clearing handler cache.");
			handlerFactory = new HandlerFactory();
			handlerFactory.init( configDir );
		}

        refTypeFactory = factories.refTypeFactory;
        if (cacheTypes.contains(CacheType.REFERENCE_TYPES)) {
            Debug.log.println("Clearing reference type cache.");
            refTypeFactory = new ReferenceTypeFactory();
            refTypeFactory.init(configDir);
        }

        projectTemplateFactory = factories.projectTemplateFactory;
        if (cacheTypes.contains(CacheType.PROJECT_TEMPLATES)) {
            Debug.log.println("Clearing project template cache.");
            projectTemplateFactory = new ProjectTemplateFactory_();
            projectTemplateFactory.init( configDir );
        }

        xfFactory = factories.xfFactory;
        if (cacheTypes.contains(CacheType.TRANSFORMERS )) {
            Debug.log.println("Clearing transformer cache.");
            xfFactory = new TransformerFactory_();
            xfFactory.init( configDir );
        }

        userAgentManager = factories.userAgentManager;
        // Unlike `forInit`, which aborts on any failure here, a reload keeps running with the
        // previous manager.
        if (cacheTypes.contains(CacheType.USER_AGENTS)) {
            Debug.log.println("Clearing user agent cache.");
            try {
                userAgentManager = new UserAgentManager();
                userAgentManager.init( configDir );

            } catch (Exception e) {

                // keep the previous manager if the reload fails
                Debug.logSevere(e, "Failed to re-initialize user agent configurations and mappings");
                userAgentManager = factories.userAgentManager;
            }
        }

        eventListenerFactory = factories.eventListenerFactory;
        if (cacheTypes.contains(CacheType.NOTIFIERS)) {
            Debug.log.println("Clearing notifiers cache.");
            eventListenerFactory = new EventListenerFactory();
            eventListenerFactory.init( configDir );
        }

        daemonFactory = factories.daemonFactory;
        if (cacheTypes.contains(CacheType.DAEMONS)) {
            Debug.log.println("Clearing daemon cache.");
            daemonFactory = new DaemonFactory_();
            daemonFactory.init( configDir );
        }

        fileRepositoryFactory = factories.fileRepositoryFactory;
        if (cacheTypes.contains(CacheType.ATTACHMENT_STORES)) {
            Debug.log.println("Clearing attachment store configuration cache.");
            fileRepositoryFactory = new FileRepositoryFactory();
            fileRepositoryFactory.init( configDir );
        }

        entryBlockFactory = factories.entryBlockFactory;
        if (cacheTypes.contains(CacheType.ENTRY_BLOCKS)) {
            Debug.log.println("Clearing entry block configuration cache.");
            entryBlockFactory = new EntryBlockFactory();
            entryBlockFactory.init( configDir );
        }

        feedConfig = factories.feedConfig;
        if (cacheTypes.contains(CacheType.FEEDS)) {
            Debug.log.println("Clearing feed configuration cache.");
            feedConfig = new FeedConfiguration();
            feedConfig.init( configDir );
        }

        fileTemplateFactory = factories.fileTemplateFactory;
        if (cacheTypes.contains(CacheType.FILE_TEMPLATES)) {
            Debug.log.println("Clearing file template cache.");
            fileTemplateFactory = new FileTemplateFactory_();
            fileTemplateFactory.init( configDir );
        }

        mailFilterFactory = factories.mailFilterFactory;
        if (cacheTypes.contains(CacheType.MAIL_FILTERS)) {
            Debug.log.println("Clearing mail filter cache.");
            mailFilterFactory = new MailFilterFactory();
            mailFilterFactory.init( configDir );
        }

        entryFilterFactory = factories.entryFilterFactory;
        if (cacheTypes.contains(CacheType.ENTRY_FILTERS)) {
            Debug.log.println("Clearing entry filter cache.");
            entryFilterFactory = new EntryFilterFactory();
            entryFilterFactory.init( configDir );
        }

        entryClassFactory = factories.entryClassFactory;
        if (cacheTypes.contains(CacheType.ENTRY_CLASSES)) {
            Debug.log.println("Clearing entry class cache.");
            entryClassFactory = new EntryClassFactory_();
            entryClassFactory.init( configDir );
        }

        indexEntryTypeFactory = factories.indexEntryTypeFactory;
        if (cacheTypes.contains(CacheType.INDEX_ENTRY_TYPES)) {
            Debug.log.println("Clearing index entry type cache.");
            indexEntryTypeFactory = new IndexEntryTypeFactory_();
            indexEntryTypeFactory.init( configDir );
        }

        tabFactory = factories.tabFactory;
        if (cacheTypes.contains(CacheType.TABS)) {
            Debug.log.println("Clearing tabs cache.");
            tabFactory = new TabFactory_();
            tabFactory.init( configDir );
        }

        proxyRegistry = factories.proxyRegistry;
        // `GENERAL` rebuilds the proxy registry and also reapplies the static direct-edit
        // configuration loaded from `directedit.properties`.
        if (cacheTypes.contains(CacheType.GENERAL)) {
            Debug.log.println("Clearing proxy cache.");
            proxyRegistry = new ProxyRegistry_();
            proxyRegistry.init( configDir );

            FileOperationSupport.DirectEditApplicationType.init(getFileDirectEditConfiguration(configDir));
        }

        jmxRegistry = factories.jmxRegistry;
        if (cacheTypes.contains(CacheType.JMX_PROVIDERS)) {
            Debug.log.println("Re-Registering JMX Providers");

            // `clearCaches` runs on the old registry, still held in the field at this point,
            // before the replacement is created. Any thread still using the old `Factories` sees
            // the cleared registry.
            jmxRegistry.clearCaches();
            jmxRegistry = new JmxRegistry_();
            jmxRegistry.init( configDir );
        }

        xmlFactory = factories.xmlFactory;
        if (cacheTypes.contains(CacheType.XML_FACTORY)) {
            // Unlike the other steps, this one logs to `Debug.cache` rather than `Debug.log`.
            Debug.cache.println("Resetting XML Factory.");

            xmlFactory = new XmlFactory();
            xmlFactory.init(configDir);
        }

        importerFactory = factories.importerFactory;
        if (cacheTypes.contains(CacheType.IMPORTERS)) {
            Debug.log.println("Resetting importers.");
            importerFactory =  new ImporterFactory();
            importerFactory.init(configDir);
        }

        mailProtocols = factories.mailProtocols;
        if (cacheTypes.contains(CacheType.MAIL_PROTOCOLS)) {
            Debug.log.println("Resetting mail protocols.");
            mailProtocols = new MailProtocolFactory();
            mailProtocols.init(configDir);
        }

        listTypeFactory = factories.listTypeFactory;
        if (cacheTypes.contains(CacheType.LIST_TYPES)) {
            Debug.log.println("Resetting list types.");
            listTypeFactory = new ListTypeFactory_();
            listTypeFactory.init(configDir);
        }

        // The old `Factories` exposes this member as `queryTypeFactory`, and it is cast to
        // `QueryTypeFactory_` to fit the field.
        sectionFactory = (QueryTypeFactory_)factories.queryTypeFactory;
        if (cacheTypes.contains(CacheType.QUERY_TYPES)) {
            Debug.log.println("Resetting section types/groups/etc.");
            sectionFactory = new QueryTypeFactory_();
            sectionFactory.init(configDir);
        }

        // Shuts down the old daemon factory, taken from the old `Factories`, only after its
        // replacement and every other factory have been built. Without `DAEMONS`, the same daemon
        // factory carries over and keeps running.
        if (cacheTypes.contains(CacheType.DAEMONS)) {
            factories.daemonFactory.shutdown();
        }

        // `MIMETYPES` reinitialises the static MIME type manager, which is not part of
        // `Factories`.
        if (cacheTypes.contains(CacheType.MIMETYPES)) {
            MimeTypeManager.init();
        }

        // Same positional order as in `forInit`, now mixing reused and newly built instances.
        return new Factories(
            viewFactory,
            handlerFactory,
            formParserFactory,
            actionFactory,
            sdlFactory,
            i18nFactory,
            userDirFactory,
            projectTemplateFactory,
            xfFactory,
            fileRepositoryFactory,
            settingFactory,
            entryBlockFactory,
            feedConfig,
            fileTemplateFactory,
            mailFilterFactory,
            entryFilterFactory,
            entryClassFactory,
            indexEntryTypeFactory,
            javascriptFactory,
            gwtFactory,
            dataFactory,
            tokenFactory,
            tipFactory,
            searchFactory,
            pluginFactory,
            refTypeFactory,
            iconFactory,
            normalSkinFactory,
            digestSkinFactory,
            eventListenerFactory,
            daemonFactory,
            userAgentManager,
            tabFactory,
            proxyRegistry,
            jmxRegistry,
            xmlFactory,
            secMessageFactory,
            importerFactory,
            mailProtocols,
            listTypeFactory,
            sectionFactory
        );
    }

    /**
     * Test builds go through exactly the same full initialisation as `forInit`.
     */
    private final Factories forTesting() throws CannotInitializeException
    {
        return this.forInit();
    }

    /**
     * Builds only the plugin and SDL factories, with SDL initialised in its `true` mode, and wraps
     * them via `Factories.getInstance`. Every other field stays null.
     */
    private final Factories forSdlDoc() throws CannotInitializeException
    {
        pluginFactory = new PluginFactory_();
        pluginFactory.init( configDir );

        sdlFactory = new SdlFactory_();
        sdlFactory.init( configDir, true );
        return Factories.getInstance(pluginFactory, sdlFactory);
    }

    /**
     * Returns an anonymous view whose getters read this loader's fields each time they are called,
     * not a snapshot. It therefore exposes whatever state the build has reached. It covers
     * thirteen of the factories; the rest are not reachable through it.
     */
    private final BootstrapConfiguration_ getBootstrapConfiguration()
    {
        return new BootstrapConfiguration_() {

            public final PluginFactory getPluginFactory() { return pluginFactory; }

            public final i18nFactory getI18nFactory() { return i18nFactory; }

            public final SettingFactory getSettingFactory() { return settingFactory; }

            public final NormalSkinFactory getNormalSkinFactory() { return normalSkinFactory; }

            public final DigestSkinFactory getDigestSkinFactory() { return digestSkinFactory; }

            public final SearchFactory getSearchFactory() { return searchFactory; }

            public final ActionFactory getActionFactory() { return actionFactory; }

            public final UserDirectoryFactory getUserDirectoryFactory() { return userDirFactory; }

            public final DataFactory getDataFactory() { return dataFactory; }

            // The token factory is what serves as the entry field factory.
            public final EntryFieldFactory getEntryFieldFactory() { return tokenFactory; }

            public final EntryClassFactory getEntryClassFactory() { return entryClassFactory; }

            public final IconFactory getIconFactory() { return iconFactory; }
            
            // The query types come from `sectionFactory`, which stays null until
            // `QueryTypeFactory_` finishes `init` in `forInit`.
            public final QueryTypeFactory getQueryTypes() { return sectionFactory; }
        };
    }
}
