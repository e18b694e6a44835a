package com.bralatix.sdk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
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
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * A lightweight, read-only view of a Traction Proxy, which represents an external resource identified by a proxy ID, a search engine document ID
 * or a URL. Proxy objects can be created from the properties of an {@link Entry}.
 */

@SDL(tag = "proxy")
public final class Proxy
{
	// Static -> Private

	private static final class DefinitionData
	{
		/**
		 * Resolves the proxy type first and fails fast if the registry knows no type for the ID,
		 * so every DefinitionData always carries a non-null type.
		 */
		public static final DefinitionData forProxyId(Context context, String proxyId)
		{
			ProxyType type = registry().getProxyTypeForProxyId(context, proxyId);
			if (type == null)
				throw new IllegalArgumentException("Unable to determine what proxy type to use for the proxy ID '" + proxyId + "'.");
			// The proxy ID is already known, so the lazy function just returns it; it is also
			// stored directly so that the function never runs.
			DefinitionData data = new DefinitionData(type, context_ -> proxyId);
			data.proxyId = proxyId; // shortcut since we already have it
			return data;
		}

		public static final DefinitionData forUrl(Context context, String url)
		{
			ProxyType type = registry().getProxyTypeForUrl(context, url);
			if (type == null)
				throw new IllegalArgumentException("Unable to determine what proxy type to use for the URL '" + url + "'.");
			// The URL is kept at once, but the proxy ID is left to be resolved from it by the
			// registry on first use.
			DefinitionData data = new DefinitionData(type, urlToProxyId(url));
			data.url = url; // shortcut since we already have it
			return data;
		}

		public static final DefinitionData forSearchResult(Context context, SearchResult<?> searchResult)
		{
			ProxyType type = registry().getProxyTypeForSearchResult(context, searchResult);
			if (type == null)
				throw new IllegalArgumentException("Unable to determine what proxy type to use for " + searchResult + ".");
			// The proxy ID is resolved lazily from the search result, while the document ID for
			// the engine that produced the result is stored up front.
			DefinitionData data = new DefinitionData(type, searchResultToProxyId(searchResult));
			// the document ID for the engine that produced the result is already known
			data.engineName2engineDocumentId.put(searchResult.getEngine().getName(), searchResult.getDocumentId());
			return data;
		}

		private static final Function<Context, String> searchResultToProxyId(SearchResult<?> searchResult)
		{
			return context_ -> registry().getProxyIdForSearchResult(context_, searchResult);
		}

		private static final Function<Context, String> urlToProxyId(String url)
		{
			return context_ -> registry().getProxyIdForUrl(context_, url);
		}

		/**
		 * The proxy type of this definition.
		 */
		private final ProxyType type;

		/**
		 * A function to lazily retrieve the proxy ID.
		 */
		private Function<Context, String> getProxyId;

		/**
		 * The proxy ID or null if it hasn't been resolved yet.
		 * 
		 * @see #getProxyId(Context)
		 * @see #getDocumentId(Context, SearchEngine)
		 * @see #getUrl(Context)
		 */
		private String proxyId;

		/**
		 * A map of search engine names to search engine document IDs.
		 */
		private final Map<String, String> engineName2engineDocumentId = new HashMap<>();

		/**
		 * The proxy URL or null if it hasn't been accessed yet.
		 * 
		 * @see #getUrl(Context)
		 */
		private String url;

		/**
		 * Only the type and a resolver for the proxy ID are set here; the ID, URL and per-engine
		 * document IDs are filled in later and then cached.
		 */
		private DefinitionData(ProxyType type, Function<Context, String> proxyId)
		{
			this.type = type;
			this.getProxyId = proxyId;
		}

		public final ProxyType getType()
		{
			return type;
		}

		/**
		 * Resolves the ID once and caches it, then drops the resolver so that whatever it captured
		 * can be released. If the resolver returns null, the next call finds the resolver already
		 * null and fails with a NullPointerException. No synchronization is used, so concurrent
		 * first calls may each resolve the ID.
		 */
		public final String getProxyId(Context context)
		{
			if (this.proxyId == null)
			{
				this.proxyId = this.getProxyId.apply(context);
				this.getProxyId = null; // don't need anymore
			}
			return this.proxyId;
		}

