/*
 * Builds a Factories bundle of configuration factories from a configuration directory: all at once
 * at startup or for tests, selectively when caches are reloaded, or as small subsets for SDL
 * documentation and GWT SDL-to-Java compilation. Each public static entry point creates a fresh
 * loader and opens a bootstrap configuration backed by that loader's own fields. It runs one
 * loading routine while that resource is open, and the resource is closed on return. On reload,
 * the requested cache types are first widened with dependent types, and each factory is carried
 * over from the previous Factories unless its type is in that set. A failed reload keeps the old
 * instance, while any failure during a first load aborts with CannotInitializeException.
 */
package tsi.config;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.EntryFieldFactory;
import com.bralatix.sdk.config.MessageFactory;
import com.bralatix.sdk.config.PluginFactory;
import com.bralatix.sdk.config.QueryTypeFactory;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.config.i18nFactory;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import tsi.admin.LicenseCache;
import tsi.http.w3cLogger;
import tsi.sdk.sdl.SdlFactory_;

/**
 * Instances are private and single-use: each static entry point creates one, fills its fields
 * through exactly one loading routine, and then drops it.
 */
public final class FactoriesLoader {

	/**
	 * Returned by forReInit so callers get both the new Factories and the full set of cache types
	 * acted on, which can be larger than the set they asked for because dependent types are added.
	 */
	public static final class ReinitializationResult {
		private final Factories factories;
		private final ImmutableSet<CacheType> clearedCacheTypes;
		
		private ReinitializationResult(Factories factories, ImmutableSet<CacheType> clearedCacheTypes) {
			this.factories = factories;
			this.clearedCacheTypes = clearedCacheTypes;
		}
		
		public final Factories factories() {
			return factories;
		}
		
		/**
		 * Returns the immutable copy made in forReInit, so dependent types are included; for
		 * example, asking for SKINS reports both SKINS and VIEWS.
		 */
		public final Set<CacheType> getCacheTypesCleared() {
			return clearedCacheTypes;
		}
	}
	
	/**
	 * Loads every factory in the fixed order of forInit; the bootstrap resource stays open for the
	 * whole load and is closed on return or when a CannotInitializeException escapes.
	 */
	public static final Factories forInit(String configDirectoryPath) {
		FactoriesLoader loader = new FactoriesLoader(configDirectoryPath);
		try (Resource bootstrap = BootstrapConfiguration_.start(loader.getBootstrapConfiguration())) {
			return loader.forInit();
		}
	}
	
	/**
	 * Widens the requested types first, then reloads only those factories; onReloadComplete runs
	 * on the new bundle while the bootstrap resource is still open. A single factory that fails to
	 * reload keeps its previous instance, so the result can mix new and old instances.
	 */
	public static final ReinitializationResult forReInit(String configDirectoryPath, Factories factories, Set<CacheType> requestedCacheTypes) {
		Set<CacheType> cacheTypes = getCacheTypesForReInit(requestedCacheTypes);
		FactoriesLoader loader = new FactoriesLoader(configDirectoryPath);
		Factories newFactories;
		try (Resource resource = BootstrapConfiguration_.start(loader.getBootstrapConfiguration())) {
			newFactories = loader.forReInit(factories, cacheTypes);
			newFactories.onReloadComplete();
		}
		// copyOf freezes the union view that Sets.union returns, so later changes to the caller's
		// set do not alter the reported types.
		return new ReinitializationResult(newFactories, ImmutableSet.copyOf(cacheTypes));
	}
	
	/**
	 * Runs the same full sequence as forInit inside its own bootstrap resource.
	 */
	public static final Factories forTesting(String configDirectoryPath) {
		FactoriesLoader loader = new FactoriesLoader(configDirectoryPath);
		try (Resource resource = BootstrapConfiguration_.start(loader.getBootstrapConfiguration())) {
			return loader.forTesting();
		}
	}
	
