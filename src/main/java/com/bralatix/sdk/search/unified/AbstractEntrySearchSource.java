/*
 * Provides the shared search path for unified search sources whose results are Entry objects. find
 * wraps getEntries in an iterator that turns each Entry into its unified search result. getEntries
 * builds the journal request modifications from GeneralParameters first. When the query has real
 * text and "extsearch" is not false, it tries the user's search engine. If there is no engine, or
 * any exception is thrown, it falls back to the subclass's getEntriesNative. GeneralParameters
 * turns the source-specific query properties into one immutable value that both paths read.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Base class for unified search sources that search Entry subclasses.
 *
 */
public abstract class AbstractEntrySearchSource extends UnifiedSearchSource<Entry> {
  
  /**
   * Normally, if the query property <code>scope</code> is missing or empty, we
   * search by {@link #SCOPE_TITLE title}.  However, if the
   * {@link #QUERY_PROP_NAME_SEARCH_ITEMS} query property is set to true, we
   * will switch to {@link #SCOPE_CONTENT}.
   * 
   */
  public static final class GeneralParameters {
    /**
     * Normalized scope: "content" for any pseudo scope, "title" or "content" when blank (chosen by
     * searchItemsByDefault), otherwise the raw property value.
     */
    private final String searchScope;

    private final boolean searchItemsByDefault;
    
    
    private final int maxResults;
    
    
    private final boolean draftPreviewMode;
    private final boolean includeHidden;
    /**
     * Null means no type filter, either because the property was empty or because none of its
     * names resolved; otherwise a non-empty immutable set.
     */
    private final ImmutableSet<IndexEntryType> requestedIndexTypes;
    /**
     * Non-null only when exactly one index type was requested.
     */
    private final String onlyIndexTypeName;
    private final boolean includeUnboundMilestones;
    private final boolean anyMilestone;
    private final boolean includeTemplates;
    
    private final boolean filterCompletionStatus;
    private final boolean filterCompletionStatusIncludeClosed;

    /**
     * Pulls the query and this source's properties out of the find context.
     */
    public static final GeneralParameters createInstance(UnifiedSearchFindContext<? extends Entry> findContext) {
      return createInstance(findContext.getQuery(), findContext.getSourceQueryProperties());
    }
    
    /**
     * @param query
     *          The overall unified search query.
     * @param sourceQueryProps
     *          The source-specific query properties (for this source) parsed from
     *          the query properties.
     */
    public static final GeneralParameters createInstance(UnifiedSearchQuery query, GetProperty sourceQueryProps) {
      Set<IndexEntryType> requestedIndexTypes = getExplicitlyRequestedIndexEntryTypes(sourceQueryProps);
      boolean searchItemsByDefault = searchItemsByDefault(sourceQueryProps);
      String searchScope = getSearchScope(sourceQueryProps, searchItemsByDefault);
      // Derived from the already resolved set, so a null set or a set of several types gives null.
      String onlyIndexTypeName = onlyIndexTypeName(requestedIndexTypes);
      boolean draftPreview = draftPreview(sourceQueryProps);
      // includeHidden can only be true while draft preview is on; both default to true. With
      // filter_draft_preview=false, includeHidden is false whatever filter_include_hidden says.
      boolean includeHidden = draftPreview && includeHidden(sourceQueryProps);
      return new GeneralParameters(searchScope, searchItemsByDefault, query.getMaxResults(),
          draftPreview, includeHidden, requestedIndexTypes,
          onlyIndexTypeName, includeUnboundMilestones(sourceQueryProps),
          anyMilestone(onlyIndexTypeName, query.getCurrentGoalId()),
          includeTemplates(sourceQueryProps),
          filterCompletionStatus(sourceQueryProps),
          filterCompletionStatusIncludeClosed(sourceQueryProps));
    }
    
    public static final boolean filterCompletionStatus(GetProperty sourceQueryProps) {
      return sourceQueryProps.getBooleanProperty("filter_tododone");
    }
    
    public static final boolean filterCompletionStatusIncludeClosed(GetProperty sourceQueryProps) {
      return sourceQueryProps.getBooleanProperty("filter_tododone_include_closed");
    }
    
    public static final Set<IndexEntryType> getExplicitlyRequestedIndexEntryTypes(GetProperty sourceQueryProps) {
      Set<String> filterIndexTypeNames = SimpleProperties.loadSet(sourceQueryProps, "filter_index_types");
      
      // An empty name set gives null, so callers treat it as no filter rather than as a filter
      // matching nothing.
      if (filterIndexTypeNames.isEmpty()) {
        return null;
      }
      
      // Nulls are dropped before and after the factory lookup, so unknown names are skipped
      // silently unless every name is unknown.
      Set<IndexEntryType> filterIndexTypes = filterIndexTypeNames.stream()
          .filter(Objects::nonNull)
          .map(ServerConfiguration.getInstance().getIndexEntryTypeFactory()::getIndexEntryType)
          .filter(Objects::nonNull)
          .collect(Collectors.toSet());
      
      if (filterIndexTypes.isEmpty()) {
        // A fresh MessageException is passed so the warning carries a stack trace.
        Debug.logWarning(Debug.sdk, new MessageException(),
            "Filter type names " + StringUtil.join(filterIndexTypeNames, ", ") +
            " did not contain any recognized index types");
        return null;
      }
      
      return filterIndexTypes;
    }
    
