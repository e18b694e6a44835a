package com.bralatix.sdk;

import com.bralatix.sdk.config.ProxyRegistry;
import com.bralatix.sdk.config.ProxyType;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.AbstractValueConsumerTemplate;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.StripedReadWriteLockManager;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a resolved reference to a piece of content. It may be a reference
 * to an internal document or to a web resource accessible by URL only.
 * <p>
 * A Proxy would be required for objects which cannot be represented in Traction; 
 * if an Entry exists in which the subject is an object and the object is 
 * representable in Traction, the reference to the object in Traction should represent
 * the object and not a Proxy for the object.
 */
@SDL(tag = "proxy")
public final class Proxy {

	public static final String SDL_TEMPLATE_SPEC_BASE = "com.bralatix.sdl.proxy.proxies";	
	public static final String SDL_TEMPLATE_SPEC_PROXY_RELATED_ENTRIES = SDL_TEMPLATE_SPEC_BASE + "#entry-proxy-entries";	
	public static final String SDL_TEMPLATE_SPEC_PROXY_ENTRIES = SDL_TEMPLATE_SPEC_BASE + "#proxy-entries";	
	
	/**
	 * One lock manager is shared by every Project, so proxy locks for different Projects may share
	 * a stripe; the argument 4 is passed to the manager as given.
	 */
	private static final StripedReadWriteLockManager projProxyRwLocks = StripedReadWriteLockManager.getInstance(4);
	
	/**
	 * Rejects a null or invalid Project before touching the striped locks. The caller must lock
	 * and unlock the returned lock itself.
	 */
	public static final Lock getReadLock(Project space) {
		java.util.Objects.requireNonNull(space, "space");
		if (space.isValid()) {
			return projProxyRwLocks.getReadLock(space);
		}
		else {
			throw new IllegalArgumentException("Invalid: " + space);
		}
	}
	
	/**
	 * Same preconditions as getReadLock. Take the read lock and the write lock of one Project
	 * through these methods only, so both come from the same stripe.
	 */
	public static final Lock getWriteLock(Project space) {
		java.util.Objects.requireNonNull(space, "space");
		if (space.isValid()) {
			return projProxyRwLocks.getWriteLock(space);
		}
		else {
			throw new IllegalArgumentException("Invalid: " + space);
		}
	}	
	
	/**
	 * For a discussion of SDL property name conventions see <code>Entry</code>.
	 */
	public static final String PROP_NAME_ID = "id";
	public static final String PROP_NAME_DOCUMENTID = "documentid";
	public static final String PROP_NAME_URL = "url";
	public static final String PROP_NAME_TITLE = "title";
	public static final String PROP_NAME_INCLUDE_IN_INDEX = "include_in_index";
	public static final String PROP_NAME_IMAGE_URL = "img";
	
	/** 
	 * Standard properties namespace, <code>proxy.</code>
     **/
	public static final String STANDARD_PROP_NAMESPACE_PROXY = "proxy";
	
	/**
	 * Create a proxy from a Proxy ID.
	 * @param c the context
	 * @param proxyId a Proxy ID, it will indicate if it should be resolved using a URL or some other information.
	 * @return a Proxy
	 */
	public static final Proxy fromProxyId(Context c, String proxyId) {
		return fromProxyId(c, proxyId, null, null);
	}
	
	/**
	 * A blank ID is rejected here rather than later. A null title is kept as null, because this
	 * path never falls back to a title.
	 */
	private static final Proxy fromProxyId(Context c, String proxyId, String title, Entry owningEntry) {
		Objects.requireNonNull(c, "Context");
		Objects.requireNonNull(proxyId, "The proxy ID required to create a Proxy was null.");
		if (org.apache.commons.lang3.StringUtils.isBlank(proxyId)) {
			throw new IllegalArgumentException("The proxy ID required to create a Proxy was blank.");
		}
		return new Proxy(c, DefinitionData.forProxyId(c, proxyId), title, owningEntry);
	}
	
	/**
	 * Create a Proxy based on a search result. The title is taken from the
	 * SearchResult.
	 */
	public static final Proxy fromSearchResult(Context c, SearchResult<?> sr) {
		return fromSearchResult(c, sr, null, null);
	}
	
