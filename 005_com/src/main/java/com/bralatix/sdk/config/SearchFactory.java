package com.bralatix.sdk.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.IndexingModifier;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.search.unified.UnifiedSearchIndex;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.SearchResultHighlightingHelper;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * Central lookup for search engines, document types and unified search sources.
 */
public interface SearchFactory {

    Collection<SearchEngine> getAllSearchEngines();

    SearchEngine getSearchEngine(String name);

    DocumentTracker getDocumentTracker(Context context, SearchEngine engine)
            throws AuthenticationException;

    DocumentType getDocumentType(String typeName);

    List<? extends DocumentType> getDocumentTypes();

    /**
     * Get the search collection name to use for an external search
     * engine, falling back to the supplied default.
     */
    String getExternalSearchCollectionName(String searchEngineName,
            Supplier<String> defaultCollectionName);

    boolean setExternalCollectionName(String searchEngine, String collectionName);

    String getExternalSearchProperty(String searchEngineName, String propertyName);

    UnifiedSearchSource<?> getUnifiedSearchSource(String typeName);

    /**
     * Convenience alternative to {@link #getUnifiedSearchSource(String)} that
     * returns {@code null} unless the source has the requested result type.
     */
    default <T> UnifiedSearchSource<T> getUnifiedSearchSource(Class<T> resultType, String typeName) {
        // The result type must match exactly; a source whose result type is a subclass or
        // superclass of the requested one gives null.
        var source = getUnifiedSearchSource(typeName);
        if (source != null && source.getResultType().equals(resultType)) {
            // The cast is sound only because the result type was checked just above.
            @SuppressWarnings("unchecked")
            var typedSource = (UnifiedSearchSource<T>)source;
            return typedSource;
        }
        return null;
    }

    List<? extends UnifiedSearchSource<?>> getUnifiedSearchSources();

    UnifiedSearchIndex getUnifiedSearchIndex();

    UnifiedSearchSource<User> getUsersSearchSource();

    UnifiedSearchSource<Project> getProjectsSearchSource();

    UnifiedSearchSource<? extends Principal> getDirectoryUsersSearchSource();

    UnifiedSearchSource<Entry> getEntriesSearchSource();

    UnifiedSearchSource<NamedEntry> getNamedEntriesSearchSource();

    UnifiedSearchSource<PageName> getPageNamesSearchSource();

    List<IndexingModifier> getIndexingModifiers();

    /**
     * Returns a content search suggester for the named collection.
     *
     * @param collection the collection (name) for which to return a
     *                   suggester.
     * @apiNote This API may change in future releases.
     */
    @Beta
    ContentSearchSuggester getStaticSuggester(String collection);

    @Beta
    SearchResultHighlightingHelper getSearchResultHighlightingHelper();

    @Beta
    Locale getLocaleForFulltextContentTokenization();
}
