/*
 * Builds the search configuration from a config directory: it loads document types, search
 * engines, unified search sources and indexing modifiers into name-keyed maps, then answers
 * lookups over them. The constructor loads everything while this factory is chained into the
 * bootstrap configuration, then either initializes engines at once or waits for a
 * journal-initialized event, depending on whether it is the first instance. Cache-clear events can
 * run engine initialization again later. Per-engine external collection names live in the
 * journal's property store behind one shared lock, and static suggesters are cached per file path.
 */
package tsi.config;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.IndexingModifier;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.search.unified.PrincipalSearchSource;
import com.bralatix.sdk.search.unified.UnifiedSearchEngine;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.SearchResultHighlightingHelper;
import com.bralatix.sdk.util.SearchResultHighlightingUtil;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.journal.JournalInitializedEvent;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.search.SimpleDocumentTracker;
import core.traction.sdk.search.unified.DefaultUnifiedSearchEngine;
import core.traction.sdk.search.unified.ProjectSearchSource;
import core.traction.sdk.search.unified.UserSearchSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SequencedSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.search.StaticDictionarySuggester;

public final class SearchFactory_ extends AbstractConfiguredElementFactory implements SearchFactory
{
  private static final String SEARCH_DIR = "search";

    private static final String ENGINES_DIR = "engines";

    private static final String DOCUMENT_TYPES_DIR = "documenttypes";

    private static final String INDEXING_MODIFIERS_DIR = "modifiers";

    private static final String UNIFIED_DIR = "unified";

    private static final String SOURCES_DIR = "sources";

    private static final String DEFAULT_STATIC_PHRASE_SUGGESTION_DICTIONARY_FILE_PATH =
            "config" + File.separator + "misc" + File.separator + "words.zip";

    /**
     * Resolves against the directory from ConfigurationManager; the one-argument overloads below
     * take the base explicitly, so the two forms agree whenever that directory is passed in.
     */
    public static final String getBaseSearchConfigDirectoryPath()
    {
        return getBaseSearchConfigDirectoryPath(ConfigurationManager.getConfigDirectoryPath());
    }

    /**
     * Every other path helper builds on this one; for example, with configDir "/opt/cfg" on a Unix
     * separator the engines path becomes "/opt/cfg/search/engines".
     */
    public static final String getBaseSearchConfigDirectoryPath(final String configDir)
    {
        return configDir + File.separator + SEARCH_DIR;
    }

    public static final String getDocumentTypesConfigDirectoryPath()
    {
        return getBaseSearchConfigDirectoryPath() + File.separator + DOCUMENT_TYPES_DIR;
    }

    public static final String getDocumentTypesConfigDirectoryPath(final String configDir)
    {
        return getBaseSearchConfigDirectoryPath(configDir) + File.separator + DOCUMENT_TYPES_DIR;
    }

    public static final String getEnginesConfigDirectoryPath()
    {
        return getBaseSearchConfigDirectoryPath() + File.separator + ENGINES_DIR;
    }

    public static final String getEnginesConfigDirectoryPath(final String configDir)
    {
        return getBaseSearchConfigDirectoryPath(configDir) + File.separator + ENGINES_DIR;
    }

    /**
     * Sources sit two levels under the search directory, giving "<config>/search/unified/sources".
     */
    public static final String getUnifiedSourcesConfigDirectoryPath()
    {
        return getBaseSearchConfigDirectoryPath() + File.separator + UNIFIED_DIR + File.separator + SOURCES_DIR;
    }

    public static final String getUnifiedSourcesConfigDirectoryPath(final String configDir)
    {
        return
            getBaseSearchConfigDirectoryPath(configDir) + File.separator + UNIFIED_DIR + File.separator + SOURCES_DIR;
    }

    public static final String getIndexingModifiersConfigDirectoryPath()
    {
        return getBaseSearchConfigDirectoryPath() + File.separator + INDEXING_MODIFIERS_DIR;
    }

    public static final String getIndexingModifiersConfigDirectoryPath(final String configDir)
    {
        return getBaseSearchConfigDirectoryPath(configDir) + File.separator + INDEXING_MODIFIERS_DIR;
    }

    public static final SearchFactory_ createInitialInstance(final String configDirectoryPath)
    {
        return new SearchFactory_(configDirectoryPath, true);
    }

    public static final SearchFactory_ createInstance(final String configDirectoryPath)
    {
        return new SearchFactory_(configDirectoryPath, false);
    }

    /**
     * One-shot listener: it initializes the engines on the first journal-initialized event and
     * then unregisters itself, so later events of that type have no effect on this factory.
     */
    private final class JournalInitializedEventListener
    {
        @Subscribe
        public final void onJournalInitialized(final JournalInitializedEvent je)
        {
            initAllEngines();
            Engine.events.unregister(this);
        }
    }