	/**
	 * Private; looks up the document with the current search engine and
	 * creates a Proxy from the search result.
	 */
	private static final Proxy fromDocumentId(Context c, String documentId, String title, Entry owningEntry) {
		Objects.requireNonNull(documentId, "The document ID required to create a Proxy was null.");
		SearchEngine se = getCurrentSearchEngine(c);
		if (se == null) {
			throw new TractionRuntimeException("No search engine was available to search for " + documentId + ".");
		}
		else {
			try {
				SearchResult<?> sr = se.searchForSingleDocument(c.createCleanJournalRequest(), documentId);
				if (sr == null) {
					throw new TractionRuntimeException("Failed to find a document with the ID " + documentId);
				}
				else {
					return fromSearchResult(c, sr, title, owningEntry);
				}
			}
			catch (SearchFailedException ex) {
				throw new TractionRuntimeException("Failed to search for ", ex);
			}			
		}
	}
	
	/**
	 * Private.
	 * This creates a transient Proxy object. If the title is blank the title
	 * of the SearchResult is used.
	 */
	private static final Proxy fromSearchResult(Context c, SearchResult<?> sr, String title, Entry owningEntry) {
		// Needs a non-blank document ID because DefinitionData keys that ID by engine name. The
		// owning entry is passed on to the Proxy built here.
		Objects.requireNonNull(c, "Context");
		Objects.requireNonNull(sr, "The SearchResult required to create a Proxy was null.");
		StringUtil.checkNotBlankX(sr.getDocumentId(), "The SearchResult document ID required to create a Proxy was missing.");
		if (StringUtils.isBlank(title)) {
			title = sr.getTitle();
		}
		return new Proxy(c, DefinitionData.forSearchResult(c, sr), title, owningEntry);
	}
	
	/**
	 * Create a Proxy via a URL.
	 * @param c the context
	 * @param url a URL, it will indicate if it should be resolved using an ID 
	 * or some other information.
	 * @return a Proxy
	 */
	public static final Proxy fromUrl(Context c, String url) {
		return fromUrl(c, url, null);		
	}
	
	/**
	 * Create a Proxy via a URL and a title.
	 */
	public static final Proxy fromUrl(Context c, String url, String title) {
		return fromUrl(c, url, title, null);
	}
	
	/**
	 * Private.
	 * This creates a transient Proxy object.
	 */
	private static final Proxy fromUrl(Context c, String url, String title, Entry owningEntry) {
		Objects.requireNonNull(c, "Context");
		Objects.requireNonNull(url, "The URL required to create a Proxy was null.");
		if (org.apache.commons.lang3.StringUtils.isBlank(url)) {
			throw new IllegalArgumentException("The URL required to create a Proxy was blank.");
		}
		return new Proxy(c, DefinitionData.forUrl(c, url), title, owningEntry);
	}
	
	/**
	 * Create a proxy from the <code>proxy.</code> properties of an entry.
	 * @param entry an entry with <code>proxy.</code> properties.
	 * @return a Proxy
	 * @throws NullPointerException if <code>entry</code> is <code>null</code>.
	 */
	public static final Proxy fromEntry(Entry entry) {
		Objects.requireNonNull(entry, "Entry");
		return fromProps(entry.getContext(), entry.getProperties().getNamespace(STANDARD_PROP_NAMESPACE_PROXY), entry);
	}
	
	/**
	 * <b>Note:</b> This function uses just properties that start with <i>proxy</i>.
	 * It doesn't try to evaluate being a proxy: <code>mightHaveProxyDefinition</code>
	 * @see #mightHaveProxyDefinition
	 * 
	 * <p>Examples:</p>
	 * <pre>
   *   proxy.id=1002001001:DG438.G90
   * 
   *   proxy.documentid=123456789987654321234567890
   *   or
   *   proxy.id=lucene:56789E08500012345678
   *   or
   *   proxy.id=solr:8975362485G849
   *   proxy.title=All quarks are massless
   * 
   *   proxy.url=http://myserver.example/products/2324309/some better part-name/index3:8080
   * </pre>
	 */
	public static final Proxy fromProps(Context c, GetProperty proxyProps) {
		return fromProps(c, proxyProps, null);
	}
	
