/*
 * Turns content search suggestions into search results. Each suggestion is wrapped in a named
 * object whose name and display name are both its suggested query text, and it is scored with the
 * suggestion's own score. Suggestions found by the base class come back through getSearchResult,
 * which routes them to createSyntheticResult. When a result is rendered, it puts its suggestion
 * into the scope through SuggestionsTag. Because sort is empty, this source adds no reordering of
 * its own.
 */
package core.traction.sdk.search.unified;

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

public final class ContentSuggestionsSearchSource extends SdlSearchSource<ContentSearchSuggestion> {
    /**
     * Non-static so that getSource can return the enclosing source.
     */
    protected final class ContentSuggestionSearchResult extends AbstractUnifiedSearchResult<ContentSearchSuggestion> {
        private ContentSuggestionSearchResult(final NamedObject<ContentSearchSuggestion> namedObject, final ScoredHit scoredHit) {
            super(namedObject, scoredHit);
        }

        @Override
        public final UnifiedSearchSource<ContentSearchSuggestion> getSource() {
            return ContentSuggestionsSearchSource.this;
        }

        @Override
        public final void modifyScope(final Scope scope) {
            // Casts the wrapped object back to a suggestion and makes it the scope's current
            // suggestion for rendering.
            SuggestionsTag.setCurrentSuggestion(scope, (ContentSearchSuggestion) this.getObject());
        }

        @Override
        public String getUrl(Context context, TractionUrlGenerator urlgen) {
            return "";
        }
    }

    /**
     * Adapts a suggestion to the name and display-name shape that results need; both names are the
     * same suggested query text.
     */
    private static final class ContentSearchSuggestionNamedObject implements AbstractUnifiedSearchResult.NamedObject<ContentSearchSuggestion> {
        private final ContentSearchSuggestion suggestion;

        private ContentSearchSuggestionNamedObject(final ContentSearchSuggestion suggestion) {
            this.suggestion = suggestion;
        }

        @Override
        public final String getName() {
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

    @Override
    public final Class<ContentSearchSuggestion> getResultType() {
        return ContentSearchSuggestion.class;
    }

    @Override
    public final UnifiedSearchResult<ContentSearchSuggestion> createSyntheticResult(final UnifiedSearchQuery query, final ContentSearchSuggestion suggestion) {
        Objects.requireNonNull(query, "UnifiedSearchQuery");
        Objects.requireNonNull(suggestion, "ContentSearchSuggestion");
        // Both arguments must be non-null, so getSearchResult also throws on a null suggestion.
        return createResult(suggestion, createScoredHit(suggestion));
    }

    @Override
    protected final Function<ContentSearchSuggestion, ScoredHit> createScoredHitProvider(final UnifiedSearchFindContext<ContentSearchSuggestion> findContext) {
        // Uses the same scoring as createSyntheticResult, so a suggestion scores alike on either
        // path.
        return this::createScoredHit;
    }

    @Override
    protected final UnifiedSearchResult<? extends ContentSearchSuggestion> createResult(final UnifiedSearchFindContext<ContentSearchSuggestion> findContext, final ContentSearchSuggestion suggestion, final ScoredHit hit) {
        return createResult(suggestion, hit);
    }

    @Override
    protected final ContentSearchSuggestion getCurrentResult(final Scope scope) {
        // Reads the suggestion currently held in the scope, looked up by its
        // ContentSearchSuggestion type.
        return scope.getCurrent(ContentSearchSuggestion.class);
    }

    @Override
    protected final UnifiedSearchResult<? extends ContentSearchSuggestion> getSearchResult(UnifiedSearchFindContext<ContentSearchSuggestion> findContext, ContentSearchSuggestion suggestion) {
        return createSyntheticResult(findContext.getQuery(), suggestion);
    }

    @Override
    protected final void sort(final List<UnifiedSearchResult<? extends ContentSearchSuggestion>> results) { }

    private final ScoredHit createScoredHit(final ContentSearchSuggestion suggestion) {
        // The score is the suggestion's own getScore value, and the hit records the suggested text
        // under the field name "queryText".
        return new ScoredHit(suggestion.getScore(), "queryText", suggestion.getSuggestedQueryText());
    }

    private final UnifiedSearchResult<ContentSearchSuggestion> createResult(final ContentSearchSuggestion suggestion, final ScoredHit hit) {
        return new ContentSuggestionSearchResult(new ContentSearchSuggestionNamedObject(suggestion), hit);
    }

}