    public static final boolean searchItemsByDefault(GetProperty sourceQueryProps) {
      return sourceQueryProps.getBooleanProperty(QUERY_PROP_NAME_SEARCH_ITEMS, false);
    }
    
    public static final String getSearchScope(GetProperty sourceQueryProps) {
      return getSearchScope(sourceQueryProps, searchItemsByDefault(sourceQueryProps));
    }
    
    public static final String getSearchScope(GetProperty sourceQueryProps, boolean searchItemsByDefault) {
      String searchScope = sourceQueryProps.getProperty("scope");
      // Matching is case-sensitive: "snippet" becomes "content", but "Snippet" falls through to
      // the last branch and is returned unchanged.
      if (Strings.CS.equalsAny(searchScope, new CharSequence[]{PSEUDO_SCOPE_BODY, PSEUDO_SCOPE_ITEM, PSEUDO_SCOPE_ITEMS, PSEUDO_SCOPE_SNIPPET, SCOPE_CONTENT})) {
        return SCOPE_CONTENT;
      } else if (StringUtils.isBlank(searchScope)) {
        if (searchItemsByDefault) {
          return SCOPE_CONTENT;
        } else {
          return SCOPE_TITLE;
        }
      } else {
        // Any other non-blank value, such as "title" or an unrecognized scope, passes through
        // unchanged.
        return searchScope;
      }
    }
    
    
    public static final boolean includeTemplates(GetProperty sourceQueryProps) {
      return sourceQueryProps.getBooleanProperty("filter_include_templates", false);
    }
    
    public static final boolean includeUnboundMilestones(GetProperty sourceQueryProps) {
      return sourceQueryProps.getBooleanProperty("include_unbound_milestones", false);
    }
    
    public static final String onlyIndexTypeName(Set<IndexEntryType> indexTypes) {
      // Only a set of exactly one element yields a name, taken from that single element.
      if (CollectionsUtil.size(indexTypes) == 1) {
        return indexTypes.iterator().next().getName();
      } else {
        return null;
      }
    }
    
    /**
     * Only search all milestones when:
     * <ul>
     * <li>the query is only for milestones</li>
     * <li>we are not currently bound to a specific goal</li>
     * </ul>
     * To be clear, this expression does <b>not</b>
     * take into account the <code>include_unbound_milestones</code>
     * parameter.
     */
    public static final boolean anyMilestone(String onlyEntryTypeName, TractionId goalId) {
      // Compares the single type name literally with "milestone"; any other type, several types or
      // a bound goal gives false.
      if ("milestone".equals(onlyEntryTypeName) && goalId == null) {
        return true;
      } else {
        return false;
      }
    }
    
    
    public static final boolean draftPreview(GetProperty sourceQueryProps) {
      // Defaults to true when the property is absent.
      return sourceQueryProps.getBooleanProperty("filter_draft_preview", true);
    }
    
    public static final boolean includeHidden(GetProperty sourceQueryProps) {
      return sourceQueryProps.getBooleanProperty("filter_include_hidden", true);
    }
    public GeneralParameters(String searchScope, boolean searchItemsByDefault,
        int maxResults, boolean draftPreviewMode, boolean includeHidden,
        Set<IndexEntryType> requestedIndexTypes, String onlyIndexTypeName,
        boolean includeUnboundMilestones, boolean anyMilestone,
        boolean includeTemplates, boolean filterCompletionStatus,
        boolean filterCompletionStatusIncludeClosed) {
      super();
      this.searchScope = searchScope;
      this.searchItemsByDefault = searchItemsByDefault;
      this.maxResults = maxResults;
      this.draftPreviewMode = draftPreviewMode;
      this.includeHidden = includeHidden;
      // Stored as an ImmutableSet so the value stays fixed after construction; null is kept to
      // mean no type filter.
      this.requestedIndexTypes = requestedIndexTypes == null ? null : ImmutableSet.copyOf(requestedIndexTypes);
      this.onlyIndexTypeName = onlyIndexTypeName;
      this.includeUnboundMilestones = includeUnboundMilestones;
      this.anyMilestone = anyMilestone;
      this.includeTemplates = includeTemplates;
      this.filterCompletionStatus = filterCompletionStatus;
      this.filterCompletionStatusIncludeClosed = filterCompletionStatusIncludeClosed;
    }
    
