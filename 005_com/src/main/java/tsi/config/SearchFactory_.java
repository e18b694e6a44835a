/*
 * Loads the search configuration from a config directory's search folder (document types, search
 * engines, unified search sources and indexing modifiers) and serves them by name. init registers
 * an event listener, then fills the maps while the thread's bootstrap configuration reports this
 * factory as the search factory, and restores the previous configuration afterwards. Engines are
 * not started during loading. The listener starts them on the first journal-initialized event, or
 * on a caches-cleared event that covers search. Per-engine external collection names are read and
 * written in the journal property store under one static lock, and static suggesters are cached
 * per file path.
 */
package tsi.config;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.admin.Principal;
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
import com.bralatix.sdk.search.unified.UnifiedSearchIndex;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.SearchResultHighlightingHelper;
import com.bralatix.sdk.util.SearchResultHighlightingUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.CachesClearedEvent;
import core.traction.journal.JournalInitializedEvent;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.search.SimpleDocumentTracker;
import core.traction.sdk.search.unified.BruteForceUnifiedSearchIndex;
import core.traction.sdk.search.unified.ProjectSearchSource;
import core.traction.sdk.search.unified.UserSearchSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.search.StaticDictionarySuggester;
import tsi.util.ThreadLocalData_;

public final class SearchFactory_ extends AbstractConfiguredElementFactory implements SearchFactory {
	
	private static final String SEARCH_DIR  = "search";
	private static final String ENGINES_DIR = "engines";
	private static final String DOCUMENT_TYPES_DIR = "documenttypes";
	private static final String INDEXING_MODIFIERS_DIR = "modifiers";
	private static final String UNIFIED_DIR = "unified";
	private static final String SOURCES_DIR = "sources";
	
	/**
	 * Relative path used by getDefaultStaticSuggester; with "/" as separator it reads
	 * config/misc/words.zip.
	 */
	private static final String DEFAULT_STATIC_PHRASE_SUGGESTION_DICTIONARY_FILE_PATH = 
							"config" + File.separator + "misc" + File.separator + "words.zip";
	
	//
	//  DIRECTORY PATH ACCESSORS: THE MAIN ENTRY POINTS TO THE SEARCH-CONFIGURATION DIRECTORY STRUCTURE
	//
	
	public static final String getBaseSearchConfigDirectoryPath() {
		// The no-argument accessors use the current config dir, while the overloads build the same
		// layout for a given one: with configdir "/opt/cfg" and "/" as separator this gives
		// "/opt/cfg/search", and the engines accessor gives "/opt/cfg/search/engines".
		return getBaseSearchConfigDirectoryPath(ConfigurationManager.getConfigDir());
	}

	public static final String getBaseSearchConfigDirectoryPath(String configdir) {
		return configdir + File.separator + SEARCH_DIR;
	}

	public static final String getDocumentTypesConfigDirectoryPath() {
		return getBaseSearchConfigDirectoryPath() + File.separator + DOCUMENT_TYPES_DIR;
	}

	public static final String getDocumentTypesConfigDirectoryPath(String configdir) {
		return getBaseSearchConfigDirectoryPath(configdir) + File.separator + DOCUMENT_TYPES_DIR;
	}

	public static final String getEnginesConfigDirectoryPath() {
		return getBaseSearchConfigDirectoryPath() + File.separator + ENGINES_DIR;
	}
	
	public static final String getEnginesConfigDirectoryPath(String configdir) {
		return getBaseSearchConfigDirectoryPath(configdir) + File.separator + ENGINES_DIR;
	}
	
	public static final String getUnifiedSourcesConfigDirectoryPath() {
		// Unified sources sit two levels down, in search/unified/sources, unlike the other element
		// folders, which sit directly under search.
		return getBaseSearchConfigDirectoryPath() + File.separator + UNIFIED_DIR + File.separator + SOURCES_DIR;
	}
	
	public static final String getUnifiedSourcesConfigDirectoryPath(String configdir) {
		return getBaseSearchConfigDirectoryPath(configdir) + File.separator + UNIFIED_DIR + File.separator + SOURCES_DIR;
	}
	
	public static final String getIndexingModifiersConfigDirectoryPath() {
		return getBaseSearchConfigDirectoryPath() + File.separator + INDEXING_MODIFIERS_DIR;
	}
	
	public static final String getIndexingModifiersConfigDirectoryPath(String configdir) {
		return getBaseSearchConfigDirectoryPath(configdir) + File.separator + INDEXING_MODIFIERS_DIR;
	}
	