	/**
	 * Loads only the SDL and GWT factories in their compilation variants; every other slot stays
	 * null, so each getter of the bootstrap configuration returns null during this load.
	 */
	public static final Factories initForGwtSdlToJavaCompilation(String configDirectoryPath) {
		FactoriesLoader loader = new FactoriesLoader(configDirectoryPath);
		try (Resource resource = BootstrapConfiguration_.start(loader.getBootstrapConfiguration())) {
			return loader.initForGwtSdlToJavaCompilation();
		}
	}
	
	/**
	 * Loads only the plugin factory and the documentation-mode SDL factory; of the bootstrap
	 * getters, only getPluginFactory can return anything other than null.
	 */
	public static final Factories forSdlDoc(String configDirectoryPath) {
		FactoriesLoader loader = new FactoriesLoader(configDirectoryPath);
		try (Resource resource = BootstrapConfiguration_.start(loader.getBootstrapConfiguration())) {
			return loader.forSdlDoc();
		}
	}
	
	/**
	 * Returns the requested set unchanged when nothing depends on it, otherwise a live union view
	 * of both sets. Example: requested {SKINS, TOKENS} gives dependents {VIEWS, JOURNAL_ENTRY} and
	 * a four-element result.
	 */
	private static final Set<CacheType> getCacheTypesForReInit(
		Set<CacheType> requestedCacheTypes
	) {
		Set<CacheType> dependentTypes = getDependentCacheTypes(requestedCacheTypes);
		if (CollectionsUtil.isNullOrEmpty(dependentTypes)) {
			return requestedCacheTypes;
		}
		return Sets.union(requestedCacheTypes, dependentTypes);
	}
	
	// Cache types that must also be cleared because they depend on one of the requested types.
	private static final Set<CacheType> getDependentCacheTypes(
		Set<CacheType> requestedCacheTypes
	) {
		ImmutableSet.Builder<CacheType> builder = ImmutableSet.builder();
		
		// Rules are checked against the requested set only, in one pass, so a type added here
		// never pulls in its own dependents. The negated contains checks only keep the builder
		// from repeating a type already requested; the later union would absorb such a duplicate
		// anyway.
		if (requestedCacheTypes.contains(CacheType.USER_DIRECTORIES)
			&& !requestedCacheTypes.contains(CacheType.GENERAL)) {
			builder.add(CacheType.GENERAL);
		}
		
		// No guard is needed here, because a JOURNAL_ENTRY that was already requested is absorbed
		// by the union in getCacheTypesForReInit.
		if (requestedCacheTypes.contains(CacheType.TOKENS)) {
			builder.add(CacheType.JOURNAL_ENTRY);
		}
		
		if (requestedCacheTypes.contains(CacheType.ACTIONS)
			&& !requestedCacheTypes.contains(CacheType.ICONS)) {
			builder.add(CacheType.ICONS);
		}
		
		if (requestedCacheTypes.contains(CacheType.SETTINGS)
			&& !requestedCacheTypes.contains(CacheType.PROPERTIES_DATA)) {
			builder.add(CacheType.PROPERTIES_DATA);
		}
		
		if (requestedCacheTypes.contains(CacheType.SKINS)
			&& !requestedCacheTypes.contains(CacheType.VIEWS)) {
			builder.add(CacheType.VIEWS);
		}
		
		if (requestedCacheTypes.contains(CacheType.PLUGINS)) {
			// complementOf yields every CacheType constant except the five listed, including
			// PLUGINS itself, so a plugin reload clears nearly everything. Example: requesting
			// {PLUGINS} alone returns every type except LICENSE, GC, JOURNAL_ENTRY, JDBC and
			// PERMISSIONS.
			Set<CacheType> dependsUponPlugins = EnumSet.complementOf(
				EnumSet.of(
					CacheType.LICENSE,
					CacheType.GC,
					CacheType.JOURNAL_ENTRY,
					CacheType.JDBC,
					CacheType.PERMISSIONS
				)
			);
			// When the request already covers this whole set, nothing is added for plugins.
			if (!requestedCacheTypes.containsAll(dependsUponPlugins)) {
				builder.addAll(dependsUponPlugins);
			}
		}
		
		return builder.build();
	}
	