    private final class CachesClearedEventListener
    {
        /**
         * Chooses between two actions depending on whether the cleared cache types include search:
         * if they do, the listener unregisters; otherwise it initializes all engines again.
         */
        @Subscribe
        public final void onCachesCleared(final CachesClearedEvent ce)
        {
            if (ce.getTypes().contains(CacheType.SEARCH))
            {
                Engine.events.unregister(this);
            }
            else
            {
                initAllEngines();
            }
        }
    }

    /**
     * Static, so every factory instance returns the same unified engine, unlike the per-instance
     * maps below.
     */
    private static final UnifiedSearchEngine UNIFIED_SEARCH_INDEX = new DefaultUnifiedSearchEngine();

    /**
     * Keys compare case-insensitively, so lookups of "Lucene" and "lucene" reach the same entry;
     * the same holds for the engine and source maps.
     */
    private final Map<String,DocumentType> name2type = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final Map<String,SearchEngine> name2engine = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private final Map<String,UnifiedSearchSource<?>> name2source
        = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Filled once by initImpl and handed out only as an unmodifiable view.
     */
    private final List<IndexingModifier> sortedIndexingModifiers = new ArrayList<>();

    /**
     * Loading happens before any engine is initialized, because initAllEngines walks name2engine
     * and needs it filled.
     */
    private SearchFactory_(final String configDirectoryPath, final boolean firstInstance)
    {
        super(configDirectoryPath);
        // The chained configuration is in force only for the try block; closing the resource ends
        // it before engines are initialized or listeners registered.
        try (Resource r = BootstrapConfiguration_.chain(this::getChainedBootstrapConfiguration)) // order is important!
        {
            initImpl();
        }
        // The first instance defers engine initialization to the journal-initialized event; any
        // later instance initializes at once.
        if (!firstInstance) { initAllEngines(); }
        // Listeners are registered only when the engine type reports normal; otherwise no event
        // ever reaches this factory.
        if (Engine.traction.getType().isNormal()) { Engine.events.register(getEventListener(firstInstance)); }
    }

    @Override
    public final Collection<SearchEngine> getAllSearchEngines()
    {
        return Collections.unmodifiableCollection(name2engine.values());
    }

    @Override
    public final SearchEngine getSearchEngine(final String name)
    {
        // A null name returns null instead of reaching the map lookup.
        if (name == null) { return null; }
        return name2engine.get(name);
    }

    @Override
    public final DocumentType getDocumentType(final String name)
    {
        if (name == null) { return null; }
        return name2type.get(name);
    }

    @Override
    public final Collection<DocumentType> getDocumentTypes()
    {
        return Collections.unmodifiableCollection(name2type.values());
    }

    /**
     * Static lock shared by the read-or-create and the write of collection names, across all
     * factory instances.
     */
    private static final Object EXTSEARCH_COLLECTION_NAME_RW = new Object();

