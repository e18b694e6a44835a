/*
 * Central access point for search: named search engines and document types, per-engine document
 * trackers and external collection settings, and unified search sources for users, projects,
 * entries, named entries and page names. It also supplies indexing modifiers, suggesters, result
 * highlighting and the locale used for full-text tokenization. The only logic is the typed
 * getUnifiedSearchSource, which narrows the untyped lookup by key to a requested result type.
 */
package com.bralatix.sdk.config;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.NamedEntry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.IndexingModifier;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.search.unified.PrincipalSearchSource;
import com.bralatix.sdk.search.unified.UnifiedSearchEngine;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.SearchResultHighlightingHelper;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.SequencedSet;
import java.util.function.Supplier;

public interface SearchFactory {

    Collection<SearchEngine> getAllSearchEngines();

    SearchEngine getSearchEngine(String name);

    /**
     * Declares AuthenticationException, so callers must handle a failed authentication when
     * getting a tracker for an engine.
     */
    DocumentTracker getDocumentTracker(Context context, SearchEngine se)
        throws AuthenticationException;

    DocumentType getDocumentType(String name);

    Collection<DocumentType> getDocumentTypes();

    /**
     * The default name is a Supplier, so an implementation can wait to compute it until it
     * actually needs the fallback.
     */
    String getExternalSearchCollectionName(String engineName,
            Supplier<String> defaultName);

    boolean setExternalCollectionName(String engineName,
            String externalCollectionName);

    String getExternalSearchProperty(String engineName, String propertyName);

    UnifiedSearchSource<?> getUnifiedSearchSource(String key);

    /**
     * Looks up the source by key and casts it only when its result type equals the requested class
     * exactly. A missing source or any mismatch, including a subclass or superclass of the type,
     * gives null rather than a wrongly typed source. For example, asking for Project.class with a
     * key whose source yields User results returns null.
     */
    default <T> UnifiedSearchSource<T> getUnifiedSearchSource(final Class<T> type,
                                                              final String key) {
        final UnifiedSearchSource<?> us = getUnifiedSearchSource(key);

        if(us==null || !us.getResultType().equals(type)) {
            return null;
        }

        return (UnifiedSearchSource<T>) us;
    }

    Collection<UnifiedSearchSource<?>> getUnifiedSearchSources();

    /**
     * Returns a SequencedSet, so the sources come back in a defined encounter order.
     */
    SequencedSet<? extends UnifiedSearchSource<?>> getUnifiedSearchSources(Collection<String> names);

    UnifiedSearchEngine getUnifiedSearchEngine();

    UnifiedSearchSource<User> getUsersSearchSource();

    UnifiedSearchSource<Project> getProjectsSearchSource();

    PrincipalSearchSource<?> getDirectoryUsersSearchSource();

    UnifiedSearchSource<Entry> getEntriesSearchSource();

    UnifiedSearchSource<NamedEntry> getNamedEntriesSearchSource();

    UnifiedSearchSource<PageName> getPageNamesSearchSource();

    List<IndexingModifier> getIndexingModifiers();

    @Beta
    ContentSearchSuggester getStaticSuggester(String key);

    @Beta
    SearchResultHighlightingHelper getSearchResultHighlightingHelper();

    @Beta
    Locale getLocaleForFulltextContentTokenization();

}