	/**
	 * Passed unchanged to every factory's create method by load and reload.
	 */
	private final String configDirectoryPath;
	
	private FactoriesLoader(String configDirectoryPath) {
		this.configDirectoryPath = configDirectoryPath;
	}
	
	/**
	 * Working slots filled by one loading routine; the bootstrap configuration reads a subset of
	 * them while loading, and the routine finally passes them to Factories. Slots that a routine
	 * does not assign stay null.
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
	private SettingFactory_ settingFactory;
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
	private IconFactory_ iconFactory;
	private RestFactory_ restFactory;
	private NormalSkinFactory normalSkinFactory;
	private DigestSkinFactory digestSkinFactory;
	private EventListenerFactory_ eventListenerFactory;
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
	 * The getters read the loader's fields at call time instead of copying them. Code that reads
	 * this configuration during a load therefore sees each factory as soon as its field is
	 * assigned, and null before that. Reordering the assignments in forInit changes what the
	 * earlier-loaded factories can see.
	 */
	private final class LocalBootstrapConfiguration extends BootstrapConfiguration_ {
		@Override
		public final PluginFactory getPluginFactory() { return FactoriesLoader.this.pluginFactory; }
		@Override
		public final i18nFactory getI18nFactory() { return FactoriesLoader.this.i18nFactory; }
		@Override
		public final SettingFactory_ getSettingFactory() { return FactoriesLoader.this.settingFactory; }
		@Override
		public final NormalSkinFactory getNormalSkinFactory() { return FactoriesLoader.this.normalSkinFactory; }
		@Override
		public final DigestSkinFactory getDigestSkinFactory() { return FactoriesLoader.this.digestSkinFactory; }
		@Override
		public final SearchFactory getSearchFactory() { return FactoriesLoader.this.searchFactory; }
		@Override
		public final ActionFactory getActionFactory() { return FactoriesLoader.this.actionFactory; }
		@Override
		public final UserDirectoryFactory getUserDirectoryFactory() { return FactoriesLoader.this.userDirFactory; }
		@Override
		public final DataFactory getDataFactory() { return FactoriesLoader.this.dataFactory; }
		/**
		 * The entry field factory is served by tokenFactory.
		 */
		@Override
		public final EntryFieldFactory getEntryFieldFactory() { return FactoriesLoader.this.tokenFactory; }
		@Override
		public final EntryClassFactory getEntryClassFactory() { return FactoriesLoader.this.entryClassFactory; }
		@Override
		public final IconFactory_ getIconFactory() { return FactoriesLoader.this.iconFactory; }
		/**
		 * Query types are served by sectionFactory.
		 */
		@Override
		public final QueryTypeFactory getQueryTypes() { return FactoriesLoader.this.sectionFactory; }
	}
	