    public final String getSearchScope() {
      return this.searchScope;
    }
    
    public final boolean draftPreviewMode() {
      return this.draftPreviewMode;
    }
    
    public final boolean includeHidden() {
      return this.includeHidden;
    }
    
    public final boolean includeUnboundMilestones() {
      return this.includeUnboundMilestones;
    }
    
    public final boolean anyMilestone() {
      return this.anyMilestone;
    }
    
    public final boolean includeTemplates() {
      return this.includeTemplates;
    }
    
    public final int getMaxResults() {
      return this.maxResults;
    }
    
    public final Set<IndexEntryType> getRequestedIndexEntryTypes() {
      // May return null; see the field for what null means.
      return this.requestedIndexTypes;
    }
    
    public final boolean hasSingleIndexEntryType() {
      // Depends only on onlyIndexTypeName; the constructor does not check that it agrees with
      // requestedIndexTypes.
      if (this.onlyIndexTypeName == null) {
        return false;
      } else {
        return true;
      }
    }
    
    public final String getOnlyIndexTypeName() {
      return this.onlyIndexTypeName;
    }
    
    public final boolean searchItemsByDefault() {
      return this.searchItemsByDefault;
    }
    
    public final boolean filterCompletionStatus() {
      return this.filterCompletionStatus;
    }
    
    public final boolean filterCompletionStatusIncludeClosed() {
      return this.filterCompletionStatusIncludeClosed;
    }
  }
  
  /**
   * Adapts an EntryIterator to unified search results: every method delegates, and next converts
   * each Entry through getUnifiedSearchResult.
   */
  protected static final class UnifiedSearchEntryResultIterator extends GenericTractionIterator<UnifiedSearchResult<? extends Entry>> {
    private final EntryIterator entries;

    UnifiedSearchEntryResultIterator(EntryIterator entries) {
      this.entries = entries;
    }

    @Override
    public final boolean hasNext() {
      return this.entries.hasNext();
    }

    @Override
    public final UnifiedSearchResult<? extends Entry> next() {
      return this.entries.next().getUnifiedSearchResult();
    }

    @Override
    public final void reset() {
      this.entries.reset();
    }

    @Override
    public final TractionIterator<UnifiedSearchResult<? extends Entry>> copy() {
      return new UnifiedSearchEntryResultIterator(this.entries.copy());
    }

    @Override
    public final int size() {
      return this.entries.size();
    }
    
    @Override
    public final boolean isEmpty() {
      return this.entries.isEmpty();
    }
  }
  
  public static final String SCOPE_TITLE = "title";
  public static final String SCOPE_CONTENT = "content";
 
  
  public static final String PSEUDO_SCOPE_BODY = "body";
  public static final String PSEUDO_SCOPE_ITEM = "item";
  public static final String PSEUDO_SCOPE_ITEMS = "items";
  public static final String PSEUDO_SCOPE_SNIPPET = "snippet";
  
  /**
   * The property name "items" is also the value of PSEUDO_SCOPE_ITEMS, so it can appear both as a
   * property name and as a scope value.
   */
  public static final String QUERY_PROP_NAME_SEARCH_ITEMS = "items";
  public static final String QUERY_PROP_NAME_FILTER_PROJ = "filter_proj";
  