	/**
	 * One-shot listener created by init; whichever qualifying event arrives first starts all
	 * loaded engines, after which the listener unregisters itself.
	 */
	private final class EventsListener {
		private EventsListener() {
			super();
		}
		@Subscribe
		public final void onJournalInitialized(JournalInitializedEvent event) {
			// Engines are started only when the engine type is normal; in any other case the
			// listener still unregisters, so the engines stay unstarted.
			if(Engine.traction.getType().isNormal()) {
				SearchFactory_.this.initAllEngines();
			}
			// The listener is registered once per init and drops itself after the first
			// journal-initialized or search caches-cleared event, whichever arrives first, so a
			// later event of either kind finds no listener unless init runs again.
			tsi.admin.ServerAdmin.events.unregister(this);
		}
		@Subscribe
		public final void onCachesCleared(CachesClearedEvent event) {
			// Caches-cleared events for other cache types are ignored and leave the listener
			// registered, waiting for a later event.
			if(event.getTypes().contains(CacheType.SEARCH)) {
				if(Engine.traction.getType().isNormal()) {
					SearchFactory_.this.initAllEngines();
				}
				tsi.admin.ServerAdmin.events.unregister(this);
			}
		}
	}
	
	/**
	 * Keyed by configured element name; only init_ writes to these maps, and the getters only read
	 * them.
	 */
	private final Map			<String, DocumentType>				documentTypes   			= new HashMap			<String, DocumentType>				(															);
	private final Map			<String, SearchEngine>				searchEngines				= new HashMap           <String, SearchEngine>               (                                                          );								   
	private final Map           <String, UnifiedSearchSource>		name2source					= new HashMap           <String, UnifiedSearchSource>        (                                                          );								   
	/**
	 * Kept in ascending priority order by init_; getIndexingModifiers hands out copies of this
	 * list.
	 */
	private final List			<IndexingModifier>				    sortedIndexingModifiers	    = new CopyOnWriteArrayList<IndexingModifier>             (                                                          );								   

	/**
	 * Starts each engine with this factory and its document tracker; a RuntimeException from one
	 * engine is logged and the loop goes on, so the remaining engines are still started.
	 */
	private final void initAllEngines() {
		for(final SearchEngine<?,?> engine : searchEngines.values()) {
			try {
				engine.init(SearchFactory_.this, SimpleDocumentTracker.getInstanceAllowed(engine));
			}
			catch(RuntimeException e) {
				Debug.logSevere(e, "Failed to initialize "+engine);
			}
		}
	}
	
	@Override
	public final Collection<SearchEngine<?,?>> getAllSearchEngines() {
		// Returns a new list sized to the map, so callers cannot alter the registered engines
		// through it.
		final List<SearchEngine<?,?>> ret = new ArrayList<SearchEngine<?,?>>(searchEngines.size());
		searchEngines.values().forEach(ret::add);
		return ret;
	}
	
	@Override
	public final SearchEngine<?,?> getSearchEngine(final String name) {
		// A null name returns null directly instead of being looked up.
		if(name == null) return null;
		return searchEngines.get(name);
	}

	@Override
	public final DocumentType getDocumentType(final String name) {
		if(name == null) return null;
		return documentTypes.get(name);
	}

	@Override
	public final List<? extends DocumentType> getDocumentTypes() {
		return new ArrayList<DocumentType>(documentTypes.values());
	}
	
	
	//
	//  Initialization
	//
	
	public final void init(final boolean forReInit, final String configdir) {
		// register tracker that initializes all the different search engines right at the appropriate time
		tsi.admin.ServerAdmin.events.register(new EventsListener());
		
		// The current configuration is captured first so that the finally block can put it back
		// even if loading throws.
		final BootstrapConfiguration_ current = BootstrapConfiguration_.getInternalInstance();
		
		// While init_ runs on this thread, anything that asks the thread's bootstrap configuration
		// for the search factory receives this instance.
		ThreadLocalData_.setBootstrapConfiguration(getChainedBootstrapConfiguration(current));
		try {
			init_(configdir);
		}
		finally {
			ThreadLocalData_.setBootstrapConfiguration(current);
		}
	}
	