		/**
		 * Results are cached per engine name, so two engines that share a name share one document
		 * ID. Resolving a document ID may also resolve and cache the proxy ID.
		 */
		public final String getDocumentId(Context context, SearchEngine<?, ?> searchEngine)
		{
			return this.engineName2engineDocumentId.computeIfAbsent(searchEngine.getName(), searchEngineName -> {
				return this.getSearchEngineDocumentIdImpl(context, searchEngine);
			});
		}

		/**
		 * A null result is not cached, so a URL the registry cannot supply is looked up again on
		 * every call.
		 */
		public final String getUrl(Context context)
		{
			if (this.url == null)
				this.url = this.getUrlImpl(context);
			return this.url;
		}

		private final String getSearchEngineDocumentIdImpl(Context context, SearchEngine<?, ?> searchEngine)
		{
			return registry().getDocumentIdForProxyId(context, searchEngine, this.getProxyId(context));
		}

		private final String getUrlImpl(Context context)
		{
			return registry().getUrlForProxyId(context, this.getProxyId(context));
		}
	}

	/**
	 * Adds up a per-entry count over every entry passed to accept; call reset() before reusing an
	 * instance.
	 */
	public static abstract class CurrentScopedEntryCounterConsumer
		implements Consumer<Entry>
	{
		private int count;

		public CurrentScopedEntryCounterConsumer()
		{
			this.count = 0;
		}

		public final void reset()
		{
			this.count = 0;
		}

		public final int getCount()
		{
			return this.count;
		}

		@Override
		public final void accept(Entry entry)
		{
			this.count += this.getCount(entry);
		}

		protected abstract int getCount(Entry entry);
	}

	/**
	 * Hands the scope's current entry to the wrapped consumer; it is used as the SDL "*yield"
	 * callback.
	 */
	private static final class CurrentScopedEntryConsumer
		extends
		AbstractValueConsumerTemplate<Entry>
	{
		public CurrentScopedEntryConsumer(Consumer<? super Entry> entry)
		{
			super(entry);
		}

		@Override
		protected final Entry getValue(Scope scope)
		{
			return scope.getCurrentEntry();
		}
	}

	// Static -> Methods

	// Per-project read/write locks for proxy handling.
	private static final StripedReadWriteLockManager projProxyRwLocks = StripedReadWriteLockManager.getInstance(1 << 2);

	/**
	 * Locks are striped (1 << 2 = 4 stripes), so unrelated projects can share a lock. Both a null
	 * project and an invalid project are rejected.
	 */
	public static final Lock getReadLock(Project project)
	{
		Objects.requireNonNull(project, "space");
		if (project.isValid())
			return projProxyRwLocks.getReadLock(project);
		throw new IllegalArgumentException("Invalid: " + project);
	}

	public static final Lock getWriteLock(Project project)
	{
		Objects.requireNonNull(project, "space");
		if (project.isValid())
			return projProxyRwLocks.getWriteLock(project);
		throw new IllegalArgumentException("Invalid: " + project);
	}

	public static final Proxy fromProxyId(Context context, String proxyId)
	{
		return Proxy.fromProxyId(context, proxyId, null, null);
	}

	private static final Proxy fromProxyId(Context context, String proxyId, String optionalTitle, Entry owningEntry)
	{
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(proxyId, "The proxy ID required to create a Proxy was null.");
		if (StringUtils.isBlank(proxyId))
			throw new IllegalArgumentException("The proxy ID required to create a Proxy was blank.");
		return new Proxy(context, DefinitionData.forProxyId(context, proxyId), optionalTitle, owningEntry);
	}

	public static final Proxy fromSearchResult(Context context, SearchResult<?> searchResult)
	{
		return Proxy.fromSearchResult(context, searchResult, null, null);
	}

	/**
	 * Looks the document up in the scope's search engine, or else in the user's preferred engine.
	 * A missing engine, a document that is not found and a failed search all surface as
	 * TractionRuntimeException.
	 */
	private static final Proxy fromDocumentId(Context context, String documentId, String optionalTitle, Entry owningEntry)
	{
		Objects.requireNonNull(documentId, "The document ID required to create a Proxy was null.");
		SearchEngine<?, ?> searchEngine = Proxy.getCurrentSearchEngine(context);
		if (searchEngine == null)
			throw new TractionRuntimeException("No search engine was available to search for " + documentId + ".");
		try
		{
			SearchResult<?> foundDocument = searchEngine.searchForSingleDocument(context.createCleanJournalRequest(), documentId);
			if (foundDocument == null)
				throw new TractionRuntimeException("Failed to find a document with the ID " + documentId);
			return Proxy.fromSearchResult(context, foundDocument, optionalTitle, owningEntry);
		}
		catch (SearchFailedException e)
		{
			throw new TractionRuntimeException("Failed to search for ", e);
		}
	}

