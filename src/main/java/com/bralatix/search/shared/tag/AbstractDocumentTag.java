/*
 * Base for boolean tags that load one search document into scope and report whether it was found.
 * isTrue resolves the named or current engine, checks that it is available, asks the subclass for
 * the full document ID, then tries in turn the search result already in scope, a cache in the
 * context's shared data, and finally a single-document search. A miss fills scope variables from
 * the engine's document tracker; authentication and search failures become a denial, a false
 * result or an exception.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.search.DocumentStatus;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchFailedException;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractDocumentTag
		extends BooleanScopeTag
{
	public static final String PROP_NAME_ENGINE_NAME = "engine";

	public static final String ATTR_ERROR = "error";
	public static final String ATTR_PROXY_ID = "proxyid";

	private static final String VAR_NO_RESULT_STATUS = "noResultStatus";
	private static final String VAR_NO_RESULT_STATUS_DETAIL_MESSAGE = "noResultStatusDetailMessage";

	private static final SearchResult<?> getCachedDocument(Scope scope, String cacheKey)
	{
		return scope.getContext().getSharedData().getSoft(cacheKey, SearchResult.class);
	}

	private static final String getCacheKey(SearchEngine engine, String documentId)
	{
		// For engine main and ID abc the key is __cached_result:main:abc, so results are kept
		// apart per engine.
		return "__cached_result:" + engine.getName() + ":" + documentId;
	}

	private static final void setCachedSearchResult(Scope scope, String cacheKey, SearchResult<?> result)
	{
		scope.getContext().getSharedData().putSoft(cacheKey, result);
	}

	private static final boolean setSingleDocumentFromSearch(Scope scope, SearchEngine engine, String documentId, String useCacheKey)
			throws SearchFailedException, AuthenticationException
	{
		// A null result counts as not found; the result is only cached when a key was passed in,
		// which isTrue does only when caching is on.
		SearchResult<?> result = engine.searchForSingleDocument(scope.getCurrentJournalRequest(), documentId);
		if (result != null)
		{
			//  Found it.
			SearchEngineResultDocuments.setCurrentSearchResult(scope, result);
			if (useCacheKey != null)
			{
				//  Is caching enabled?
				setCachedSearchResult(scope, useCacheKey, result);
			}
			return true;
		}

		Context context = scope.getContext();
		DocumentTracker tracker = engine.getDocumentTracker(context);
		// The status and detail lookups below use the ID with the collection removed by the
		// connector.
		documentId = engine.getSearchConnector().removeCollectionFromId(documentId);
		DocumentStatus status = tracker.getStatus(documentId);
		if (status != null)
		{
			//  Populate the tracker's details of why the document wasn't found.
			scope.setVariable(VAR_NO_RESULT_STATUS, status.getDisplayName());
			scope.setVariable(VAR_NO_RESULT_STATUS_DETAIL_MESSAGE,
					ObjectUtils.getIfNull(tracker.getDetailMessage(documentId), "No detail available"));
		}
		// False is returned even when status variables were set; with no tracker status, nothing
		// is added to scope.
		return false;
	}

	public AbstractDocumentTag(Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope)
	{
		SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, this.getConfiguration(), PROP_NAME_ENGINE_NAME);
		if (engine == null)
		{
			logMissingObjectWarning(scope, new MissingObjectException("No current or named SearchEngine"));
			return false;
		}
		if (!engine.isAvailable())
		{
			logInfo(scope, new ConfigurationException(engine + " is unavailable."), "Can't load a search document");
			return false;
		}

		String documentId = getDocumentId(scope, engine);
		if (documentId == null)
		{
			//  Null full documentId.  Bail now.
			return false;
		}

		SearchResult<?> fromScope = engine.getCurrentSearchResult(scope);
		// Only an exact ID match short-circuits; a different document in scope leads on to the
		// cache and the search.
		if (fromScope != null && fromScope.getDocumentId().equals(documentId))
		{
			//  Short-circuit.  Document is already in scope.
			return true;
		}

		//  No document.  Have we seen it in this closure before?
		String cacheKey = getCacheKey(engine, documentId);
		// Read once so that the cache lookup and the later store agree on whether caching is on.
		boolean cache = useCache(scope);
		if (cache)
		{
			SearchResult<?> result = getCachedDocument(scope, cacheKey);
			if (result != null)
			{
				SearchEngineResultDocuments.setCurrentSearchResult(scope, result);
				return true;
			}
		}

		try
		{
			//  Search and cache (conditionally) the search result.
			return setSingleDocumentFromSearch(scope, engine, documentId, cache ? cacheKey : null);
		}
		catch (AuthenticationException e)
		{
			defaultOnDenied(scope, e);
		}
		catch (SearchFailedException e)
		{
			scope.setVariable("searchengine.errormessage", e.getMessage());
			Debug.logWarning(Debug.extsearch, e, "There was an unexpected error executing this search");
			// Only an error attribute of exactly "error" turns the failure into a
			// ConfigurationException; otherwise the message stays in searchengine.errormessage and
			// the tag is false.
			if ("error".equals(getAttributeValue(ATTR_ERROR, scope)))
			{
				throw new ConfigurationException(e);
			}
		}
		return false;
	}

	protected boolean useCache(Scope scope)
	{
		// True is passed as the default, so caching is on unless the cache attribute turns it off.
		return NativeTypeConversion.string2boolean(getAttributeValue("cache", scope), true);
	}

	//  Full document ID to load, or null if none can be determined.
	protected abstract String getDocumentId(Scope scope, SearchEngine engine);

	protected final String getDocumentIdFromAttributes(Scope scope, SearchEngine engine)
	{
		// An explicit documentid attribute wins over proxyid, and with neither the result is null;
		// the value is returned as given, without adding the collection to the ID.
		String docIdAttr = getAttributeValue("documentid", scope);
		if (docIdAttr != null)
		{
			return docIdAttr;
		}
		String proxyIdAttr = getAttributeValue(ATTR_PROXY_ID, scope);
		if (proxyIdAttr != null)
		{
			// The proxy registry maps the proxy ID to a document ID for this engine and context.
			return ServerConfiguration.getInstance().getProxyRegistry().getDocumentIdForProxyId(scope.getContext(), engine, proxyIdAttr);
		}
		return null;
	}
}