	private final void init_(final String configdir) {
		final String typesConfigDirectoryPath = getDocumentTypesConfigDirectoryPath(configdir);
		// Load order is document types, engines, unified sources, then modifiers; each call fills
		// the map passed to it.
		loader().createConfiguredElements(typesConfigDirectoryPath, DocumentType.class, null, documentTypes);
		
		final String enginesConfigDirectoryPath = getEnginesConfigDirectoryPath(configdir);
		defaultLoader().createConfiguredElements(enginesConfigDirectoryPath, SearchEngine.class, null, searchEngines);
		
		final String unifiedSourcesConfigDirectoryPath = getUnifiedSourcesConfigDirectoryPath(configdir);
		defaultLoader().createConfiguredElements(unifiedSourcesConfigDirectoryPath, UnifiedSearchSource.class, null, name2source);
		
		// Modifiers go into a temporary map and are then appended to the list, because the list is
		// what gets sorted.
		final Map<String, IndexingModifier> name2modifier = new HashMap<String, IndexingModifier>();
		final String indexingModifiersConfigDirectoryPath = getIndexingModifiersConfigDirectoryPath(configdir);
		defaultLoader().createConfiguredElements(indexingModifiersConfigDirectoryPath, IndexingModifier.class, null, name2modifier);
		this.sortedIndexingModifiers.addAll(name2modifier.values());
		// Sorting after the append puts the lowest priority first in what getIndexingModifiers
		// returns.
		sortedIndexingModifiers.sort(ConfiguredElement.getAscendingPriorityOrderComparator());
	}
	
	private final BootstrapConfiguration_ getChainedBootstrapConfiguration(BootstrapConfiguration_ current) {
		// Wraps the current configuration and overrides only getSearchFactory, so that it returns
		// this factory.
		return new StaticForwardingBootstrapConfiguration(current) {
			@Override
			public final SearchFactory getSearchFactory() {
				return SearchFactory_.this;
			}
		};
	}
	

	//
	// External search collection names, stored in the journal properties
	//
	
	private final static Object EXTSEARCH_COLLECTION_NAME_RW = new Object();
	
    /**
     * Throws IllegalStateException when there is no current journal.
     */
    @Override
	public final String getExternalSearchCollectionName(final String engineName, final Supplier<String> defaultName) {
    	checkEngineRunning();
				    	
    	// The lock is static, so across all instances the read-or-create below cannot interleave
    	// with setExternalCollectionName.
    	synchronized(EXTSEARCH_COLLECTION_NAME_RW) {
    		final PropStore journalProps = getJournalPropertiesStore();
    		return getOrCreateExternalSearchCollectionName(engineName, defaultName, journalProps);
    	}
    }

	@Override
	public final boolean setExternalCollectionName(final String engineName, final String name) {
    	checkEngineRunning();
    	
    	synchronized(EXTSEARCH_COLLECTION_NAME_RW) {
	    	final PropStore journalProps = getJournalPropertiesStore();
		
	    	// Writes the name as the "collection" property in the engine's namespace and commits
	    	// it at once.
	    	journalProps.getNamespace(engineName).putProperty("collection", name);
	    	final int result = journalProps.commitChanges(null);
	    	// Commit results 0 and 2 count as success; any other code is logged and reported as
	    	// false.
	    	switch(result) {
				case 0:
				case 2:
					return true;
					
				default:
					Debug.logError("Failed to store collection name '"+name+" for "+engineName+".");
					return false;
	    	}
    	}
	}

	@Override
	public final String getExternalSearchProperty(String engineName, String propName) {
		checkEngineRunning();
		StringUtil.checkNotBlankX(engineName, "engine name");
		// Reads without the collection-name lock, from the journal properties merged with
		// defaults; a blank engine name is rejected before the lookup.
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropertiesWithDefaults().getNamespace(engineName).getProperty(propName);
	}
	
	private final String getOrCreateExternalSearchCollectionName(final String engineName, final Supplier<String> defaultName, final PropStore journalProps) {
		// The key combines the engine name with "collection", and getOrCreate both reads and saves
		// it.
		final String propName = SimplePropertyNameMapper.ns(engineName, "collection");
		String collectionName = SimpleProperties.loadString(journalProps, propName, null);
		
		// A stored name wins, so the supplier runs only on the first call for an engine.
		if(collectionName != null) {
			Debug.extsearch.println("returning collection=", collectionName, " from db.properties");
			return collectionName;
		}
		collectionName = defaultName.get();
		
		// A null or blank supplied name falls back to the SearchConfig default collection name.
		if(StringUtils.isBlank(collectionName)) {
			collectionName = SearchConfig.getDefaultCollectionName();
		}
		// Saving and committing makes later calls return this stored value instead of asking the
		// supplier again.
		SimpleProperties.saveString(journalProps, propName, collectionName);
		journalProps.commitChanges(null);
		Debug.extsearch.println("generated collection=", collectionName, ", added to db.properties");
		
		return collectionName;
	}
	
