package com.bralatix.search.shared.tag;

import com.bralatix.sdk.AuthenticationException;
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

/**
 * A base document tag that loads a single search engine document into scope. Subclasses decide how the document ID
 * is found.
 */
public abstract class AbstractDocumentTag extends BooleanScopeTag {

    /**
     * Name of the property that holds the name of the desired {@link SearchEngine}.
     */
    public static final String PROP_NAME_ENGINE_NAME = "engine";

    /**
     * If this is present on the tag and has the value 'error' then a failed search is escalated as a
     * {@link ConfigurationException}.<br>
     * <br>
     * In any case the searchengine.errormessage scope variable is set and a warning is logged.
     */
    public static final String ATTR_ERROR = "error";

    /**
     * Attribute that specifies the id for the proxy which should be used in this tag.<br>
     * <br>
     * It is only used when no documentid attribute is given, and is resolved to a document ID through the proxy
     * registry.
     */
    public static final String ATTR_PROXY_ID = "proxyid";

    /**
     * Set only when a lookup fails and the tracker has a status for the ID, so templates can show
     * why no document was found.
     */
    private static final String VAR_NO_RESULT_STATUS = "noResultStatus";

    private static final String VAR_NO_RESULT_STATUS_DETAIL_MESSAGE = "noResultStatusDetailMessage";

    /**
     * The cache lives in the context's shared data as soft entries, so an entry may be gone at any
     * time and a null result must fall back to a search.
     */
    private static final SearchResult<?> getCachedDocument(final Scope scope, final String cacheKey) {
        return scope.getContext().getSharedData().getSoft(cacheKey, SearchResult.class);
    }

    private static final String getCacheKey(final SearchEngine<?, ?> engine, final String documentId) {
        // The key has the form "__cached_result:" + engine name + ":" + document ID, so the same
        // ID under two engines never collides.
        return "__cached_result:" + engine.getName() + ":" + documentId;
    }

    private static final void setCachedSearchResult(
        final Scope scope,
        final String cacheKey,
        final SearchResult<?> result) {
        scope.getContext().getSharedData().putSoft(cacheKey, result);
    }

    /**
     * Returns true and stores the result when the search finds the document. On a miss it records
     * the tracker status for debugging and returns false.
     */
    private static final boolean setSingleDocumentFromSearch(
        final Scope scope,
        final SearchEngine<?, ?> engine,
        String documentId,
        final String useCacheKey) throws SearchFailedException, AuthenticationException {

        final SearchResult<?> result = engine.searchForSingleDocument(
            scope.getCurrentJournalRequest(),
            documentId);

        if (result != null) {
            SearchEngineResultDocuments.setCurrentSearchResult(scope, result);
            // A null key means caching is off for this tag, so the result goes into scope only.
            if (useCacheKey != null) {
                setCachedSearchResult(scope, useCacheKey, result);
            }
            return true;
        }

        final Context context = scope.getContext();

        // add debugging output
        final DocumentTracker tracker = engine.getDocumentTracker(context);

        // strip the collection from the ID before looking up its status
        documentId = engine.getSearchConnector().removeCollectionFromId(documentId);

        // The tracker is keyed by the ID without the collection, so the stripped ID must be used
        // here.
        final DocumentStatus status = tracker.getStatus(documentId);

        // With no tracked status, the no-result variables are left unset.
        if (status != null) {

            scope.setVariable(VAR_NO_RESULT_STATUS, status.getDisplayName());

            // add extra detail text for further debugging.
            scope.setVariable(
                VAR_NO_RESULT_STATUS_DETAIL_MESSAGE,
                ObjectUtils.defaultIfNull(tracker.getDetailMessage(documentId), "No detail available"));
        }

        return false;
    }

    /**
     * Order matters. A result already in scope with the same ID wins, then the cache, then a fresh
     * search. Each later step is skipped on a hit.
     */
    @Override
    public final boolean isTrue(final Scope scope) {

        final SearchEngine<?, ?> engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), PROP_NAME_ENGINE_NAME);

        if (engine == null) {
            logMissingObjectWarning(scope, new MissingObjectException("No current or named SearchEngine"));
            return false;
        }

        if (!engine.isAvailable()) {
            logInfo(
                scope,
                new ConfigurationException(engine + " is unavailable."),
                "Can't load a search document");
            return false;
        }

        final String documentId = getDocumentId(scope, engine);

        if (documentId == null) {
            return false;
        }

        final SearchResult<?> fromScope = engine.getCurrentSearchResult(scope);

        if (fromScope != null) {
            // A result in scope for a different document falls through and gets replaced.
            if (fromScope.getDocumentId().equals(documentId)) {
                return true;
            }
        }

        final String cacheKey = getCacheKey(engine, documentId);
        final boolean cache = useCache(scope);

        if (cache) {
            final SearchResult<?> result = getCachedDocument(scope, cacheKey);
            if (result != null) {
                SearchEngineResultDocuments.setCurrentSearchResult(scope, result);
                return true;
            }
        }

        try {

            return setSingleDocumentFromSearch(
                scope,
                engine,
                documentId,
                cache ? cacheKey : null);

        }
        catch (final AuthenticationException e) {
            // A denied search is handed to the default denied handling and then evaluates false.
            defaultOnDenied(scope, e);
        }

        catch (final SearchFailedException e) {
            scope.setVariable("searchengine.errormessage", e.getMessage());
            // escalate if error handling was requested via attribute
            Debug.logWarning(Debug.extsearch, e, "There was an unexpected error executing this search");
            // Only the exact attribute value "error" escalates, and any other value leaves the tag
            // false after the warning.
            if (ATTR_ERROR.equals(getAttributeValue(ATTR_ERROR, scope))) {
                throw new ConfigurationException(e);
            }
        }

        return false;
    }

    protected boolean useCache(final Scope scope) {
        // Caching is on unless the "cache" attribute says otherwise.
        return NativeTypeConversion.string2boolean(getAttributeValue("cache", scope), true);
    }

    /**
     * A null return makes the tag false without searching.
     */
    protected abstract String getDocumentId(Scope scope, final SearchEngine<?, ?> engine);

    protected final String getDocumentIdFromAttributes(final Scope scope, final SearchEngine<?, ?> engine) {

        // ID as given
        final String docIdAttr = getAttributeValue("documentid", scope);

        // An explicit documentid always takes precedence over proxyid.
        if (docIdAttr != null) {
            return docIdAttr;
        }

        final String proxyIdAttr = getAttributeValue(ATTR_PROXY_ID, scope);

        if (proxyIdAttr != null) {
            // resolve the ID using a registry, relative to this search
            // engine
            return ServerConfiguration.getInstance().getProxyRegistry().getDocumentIdForProxyId(
                scope.getContext(),
                engine,
                proxyIdAttr);
        }

        // With neither attribute set there is no ID, and the tag evaluates false.
        return null;
    }

}