	/**
	 * Each assignment goes through load, so the first factory that fails aborts the whole sequence
	 * with a CannotInitializeException and no Factories is returned. Plugins, i18n, skins and
	 * settings are assigned first, so all later factories can reach them through the bootstrap
	 * configuration.
	 */
	private final Factories forInit() {
		pluginFactory = load(PluginFactory_::createInstance);
		i18nFactory = load(i18nFactory_::createInstance);
		normalSkinFactory = load(NormalSkinFactory::createInstance);
		digestSkinFactory = load(DigestSkinFactory::createInstance);
		settingFactory = load(SettingFactory_::createInstance);
		javascriptFactory = load(JavascriptFactory_::createInstance);
		gwtFactory = load(GwtFactory::createInstance);
		dataFactory = load(DataFactory_::createInstance);
		tokenFactory = load(TokenFactory::createInstance);
		tipFactory = load(TipFactory::createInstance);
		// The first load uses createInitialInstance, while a SEARCH reload in forReInit uses
		// createInstance.
		searchFactory = load(SearchFactory_::createInitialInstance);
		// A PARSER reload repeats this same parser setup; here it runs after the search factory
		// and before the form parser factory.
		ConfigurationManager.initParserConfiguration();
		formParserFactory = load(FormParserFactory::createInstance);
		sdlFactory = load(SdlFactory_::createInstanceDefault);
		iconFactory = load(IconFactory_::createInstance);
		restFactory = load(RestFactory_::createInstance);
		actionFactory = load(ActionFactory::createInstance);
		viewFactory = load(ViewFactory_::createInstance);
		handlerFactory = load(HandlerFactory::createInstance);
		userDirFactory = load(UserDirectoryFactory::createInstance);
		fileRepositoryFactory = load(FileRepositoryFactory::createInstance);
		entryBlockFactory = load(EntryBlockFactory::createInstance);
		feedConfig = load(FeedConfiguration::createInstance);
		fileTemplateFactory = load(FileTemplateFactory_::createInstance);
		mailFilterFactory = load(MailFilterFactory::createInstance);
		entryFilterFactory = load(EntryFilterFactory::createInstance);
		entryClassFactory = load(EntryClassFactory_::createInstance);
		indexEntryTypeFactory = load(IndexEntryTypeFactory_::createInstance);
		tabFactory = load(TabFactory_::createInstance);
		proxyRegistry = load(ProxyRegistry_::createInstance);
		xfFactory = load(TransformerFactory_::createInstance);
		projectTemplateFactory = load(ProjectTemplateFactory_::createInstance);
		refTypeFactory = load(ReferenceTypeFactory::createInstance);
		userAgentManager = load(UserAgentManager::createInstance);
		eventListenerFactory = load(EventListenerFactory_::createInstance);
		daemonFactory = load(DaemonFactory_::createInstance);
		jmxRegistry = load(JmxRegistry_::createInstance);
		xmlFactory = load(XmlFactory::createInstance);
		secMessageFactory = load(SecurityViolationMessageFactory::createInstance);
		importerFactory = load(ImporterFactory::createInstance);
		mailProtocols = load(MailProtocolFactory::createInstance);
		listTypeFactory = load(ListTypeFactory_::createInstance);
		sectionFactory = load(QueryTypeFactory_::createInstance);
		
		// Arguments are positional, so their order must match the Factories constructor; forReInit
		// passes the same sequence.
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
			restFactory,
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
	 * Each block first copies the previous instance into the field, then overwrites it only if the
	 * matching type was requested. Types not in the set therefore carry their old instance over,
	 * and the bootstrap configuration sees the old instance until it is replaced. Requested types
	 * without a block here, such as PROPERTIES_DATA or JOURNAL_ENTRY, cause no action in this
	 * method but are still reported in the result.
	 */
	@SuppressWarnings("deprecation")
	private final Factories forReInit(Factories factories, Set<CacheType> cacheTypes) {
		pluginFactory = factories.pluginFactory;
		if (cacheTypes.contains(CacheType.PLUGINS)) {
			Debug.log.println("Clearing plugin cache.");
			pluginFactory = reload(pluginFactory, PluginFactory_::createInstance);
		}
		
		i18nFactory = factories.i18nFactory;
		secMessageFactory = factories.secMessageFactory;
		// One type drives two factories, each reloaded on its own, so one can fail and keep its
		// old instance while the other is replaced.
		if (cacheTypes.contains(CacheType.I18N)) {
			Debug.log.println("Clearing i18n bundle configuration cache and message factories.");
			i18nFactory = reload(i18nFactory, i18nFactory_::createInstance);
			secMessageFactory = reload(secMessageFactory, SecurityViolationMessageFactory::createInstance);
		}
		
		normalSkinFactory = factories.normalSkinFactory;
		if (cacheTypes.contains(CacheType.SKINS)) {
			Debug.log.println("Clearing skin configuration cache.");
			normalSkinFactory = reload(normalSkinFactory, NormalSkinFactory::createInstance);
		}
		
		digestSkinFactory = factories.digestSkinFactory;
		if (cacheTypes.contains(CacheType.DIGESTS)) {
			Debug.log.println("Clearing digest configuration cache.");
			digestSkinFactory = reload(digestSkinFactory, DigestSkinFactory::createInstance);
		}
		
		settingFactory = factories.settingFactory;
		if (cacheTypes.contains(CacheType.SETTINGS)) {
			Debug.log.println("Clearing setting configuration cache.");
			settingFactory = reload(settingFactory, SettingFactory_::createInstance);
		}
		
		// License state is held outside Factories, so this branch only expires it and assigns no
		// field.
		if (cacheTypes.contains(CacheType.LICENSE)) {
			Debug.log.println("Clearing license cache.");
			LicenseCache.expire();
		}
		
		userDirFactory = factories.userDirFactory;
		if (cacheTypes.contains(CacheType.USER_DIRECTORIES)) {
			Debug.log.println("Clearing user directories and associated objects.");
			userDirFactory = reload(userDirFactory, UserDirectoryFactory::createInstance);
		}
		
		// The SDL reload uses the default variant, the same one that forInit uses.
		sdlFactory = factories.sdlFactory;
		if (cacheTypes.contains(CacheType.SDL)) {
			Debug.log.println("Clearing SDL cache.");
			sdlFactory = reload(sdlFactory, SdlFactory_::createInstanceDefault);
		}
		
		// The W3C logger is reset in place and has no slot in Factories.
		if (cacheTypes.contains(CacheType.W3C_LOGGER)) {
			Debug.log.println("Clearing W3C logger configuration cache.");
			w3cLogger.resetConfiguration();
		}
		
		formParserFactory = factories.formParserFactory;
		if (cacheTypes.contains(CacheType.FORM_PARSERS)) {
			Debug.log.println("Clearing form parser configuration cache.");
			formParserFactory = reload(formParserFactory, FormParserFactory::createInstance);
		}
		
		javascriptFactory = factories.javascriptFactory;
		gwtFactory = factories.gwtFactory;
		// Compiled javascript covers both the javascript factory and the GWT factory.
		if (cacheTypes.contains(CacheType.COMPILED_JAVASCRIPT)) {
			Debug.log.println("Clearing compiled javascript cache.");
			javascriptFactory = reload(javascriptFactory, JavascriptFactory_::createInstance);
			gwtFactory = reload(gwtFactory, GwtFactory::createInstance);
		}
		
		dataFactory = factories.dataFactory;
		if (cacheTypes.contains(CacheType.DATA_FORMS)) {
			Debug.log.println("Clearing data forms cache.");
			dataFactory = reload(dataFactory, DataFactory_::createInstance);
		}
		
		tokenFactory = factories.tokenFactory;
		if (cacheTypes.contains(CacheType.TOKENS)) {
			Debug.log.println("Clearing token cache.");
			tokenFactory = reload(tokenFactory, TokenFactory::createInstance);
		}
		
		tipFactory = factories.tipFactory;
		if (cacheTypes.contains(CacheType.TIPS)) {
			Debug.log.println("Clearing tip cache.");
			tipFactory = reload(tipFactory, TipFactory::createInstance);
		}
		
		searchFactory = factories.searchFactory;
		if (cacheTypes.contains(CacheType.SEARCH)) {
			Debug.log.println("Clearing search cache.");
			searchFactory = reload(searchFactory, SearchFactory_::createInstance);
		}
		
		// Reruns the parser setup from forInit; no field changes.
		if (cacheTypes.contains(CacheType.PARSER)) {
			Debug.log.println("Clearing cached parser/tokenizer.");
			ConfigurationManager.initParserConfiguration();
		}
		
		iconFactory = factories.iconFactory;
		if (cacheTypes.contains(CacheType.ICONS)) {
			Debug.log.println("Clearing icon cache.");
			iconFactory = reload(iconFactory, IconFactory_::createInstance);
		}
		
		restFactory = factories.restFactory;
		if (cacheTypes.contains(CacheType.REST)) {
			Debug.log.println("Clearing REST request handlers cache.");
			restFactory = reload(restFactory, RestFactory_::createInstance);
		}
		
		actionFactory = factories.actionFactory;
		// Requesting ACTIONS also brings in ICONS through getDependentCacheTypes, but the icon
		// block above runs first, so the new icon factory exists before the new action factory is
		// built.
		if (cacheTypes.contains(CacheType.ACTIONS)) {
			Debug.log.println("Clearing action configuration cache.");
			actionFactory = reload(actionFactory, ActionFactory::createInstance);
		}
		
		viewFactory = factories.viewFactory;
		// Reached both when VIEWS is requested directly and when SKINS pulled it in; in the second
		// case the skin reload earlier in this method has already happened.
		if (cacheTypes.contains(CacheType.VIEWS)) {
			Debug.log.println("Clearing view configuration cache.");
			viewFactory = reload(viewFactory, ViewFactory_::createInstance);
		}
		
		handlerFactory = factories.handlerFactory;
		if (cacheTypes.contains(CacheType.HANDLERS)) {
			Debug.log.println("Clearing handler cache.");
			handlerFactory = reload(handlerFactory, HandlerFactory::createInstance);
		}
		
		refTypeFactory = factories.refTypeFactory;
		if (cacheTypes.contains(CacheType.REFERENCE_TYPES)) {
			Debug.log.println("Clearing reference type cache.");
			refTypeFactory = reload(refTypeFactory, ReferenceTypeFactory::createInstance);
		}
		
		projectTemplateFactory = factories.projectTemplateFactory;
		if (cacheTypes.contains(CacheType.PROJECT_TEMPLATES)) {
			Debug.log.println("Clearing project template cache.");
			projectTemplateFactory = reload(projectTemplateFactory, ProjectTemplateFactory_::createInstance);
		}
		
		xfFactory = factories.xfFactory;
		if (cacheTypes.contains(CacheType.TRANSFORMERS)) {
			Debug.log.println("Clearing transformer cache.");
			xfFactory = reload(xfFactory, TransformerFactory_::createInstance);
		}
		
		userAgentManager = factories.userAgentManager;
		if (cacheTypes.contains(CacheType.USER_AGENTS)) {
			Debug.log.println("Clearing user agent cache.");
			userAgentManager = reload(userAgentManager, UserAgentManager::createInstance);
		}
		
		eventListenerFactory = factories.eventListenerFactory;
		if (cacheTypes.contains(CacheType.NOTIFIERS)) {
			Debug.log.println("Clearing notifiers cache.");
			eventListenerFactory = reload(eventListenerFactory, EventListenerFactory_::createInstance);
		}
		
		daemonFactory = factories.daemonFactory;
		if (cacheTypes.contains(CacheType.DAEMONS)) {
			Debug.log.println("Clearing daemon cache.");
			daemonFactory = reload(daemonFactory, DaemonFactory_::createInstance);
		}
		
		fileRepositoryFactory = factories.fileRepositoryFactory;
		if (cacheTypes.contains(CacheType.ATTACHMENT_STORES)) {
			Debug.log.println("Clearing attachment store configuration cache.");
			fileRepositoryFactory = reload(fileRepositoryFactory, FileRepositoryFactory::createInstance);
		}

		entryBlockFactory = factories.entryBlockFactory;
		if (cacheTypes.contains(CacheType.ENTRY_BLOCKS)) {
			Debug.log.println("Clearing entry block configuration cache.");
			entryBlockFactory = reload(entryBlockFactory, EntryBlockFactory::createInstance);
		}

		feedConfig = factories.feedConfig;
		if (cacheTypes.contains(CacheType.FEEDS)) {
			Debug.log.println("Clearing feed configuration cache.");
			feedConfig = reload(feedConfig, FeedConfiguration::createInstance);
		}

		fileTemplateFactory = factories.fileTemplateFactory;
		if (cacheTypes.contains(CacheType.FILE_TEMPLATES)) {
			Debug.log.println("Clearing file template cache.");
			fileTemplateFactory = reload(fileTemplateFactory, FileTemplateFactory_::createInstance);
		}		

		mailFilterFactory = factories.mailFilterFactory;
		if (cacheTypes.contains(CacheType.MAIL_FILTERS)) {
			Debug.log.println("Clearing mail filter cache.");
			mailFilterFactory = reload(mailFilterFactory, MailFilterFactory::createInstance);
		}	

		entryFilterFactory = factories.entryFilterFactory;
		if (cacheTypes.contains(CacheType.ENTRY_FILTERS)) {
			Debug.log.println("Clearing entry filter cache.");
			entryFilterFactory = reload(entryFilterFactory, EntryFilterFactory::createInstance);
		}	

		entryClassFactory = factories.entryClassFactory;
		if (cacheTypes.contains(CacheType.ENTRY_CLASSES)) {
			Debug.log.println("Clearing entry class cache.");
			entryClassFactory = reload(entryClassFactory, EntryClassFactory_::createInstance);
		}	

		indexEntryTypeFactory = factories.indexEntryTypeFactory;
		if (cacheTypes.contains(CacheType.INDEX_ENTRY_TYPES)) {
			Debug.log.println("Clearing index entry type cache.");
			indexEntryTypeFactory = reload(indexEntryTypeFactory, IndexEntryTypeFactory_::createInstance);
		}
		
		tabFactory = factories.tabFactory;
		if (cacheTypes.contains(CacheType.TABS)) {
			Debug.log.println("Clearing tabs cache.");
			tabFactory = reload(tabFactory, TabFactory_::createInstance);
		}
		
		proxyRegistry = factories.proxyRegistry;
		// The proxy registry is tied to GENERAL, which getDependentCacheTypes adds whenever
		// USER_DIRECTORIES is requested.
		if (cacheTypes.contains(CacheType.GENERAL)) {
			Debug.log.println("Clearing proxy cache.");
			proxyRegistry = reload(proxyRegistry, ProxyRegistry_::createInstance);
		}
		
		jmxRegistry = factories.jmxRegistry;
		if (cacheTypes.contains(CacheType.JMX_PROVIDERS)) {
			Debug.log.println("Re-Registering JMX Providers");
			// The current registry is told it is being unloaded before its replacement is created.
			jmxRegistry.onBeforeUnloading();
			jmxRegistry = reload(jmxRegistry, JmxRegistry_::createInstance);
		}
		
		xmlFactory = factories.xmlFactory;
		if (cacheTypes.contains(CacheType.XML_FACTORY)) {
			Debug.cache.println("Resetting XML Factory.");
			xmlFactory = reload(xmlFactory, XmlFactory::createInstance);
		}
		
		importerFactory = factories.importerFactory;
		if (cacheTypes.contains(CacheType.IMPORTERS)) {
			Debug.log.println("Resetting importers.");
			importerFactory = reload(importerFactory, ImporterFactory::createInstance);
		}
		
		mailProtocols = factories.mailProtocols;
		if (cacheTypes.contains(CacheType.MAIL_PROTOCOLS)) {
			Debug.log.println("Resetting mail protocols.");
			mailProtocols = reload(mailProtocols, MailProtocolFactory::createInstance);
		}
		
		listTypeFactory = factories.listTypeFactory;
		if (cacheTypes.contains(CacheType.LIST_TYPES)) {
			Debug.log.println("Resetting list types.");
			listTypeFactory = reload(listTypeFactory, ListTypeFactory_::createInstance);
		}
		
		// Factories exposes this slot under a wider type; the cast expects a QueryTypeFactory_ and
		// throws ClassCastException otherwise.
		sectionFactory = (QueryTypeFactory_)factories.queryTypeFactory;
		if (cacheTypes.contains(CacheType.QUERY_TYPES)) {
			Debug.log.println("Resetting section types/groups/etc.");
			sectionFactory = reload(sectionFactory, QueryTypeFactory_::createInstance);
		}
		
		// The previous daemon factory is shut down only after its replacement has been loaded.
		if (cacheTypes.contains(CacheType.DAEMONS) && daemonFactory != factories.daemonFactory) {
			// This shuts down the instance from the passed-in Factories, not the field. It runs
			// only when the reload produced a new instance.
			factories.daemonFactory.shutdown();
		}
		
		// MIME types have no slot in Factories; the manager is reinitialised in place, after all
		// factory slots are settled.
		if (cacheTypes.contains(CacheType.MIMETYPES)) {
			MimeTypeManager.init();
		}
		
		// Uses the same positional order as forInit, so unchanged and reloaded instances land in
		// the same slots.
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
			restFactory,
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
	 * Tests get the full startup sequence, not a reduced set.
	 */
	private final Factories forTesting() {
		return forInit();
	}
	
	/**
	 * The plugin factory is assigned before the SDL factory, so during SDL loading the bootstrap
	 * getPluginFactory already returns it.
	 */
	private final Factories forSdlDoc() {
		pluginFactory = load(PluginFactory_::createInstance);
		sdlFactory = load(SdlFactory_::createInstanceForDocGen);
		return Factories.getInstance(pluginFactory, sdlFactory);
	}
	
	/**
	 * No plugin factory is loaded in this mode, so getPluginFactory on the bootstrap returns null
	 * throughout.
	 */
	private final Factories initForGwtSdlToJavaCompilation() {
		sdlFactory = load(SdlFactory_::createInstanceForGwtSdlToJavaCompilation);
		gwtFactory = load(GwtFactory::createInstanceForGwtSdlToJavaCompilation);
		return Factories.getInstance(sdlFactory, gwtFactory);
	}
	
	/**
	 * Created before any loading routine runs, so every getter starts out returning null and fills
	 * in as fields are assigned.
	 */
	private final BootstrapConfiguration_ getBootstrapConfiguration() {
		return new LocalBootstrapConfiguration();
	}
	
	/**
	 * Any Exception from the create method becomes a CannotInitializeException: one already of
	 * that type is rethrown as is, so it is not wrapped a second time, and any other is wrapped.
	 * Errors are not caught. Because the method declares no throws clause,
	 * CannotInitializeException is unchecked.
	 */
	private final <T> T load(Function<String, T> loader) {
		try {
			return loader.apply(configDirectoryPath);
		}
		catch (Exception e) {
			if (e instanceof CannotInitializeException) {
				CannotInitializeException cannot = (CannotInitializeException)e;
				throw cannot;
			}
			throw new CannotInitializeException(e);
		}
	}
	
	// On failure the existing instance is kept so a bad reload doesn't take the component down.
	private final <T> T reload(T existing, Function<String, T> loader) {
		// Unlike load, a failure here is logged through Debug.logFatal instead of thrown, so one
		// bad factory does not stop the rest of forReInit.
		try {
			return loader.apply(configDirectoryPath);
		}
		catch (Exception e) {
			Debug.logFatal(e, "Failed to load new " + existing.getClass().getName());
			return existing;
		}
	}
}
