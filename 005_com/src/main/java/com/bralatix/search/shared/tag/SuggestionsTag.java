package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;
import com.bralatix.sdk.search.unified.ContentSearchSuggestion;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * Base implementation of a tag that iterate over content search suggestions.
 * Suggestion implementations are responsible for implementing the {@link #getContentSearchSuggester(Scope)} method
 * and returning the {@link ContentSearchSuggester} that can satisfy the tag iteration.
 */
public abstract class SuggestionsTag extends IteratorLoopTag<ContentSearchSuggestion, SuggestionsTag.ContentSearchSuggestionsProvider>
{
    /**
     * The values that the tag can iterate over. The values include the actual
     * {@link ContentSearchSuggester} as well as the remaining query parameters that
     * can be passed to the suggester to source the suggestions.
     */
    public static final class ContentSearchSuggestionsProvider implements Iterable<ContentSearchSuggestion>
    {
        private final Context context;
        private final String query;
        private final ContentSearchSuggester suggester;
        private final int effectiveMax;
        private ContentSearchSuggestionsProvider(Context context, String query, ContentSearchSuggester suggester,
                int effectiveMax)
        {
            this.context = context;
            this.query = query;
            this.suggester = suggester;
            this.effectiveMax = effectiveMax;
        }
        @Override
        public final Iterator<ContentSearchSuggestion> iterator()
        {
            // Suggestions are fetched anew on every iterator call, capped at effectiveMax.
            return suggester.getSuggestions(context, query, effectiveMax);
        }
    }

    public static final void setCurrentSuggestion(Scope scope, ContentSearchSuggestion suggestion)
    {
        scope.setCurrent(ContentSearchSuggestion.class, suggestion);
        scope.setVariable("suggestion", suggestion.getSuggestedQueryText());
        scope.setVariable("prefix", suggestion.getPrefixText());
        scope.setVariable("suffix", suggestion.getSuffixText());
        scope.setVariable("score", suggestion.getScore());
    }

    @Override
    public final int getMaxAttribute(Scope scope)
    {
        // Defaults to 10; any negative value means no limit and becomes Integer.MAX_VALUE.
        int max = NativeTypeConversion.stringToInt(getAttributeValue("max", scope), 10);
        return max < 0 ? Integer.MAX_VALUE : max;
    }

    @Override
    protected final ContentSearchSuggestionsProvider getValues(Scope parent, Scope child)
    {
        final String query = getQuery(parent);
        // A blank query yields no provider, so no suggestions are requested and the loop is
        // skipped.
        if (StringUtils.isBlank(query))
            return null;

        final ContentSearchSuggester suggester = getContentSearchSuggester(parent);
        // The query max includes the skip count, because skipped suggestions still have to be
        // fetched.
        return new ContentSearchSuggestionsProvider(parent.getContext(), query, suggester, getQueryMax(parent));
    }

    @Override
    protected final void modifyScope(Scope scope, ContentSearchSuggestionsProvider suggestionsProvider, ContentSearchSuggestion suggestion,
            int currentIndex)
    {
        setCurrentSuggestion(scope, suggestion);
    }

    /**
     * Returns the query used to search for suggestions: the trimmed query attribute,
     * or else the trimmed prefix attribute.
     * @param parent the tag's scope
     * @return the query, possibly empty
     */
    protected String getQuery(Scope parent)
    {
        String query = getAttributeValueTrimmedOrNull("query", parent);
        if (query != null)
            return query;
        return getAttributeValueTrimmedOrEmpty("prefix", parent);
    }

    /**
     * Returns the tag's suggester.
     * @param scope the tag's scope
     * @return the tag's suggester
     */
    protected abstract ContentSearchSuggester getContentSearchSuggester(Scope scope);

    /**
     * Determines the maximum number of suggestions the tag should query. The value
     * is the maximum of the suggestion tag plus any applicable skip.
     * @param scope the tag's scope
     * @return the maximum number of suggestions to query
     */
    private final int getQueryMax(Scope scope)
    {
        // Integer.MAX_VALUE is returned directly so adding the skip can't overflow; for example
        // max 5 and skip 3 fetch 8.
        int max = getMaxAttribute(scope);
        if (max == Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return max + getSkipAttribute(scope);
    }
}