	private final static void checkEngineRunning() {
		if(!ServerAdmin.hasCurrentJournal()) throw new IllegalStateException();
	}
	
	private final static PropStore getJournalPropertiesStore() {
		// Opens the journal property store for read-write in a super-user context.
		return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getPropStoreForReadWrite(OtherUserContext.forUser(Engine.atoms.getSuperUser()));
	}
	
	
	/**
	 * Static, so every factory instance returns the same index.
	 */
	private final static UnifiedSearchIndex UNIFIED_SEARCH_INDEX = new BruteForceUnifiedSearchIndex();

	@Override
	public final UnifiedSearchSource<?> getUnifiedSearchSource(final String name) {
		return name2source.get(name);
	}

	@Override
	public final UnifiedSearchIndex getUnifiedSearchIndex() {
		return UNIFIED_SEARCH_INDEX;
	}

	@Override
	public final List<? extends UnifiedSearchSource<?>> getUnifiedSearchSources() {
		final List<UnifiedSearchSource<?>> ret = new ArrayList<UnifiedSearchSource<?>>(name2source.size());
		name2source.values().forEach(ret::add);
		return ret;
	}

	@Override
	public final UserSearchSource getUsersSearchSource() {
		// These getters look up fixed source names and cast the result; a missing name yields
		// null, and a source of another type throws ClassCastException.
		return (UserSearchSource) getUnifiedSearchSource("users");
	}

	@Override
	public final ProjectSearchSource getProjectsSearchSource() {
		return (ProjectSearchSource) getUnifiedSearchSource("projects");
	}

	@Override
	@SuppressWarnings("unchecked")
	public final UnifiedSearchSource<? extends Principal> getDirectoryUsersSearchSource() {
		return (UnifiedSearchSource<? extends Principal>) getUnifiedSearchSource("directory_users");
	}

	@SuppressWarnings("unchecked")
	@Override
	public final UnifiedSearchSource<Entry> getEntriesSearchSource() {
		return (UnifiedSearchSource<Entry>) getUnifiedSearchSource("entries");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final UnifiedSearchSource<NamedEntry> getNamedEntriesSearchSource() {
		return (UnifiedSearchSource<NamedEntry>) getUnifiedSearchSource("entries_named");
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public UnifiedSearchSource<PageName> getPageNamesSearchSource() {
		return (UnifiedSearchSource<PageName>) getUnifiedSearchSource("pagenames");
	}

	@Override
	public final List<IndexingModifier> getIndexingModifiers() {
		// Returns a copy in priority order, so callers cannot reorder or change the shared list.
		return new ArrayList<IndexingModifier>(sortedIndexingModifiers);
	}

	@Override
	public final DocumentTracker getDocumentTracker(final Context context, SearchEngine<?, ?> engine) throws AuthenticationException {
		return SimpleDocumentTracker.getInstance(context, engine);
	}

	@Override
	public final ContentSearchSuggester getStaticSuggester(String filePath) {
		// Returns null for a null or blank path, without touching the cache.
		if (StringUtils.isBlank(filePath)) {
			return null;
		}
		// computeIfAbsent creates at most one suggester per path and reuses it afterwards; if
		// creation returns null, nothing is cached and the next call tries again.
		return staticSuggesters.computeIfAbsent(filePath, StaticDictionarySuggester::createInstanceForFile);
	}
	
	public final ContentSearchSuggester getDefaultStaticSuggester() {
		return getStaticSuggester(DEFAULT_STATIC_PHRASE_SUGGESTION_DICTIONARY_FILE_PATH);
	}
	
	private final ConcurrentMap<String, ContentSearchSuggester> staticSuggesters = new ConcurrentHashMap<>();

	@Override
	public final SearchResultHighlightingHelper getSearchResultHighlightingHelper() {
		return SearchResultHighlightingUtil.SEARCH_RESULT_HIGHLIGHTING_HELPER;
	}

	@Override
	public final Locale getLocaleForFulltextContentTokenization() {
		// Comes from the journal manager on each call, so it follows the journal's current
		// fulltext locale.
		return Engine.admin.getJournalManager().getFulltextLocale();
	}

}
