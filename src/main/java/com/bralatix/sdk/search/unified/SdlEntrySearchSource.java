/*
 * Produces entry results from an SDL template whose scope is prepared with journal request
 * settings before it runs. modifyScope builds the journal request modifications and publishes them
 * as scope variables. It also stores a tag under its own name and keeps the modifications as the
 * scope's current EntryQueryJournalRequestModifications. When the template evaluates that tag, a
 * journal request is built from the modifications for the tag's children. Each entry the template
 * reports becomes a result, and results keep the template's order because sort does nothing.
 * Synthetic results read their search scope from the stored modifications, so the scope must
 * already hold them.
 */
package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class SdlEntrySearchSource extends SdlSearchSource<Entry> {
    /**
     * Template tag that carries one set of modifications; evaluating it sets the current journal
     * request before its children run.
     */
    private static final class JournalRequestModifications extends Tag {
        /**
         * Serves both as the tag's configuration name and as the scope variable the tag is stored
         * under.
         */
        private static final String TAG_NAME = "unified.search.source.journalrequest";
        private final EntryQueryJournalRequestModifications mods;

        /**
         * Derives the modifications from the find context and its general parameters, copies their
         * values into plain scope variables the template can read, and returns the tag so the
         * caller can reach the modifications.
         */
        public final static JournalRequestModifications setUp(Scope scope, UnifiedSearchFindContext<Entry> findContext) {
            EntryQueryJournalRequestModifications mods = EntryQueryJournalRequestModifications
                    .createInstance(findContext, AbstractEntrySearchSource.GeneralParameters.createInstance(findContext));
            JournalRequestModifications tag = new JournalRequestModifications(
                    SimpleProperties.getEmptyConfiguration(TAG_NAME), mods);

            scope.setVariable("proj", mods.getProj());
            scope.putIntProperty("sortOrder", mods.getSort());
            scope.setVariable("volume", mods.getVolume());
            scope.setVariable("search", mods.getSearch());

            JournalRequest.FilterProvider filterProvider = mods.getFilterProvider();
            // Entry types are joined with commas, so two types x and y appear to the template as
            // "x,y".
            scope.setVariable("entryTypesFilter",
                    StringUtil.join(filterProvider.getEntryTypes().stream().iterator(), ','));
            JournalRequest.AuthorFilterType authorFilterType = filterProvider.getAuthorFilterType();
            scope.setVariable("authorFilterType", authorFilterType.name());
            // Author ids are filled only for CUSTOM filtering, for example users 3 and 7 give
            // "3,7"; in every other case the variable is set to an empty string, so it is always
            // defined.
            if (authorFilterType == JournalRequest.AuthorFilterType.CUSTOM) {
                scope.setVariable("authorIds", StringUtil.join(filterProvider.getCustomAuthors().stream()
                        .map(User::getId).iterator(), ','));
            } else {
                scope.setVariable("authorIds", "");
            }
            
            scope.putIntProperty("suggestedMaxCandidates", mods.getSuggestedMaxCandidateResults());

            // Storing the tag under TAG_NAME lets the template place it around the content that
            // needs the modified journal request.
            scope.setVariable(TAG_NAME, tag);
            return tag;
        }

        private JournalRequestModifications(Configuration config, EntryQueryJournalRequestModifications mods) {
            super(config);
            this.mods = mods;
        }

        @Override
        public final void eval(Scope scope, PrintWriter out) throws IOException {
            // The journal request is set on the scope created for this tag, and the children are
            // evaluated in that same scope.
            scope = scope.create(this); //TODO needed?
            modifyJournalRequest(scope);
            evalChildren(scope, out);
        }
        
        public final EntryQueryJournalRequestModifications getMods() {
            return mods;
        }

        private final void modifyJournalRequest(Scope scope) {
            // The journal request is built against the scope passed in, so it reflects that
            // scope's state when the tag is evaluated.
            scope.setCurrentJournalRequest(mods.createJournalRequest(scope));
        }
    }

    public SdlEntrySearchSource(Configuration config) {
        super(config);
    }

    @Override
    public final Class<Entry> getResultType() {
        return Entry.class;
    }

    @Override
    public final UnifiedSearchResult<Entry> createSyntheticResult(UnifiedSearchQuery query, Entry entry) {
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(entry, "Entry");
        // Uses the context's current scope, which must already hold the modifications that
        // modifyScope stores.
        return createResult(query.getContext().getCurrentScope(), query, entry);
    }

    @Override
    protected Function<? super Entry, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<Entry> findContext) {
        return ScoredHitProviders.getDefaultEntryHitProvider(
                findContext.getQuery(),
                findContext.getSourceQueryProperties(),
                AbstractEntrySearchSource.GeneralParameters.getSearchScope(
                        findContext.getSourceQueryProperties()));
    }

    @Override
    protected final UnifiedSearchResult<? extends Entry> createResult(UnifiedSearchFindContext<Entry> findContext,
            Entry entry, ScoredHit hit) {
        // Builds from the entry and its hit only, without the find context.
        return DocumentUnifiedSearchResultUtil.createResultForEntry(entry, hit, this);
    }

    @Override
    protected final Entry getCurrentResult(Scope scope) {
        return scope.getCurrentEntry();
    }

    @Override
    protected final UnifiedSearchResult<? extends Entry> getSearchResult(UnifiedSearchFindContext<Entry> findContext,
            Entry entry) {
        // Prefers the result already attached to the entry; a null falls back to a logged, newly
        // created result.
        var r = entry.getUnifiedSearchResult();
        return r != null
                ? r
                : createResultOnExpectedGetFail(findContext, entry);
    }

    @Override
    protected final void modifyScope(Scope scope, UnifiedSearchFindContext<Entry> findContext) {
        // setUp both publishes the variables and returns the tag, from which the modifications are
        // taken.
        EntryQueryJournalRequestModifications mods = JournalRequestModifications.setUp(scope, findContext).getMods();
        SearchEngine engine = scope.getContext().getPersonal().getPreferences().getSearchEngine();
        // Search parameters are created only when the user's preferences name a search engine.
        if (engine != null) {
            EntryQuerySearchParameters.createInstance(findContext, engine, mods);
        }

        // Registered as the current modifications so createResult can fetch them from the same
        // scope.
        scope.setCurrent(EntryQueryJournalRequestModifications.class, mods);
    }

    /**
     * Left empty so results keep the order in which the template reported them, instead of the
     * base default sort.
     */
    @Override
    protected final void sort(List<UnifiedSearchResult<? extends Entry>> results) {
        //Don't reorder these!
    }

    private final UnifiedSearchResult<Entry> createResult(Scope scope, UnifiedSearchQuery query, Entry entry) {
        //@formatter:off
        GetProperty sourceQueryProps = getSourceQueryProperties(query);
        // The search scope comes from the general parameters stored with the modifications, not
        // from the query properties.
        return DocumentUnifiedSearchResultUtil.createResultForEntry(query, entry,
                this,
                sourceQueryProps,
                scope.getCurrent(EntryQueryJournalRequestModifications.class)
                        .getGeneralParameters()
                        .getSearchScope());
        //@formatter:on
    }

}
