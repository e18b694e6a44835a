package com.bralatix.sdk.search.unified;

import com.bralatix.sdk.Context;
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

/**
 * Convenience class that abstracts {@code Entry} functionality 
 * for FULL_SDL search sources.  Also see {@link SdlSearchSource}.
 */
public final class SdlEntrySearchSource extends SdlSearchSource<Entry> {
    
    /**
     * Tag that holds an EntryQueryJournalRequestModifications and, when evaluated,
     * sets the journal request built from it as current before evaluating its children.
     */
    private static final class JournalRequestModifications extends Tag {
        private static final String TAG_NAME = "unified.search.source.journalrequest";
        
        /**
         * Creates a new tag instance with modifications for the specified {@code findContext},
         * sets the modification values as variables in {@code scope}, and stores the tag
         * in {@code scope} under {@link #TAG_NAME}.
         * 
         * @param scope scope to populate
         * @param findContext context the modifications are created for
         * @return the tag instance used to store the search query modification variables
         */
        public static final JournalRequestModifications setUp(Scope scope, UnifiedSearchFindContext<Entry> findContext) {
            // modifyScope passes on these same modifications, so the variables below match
            // the journal request the tag later creates.
            EntryQueryJournalRequestModifications mods = EntryQueryJournalRequestModifications.createInstance(
                findContext, AbstractEntrySearchSource.GeneralParameters.createInstance(findContext));
            
            JournalRequestModifications tag = new JournalRequestModifications(mods);
            tag.setConfiguration(SimpleProperties.getEmptyConfiguration(TAG_NAME));
            
            // These scope variables expose the modification values to the SDL template.
            scope.setVariable("proj", mods.getProj());
            scope.putIntProperty("sortOrder", mods.getSort());
            
            scope.setVariable("volume", mods.getVolume());
            scope.setVariable("search", mods.getSearch());
            
            JournalRequest.FilterProvider filterProvider = mods.getFilterProvider();
            
            // Entry types are joined with commas; an empty collection gives an empty string.
            scope.setVariable("entryTypesFilter", StringUtil.join(filterProvider.getEntryTypes().stream().iterator(), ','));
            
            JournalRequest.AuthorFilterType authorFilterType = filterProvider.getAuthorFilterType();
            scope.setVariable("authorFilterType", authorFilterType.name());
            
            // Author ids are only meaningful for CUSTOM filtering; every other filter type gets an
            // empty string so the variable is always defined.
            if (authorFilterType == JournalRequest.AuthorFilterType.CUSTOM) {
                scope.setVariable("authorIds", 
                    StringUtil.join(filterProvider.getCustomAuthors().stream().map(User::getId).iterator(), ','));
            }
            else {
                scope.setVariable("authorIds", "");
            }
            
            scope.putIntProperty("suggestedMaxCandidates", mods.getSuggestedMaxCandidateResults());
            // Stores the tag under its own name so the template can evaluate it around its child
            // tags.
            scope.setVariable(TAG_NAME, tag);
            
            return tag;
        }
        
        private final EntryQueryJournalRequestModifications mods;
        
        private JournalRequestModifications(EntryQueryJournalRequestModifications mods) {
            this.mods = mods;
        }

        /* eval()
         * 
         * Wrapper implementation that ensures the journal request modifications
         * are applied in a child scope before the enclosed tags are evaluated.
         */
        @Override
        public final void eval(Scope scope, PrintWriter out) throws IOException {
            // A child scope keeps the changed journal request from leaking into the caller's scope
            // once the children finish.
            scope = scope.create(this);
            modifyJournalRequest(scope);
            evalChildren(scope, out);
        }
        
        public final EntryQueryJournalRequestModifications getMods() {
            return mods;
        }
        
        private final void modifyJournalRequest(Scope scope) {
            scope.setCurrentJournalRequest(mods.createJournalRequest(scope));
        }
    }
    
    /**
     * Creates an unconfigured source.
     */
    public SdlEntrySearchSource() {
        super();
    }
    
    /*
     * Class Documentation Copied From Superclass 
     */
    
    @Override
    public final Class<Entry> getResultType() {
        return Entry.class;
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    public final UnifiedSearchResult<Entry> createSyntheticResult(UnifiedSearchQuery query, Entry entry) {
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(entry, "Entry");
        Context c = query.getContext();
        // The current scope must already hold EntryQueryJournalRequestModifications, set by
        // modifyScope; otherwise createResult dereferences null.
        Scope scope = c.getCurrentScope();
        
        return createResult(scope, query, entry);
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    protected Function<? super Entry, ScoredHit> createScoredHitProvider(
            UnifiedSearchFindContext<Entry> findContext) {
        
        return ScoredHitProviders.getDefaultEntryHitProvider(
            findContext.getQuery(), findContext.getSourceQueryProperties(),
                AbstractEntrySearchSource.GeneralParameters.getSearchScope(
                    findContext.getSourceQueryProperties()));
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    protected final UnifiedSearchResult<? extends Entry> createResult(
            UnifiedSearchFindContext<Entry> findContext, 
                Entry entry, ScoredHit hit) {
        
        return DocumentUnifiedSearchResultUtil.createResultForEntry(entry, hit, this);
    }

    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    protected final Entry getCurrentResult(Scope scope) {
        return scope.getCurrentEntry();
    }
    
    /*
     * Class Documentation Copied From Superclass
     */
    
    @Override
    protected final UnifiedSearchResult<? extends Entry> getSearchResult(
            UnifiedSearchFindContext<Entry> findContext, Entry entry) {
        // Entries are expected to carry their own result; a missing one is rebuilt with a warning.
        UnifiedSearchResult<? extends Entry> result = entry.getUnifiedSearchResult();
        return result != null ? result : createResultOnExpectedGetFail(findContext, entry);
    }
    
    /* modifyScope(...)
     * 
     * Creates the journal request modifications for the search, applies the
     * search engine parameters when a search engine is configured, and sets
     * the modifications as current in the scope.
     */
    @Override
    protected final void modifyScope(Scope scope, UnifiedSearchFindContext<Entry> findContext) {
        EntryQueryJournalRequestModifications mods = 
            JournalRequestModifications.setUp(scope, findContext).getMods();
        
        // Search engine parameters are only created when the personal preferences name a search
        // engine.
        SearchEngine<?, ?> engine = scope.getContext().getPersonal().getPreferences().getSearchEngine();
        if (engine != null) {
            // The returned instance is not kept.
            EntryQuerySearchParameters.createInstance(findContext, engine, mods);
        }
        
        // Stored for createResult, which reads the search scope from these modifications.
        scope.setCurrent(EntryQueryJournalRequestModifications.class, mods);
    }

    /* sort(List)
     * 
     * Keeps the results in the order in which the SDL template produced them.
     */
    @Override
    protected final void sort(List<UnifiedSearchResult<? extends Entry>> results) {
        //do nothing
    }
    
    /**
     * Uses the search scope from the modifications that are current in the scope rather than
     * reading it again from the query properties.
     */
    private final UnifiedSearchResult<Entry> createResult(Scope scope, UnifiedSearchQuery query, Entry entry) {
        GetProperty sourceQueryProps = getSourceQueryProperties(query);
        
        return DocumentUnifiedSearchResultUtil.createResultForEntry(query, entry, this, sourceQueryProps,
            scope.getCurrent(EntryQueryJournalRequestModifications.class)
                .getGeneralParameters()
                    .getSearchScope());
    }
}