	/**
	 * A blank title falls back to the search result's title. The owning entry, if any, is passed on
	 * to the proxy.
	 */
	private static final Proxy fromSearchResult(Context context, SearchResult<?> searchResult, String optionalTitle, Entry owningEntry)
	{
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(searchResult, "The SearchResult required to create a Proxy was null.");
		StringUtil.checkNotBlankX(searchResult.getDocumentId(), "The SearchResult document ID required to create a Proxy was missing.");
		if (StringUtils.isBlank(optionalTitle))
			optionalTitle = searchResult.getTitle();
		return new Proxy(context, DefinitionData.forSearchResult(context, searchResult), optionalTitle, owningEntry);
	}

	public static final Proxy fromUrl(Context context, String url)
	{
		return fromUrl(context, url, null);
	}

	public static final Proxy fromUrl(Context context, String url, String optionalTitle)
	{
		return fromUrl(context, url, optionalTitle, null);
	}

	private static final Proxy fromUrl(Context context, String url, String optionalTitle, Entry owningEntry)
	{
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(url, "The URL required to create a Proxy was null.");
		if (StringUtils.isBlank(url))
			throw new IllegalArgumentException("The URL required to create a Proxy was blank.");
		return new Proxy(context, DefinitionData.forUrl(context, url), optionalTitle, owningEntry);
	}

	public static final Proxy fromEntry(Entry entry)
	{
		Objects.requireNonNull(entry, "Entry");
		return Proxy.fromProps(entry.getContext(), entry.getProperties().getNamespace(Proxy.STANDARD_PROP_NAMESPACE_PROXY), entry);
	}

	public static final Proxy fromProps(Context context, GetProperty props)
	{
		return fromProps(context, props, null);
	}

	/**
	 * The order of precedence is the proxy ID, then the document ID, then the URL; the first
	 * non-blank one wins even if the others are also set.
	 */
	private static final Proxy fromProps(Context context, GetProperty props, Entry owningEntry)
	{
		Objects.requireNonNull(context, "Context");
		Objects.requireNonNull(props, "proxy properties");
		String proxyId = props.getProperty(Proxy.PROP_NAME_ID);
		if (StringUtils.isNotBlank(proxyId))
			return Proxy.fromProxyId(context, proxyId, Proxy.loadTitle(props), owningEntry);
		String documentId = props.getProperty(Proxy.PROP_NAME_DOCUMENTID);
		if (StringUtils.isNotBlank(documentId))
			return Proxy.fromDocumentId(context, documentId, Proxy.loadTitle(props), owningEntry);
		String url = props.getProperty(Proxy.PROP_NAME_URL);
		if (StringUtils.isNotBlank(url))
			return Proxy.fromUrl(context, url, Proxy.loadTitle(props), owningEntry);
		throw new IllegalArgumentException("No URL, ID or Document ID could be found to define a Proxy.");
	}

	/**
	 * Uses the same three properties as fromProps, but only checks that one is non-blank; it does
	 * not check that a proxy type can be resolved.
	 */
	public static final boolean mightHaveProxyDefinition(GetProperty props)
	{
		return StringUtils.isNotBlank(props.getProperty(Proxy.PROP_NAME_ID))
			|| StringUtils.isNotBlank(props.getProperty(Proxy.PROP_NAME_DOCUMENTID))
			|| StringUtils.isNotBlank(props.getProperty(Proxy.PROP_NAME_URL));
	}

	/**
	 * The title falls back to the ID and then to the URL when no title property is set.
	 */
	private static final String loadTitle(GetProperty props)
	{
		return SimpleProperties.loadFirstString(props, ImmutableList.of(Proxy.PROP_NAME_TITLE, Proxy.PROP_NAME_ID, Proxy.PROP_NAME_URL));
	}

