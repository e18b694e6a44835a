package core.traction.sdk.search.unified;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.SdlSearchSource;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.search.shared.tag.SuggestionsTag;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * An implementation of SdlSearchSource that handles suggestions for basic content search. The
 * scoring of each result is taken from the suggestion itself.
 */
public final class ContentSuggestionsSearchSource extends SdlSearchSource<ContentSearchSuggestion> {

  private static final class ContentSearchSuggestionNamedObject
      implements AbstractUnifiedSearchResult.NamedObject<ContentSearchSuggestion> {

    private final ContentSearchSuggestion suggestion;

    private ContentSearchSuggestionNamedObject(ContentSearchSuggestion suggestion) {
      this.suggestion = suggestion;
    }

    @Override
    public final String getName() {
      // Name and display name are both the suggested query text, so two suggestions with the same
      // text share a name.
      return suggestion.getSuggestedQueryText();
    }

    @Override
    public String getDisplayName() {
      return suggestion.getSuggestedQueryText();
    }

    @Override
    public ContentSearchSuggestion getObject() {
      return suggestion;
    }

  }

  /**
   * The UnifiedSearchResult type for ContentSearchSuggestion instances. The modifyScope(...) method
   * will add the suggestion type-specific information to the Scope that is being passed in.
   */
  protected final class ContentSuggestionSearchResult
      extends AbstractUnifiedSearchResult<ContentSearchSuggestion> {

    private ContentSuggestionSearchResult(AbstractUnifiedSearchResult.NamedObject<ContentSearchSuggestion> namedObject,
        ScoredHit scoredHit) {
      super(namedObject, scoredHit);
    }

    @Override
    public final UnifiedSearchSource<ContentSearchSuggestion> getSource() {
      return ContentSuggestionsSearchSource.this;
    }

    @Override
    public final void modifyScope(Scope scope) {
      // Puts the suggestion into the scope as the current one for SDL rendering.
      SuggestionsTag.setCurrentSuggestion(scope, getObject());
    }

    @Override
    public String getUrl(Context context, TractionUrlGenerator urlgen) {
      return "";
    }

  }

  public ContentSuggestionsSearchSource(Configuration config) {
    super(config);
  }

  @Override
  public final Class<ContentSearchSuggestion> getResultType() {
    return ContentSearchSuggestion.class;
  }

  @Override
  public final UnifiedSearchResult<ContentSearchSuggestion> createSyntheticResult(UnifiedSearchQuery query,
      ContentSearchSuggestion suggestion) {
    Objects.requireNonNull(query, "UnifiedSearchQuery");
    Objects.requireNonNull(suggestion, "ContentSearchSuggestion");
    return createResult(suggestion, createScoredHit(suggestion));
  }

  @Override
  protected final Function<ContentSearchSuggestion, ScoredHit> createScoredHitProvider(
      UnifiedSearchFindContext<ContentSearchSuggestion> findContext) {
    return this::createScoredHit;
  }

  @Override
  protected final UnifiedSearchResult<? extends ContentSearchSuggestion> createResult(
      UnifiedSearchFindContext<ContentSearchSuggestion> findContext,
      ContentSearchSuggestion suggestion, ScoredHit hit) {
    return createResult(suggestion, hit);
  }

  @Override
  protected final ContentSearchSuggestion getCurrentResult(Scope scope) {
    return scope.getCurrent(ContentSearchSuggestion.class);
  }

  @Override
  protected final UnifiedSearchResult<? extends ContentSearchSuggestion> getSearchResult(
      UnifiedSearchFindContext<ContentSearchSuggestion> findContext, ContentSearchSuggestion suggestion) {
    // Results read from SDL are built the same way as synthetic results, so their scores come from
    // the suggestion too.
    return createSyntheticResult(findContext.getQuery(), suggestion);
  }

  @Override
  protected final void sort(List<UnifiedSearchResult<? extends ContentSearchSuggestion>> results) {
    // keep the order in which the results were generated
  }

  /**
   * Create a ScoredHit for the given suggestion. Since this makes the most sense as a string query
   * index hit, the index name will be "queryText" and the query text will be based on the suggested
   * query text.
   */
  private final ScoredHit createScoredHit(ContentSearchSuggestion suggestion) {
    return new ScoredHit(suggestion.getScore(), "queryText", suggestion.getSuggestedQueryText());
  }

  private final UnifiedSearchResult<ContentSearchSuggestion> createResult(ContentSearchSuggestion suggestion,
      ScoredHit hit) {
    ContentSearchSuggestionNamedObject namedObject = new ContentSearchSuggestionNamedObject(suggestion);
    return new ContentSuggestionSearchResult(namedObject, hit);
  }
}