  /**
   * Because blank scopes normalize to title or content, a missing scope gives true; only a null
   * context or a non-blank scope other than those two gives false.
   */
  public static final boolean hasContentScopedQuery(UnifiedSearchFindContext<Entry> findContext) {
    if (findContext == null) {
      return false;
    } else {
      if (Strings.CS.equalsAny(GeneralParameters.getSearchScope(findContext.getSourceQueryProperties()), SCOPE_CONTENT, SCOPE_TITLE)) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  public AbstractEntrySearchSource(Configuration config) {
    super(config);
  }
  
  @Override
  public final Class<Entry> getResultType() {
    return Entry.class;
  }
  
  @Override
  protected final Iterator<UnifiedSearchResult<? extends Entry>> find(UnifiedSearchFindContext<Entry> findContext) {
    return new UnifiedSearchEntryResultIterator(getEntries(findContext));
  }
  
  @Override
  public final UnifiedSearchResult<? extends Entry> createSyntheticResult(UnifiedSearchQuery query, Entry entry) {
    GetProperty sourceQueryProps = getSourceQueryProperties(query);
    // Uses the same scope normalization as the find path, so synthetic results and found results
    // are built with consistent scopes.
    return DocumentUnifiedSearchResultUtil.createResultForEntry(query, entry, this, sourceQueryProps, GeneralParameters.getSearchScope(sourceQueryProps));
  }
  
  @Override
  protected Function<? super Entry, ScoredHit> createScoredHitProvider(UnifiedSearchFindContext<Entry> findContext) {
    // The scope is resolved from the same source properties as GeneralParameters, so hit scoring
    // and filtering agree.
    return ScoredHitProviders.getDefaultEntryHitProvider(findContext.getQuery(), findContext.getSourceQueryProperties(), GeneralParameters.getSearchScope(findContext.getSourceQueryProperties()));
  }
  
  @Override
  protected final UnifiedSearchResult<? extends Entry> createResult(UnifiedSearchFindContext<Entry> findContext, Entry entry,
      ScoredHit hit) {
    return DocumentUnifiedSearchResultUtil.createResultForEntry(entry, hit, this);
  }
  

  /*
   * If possible, try to obtain the results via the specified search engine.
   * If this is not possible or fails, fall back to traditional
   * mechanisms.
   */
  private final EntryIterator getEntries(UnifiedSearchFindContext<Entry> findContext) {
    UnifiedSearchQuery query = findContext.getQuery();
    Context context = query.getContext();
    // The modifications are built once, before the path is chosen, so the engine path and the
    // native path share the same parameters.
    EntryQueryJournalRequestModifications mods = getEntryQueryJournalRequestModifications(findContext);
    if (shouldTrySearchEngine(findContext)) {
      // The engine comes from the current user's preferences; null skips straight to the native
      // query.
      SearchEngine engine = context.getPersonal().getPreferences().getSearchEngine();
      if (engine != null) {
        try {
          Debug.unifiedsearch.println(this, " trying ", engine, " for ", query, " including text");
          return getEntriesSearch(findContext, mods, engine);
        } catch (Exception e) {
          Debug.logWarning(Debug.unifiedsearch, e, this + " failed to retrieve results via " + engine);
        }
      }
    }
    Debug.unifiedsearch.println(this, " trying native query for ", query);
    return getEntriesNative(findContext, mods);
  }
  
  protected EntryQueryJournalRequestModifications getEntryQueryJournalRequestModifications(
      UnifiedSearchFindContext<Entry> findContext) {
    return EntryQueryJournalRequestModifications.createInstance(findContext, GeneralParameters.createInstance(findContext));
  }
  
  protected boolean shouldTrySearchEngine(UnifiedSearchFindContext<Entry> findContext) {
    // Requires real query text, and "extsearch" not explicitly false (it defaults to true).
    if (findContext.getQuery().hasRealText() &&
        findContext.getSourceQueryProperties().getBooleanProperty("extsearch", true)) {
      return true;
    } else {
      return false;
    }
  }

  protected EntryIterator getEntriesSearch(UnifiedSearchFindContext<Entry> findContext,
      EntryQueryJournalRequestModifications mods, SearchEngine engine) throws Exception {
    Context context = findContext.getQuery().getContext();
    // Works on copy() of the context's default journal request, leaving the default itself
    // untouched.
    JournalRequest jreq = context.getDefaultJournalRequest().copy();
    // Passes 0 and the parsed maximum result count so the engine query runs without chunking.
    QueryBuilder.modifyJournalRequestForNoChunking(jreq, 0, mods.getGeneralParameters().getMaxResults());
    SearchQuery.Parameters params = getEntryQuerySearchParameters(findContext, engine, mods);
    SearchQuery<?,?> engineQuery = engine.createQuery(context, params);
    
    Scope scope = context.getCurrentScope();
    // The scope's URL generator is replaced with one carrying the engine query's proj parameter
    // before the query runs, and it stays replaced after this method returns.
    TractionUrl url = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
    url.setProj(engineQuery.getProjUrlParameter());
    scope.setCurrentUrlGenerator(url.getUrlGenerator());
    
    QueryResult<?,?> result = engineQuery.run(jreq);
    // An unsuccessful result is turned into a thrown error so that getEntries falls back to the
    // native query.
    if (!result.wasSuccessful()) {
      throw result.getError();
    }
    
    // The engine query ran on the unmodified request; the modifications go only onto a fresh copy,
    // and that copy drives the returned entry iterator.
    jreq = jreq.copy();
    mods.setUpJournalRequest(jreq);
    
    return result.getSearchResultIterator().toEntryIterator(jreq);
  }
  
  protected EntryQuerySearchParameters getEntryQuerySearchParameters(
      UnifiedSearchFindContext<Entry> findContext, SearchEngine engine,
      EntryQueryJournalRequestModifications mods) {
    // Overridable hook for subclasses that need different engine parameters.
    return EntryQuerySearchParameters.createInstance(findContext, engine, mods);
  }
  
  
  /**
   * Subclasses supply the fallback query used when no engine is used or the engine fails.
   */
  protected abstract EntryIterator getEntriesNative(UnifiedSearchFindContext<Entry> findContext,
      EntryQueryJournalRequestModifications mods);
}