    /**
     * Throws IllegalStateException when no journal is current; otherwise returns the stored name
     * or creates, stores and returns one, with the whole read-then-create step held under the
     * shared lock.
     */
    @Override
    public final String getExternalSearchCollectionName(final String engineName, final Supplier<String> defaultName)
    {
        if (!ServerAdmin.hasCurrentJournal()) { throw new IllegalStateException(); }

        synchronized(EXTSEARCH_COLLECTION_NAME_RW)
        {
            // The store is fetched inside the lock, so it holds a name another caller just stored.
            final PropStore journalProps =
                ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forSuper());

            return getOrCreateExternalSearchCollectionName(engineName, defaultName, journalProps);
        }
    }

    @Override
    public final boolean setExternalCollectionName(final String engineName, final String name)
    {
        // Same precondition as the getter: without a current journal this throws before taking the
        // lock.
        if (!ServerAdmin.hasCurrentJournal()) { throw new IllegalStateException(); }

        synchronized(EXTSEARCH_COLLECTION_NAME_RW)
        {
            final PropStore journalProps =
                ServerAdmin.getJournalInfo().getJournalDataInterpreter().
                    getPropStoreForReadWrite(OtherUserContext.forSuper());

            journalProps.getNamespace(engineName).putProperty("collection", name);

            final int result = journalProps.commitChanges(null);

            // Only commit results 0 and 2 count as success; any other code is logged and reported
            // as false.
            switch(result)
            {
                case 0:
                case 2:
                    return true;
                default:
                    Debug.logError("Failed to store collection name '" + name + " for " + engineName + ".");
                    return false;
            }
        }
    }

    /**
     * Reads the engine's namespace from the journal properties with defaults, not from the
     * read-write store, and without taking the collection-name lock.
     */
    @Override
    public final String getExternalSearchProperty(final String engineName, final String propName)
    {
        if (!ServerAdmin.hasCurrentJournal()) { throw new IllegalStateException(); }

        // A null or blank engine name is rejected here, before any property lookup.
        StringUtil.checkNotBlankX(engineName, "engine name");

        return (
            ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults().getNamespace(engineName)
                .getProperty(propName)
        );
    }

    /**
     * Must be called with the collection-name lock held, since it reads then writes the same
     * store; both callers in this class do so.
     */
    private final String getOrCreateExternalSearchCollectionName(
        final String engineName, final Supplier<String> defaultName, final PropStore journalProps)
    {
        final String propName = SimplePropertyNameMapper.ns(engineName, "collection");

        // A null default means "not stored yet", which sends control to the creation path below.
        String collectionName = SimpleProperties.loadString(journalProps, propName, null);

        if (collectionName != null)
        {
            Debug.extsearch.println(
                "returning collection=", collectionName, " from db.properties");
            return (collectionName);
        }

        collectionName = defaultName.get();

        // A null, empty or whitespace-only supplier result falls back to the configured default,
        // so a blank name is never stored.
        if (StringUtils.isBlank(collectionName)) { collectionName = SearchConfig.getDefaultCollectionName(); }

        // Saving and committing here means the next call finds the name at the loadString step and
        // skips the supplier.
        SimpleProperties.saveString(journalProps, propName, collectionName);

        journalProps.commitChanges(null);

        Debug.extsearch.println(
            "generated collection=", collectionName, ", added to db.properties");

        return (collectionName);
    }

    @Override
    public final UnifiedSearchSource<?> getUnifiedSearchSource(final String name)
    {
        return name2source.get(name);
    }

    @Override
    public final UnifiedSearchEngine getUnifiedSearchEngine()
    {
        return UNIFIED_SEARCH_INDEX;
    }

    @Override
    public final Collection<UnifiedSearchSource<?>> getUnifiedSearchSources()
    {
        return Collections.unmodifiableCollection(name2source.values());
    }

    /**
     * Matching uses sourceNames.contains, so case sensitivity follows that collection, not the
     * map. For example, with keys "entries" and "users" and a list ["Users", "entries"], only
     * "entries" is returned. Result order follows the map's case-insensitive key order, not the
     * order of sourceNames.
     */
    @Override
    public final SequencedSet<? extends UnifiedSearchSource<?>> getUnifiedSearchSources(
        final Collection<String> sourceNames)
    {
        return
            (
                CollectionsUtil.isNullOrEmpty(sourceNames) ?
                    SequencedSetUtil.<UnifiedSearchSource<?>>emptySequencedSet() :
                    name2source.entrySet().stream().
                        filter(e -> sourceNames.contains(e.getKey())).
                        map(Map.Entry::getValue).
                        collect(Collectors.toCollection(LinkedHashSet::new))
            );
    }

    /**
     * These typed getters cast by fixed source name; a missing source yields null, while a source
     * of another class under that name throws ClassCastException at the cast.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final UserSearchSource getUsersSearchSource()
    {
        return (UserSearchSource)getUnifiedSearchSource("users");
    }

    @SuppressWarnings("unchecked")
    @Override
    public final ProjectSearchSource getProjectsSearchSource()
    {
        return (ProjectSearchSource)getUnifiedSearchSource("projects");
    }

    @SuppressWarnings("unchecked")
    @Override
    public final PrincipalSearchSource<?> getDirectoryUsersSearchSource()
    {
        return (PrincipalSearchSource<?>)getUnifiedSearchSource("directory_users");
    }

    @SuppressWarnings("unchecked")
    @Override
    public final UnifiedSearchSource<Entry> getEntriesSearchSource()
    {
        return (UnifiedSearchSource<Entry>)getUnifiedSearchSource("entries");
    }

    @SuppressWarnings("unchecked")
    @Override
    public final UnifiedSearchSource<NamedEntry> getNamedEntriesSearchSource()
    {
        return (UnifiedSearchSource<NamedEntry>)getUnifiedSearchSource("entries_named");
    }

    @SuppressWarnings("unchecked")
    @Override
    public UnifiedSearchSource<PageName> getPageNamesSearchSource()
    {
        return (UnifiedSearchSource<PageName>)getUnifiedSearchSource("pagenames");
    }

    @Override
    public final List<IndexingModifier> getIndexingModifiers()
    {
        return Collections.unmodifiableList(sortedIndexingModifiers);
    }

    @Override
    public final DocumentTracker getDocumentTracker(final Context cx, final SearchEngine engine)
        throws AuthenticationException
    {
        return SimpleDocumentTracker.getInstance(cx, engine);
    }

    /**
     * One suggester per file path, created lazily and kept for the life of this factory.
     */
    private final ConcurrentMap<String,ContentSearchSuggester> staticSuggesters = new ConcurrentHashMap<>();

    @Override
    public final ContentSearchSuggester getStaticSuggester(final String filePath)
    {
        // Blank paths return null and are never cached.
        if (StringUtils.isBlank(filePath)) { return null; }

        // computeIfAbsent builds at most one suggester per path; if creation returns null nothing
        // is stored, so the next call for that path tries again.
        return (staticSuggesters.computeIfAbsent(filePath, StaticDictionarySuggester::createInstanceForFile));
    }

    public final ContentSearchSuggester getDefaultStaticSuggester()
    {
        return getStaticSuggester(DEFAULT_STATIC_PHRASE_SUGGESTION_DICTIONARY_FILE_PATH);
    }

    @Override
    public final SearchResultHighlightingHelper getSearchResultHighlightingHelper()
    {
        return SearchResultHighlightingUtil.SEARCH_RESULT_HIGHLIGHTING_HELPER;
    }

    @Override
    public final Locale getLocaleForFulltextContentTokenization()
    {
        return Engine.admin.getJournalManager().getFulltextLocale();
    }

    /**
     * The first instance waits for the journal to be initialized; later instances listen for cache
     * clears instead.
     */
    private final Object getEventListener(final boolean firstInstance)
    {
        if (firstInstance) { return new JournalInitializedEventListener(); }
        return new CachesClearedEventListener();
    }

    /**
     * Document types and indexing modifiers load with the short loader form; engines and sources
     * use explicit search parameters with no defaults and a creator bound to the expected class.
     */
    private final void initImpl()
    {
        initLoader().createConfiguredObjects(
            getDocumentTypesConfigDirectoryPath(configDirectoryPath), DocumentType.class, null, name2type);

        initLoader().createConfiguredObjects(
            SimplestConfigurationSearchParameters.withDefaultOptions(getEnginesConfigDirectoryPath(configDirectoryPath)),
            NormalConfigurationCreator.withNoDefaults(), DefaultConfiguredElementCreator.createInstance(
                SearchEngine.class, null),
            name2engine);

        // Sources load into a raw-typed local map and each pair is then copied into the field map,
        // which keeps its case-insensitive key order.
        final Map<String,UnifiedSearchSource> name2source = new HashMap<>();
        final String sourceConfigDirectoryPath = getUnifiedSourcesConfigDirectoryPath(configDirectoryPath);

        initLoader().createConfiguredObjects(
            SimplestConfigurationSearchParameters.withDefaultOptions(sourceConfigDirectoryPath),
            NormalConfigurationCreator.withNoDefaults(), DefaultConfiguredElementCreator.createInstance(
                UnifiedSearchSource.class, null),
            name2source);

        name2source.forEach(this.name2source::put);

        // modifiers are kept sorted by ascending priority
        final Map<String,IndexingModifier> name2modifier = new HashMap<>();

        initLoader().createConfiguredObjects(
            getIndexingModifiersConfigDirectoryPath(configDirectoryPath), IndexingModifier.class, null, name2modifier);

        // HashMap iteration order is arbitrary; List.sort is stable, so only modifiers of equal
        // priority keep that arbitrary relative order.
        sortedIndexingModifiers.addAll(name2modifier.values());
        sortedIndexingModifiers.sort(ConfiguredElement.getAscendingPriorityOrderComparator());
    }

    /**
     * The anonymous subclass overrides only getSearchFactory, so objects created during loading
     * that ask the bootstrap configuration for the search factory get this instance before
     * construction finishes; every other method comes from the wrapped superclass.
     */
    private final BootstrapConfiguration_ getChainedBootstrapConfiguration(final BootstrapConfiguration_ current)
    {
        return
            new StaticForwardingBootstrapConfiguration(current) {
                @Override public final SearchFactory getSearchFactory() { return SearchFactory_.this; }
            };
    }

    /**
     * Can run more than once: from the constructor, the journal event, or each qualifying
     * cache-clear event.
     */
    private final void initAllEngines()
    {
        for(final SearchEngine engine : name2engine.values())
        {
            try
            {
                engine.init(this, SimpleDocumentTracker.getInstanceAllowed(engine));
            }
            catch(final RuntimeException rx)
            {
                Debug.logSevere(rx, "Failed to initialize " + engine);
            }
        }
    }
}