	/**
	 * Fixed priority: id wins over documentid, and documentid over url. For example, props that
	 * hold both id and url build an ID-based Proxy and ignore the url.
	 */
	private static final Proxy fromProps(Context c, GetProperty proxyProps, Entry owningEntry) {
		Objects.requireNonNull(c, "Context");		
		Objects.requireNonNull(proxyProps, "proxy properties");
		String id = proxyProps.getProperty(PROP_NAME_ID);
		if (StringUtils.isNotBlank(id)) {			
			return fromProxyId(c, id, loadTitle(proxyProps), owningEntry);
		}
		{
			String documentId = proxyProps.getProperty(PROP_NAME_DOCUMENTID);
			if (StringUtils.isNotBlank(documentId)) {			
				return fromDocumentId(c, documentId, loadTitle(proxyProps), owningEntry);
			}		
		}
		{
			String url = proxyProps.getProperty(PROP_NAME_URL);
			if (StringUtils.isNotBlank(url)) {			
				return fromUrl(c, url, loadTitle(proxyProps), owningEntry);
			}
		}		
		throw new IllegalArgumentException("No URL, ID or Document ID could be found to define a Proxy.");
	}
	
	/**
	 * Mirrors the three checks in fromProps without building anything. A true result still does
	 * not promise that fromProps will succeed, because type resolution or the search may fail.
	 */
	public static final boolean mightHaveProxyDefinition(GetProperty proxyProps) {
		if (StringUtils.isNotBlank(proxyProps.getProperty(PROP_NAME_ID))) {
			return true;
		}
		if (StringUtils.isNotBlank(proxyProps.getProperty(PROP_NAME_DOCUMENTID))) {
			return true;
		}
		if (StringUtils.isNotBlank(proxyProps.getProperty(PROP_NAME_URL))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Load a title based on the common SimpleProperties priority
	 */
	private static final String loadTitle(GetProperty proxyProps) {
		return SimpleProperties.loadFirstString(proxyProps
				, com.google.common.collect.ImmutableList.of(PROP_NAME_TITLE, PROP_NAME_ID, PROP_NAME_URL));
	}
	
                
	/**
	 * Iterate through entries which are directly proxied by the provided <code>proxyEntry</code>.
	 * This is done by evaluating the {@link #SDL_TEMPLATE_SPEC_PROXY_ENTRIES} template.
	 * 
	 * @param proxyEntry
	 * The entry providing proxy data.
	 */
	public static final void forEachProxyEntry(Entry proxyEntry, CJournalRequest jrequest, Consumer<? super Entry> callback) {
		Context c = proxyEntry.getContext();
		SdlEvaluator templateEval = c.getSdlFactory().createSdlEvaluator(c, SDL_TEMPLATE_SPEC_PROXY_ENTRIES);
		if (!templateEval.isValid()) {
			return;
		}
		Scope scope = templateEval.getScope();
		// The template hands each entry to the callback through the "*yield" variable, which reads
		// the scope's current entry at that moment.
		scope.setVariable("*yield", new CurrentScopedEntryConsumer(callback));
		scope.setCurrentEntry(proxyEntry);
		if (jrequest != null) {
			scope.setCurrentJournalRequest(jrequest);
		}
		try {
			templateEval.evalIgoringOutput();
		}
		catch (IOException ex) {
			Debug.logWarning(Debug.proxies, ex, "forEachProxyEntry failed");
		}
	}
              
	/**
	 * <p>
	 * Iterate through entries which are related to an entry associated with
	 * a proxy entry. This is done by evaluating the
	 * {@link #SDL_TEMPLATE_SPEC_PROXY_RELATED_ENTRIES} template.
	 * </p>
	 * 
	 * @param proxyEntry
	 * The entry providing proxy data.
	 * @param entryType
	 * The type of entry representing the structure of proxy data; if not
	 * <code>null</code> it is passed to the template as <code>entryType</code>.
	 * 
	 */
	public static final void forEachProxyRelatedEntry(Context c, Entry proxyEntry, CJournalRequest jrequest, String entryType, Consumer<? super Entry> callback) {
		SdlEvaluator templateEval = c.getSdlFactory().createSdlEvaluator(c, SDL_TEMPLATE_SPEC_PROXY_RELATED_ENTRIES);
		if (!templateEval.isValid()) {
			return;
		}
		Scope scope = templateEval.getScope();
		scope.setVariable("*yield", new CurrentScopedEntryConsumer(callback));
		scope.setCurrentEntry(proxyEntry);
		if (jrequest != null) {
			scope.setCurrentJournalRequest(jrequest);
		}
		if (entryType != null) {
			scope.setVariable("entryType", entryType);
		}
		try {
			templateEval.evalIgoringOutput();
		}
		catch (IOException ex) {
			Debug.logWarning(Debug.proxies, ex, "forEachProxyRelatedEntry failed");
		}
	}
	
	/**
	 * A struct-like inner class. Handles all the required "loading" of data
	 * for a Proxy.
	 */
	private static final class DefinitionData {
		private final ProxyType type;
		public static final DefinitionData forProxyId(Context c, String proxyId) {
			ProxyType type = registry().getProxyTypeForProxyId(c, proxyId);
			if (type == null) {
				throw new IllegalArgumentException("Unable to determine what proxy type to use for the proxy ID '" + proxyId + "'.");
			}
			// The ID is already known, so the loader only returns it, and proxyId is set straight
			// away so the loader is never called.
			DefinitionData dd = new DefinitionData(type, (cc) -> {
				return proxyId;
			});
			dd.proxyId = proxyId;
			return dd;
		}	
		public static final DefinitionData forSearchResult(Context c, SearchResult<?> sr) {
			ProxyType type = registry().getProxyTypeForSearchResult(c, sr);
			if (type == null) {
				throw new IllegalArgumentException("Unable to determine what proxy type to use for " + sr + ".");
			}
			DefinitionData dd = new DefinitionData(type, searchResultToProxyId(sr));	
			// Seeds the cache with the document ID of the engine that produced the result. Other
			// engines are looked up through the registry.
			dd.engineName2engineDocumentId.put(sr.getEngine().getName(), sr.getDocumentId());
			return dd;
		}	
		public static final DefinitionData forUrl(Context c, String url) {
			ProxyType type = registry().getProxyTypeForUrl(c, url);
			if (type == null) {
				throw new IllegalArgumentException("Unable to determine what proxy type to use for the URL '" + url + "'.");
			}
			DefinitionData dd = new DefinitionData(type, urlToProxyId(url));
			dd.url = url;
			return dd;
		}
		private static final Function<Context, String> searchResultToProxyId(SearchResult<?> sr) {
			return (c) -> {
				return registry().getProxyIdForSearchResult(c, sr);
			};
		}
		private static final Function<Context, String> urlToProxyId(String url) {
			return (c) -> {
				return registry().getProxyIdForUrl(c, url);
			};
		}
		
		private Function<Context, String> getProxyId;
		private String proxyId;
		private final Map<String, String> engineName2engineDocumentId = new HashMap<>();
		private String url;
		private DefinitionData(ProxyType type, Function<Context, String> getProxyId) {
			this.type = type;
			this.getProxyId = getProxyId;
		}		
		public final ProxyType getType() {
			return type;
		}
		/**
		 * The loader is cleared after its first use. If the registry returns null, the next call
		 * hits a null loader and throws.
		 */
		public final String getProxyId(Context c) {
			if (proxyId == null) {
				proxyId = getProxyId.apply(c);
				getProxyId = null;
			}
			return proxyId;
		}
		public final String getDocumentId(Context c, SearchEngine engine) {
			// The cache is keyed by engine name, so two engines with the same name share one
			// cached document ID.
			return engineName2engineDocumentId.computeIfAbsent(engine.getName(), (engineName) -> {
				return getSearchEngineDocumentIdImpl(c, engine);
			});
		}
		public final String getUrl(Context c) {
			// A null result from the registry is not cached, so the lookup is repeated on every
			// call.
			if (url == null) {
				url = this.getUrlImpl(c);
			}
			return url;
		}
		private final String getSearchEngineDocumentIdImpl(Context c, SearchEngine engine) {
			return registry().getDocumentIdForProxyId(c, engine, getProxyId(c));
		}
		private final String getUrlImpl(Context c) {
			return registry().getUrlForProxyId(c, getProxyId(c));
		}
	}
	
	/** 
	 * Returns the services required to resolve proxies i.e. to plug into the search engine.
	 */
	private static final ProxyRegistry registry() {
		return ServerConfiguration.getInstance().getProxyRegistry();
	}
	
	private final Context context;
	private final DefinitionData data;
	private final String title;
	private final Entry owningEntry;
	private Proxy(Context context, DefinitionData data, String title, Entry owningEntry) {
		this.context = context;
		this.title = title;
		this.data = data;
		this.owningEntry = owningEntry;
	}
	
	@Override
	public final String toString() {
		return "Proxy:[" + this.getTypeName() + " - " + this.getId() + "]";
	}
	
	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof Proxy)) {
			return false;
		}
		return this.getId().equals(((Proxy)other).getId());
	}
	
	@Override
	public final int hashCode() {
		return Objects.hash(getId());
	}
	
	/**
	 * Return the proxy ID, resolving it on first use.
	 */
	public final String getId() {
		return this.data.getProxyId(this.context);
	}
	
	/** 
	 * Return the document ID for this proxy reference as searched for using 
	 * the provided engine.
	 */
	public final String getDocumentId(SearchEngine engine) {
		return this.data.getDocumentId(this.context, engine);
	}
	
	/**
	 * Return the URL for this Proxy. This may be generated from the proxy ID. 
	 */
	public final String getUrl() {
		return this.data.getUrl(this.context);
	}
		
	public final String getTitle() {
		return this.title;
	}
	
	@SDL(ignore=true)
	public final ProxyType getType() {
		return this.data.getType();
	}
	
	public final String getTypeName() {
		return getType().getName();
	}
	
	public final String getRootTemplate() {
		return getType().getTemplateRootSpec();
	}
	
	/**
	 * Proxies may sometimes have specific permissions. They are provided by the
	 * proxy type for named accounts only; otherwise an empty string is returned.
	 */
	public final String getPermissions() {
		// Only named accounts ask the proxy type for permissions. Every other account gets an
		// empty string, never null.
		if (context.getUser().isNamedAccount()) {
			return getType().getPermissions(context, getId());
		}
		else {
			return "";
		}
	}

	/**
	 * The "p" entry is put first, so an attribute named "p" returned by the type overwrites the
	 * permissions. Unlicensed types get an immutable empty map.
	 */
	public final Map<String, String> getRegionTokenAttributes() {
		if (getType().isLicensed(context)) {
			Map<String, String> attrs = new HashMap<>();		
			attrs.put("p", getPermissions());		
			attrs.putAll(getType().getRegionTokenAttributes(context, getId()));
			return attrs;
		}
		else {
			return com.google.common.collect.ImmutableMap.of();
		}		
	}
	
	/**
	 * Properties provided by the Proxy. Only the one's provided by the 
	 * Proxy are available from this getter. 
	 * 
	 * <p>Here are the supported properties:</p>
	 * <pre>
	 *   id
	 *   documentid (using the current search engine)
	 *   url
	 *   title
	 * </pre>
	 */
	@SDL(ignore=true)
	public final GetProperty getProxyProperties() {
		return new GetProperty() {
			@Override
			public final String getProperty(String name) {
				if (name == null) {
					return null;
				}
				switch (name) {
				case PROP_NAME_ID:
					return getId();
				// Returns null rather than throwing when no search engine can be found.
				case PROP_NAME_DOCUMENTID:
					SearchEngine se = getCurrentSearchEngine(context);
					if (se == null) {
						return null;
					}
					else {
						return getDocumentId(se);
					}
				case PROP_NAME_URL:
					return getUrl();
				case PROP_NAME_TITLE:
					return getTitle();
				default:
					return null;
				}
			}
			@Override
			public final Set<String> getPropertyNames() {
				// documentid is readable through getProperty but is not listed here, because
				// computing it depends on a search engine.
				return com.google.common.collect.ImmutableSet.of(PROP_NAME_ID, PROP_NAME_URL, PROP_NAME_TITLE);
			}
		};
	}
	
	@SDL(ignore=true)
	public final Entry getOwningEntry() {
		return this.owningEntry;
	}
	
	/**
	 * A search engine set in the current scope takes priority over the user's preferences.
	 */
	private static final SearchEngine getCurrentSearchEngine(Context c) {
		SearchEngine se = c.getCurrentScope().getCurrent(SearchEngine.class);
		if (se == null) {
			return c.getUser().getUserPreferences(c).getSearchEngine();
		}
		else {
			return se;
		}
	}
	
	private static final class CurrentScopedEntryConsumer extends AbstractValueConsumerTemplate<Entry> {
		public CurrentScopedEntryConsumer(Consumer<? super Entry> handler) {
			super(handler);
		}
		@Override
		protected final Entry getValue(Scope scope) {
			return scope.getCurrentEntry();
		}
	}
	
	/**
	 * The count keeps adding up across calls until reset is called. It is not thread-safe, and int
	 * overflow is not checked.
	 */
	public static abstract class CurrentScopedEntryCounterConsumer implements Consumer<Entry> {
		private int count = 0;
		public final void reset() {
			this.count = 0;
		}
		public final int getCount() {
			return this.count;
		}
		@Override
		public final void accept(Entry t) {
			this.count += getCount(t);
		}
		
		protected abstract int getCount(Entry t);
		
	}
}