	/**
	 * Evaluates the proxy entries SDL template for the specified entry and calls the given callback for each entry it yields.
	 */
	public static final void forEachProxyEntry(Entry entry, CJournalRequest jrequest, Consumer<? super Entry> yield)
	{
		Context context = entry.getContext();
		// An invalid template is silently skipped, so the callback then never runs. IO failures
		// during evaluation are only logged and are not rethrown.
		SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, Proxy.SDL_TEMPLATE_SPEC_PROXY_ENTRIES);
		if (!sdlEval.isValid())
			return;
		Scope scope = sdlEval.getScope();
		scope.setVariable("*yield", new CurrentScopedEntryConsumer(yield));
		scope.setCurrentEntry(entry);
		if (jrequest != null)
			scope.setCurrentJournalRequest(jrequest);
		try
		{
			sdlEval.evalIgoringOutput();
		}
		catch (IOException e)
		{
			Debug.logWarning(Debug.proxies, e, "forEachProxyEntry failed");
		}
	}

	/**
	 * Evaluates the proxy related entries SDL template for the specified entry, optionally restricted to an entry type, and calls the given
	 * callback for each entry it yields.
	 */
	public static final void forEachProxyRelatedEntry(Context context, Entry entry, CJournalRequest jrequest, String entriesKind, Consumer<? super Entry> yield)
	{
		SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator(context, Proxy.SDL_TEMPLATE_SPEC_PROXY_RELATED_ENTRIES);
		if (!sdlEval.isValid())
			return;
		Scope scope = sdlEval.getScope();
		scope.setVariable("*yield", new CurrentScopedEntryConsumer(yield));
		scope.setCurrentEntry(entry);
		if (jrequest != null)
			scope.setCurrentJournalRequest(jrequest);
		// "entryType" is only set when a kind is given, which leaves the template to decide what
		// no filter means.
		if (entriesKind != null)
			scope.setVariable("entryType", entriesKind);
		try
		{
			sdlEval.evalIgoringOutput();
		}
		catch (IOException e)
		{
			Debug.logWarning(Debug.proxies, e, "forEachProxyRelatedEntry failed");
		}
	}

	private static final ProxyRegistry registry()
	{
		return ServerConfiguration.getInstance().getProxyRegistry();
	}

	private static final SearchEngine<?, ?> getCurrentSearchEngine(Context context)
	{
		SearchEngine<?, ?> searchEngine = context.getCurrentScope().getCurrent(SearchEngine.class);
		if (searchEngine != null)
			return searchEngine;
		return context.getUser().getUserPreferences(context).getSearchEngine();
	}

	// [instance]: *Variables

	private final Context context;

	private final DefinitionData data;

	private final String title;

	/**
	 * The entry the proxy was read from, if any, else {@code null}.
	 */
	private final Entry owningEntry;

	// [instance]: *Constructors

	private Proxy(Context context, DefinitionData data, String optionalTitle, Entry owningEntry)
	{
		this.context = context;
		this.title = optionalTitle;
		this.data = data;
		this.owningEntry = owningEntry;
	}

	// [instance]: System Access Methods

	@Override
	public final String toString()
	{
		return "Proxy:[" + this.getTypeName() + " - " + this.getId() + "]";
	}

	/**
	 * Equality and hashing use only the proxy ID, so calling either forces ID resolution and may
	 * call the registry.
	 */
	@Override
	public final boolean equals(Object otherObject)
	{
		if (!(otherObject instanceof Proxy))
			return false;
		return this.getId().equals(((Proxy) otherObject).getId());
	}

	@Override
	public final int hashCode()
	{
		return Objects.hash(this.getId());
	}

	// [instance]: Traction User-level Methods

	/**
	 * Returns the unique ID of this proxy within the context of the associated instance.
	 */
	public final String getId()
	{
		return this.data.getProxyId(this.context);
	}

	/**
	 * Returns the source system ID of this proxy within the context of the associated search engine.
	 */
	public final String getDocumentId(SearchEngine<?, ?> searchEngine)
	{
		return this.data.getDocumentId(this.context, searchEngine);
	}

	/**
	 * Returns the source system URL of this proxy.
	 */
	public final String getUrl()
	{
		return this.data.getUrl(this.context);
	}

	/**
	 * Returns the title of this proxy, if specified, or {@code null} otherwise.
	 */
	public final String getTitle()
	{
		return this.title;
	}

	@SDL(ignore = true)
	public final ProxyType getType()
	{
		return this.data.getType();
	}

	public final String getTypeName()
	{
		return this.getType().getName();
	}

	/**
	 * Returns the relative root path of the definitions and layouts that the proxy requires.
	 */
	public final String getRootTemplate()
	{
		return this.getType().getTemplateRootSpec();
	}

	/**
	 * Returns the set of permissions, if any, that the current user has on this proxy.
	 */
	public final String getPermissions()
	{
		// Users without a named account always get an empty permission string, and the proxy type
		// is never asked.
		if (!this.context.getUser().isNamedAccount())
			return "";
		return this.getType().getPermissions(this.context, this.getId());
	}

	/**
	 * Returns the reference/activity region token attributes for the proxy, or an empty immutable map if the proxy type isn't licensed.
	 */
	public final Map<String, String> getRegionTokenAttributes()
	{
		// Unlicensed types yield an immutable empty map, while licensed types yield a new mutable
		// map. The type's attributes are added after "p" and can overwrite it.
		if (!this.getType().isLicensed(this.context))
			return ImmutableMap.of();
		Map<String, String> attrs = new HashMap<>();
		attrs.put("p", this.getPermissions());
		attrs.putAll(this.getType().getRegionTokenAttributes(this.context, this.getId()));
		return attrs;
	}

	/**
	 * Returns properties through which SDL can read the proxy's id, document id, url and title.
	 */
	@SDL(ignore = true)
	public final GetProperty getProxyProperties()
	{
		return new GetProperty() {

			@Override
			public final String getProperty(String name)
			{
				if (name == null)
					return null;
				switch (name)
				{
					case Proxy.PROP_NAME_ID:
						return Proxy.this.getId();
					case Proxy.PROP_NAME_DOCUMENTID:
						// A document ID needs a search engine, so null is returned when neither
						// the scope nor the user preferences supply one.
						SearchEngine<?, ?> searchEngine = Proxy.getCurrentSearchEngine(Proxy.this.context);
						if (searchEngine == null)
							return null;
						return Proxy.this.getDocumentId(searchEngine);
					case Proxy.PROP_NAME_URL:
						return Proxy.this.getUrl();
					case Proxy.PROP_NAME_TITLE:
						return Proxy.this.getTitle();
				}
				return null;
			}

			@Override
			public final String[] getPropertyNames()
			{
				// PROP_NAME_DOCUMENTID is readable through getProperty but is not listed among the
				// names.
				return new String[] {
					Proxy.PROP_NAME_ID,
					Proxy.PROP_NAME_URL,
					Proxy.PROP_NAME_TITLE,
				};
			}
		};
	}

	/**
	 * Returns the entry the proxy was read from, or {@code null} if it was derived from another source.
	 */
	@SDL(ignore = true)
	public final Entry getOwningEntry()
	{
		return this.owningEntry;
	}

	// [static]: Property Name Constants
	// Entry Properties

	/**
	 * The proxy ID.
	 */
	public static final String PROP_NAME_ID = "id";

	/**
	 * A search engine document id.
	 */
	public static final String PROP_NAME_DOCUMENTID = "documentid";

	/**
	 * A foreign (i.e. from some other external instance) URL.
	 */
	public static final String PROP_NAME_URL = "url";

	/**
	 * The title of the resource targeted by the proxy.
	 */
	public static final String PROP_NAME_TITLE = "title";

	/**
	 * A boolean property to force index inclusion.
	 */
	public static final String PROP_NAME_INCLUDE_IN_INDEX = "include_in_index";

	/**
	 * An image URL to represent the proxy.
	 */
	public static final String PROP_NAME_IMAGE_URL = "img";

	/**
	 * The namespace under which proxy properties live on an entry.
	 */
	public static final String STANDARD_PROP_NAMESPACE_PROXY = "proxy";

	/**
	 * Proxy entry templates.
	 */
	public static final String SDL_TEMPLATE_SPEC_BASE = "com.bralatix.sdl.proxy.proxies";
	/**
	 * Written out in full rather than built from SDL_TEMPLATE_SPEC_BASE, so it has to be updated
	 * by hand if the base changes.
	 */
	public static final String SDL_TEMPLATE_SPEC_PROXY_RELATED_ENTRIES = "com.bralatix.sdl.proxy.proxies#entry-proxy-entries";
	public static final String SDL_TEMPLATE_SPEC_PROXY_ENTRIES = SDL_TEMPLATE_SPEC_BASE + "#proxy-entries";
}
